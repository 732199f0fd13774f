/*
 * Loads the MCSocial.xml asset into a process-wide singleton holding the debug flag and the
 * settings of registered external SDKs. SDKs must register by name before loadFromFile runs,
 * because parsing hands each matching child of the ExternalSDK element to that SDK's readSettings.
 * The root must hold an Options element followed by an ExternalSDK element, and each read step
 * leaves the parser where the next step requires it.
 */
package com.my.mcsocial;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Settings for MCSocial
 *
 * */
public class MCSConfig {

    interface ExternalSDK {
        String getSdkName();
        void readSettings(XmlPullParser parser) throws XmlPullParserException, IOException;
    }

    static final String CONFIG_FILE_NAME = "MCSocial.xml";
    private static final String NS = "";
    private static MCSConfig mInstance = null;

    /**
     * Keyed by the SDK's own name, which must match its XML element name; registering a second SDK
     * with the same name replaces the first.
     */
    private Map<String, ExternalSDK> mExternalSDKs = new Hashtable<String, ExternalSDK>();
    private boolean mDebug = true;

    private MCSConfig() {
        // empty constructor
    }

    public static synchronized MCSConfig instance() {
        if (mInstance == null) mInstance = new MCSConfig();
        return mInstance;
    }

    public boolean debug() { return mDebug; }

    public void setDebug(boolean debug) { mDebug = debug; }

    void registerExternalSDK(ExternalSDK sdk) {
        mExternalSDKs.put(sdk.getSdkName(), sdk);
    }

    /**
     * Failures are logged, not thrown, so a missing or malformed file leaves the defaults and any
     * settings already read in place.
     */
    void loadFromFile(Context context) {
        InputStream inputStream;

        try {
            inputStream = context.getAssets().open(CONFIG_FILE_NAME);
            loadFromInputStream(inputStream);

        } catch (XmlPullParserException e) {
            MCSLog.error(CONFIG_FILE_NAME + " parsing error - " + e.getMessage(), e);
        } catch (IOException e) {
            MCSLog.error(CONFIG_FILE_NAME + " read file error - " + e.getMessage(), e);
        } catch (Exception e) {
            MCSLog.error(CONFIG_FILE_NAME + " other error - " + e.getMessage(), e);
        }
    }

    private void loadFromInputStream(InputStream inputStream) throws XmlPullParserException, IOException  {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(inputStream, "UTF-8");
            // nextTag skips whitespace, so the root must be the first element; an empty namespace
            // in require accepts only unqualified names.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, NS, "MCSocial");

            parser.nextTag();
            readOptions(parser);
            readSDKs(parser);
            // readSDKs stops on the ExternalSDK end tag, so this moves on to the root's end tag.
            parser.nextTag();
            parser.require(XmlPullParser.END_TAG, NS, "MCSocial");

        } finally {
            inputStream.close();
        }
    }

    private void readOptions(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, NS, "Options");

        // Ends at the first end-tag event; readBoolean leaves the parser on the Debug end tag, so
        // the next call steps past it rather than stopping the loop.
        while(parser.next() != XmlPullParser.END_TAG &&
                !"Options".equals(parser.getName()) &&
                parser.getEventType() != XmlPullParser.END_DOCUMENT) {

            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            if(parser.getName().equals("Debug")) mDebug = readBoolean(parser, "Debug");
        }

        parser.require(XmlPullParser.END_TAG, NS, "Options"); //End of Options
        // Moves to the ExternalSDK start tag that readSDKs requires next.
        parser.nextTag();
    }

    private void readSDKs(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NS, "ExternalSDK");

        // Walks every event, nested ones included, until the ExternalSDK end tag or the end of the
        // document; unregistered elements are passed over this way.
        while((parser.next() != XmlPullParser.END_TAG ||
                !"ExternalSDK".equals(parser.getName())) &&
                    parser.getEventType() != XmlPullParser.END_DOCUMENT) {

            if (parser.getEventType() != XmlPullParser.START_TAG) continue;

            if(mExternalSDKs.containsKey(parser.getName())) {
                // The SDK gets the parser on its own start tag; the GoogleGames reader leaves it
                // on that element's end tag, which the loop then steps past.
                mExternalSDKs.get(parser.getName()).readSettings(parser);
            }
        }

        parser.require(XmlPullParser.END_TAG, NS, "ExternalSDK");
    }

    private boolean readBoolean(XmlPullParser parser, String name) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, NS, name);
        String res = readText(parser);
        parser.require(XmlPullParser.END_TAG, NS, name);
        // Only the exact text "true" enables the flag; "True", an empty element or surrounding
        // spaces give false.
        return (res.equals("true"));
    }

    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        // For an empty element there is no text event, so this returns "" with the parser already
        // on the end tag.
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

}
