// Stand-in for the Facebook SDK's Profile: the logged-in user's public profile, held for the
// process; the login sets it, as the real SDK does after fetching it.
package com.facebook;

import android.net.Uri;

public final class Profile {

    private static Profile sCurrent;

    private final String id;
    private final String name;

    public Profile(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public static synchronized Profile getCurrentProfile() {
        return sCurrent;
    }

    public static synchronized void setCurrentProfile(Profile profile) {
        sCurrent = profile;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The Graph API picture address of this user, as the real Profile builds it. */
    public Uri getProfilePictureUri(int width, int height) {
        return Uri.parse("https://graph.facebook.com/" + id + "/picture").buildUpon()
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height))
                .build();
    }
}
