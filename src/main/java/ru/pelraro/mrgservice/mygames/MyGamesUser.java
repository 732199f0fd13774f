/*
 * Turns a response map into a read-only user profile whose fields all default to empty strings;
 * only from() creates instances.
 */
package ru.pelraro.mrgservice.mygames;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MyGamesUser {
    private static final String USER_ID_KEY = "user_id";
    private static final String PROFILE_FIELDS_KEY = "profile_fields";
    private static final String FIRST_NAME_KEY = "first_name";
    private static final String LAST_NAME_KEY = "last_name";
    private static final String NICKNAME_KEY = "nickname";
    private static final String BIRTHDAY_KEY = "birthday";
    private static final String GENDER_KEY = "gender";
    
    private String id = "";
    private String nickname = "";
    private String firstName = "";
    private String lastName = "";
    private String fullName= "";
    private String birthday = "";
    private String gender = "";

    /**
     * A null response leaves every field empty. With a missing or empty profile_fields, only the
     * id is set. Full name is filled only when both first and last names are non-empty, joined by
     * a space. Gender maps "m" to male and "f" to female, and anything else, including a missing
     * value, to unknown, but only when profile_fields is non-empty; otherwise it stays empty. For
     * example, {user_id: 7, profile_fields: {first_name: "Ann", gender: "f"}} gives id "7",
     * fullName "" and gender "female".
     */
    public static MyGamesUser from(@Nullable MRGSMap response) {
        MyGamesUser user = new MyGamesUser();
        if (response != null) {
            // String.valueOf turns a numeric id into text.
            user.id = String.valueOf(response.get(USER_ID_KEY, ""));
            MRGSMap profileFields = response.get(PROFILE_FIELDS_KEY, new MRGSMap());
            if (!profileFields.isEmpty()) {
                user.nickname = profileFields.get(NICKNAME_KEY, "");
                user.firstName = profileFields.get(FIRST_NAME_KEY, "");
                user.lastName = profileFields.get(LAST_NAME_KEY, "");
                if (MRGSStringUtils.isNotEmpty(user.firstName) && MRGSStringUtils.isNotEmpty(user.lastName)) {
                    user.fullName = user.firstName + " " + user.lastName;
                }
                user.birthday = profileFields.get(BIRTHDAY_KEY, "");
                user.gender = profileFields.get(GENDER_KEY, "");
                if (user.gender.equals("m")) {
                    user.gender = "male";
                } else if (user.gender.equals("f")) {
                    user.gender = "female";
                } else {
                    user.gender = "unknown";
                }
            }
        }
        return user;
    }

    private MyGamesUser() {}

    public @NonNull String getId() {
        return id;
    }

    public @NonNull String getNickname() {
        return nickname;
    }

    public @NonNull String getFirstName() {
        return firstName;
    }

    public @NonNull String getLastName() {
        return lastName;
    }

    /**
     * Empty unless both first and last names were present in the response.
     */
    public @NonNull String getFullName() {
        return fullName;
    }

    public @NonNull String getBirthday() {
        return birthday;
    }

    /**
     * Returns male, female or unknown when profile fields were present, and an empty string
     * otherwise.
     */
    public @NonNull String getGender() {
        return gender;
    }
}
