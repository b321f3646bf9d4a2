// Stand-in for Google Play services (not served, and no Google Play services app here): called members only.
// Keeps the geofences of the last request and answers success; removing drops them.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

public class GeofencingApi {
    private final List<Geofence> geofences = new ArrayList<Geofence>();

    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        geofences.clear();
        geofences.addAll(request.getGeofences());
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }

    public PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        geofences.clear();
        return new PendingResult<Status>(new Status(Status.SUCCESS));
    }

    public List<Geofence> getGeofences() {
        return geofences;
    }
}
