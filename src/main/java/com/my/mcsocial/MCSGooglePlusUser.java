/*
 * Converts a Google+ person into a user object, copying id, names, gender, birth date, primary
 * location and profile image when each is present. Fields the person lacks are left unset, except
 * that missing names become empty strings and a missing image becomes an empty image URL. The
 * stored image URL has any size query removed so that getAvatarUrl can append a size of its own.
 */
package com.my.mcsocial;

import com.google.android.gms.plus.model.people.Person;

import java.util.List;

class MCSGooglePlusUser extends MCSUser {

    private String mImageUrl;

    MCSGooglePlusUser() {
        super(MCSocial.GOOGLE_PLUS);
    }

    @Override
    public String getAvatarUrl(int width, int height) {
        if (mImageUrl == null || mImageUrl.length() == 0) return "";
        // The requested width becomes the size parameter, so a base of ".../photo.jpg" with width
        // 50 gives ".../photo.jpg?sz=50"; height is not used.
        return String.format("%s?sz=%d", mImageUrl, width);
    }

    private void setImageUrl(String value) {
        mImageUrl = value;
        if (mImageUrl != null && mImageUrl.length() > 0) {
            // Everything from "?sz" onward is cut, so ".../photo.jpg?sz=50" is stored as
            // ".../photo.jpg" and a size is never added twice.
            int index = mImageUrl.indexOf("?sz");
            if (index >= 0) {
                mImageUrl = mImageUrl.substring(0, index);
            }
        }
    }

    static MCSGooglePlusUser fromPerson(Person person) {
        MCSGooglePlusUser user = new MCSGooglePlusUser();
        if (person.hasId()) {
            user.setId(person.getId());
        }
        // Each name part falls back to an empty string when absent, so setName always receives
        // five non-null values.
        String username = person.hasNickname() ? person.getNickname() : "";
        String nickname = person.hasDisplayName() ? person.getDisplayName() : "";
        String firstname = "";
        String lastname = "";
        String middlename = "";
        if (person.hasName()) {
            Person.Name name = person.getName();
            firstname = name.hasGivenName() ? name.getGivenName() : "";
            lastname = name.hasFamilyName() ? name.getFamilyName() : "";
            middlename = name.hasMiddleName() ? name.getMiddleName() : "";
        }
        user.setName(username, nickname, firstname, lastname, middlename);

        // Gender
        // 0 male
        // 1 female
        if (person.hasGender()) {
            switch (person.getGender()) {
                case 0:
                    user.setGender("male");
                    break;
                case 1:
                    user.setGender("female");
                    break;
                // Any gender value other than 0 or 1 is stored as "other".
                default:
                    user.setGender("other");
                    break;
            }
        }
        // Birth date
        if (person.hasBirthday()) {
            String dateValue = person.getBirthday();
            // The birthday is read as year-month-day; anything that does not split into exactly
            // three parts sets no birth date, and a part that is not a number makes parseInt
            // throw.
            String[] dateParts = dateValue.split("-");
            if (dateParts.length == 3) {
                int day = Integer.parseInt(dateParts[2]);
                int month = Integer.parseInt(dateParts[1]);
                int year = Integer.parseInt(dateParts[0]);
                user.setBirthDate(new MCSDate(day, month, year));
            }
        }

        if (person.hasPlacesLived()) {
            List<Person.PlacesLived> places = person.getPlacesLived();
            for (Person.PlacesLived place : places) {
                // Every primary place with a value calls setLocation, so when several qualify the
                // last one in the list wins.
                if (place.hasPrimary() && place.isPrimary() && place.hasValue()) {
                    user.setLocation(place.getValue());
                }
            }
        }

        if (person.hasImage() && person.getImage().hasUrl()) {
            user.setImageUrl(person.getImage().getUrl());
        } else {
            // Set directly rather than through setImageUrl so that getAvatarUrl returns an empty
            // string for a person with no image URL.
            user.mImageUrl = "";
        }

        return user;
    }
}
