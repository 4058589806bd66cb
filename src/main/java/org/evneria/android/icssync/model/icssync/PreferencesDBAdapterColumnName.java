/*
 * Column names of the key/type/value preferences table, used in its schema and queries.
 */
package org.evneria.android.icssync.model.icssync;

public interface PreferencesDBAdapterColumnName
{
	public static final String key = "key";
	public static final String type = "type";
	public static final String value = "value";
}
