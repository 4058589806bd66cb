package org.evneria.android.todo.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Collections;
import java.util.List;

import org.evneria.android.todo.model.TodoList;
import org.evneria.android.todo.model.TodoListProviderUriHelper;
import org.evneria.android.todo.model.converter.TodoListConverter;

/**
 * Utility/Helper class for easy access to the database.
 *
 */
public final class TodoListDbUtil
{
	/*
	 * prevent initialization
	 */
	private TodoListDbUtil()
	{
	}

	/**
	 * Insert the new {@link TodoList} (represented by the {@link ContentValues})
	 * to the database.
	 *
	 * @param context The context to retrieve the {@link ContentResolver} to the various providers.
	 * @param todoListCV {@link ContentValues} object representing the {@link TodoList} which should be inserted into
	 *                                        the database. This {@link ContentValues} must not have a value in the <code>_id</code> column!
	 * @return The {@link Uri} of the inserted {@link TodoList} object.
	 */
	public static Uri insertTodoList (Context context, ContentValues todoListCV)
	{
		if (todoListCV.getAsLong("_id") != null)
			throw new IllegalArgumentException("_ID must be null!");

		return context.getContentResolver().insert(TodoListProviderUriHelper.createTodoListUri(), todoListCV);
	}

	/**
	 * Queries the stored {@link TodoList}. If you need to use a {@link SimpleCursorAdapter} to show the
	 * results in a list then you query it yourself by {@link Context#getContentResolver()}.
	 * <b>Note: This method opens and closes the cursor. Do <b>not</b> close it!</b>
	 *
	 * @param context The context to retrieve the {@link ContentResolver}.
	 * @param todoListId The {@link TodoList} id that should be found.
	 * @param projection  The columns that should be returned. <code>null</code> to return all columns.
	 * @return the {@link TodoList} with the given <code>todoListId</code> or <code>null</code> if no such can be found.
	 * @see #queryTodoLists(Context, String[], String, String[], String)
	 */
	public static TodoList queryTodoListById(Context context, long todoListId, String[] projection)
	{
		Cursor cursor  = null;

		Uri todoListUri = TodoListProviderUriHelper.createTodoListUri(todoListId);
		try {
			cursor = context.getContentResolver().query(todoListUri, projection,
					null, null, null);
			if (cursor == null)
				return null;

			final List<TodoList> todoLists = TodoListConverter.readFromCursor(cursor);
			if (todoLists == null || todoLists.isEmpty())
				return null;

			if (todoLists.size() != 1)
				throw new IllegalStateException("There are too much todo-lists!: todoLists.size()=" + todoLists.size()); //$NON-NLS-1$
			return todoLists.iterator().next();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Query for all available {@link TodoList}s in the database.
	 * <b>Note: This method opens and closes the cursor. Do <b>not</b> close it!</b>
	 *
	 * @param context The context to retrieve the {@link ContentResolver}.
	 * @param projection The list of columns to put into the cursor. If null all columns are included.
	 * @param selection A selection criteria to apply when filtering rows. If null then all rows are included.
	 * @param selectionArgs You may include ?s in selection, which will be replaced by the values from selectionArgs, in order that they appear in the selection.
	 * @param sortOrder How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself). Passing null will use the default sort order, which may be unordered.
	 *
	 * @return A {@link List} of {@link TodoList}s.
	 * @see #queryTodoListById(Context, long, String[])
	 */
	public static List<TodoList> queryTodoLists(Context context, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		Cursor cursor = null;

		Uri todoListsUri = TodoListProviderUriHelper.createTodoListUri();
		try {
			cursor = context.getContentResolver().query(todoListsUri, projection, selection, selectionArgs, sortOrder);
			if (cursor == null)
				return Collections.emptyList();

			return TodoListConverter.readFromCursor(cursor);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Updates the todolist data in the database specified by the <code>_id</code> value of the given
	 * {@link ContentValues} through the {@link ContentResolver}.
	 *
	 * @param context The context to retrieve the {@link ContentResolver}.
	 * @param todoListCV {@link ContentValues} object representing the {@link TodoList} which should be updated in the database.
	 */
	public static void updateTodoList (Context context, ContentValues todoListCV)
	{
		Long todoListId = todoListCV.getAsLong("_id");
		if (todoListId == null)
			throw new IllegalArgumentException("todoListId == null");

		Uri todoListUri = TodoListProviderUriHelper.createTodoListUri(todoListId);
		context.getContentResolver().update(todoListUri, todoListCV, null, null);
	}


	/**
	 * Delete the given {@link TodoList} from the {@link ContentResolver}
	 * @param context The context to retrieve the {@link ContentResolver}.
	 * @param todoListId The id of the {@link TodoList} which should be deleted.
	 * @return The number of rows deleted.
	 */
	public static int deleteTodoList(Context context, long todoListId)
	{
		Uri todoListUri = TodoListProviderUriHelper.createTodoListUri(todoListId);
		return context.getContentResolver().delete(todoListUri, null, null);
	}
}
