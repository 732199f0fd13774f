/*
 * Lists the login networks, each with a fixed numeric code that is not sequential, used when an
 * auth record is written to and read from a Parcel.
 */
package ru.pelraro.mrgservice.authentication;

public enum MRGSAuthenticationNetwork {
    Unknown(0),
    MRGSAuthenticationNetworkFacebook(1),
    MRGSAuthenticationNetworkVKontakte(5),
    MRGSAuthenticationNetworkGoogleGames(7),
    MRGSAuthenticationNetworkMyGames(14),
    MRGSAuthenticationNetworkAmazon(13);

    private final int value;

    public int getValue() {
        return value;
    }

    /**
     * Maps a code back to its constant. An unlisted code, such as 2 or -1, yields Unknown instead
     * of throwing. Because every member's code is distinct, fromInt(getValue()) returns the same
     * constant for each member.
     */
    public static MRGSAuthenticationNetwork fromInt(int i) {
        switch (i) {
            case 0:
                return Unknown;
            case 1:
                return MRGSAuthenticationNetworkFacebook;
            case 5:
                return MRGSAuthenticationNetworkVKontakte;
            case 7:
                return MRGSAuthenticationNetworkGoogleGames;
            case 13:
                return MRGSAuthenticationNetworkAmazon;
            case 14:
                return MRGSAuthenticationNetworkMyGames;
            default:
                return Unknown;

        }
    }

    MRGSAuthenticationNetwork(final int value) {
        this.value = value;
    }
}
