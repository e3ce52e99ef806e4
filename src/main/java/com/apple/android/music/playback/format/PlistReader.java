/*
 * Reads an XML property-list-style document into a flat map from key names to typed values and
 * serves them through typed getters. parse walks every start tag. A key tag remembers its text as
 * the current key, and any other tag is turned into a value by readValue and stored under the last
 * key seen. Nesting is not tracked, so keys inside inner structures land in the same flat map. The
 * getters return the supplied default when a key is missing, holds null, or holds a value of
 * another type.
 */
package com.apple.android.music.playback.format;

import android.util.Base64;
import android.util.Xml;

import androidx.collection.ArrayMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class PlistReader {
    private final ArrayMap<String, Object> values = new ArrayMap<>();

    public static PlistReader parse(InputStream in) throws IOException {
        PlistReader plist = new PlistReader();
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName returns tag names as written, prefix
            // included.
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
            parser.setInput(in, "UTF-8");
            int event = parser.getEventType();
            // The key stays set after a value is stored, so further value tags before the next key
            // overwrite that same entry.
            String key = null;
            while (event != 1) {
                if (event == 2) {
                    if ("key".equals(parser.getName())) {
                        key = parser.nextText();
                    } else {
                        Object object = readValue(parser);
                        if (key != null) {
                            // A later duplicate key replaces the earlier value.
                            plist.values.put(key, object);
                        }
                    }
                }
                event = parser.next();
            }
            return plist;
        } catch (XmlPullParserException xmlException) {
            // Parse errors reach callers as IOException, the only checked exception parse
            // declares.
            throw new IOException(xmlException);
        }
    }

    /**
     * Maps the tag name to a boxed value, reading the element text only where the type needs it;
     * unknown tags and array tags without a byte type give null.
     */
    private static Object readValue(XmlPullParser parser) throws IOException, XmlPullParserException {
        byte[] data;
        String tag = parser.getName();
        try {
            if ("byte".equals(tag)) {
                return Byte.valueOf(Byte.parseByte(parser.nextText()));
            }
            if ("char".equals(tag)) {
                return Character.valueOf(parser.nextText().charAt(0));
            }
            // Boolean tags carry no text; the value comes from the tag name itself.
            if ("false".equals(tag)) {
                return Boolean.FALSE;
            }
            if ("float".equals(tag)) {
                return Float.valueOf(Float.parseFloat(parser.nextText()));
            }
            if ("int".equals(tag)) {
                return Integer.valueOf(Integer.parseInt(parser.nextText()));
            }
            if ("long".equals(tag)) {
                return Long.valueOf(Long.parseLong(parser.nextText()));
            }
            if ("null".equals(tag)) {
                return null;
            }
            if ("string".equals(tag)) {
                return parser.nextText();
            }
            if ("true".equals(tag)) {
                return Boolean.TRUE;
            }
            // Only an array tag whose type attribute is byte is decoded, from Base64 text, into a
            // byte array.
            if (!"array".equals(tag) || !"byte".equals(parser.getAttributeValue(null, "type"))) {
                return null;
            }
            data = Base64.decode(parser.nextText(), 3);
            return data;
        } catch (NumberFormatException e) {
            return null;
        } catch (NullPointerException nullException) {
            return null;
        }
    }

    public Set<String> keys() {
        return this.values.keySet();
    }

    /**
     * Only an Integer entry is returned; a Long or any other type gives the default, with no
     * widening or narrowing.
     */
    public int getInt(String name, int defaultValue) {
        Object value = this.values.get(name);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Integer) {
            return ((Integer) value).intValue();
        }
        return defaultValue;
    }

    /**
     * A missing or non-Long entry gives 0.
     */
    public long getLong(String name) {
        return getLong(name, 0);
    }

    /**
     * An int tag is stored as Integer and so gives the default here; only long tags match.
     */
    public long getLong(String name, long defaultValue) {
        Object value = this.values.get(name);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Long) {
            return ((Long) value).longValue();
        }
        return defaultValue;
    }

    /**
     * Gives null when no string is stored under the name.
     */
    public String getString(String name) {
        return getString(name, null);
    }

    public String getString(String name, String defaultValue) {
        Object value = this.values.get(name);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof String) {
            return (String) value;
        }
        return defaultValue;
    }

    public byte[] getBytes(String name) {
        return getBytes(name, null);
    }

    /**
     * The stored array itself is returned, so changes to it show in later calls.
     */
    public byte[] getBytes(String name, byte[] defaultValue) {
        Object value = this.values.get(name);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        return defaultValue;
    }
}
