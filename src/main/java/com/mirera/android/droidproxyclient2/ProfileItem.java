/*
 * Wraps one profile name for the profile list; equals compares names only, so list lookups such as
 * contains or remove(Object) match items by name.
 */
package com.mirera.android.droidproxyclient2;

public class ProfileItem {
    private String mProfileName;

    public ProfileItem(String profileName) {
        mProfileName = profileName;
    }

    public String getProfileName() {
        return mProfileName;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ProfileItem) {
            ProfileItem item = (ProfileItem) obj;
            return mProfileName.equals(item.getProfileName());
        } else {
            return false;
        }
    }
}
