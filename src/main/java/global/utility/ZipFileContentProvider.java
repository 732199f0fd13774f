package global.utility;

import com.android.vending.expansion.zip_file.APEZProvider;

/**
 * Content provider whose authority is built at runtime from packageName.
 */
public class ZipFileContentProvider extends APEZProvider {
  public static String packageName = "";

  @Override
  public boolean onCreate() {
    // This is set before super.onCreate() so that getAuthority() has the package name if it is
    // called during creation.
    packageName = getContext().getPackageName();
    return super.onCreate();
  }

  /**
   * Returns the Content Provider authority, with the correct package name
   */
  @Override
  public String getAuthority() {
    return packageName + ".provider.ZipFileContentProvider";
  }
}
