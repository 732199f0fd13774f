/*
 * Builds a user object from a Play Games player and loads that player's avatar image
 * asynchronously. fromPlayer copies the id, display name and the two avatar URIs, using an empty
 * string when an image is missing. loadAvatar picks one URI by requested width, registers the
 * callback under that URI in a per-user listener, and asks ImageManager to load it; when the image
 * arrives, every callback waiting on that URI is called once and then forgotten.
 */
package com.my.mcsocial;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class MCSGoogleGamesUser extends MCSUser {

    public interface LoadAvatarCallback {
        void onLoaded(Drawable avatar);
    }

    private String mIconImageUri;
    private String mHiResImageUri;

    private MCSGoogleGamesUser() {
        super(MCSocial.GOOGLE_GAMES);
    }

    /**
     * Only the width decides: 64 returns the icon URI, while 100 or more returns the hi-res URI;
     * height is ignored.
     */
    public String getAvatarUrl(int width, int height) {
        if (width < 100) {
            return mIconImageUri;
        } else {
            return mHiResImageUri;
        }
    }

    public final LoadListener listener = new LoadListener();

    public void loadAvatar(int width, int height, LoadAvatarCallback callback) {
        if (callback == null) {
            return;
        }
        String uri = getAvatarUrl(width, height);
        // An empty URI means the player had no such image, so the method returns without ever
        // calling the callback.
        if (uri.length() == 0) {
            return;
        }
        // The callback is registered before the load starts so it is already in the map if the
        // image arrives quickly.
        listener.registerCallback(uri, callback);

        ImageManager im = ImageManager.create(MCSocial.getAppContext());
        im.loadImage(listener, Uri.parse(uri));
    }

    private static class LoadListener implements ImageManager.OnImageLoadedListener {
        /**
         * Callbacks are grouped by URI string, so several requests for the same image are all
         * served by one delivery.
         */
        Map<String, List<LoadAvatarCallback>> mCallbacks = new Hashtable<String, List<LoadAvatarCallback>>();

        synchronized void registerCallback(String uri, LoadAvatarCallback callback) {
            if (!mCallbacks.containsKey(uri)) mCallbacks.put(uri, new ArrayList<LoadAvatarCallback>());
            mCallbacks.get(uri).add(callback);
        }

        @Override
        public synchronized void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
            // Removing the list means each registered callback fires once per load; a URI with no
            // waiting callbacks is ignored.
            List<LoadAvatarCallback> callbacks = mCallbacks.remove(uri.toString());
            if (callbacks == null) return;
            for (LoadAvatarCallback callback : callbacks) callback.onLoaded(drawable);
        }
    }

    static MCSGoogleGamesUser fromPlayer(Player player) {
        MCSGoogleGamesUser user = new MCSGoogleGamesUser();
        user.setId(player.getPlayerId());
        user.setName("",
                player.getDisplayName(),
                "",
                "",
                "");
        user.mIconImageUri = player.hasIconImage() ? player.getIconImageUri().toString(): "";
        user.mHiResImageUri = player.hasHiResImage() ? player.getHiResImageUri().toString(): "";

        return user;
    }


}
