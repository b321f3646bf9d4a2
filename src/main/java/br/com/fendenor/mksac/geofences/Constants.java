package br.com.fendenor.mksac.geofences;

import com.google.android.gms.maps.model.LatLng;

import java.util.HashMap;

/**
 * Constantes das zonas WiFi (geofences)
 */
public final class Constants {

    /**
     * Holds only static members; the private constructor keeps it from being instantiated.
     */
    private Constants() {
    }

    /** Raio de cada zona, em metros */
    public static final float GEOFENCE_RADIUS_IN_METERS = 100;

    /** Zonas WiFi carregadas do MK: ID da zona -> posicao */
    public static final HashMap<String, LatLng> ZONAS_WIFI = new HashMap<String, LatLng>();
}
