/*
 * Exercises, under Robolectric, the two scanners reached from the page's JavaScript bridge. A QR
 * code is read by ScannerActivity from synthetic camera frames, and a card is read through
 * CardIOActivity; each ends with the page URL set to a JavaScript callback carrying the result. A
 * third test checks that help loads the asset folder of the device language and that a language
 * without translated help falls back to English. Results go back by handing the started intent and
 * the result intent to MainActivity's shadow, then idle() runs the queued page update.
 */
package br.com.fendenor.mksac.scanner;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.webkit.WebView;

import br.com.fendenor.mksac.R;
import br.com.fendenor.mksac.TesteApp;
import br.com.fendenor.mksac.activity.JavascriptBridge;
import br.com.fendenor.mksac.activity.MainActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LeitoresTest extends TesteApp {

    /** Um quadro NV21 da camera mostrando o QR code do texto (sem texto: nenhum codigo) */
    private static byte[] quadro(Camera.Size tamanho, String texto) throws Exception {
        // NV21 holds a full luma plane plus a half-size interleaved chroma plane: 640x480 gives
        // 307200 + 153600 = 460800 bytes.
        byte[] quadro = new byte[tamanho.width * tamanho.height * 3 / 2];
        // With every byte at 255 the luma plane is plain white, so a frame without text holds no
        // code.
        Arrays.fill(quadro, (byte) 255);
        if (texto != null) {
            // The code is drawn as a height-by-height square at the top-left of the luma plane,
            // whose rows are width bytes apart, so the preview must be at least as wide as it is
            // tall.
            BitMatrix qr = new QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, tamanho.height, tamanho.height);
            for (int y = 0; y < qr.getHeight(); y++) {
                for (int x = 0; x < qr.getWidth(); x++) {
                    quadro[y * tamanho.width + x] = qr.get(x, y) ? 0 : (byte) 255;
                }
            }
        }
        return quadro;
    }

    @Test
    public void qrCodeLidoVoltaParaAPagina() throws Exception {
        MainActivity tela = abrir();
        jbA(tela).scan();
        Intent pedido = shadowOf(tela).getNextStartedActivityForResult().intent;
        assertEquals(ScannerActivity.class.getName(), pedido.getComponent().getClassName());

        ScannerActivity leitor = Robolectric.buildActivity(ScannerActivity.class, pedido).setup().get();
        // The camera is a private field of ScannerActivity, read by reflection so the test can
        // push frames into its preview callback.
        Camera camera = ReflectionHelpers.getField(leitor, "camera");
        Camera.Size tamanho = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(quadro(tamanho, null));
        // A blank frame must leave the scanner open, waiting for the next frame.
        assertFalse("sem codigo continua lendo", leitor.isFinishing());

        shadowOf(camera).invokePreviewCallback(quadro(tamanho, "example.com!promo"));
        assertTrue(leitor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(leitor).getResultCode());

        // Activities do not exchange results on their own here, so the scanner's result intent is
        // handed to MainActivity by hand.
        shadowOf(tela).receiveResult(pedido, Activity.RESULT_OK, shadowOf(leitor).getResultIntent());
        idle();
        assertEquals(js("onScanResult('http://example.com/promo')"), url(tela));
    }

    @Test
    @Config(qualifiers = "pt")
    public void ajudaNoIdiomaDoAparelho() {
        ScannerActivity leitor = Robolectric.buildActivity(ScannerActivity.class).setup().get();
        // The test relies on menu item id 1 starting HelpActivity, whose intent is then built into
        // a real activity.
        shadowOf(leitor).clickMenuItem(1);
        HelpActivity ajuda = Robolectric.buildActivity(HelpActivity.class, shadowOf(leitor).getNextStartedActivity())
                .setup().get();
        assertEquals("file:///android_asset/html-pt/index.html",
                shadowOf((WebView) ajuda.findViewById(R.id.help_contents)).getLastLoadedUrl());

        Locale.setDefault(Locale.GERMAN);
        // German has no translated help, so the asset language must fall back to en.
        assertEquals("sem ajuda traduzida fica em ingles", "en", LocaleManager.getTranslatedAssetLanguage());
    }

    @Test
    public void cartaoLidoVoltaParaAPagina() {
        MainActivity tela = abrir();
        JavascriptBridge jbA = jbA(tela);
        jbA.isScannerCartao();
        idle();
        // Card scanning is reported unavailable here, yet scannerCartao below still starts
        // CardIOActivity.
        assertEquals(js("isScannerCartaoResult('false')"), url(tela));

        jbA.scannerCartao();
        idle();
        Intent pedido = shadowOf(tela).getNextStartedActivityForResult().intent;
        assertEquals(CardIOActivity.class.getName(), pedido.getComponent().getClassName());
        // The scan result is built directly instead of running CardIOActivity. The page must
        // receive the type derived from the number, the number in groups of four and the expiry as
        // month/year.
        Intent cartao = new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT,
                new CreditCard("4111111111111111", 12, 2030, "123", null, null));
        shadowOf(tela).receiveResult(pedido, Activity.RESULT_OK, cartao);
        idle();
        assertEquals(js("onScannerCartaoResult('VISA','4111 1111 1111 1111','12/2030','123')"), url(tela));
    }
}
