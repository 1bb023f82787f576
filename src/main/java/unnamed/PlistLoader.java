package unnamed;

import android.util.Base64;
import android.util.Xml;

import com.valteno.android.common.application.WDTBaseApplication;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads property lists (plist XML) from the assets: dict becomes a LinkedHashMap, array an
 * ArrayList, string a String, integer an Integer (a Long when it does not fit), real a Double,
 * true/false a Boolean, date a Date and data a byte[].
 */
public final class PlistLoader {

    private PlistLoader() {
    }

    /**
     * Loads the root dictionary of the plist asset at the given path, e.g. "plist/AppConfig.plist".
     * Returns null when the asset is missing, unreadable or its root is not a dict.
     */
    public static LinkedHashMap<String, Object> load(String assetPath) {
        InputStream in = null;
        try {
            in = WDTBaseApplication.getInstance().getAssets().open(assetPath);
            Object root = parse(in);
            return root instanceof LinkedHashMap ? (LinkedHashMap<String, Object>) root : null;
        } catch (IOException | XmlPullParserException | ParseException e) {
            DebugLog.log("PlistLoader - cannot read " + assetPath + ": " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Parses a plist document and returns its root value. */
    public static Object parse(InputStream in) throws IOException, XmlPullParserException, ParseException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, null);
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG && !"plist".equals(parser.getName())) {
                return readValue(parser);
            }
        }
        return null;
    }

    // The parser stands on the value's start tag; it is left on the value's end tag.
    private static Object readValue(XmlPullParser parser) throws IOException, XmlPullParserException, ParseException {
        String tag = parser.getName();
        switch (tag) {
            case "dict": {
                LinkedHashMap<String, Object> dict = new LinkedHashMap<>();
                String key = null;
                while (nextTag(parser) == XmlPullParser.START_TAG) {
                    if ("key".equals(parser.getName())) {
                        key = parser.nextText();
                    } else {
                        dict.put(key, readValue(parser));
                        key = null;
                    }
                }
                return dict;
            }
            case "array": {
                ArrayList<Object> list = new ArrayList<>();
                while (nextTag(parser) == XmlPullParser.START_TAG) {
                    list.add(readValue(parser));
                }
                return list;
            }
            case "true":
            case "false":
                nextTag(parser);
                return Boolean.valueOf(tag);
            case "integer": {
                long value = Long.parseLong(parser.nextText().trim());
                return value == (int) value ? (Object) Integer.valueOf((int) value) : (Object) Long.valueOf(value);
            }
            case "real":
                return Double.valueOf(parser.nextText().trim());
            case "date": {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return format.parse(parser.nextText().trim());
            }
            case "data":
                return Base64.decode(parser.nextText().trim(), Base64.DEFAULT);
            default:
                // string, and any other element read as its text
                return parser.nextText();
        }
    }

    // Moves to the next start or end tag, skipping text and whitespace.
    private static int nextTag(XmlPullParser parser) throws IOException, XmlPullParserException {
        int event;
        do {
            event = parser.next();
        } while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_TAG && event != XmlPullParser.END_DOCUMENT);
        return event;
    }
}
