/*
 * Checks CharRingBuffer's capacity rounding, overwriting of the opposite end when the buffer is
 * full, reads across the wrap, and the empty-buffer cases.
 */
package com.mivorio.dev102374.app327326;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.NoSuchElementException;

import org.junit.Test;

public class CharRingBufferTest {
    @Test
    public void capacityIsAtLeastFourAndAPowerOfTwo() {
        // An empty buffer's free space equals its capacity. A request is raised to at least 4 and
        // a power of two: 1 gives 4, 5 gives 8, and 8 stays 8.
        assertEquals(4, new CharRingBuffer(1).freeSpace());
        assertEquals(8, new CharRingBuffer(5).freeSpace());
        assertEquals(8, new CharRingBuffer(8).freeSpace());
    }

    @Test
    public void aFullBufferOverwritesTheOtherEndAndReadsAcrossTheWrap() {
        CharRingBuffer buffer = new CharRingBuffer(4);
        // Six characters into four slots: "a" and "b" are overwritten, leaving "cdef".
        for (char c : "abcdef".toCharArray()) {
            buffer.addLast(c);
        }
        assertEquals("cdef", buffer.toString());
        assertTrue(buffer.endsWith("def"));
        assertTrue(buffer.endsWith(new char[]{'e', 'f'}));
        assertFalse(buffer.endsWith("cdefg"));
        assertEquals('c', buffer.removeFirst());
        assertEquals(1, buffer.freeSpace());

        // After removeFirst, "def" leaves one slot free. "x" fills it, then "y" overwrites "f" at
        // the other end, giving "yxde".
        buffer.addFirst('x');
        buffer.addFirst('y');
        assertEquals("yxde", buffer.toString());
        assertEquals('e', buffer.peekLast());
    }

    @Test(expected = NoSuchElementException.class)
    public void removingFromAnEmptyBufferThrows() {
        CharRingBuffer buffer = new CharRingBuffer(4);
        // Peeking at an empty buffer returns 0, while removing throws.
        assertEquals(0, buffer.peekFirst());
        buffer.removeFirst();
    }
}
