package org.evneria.android.todo.model.converter;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.evneria.android.todo.model.Todo;
import org.evneria.android.todo.model.TodoColumns;

public final class TodoConverter
{
	private static final String TAG = "TodoHelper";

	private TodoConverter()
	{
	}

	/**
	 * Read values from the given todo and put them in a ContentValues object. This can the be
	 * saved, to the database (via provider).
	 * @param todo the todo to read the values from
	 * @return returns the filled object.
	 */
	public static ContentValues readFromTodo(final Todo todo)
	{
		final ContentValues insertValues = new ContentValues();

		// Ids of 0 or less are not written, so no _ID key is present for them. _COUNT below
		// follows the same rule.
		if (todo.get_id() > 0)
			insertValues.put(BaseColumns._ID, todo.get_id());

		if (todo.get_count() > 0)
			insertValues.put(BaseColumns._COUNT, todo.get_count());

		// Written unconditionally, even for list id 0.
		insertValues.put(TodoColumns.TodoColumnsExtra.todoListId, todo.getTodoListId());

		// Stored as epoch milliseconds. When created is null, the key is left out.
		if (todo.getCreated() != null)
			insertValues.put(TodoColumns.TodoColumnsSingular.created, todo.getCreated().getTime());

		// Description, summary, status and uid are always put, including null values.
		insertValues.put(TodoColumns.TodoColumnsSingular.description, todo.getDescription());
		insertValues.put(TodoColumns.TodoColumnsSingular.summary, todo.getSummary());
		insertValues.put(TodoColumns.TodoColumnsSingular.status, todo.getStatus());
		insertValues.put(TodoColumns.TodoColumnsSingular.uid, todo.getUid());

		if (todo.getCategories() != null)
		{
			// Elements are joined with ',', for example {"a","b"} gives "a,b" in iteration order.
			// A category containing ',' throws IllegalArgumentException.
			final String category = collectionsToString(todo.getCategories(), ',');
			insertValues.put(TodoColumns.TodoColumnsMultiple.categories, category);

		}

		return insertValues;
	}

	/**
	 * Read values from the given cursor and create objects from this cursor. This can the be
	 * used to display the data.
	 * @param cursor the cursor to read the values from
	 * @return returns the list of data objects which was created from the cursor
	 */
	public static List<Todo> readFromCursor(final Cursor cursor)
	{
		final List<Todo> todos = new ArrayList<Todo>();
		// An empty cursor yields an empty list. The cursor is left at its last row and is not
		// closed here.
		if (cursor.moveToFirst())
		{
			do
			{
				final Todo todo = new Todo();
				try
				{
					todo.set_id(cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._ID)));
				} catch (final IllegalArgumentException iae)
				{
				}

				try
				{
					todo.setTodoListId(cursor.getInt(cursor.getColumnIndexOrThrow(TodoColumns.TodoColumnsExtra.todoListId)));
				} catch (final IllegalArgumentException iae)
				{
				}

				try
				{
					final long dateTime = cursor.getLong(cursor.getColumnIndexOrThrow(TodoColumns.TodoColumnsSingular.created));
					final Date created = new Date(dateTime);
					todo.setCreated(created);
				} catch (final IllegalArgumentException iae)
				{
				}

				todo.setDescription(getColumnStringOrNullIfNotExists(cursor, TodoColumns.TodoColumnsSingular.description));

				try
				{
					// A missing or null column gives an empty, immutable set.
					final String category = getColumnStringOrNullIfNotExists(cursor, TodoColumns.TodoColumnsMultiple.categories);
					final Set<String> categories = string2collection(category, ",");
					todo.setCategories(categories);
				} catch (final IllegalArgumentException e)
				{
				}

				try
				{
					todo.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow(TodoColumns.TodoColumnsSingular.status)));
				} catch (final IllegalArgumentException e)
				{
				}

				todo.setSummary(getColumnStringOrNullIfNotExists(cursor, TodoColumns.TodoColumnsSingular.summary));
				todo.setUid(getColumnStringOrNullIfNotExists(cursor, TodoColumns.TodoColumnsSingular.uid));

				todos.add(todo);
			} while (cursor.moveToNext());
		}
		return todos;
	}

	//returns null if the cursor has no column with the given name
	private static String getColumnStringOrNullIfNotExists(final Cursor cursor, final String colName)
	{
		String value = null;
		try
		{
			value = cursor.getString(cursor.getColumnIndexOrThrow(colName));
		} catch (final IllegalArgumentException iae)
		{
		}
		return value;
	}

	/**
	 * Convert a collection to a String.
	 *
	 * @param col
	 *          The collection. Must not be <code>null</code>.
	 * @param sep
	 *          The separator. Must not be <code>null</code>.
	 * @return The concatenation of all collection elements (using {@link String#valueOf(Object)}) using the given separator between them.
	 *         If the given collection is empty, the result is an empty String.
	 * @throws IllegalArgumentException
	 *           If there are elements inside the collection that contain the separator itself.
	 */
	public static String collectionsToString(final Collection<? extends Object> col, final Character sep)
	{
		// Both arguments are required; null throws instead of producing "null" text.
		if (col == null || sep == null)
			throw new IllegalArgumentException("Arguments must not be null! (col==null)=" + (col == null) + ", sep=" + sep); //$NON-NLS-1$ //$NON-NLS-2$

		final StringBuilder sb = new StringBuilder();
		final Iterator<? extends Object> it = col.iterator();
		while (it.hasNext())
		{
			final Object obj = it.next();
			final String objStr = String.valueOf(obj);
			// Each element's String.valueOf form is checked, so a null element becomes "null".
			if (objStr.contains(sep.toString()))
				throw new IllegalArgumentException("The String s='" + objStr + "' contained the separator ' " + sep + " '!"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			sb.append(objStr);
			// The separator goes only between elements, so an empty collection gives "".
			if (it.hasNext())
				sb.append(sep);
		}

		return sb.toString();
	}

	/**
	 * Creates and returns a new Set containing all the tokens of the Strings delimited by the
	 * given delim argument.
	 * @param string the String to tokenize
	 * @param delim the delimiter for the tokens (may be more than one char)
	 * @return A Set of elements (a string, of course) containing the delimited tokens.
	 */
	public static Set<String> string2collection(final String string, final String delim)
	{
		// StringTokenizer treats every character of delim as a separator and skips empty tokens.
		// The Set collapses duplicates, for example "a,,b,a" with "," gives {a,b}.
		if (delim == null)
			throw new IllegalArgumentException("delim must not be null!"); //$NON-NLS-1$

		final Set<String> set;

		//a null string gives an empty set
		if (string == null)
			set = Collections.emptySet();
		else
		{
			set = new HashSet<String>();
			final StringTokenizer st = new StringTokenizer(string, delim);
			while (st.hasMoreTokens())
			{
				final String token = st.nextToken();
				set.add(token);
			}
		}

		return set;
	}


}
