// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): called members only; it signs nobody in.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
