package app.sequence;

import kotlin.sequences.Sequence;

/**
 * A sequence that can drop its first n items itself.
 */
interface DroppableSequence {
    Sequence drop(int n);
}
