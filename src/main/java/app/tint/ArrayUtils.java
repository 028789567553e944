/*
 * Each append overload writes the element at index size and returns either the same array or a
 * larger copy, so callers must keep the returned array and track size themselves.
 */
package app.tint;

import java.lang.reflect.Array;

/**
 * Appends to arrays that grow by half again when full; size is the number of elements in use.
 */
final class ArrayUtils {

    /**
     * Up to 4 elements the new length is 8, otherwise one and a half times the size: size 10 gives
     * 15.
     */
    private static int grownSize(int size) {
        return size <= 4 ? 8 : size + size / 2;
    }

    static int[] append(int[] array, int size, int element) {
        if (size + 1 > array.length) {
            int[] grown = new int[grownSize(size)];
            System.arraycopy(array, 0, grown, 0, size);
            array = grown;
        }
        array[size] = element;
        return array;
    }

    @SuppressWarnings("unchecked")
    static <T> T[] append(T[] array, int size, T element) {
        if (size + 1 > array.length) {
            T[] grown = (T[]) Array.newInstance(array.getClass().getComponentType(), grownSize(size));
            System.arraycopy(array, 0, grown, 0, size);
            array = grown;
        }
        array[size] = element;
        return array;
    }
}
