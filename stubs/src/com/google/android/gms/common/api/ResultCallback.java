// Stand-in for Google Play services (not served, and no Google Play services app here): called members only.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
