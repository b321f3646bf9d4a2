// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): called members only; it signs nobody in.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginResult {

    /**
     * Always null; the SDK gives the granted access token.
     */
    public AccessToken getAccessToken() {
        return null;
    }
}
