package com.soltatra.space.tools.config.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Array;

class ArrayUtil {
	/**
	 * A zero-length array has no elements to change, so one instance can be shared.
	 */
	public static final byte[]     EMPTY_BYTES   = new byte[0];

	public static final Object[]   EMPTY_OBJECTS = new Object[0];

	public static final String[]   EMPTY_STRINGS = new String[0];

	public static final long[]     EMPTY_LONGS   = new long[0];

	
	/**
	 * Returns the index of the first occurrence of <code>item</code> in
	 * <code>objects</code> or -1 if the item is not contained within the
	 * array.  The item is determined to be contained within the array if the
	 * <code>equals()</code> method of the item returns <code>true</code>.
	 * <p>This method should be used only on very small arrays.	For large
	 * arrays, it would be more efficient to search for the item using a
	 * <code>TreeMap</code>, which can efficiently locate a key that is used
	 * with <code>Comparable.compareTo()</code> method.</p>
	 */
	public static int find(Object[] objects, Object item) {
		if (objects != null) {
			for (int i = 0, n = objects.length; i < n; ++i) {
				Object current = objects[i];
				if (item == current || item.equals(current)) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * The array must not be null here, because its length is read before the search.
	 */
	public static int find(byte[] array, byte item, int startIndex) {
		return find(array, item, startIndex, array.length);
	}
	
	/**
	 * startIndex is raised to 0 when negative, but endIndex must not exceed the array length. A
	 * null array returns -1.
	 */
	public static int find(byte[] array, byte item, int startIndex, int endIndex) {
		if (array != null) {
			if (startIndex < 0) {
				startIndex = 0;
			}
			for (int i = startIndex, n = endIndex; i < n; ++i) {
				if (item == array[i]) {
					return i;
				}
			}
		}

		return -1;
	}

	public static int hashCode(byte[] ab) {
		return hashCode(ab, 0, ab.length);
	}
	
	/**
	 * XORs each byte into a rotating byte lane: {1,2} gives 1 ^ (2<<8) = 513. Bytes are
	 * sign-extended first, so {-1} gives -1.
	 */
	public static int hashCode(byte[] ab, int offset, int length) {
		int hash = 0;
		int place = 0;
		int end = offset + length;
		for (int i = offset; i < end; ++i) {
			hash ^= ab[i] << (place * 8);
			place=(place==3)?0:place+1;
		}

		return hash;
	}

	public static int compareTo(byte[] lhs, byte[] rhs) {
		return compareTo(lhs, 0, lhs.length, rhs, 0, rhs.length);
	}
	
	/**
	 * Compares signed bytes, so -128 (0x80) sorts before 1. {1,2} vs {1,5} gives -3. When one
	 * array is a prefix of the other, the length difference decides: {1} vs {1,0} gives -1.
	 */
	public static int compareTo(byte[] lhs, int lhsOffset, int lhsLength,
			byte[] rhs, int rhsOffset, int rhsLength) {
		// the smaller of the two needs to be fully checked
		int smallestLen = Math.min(lhsLength, rhsLength);
		for (int i = 0; i < smallestLen; ++i) {
			byte l = lhs[lhsOffset + i];
			byte r = rhs[rhsOffset + i];
			if (l != r) {
				return l - r;
			}
		}
		// otherwise...
		return lhsLength - rhsLength;
	}

	public static boolean equals(byte[] lhs, int lhsOffset, int lhsLength,
			byte[] rhs, int rhsOffset, int rhsLength) {
		// Different lengths return false without reading any bytes.
		if (lhsLength != rhsLength) {
			return false;
		}
		for (int i = 0; i < lhsLength; ++i) {
			byte l = lhs[lhsOffset + i];
			byte r = rhs[rhsOffset + i];
			if (l != r) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A null array gives "null". Otherwise the format is "[1,2,3]", with no spaces.
	 */
	public static String toString(int[] array) {
		if (array == null) {
			return "" + null;
		}
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < array.length; i++) {
			sb.append(array[i]);
			if (i + 1 != array.length) {
				sb.append(",");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	public static String toString(byte[] array) {
		if (array == null) {
			return "" + null;
		}
		StringBuffer sb = new StringBuffer();
		sb.append("[");
		for (int i = 0; i < array.length; i++) {
			sb.append(array[i]);
			if (i + 1 != array.length) {
				sb.append(",");
			}
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Neither argument may be null.
	 */
	public static byte[] concatenate(byte[] first, byte[] second) {
		byte[] concatenated = new byte[(first.length+second.length)];
		System.arraycopy(first,0,concatenated,0,first.length);
		System.arraycopy(second,0,concatenated,first.length,second.length);
		return concatenated;
	}

	public static Object[] slice(Object[] src, int start) {
		return slice(src,start,src.length);
	}
	public static Object[] slice(Object[] src, int start, int end) {
		assert start >= 0;
		assert start < end;
		Object[] dst = (Object[]) Array.newInstance(src.getClass().getComponentType(), end-start);
		System.arraycopy(src,start,dst,0,(end-start));
		return dst;
	}

	/**
	 * Returns a new array and leaves the input unchanged.
	 */
	public static int[] reverse(int[] array) {
		int[] reversed = new int[array.length];
		for (int i=0,j=(array.length-1);i<reversed.length;i++,j--)
			reversed[i] = array[j];
		return reversed;
	}

	public static long[] reverse(long[] array) {
		long[] reversed = new long[array.length];
		for (int i=0,j=(array.length-1);i<reversed.length;i++,j--)
			reversed[i] = array[j];
		return reversed;
	}
	
	/**
	 * When either array is null, the other one is returned as is, not copied. When both are null,
	 * the result is null.
	 */
	public static String[] append(String[] array1, String[] array2) {
		if (array1 == null)
			return array2;
		if (array2 == null)
			return array1;
		int n = array1.length;
		String[] newArray = new String[n + array2.length];
		System.arraycopy(array1, 0, newArray, 0, n);
		System.arraycopy(array2, 0, newArray, n, array2.length);
		return newArray;
	}

	/**
	 * Appends <code>string</code> to the specified array, creating a new array in the process.
	 */
	public static String[] append(String[] array, String string) {
		// A null array yields a one-element array.
		if (array == null)
			return new String[] {string};
		int n = array.length;
		String[] newArray = new String[n+1];
		System.arraycopy(array, 0, newArray, 0, n);
		newArray[n] = string;
		return newArray;
	}

	/**
	 * Appends <code>item</code> to the specified array, if <code>item</code> is not already in
	 * the list, after creating a new array in the process.
	 * <p> Also allows for <code>objects</code> to be null.</p>
	 */
	public static String[] appendUnique(String[] objects, String item) {
		// Membership is tested with equals, as in find.
		if (objects != null && find(objects, item) != -1) {
			return objects;
		}

		return append(objects, item);
	}

	public static String[] remove(String[] objects, int at) {
		assert objects != null && objects.length > 0;
		assert at >= 0;

		String[] newObjects;
		int size = objects.length - 1;

		newObjects = new String[size];
		System.arraycopy(objects, 0, newObjects, 0, at);
		if (at < size) {
			System.arraycopy(objects, at + 1, newObjects, at, size - at);
		}

		return newObjects;
	}
	
	/**
	 * Removes the item from the specified array, creating a new array in the process.
	 */
	public static String[] remove(String[] objects, String item) {
		// Only the first matching element is removed. When there is no match, the same array is
		// returned.
		int at = find(objects, item);

		if (at == -1) {
			return objects;
		}

		return remove(objects, at);
	}
	
	/**
	 * Appends <code>item</code> to the specified array, creating a new array in the process.
	 */
	public static Object[] append(Object[] objects, Object item) {
		// The new array keeps the runtime component type of objects, so appending an Integer to a
		// String[] throws ArrayStoreException.
		int size = objects.length;
		Object[] newArray = (Object[]) Array.newInstance(objects.getClass()
				.getComponentType(), size + 1);
		System.arraycopy(objects, 0, newArray, 0, size);
		newArray[size] = item;
		return newArray;
	}

	/**
	 * Appends <code>toAppend</code> to the specified
	 * array, after creating a new array in the process.
	 */
	public static Object[] append(Object[] objects, Object[] toAppend) {
		int first = objects.length;
		int second = toAppend.length;
		Object[] newArray = (Object[]) Array.newInstance(objects.getClass()
				.getComponentType(), first + second);
		System.arraycopy(objects, 0, newArray, 0, first);
		System.arraycopy(toAppend, 0, newArray, first, second);
		return newArray;
	}
	
	/**
	 * Appends <code>item</code> to the specified array, if <code>item</code> is not already in
	 * the list, after creating a new array in the process.
	 */
	public static Object[] appendUnique(Object[] objects, Object item) {
		if (objects != null && find(objects, item) != -1) {
			return objects;
		}

		return append(objects, item);
	}

	/**
	 * Removes the object at the specified index, creating a new array in the process.
	 */
	public static Object[] remove(Object[] objects, int at) {
		assert objects != null && objects.length > 0;
		assert at >= 0;

		Object[] newObjects;
		int size = objects.length - 1;

		newObjects = new Object[size];
		System.arraycopy(objects, 0, newObjects, 0, at);
		if (at < size) {
			System.arraycopy(objects, at + 1, newObjects, at, size - at);
		}

		return newObjects;
	}
	
	/**
	 * Removes the item from the specified array, creating a new array in the process.
	 */
	public static Object[] remove(Object[] objects, Object item) {
		int at = find(objects, item);

		if (at == -1) {
			return objects;
		}

		return remove(objects, at);
	}
	
	/**
	 * Reads a 4-byte length followed by that many bytes. A length of 0 returns null, so an empty
	 * array written by writeBytes reads back as null.
	 */
	public static byte[] readBytes(DataInput is) throws IOException {
		int size = is.readInt();
		if (size == 0) {
			return null;
		}
		
		byte[] data = new byte[size];
		is.readFully(data,0,size);
		return data;
	}
	
	/**
	 * Null and empty both write a length of 0. {7,8} is written as 00 00 00 02 07 08.
	 */
	public static void writeBytes(DataOutput out, byte[] data) throws IOException {
		int size = (data==null) ? 0 : data.length;
		out.writeInt(size);
		if (size > 0) {
			out.write(data,0,size);
		}
	}
	
	/**
	 * Uses the same length-prefixed format as readBytes. A count of 0 returns null.
	 */
	public static int[] readInts(DataInput is) throws IOException {
		int size = is.readInt();
		if (size == 0) {
			return null;
		}
		
		int[] data = new int[size];
		for (int at = 0; at < size; at++) {
			data[at] = is.readInt();
		}
		
		return data;
	}
	
	public static void writeInts(DataOutput out, int[] data) throws IOException {
		int size = (data==null) ? 0 : data.length;
		out.writeInt(size);
		for (int at = 0; at < size; at++) {
			out.writeInt(data[at]);
		}
	}
	
	/**
	 * Uses the same length-prefixed format as readBytes. A count of 0 returns null.
	 */
	public static long[] readLongs(DataInput is) throws IOException {
		int size = is.readInt();
		if (size == 0) {
			return null;
		}
		
		long[] data = new long[size];
		for (int at = 0; at < size; at++) {
			data[at] = is.readLong();
		}
		
		return data;
	}

	public static void writeLongs(DataOutput out, long[] data) throws IOException {
		int size = (data==null) ? 0 : data.length;
		out.writeInt(size);
		for (int at = 0; at < size; at++) {
			out.writeLong(data[at]);
		}
	}
	
}
