// Stand-in for Google+ (com.google.android.gms.plus.model.people): a Google+ profile.
package com.google.android.gms.plus.model.people;

import java.util.List;

public interface Person {
    interface Name {
        boolean hasGivenName();
        String getGivenName();
        boolean hasFamilyName();
        String getFamilyName();
        boolean hasMiddleName();
        String getMiddleName();
    }

    interface PlacesLived {
        boolean hasPrimary();
        boolean isPrimary();
        boolean hasValue();
        String getValue();
    }

    interface Image {
        boolean hasUrl();
        String getUrl();
    }

    boolean hasId();
    String getId();
    boolean hasNickname();
    String getNickname();
    boolean hasDisplayName();
    String getDisplayName();
    boolean hasName();
    Name getName();
    /** 0 male, 1 female, 2 other. */
    boolean hasGender();
    int getGender();
    boolean hasBirthday();
    String getBirthday();
    boolean hasPlacesLived();
    List<PlacesLived> getPlacesLived();
    boolean hasImage();
    Image getImage();
}
