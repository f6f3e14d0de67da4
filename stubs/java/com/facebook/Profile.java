// Stand-in for the Facebook SDK's Profile (the SDK cannot be reached here): the current profile is
// null unless a test or a test-driven login set one.
package com.facebook;

import android.net.Uri;

public class Profile {
    private static Profile current;

    private final String id;
    private final String firstName;

    public Profile(String id, String firstName) {
        this.id = id;
        this.firstName = firstName;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    // Test hook (also used by LoginManager): set or clear (null) the current profile.
    public static void setCurrentProfile(Profile profile) {
        current = profile;
    }

    public String getId() {
        return id;
    }

    public String getFirstName() {
        return firstName;
    }

    public Uri getProfilePictureUri(int width, int height) {
        // A made-up scheme, not the SDK's graph picture address.
        return Uri.parse("fb-standin://picture/" + Uri.encode(id)
                + "?width=" + width + "&height=" + height);
    }
}
