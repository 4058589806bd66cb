package org.evneria.android.todo.model.converter;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

import org.evneria.android.todo.model.TodoList;
import org.evneria.android.todo.model.TodoListColumns;

public final class TodoListConverter
{
	private TodoListConverter()
	{
	}

	/**
	 * Read values from the given todoList and put them in a ContentValues object. This can the be
	 * saved in the database (via provider).
	 * @param todoList the todoList to read the values from
	 * @return returns the filled object.
	 */
	public static ContentValues readFromTodo(final TodoList todoList)
	{
		final ContentValues insertValues = new ContentValues();

		// A null id is left out, so no _ID key is present for it. _COUNT is only written when
		// positive.
		if (todoList.get_id() != null)
			insertValues.put(BaseColumns._ID, todoList.get_id());

		if (todoList.get_count() > 0)
			insertValues.put(BaseColumns._COUNT, todoList.get_count());

		insertValues.put(TodoListColumns.DESCRIPTION, todoList.getDescription());
		insertValues.put(TodoListColumns.LIST_NAME, todoList.getListName());
		// Color and usage status are always written.
		insertValues.put(TodoListColumns.COLOR, todoList.getColor());
		insertValues.put(TodoListColumns.USAGE_STATUS, todoList.getUsageStatus());

		return insertValues;
	}

	/**
	 * Read values from the given cursor and create objects from this cursor. This can then be
	 * used to display the data.
	 * @param cursor the cursor to read the values from
	 * @return returns the list of data objects which was created from the cursor
	 */
	public static List<TodoList> readFromCursor(final Cursor cursor)
	{
		final List<TodoList> todoLists = new ArrayList<TodoList>();
		// An empty cursor yields an empty list. The cursor is not closed here.
		if (cursor.moveToFirst())
		{
			do
			{
				final TodoList todoList = new TodoList();
				try
				{
					todoList.set_id(cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)));
				} catch (final IllegalArgumentException iae)
				{
				}

				try
				{
					todoList.set_count(cursor.getInt(cursor.getColumnIndexOrThrow(BaseColumns._COUNT)));
				} catch (final IllegalArgumentException iae)
				{
				}

				todoList.setDescription(getColumnStringOrNullIfNotExists(cursor, TodoListColumns.DESCRIPTION));
				todoList.setListName(getColumnStringOrNullIfNotExists(cursor, TodoListColumns.LIST_NAME));

				try
				{
					todoList.setColor(cursor.getInt(cursor.getColumnIndexOrThrow(TodoListColumns.COLOR)));
				} catch (final IllegalArgumentException iae)
				{
				}

				try
				{
					todoList.setUsageStatus(cursor.getInt(cursor.getColumnIndexOrThrow(TodoListColumns.USAGE_STATUS)));
				} catch (final IllegalArgumentException iae)
				{
				}

				todoLists.add(todoList);
			} while (cursor.moveToNext());
		}
		return todoLists;
	}

	//returns null if the cursor has no column with the given name
	private static String getColumnStringOrNullIfNotExists(final Cursor cursor, final String colName)
	{
		// Returns null both for an absent column and for a null value.
		String value = null;
		try
		{
			value = cursor.getString(cursor.getColumnIndexOrThrow(colName));
		} catch (final IllegalArgumentException iae)
		{
		}
		return value;
	}

}
