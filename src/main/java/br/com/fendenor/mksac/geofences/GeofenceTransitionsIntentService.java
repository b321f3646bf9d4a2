/*
 * Handles geofence events on the IntentService worker thread: errors are logged, only entries go
 * on, and each triggering zone becomes a notification that opens MainActivity. The zone's request
 * id is looked up in DatabaseHelper to choose between a promotion zone, which carries its link,
 * and a WiFi zone, which carries its start site and auto-login data; both carry the clicked zone
 * code. Notifications go through MKGcmListenerService.mostrarNotificacao and so share its id
 * counter.
 */
package br.com.fendenor.mksac.geofences;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import br.com.fendenor.mksac.R;
import br.com.fendenor.mksac.activity.MainActivity;
import br.com.fendenor.mksac.gcm.MKGcmListenerService;
import br.com.fendenor.mksac.helper.DatabaseHelper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recebe as transicoes das zonas WiFi e notifica a entrada em uma zona
 */
public class GeofenceTransitionsIntentService extends IntentService {

    protected static final String TAG = "GeofenceTransitionsIS";

    public GeofenceTransitionsIntentService() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        if (geofencingEvent.hasError()) {
            Log.e(TAG, GeofenceErrorMessages.getErrorString(this, geofencingEvent.getErrorCode()));
            return;
        }
        // Exits and any other transition end here with no notification.
        if (geofencingEvent.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_ENTER) {
            return;
        }

        DatabaseHelper db = new DatabaseHelper(this);
        // One notification per zone, each with its own id, so entering two zones at once shows
        // two.
        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            String zona = geofence.getRequestId();
            Intent abrir = new Intent(this, MainActivity.class);
            try {
                String texto;
                if (db.isPromotionZone(zona)) {
                    abrir.putExtra(MainActivity.PROMOCAO, true);
                    abrir.putExtra("linkPromocao", db.getZoneLinkURLClicked());
                    texto = getString(R.string.zona_promocao);
                } else {
                    // A missing site_inicial or auto_login key makes getString throw
                    // JSONException, which skips only this zone.
                    JSONObject dados = db.dadosAutoLoginZone(zona);
                    abrir.putExtra(MainActivity.MAPA_ZONA, true);
                    abrir.putExtra("ID", zona);
                    abrir.putExtra("site_inicial", dados.getString("site_inicial"));
                    abrir.putExtra("auto_login", dados.getString("auto_login"));
                    texto = getString(R.string.zona_wifi);
                }
                abrir.putExtra("cod", db.getZoneCodClicked());
                MKGcmListenerService.mostrarNotificacao(this, texto, abrir);
            } catch (JSONException e) {
                Log.e(TAG, "Zona nao encontrada: " + zona, e);
            }
        }
    }
}
