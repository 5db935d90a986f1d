package org.brarimex.filters3.framemaker2;

import java.util.Arrays;

/**
 * Growable byte buffer holding one MIF entry's content; only the first length() bytes are valid.
 */
public class Bytes {

    private static final int CAPACITY = 255;

    /**
     * Number of bytes.
     */
    private int _count;

    /**
     * Byte array of MIF entry's content.
     */
    private byte[] _bytes;

    /**
     * Creates a new instance and allocates an initial capacity.
     */
    Bytes() {
        reset();
    }

    /**
     * Appends the specified element to the end of a list.
     * 
     * @param be element to add to this list.
     */
    public void addByte(byte be) {
        // Growth must happen before the write, otherwise the post-increment would index past the
        // array end.
        ensureCapacity();
        _bytes[_count++] = be;
    }

    /**
     * Creates a copy of this list.
     * 
     * @return Bytes cloned instance
     */
    @Override
    public Bytes clone() {
        Bytes list = new Bytes();
        int size = length();
        // The clone's array is trimmed to the used size, so a later add on it grows it by CAPACITY
        // at once.
        list._bytes = Arrays.copyOf(_bytes, size);
        list._count = size;
        return list;
    }

    /**
     * Returns the internal bytes array.
     * 
     * @return bytes array
     */
    public byte[] getBytesArray() {
        // The array is returned without copying and is usually longer than length(); read only up
        // to length().
        return _bytes;
    }

    /**
     * Returns the number of bytes in this list.
     * 
     * @return the number of the list elements
     */
    public int length() {
        return _count;
    }

    /**
     * Grows the bytes array by {@link #CAPACITY} elements when it is full.
     */
    private void ensureCapacity() {
        if (_count >= _bytes.length) {
            // Grows linearly: 255, 510, 765 bytes and so on, one step per full buffer.
            _bytes = Arrays.copyOf(_bytes, _bytes.length + CAPACITY);
        }
    }

    /**
     * Resets MIF entry's content, allocates an initial capacity and size to 0.
     */
    void reset() {
        // A fresh array is allocated, so arrays handed out earlier by getBytesArray are left
        // untouched.
        _bytes = new byte[CAPACITY];
        _count = 0;
    }
}
