/*
 * Keeps a fixed-size circular queue of chars whose capacity is a power of two, so every index
 * wraps with a bit mask instead of a modulo. Chars can be added or removed at either end. Once the
 * buffer is full, adding at one end overwrites the char at the other end instead of growing.
 * endsWith compares the newest chars with a pattern, and toString copies the contents out in
 * order, even when they wrap past the array's end.
 */
package com.mivorio.dev102374.app327326;

import java.util.NoSuchElementException;

public final class CharRingBuffer {
    private final char[] buffer;
    private int head; // index of first element
    int size; // number of elements
    private int mask;

    public CharRingBuffer(int minimumCapacity) {
        int capacity = 4;
        // Smaller requests get 4. For example, 5 gives n=4, the shifts smear its top bit down to
        // 7, and 7+1 gives 8; a request of 8 stays 8.
        if (minimumCapacity >= 4) {
            // round up to the next power of two
            int n = minimumCapacity - 1;
            n |= n >>> 1;
            n |= n >>> 2;
            n |= n >>> 4;
            n |= n >>> 8;
            capacity = (n | n >>> 16) + 1;
        }
        buffer = new char[capacity];
        mask = buffer.length - 1;
    }

    public final int freeSpace() {
        return buffer.length - this.size;
    }

    public final void addFirst(char obj) {
        // When full, the new head lands on the old last slot, so the last char is overwritten and
        // size stays the same.
        head = (head - 1) & mask;
        buffer[head] = obj;
        if (size != buffer.length) {
            size++;
        }
    }

    public final boolean endsWith(CharSequence string) {
        if (size >= string.length()) {
            int lastIndexStart = string.length();
            // This is the position of the first of the last n chars; for example, head 6, size 5,
            // capacity 8 and a 2-char pattern start at 9, which masks to 1.
            int actualPosition = head + (size - string.length());
            for (int i = 0; i < lastIndexStart; i++) {
                int index = (actualPosition + i) & mask;
                if (buffer[index] != string.charAt(i))
                    return false;
            }

            return true;
        }

        return false;
    }

    public final boolean endsWith(char[] data) {
        if (size >= data.length) {
            int lastIndexStart = data.length;

            int actualPosition = head + (size - data.length);
            for (int i = 0; i < lastIndexStart; i++) {
                int index = (actualPosition + i) & mask;
                if (buffer[index] != data[i])
                    return false;
            }

            return true;
        }

        return false;
    }

    public final char removeFirst() {
        if (size == 0) {
            throw new NoSuchElementException();
        }

        char result = buffer[head];

        head = (head + 1) & mask;
        --size;
        return result;
    }


    public final boolean addLast(char obj) {
        int index = (head + size) & mask;
        buffer[index] = obj;

        // When full, the write lands on the head slot, so head moves forward and the oldest char
        // is dropped.
        if (size == buffer.length) {
            head = (head + 1) & mask;
        } else {
            size++;
        }

        return true;
    }

    public final char peekFirst() {
        return (size == 0) ? (char) 0 : buffer[head];
    }

    public final char peekLast() {
        return (size == 0) ? (char) 0 : buffer[(head + size - 1) & mask];
    }

    @Override
    public final String toString() {
        char[] contents = new char[this.size];
        if (this.size > 0) {
            int tailIndex = (head + this.size) & mask;
            if (head < tailIndex) {
                System.arraycopy(buffer, head, contents, 0, this.size);
            } else if (head == 0) {
                System.arraycopy(buffer, 0, contents, 0, this.size);
            } else if (head >= tailIndex) {
                int trailingSize = buffer.length - head;
                System.arraycopy(buffer, head, contents, 0, trailingSize);
                System.arraycopy(buffer, 0, contents, trailingSize, tailIndex);
            }
        }
        return new String(contents);
    }
}
