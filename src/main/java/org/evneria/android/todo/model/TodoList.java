package org.evneria.android.todo.model;

/**
 * A todo list of the todo list provider.
 */
public class TodoList
{
	/**
	 * A boxed Long, so the id stays null until set_id is called, while the int fields start at 0.
	 */
	private Long _id;

	private int _count;

	private String description;

	private String listName;

	private int color;

	private int usageStatus;

	public Long get_id()
	{
		return _id;
	}

	public void set_id(final Long _id)
	{
		this._id = _id;
	}

	public int get_count()
	{
		return _count;
	}

	public void set_count(final int _count)
	{
		this._count = _count;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(final String description)
	{
		this.description = description;
	}

	public String getListName()
	{
		return listName;
	}

	public void setListName(final String listName)
	{
		this.listName = listName;
	}

	public int getColor()
	{
		return color;
	}

	public void setColor(final int color)
	{
		this.color = color;
	}

	public int getUsageStatus()
	{
		return usageStatus;
	}

	public void setUsageStatus(final int usageStatus)
	{
		this.usageStatus = usageStatus;
	}
}
