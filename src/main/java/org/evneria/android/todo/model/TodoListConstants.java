package org.evneria.android.todo.model;

import android.net.Uri;

/**
 * Constants which are used by the application
 */
public interface TodoListConstants
{
	public static final String TODO_PROVIDER_PACKAGE = "org.evneria.android.todo.provider";

	/**
	 * The authority which is used for the todo list provider
	 */
	public static final String AUTHORITY= TODO_PROVIDER_PACKAGE + ".providers.todolistprovider";

	public static final String TODOLIST = "todolist";

	/**
	 * The position of the ID of the todo list in the path component of the content uri.
	 */
	public final static int TODOLIST_ID_PATH_POSITION = 1;

	/**
	 * The content: URI of the todo list provider
	 */
	public static final Uri TODOLIST_PROVIDER_URI = Uri.parse("content://" + AUTHORITY);

	/**
	 * Mime Type
	 */
	public static final String CONTENT_TYPE_TODOLIST = "org.evneria.android.cursor.dir/todolist";
}
