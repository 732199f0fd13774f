/*
 * Checks that the app's content provider serves entries of the main expansion file as a zip. The
 * test mounts storage, writes a zip with two entries at the path AppUtility reports, then reads
 * one entry through the ContentResolver, lists all entries with a query, and expects a missing
 * entry to fail.
 */
package global.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZipFileContentProviderTest {
    /**
     * The provider's authority. An entry path is appended after the slash.
     */
    private static final String BASE = "content://com.my.evolution2.provider.ZipFileContentProvider/";

    @Test
    public void servesTheEntriesOfTheMainObb() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // getMainObbPath is null while storage is unmounted, so mounting must come first.
        File obb = new File(AppUtility.getMainObbPath(app));
        obb.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            zip.putNextEntry(new ZipEntry("video/intro.txt"));
            zip.write("intro bytes".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("other.bin"));
            zip.write(new byte[]{1, 2, 3});
        }
        ContentResolver resolver = app.getContentResolver();

        try (AssetFileDescriptor fd = resolver.openAssetFileDescriptor(Uri.parse(BASE + "video/intro.txt"), "r");
             InputStream in = fd.createInputStream()) {
            // The descriptor's length matches the stored entry, and a single read is expected to
            // return every byte.
            byte[] bytes = new byte[(int) fd.getLength()];
            assertEquals(bytes.length, in.read(bytes));
            assertArrayEquals("intro bytes".getBytes(StandardCharsets.UTF_8), bytes);
        }
        try (Cursor all = resolver.query(Uri.parse(BASE), null, null, null, null)) {
            // Querying the root yields one row for each of the two entries.
            assertEquals(2, all.getCount());
        }
        try {
            resolver.openAssetFileDescriptor(Uri.parse(BASE + "missing"), "r");
            // Reaching this line means no FileNotFoundException was thrown for an absent entry.
            throw new AssertionError("a missing entry was served");
        } catch (FileNotFoundException expected) {
        }
    }
}
