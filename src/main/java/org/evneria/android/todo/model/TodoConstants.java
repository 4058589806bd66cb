package org.evneria.android.todo.model;

import android.net.Uri;

/**
 * Constants which are used by the application
 */
public interface TodoConstants
{
	public static final String TODOPROVIDER_PACKAGE = "org.evneria.android.todo.provider";

	/**
	 * The authority which is used for the todo provider
	 */
	public static final String AUTHORITY= TODOPROVIDER_PACKAGE + ".providers.todoprovider";

	public static final String TODOLIST = "todolist";
	public static final String TODO = "todo";

	/**
	 * The content: URI of the todo provider
	 */
	public static final Uri TODO_PROVIDER_URI = Uri.parse("content://" + AUTHORITY);

	/**
	 * Mime Type
	 */
	public static final String CONTENT_TYPE_TODO = "org.evneria.android.cursor.dir/todo";

	/**
	 * The position of the ID of the todo list in the path component of the content uri.
	 */
	public final static int TODOLIST_ID_PATH_POSITION = 1;

	/**
	 * The position of the ID of the todo in the path component of the content uri.
	 */
	public final static int TODO_ID_PATH_POSITION = 3;

}
