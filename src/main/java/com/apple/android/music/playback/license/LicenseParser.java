/*
 * Reads a license response JSON object into a SessionTokenResponse, taking the license string and
 * the renew-after and status integers and skipping other members.
 */
package com.apple.android.music.playback.license;

import android.util.JsonReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LicenseParser {
    public static SessionTokenResponse parseLicense(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        JsonReader jsonReader = new JsonReader(bufferedReader);
        try {
            String license = "";
            jsonReader.beginObject();
            // Fields absent from the response keep these defaults: an empty license, and -1 for
            // renew-after and status.
            int renewAfter = -1;
            int status = -1;
            do {
                // The loop ends only here, after the object's closing brace, or through an
                // exception from the reader.
                if (!jsonReader.hasNext()) {
                    jsonReader.endObject();
                    return new SessionTokenResponse(license, renewAfter, status);
                }
                String name = jsonReader.nextName();
                if (name.equals("license")) {
                    license = jsonReader.nextString();
                    continue;
                }
                if (name.equals("renew-after")) {
                    renewAfter = jsonReader.nextInt();
                    continue;
                }
                if (name.equals("status")) {
                    status = jsonReader.nextInt();
                    continue;
                }
                jsonReader.skipValue();
            } while (true);
        }
        finally {
            // Closing the reader also closes the wrapped input stream, on success and on failure
            // alike.
            jsonReader.close();
        }
    }
}
