/*
 * Reads an MP4 file's moov box with a small state machine and reports per-track protection data
 * into an AssetInfo. readMetadata sniffs the file, then alternates readAtomHeader and
 * readLeafAtom. Container boxes are pushed on a stack with their end offsets, and closeAtomsAt
 * pops them once reading reaches that offset. Closing an stbl scans its stsd entries for a sinf
 * box with an itun scheme and for a UUID box, keeping the bytes in shared fields. Closing the
 * enclosing trak files those bytes under the track's ID and resets them. Parsing stops when moov
 * closes.
 */
package com.apple.android.music.playback.mp4;

import android.net.Uri;
import android.util.SparseArray;

import com.apple.android.music.playback.model.AssetInfo;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.DefaultExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.Stack;

public final class Mp4MetadataReader {

    private final File file;

    /**
     * Bytes found in the current track's stbl. They are reset to empty each time a trak closes, so
     * an empty array means nothing was found.
     */
    private byte[] artworkBytes;
    private byte[] uuidBytes;

    private SparseArray<byte[]> artworkByTrack;
    private SparseArray<byte[]> uuidByTrack;

    /**
     * Open container boxes, innermost on top, each with the absolute offset where it ends.
     */
    private Stack<Atom.ContainerAtom> containerStack;

    private ParsableByteArray leafData;
    /**
     * Sixteen bytes: the 8-byte size and type, plus room for a 64-bit extended size.
     */
    private ParsableByteArray atomHeader;

    private long atomSize;
    private int atomType;
    /**
     * Zero means a fresh header must be read; otherwise it is the number of header bytes already
     * consumed (8, or 16 with an extended size).
     */
    private int headerOffset = 0;
    private int parseState;

    private static final int uuidAtomType = Util.getIntegerCodeForString("UUID");
    private static final int itunAtomType = Util.getIntegerCodeForString("itun");

    Mp4MetadataReader(File file) {
        this.file = file;
    }

    void readMetadata(AssetInfo assetInfo) throws IOException, InterruptedException {

        Uri uri = Uri.fromFile(file);
        DataSpec dataSpec = new DataSpec(uri);

        DataSource defaultDataSource = new FileDataSource();

        try {
            defaultDataSource.open(dataSpec);

            containerStack = new Stack<>();

            // Per-file state is re-created on each call so results from an earlier file are not
            // carried over.
            artworkBytes = new byte[0];
            uuidBytes = new byte[0];

            artworkByTrack = new SparseArray<>();
            uuidByTrack = new SparseArray<>();

            DefaultExtractorInput input = new DefaultExtractorInput(defaultDataSource, 0, file.length());

            // When sniffing fails, nothing is added to assetInfo.
            if (isMp4File(input)) {
                parseState = PARSING_ATOM_HEADER;
                atomHeader = new ParsableByteArray(16);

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

                // Only tracks with non-empty artwork bytes appear in artworkByTrack. The uuid
                // entry for the same key may be an empty array when no UUID box was found.
                for(int i = 0, size = artworkByTrack.size(); i < size; i++) {
                    int artworkKey = artworkByTrack.keyAt(i);
                    byte[] artwork = artworkByTrack.get(artworkKey);
                    byte[] uuid = uuidByTrack.get(artworkKey);

                    assetInfo.putTrackData(artworkKey, artwork, uuid);

                    // A track with both arrays non-empty adds flags 3. A track with artwork bytes
                    // but no uuid bytes adds flags 6.
                    if (artwork != null && artwork.length > 0 && uuid != null && uuid.length > 0) {
                        assetInfo.addFlags(3);
                    } else if (artwork != null && artwork.length > 0) {
                        assetInfo.addFlags(6);
                    }
                }
            }
        } finally {
            defaultDataSource.close();
        }
    }

    private void readAtomHeader(ExtractorInput input) throws IOException, InterruptedException {
        input.read(atomHeader.getData(), 0, 8);

        if (headerOffset == 0) {
            headerOffset = 8;
            atomHeader.setPosition(0);
            // The first four bytes are an unsigned 32-bit size and the next four the box type;
            // position ends at 8, where an extended size would start.
            atomSize = atomHeader.readUnsignedInt();
            atomType = atomHeader.readInt();
        }

        if (atomSize == 1L) {
            // 64-bit atom size follows the type
            input.readFully(atomHeader.getData(), 8, 8);
            atomSize = atomHeader.readUnsignedLongToLong();
            headerOffset += 8;
        }
        else if (atomSize == 0L) {
            // atom extends to the end of the input
            long endPosition = input.getLength();
            long currentPosition = input.getPosition();
            // For example, a file of length 1000 with position 208 after an 8-byte header gives
            // 1000 - 208 + 8 = 800.
            atomSize = endPosition - currentPosition + headerOffset;
        }


        if (atomSize < headerOffset) {
            throw ParserException.createForMalformedContainer("Invalid atom size", null);
        }

        if (isContainerAtom(atomType)) {
            // The end is absolute. A trak of size 500 whose header starts at 100 leaves position
            // at 108, so its end is 108 + 500 - 8 = 600.
            long endPosition = input.getPosition() + atomSize - headerOffset;

            containerStack.add(new Atom.ContainerAtom(atomType, endPosition));

            // An empty container ends right after its header, so it is closed at once rather than
            // waiting for children.
            if (atomSize == headerOffset) {
                closeAtomsAt(endPosition);
            } else {
                parseState = PARSING_ATOM_HEADER;
                headerOffset = 0;
            }
        } else if (isLeafAtomWanted(atomType)) {
            if (atomSize > Integer.MAX_VALUE) {
                throw ParserException.createForMalformedContainer("Invalid atom size", null);
            }
            // The buffer holds the whole box, header included, so later offsets such as 8 or 12
            // are measured from the box start.
            this.leafData = new ParsableByteArray((int) atomSize);
            System.arraycopy(atomHeader.getData(), 0, leafData.getData(), 0, 8);
            parseState = PARSING_LEAF_ATOM;
        } else {
            // A null leafData tells readLeafAtom to skip the body instead of storing it.
            this.leafData = null;
            parseState = PARSING_LEAF_ATOM;
        }
    }


    private void readLeafAtom(ExtractorInput input) throws IOException, InterruptedException {
        // The body length is the box size minus the header bytes already read.
        long childSize = atomSize - headerOffset;
        long endPosition = input.getPosition() + childSize;

        if (leafData != null) {
            input.readFully(leafData.getData(), headerOffset, (int) childSize);

            if(!containerStack.isEmpty()) {
                // Leaves outside any open container are read but dropped.
                containerStack.peek().add(new Atom.LeafAtom(atomType, leafData));
            }
        } else {
            input.skipFully((int) childSize);
        }

        // Reaching a leaf's end may also be the end of several nested containers, so all of them
        // are closed here.
        closeAtomsAt(endPosition);
    }

    private void closeAtomsAt(long endPosition) {
        // Nested containers can share an end offset, e.g. the last leaf of an stbl can also end
        // its minf, mdia and trak, so the loop pops every one that matches.
        while (!containerStack.isEmpty() && containerStack.peek().endPosition == endPosition) {
            Atom.ContainerAtom atom = containerStack.pop();

            if (atom.type == Atom.TYPE_moov) {
                parseState = COMPLETE;
                // Nothing after moov is needed, so the stack is dropped and the main loop exits.
                containerStack.clear();
            } else if (!containerStack.isEmpty()) {
                // The closed container is attached to its parent so that parent can later look up
                // its leaves.
                containerStack.peek().add(atom);
            }

            if (atom.type == Atom.TYPE_stbl) {
                // The stbl's stsd leaf is scanned for protection boxes, which fills artworkBytes
                // and uuidBytes.
                parseIlstAtom(atom.getLeafAtomOfType(Atom.TYPE_stsd));
            } else if (atom.type == Atom.TYPE_trak) {
                // The trak's children have all closed by now, so the bytes gathered from its stbl
                // belong to this track.
                int trackId = readTrackId(atom.getLeafAtomOfType(Atom.TYPE_tkhd));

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

    private void parseIlstAtom(Atom.LeafAtom ilst) {
        ParsableByteArray ilstData = ilst.data;
        // Offset 12 skips the 8-byte box header and the 4-byte version and flags; the entry count
        // follows.
        ilstData.setPosition(12);

        int ilstMetadataItemSize = ilstData.readInt();

        for (int i = 0; i < ilstMetadataItemSize; ++i) {
            int metadataItemStartPosition = ilstData.getPosition();
            int metadataItemSize = ilstData.readInt();
            int metadataItemType = ilstData.readInt();

            // the first sub-box sits at a type-specific offset into the item
            if (isMetadataItemType(metadataItemType)) {
                // Each listed sample entry type has its own fixed offset from the entry start to
                // its first child box; entries of other types are skipped whole.
                if (metadataItemType == Atom.TYPE_drms) {
                    parseMetadataItems(ilstData, metadataItemStartPosition, metadataItemSize, 36);
                } else if (metadataItemType == Atom.TYPE_drmi) {
                    parseMetadataItems(ilstData, metadataItemStartPosition, metadataItemSize, 86);
                } else if (metadataItemType == Atom.TYPE_drmt) {
                    parseMetadataItems(ilstData, metadataItemStartPosition, metadataItemSize, 46);
                } else if (metadataItemType == Atom.TYPE_p608) {
                    parseMetadataItems(ilstData, metadataItemStartPosition, metadataItemSize, 16);
                }
            }
            // The next item starts where this one ends.
            ilstData.setPosition(metadataItemStartPosition + metadataItemSize);
        }
    }

    private int readTrackId(Atom.LeafAtom tkhd) {
        ParsableByteArray tkhdData = tkhd.data;
        // Skipping the 8-byte header puts the reader at the version and flags word.
        tkhdData.setPosition(8);
        int version = Atom.parseFullAtomVersion(tkhdData.readInt());
        // Version 0 stores creation and modification times as 32-bit values (8 bytes), version 1
        // as 64-bit values (16 bytes); the track ID follows them.
        int keyCountOffset = version == 0 ? 8 : 16;
        tkhdData.skipBytes(keyCountOffset);
        return tkhdData.readInt();
    }

    /**
     * Walks the child boxes of one sample entry, from skipBytes into the entry up to its declared
     * size. A later match overwrites an earlier one.
     */
    private void parseMetadataItems(ParsableByteArray ilstData, int metadataItemStartPosition, int metadataItemSize, int skipBytes) {
        int index = metadataItemStartPosition + skipBytes;

        while (index - metadataItemStartPosition < metadataItemSize) {
            int subBoxSize;
            int subBoxPosition;
            int subBoxType;

            // Stops when fewer than 8 bytes remain for a size and type, or when index has gone
            // negative after adding a large size.
            if (index < 0 || index > ilstData.getData().length - 8) {
                break;
            }

            ilstData.setPosition(index);
            subBoxSize = ilstData.readInt();
            subBoxPosition = index;
            subBoxType = ilstData.readInt();

            // A size below 8 would not move the index forward, and one beyond the buffer would
            // read past its end, so either ends the scan.
            if (subBoxSize < 8 || subBoxSize > ilstData.getData().length - subBoxPosition) {
                break;
            }

            if (subBoxType == Atom.TYPE_sinf && isItunesDataItem(ilstData, index, subBoxSize)) {
                // The whole box, header included, is copied.
                artworkBytes = new byte[subBoxSize];
                ilstData.setPosition(subBoxPosition);
                ilstData.readBytes(artworkBytes, 0, artworkBytes.length);
            } else if (subBoxType == uuidAtomType) {
                uuidBytes = new byte[subBoxSize];
                ilstData.setPosition(subBoxPosition);
                ilstData.readBytes(uuidBytes, 0, uuidBytes.length);
            }

            index += subBoxSize;
        }
    }

    /**
     * Scans the children of a sinf box, which start 8 bytes in after its header, for an schm box
     * whose scheme type equals itun.
     */
    private static boolean isItunesDataItem(ParsableByteArray data, int metadataItemStartPosition, int metadataItemSize) {
        int index = metadataItemStartPosition + 8;
        int subBoxSize;
        int subBoxType;

        while (index - metadataItemStartPosition < metadataItemSize) {
            if (index < 0 || index > data.getData().length - 8) {
                return false;
            }

            data.setPosition(index);
            subBoxSize = data.readInt();
            subBoxType = data.readInt();

            if (subBoxSize < 8 || subBoxSize > data.getData().length - index) {
                return false;
            }

            if (subBoxType == Atom.TYPE_schm) {
                // Under 16 bytes there is no room for the header, the version and flags, and the
                // scheme type.
                if (subBoxSize < 16) {
                    return false;
                }
                data.skipBytes(4); // version + flags
                return data.readInt() == itunAtomType;
            }

            index += subBoxSize;
        }

        return false;
    }

    private static boolean isMp4File(ExtractorInput input) throws IOException, InterruptedException {
        // Uses ExoPlayer's MP4 extractor only to check the file format.
        return new Mp4Extractor().sniff(input);
    }

    /**
     * Only these boxes are descended into; everything else is treated as a leaf.
     */
    private static boolean isContainerAtom(int atomType) {
        return atomType == Atom.TYPE_moov
                || atomType == Atom.TYPE_trak
                || atomType == Atom.TYPE_mdia
                || atomType == Atom.TYPE_minf
                || atomType == Atom.TYPE_stbl;
    }

    /**
     * Only these leaves are kept in memory; other leaves are skipped.
     */
    private static boolean isLeafAtomWanted(int atomType) {
        return atomType == Atom.TYPE_tkhd
                || atomType == Atom.TYPE_stsd;
    }

    private static boolean isMetadataItemType(int metadataKey) {
        return metadataKey == Atom.TYPE_drms
                || metadataKey == Atom.TYPE_drmi
                || metadataKey == Atom.TYPE_drmt
                || metadataKey == Atom.TYPE_p608;
    }

    private final static int PARSING_ATOM_HEADER = 1;
    private final static int PARSING_LEAF_ATOM = 2;
    private final static int COMPLETE = 3;
}
