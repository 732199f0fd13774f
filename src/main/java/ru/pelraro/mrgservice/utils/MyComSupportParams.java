/*
 * Holds named string and int values in one Bundle and carries them between components as a
 * Parcelable. Values go in through the chaining put methods and come out through fixed getters,
 * each of which reads one name. A name that was never put gives null from a string getter and 0
 * from an int getter. Writing to a Parcel sends the whole Bundle, and CREATOR wraps the Bundle it
 * reads back, so every value that was put survives the trip.
 */
package ru.pelraro.mrgservice.utils;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the game asks of the support screens: category, text, extra parameter, auth code, language, secret, and
 * the texts, themes and activities of the permission dialogs. The game fills it with put(name, value), the name
 * being a getter's without "get" ("category", "requestRationalDialogTheme"); what is not set is null or 0.
 */
public class MyComSupportParams implements Parcelable {
    /**
     * The only state: every put and getter works on it, and it is all that gets parcelled.
     */
    private final Bundle values;

    public MyComSupportParams() {
        this(new Bundle());
    }

    private MyComSupportParams(Bundle values) {
        this.values = values;
    }

    /**
     * Replaces any earlier value under the same name, even one of the other type, and returns this
     * so calls can chain.
     */
    public MyComSupportParams put(String name, String value) {
        values.putString(name, value);
        return this;
    }

    public MyComSupportParams put(String name, int value) {
        values.putInt(name, value);
        return this;
    }

    public String getCategory() { return values.getString("category"); }

    public String getText() { return values.getString("text"); }

    public String getExtraParam() { return values.getString("extraParam"); }

    public String getCode() { return values.getString("code"); }

    public String getLocalizationLanguage() { return values.getString("localizationLanguage"); }

    public String getSecret() { return values.getString("secret"); }

    public String getRequestRationalActivityClassName() { return values.getString("requestRationalActivityClassName"); }

    public String getRequestRationalDialogText() { return values.getString("requestRationalDialogText"); }

    public String getRequestRationalDialogHeader() { return values.getString("requestRationalDialogHeader"); }

    /**
     * Bundle.getInt gives 0 when the name is missing or holds a value that is not an int.
     */
    public int getRequestRationalDialogTheme() { return values.getInt("requestRationalDialogTheme"); }

    public String getRequestSettingClassName() { return values.getString("requestSettingClassName"); }

    public String getRequestSettingsDialogText() { return values.getString("requestSettingsDialogText"); }

    public String getRequestSettingsDialogHeader() { return values.getString("requestSettingsDialogHeader"); }

    public int getRequestSettingsDialogTheme() { return values.getInt("requestSettingsDialogTheme"); }

    public String getRequestSettingsPositiveButton() { return values.getString("requestSettingsPositiveButton"); }

    public String getRequestSettingsNegativeButton() { return values.getString("requestSettingsNegativeButton"); }

    public String getRequestSettingsToastMessage() { return values.getString("requestSettingsToastMessage"); }

    public String getWritePermissionRationaleTitle() { return values.getString("writePermissionRationaleTitle"); }

    public String getWritePermissionRationaleMessage() { return values.getString("writePermissionRationaleMessage"); }

    public String getWritePermissionRationaleOkButton() { return values.getString("writePermissionRationaleOkButton"); }

    public String getWritePermissionRationaleCancelButton() {
        return values.getString("writePermissionRationaleCancelButton");
    }

    public String getWritePermissionSettingsTitle() { return values.getString("writePermissionSettingsTitle"); }

    public String getWritePermissionSettingsMessage() { return values.getString("writePermissionSettingsMessage"); }

    public String getWritePermissionSettingsSettingsButton() {
        return values.getString("writePermissionSettingsSettingsButton");
    }

    public String getWritePermissionSettingsCancelButton() {
        return values.getString("writePermissionSettingsCancelButton");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the Bundle is written, so createFromParcel must read exactly one Bundle back.
        dest.writeBundle(values);
    }

    public static final Creator<MyComSupportParams> CREATOR = new Creator<MyComSupportParams>() {
        @Override
        public MyComSupportParams createFromParcel(Parcel source) {
            // Passing this class's loader gives the rebuilt Bundle a class loader for unparcelling
            // its values.
            return new MyComSupportParams(source.readBundle(MyComSupportParams.class.getClassLoader()));
        }

        @Override
        public MyComSupportParams[] newArray(int size) {
            // Used by Android to make typed arrays of this Parcelable.
            return new MyComSupportParams[size];
        }
    };
}
