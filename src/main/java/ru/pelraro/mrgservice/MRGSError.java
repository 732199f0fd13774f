package ru.pelraro.mrgservice;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An error of the SDK: a code and a text.
 */
public class MRGSError implements Parcelable {
    private final int errorCode;
    private final String errorText;

    /** The text may be any value the server answered under "error"; it is kept as a string. */
    public MRGSError(int errorCode, Object errorText) {
        this.errorCode = errorCode;
        this.errorText = errorText == null ? null : errorText.toString();
    }

    protected MRGSError(Parcel in) {
        errorCode = in.readInt();
        errorText = in.readString();
    }

    public static final Creator<MRGSError> CREATOR = new Creator<MRGSError>() {
        @Override
        public MRGSError createFromParcel(Parcel in) {
            return new MRGSError(in);
        }

        @Override
        public MRGSError[] newArray(int size) {
            return new MRGSError[size];
        }
    };

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(errorCode);
        dest.writeString(errorText);
    }

    @Override
    public String toString() {
        return "MRGSError{code=" + errorCode + ", text='" + errorText + "'}";
    }
}
