package collections;

import java.util.Iterator;
import java.util.List;

import readers.LiveReadLoop;
import sequences.GeneratorState;
import sequences.IterableSource;
import sequences.Sequence;
import sequences.SequenceIterator;

/** One class backs several sequence kinds, selected by {@code kind}. */
public final class MultiIterable implements IterableSource {
    public final int kind;
    public final Object source;

    public MultiIterable(final int kind, final Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public Iterator iterator() {
        // Kind 0 needs a List source and any kind above 1 needs a Sequence, or iterator() throws
        // ClassCastException. Kind 1 hands this instance to LiveReadLoop.
        switch (kind) {
            case 0: return ((List) source).iterator();
            case 1: return new LiveReadLoop(this);
            default: return new SequenceIterator(new GeneratorState((Sequence) source));
        }
    }
}
