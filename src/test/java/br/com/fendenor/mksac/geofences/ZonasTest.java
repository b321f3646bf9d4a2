/*
 * Tests the WiFi zones the app fetches from the MK server. It covers registering and removing
 * geofences through jbA, and no zones for an unknown token. It also covers the notifications
 * raised when the location service reports entering zones, the pages they open, and the hotspot
 * login made over a zone's WiFi. Geofence events are fed by calling
 * GeofenceTransitionsIntentService.onHandleIntent with intents carrying the GeofencingEvent
 * extras. Notification taps are replayed by opening MainActivity with the saved content intent.
 * The stub server writes hotspot logins and client events to files under Iniciar.dados, and the
 * tests poll those files.
 */
package br.com.fendenor.mksac.geofences;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import br.com.fendenor.mksac.Iniciar;
import br.com.fendenor.mksac.TesteApp;
import br.com.fendenor.mksac.activity.JavascriptBridge;
import br.com.fendenor.mksac.activity.MainActivity;
import br.com.fendenor.mksac.helper.Preferences;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ZonasTest extends TesteApp {

    private JavascriptBridge abrirComZonas() throws Exception {
        JavascriptBridge jbA = jbA(abrir());
        esperar(() -> Constants.ZONAS_WIFI.size() == 3);
        return jbA;
    }

    /** O servico de localizacao avisa a transicao nas zonas; devolve as notificacoes exibidas */
    private List<Notification> transicao(Intent evento) {
        // The service is created but not started, then given the intent directly, so handling runs
        // on the test thread before this returns.
        Robolectric.buildIntentService(GeofenceTransitionsIntentService.class).create().get().onHandleIntent(evento);
        // Returns every notification shown so far, not only those from this event.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private List<Notification> entrar(String... zonas) {
        // Builds an enter event for the given zone ids with the extras GeofencingEvent reads.
        return transicao(new Intent(app, GeofenceTransitionsIntentService.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new ArrayList<>(Arrays.asList(zonas))));
    }

    private MainActivity tocar(Notification notificacao) {
        // getSavedIntent is the Intent wrapped in the notification's PendingIntent, so this opens
        // what a tap would open.
        return abrir(shadowOf(notificacao.contentIntent).getSavedIntent());
    }

    private String loginsNoHotspot() throws Exception {
        File logins = new File(Iniciar.dados, "hotspot/logins.txt");
        // Gives empty text while the hotspot has received no login.
        return logins.exists() ? new String(Files.readAllBytes(logins.toPath())) : "";
    }

    @Test
    public void zonasDoMkLigadasEDesligadas() throws Exception {
        JavascriptBridge jbA = abrirComZonas();
        assertEquals(3, jbA.getGeofenceList().size());

        jbA.initGeofences();
        assertTrue(jbA.getStatusGeofences());
        // Three geofences are registered, one per zone loaded from the server.
        assertEquals(3, LocationServices.GeofencingApi.getGeofences().size());

        jbA.removeGeofences();
        assertFalse(jbA.getStatusGeofences());
        assertTrue(LocationServices.GeofencingApi.getGeofences().isEmpty());
    }

    @Test
    public void tokenDesconhecidoNaoTrazZonasENaoLiga() throws Exception {
        // With a token the server does not know, no zones are loaded and initGeofences leaves
        // geofencing off.
        Preferences.getInstance(app).setTokenAcesso("desconhecido");
        Preferences.getInstance(app).save();
        JavascriptBridge jbA = jbA(abrir());

        jbA.initGeofences();
        assertFalse(jbA.getStatusGeofences());
        assertTrue(jbA.getGeofenceList().isEmpty());
    }

    @Test
    public void entrarNaZonaNotificaPromocaoOuConexao() throws Exception {
        abrirComZonas();
        List<Notification> notificacoes = entrar("10", "20");
        // One notification for each zone entered.
        assertEquals(2, notificacoes.size());

        List<String> paginas = new ArrayList<>();
        for (Notification notificacao : notificacoes) {
            paginas.add(url(tocar(notificacao)));
        }
        // Zone 10 opens a promotion page with its link and code, and zone 20 opens the connect
        // page with its id. The order of the notifications is not fixed, hence containsAll.
        assertTrue(paginas.toString(), paginas.containsAll(Arrays.asList(
                "file:///android_asset/htmls/promocao.html?link=http://example.com/oferta&cod=A10",
                "file:///android_asset/htmls/conectar.html?id=20")));

        // This intent carries an error code and no transition. The count stays at 2 because the
        // earlier notifications remain and none is added.
        Intent erro = new Intent().putExtra(GeofencingEvent.EXTRA_ERROR_CODE, GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE);
        assertEquals("um erro do servico nao notifica", 2, transicao(erro).size());
    }

    /** O DHCP da rede WiFi, com o IP dado (0: ainda sem IP) */
    private void dhcp(int ip) {
        DhcpInfo dhcp = new DhcpInfo();
        // An address of 0 means the network has not given the phone an IP yet.
        dhcp.ipAddress = ip;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    @Test
    public void loginNoHotspotDaZona() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        JavascriptBridge jbA = abrirComZonas();

        // autoLogin first joins the zone's WiFi network, and the SSID check waits for that
        // connection.
        jbA.autoLogin("20", "cliente", "segredo");
        esperar(() -> wifi.getConnectionInfo().getSSID().contains("MK-WIFI"));
        dhcp(0);
        // Four seconds without an IP must produce no login, because the hotspot is only contacted
        // once DHCP has given an address.
        Thread.sleep(4000);
        assertEquals("sem IP espera o DHCP", "", loginsNoHotspot());
        // Any nonzero address counts as having an IP. After that, the login reaches the hotspot
        // and the server logs the zone event.
        dhcp(0x0a00a8c0);
        esperar(() -> loginsNoHotspot().contains("hs-cliente") && eventos().contains("zona H20 1"));
    }

    @Test
    public void zonaComAutoLoginEntraComOUsuarioGuardadoEAbreOSite() throws Exception {
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(new DhcpInfo());
        // Stores the user whose login the zone's automatic login will use.
        abrirComZonas().definirUsuario("cliente", "segredo", "Cliente", "");

        // Zone 30 raises one notification. Tapping it opens the site through a VIEW intent and
        // logs in to the hotspot with the stored user.
        MainActivity tela = tocar(entrar("30").get(0));
        assertEquals("http://example.com/inicio", iniciada(tela, Intent.ACTION_VIEW).getDataString());
        esperar(() -> loginsNoHotspot().contains("hs-cliente") && eventos().contains("zona H30 1"));
    }
}
