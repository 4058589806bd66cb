package org.evneria.android.todo.model;

import android.net.Uri;

public final class TodoListProviderUriHelper
{
	private TodoListProviderUriHelper()
	{
	}

	/**
	 * Create an uri for all todo lists
	 */
	public static Uri createTodoListUri()
	{
		// All lists are addressed by the bare authority URI with no path.
		final Uri.Builder uriBuilder = TodoListConstants.TODOLIST_PROVIDER_URI.buildUpon();
		return uriBuilder.build();
	}

	public static Uri createTodoListUri(final long todoListId)
	{
		final Uri.Builder uriBuilder = TodoListConstants.TODOLIST_PROVIDER_URI.buildUpon();
		uriBuilder.appendPath(TodoListConstants.TODOLIST);
		uriBuilder.appendPath(Long.toString(todoListId));
		return uriBuilder.build();
	}

}
