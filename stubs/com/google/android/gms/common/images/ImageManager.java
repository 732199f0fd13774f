// Stand-in for Google Play services (com.google.android.gms.common.images): loads an image from its address off the
// main thread and hands it to the listener on the main thread.
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;

public final class ImageManager {
    public interface OnImageLoadedListener {
        void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
    }

    private final Context mContext;

    private ImageManager(Context context) {
        mContext = context;
    }

    public static ImageManager create(Context context) {
        return new ImageManager(context.getApplicationContext());
    }

    /**
     * Each call fetches the image anew and keeps no cache, unlike Play services' ImageManager,
     * which holds loaded images in memory.
     */
    public void loadImage(final OnImageLoadedListener listener, final Uri uri) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = null;
                try {
                    InputStream in = "content".equals(uri.getScheme()) || "file".equals(uri.getScheme())
                            ? mContext.getContentResolver().openInputStream(uri) : new URL(uri.toString()).openStream();
                    drawable = Drawable.createFromStream(in, uri.toString());
                    in.close();
                } catch (Exception ignored) {
                }
                final Drawable result = drawable;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onImageLoaded(uri, result, result != null);
                    }
                });
            }
        }).start();
    }
}
