/*
 * Gives Java code one entry point to Kotlin sequences. They can be created from a builder block,
 * an iterator or a seed with a next function, transformed lazily with map, filter and drop, and
 * collected with first, toList, asIterable or joinToString.
 */
package app.sequence;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.sequences.Sequence;

/**
 * Static facade. Each method forwards its arguments to kotlin.sequences.SequencesKt and
 * returns that result.
 */
public final class Sequences {

    public static Sequence buildSequence(Function2 block) {
        return kotlin.sequences.SequencesKt.sequence(block);
    }

    public static Sequence asSequence(Iterator iterator) {
        return kotlin.sequences.SequencesKt.asSequence(iterator);
    }

    public static Sequence generateSequence(Object seed, Function1 nextFunction) {
        // The sequence is empty when seed is null, and it ends at the first null that nextFunction
        // returns.
        return kotlin.sequences.SequencesKt.generateSequence(seed, nextFunction);
    }

    public static Iterable asIterable(Sequence sequence) {
        return kotlin.sequences.SequencesKt.asIterable(sequence);
    }

    public static Sequence drop(Sequence sequence, int n) {
        // Kotlin's drop rejects a negative n with IllegalArgumentException.
        return kotlin.sequences.SequencesKt.drop(sequence, n);
    }

    public static Object first(Sequence sequence) {
        // Throws NoSuchElementException when the sequence is empty.
        return kotlin.sequences.SequencesKt.first(sequence);
    }

    /**
     * Under Kotlin's $default convention, mask bits choose which parameters take their defaults;
     * marker is unused.
     */
    public static String joinToStringWithDefaults(Sequence sequence, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, Function1 transform, int mask, Object marker) {
        // Each set bit replaces one argument with Kotlin's default, and -1 for limit means no
        // limit. For example, mask 62 (2+4+8+16+32) keeps only the given separator, so [1,2,3]
        // with " | " joins to "1 | 2 | 3".
        if ((mask & 1) != 0) separator = ", ";
        if ((mask & 2) != 0) prefix = "";
        if ((mask & 4) != 0) postfix = "";
        if ((mask & 8) != 0) limit = -1;
        if ((mask & 16) != 0) truncated = "...";
        if ((mask & 32) != 0) transform = null;
        return kotlin.sequences.SequencesKt.joinToString(sequence, separator, prefix, postfix, limit, truncated, transform);
    }

    public static Sequence map(Sequence sequence, Function1 transform) {
        return kotlin.sequences.SequencesKt.map(sequence, transform);
    }

    public static Sequence filter(Sequence sequence, Function1 predicate) {
        return kotlin.sequences.SequencesKt.filter(sequence, predicate);
    }

    public static List toList(Sequence sequence) {
        return kotlin.sequences.SequencesKt.toList(sequence);
    }
}
