/*
 * Builds a lowercase hex MD5 digest of any object's toString text, and sorts a component's
 * properties by name, then by value. Sorting a component first makes its string form, and so its
 * digest, independent of the order its properties were added in.
 */
package org.evneria.android.icssync.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Comparator;

import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Property;

public final class HashUtil
{
	private static final String TAG = HashUtil.class.getSimpleName();

	private static final String MD5 = "MD5";
	private static final String UTF_8 = "UTF-8";
	private static final char CHAR_ZERO = '0';
	private static final int BYTE_MASK = 0x000000FF;

	private HashUtil() { }

	public static void sortPropertyLists(Component component)
	{
		// Sorts in place, so the component's own property list is reordered.
		Collections.sort(component.getProperties(), new PropertyComparator());
	}

	public static class PropertyComparator implements Comparator<Object>
	{
		@Override
		public int compare(Object o1, Object o2)
		{
			if (!(o1 instanceof Property))
				throw new IllegalArgumentException("o1 is not an instance of Property, but: " + o1);

			if (!(o2 instanceof Property))
				throw new IllegalArgumentException("o2 is not an instance of Property, but: " + o2);

			Property p1 = (Property) o1;
			Property p2 = (Property) o2;
			// Null names and values count as empty strings, so they sort before any non-empty one.
			int result = (p1.getName() == null ? "" : p1.getName()).
					compareTo(p2.getName() == null ? "" : p2.getName());
			if (result == 0)
				result = (p1.getValue() == null ? "" : p1.getValue()).
						compareTo(p2.getValue() == null ? "" : p2.getValue());

			return result;
		}
	}

	public static String getMd5Hash(Object o)
	{
		return getMd5HashBytewise(o);
	}

	private static String getMd5HashBytewise(Object o)
	{
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance(MD5);
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "Can't create MD5 hash", e);
			// Returns null instead of throwing when MD5 is unavailable, so callers must handle a
			// null hash.
			return null;
		}

		byte[] array;
		try {
			// A null argument throws NullPointerException here.
			array = digest.digest(o.toString().getBytes(UTF_8));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}

		// Converting the byte[] to a hex-String.
		StringBuilder buf = new StringBuilder();
		for (byte b : array) {
			// The mask turns a signed byte into 0..255, e.g. byte -1 gives "ff" rather than
			// "ffffffff".
			String str = Integer.toHexString(BYTE_MASK & b);
			// Single digits get a leading zero, e.g. 10 gives "0a", so the 16-byte digest always
			// yields 32 characters.
			if (str.length() == 1)
				buf.append(CHAR_ZERO);

			buf.append(str);
		}
		return buf.toString();
	}
}
