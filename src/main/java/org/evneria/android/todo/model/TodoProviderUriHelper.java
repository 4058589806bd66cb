package org.evneria.android.todo.model;

import android.net.Uri;

public final class TodoProviderUriHelper
{
	private TodoProviderUriHelper()
	{
	}

	/**
	 * Create an uri with an empty path
	 */
	public static Uri createTodoUri()
	{
		final Uri.Builder uriBuilder = TodoConstants.TODO_PROVIDER_URI.buildUpon();
		uriBuilder.appendPath("");
		return uriBuilder.build();
	}

	public static Uri createTodoUri(final long todoListId)
	{
		final Uri.Builder uriBuilder = TodoConstants.TODO_PROVIDER_URI.buildUpon();
		uriBuilder.appendPath(TodoConstants.TODOLIST);
		uriBuilder.appendPath(Long.toString(todoListId));
		return uriBuilder.build();
	}

	public static Uri createTodoUri(final long todoListId, final long todoId)
	{
		final Uri.Builder uriBuilder = TodoConstants.TODO_PROVIDER_URI.buildUpon();
		uriBuilder.appendPath(TodoConstants.TODOLIST);
		uriBuilder.appendPath(Long.toString(todoListId));
		uriBuilder.appendPath(TodoConstants.TODO);
		uriBuilder.appendPath(Long.toString(todoId));
		return uriBuilder.build();
	}

}
