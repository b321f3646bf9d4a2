/*
 * Base class for the Robolectric tests. Before each test it clears the static state the app keeps
 * in the JVM, then starts a fresh MK server on a copy of the stub data through
 * Iniciar.iniciarServidor, which also points the app's preferences at it. After each test it stops
 * that server. The helpers open MainActivity, reach its WebView and the jbA object registered on
 * it, read what the WebView last loaded, drain the main looper and read the event file the server
 * writes for the TOKEN client.
 */
package br.com.fendenor.mksac;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import br.com.fendenor.mksac.activity.JavascriptBridge;
import br.com.fendenor.mksac.activity.MainActivity;
import br.com.fendenor.mksac.gcm.MKGcmListenerService;
import br.com.fendenor.mksac.geofences.Constants;
import br.com.fendenor.mksac.helper.Preferences;

import java.io.ByteArrayOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base dos testes: o app no Robolectric contra o servidor MK de stubs/ (Iniciar.iniciarServidor) */
@RunWith(RobolectricTestRunner.class)
public abstract class TesteApp {

    protected Application app;
    protected String base;

    @Before
    public void iniciarServidor() throws Exception {
        // Nulling the cached Preferences instance and the push token makes the next lookup build
        // them again, so one test's settings do not carry into the next.
        ReflectionHelpers.setStaticField(Preferences.class, "_preferences", null);
        ReflectionHelpers.setStaticField(MKGcmListenerService.class, "token", null);
        // Without this, zones left by a previous test would pass the size checks before the new
        // server has answered.
        Constants.ZONAS_WIFI.clear();
        // caches estaticos guardam as pastas do teste anterior
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        app = RuntimeEnvironment.getApplication();
        // Must run after the resets above, because it writes the server addresses and the token
        // into a fresh Preferences instance.
        base = Iniciar.iniciarServidor(app);
    }

    @After
    public void pararServidor() {
        // Iniciar.servidor is static and is replaced in each @Before, so this stops the current
        // test's server.
        Iniciar.servidor.stop(0);
    }

    protected MainActivity abrir(Intent intent) {
        // setup takes the activity through create, start and resume and makes it visible, so its
        // views exist before the helpers look them up.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    protected MainActivity abrir() {
        // Uses the same launch intent the launcher would send.
        return abrir(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    protected static WebView web(MainActivity tela) {
        return tela.findViewById(R.id.conteudo_wbv);
    }

    protected static JavascriptBridge jbA(MainActivity tela) {
        // Reads the object the activity added to the WebView under the JavaScript name jbA.
        return (JavascriptBridge) shadowOf(web(tela)).getJavascriptInterface("jbA");
    }

    protected static String url(MainActivity tela) {
        // Page callbacks made through loadUrl("javascript:...") also appear here, so tests read
        // callbacks from this value.
        return shadowOf(web(tela)).getLastLoadedUrl();
    }

    /** A primeira activity iniciada pela tela com a acao informada */
    protected static Intent iniciada(MainActivity tela, String acao) {
        Intent intent;
        // Takes intents off the started-activity queue and discards those with other actions. It
        // returns null when none match, and the entries it takes are gone for later calls.
        while ((intent = shadowOf(tela).getNextStartedActivity()) != null && !acao.equals(intent.getAction())) {
        }
        return intent;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chama a ponte como o WebView: numa thread sua, sem Looper */
    protected static void naPonte(Runnable chamada) throws InterruptedException {
        // Runs the call on a thread without a Looper. join waits for it, and idle then runs any
        // work it queued on the main thread.
        Thread ponte = new Thread(chamada);
        ponte.start();
        ponte.join();
        idle();
    }

    protected static void esperar(Callable<Boolean> condicao) throws Exception {
        // Turns a timeout of Iniciar.esperar (400 rounds of 50 ms, about 20 s) into a test
        // failure.
        assertTrue("condicao nao atingida", Iniciar.esperar(condicao));
    }

    /** O que o servidor MK registrou para o cliente de TOKEN */
    protected String eventos() throws Exception {
        File arquivo = new File(Iniciar.dados, "clientes/" + Iniciar.TOKEN + "/eventos.txt");
        // A missing file means the server has logged nothing yet, so an empty string is returned
        // and contains checks simply fail.
        return arquivo.exists() ? new String(Files.readAllBytes(arquivo.toPath()), StandardCharsets.UTF_8) : "";
    }

    protected static String js(String chamada) {
        // Builds the exact URL a page callback must have. For example, js("x('')") gives
        // javascript:try{x('')}catch(error){console.error(error.message);}.
        return "javascript:try{" + chamada + "}catch(error){console.error(error.message);}";
    }

    /** Uma assinatura como a pagina a envia: data URL de um PNG */
    protected static String assinatura() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 40x20 PNG keeps the payload small, and NO_WRAP keeps line breaks out of the data
        // URL.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    /** A camera grava a foto no arquivo pedido */
    protected static void tirarFoto(String caminho) throws Exception {
        try (FileOutputStream out = new FileOutputStream(caminho)) {
            // The image is 40 wide by 30 high, so a 90 degree turn leaves it 30 wide, which
            // FotosTest checks.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
