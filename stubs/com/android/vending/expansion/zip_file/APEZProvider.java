// Stand-in for the APK expansion zip library's APEZProvider: a content provider that serves the entries of the
// app's main and patch OBB zip files (the patch's entries first) under the authority that getAuthority() gives.
package com.android.vending.expansion.zip_file;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public abstract class APEZProvider extends ContentProvider {
    public static final String[] COLUMNS = {"_id", "name", "zip", "size"};

    public abstract String getAuthority();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The patch and main OBB files that exist, patch first. */
    private List<ZipFile> openObbs() throws IOException {
        Context context = getContext();
        ProviderInfo info = context.getPackageManager().resolveContentProvider(getAuthority(), PackageManager.GET_META_DATA);
        if (info == null) {
            throw new FileNotFoundException("no provider with authority " + getAuthority());
        }
        int versionCode;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        Bundle metaData = info.metaData != null ? info.metaData : new Bundle();
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName());
        List<ZipFile> zips = new ArrayList<>();
        for (String kind : new String[]{"patch", "main"}) {
            int version = metaData.getInt(kind + "Version", versionCode);
            File obb = new File(dir, kind + "." + version + "." + context.getPackageName() + ".obb");
            if (obb.exists()) {
                zips.add(new ZipFile(obb));
            }
        }
        return zips;
    }

    private static String entryName(Uri uri) {
        String path = uri.getPath();
        return path == null ? "" : path.startsWith("/") ? path.substring(1) : path;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        String name = entryName(uri);
        try {
            for (ZipFile zip : openObbs()) {
                ZipEntry entry = zip.getEntry(name);
                if (entry == null) {
                    zip.close();
                    continue;
                }
                // Copies the entry into the cache directory and returns a descriptor of that copy,
                // so compressed entries work here; the library's provider instead returns a
                // descriptor at the entry's offset inside the OBB file itself, which needs the
                // entry to be stored uncompressed.
                File copy = new File(getContext().getCacheDir(), "apez/" + name);
                copy.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(copy)) {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    zip.close();
                }
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY);
                return new AssetFileDescriptor(pfd, 0, copy.length());
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        throw new FileNotFoundException(name);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return openAssetFile(uri, mode).getParcelFileDescriptor();
    }

    /** One row per entry, or only the entry that the uri names. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String name = entryName(uri);
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        try {
            int id = 0;
            for (ZipFile zip : openObbs()) {
                for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                    ZipEntry entry = entries.nextElement();
                    if (name.isEmpty() || name.equals(entry.getName())) {
                        cursor.addRow(new Object[]{id++, entry.getName(), zip.getName(), entry.getSize()});
                    }
                }
                zip.close();
            }
        } catch (IOException e) {
            return null;
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/asset";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
