/*
 * Exercises the photo calls of the jbA bridge: a camera shot saved through the FileProvider,
 * copied into the app's fotos folder and sent to the MK server; an upload refused for a bad token;
 * a signature and a selfie sent as acceptance files; and a signature upload to an unreachable
 * server. fotografar plays the camera app. It takes the capture intent the activity started,
 * writes a small JPEG tagged as rotated 90 degrees to the path the activity chose, and returns
 * RESULT_OK.
 */
package br.com.fendenor.mksac.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import br.com.fendenor.mksac.Iniciar;
import br.com.fendenor.mksac.TesteApp;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FotosTest extends TesteApp {

    private MainActivity tela;
    private JavascriptBridge jbA;

    @Before
    public void abrirComCamera() {
        // Both permissions are granted before the activity opens, so it finds them already held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tela = abrir();
        jbA = jbA(tela);
    }

    /** A camera pedida grava a foto, com o aparelho de lado, no arquivo do FileProvider e volta */
    private void fotografar() throws Exception {
        // Runs queued work so the capture intent has been started before it is read.
        idle();
        Intent camera = shadowOf(tela).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri saida = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI must use the app's FileProvider authority.
        assertEquals("br.com.fendenor.mksac.provider", saida.getAuthority());
        tirarFoto(tela.getmCurrentPhotoPath());
        ExifInterface exif = new ExifInterface(tela.getmCurrentPhotoPath());
        // The photo is tagged as rotated 90 degrees, so the upload has to apply that rotation for
        // the width check in the selfie test to pass.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        shadowOf(tela).receiveResult(camera, Activity.RESULT_OK, null);
    }

    @Test
    public void fotoCopiadaParaFotosESincronizada() throws Exception {
        jbA.foto("atualizar");
        fotografar();
        idle();
        String chamada = url(tela);
        // The path is cut from between "('" and "'," in the call. For atualizar('P',1) this gives
        // P, and the assert rebuilds the whole call from it.
        String caminho = chamada.substring(chamada.indexOf("('") + 2, chamada.indexOf("',"));
        assertEquals(js("atualizar('" + caminho + "',1)"), chamada);
        // Folders from getDir("fotos") are named app_fotos, so this shows the photo was copied
        // into that folder and exists there.
        assertTrue(caminho.contains("app_fotos") && new File(caminho).exists());

        jbA.syncFotos(Iniciar.TOKEN, "55", "file://" + caminho, jbA.getURLServer());
        esperar(() -> js("sincronizadoSuccess('55')").equals(url(tela)));
        assertTrue(eventos().contains("arquivo WSMobileCrmAdicionarFoto_55_"));
    }

    @Test
    public void sincronizarComTokenErradoMostraOErroDoMk() throws Exception {
        // No camera is involved: the JPEG is written straight into the fotos folder.
        String foto = tela.getDir("fotos", 0) + "/1_x.jpg";
        tirarFoto(foto);
        // The server's refusal is expected in an alert dialog, not as a page call.
        jbA.syncFotos("errado", "55", foto, jbA.getURLServer());
        esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Token inválido"));
    }

    @Test
    public void aceiteComAssinaturaEComSelfie() throws Exception {
        jbA.photoAssinaturaAceite("aceiteResultado", Iniciar.TOKEN, "900", assinatura());
        // Only the beginning of the result is checked: the callback name and a JSON status of
        // sucesso.
        esperar(() -> url(tela).startsWith("javascript:try{aceiteResultado('{\"status\":\"sucesso\""));
        assertTrue(eventos().contains("arquivo WSSacContratosAceite3Assinatura_900_"));

        jbA.fotoSelfie(Iniciar.TOKEN, "901");
        fotografar();
        esperar(() -> url(tela).startsWith("javascript:try{verificarSelfie('{\"status\":\"sucesso\""));
        // The trailing ',1) shows that a second argument, 1, follows the JSON.
        assertTrue(url(tela).endsWith("',1)}catch(error){console.error(error.message);}"));
        assertTrue(eventos().contains("arquivo WSSacContratosAceite3Selfie_901_"));
        // The server stores uploads in the client's arquivos folder, with the event name as the
        // file prefix.
        Path selfie = Files.list(new File(Iniciar.dados, "clientes/" + Iniciar.TOKEN + "/arquivos").toPath())
                .filter(p -> p.getFileName().toString().startsWith("WSSacContratosAceite3Selfie_901_")).findFirst().get();
        // The shot was 40 wide and tagged rotate 90, so a stored width of 30 means the rotation
        // was applied before upload.
        assertEquals("selfie de lado endireitada", 30, BitmapFactory.decodeFile(selfie.toString()).getWidth());
    }

    @Test
    public void assinaturaSemServidorNaoChamaAPagina() throws Exception {
        // Port 1 on the loopback address normally has no listener, so the upload fails to connect.
        jbA.setURLServer("http://127.0.0.1:1/mk/");
        jbA.photoAssinaturaAceite("aceiteResultado", Iniciar.TOKEN, "900", assinatura());
        // Waits for an error logged under the tag Errado, then checks that the page got no
        // callback.
        esperar(() -> !ShadowLog.getLogsForTag("Errado").isEmpty());
        assertFalse(url(tela).contains("aceiteResultado"));
    }
}
