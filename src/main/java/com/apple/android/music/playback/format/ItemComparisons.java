package com.apple.android.music.playback.format;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.Util;

import java.util.Arrays;

/**
 * Compares two Format items field by field. Returns false when either is null or their runtime
 * classes differ.
 */
public final class ItemComparisons {

    public static boolean itemsEqual(Format item1, Format item2) {
        // The cheap scalar checks run before the object and array comparisons. The size check on the
        // initialization data comes last so that the loop below can index both lists safely.
        if (item1 == null || item2 == null || item2.getClass() != item1.getClass() || item1.bitrate != item2.bitrate || item1.width != item2.width || item1.height != item2.height || item1.frameRate != item2.frameRate || item1.rotationDegrees != item2.rotationDegrees || item1.pixelWidthHeightRatio != item2.pixelWidthHeightRatio || item1.stereoMode != item2.stereoMode || item1.channelCount != item2.channelCount || item1.sampleRate != item2.sampleRate || item1.pcmEncoding != item2.pcmEncoding || item1.subsampleOffsetUs != item2.subsampleOffsetUs || item1.selectionFlags != item2.selectionFlags || !Util.areEqual(item1.id, item2.id) || item1.accessibilityChannel != item2.accessibilityChannel || !Util.areEqual(item1.containerMimeType, item2.containerMimeType) || !Util.areEqual(item1.sampleMimeType, item2.sampleMimeType) || !Util.areEqual(item1.codecs, item2.codecs) || !Util.areEqual(item1.drmInitData, item2.drmInitData) || !Util.areEqual(item1.colorInfo, item2.colorInfo) || !Arrays.equals(item1.projectionData, item2.projectionData) || item1.initializationData.size() != item2.initializationData.size()) {
            return false;
        }
        // Each initialization data array is compared by content, not by reference, and in order.
        for (int i = 0; i < item1.initializationData.size(); i++) {
            if (!Arrays.equals(item1.initializationData.get(i), item2.initializationData.get(i))) {
                return false;
            }
        }
        return true;
    }
}
