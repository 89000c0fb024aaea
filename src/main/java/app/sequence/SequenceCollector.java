package app.sequence;

import java.util.Iterator;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.sequences.Sequence;

public abstract class SequenceCollector<T> {

    public abstract Object emit(T value, Continuation<? super Unit> continuation);

    /**
     * Exhausts the sequence through yieldAllIterator. It returns either the suspension marker or
     * Unit.INSTANCE.
     */
    public final Object yieldAll(Sequence<? extends T> elements, Continuation<? super Unit> continuation) {
        Object result;
        Object iteratorResult = this.yieldAllIterator(elements.iterator(), continuation);
        // Pass the suspension marker through unchanged
        if (iteratorResult == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            result = iteratorResult;
        } else {
            // Any result other than the suspension marker collapses to Unit.INSTANCE, so the iterator's
            // own return value never reaches the caller.
            result = Unit.INSTANCE;
        }

        return result;
    }

    public abstract Object yieldAllIterator(Iterator<? extends T> elements, Continuation<? super Unit> continuation);
}
