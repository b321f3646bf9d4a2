/*
 * Drives jbA methods that pages call and checks their effects on Android. These are the clipboard
 * and a toast, a PDF downloaded to external storage and opened through the FileProvider, VIEW and
 * chooser intents, alert, confirm and progress dialogs, and page callbacks sent back through
 * loadUrl. Calls that show UI go through naPonte, so they run on a thread of their own, as calls
 * from the WebView do.
 */
package br.com.fendenor.mksac.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import br.com.fendenor.mksac.TesteApp;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PonteTest extends TesteApp {

    @Test
    public void facebookSemLoginDevolveVazioEResultadoDesconhecidoNaoQuebra() {
        MainActivity tela = abrir();
        // Without a login the callback is still called, with an empty string argument.
        jbA(tela).fbStartLogin("x");
        assertEquals(js("x('')"), url(tela));

        // Request code 64206 with a canceled result must return without throwing, and nothing is
        // asserted after it.
        tela.onActivityResult(64206, Activity.RESULT_CANCELED, new Intent());
    }

    @Test
    public void faturasLinksECompartilhamento() throws Exception {
        MainActivity tela = abrir();
        JavascriptBridge jbA = jbA(tela);

        // The copy runs off the main thread. Clipboard and toast are checked after naPonte has run
        // idle.
        naPonte(() -> jbA.copy("34191.79001 01043.510047"));
        assertEquals("34191.79001 01043.510047",
                ((ClipboardManager) tela.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        assertEquals("Linha digitável copiada", ShadowToast.getTextOfLatestToast());

        // A separate server on a free loopback port serves a 9-byte body, "%PDF-nota", matching
        // the length given in the headers.
        HttpServer nf = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        nf.createContext("/nf.pdf", ex -> {
            ex.sendResponseHeaders(200, 9);
            ex.getResponseBody().write("%PDF-nota".getBytes());
            ex.close();
        });
        nf.start();
        // The server is stopped right after this call and the file is read at once, so the
        // download must be done by the time openOtherApp returns.
        jbA.openOtherApp("http://127.0.0.1:" + nf.getAddress().getPort() + "/nf.pdf");
        nf.stop(0);
        File pdf = new File(Environment.getExternalStorageDirectory(), "pdf/nf.pdf");
        assertEquals("%PDF-nota", new String(Files.readAllBytes(pdf.toPath())));
        Intent visualizador = iniciada(tela, Intent.ACTION_VIEW);
        assertEquals("application/pdf", visualizador.getType());
        // The file in the pdf folder of external storage is shared under the provider path pdf/,
        // and the viewer is granted read permission.
        assertEquals("content://br.com.fendenor.mksac.provider/pdf/nf.pdf", visualizador.getDataString());
        assertTrue((visualizador.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        jbA.showUrl("http://example.com/boleto");
        assertEquals("http://example.com/boleto", iniciada(tela, Intent.ACTION_VIEW).getDataString());

        jbA.shared();
        // idle runs queued work before the chooser intent is looked up.
        idle();
        Intent escolha = iniciada(tela, Intent.ACTION_CHOOSER);
        assertEquals("Nota Fiscal - Emitida através do app do SAC",
                ((Intent) escolha.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    private static void clicar(int botao) {
        // Clicks a button of the newest alert. idle then lets the resulting page call through.
        ShadowAlertDialog.getLatestAlertDialog().getButton(botao).performClick();
        idle();
    }

    @Test
    public void dialogosChamamOCallbackDaPagina() throws Exception {
        MainActivity tela = abrir();
        JavascriptBridge jbA = jbA(tela);

        naPonte(() -> jbA.showAlert("Pagamento registrado"));
        assertEquals("Pagamento registrado", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("MK SAC", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        naPonte(() -> jbA.showAlert("Pronto", "depoisDoAviso"));
        // An alert that names a callback calls that function when OK is pressed.
        clicar(DialogInterface.BUTTON_POSITIVE);
        assertEquals(js("depoisDoAviso()"), url(tela));

        naPonte(() -> jbA.dialogConfirm("Deseja sair?", "sair"));
        clicar(DialogInterface.BUTTON_NEGATIVE);
        // Cancel loads nothing, so the last URL is still the previous callback.
        assertEquals("CANCELAR nao chama a pagina", js("depoisDoAviso()"), url(tela));
        naPonte(() -> jbA.dialogConfirm("Deseja sair?", "sair"));
        clicar(DialogInterface.BUTTON_POSITIVE);
        assertEquals(js("sair()"), url(tela));

        naPonte(() -> jbA.loading("true", "Enviando"));
        // loading("true", ...) shows a ProgressDialog, and loading("false", ...) dismisses that
        // same dialog.
        ProgressDialog progresso = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progresso.isShowing());
        naPonte(() -> jbA.loading("false", ""));
        assertFalse(progresso.isShowing());
    }
}
