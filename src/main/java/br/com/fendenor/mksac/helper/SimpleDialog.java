package br.com.fendenor.mksac.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Helper para exibição de diálogos simples (informação/erro/confirmação)
 */
public class SimpleDialog {

    /**
     * Exibe um diálogo de informação
     *
     * @param context Contexto da activity onde o diálogo será chamado
     * @param texto Texto a ser exibido
     */
    public static void showInfo(Context context, String texto) {

        // The context must belong to an Activity. Showing an AlertDialog built from an application
        // context fails.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Informação");
        builder.setMessage(texto);

        // A null listener makes OK only dismiss the dialog.
        builder.setPositiveButton("OK", null);
        builder.create().show();
    }

    /**
     * Exibe um diálogo de erro
     *
     * @param context Contexto da activity onde o diálogo será chamado
     * @param texto Texto a ser exibido
     */
    public static void showError(Context context, String texto) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Erro!");

        builder.setMessage(texto);

        builder.setPositiveButton("OK", null);
        builder.create().show();
    }

    /**
     * Exibe um diálogo de confirmação
     *
     * @param context          Contexto da activity onde o diálogo será chamado
     * @param texto            Texto a ser exibido
     * @param onConfirmHandler o listener que irá para o botão "SIM". O botão "NÃO" não chama nada.
     */
    public static void showConfirmation(Context context, String texto, DialogInterface.OnClickListener onConfirmHandler) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("Confirmação");
        builder.setMessage(texto);

        // Only SIM calls onConfirmHandler. NÃO and cancelling with back just dismiss the dialog
        // without any callback.
        builder.setPositiveButton("SIM", onConfirmHandler);
        builder.setNegativeButton("NÃO", null);

        builder.create().show();
    }
}
