/*
 * Formats byte counts and durations as short readable strings, reads free space on a file system
 * path, and picks a download server. getServerUrl takes the server list from AppUtility. When
 * there are several servers, it times a connection to each one in turn through
 * getConnectionLatency and returns the quickest.
 */
package custom.downloader;

import android.content.Context;
import android.os.StatFs;
import android.os.SystemClock;

import global.utility.AppUtility;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class Helper {
    /**
     * Picks the largest binary unit the value reaches and prints at most two decimals, so 1536
     * gives 1.5 KB and 500 gives 500 byte; negative values fall in the byte branch.
     */
    public static String bytesToHuman(long bytes) {
        String result = "";
        if (bytes < 1024) {
            DecimalFormat df = new DecimalFormat("#.##");
            result = df.format((double) bytes) + " byte";
        } else if (bytes >= 1024 && bytes < 1048576) {
            DecimalFormat df = new DecimalFormat("#.##");
            result = df.format(((double)bytes) / 1024) + " KB";
        } else if (bytes >= 1048576 && bytes < 1073741824) {
            DecimalFormat df = new DecimalFormat("#.##");
            result = df.format(((double)bytes) / 1048576) + " MB";
        } else if (bytes >= 1073741824) {
            DecimalFormat df = new DecimalFormat("#.##");
            result = df.format(((double)bytes)/1073741824) + " GB";
        }
        return result;
    }

    /**
     * Shows only one unit, truncated rather than rounded: 125000 ms prints 02 m and 9000000 ms
     * prints 02 h; the UTC zone keeps the local offset out of the seconds and minutes fields.
     */
    public static String timeToHuman(long time) {
        String result = "";
        Date date = new Date(time);
        if (time < 60000) {
            SimpleDateFormat df = new SimpleDateFormat("ss");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            result = df.format(date) + " s";
        } else if (time >= 60000 && time < 3600000) {
            SimpleDateFormat df = new SimpleDateFormat("mm");
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            result = df.format(date) + " m";
        } else if (time >= 3600000) {
            result = String.format("%02d", time / 3600000) + " h";
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    public static long getAvailableBytes(String path) {
        StatFs stat = new StatFs(path);
        // Free space is the available block count times the block size, both held as long so the
        // product is computed in long arithmetic.
        long sizePerBlock = stat.getBlockSize();
        long freeBlocks = stat.getAvailableBlocks();
        return freeBlocks * sizePerBlock;
    }

    public static String getServerUrl(Context context) {
        ArrayList<String> servers = AppUtility.getServerList(context);
        if (servers.size() == 1) {
            return servers.get(0);
        }
        // In case there are more than one server, let's ping them and
        // pick the one with the lowest latency
        if (servers.size() > 1) {
            long lat = 0;
            int min_index = -1;
            for (int i = 0; i < servers.size(); i++) {
                long tmp = getConnectionLatency(servers.get(i));
                // The first server always sets the baseline and only a strictly smaller time
                // replaces it, so ties keep the earlier server, and if every ping fails the first
                // server is returned.
                if (min_index < 0 || tmp < lat) {
                    min_index = i;
                    lat = tmp;
                }
            }
            return servers.get(min_index);
        }
        // In case there aren't any valid servers
        return "";
    }

    private static long getConnectionLatency(String urlStr) {
        try {
            // The measured time covers URL parsing, opening and connecting, with a 2 s connect
            // timeout; any exception, including a connection that is not an HttpURLConnection,
            // yields Integer.MAX_VALUE so that server ranks last.
            long start = SystemClock.uptimeMillis();
            URL url = new URL(urlStr);
            URLConnection urlConnection = url.openConnection();
            int timeout = 2000;
            urlConnection.setConnectTimeout(timeout);
            urlConnection.connect();
            long end = SystemClock.uptimeMillis();
            ((HttpURLConnection) urlConnection).disconnect();
            return end - start;
        } catch (Exception e) {
            e.printStackTrace();
            return Integer.MAX_VALUE;
        }
    }
}
