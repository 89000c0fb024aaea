/*
 * A shared sequence with no elements: iterating it yields nothing, and dropping any count returns
 * the same instance.
 */
package app.sequence;

import java.util.Iterator;

import kotlin.collections.EmptyIterator;
import kotlin.sequences.Sequence;

final class EmptySequence implements Sequence, DroppableSequence {

    public static final EmptySequence EMPTY = new EmptySequence();

    /**
     * Private, so EMPTY stays the only instance.
     */
    private EmptySequence(){}

    @Override
    public Iterator iterator() {
        return EmptyIterator.INSTANCE;
    }

    @Override
    public EmptySequence drop(int n) {
        return EMPTY;
    }

}
