package app.sequence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.NoSuchElementException;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequenceScope;

public class SequencesKtTest {

    private static final int ALL_DEFAULTS = 0x3f;

    @Test
    public void helpersOnAFewItems() {
        Function2<SequenceScope<Integer>, kotlin.coroutines.Continuation<kotlin.Unit>, Object> block =
                (scope, cont) -> scope.yieldAll(Arrays.asList(1, 2, 3, 4, 5).iterator(), cont);
        Sequence built = SequencesKt.buildSequence(block);
        assertEquals("1, 2, 3, 4, 5", SequencesKt.joinToString$default(built, null, null, null, 0, null, null, ALL_DEFAULTS, null));
        assertEquals("<1; 2; ...", SequencesKt.joinToString$default(built, "; ", "<", null, 2, null, null, 0x34, null));

        Sequence evens = SequencesKt.filter(SequencesKt.drop(built, 1), (Function1<Integer, Boolean>) i -> i % 2 == 0);
        assertEquals(Arrays.asList(20, 40), SequencesKt.toList(SequencesKt.map(evens, (Function1<Integer, Integer>) i -> i * 10)));
        assertEquals(2, SequencesKt.first(evens));

        Sequence counted = SequencesKt.generateSequence(1, (Function1<Integer, Integer>) i -> i < 3 ? i + 1 : null);
        assertEquals(Arrays.asList(1, 2, 3), SequencesKt.toList(counted));
        assertEquals(3, SequencesKt.toList(SequencesKt.asSequence(Arrays.asList(7, 8, 9).iterator())).size());
        assertTrue(SequencesKt.asIterable(built).iterator().hasNext());
    }

    @Test
    public void helpersOnNone() {
        Sequence none = SequencesKt.asSequence(Collections.emptyIterator());
        assertEquals("[]", SequencesKt.joinToString$default(none, null, "[", "]", 0, null, null, ALL_DEFAULTS & ~6, null));
        assertEquals(Collections.emptyList(), SequencesKt.toList(EmptySequence.EMPTY));
        assertSame(EmptySequence.EMPTY, EmptySequence.EMPTY.drop(3));
        assertFalse(EmptySequence.EMPTY.iterator().hasNext());
        try {
            SequencesKt.first(EmptySequence.EMPTY);
            throw new AssertionError("first of an empty sequence");
        } catch (NoSuchElementException expected) {
        }
    }
}
