package org.evneria.android.icssync.model;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Abstract implementation of a model class. Every model class should have
 * a common interface.
 * 
 */
public class AbstractModel implements Serializable, DirtyFieldSupport {

	private static final long serialVersionUID = -2950362406415329115L;

	/**
	 * A set, so marking the same field twice has no extra effect. It is serialized together with
	 * the model.
	 */
	private Set<String> dirtySet = new HashSet<String>();

	/**
	 * Reads a boolean value from a cursor
	 * 
	 * @param c
	 *            The cursor to read the value from
	 * @param columnName
	 *            The column in the cursor
	 * @return For an non-existing value and every value different from 1
	 *         "false" else "true"
	 */
	protected boolean readBooleanValue(final Cursor c, final String columnName) {
		boolean bool = false;
		if (c.getColumnIndex(columnName) >= 0) {
			final int value = c.getInt(c.getColumnIndex(columnName));
			if (value == 1)
				bool = true;
		}
		return bool;
	}

	/**
	 * A missing column and a stored 0 both give 0, so the two cannot be told apart.
	 */
	protected int readColorValue(final Cursor c, final String columnName) {
		if (c.getColumnIndex(columnName) >= 0) {
			return c.getInt(c.getColumnIndex(columnName));
		} else
			return 0;
	}

	protected int readIntValue(final Cursor c, final String columnName) {
		if (c.getColumnIndex(columnName) >= 0) {
			return c.getInt(c.getColumnIndex(columnName));
		} else
			return 0;
	}

	protected long readLongValue(final Cursor c, final String columnName) {
		if (c.getColumnIndex(columnName) >= 0) {
			return c.getLong(c.getColumnIndex(columnName));
		} else
			return 0;
	}

	protected String readStringValue(final Cursor c, final String columnName) {
		if (c.getColumnIndex(columnName) >= 0) {
			return c.getString(c.getColumnIndex(columnName));
		} else
			return null;
	}

	/**
	 * Read like any string column; a missing column gives null.
	 */
	protected String readUUIDValue(final Cursor c, final String columnName) {
		if (c.getColumnIndex(columnName) >= 0) {
			return c.getString(c.getColumnIndex(columnName));
		} else
			return null;
	}

	/**
	 * Read the date value from a cursor. We know that some times in a database
	 * may be given by a long and some by a date-string, therefor this method
	 * parses both possible values.
	 * 
	 * @param c
	 *            The cursor - not <code>null</code>.
	 * @param columnName
	 *            The columns name to read the date value from
	 * @return Returns the date value, <code>null</code> if not set / not
	 *         readable.
	 */
	protected Date readDateValue(final Cursor c, final String columnName) {
		Date result = null;
		if (c.getColumnIndex(columnName) >= 0) {
			final String value = c.getString(c.getColumnIndex(columnName));
			if (value != null) {
				try {
					if (value.length() > 0) {
						// Numeric text is taken as epoch milliseconds. Both "0" and "" give null,
						// which matches putDateValue storing 0 for a missing date.
						final long valueAsLong = Long.parseLong(value);
						if (valueAsLong != 0)
							result = new Date(valueAsLong);
					}
				} catch (final Exception e) {
					// Non-numeric text falls back to Date.parse. When that parse fails too, the
					// result stays null.
					try {
						final long millis = Date.parse(value);
						result = new Date(millis);
					} catch (final Exception e2) {
						// ignore and leave result=null
					}
				}
			}
		}
		return result;
	}

	/**
	 * A null date is written as 0, which readDateValue reads back as null, so null survives a
	 * round trip.
	 */
	protected void putDateValue(final ContentValues cv, final String columnName,
			final Date date) {
		if (date != null)
			cv.put(columnName, date.getTime());
		else // a missing date is stored as 0
			cv.put(columnName, 0);
	}

	public Set<String> getDirtySet() {
		// Returns the live set, so changes made through it change the dirty state.
		return dirtySet;
	}

	@Override
	public void markDirty(final String field) {
		// Null is rejected so the set never holds null. isDirty(null) therefore just returns
		// false.
		if (field == null)
			throw new IllegalArgumentException("field == null");
		dirtySet.add(field);
	}

	@Override
	public boolean isDirty(final String field) {
		return dirtySet.contains(field);
	}

	@Override
	public void unmarkDirty(final String field) {
		if (field == null)
			throw new IllegalArgumentException("field == null");
		dirtySet.remove(field);
	}

	@Override
	public void unmarkDirtyAll() {
		dirtySet.clear();
	}
}
