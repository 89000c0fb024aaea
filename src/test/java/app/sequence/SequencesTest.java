/*
 * Checks the sequence helpers on Kotlin sequences. A sequence built from a yielding block is
 * joined, dropped, filtered, mapped and read several times over, and an empty iterator and
 * EmptySequence.EMPTY cover the empty cases.
 */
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

public class SequencesTest {

    /**
     * Mask for joinToStringWithDefaults: each set bit makes one of its six optional parameters
     * take its default, so 0x3f leaves all six to their defaults.
     */
    private static final int ALL_DEFAULTS = 0x3f;

    @Test
    public void helpersOnAFewItems() {
        Function2<SequenceScope<Integer>, kotlin.coroutines.Continuation<kotlin.Unit>, Object> block =
                (scope, cont) -> scope.yieldAll(Arrays.asList(1, 2, 3, 4, 5).iterator(), cont);
        Sequence built = Sequences.buildSequence(block);
        assertEquals("1, 2, 3, 4, 5", Sequences.joinToStringWithDefaults(built, null, null, null, 0, null, null, ALL_DEFAULTS, null));
        // 0x34 sets bits 2, 4 and 5. Separator "; ", prefix "<" and limit 2 are used, while
        // postfix, truncation mark and transform keep their defaults, which gives "<1; 2; ...".
        assertEquals("<1; 2; ...", Sequences.joinToStringWithDefaults(built, "; ", "<", null, 2, null, null, 0x34, null));

        // Dropping 1 leaves 2 to 5 and the filter keeps 2 and 4, which map to 20 and 40. first
        // then walks the same lazy chain again.
        Sequence evens = Sequences.filter(Sequences.drop(built, 1), (Function1<Integer, Boolean>) i -> i % 2 == 0);
        assertEquals(Arrays.asList(20, 40), Sequences.toList(Sequences.map(evens, (Function1<Integer, Integer>) i -> i * 10)));
        assertEquals(2, Sequences.first(evens));

        // Generation stops at the first null: 1 gives 2, 2 gives 3, and 3 gives null.
        Sequence counted = Sequences.generateSequence(1, (Function1<Integer, Integer>) i -> i < 3 ? i + 1 : null);
        assertEquals(Arrays.asList(1, 2, 3), Sequences.toList(counted));
        assertEquals(3, Sequences.toList(Sequences.asSequence(Arrays.asList(7, 8, 9).iterator())).size());
        assertTrue(Sequences.asIterable(built).iterator().hasNext());
    }

    @Test
    public void helpersOnNone() {
        Sequence none = Sequences.asSequence(Collections.emptyIterator());
        // ALL_DEFAULTS & ~6 clears bits 1 and 2, so the given brackets are used as prefix and
        // postfix around no items.
        assertEquals("[]", Sequences.joinToStringWithDefaults(none, null, "[", "]", 0, null, null, ALL_DEFAULTS & ~6, null));
        assertEquals(Collections.emptyList(), Sequences.toList(EmptySequence.EMPTY));
        assertSame(EmptySequence.EMPTY, EmptySequence.EMPTY.drop(3));
        assertFalse(EmptySequence.EMPTY.iterator().hasNext());
        try {
            Sequences.first(EmptySequence.EMPTY);
            throw new AssertionError("first of an empty sequence");
        } catch (NoSuchElementException expected) {
        }
    }
}
