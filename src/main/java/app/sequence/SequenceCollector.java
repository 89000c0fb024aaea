package app.sequence;

import java.util.Iterator;

import o1.r_2;

public abstract class SequenceCollector<T> {

    public abstract Object emit(T value, q1.d_2<? super r_2> $completion);

    /**
     * Exhausts the sequence through yieldAllIterator. It returns either the suspension marker or
     * r_2.a.
     */
    public final Object yieldAll(Sequence<? extends T> elements, q1.d_2<? super r_2> $completion) {
        Object result;
        Object e = this.yieldAllIterator(elements.iterator(), $completion);
        // Pass the suspension marker through unchanged
        if (e == r1.b_2.c()) {
            result = e;
        } else {
            // Any result other than the suspension marker collapses to r_2.a, so the iterator's
            // own return value never reaches the caller.
            result = r_2.a;
        }

        return result;
    }

    public abstract Object yieldAllIterator(Iterator<? extends T> elements, q1.d_2<? super r_2> $completion);
}
