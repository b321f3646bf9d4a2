/*
 * Checks what happens when the app is opened. On a first launch it checks the page, the bridge,
 * the permissions, the push token, the WiFi zones and the home-screen shortcut, and a second
 * launch follows. It checks that settings the page stores through jbA survive a fresh Preferences
 * instance, and how the back button and outside links are handled against the WebView history.
 */
package br.com.fendenor.mksac.activity;

import android.Manifest;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import br.com.fendenor.mksac.Iniciar;
import br.com.fendenor.mksac.TesteApp;
import br.com.fendenor.mksac.gcm.MKGcmListenerService;
import br.com.fendenor.mksac.geofences.Constants;
import br.com.fendenor.mksac.helper.Preferences;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InicioTest extends TesteApp {

    /**
     * Counts broadcasts that install a shortcut named MK SAC. Robolectric keeps every broadcast
     * sent during the test, so the count adds up across launches.
     */
    private long atalhos() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())
                        && "MK SAC".equals(i.getStringExtra(Intent.EXTRA_SHORTCUT_NAME)))
                .count();
    }

    @Test
    public void iniciaComPaginaPontePermissoesTokenZonasEAtalho() throws Exception {
        MainActivity tela = abrir();
        JavascriptBridge jbA = jbA(tela);

        assertEquals("file:///android_asset/htmls/index.html", url(tela));
        assertNotNull(jbA);
        assertTrue(web(tela).getSettings().getJavaScriptEnabled());
        // Only the last permission request is checked, and it must include at least camera and
        // fine location.
        assertTrue(Arrays.asList(shadowOf(tela).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION)));
        // Token and zones arrive asynchronously. For TOKEN the stub server returns three zones,
        // and each becomes one geofence.
        esperar(() -> jbA.getGcmToken() != null && Constants.ZONAS_WIFI.size() == 3);
        assertEquals(3, jbA.getGeofenceList().size());
        assertEquals(1, atalhos());
        // The flag is stored after the first launch. The second launch below must not add another
        // shortcut.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isAppInstalled", false));

        // segunda execucao: o mesmo token push e nenhum atalho novo
        String token = jbA.getGcmToken();
        // Clears only the in-memory token, so the second launch has to obtain it again, and it
        // must match the first.
        ReflectionHelpers.setStaticField(MKGcmListenerService.class, "token", null);
        abrir();
        esperar(() -> token.equals(MKGcmListenerService.getCurrentToken(app)));
        assertEquals(1, atalhos());
    }

    @Test
    public void servidorESessaoFicamEntreExecucoes() throws Exception {
        // Starts with no session token, so the page has to supply one through setTokenAcesso.
        Preferences.getInstance(app).setTokenAcesso(null);
        Preferences.getInstance(app).save();
        JavascriptBridge jbA = jbA(abrir());

        // Returns OK. With the token saved, the zones are loaded from the server given as base +
        // mk, without the trailing slash.
        assertEquals("OK", jbA.setTokenAcesso(base + "mk", Iniciar.TOKEN, "7"));
        esperar(() -> Constants.ZONAS_WIFI.size() == 3);
        assertEquals(3, jbA.getGeofenceList().size());

        jbA.setURLServer("http://mk.exemplo:8080");
        jbA.setURLServer("sem protocolo");
        jbA.definirUsuario("ana", "s1", "Ana", "ana@exemplo.com");
        jbA.setContrato("900");
        jbA.setURLSite("http://exemplo.com/site");
        assertEquals("1.0.0", jbA.getAppVersion());

        // Dropping the cached instance makes the next activity read everything back from storage.
        ReflectionHelpers.setStaticField(Preferences.class, "_preferences", null);
        JavascriptBridge outra = jbA(abrir());
        assertEquals("http://mk.exemplo:8080/mk/", outra.getURLServer());
        assertEquals(Iniciar.TOKEN, Preferences.getInstance(app).getTokenAcesso());
        // getUsuario returns JSON, and the login given to definirUsuario comes back under
        // login_usuario.
        assertEquals("ana", new JSONObject(outra.getUsuario()).getString("login_usuario"));
        assertEquals("900", outra.getContrato());
        assertEquals("http://exemplo.com/site", outra.getURLSite());
    }

    /** A pagina abre outra: o WebView a poe no historico */
    private static void navegar(WebView web, String pagina) {
        // loadUrl alone adds no history entry in Robolectric, so the entry is pushed by hand.
        web.loadUrl(pagina);
        shadowOf(web).pushEntryToHistory(pagina);
    }

    @Test
    public void voltarSegueOHistoricoDaPagina() {
        MainActivity tela = abrir();
        tela.onBackPressed();
        // With no history, back finishes the activity.
        assertTrue("sem historico fecha o app", tela.isFinishing());

        tela = abrir();
        WebView web = web(tela);
        navegar(web, "file:///android_asset/htmls/main.html");
        navegar(web, "file:///android_asset/htmls/notificacao.html");
        tela.onBackPressed();
        // From notificacao.html, back goes one step to main.html without closing.
        assertEquals("file:///android_asset/htmls/main.html", web.getUrl());
        assertFalse(tela.isFinishing());
        tela.onBackPressed();
        // On main.html, back closes the app.
        assertTrue("em main.html fecha o app", tela.isFinishing());

        tela = abrir();
        navegar(web(tela), "file:///android_asset/htmls/conectar.html?id=20");
        navegar(web(tela), "file:///android_asset/htmls/avaliar.html?length=1");
        tela.onBackPressed();
        // From avaliar.html opened after conectar.html, back goes to main.html, not to
        // conectar.html.
        assertEquals("file:///android_asset/htmls/main.html", url(tela));

        WebViewClient cliente = shadowOf(web(tela)).getWebViewClient();
        // Asset pages stay in the WebView. For an outside page the client returns true, so the
        // WebView does not load it, and the VIEW intent below opens it instead.
        assertFalse(cliente.shouldOverrideUrlLoading(web(tela), "file:///android_asset/htmls/main.html"));
        assertTrue("pagina de fora abre no navegador, sem jbA", cliente.shouldOverrideUrlLoading(web(tela), "http://example.com/"));
        assertEquals("http://example.com/", iniciada(tela, Intent.ACTION_VIEW).getDataString());

        // The page can close the activity directly through the bridge.
        jbA(tela).finishAPP();
        assertTrue(tela.isFinishing());
    }
}
