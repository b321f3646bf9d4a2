/*
 * Receives push messages: each is saved in the local database, its receipt is confirmed to the
 * server by its cd_evento code, and a notification is shown that opens MainActivity. init fetches
 * the device push token on a background task and stores it in a static field that getCurrentToken
 * reads, so the token is null until that task finishes or if it fails. mostrarNotificacao is also
 * called from the geofence service, and a shared static counter numbers every notification it
 * shows.
 */
package br.com.fendenor.mksac.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import br.com.fendenor.mksac.R;
import br.com.fendenor.mksac.activity.MainActivity;
import br.com.fendenor.mksac.helper.DatabaseHelper;
import br.com.fendenor.mksac.helper.WebrunConnector;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Recebe as mensagens push do MK: guarda, confirma o recebimento e notifica
 */
public class MKGcmListenerService extends GcmListenerService {

    private static final String TAG = "MKGcmListenerService";
    private static final String CANAL = "mksac";
    /**
     * Set only by init's onPostExecute; it stays null before that and after a failed fetch.
     */
    private static String token;
    /**
     * Serves as both the notification id and the PendingIntent request code, rising by one per
     * notification; being static, it starts again at 1 in a new process.
     */
    private static int proximaNotificacao = 1;

    /**
     * Obtem o token push do aparelho fora da thread principal
     */
    public static void init(final Context context) {
        new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    // getToken blocks on the network, which is why it runs in doInBackground and
                    // not on the main thread.
                    return InstanceID.getInstance(context).getToken(context.getString(R.string.gcm_sender_id), "GCM");
                } catch (IOException e) {
                    Log.e(TAG, "Falha ao obter o token push", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the main thread and stores the result even when it is null, so a failed
                // fetch clears any earlier token.
                token = result;
            }
        }.execute("");
    }

    /**
     * The context is not used; the value is whatever init last stored.
     */
    public static String getCurrentToken(Context context) {
        return token;
    }

    @Override
    public void onMessageReceived(String from, Bundle data) {
        String mensagem = data.getString("mensagem");
        Log.d(TAG, "Mensagem de " + from + ": " + mensagem);

        // The message is stored and confirmed before the notification is built, so both happen
        // even if the notification fails.
        new DatabaseHelper(this).insertNotification(mensagem);
        new WebrunConnector(this).confirmarRecebimento(data.getString("cd_evento"));

        Intent abrir = new Intent(this, MainActivity.class);
        // Evaluation messages pass the whole bundle to MainActivity, while other messages pass
        // only the event code under NOTIFICACAO_KEY.
        if (data.containsKey(MainActivity.AVALIAR)) {
            // mensagem de avaliacao: tipo_msg, mensagem, cd_integracao e cd_os
            abrir.putExtras(data);
        } else {
            abrir.putExtra(MainActivity.NOTIFICACAO_KEY, data.getString("cd_evento"));
        }
        mostrarNotificacao(this, mensagem, abrir);
    }

    /**
     * Exibe uma notificacao que abre a intent informada
     */
    public static void mostrarNotificacao(Context context, String texto, Intent abrir) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26, a notification needs a channel; creating the channel again with the same id
        // does not add a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CANAL, context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CANAL);
        } else {
            builder = new Notification.Builder(context);
        }
        int id = proximaNotificacao++;
        // NEW_TASK is needed to start an activity from a service context, and CLEAR_TOP brings
        // back an open MainActivity, closing the screens above it.
        abrir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Intents that differ only in extras count as equal, so a shared request code plus
        // FLAG_UPDATE_CURRENT would overwrite an older notification's extras; the distinct id
        // keeps them apart.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id, abrir, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setSmallIcon(R.drawable.brand_icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(texto)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        manager.notify(id, builder.build());
    }
}
