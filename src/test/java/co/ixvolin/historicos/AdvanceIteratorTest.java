/*
 * Fixes AdvanceIterator's cursor rules on small lists. The index starts at -1 while current()
 * already gives the first item. Forward and backward return null rather than move past either end.
 * Peeks leave the index unchanged, an empty list gives null everywhere, and the length is the one
 * seen at construction.
 */
package co.ixvolin.historicos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** The stepping rules HistoricoAnimado's playback rests on. */
public class AdvanceIteratorTest {

    private static AdvanceIterator<String> of(String... items) {
        return new AdvanceIterator<>(new ArrayList<>(Arrays.asList(items)));
    }

    @Test
    public void forwardStopsAtTheEndAndBackwardAtTheFirstItem() {
        AdvanceIterator<String> it = of("a", "b", "c");
        assertEquals("a", it.current());
        assertEquals(-1, it.currentIndex());
        assertEquals("a", it.forward());
        assertEquals("b", it.forward());
        assertEquals("c", it.forward());
        // A fourth forward gives null but leaves the cursor on c, so current() still returns it.
        assertNull(it.forward());
        assertEquals("c", it.current());
        assertEquals("b", it.backward());
        assertEquals("a", it.backward());
        // Backward from the first item returns null and keeps index 0.
        assertNull(it.backward());
        assertEquals(0, it.currentIndex());
        // resetCurrentIndex puts the cursor back before the first item, so the next forward
        // returns a again.
        it.resetCurrentIndex();
        assertEquals("a", it.forward());
    }

    @Test
    public void peeksDoNotMoveAndEmptySourceGivesNull() {
        AdvanceIterator<String> it = of("a", "b");
        assertEquals("a", it.nextItem());
        assertNull(it.previousItem());
        it.forward();
        it.forward();
        assertNull(it.nextItem());
        assertEquals("a", it.previousItem());
        // After two forwards the cursor is on b at index 1: nothing follows it, and a comes before
        // it.
        assertEquals(1, it.currentIndex());
        assertEquals("b", it.lastItem());

        AdvanceIterator<String> empty = of();
        assertNull(empty.current());
        assertNull(empty.forward());
        assertNull(empty.backward());
        assertNull(empty.nextItem());
    }

    @Test
    public void itemsAddedAfterConstructionAreNotReached() {
        ArrayList<String> list = new ArrayList<>(Arrays.asList("a"));
        AdvanceIterator<String> it = new AdvanceIterator<>(list);
        // The b added later is never returned, so the iterator fixed its bound when it was built.
        list.add("b");
        assertEquals("a", it.forward());
        assertNull(it.forward());
    }
}
