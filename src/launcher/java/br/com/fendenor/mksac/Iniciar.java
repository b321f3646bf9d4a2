package br.com.fendenor.mksac;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import br.com.fendenor.mksac.activity.MainActivity;
import br.com.fendenor.mksac.geofences.Constants;
import br.com.fendenor.mksac.helper.Preferences;

import com.google.android.gms.location.Geofence;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import mkserver.ServidorMK;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Inicia o app como o usuario o abre, no Robolectric (o host aqui), contra o servidor MK de stubs/.
 * Faz so a parte do host: nao e um teste e fica fora da execucao dos testes.
 * mvn -q test-compile exec:exec@iniciar
 */
@RunWith(RobolectricTestRunner.class)
public class Iniciar {

    /** Token de stubs/dados/clientes */
    public static final String TOKEN = "tk-cliente-1";

    public static HttpServer servidor;
    public static File dados;

    /**
     * Runs the class through JUnit so the Robolectric runner hosts the app; the exit code is 1
     * when any failure was printed, so a calling script can tell.
     */
    public static void main(String[] args) {
        List<Failure> falhas = JUnitCore.runClasses(Iniciar.class).getFailures();
        for (Failure falha : falhas) {
            System.out.println(falha.getTrace());
        }
        System.exit(falhas.isEmpty() ? 0 : 1);
    }

    /**
     * Copia stubs/dados para uma pasta temporaria, inicia nela o servidor MK em 127.0.0.1
     * e aponta para ele as configuracoes do app
     *
     * @return endereco do servidor, terminado em /
     */
    public static String iniciarServidor(Context context) throws IOException {
        // Relative path, resolved against the working directory, so this has to run from the
        // project root.
        Path origem = Paths.get("stubs/dados");
        // The server writes into this copy (eventos.txt, received files), so stubs/ stays
        // untouched; every call gets a new directory that is not deleted here.
        dados = Files.createTempDirectory("mkdados").toFile();
        try (Stream<Path> arquivos = Files.walk(origem)) {
            // Files.walk lists a directory before its contents, so each folder exists before the
            // files inside it are copied.
            for (Path arquivo : arquivos.collect(Collectors.toList())) {
                // The root itself relativizes to an empty path and maps to dados, which already
                // exists, so createDirectories does nothing for it.
                Path destino = dados.toPath().resolve(origem.relativize(arquivo).toString());
                if (Files.isDirectory(arquivo)) {
                    Files.createDirectories(destino);
                } else {
                    // No REPLACE_EXISTING: this relies on the temp directory starting empty.
                    Files.copy(arquivo, destino);
                }
            }
        }
        // Port 0 lets the system pick a free port; the real one is read back from the address.
        servidor = ServidorMK.iniciar(0, dados);
        String base = "http://127.0.0.1:" + servidor.getAddress().getPort() + "/";

        Preferences preferences = Preferences.getInstance(context);
        preferences.setServerUrl(base + "mk/");
        preferences.setTokenAcesso(TOKEN);
        // o app junta "/ura_inicia_ligacao_ligue_me_agora.rule" ao endereco do ligue-me
        preferences.setCallMeServerUrl(base.substring(0, base.length() - 1));
        preferences.setHotSpotServerUrl(base + "hotspot/");
        preferences.save();
        return base;
    }

    /** Processa a fila da thread principal ate a condicao valer (no maximo 20 s) */
    public static boolean esperar(Callable<Boolean> condicao) throws Exception {
        // Each round first runs pending main-thread work, then checks; 400 rounds of 50 ms sleeps
        // give the 20 s limit, and a condition already true returns after one idle without
        // sleeping.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicao.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    public void iniciar() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String base = iniciarServidor(app);
        System.out.println("Servidor MK: " + base + " (dados em " + dados + ")");

        Intent lancador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity tela = Robolectric.buildActivity(MainActivity.class, lancador).setup().get();
        WebView web = tela.findViewById(R.id.conteudo_wbv);
        // Zones arrive asynchronously from the MK server; the result is ignored, so after a
        // timeout the listing below can show zero zones.
        esperar(() -> Constants.ZONAS_WIFI.size() > 0);

        System.out.println("Tela: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("jbA registrado: " + (shadowOf(web).getJavascriptInterface("jbA") != null)
                + ", JavaScript ligado: " + web.getSettings().getJavaScriptEnabled());
        System.out.println("Zonas WiFi carregadas: " + Constants.ZONAS_WIFI.size());
        for (String id : Constants.ZONAS_WIFI.keySet()) {
            System.out.println("  zona " + id + " em " + Constants.ZONAS_WIFI.get(id).latitude
                    + ", " + Constants.ZONAS_WIFI.get(id).longitude);
        }
        // Stops at once; the data folder printed above stays on disk for inspection.
        servidor.stop(0);
    }
}
