package org.evneria.android.todo.model.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Collections;
import java.util.List;

import org.evneria.android.todo.model.Todo;
import org.evneria.android.todo.model.TodoProviderUriHelper;
import org.evneria.android.todo.model.converter.TodoConverter;

/**
 * Utility class for easy access to query and save {@link Todo} objects.
 *
 */
public final class TodoDbUtil
{
	/*
	 * prevent initialization
	 */
	private TodoDbUtil()
	{
	}

	/**
	 * Insert the new {@link Todo} (represented by the {@link ContentValues})
	 * to the database.
	 *
	 * @param context The context to retrieve the {@link ContentResolver} to the various providers.
	 * @param todoCV {@link ContentValues} object holding the data of the {@link Todo} that
	 *                                   should be inserted into the database.
	 * @return The {@link Uri} of the inserted {@link Todo} object.
	 */
	public static Uri insertTodo (Context context, ContentValues todoCV)
	{
		if (todoCV.getAsLong("todoListId") == null)
			throw new IllegalArgumentException("todoListId must not be null!");

		return context.getContentResolver().insert(
				TodoProviderUriHelper.createTodoUri(todoCV.getAsLong("todoListId")), todoCV);
	}

	/**
	 * Queries the stored {@link Todo} by ID.
	 * <b>Note: This method opens and closes the cursor. Do <b>not</b> close it!</b>
	 *
	 * @param context The context to retrieve the {@link ContentResolver}.
	 * @param todoListId The {@link TodoList} ID in which the {@link Todo}s should be searched.
	 * @param todoId			 The ID of the {@link Todo}.
	 * @param projection	 The columns that should be returned. <code>null</code> to return all columns.
	 * @return {@link Todo} matching the <code>todoListId</code> and <code>todoId</code> values. <code>null</code>
	 *                     if no such {@link Todo} was found.
	 */
	public static Todo queryTodoById (Context context, long todoListId, long todoId, String[] projection)
	{
		Cursor cursor = null;

		Uri todoUri = TodoProviderUriHelper.createTodoUri(todoListId, todoId);
		try {
			cursor = context.getContentResolver().query(todoUri, projection, null, null, null);
			if (cursor == null)
				return null;

			List<Todo> todos = TodoConverter.readFromCursor(cursor);
			if (todos == null || todos.isEmpty())
				return null;

			if (todos.size() != 1)
				throw new IllegalStateException("There are too much todos!: readFromCursor.size()=" + todos.size()); //$NON-NLS-1$

			return todos.iterator().next();
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Queries the stored {@link Todo}s by a given <code>todoListId</code>.
	 *
	 * @param context The context to retrieve the {@link ContentResolver}.
	 * @param todoListId The todo list ID in which the {@link Todo}s should be searched.
	 * @param projection The columns that should be returned. <code>null</code> to return all columns.
	 * @param selection	 A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself).
	 *                   Passing <code>null</code> will return all rows for the given URI.
	 * @param selectionArgs You may include ?s in selection, which will be replaced by the values
	 *                      from selectionArgs, in order that they appear in the selection.
	 *                      The values will be bound as Strings.
	 * @param sortOrder How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself).
	 *                  Passing <code>null</code> will use the default sort order, which may be unordered.
	 * @return A {@link List} of {@link Todo} objects matching the search criterias.
	 */
	public static List<Todo> queryTodosByListId (Context context, long todoListId, String[] projection,
																										 String selection, String[] selectionArgs, String sortOrder)
	{
		Cursor cursor = null;

		Uri todosUri = TodoProviderUriHelper.createTodoUri(todoListId);
		try {
			cursor = context.getContentResolver().query(todosUri, projection, selection, selectionArgs, sortOrder);
			if (cursor == null)
				return Collections.emptyList();

			return TodoConverter.readFromCursor(cursor);
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Queries the stored {@link Todo}s.
	 *
	 * @param context The context to retrieve the {@link ContentResolver}.
	 * @param projection The columns that should be returned. <code>null</code> to return all columns.
	 * @param selection	 A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE itself).
	 *                   Passing <code>null</code> will return all rows for the given URI.
	 * @param selectionArgs You may include ?s in selection, which will be replaced by the values
	 *                      from selectionArgs, in order that they appear in the selection.
	 *                      The values will be bound as Strings.
	 * @param sortOrder How to order the rows, formatted as an SQL ORDER BY clause (excluding the ORDER BY itself).
	 *                  Passing <code>null</code> will use the default sort order, which may be unordered.
	 * @return A {@link List} of {@link Todo} objects matching the search criterias.
	 */
	public static List<Todo> queryTodos (Context context, String[] projection,
																			 String selection, String[] selectionArgs, String sortOrder)
	{
		Cursor cursor = null;

		try {
			cursor = context.getContentResolver().query(TodoProviderUriHelper.createTodoUri(), projection, selection, selectionArgs, sortOrder);
			if (cursor == null)
				return Collections.emptyList();

			return TodoConverter.readFromCursor(cursor);
		}
		finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Update the {@link Todo} specified by <code>todoListId</code> and <code>todoId</code>
	 * with the given {@link ContentValues}.
	 *
	 * @param context The context to retrieve the {@link ContentResolver} to the various providers.
	 * @param todoListId The {@link TodoList} ID in which the {@link Todo}s should be searched.
	 * @param todoId			 The ID of the {@link Todo}.
	 * @param todoCV		 {@link ContentValues} holding the new values of the todo.
	 */
	public static void updateTodo (Context context, long todoListId, long todoId, ContentValues todoCV)
	{
		Uri todoUri = TodoProviderUriHelper.createTodoUri(todoListId, todoId);
		context.getContentResolver().update(todoUri, todoCV, null, null);
	}

	/**
	 * Updates the status of an existing {@link Todo}.
	 *
	 * @param cr           A {@link ContentResolver} instance.
	 * @param todoListId ID of the {@link TodoList} to which the {@link Todo} belongs.
	 * @param todoId			 ID of the {@link Todo} of which the status should be updated
	 * @param todoStatus New status of the {@link Todo}
	 */
	public static void updateStatus(final ContentResolver cr, final long todoListId, final long todoId,
																	final int todoStatus)
	{
		final Uri uri = TodoProviderUriHelper.createTodoUri(todoListId, todoId);

		final ContentValues cv = new ContentValues();
		cv.put("status", todoStatus);

		cr.update(uri, cv, null, null);
	}

	/**
	 * Deletes the given {@link Todo} object.
	 *
	 * @param context The context to retrieve the {@link ContentResolver}.
	 * @param todoListId The todo list ID to which the {@link Todo} belongs.
	 * @param todoId The todo ID of the {@link Todo}.
	 */
	public static void deleteTodoById (Context context, long todoListId, long todoId)
	{
		Uri todoUri = TodoProviderUriHelper.createTodoUri(todoListId, todoId);
		context.getContentResolver().delete(todoUri, null, null);
	}

	/**
	 * Deletes all {@link Todo}s that are associated with the TodoList identified by
	 * <code>todoListId</code>.
	 *
	 * @param context The context to retrieve the {@link ContentResolver}.
	 * @param todoListId The todo list ID to which the {@link Todo} belongs.
	 * @return The number of rows affected.
	 */
	public static int deleteAllTodosByTodoListId (Context context, long todoListId)
	{
		Uri todoUri = TodoProviderUriHelper.createTodoUri(todoListId);
		return context.getContentResolver().delete(todoUri, null, null);
	}

}
