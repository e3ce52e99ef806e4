/*
 * Builds a small MP4 file byte by byte, writes it to a temporary file and checks which bytes
 * Mp4MetadataReader reports for its one track. The file's sample description holds a plain audio
 * entry followed by a protected one. The box, bytes and concat helpers nest boxes as a size, a
 * four-letter type and a body. The reader's callback collects the reported data by track id.
 */
package com.apple.android.music.playback.mp4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.apple.android.music.playback.model.AssetInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Mp4MetadataReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsTheProtectionBoxOfEachTracksSampleEntries() throws Exception {
        // The sinf box holds an frma box naming mp4a and an schm box. The schm box has 4 bytes of
        // version and flags, the scheme type itun, and 4 bytes of scheme version.
        byte[] sinf = box("sinf", box("frma", bytes("mp4a")), box("schm", new byte[4], bytes("itun"), new byte[4]));
        // An unprotected entry first: the protected one after it is still found.
        byte[] stsd = box("stsd", new byte[4], ByteBuffer.allocate(4).putInt(2).array(),
                box("mp4a", new byte[28]), box("drms", new byte[28], sinf));
        // In a version-0 tkhd, the version, flags and two times fill the first 12 bytes, so the
        // track id read here is 7.
        byte[] tkhd = box("tkhd", new byte[12], ByteBuffer.allocate(4).putInt(7).array(), new byte[4]);
        // Inside stsd, the 4 zero bytes are the version and flags, and the count says there are 2
        // entries. Each audio sample entry carries 28 bytes of fixed fields before its child
        // boxes, so the sinf inside drms follows those bytes.
        byte[] moov = box("moov", box("trak", tkhd, box("mdia", box("minf", box("stbl", stsd)))));
        File file = folder.newFile("song.m4a");
        // The file starts with ftyp: major brand isom, a zero minor version, and isom as its one
        // compatible brand.
        Files.write(file.toPath(), concat(box("ftyp", bytes("isom"), new byte[4], bytes("isom")), moov));

        Map<Integer, byte[]> tracks = new HashMap<>();
        new Mp4MetadataReader(file).readMetadata(new AssetInfo(1, "HQ", 1) {
            @Override
            public void putTrackData(int trackId, byte[] artwork, byte[] uuid) {
                // Only the second argument is kept. The assertion expects it to be the whole sinf
                // box, header included.
                tracks.put(trackId, artwork);
            }
        });

        // Exactly one track is reported, and it is track 7.
        assertEquals(1, tracks.size());
        assertArrayEquals(sinf, tracks.get(7));
    }

    private static byte[] box(String type, byte[]... children) {
        byte[] body = concat(children);
        // The size counts the 8-byte header, so box("frma", bytes("mp4a")) is 12 bytes long.
        return concat(ByteBuffer.allocate(4).putInt(8 + body.length).array(), bytes(type), body);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
