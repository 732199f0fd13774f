/*
 * Represents a Play Games player as an MRGSUser that also carries an icon URI and a
 * high-resolution URI. fromPlayer fills these from a Player, and the Parcel constructor and
 * writeToParcel carry them across parcel round trips. loadAvatar picks a URI through getAvatarUrl
 * and registers the callback under that URI string in a new LoadListener. ImageManager then
 * reports through onImageLoaded, which looks up and removes the callback before delivering either
 * the drawable or an error.
 */
package ru.pelraro.mrgservice.googlegames;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Player;

import java.util.Hashtable;
import java.util.Map;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;

/**
 * Extended user info from GoogleGame Profile
 */
public class GoogleGamesUser extends MRGSUser {

    /**
     * Required for Parcelable; rebuilds instances through the protected Parcel constructor.
     */
    public static final Parcelable.Creator<GoogleGamesUser> CREATOR = new Parcelable.Creator<GoogleGamesUser>() {
        public GoogleGamesUser createFromParcel(Parcel source) {
            return new GoogleGamesUser(source);
        }

        public GoogleGamesUser[] newArray(int size) {
            return new GoogleGamesUser[size];
        }
    };


    /**
     * User avatar uri (smaller size)
     */
    private String imageUrl = "";
    /**
     * User avatar uri (hight quality)
     */
    private String hiresImageUrl = "";

    public GoogleGamesUser() {
        super(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkGoogleGames);
    }

    /**
     * The superclass fields are read first, then the two URIs, in the same order writeToParcel
     * writes them. Changing either order misreads the parcel.
     */
    protected GoogleGamesUser(Parcel in) {
        super(in);
        this.imageUrl = in.readString();
        this.hiresImageUrl = in.readString();
    }

    /**
     * Get avatar from GG Profile
     *
     * @param width    ignored
     * @param height   ignored
     * @param callback result handler
     */
    public void loadAvatar(int width, int height, final LoadAvatarCallback callback) {
        // With no callback there is nobody to report to, so nothing is loaded.
        if (null == callback) {
            return;
        }

        Context appContext = MRGService.getAppContext();
        if (null == appContext) {
            callback.onError(new MRGSError(56, "Appcontext not set"));
            return;
        }

        String avatarUriString = getAvatarUrl();
        // Empty when the Player had neither image, since fromPlayer stores "" in that case. The
        // result is a code 55 error without a request.
        if (avatarUriString.length() == 0) {
            callback.onError(new MRGSError(55, "avatar uri is empty"));
            return;
        }

        // A fresh listener per call holds just this request's callback.
        LoadListener listener = new LoadListener();
        listener.registerCallback(avatarUriString, callback);

        ImageManager manager = ImageManager.create(appContext);
        manager.loadImage(listener, Uri.parse(avatarUriString));
    }

    static GoogleGamesUser fromPlayer(Player player) {
        GoogleGamesUser user = new GoogleGamesUser();
        user.setId(player.getPlayerId());
        // Only the display name is filled, in the second argument position; the other four parts
        // are empty strings.
        user.setName("", player.getDisplayName(), "", "", "");

        // Falls back to "" when the player has no icon or no URI, so the fields are never null
        // after fromPlayer.
        user.imageUrl = player.hasIconImage() && null != player.getIconImageUri() ? player.getIconImageUri().toString() : "";
        user.hiresImageUrl = player.hasHiResImage() && null != player.getHiResImageUri() ? player.getHiResImageUri().toString() : "";

        return user;
    }

    /**
     * Retrieve avatar url
     *
     * @return url
     */
    @Override
    public String getAvatarUrl() {
        // The high-resolution URI wins when it is non-empty. For example, hiresImageUrl "" and
        // imageUrl "u" return "u", and both empty return "".
        if (null != hiresImageUrl && hiresImageUrl.length() > 0) {
            return hiresImageUrl;
        } else {
            return imageUrl;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.imageUrl);
        dest.writeString(this.hiresImageUrl);
    }

    public interface LoadAvatarCallback {
        void onLoaded(Drawable image);

        void onError(MRGSError error);
    }

    private static class LoadListener implements ImageManager.OnImageLoadedListener {
        Map<String, LoadAvatarCallback> callbacks = new Hashtable<>();

        void registerCallback(String uri, LoadAvatarCallback callback) {
            this.callbacks.put(uri, callback);
        }

        @Override
        public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
            // The key is uri.toString(), matching the string registered in loadAvatar. Removing it
            // afterwards means the callback fires at most once per registration.
            LoadAvatarCallback callback = callbacks.get(uri.toString());
            callbacks.remove(uri.toString());

            if (null != callback) {
                if (null != drawable) {
                    callback.onLoaded(drawable);
                } else {
                    // ImageManager reported no drawable, so the load is treated as failed with
                    // code 55.
                    callback.onError(new MRGSError(55, "Can not load avatar"));
                }
            }
        }
    }
}
