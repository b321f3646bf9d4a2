// Stand-in for Google Play services (not served, and no Google Play services app here): called members only.
package com.google.android.gms.common.api;

public class Status {
    public static final int SUCCESS = 0;
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Only code 0 counts as success here; Play services also accepts negative codes.
     */
    public boolean isSuccess() {
        return statusCode == SUCCESS;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
