package app.sequence;

import java.util.Iterator;
import java.util.List;

/**
 * Static facade. Each method forwards its arguments unchanged to SequenceOps, SequenceSources or
 * SequencesKtKt and returns that result.
 */
public final class SequencesKt extends SequenceOps {

    public static Sequence buildSequence(x1.p_2 block) {
        return SequencesKtKt.buildSequence(block);
    }

    public static Sequence asSequence(Iterator $receiver) {
        return SequenceSources.asSequence($receiver);
    }

    public static Sequence generateSequence(Object seed, x1.l_2 nextFunction) {
        return SequenceSources.generateSequence(seed, nextFunction);
    }

    public static Iterable asIterable(Sequence $receiver) {
        return SequenceOps.asIterable($receiver);
    }

    public static Sequence drop(Sequence $receiver, int n) {
        return SequenceOps.drop($receiver, n);
    }

    public static Object first(Sequence $receiver) {
        return SequenceOps.first($receiver);
    }

    /**
     * mask and marker are passed through as given. Under Kotlin's $default convention, mask bits
     * choose which parameters take their defaults.
     */
    public static String joinToString$default(Sequence $receiver, CharSequence separator, CharSequence prefix, CharSequence postfix, int limit, CharSequence truncated, x1.l_2 transform, int mask, Object marker) {
        return SequenceOps.joinToString$default($receiver, separator, prefix, postfix, limit, truncated, transform, mask, marker);
    }

    public static Sequence map(Sequence $receiver, x1.l_2 transform) {
        return SequenceOps.map($receiver, transform);
    }

    public static Sequence filter(Sequence $receiver, x1.l_2 predicate) {
        return SequenceOps.filter($receiver, predicate);
    }

    public static List toList(Sequence $receiver) {
        return SequenceOps.toList($receiver);
    }
}
