/*
 * Type tags stored in each preference row; readers compare them before reading the value column.
 */
package org.evneria.android.icssync.model.icssync;

public interface PreferencesDBAdapterTypes {
	public static final String string = "string";
	public static final String booleanValue = "boolean";
	public static final String intValue = "int";
	public static final String longValue = "long";
}
