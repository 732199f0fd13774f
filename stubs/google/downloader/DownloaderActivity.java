// Stand-in for the Google Play APK-expansion downloader: Play licensing, which hands out the OBB's URL, always
// refuses here, so the activity shows the downloader's "unlicensed" failure state until the user leaves it.
package google.downloader;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;

public class DownloaderActivity extends Activity {
    private static final String TAG = "DownloaderActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView status = new TextView(this);
        status.setText(Helpers.getStringResource(this, "state_failed_unlicensed"));
        setContentView(status);
        Log.w(TAG, status.getText() + " (started by " + getIntent().getStringExtra("mainActivity") + ")");
    }
}
