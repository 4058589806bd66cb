package org.evneria.android.todo.model;

public interface TodoListColumns
{
	public static final String DESCRIPTION = "description";
	public static final String LIST_NAME = "listName";
	public static final String COLOR = "color";
	public static final String USAGE_STATUS = "usageStatus";
}
