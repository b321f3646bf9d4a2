// Stand-in for the Facebook SDK (a sign-in service, not rebuilt): called members only; it signs nobody in.
package com.facebook;

import android.net.Uri;

public class Profile {

    public static Profile getCurrentProfile() {
        // Always null; the SDK gives the signed-in user's profile.
        return null;
    }

    public String getName() {
        return null;
    }

    public Uri getProfilePictureUri(int width, int height) {
        return null;
    }
}
