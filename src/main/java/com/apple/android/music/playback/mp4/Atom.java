/*
 * Models a parsed MP4 box tree. Every atom keeps its four-character type as an int. Leaf atoms
 * keep their payload bytes, and containers keep the position where they end plus their children,
 * split into leaf and container lists. Types are compared as ints throughout, so the codes below
 * must be built the same way as types read from a file.
 */
package com.apple.android.music.playback.mp4;

import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The MP4 atoms that Mp4MetadataReader walks, with their type codes. The protected sample entry
 * types (drms audio, drmi video, drmt text, p608 captions) carry the track's sinf box.
 */
abstract class Atom {
    /**
     * getIntegerCodeForString packs the four ASCII characters big-endian into an int, so a type
     * read as a 32-bit integer from the stream can be compared with ==.
     */
    static final int TYPE_moov = Util.getIntegerCodeForString("moov");
    static final int TYPE_trak = Util.getIntegerCodeForString("trak");
    static final int TYPE_mdia = Util.getIntegerCodeForString("mdia");
    static final int TYPE_minf = Util.getIntegerCodeForString("minf");
    static final int TYPE_stbl = Util.getIntegerCodeForString("stbl");
    static final int TYPE_tkhd = Util.getIntegerCodeForString("tkhd");
    static final int TYPE_stsd = Util.getIntegerCodeForString("stsd");
    static final int TYPE_sinf = Util.getIntegerCodeForString("sinf");
    static final int TYPE_schm = Util.getIntegerCodeForString("schm");
    static final int TYPE_drms = Util.getIntegerCodeForString("drms");
    static final int TYPE_drmi = Util.getIntegerCodeForString("drmi");
    static final int TYPE_drmt = Util.getIntegerCodeForString("drmt");
    static final int TYPE_p608 = Util.getIntegerCodeForString("p608");

    final int type;

    Atom(int type) {
        this.type = type;
    }

    /** The version byte of a full atom's version-and-flags word. */
    static int parseFullAtomVersion(int fullAtomInt) {
        // The top byte is the version and the low 24 bits are flags. The mask removes sign bits
        // brought in by the arithmetic shift, so 0xFF000000 gives 255 rather than -1, and
        // 0x01000000 gives 1.
        return 0x000000FF & (fullAtomInt >> 24);
    }

    static final class LeafAtom extends Atom {
        final ParsableByteArray data;

        LeafAtom(int type, ParsableByteArray data) {
            super(type);
            this.data = data;
        }
    }

    static final class ContainerAtom extends Atom {
        /**
         * The position at which this container's contents end, as given when it was created.
         */
        final long endPosition;
        /**
         * Leaf and container children live in separate lists, so the order between a leaf and a
         * container sibling is not kept.
         */
        final List<LeafAtom> leafChildren = new ArrayList<>();
        final List<ContainerAtom> containerChildren = new ArrayList<>();

        ContainerAtom(int type, long endPosition) {
            super(type);
            this.endPosition = endPosition;
        }

        void add(LeafAtom atom) {
            leafChildren.add(atom);
        }

        void add(ContainerAtom atom) {
            containerChildren.add(atom);
        }

        /** The first leaf child of the type, or null. */
        LeafAtom getLeafAtomOfType(int type) {
            // Scans in the order children were added, so with duplicate types the earliest one
            // wins.
            for (LeafAtom atom : leafChildren) {
                if (atom.type == type) {
                    return atom;
                }
            }
            return null;
        }
    }
}
