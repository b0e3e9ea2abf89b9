package collections;

import java.io.BufferedReader;
import java.util.Iterator;
import java.util.List;

import kotlin.io.TextStreamsKt;
import kotlin.sequences.Sequence;

/** One class backs several sequence kinds, selected by {@code kind}. */
public final class MultiIterable implements Sequence {
    public final int kind;
    public final Object source;

    public MultiIterable(final int kind, final Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public Iterator iterator() {
        // Kind 0 needs a List source, kind 1 a BufferedReader (its lines) and any kind above 1 a
        // Sequence, or iterator() throws ClassCastException.
        switch (kind) {
            case 0: return ((List) source).iterator();
            case 1: return TextStreamsKt.lineSequence((BufferedReader) source).iterator();
            default: return ((Sequence) source).iterator();
        }
    }
}
