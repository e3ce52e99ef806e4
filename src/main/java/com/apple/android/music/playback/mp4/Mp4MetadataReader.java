package com.apple.android.music.playback.mp4;

import android.net.Uri;
import android.util.SparseArray;

import com.a.a.a.d.b_2;
import com.apple.android.music.playback.model.AssetInfo;

import java.io.File;
import java.io.IOException;
import java.util.Stack;

/**
 * Reads a local MP4 file's atom tree and collects, per track, the artwork data box and UUID box
 * found in its metadata list, then reports them to an AssetInfo.
 */
public final class Mp4MetadataReader {

    private final File file;

    private byte[] artworkBytes;
    private byte[] uuidBytes;

    private SparseArray<byte[]> artworkByTrack;
    private SparseArray<byte[]> uuidByTrack;

    private Stack<com.a.a.a.d.b.a.a_2> containerStack;

    private com.a.a.a.k.i leafData;
    private com.a.a.a.k.i atomHeader;

    private long atomSize;
    private int atomType;
    private int headerOffset = 0;
    private int parseState;

    private static final int uuidAtomType = com.a.a.a.k.q.e("UUID");
    private static final int itunAtomType = com.a.a.a.k.q.e("itun");

    Mp4MetadataReader(File file) {
        this.file = file;
    }

    /**
     * Runs a two-state loop (atom header, then leaf body) until the outermost container closes;
     * the data source is always closed, even when parsing throws.
     */
    void readMetadata(AssetInfo assetInfo) throws IOException, InterruptedException {

        Uri uri = Uri.fromFile(file);
        com.a.a.a.j.e kmcDataSource = new com.a.a.a.j.e(uri);

        com.a.a.a.j.c defaultDataSource = new com.a.a.a.j.g();

        try {
            defaultDataSource.a(kmcDataSource);

            containerStack = new Stack<>();

            // Reset per call so leftovers from an earlier read never leak into this file's
            // results.
            artworkBytes = new byte[0];
            uuidBytes = new byte[0];

            artworkByTrack = new SparseArray<>();
            uuidByTrack = new SparseArray<>();

            b_2 input = new b_2(defaultDataSource, 0, file.length());

            // A file that fails the MP4 sniff leaves assetInfo untouched.
            if (isMp4File(input)) {
                parseState = PARSING_ATOM_HEADER;
                // Sixteen bytes holds an 8-byte size and type plus an optional 64-bit extended
                // size.
                atomHeader = new com.a.a.a.k.i(16);

                while (parseState != COMPLETE) {
                    switch (parseState) {
                        case PARSING_ATOM_HEADER:
                            readAtomHeader(input);
                            break;
                        case PARSING_LEAF_ATOM:
                            readLeafAtom(input);
                            break;
                    }
                }

                // Only tracks that had non-empty artwork were stored, so tracks without artwork
                // are never reported.
                for(int i = 0, size = artworkByTrack.size(); i < size; i++) {
                    int artworkKey = artworkByTrack.keyAt(i);
                    byte[] artwork = artworkByTrack.get(artworkKey);
                    byte[] uuid = uuidByTrack.get(artworkKey);

                    assetInfo.putTrackData(artworkKey, artwork, uuid);

                    // Artwork with a UUID adds flags 3; artwork alone adds flags 6.
                    if (artwork != null && artwork.length > 0 && uuid != null && uuid.length > 0) {
                        assetInfo.addFlags(3);
                    } else if (artwork != null && artwork.length > 0) {
                        assetInfo.addFlags(6);
                    }
                }
            }
        } finally {
            defaultDataSource.b();
        }
    }

    /**
     * headerOffset of 0 marks a fresh header; it counts header bytes consumed, 8 or 16, and is
     * subtracted from atomSize to get the body length.
     */
    private void readAtomHeader(com.a.a.a.d.e input) throws IOException, InterruptedException {
        input.a(atomHeader.a_4, 0, 8);

        if (headerOffset == 0) {
            headerOffset = 8;
            atomHeader.c(0);
            atomSize = atomHeader.j();
            atomType = atomHeader.k();
        }

        // For example, a size field of 1 followed by an extended size of 4096 gives headerOffset
        // 16 and a body of 4080 bytes.
        if (atomSize == 1L) {
            // 64-bit atom size follows the type
            input.b(atomHeader.a_4, 8, 8);
            atomSize = atomHeader.p();
            headerOffset += 8;
        }
        else if (atomSize == 0L) {
            // atom extends to the end of the input
            long endPosition = input.d();
            long currentPosition = input.c();
            // headerOffset is added back because atomSize counts the header already read.
            atomSize = endPosition - currentPosition + headerOffset;
        }


        // A size smaller than its own header would make the body length negative.
        if (atomSize < headerOffset) {
            throw new com.a.a.a.o("Invalid atom size");
        }

        if (isContainerAtom(atomType)) {
            // Absolute end of this container, used to match and pop it once children reach that
            // offset.
            long endPosition = input.c() + atomSize - headerOffset;

            containerStack.add(new com.a.a.a.d.b.a.a_2(atomType, endPosition));

            // An empty container has no children to trigger its close, so it is closed here
            // immediately.
            if (atomSize == headerOffset) {
                closeAtomsAt(endPosition);
            } else {
                parseState = PARSING_ATOM_HEADER;
                headerOffset = 0;
            }
        } else if (isLeafAtomWanted(atomType)) {
            // The leaf buffer is indexed by int, so larger atoms cannot be held in memory.
            if (atomSize > Integer.MAX_VALUE) {
                throw new com.a.a.a.o("Invalid atom size");
            }
            this.leafData = new com.a.a.a.k.i((int) atomSize);
            // The header is copied in so the buffer holds the whole atom, letting later parsers
            // use offsets from its start.
            System.arraycopy(atomHeader.a_4, 0, leafData.a_4, 0, 8);
            parseState = PARSING_LEAF_ATOM;
        } else {
            // Unwanted atoms still go through the leaf state, but their bodies are skipped instead
            // of read.
            this.leafData = null;
            parseState = PARSING_LEAF_ATOM;
        }
    }


    /**
     * Consumes one leaf body, attaches wanted leaves to the innermost open container, then closes
     * every container ending here.
     */
    private void readLeafAtom(com.a.a.a.d.e input) throws IOException, InterruptedException {
        long childSize = atomSize - headerOffset;
        long endPosition = input.c() + childSize;

        if (leafData != null) {
            input.b(leafData.a_4, headerOffset, (int) childSize);

            if(!containerStack.isEmpty()) {
                containerStack.peek().a(new com.a.a.a.d.b.a.b(atomType, leafData));
            }
        } else {
            input.b((int) childSize);
        }

        closeAtomsAt(endPosition);
    }

    /**
     * Several nested containers can end at the same offset, so popping repeats while the top ends
     * at this position.
     */
    private void closeAtomsAt(long endPosition) {
        while (!containerStack.isEmpty() && containerStack.peek().aW == endPosition) {
            com.a.a.a.d.b.a.a_2 atom = containerStack.pop();

            // Closing this container ends parsing; clearing the stack stops further pops.
            if (atom.aV == com.a.a.a.d.b.a.B) {
                parseState = COMPLETE;
                containerStack.clear();
            } else if (!containerStack.isEmpty()) {
                containerStack.peek().a(atom);
            }

            if (atom.aV == com.a.a.a.d.b.a.G) {
                parseIlstAtom(atom.d(com.a.a.a.d.b.a.T));
            } else if (atom.aV == com.a.a.a.d.b.a.D) {
                int trackId = readTrackId(atom.d(com.a.a.a.d.b.a.O));

                // Artwork and UUID gathered inside this container are bound to the track ID, then
                // reset so the next container starts empty.
                if(artworkBytes.length > 0) {
                    artworkByTrack.put(trackId, artworkBytes);
                    uuidByTrack.put(trackId, uuidBytes);
                }

                artworkBytes = new byte[0];
                uuidBytes = new byte[0];
            }
        }

        if (parseState != COMPLETE) {
            parseState = PARSING_ATOM_HEADER;
            headerOffset = 0;
        }
    }

    private void parseIlstAtom(com.a.a.a.d.b.a.b ilst) {
        com.a.a.a.k.i ilstData = ilst.aW;
        // Offset 12 skips the 8-byte header and 4 more bytes before the item count read next.
        ilstData.c(12);

        int ilstMetadataItemSize = ilstData.k();

        for (int i = 0; i < ilstMetadataItemSize; ++i) {
            int metadataItemStartPosition = ilstData.c();
            int metadataItemSize = ilstData.k();
            int metadataItemType = ilstData.k();

            // the first sub-box sits at a type-specific offset into the item
            if (isMetadataItemType(metadataItemType)) {
                if (metadataItemType == com.a.a.a.d.b.a.aP) {
                    parseMetadataItems(ilstData, metadataItemStartPosition, metadataItemSize, 36);
                } else if (metadataItemType == com.a.a.a.d.b.a.aQ) {
                    parseMetadataItems(ilstData, metadataItemStartPosition, metadataItemSize, 86);
                } else if (metadataItemType == com.a.a.a.d.b.a.aT) {
                    parseMetadataItems(ilstData, metadataItemStartPosition, metadataItemSize, 46);
                } else if (metadataItemType == com.a.a.a.d.b.a.aR) {
                    parseMetadataItems(ilstData, metadataItemStartPosition, metadataItemSize, 16);
                }
            }
        }
    }

    private int readTrackId(com.a.a.a.d.b.a.b akvs) {
        com.a.a.a.k.i akvsData = akvs.aW;
        akvsData.c(8);
        int version = com.a.a.a.d.b.a.a(akvsData.k());
        int keyCountOffset = version == 0 ? 8 : 16;
        akvsData.d(keyCountOffset);
        return akvsData.k();
    }

    /**
     * Walks sibling boxes from skipBytes into the item, keeping the last matching artwork and UUID
     * boxes; bounds checks stop at any box that would overrun the buffer.
     */
    private void parseMetadataItems(com.a.a.a.k.i ilstData, int metadataItemStartPosition, int metadataItemSize, int skipBytes) {
        int index = metadataItemStartPosition + skipBytes;

        while (index - metadataItemStartPosition < metadataItemSize) {
            int subBoxSize;
            int subBoxPosition;
            int subBoxType;

            if (index < 0 || index > ilstData.a_4.length - 8) {
                break;
            }

            ilstData.c(index);
            subBoxSize = ilstData.k();
            subBoxPosition = index;
            subBoxType = ilstData.k();

            // A size below 8 would never advance index and loop forever.
            if (subBoxSize < 8 || subBoxSize > ilstData.a_4.length - subBoxPosition) {
                break;
            }

            if (subBoxType == com.a.a.a.d.b.a.V && isItunesDataItem(ilstData, index, subBoxSize)) {
                artworkBytes = new byte[subBoxSize];
                ilstData.c(subBoxPosition);
                ilstData.a(artworkBytes, 0, artworkBytes.length);
            } else if (subBoxType == uuidAtomType) {
                uuidBytes = new byte[subBoxSize];
                ilstData.c(subBoxPosition);
                ilstData.a(uuidBytes, 0, uuidBytes.length);
            }

            index += subBoxSize;
        }
    }

    /**
     * True only when a child box of the given type carries the itun marker after its version and
     * flags.
     */
    private static boolean isItunesDataItem(com.a.a.a.k.i data, int metadataItemStartPosition, int metadataItemSize) {
        int index = metadataItemStartPosition + 8;
        int subBoxSize;
        int subBoxType;

        while (index - metadataItemStartPosition < metadataItemSize) {
            if (index < 0 || index > data.a_4.length - 8) {
                return false;
            }

            data.c(index);
            subBoxSize = data.k();
            subBoxType = data.k();

            if (subBoxSize < 8 || subBoxSize > data.a_4.length - index) {
                return false;
            }

            if (subBoxType == com.a.a.a.d.b.a.W) {
                // Needs 8 header bytes, 4 version and flags bytes, and 4 marker bytes.
                if (subBoxSize < 16) {
                    return false;
                }
                data.d(4); // version + flags
                return data.k() == itunAtomType;
            }

            index += subBoxSize;
        }

        return false;
    }

    private static boolean isMp4File(com.a.a.a.d.e input) throws IOException, InterruptedException {
        return new com.a.a.a.d.b.g().a(input);
    }

    private static boolean isContainerAtom(int atomType) {
        return atomType == com.a.a.a.d.b.a.B
                || atomType == com.a.a.a.d.b.a.D
                || atomType == com.a.a.a.d.b.a.E
                || atomType == com.a.a.a.d.b.a.F
                || atomType == com.a.a.a.d.b.a.G;
    }

    private static boolean isLeafAtomWanted(int atomType) {
        return atomType == com.a.a.a.d.b.a.O
                || atomType == com.a.a.a.d.b.a.T;
    }

    private static boolean isMetadataItemType(int metadataKey) {
        return metadataKey == com.a.a.a.d.b.a.aP
                || metadataKey == com.a.a.a.d.b.a.aQ
                || metadataKey == com.a.a.a.d.b.a.aT
                || metadataKey == com.a.a.a.d.b.a.aR;
    }

    private final static int PARSING_ATOM_HEADER = 1;
    private final static int PARSING_LEAF_ATOM = 2;
    private final static int COMPLETE = 3;
}
