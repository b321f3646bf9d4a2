// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): called members only; it signs nobody in.
package com.facebook;

public class AccessToken {

    public String getUserId() {
        return null;
    }

    public String getToken() {
        return null;
    }
}
