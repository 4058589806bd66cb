package org.evneria.android.todo.model;

import java.util.Date;
import java.util.Set;

/**
 * A todo of the todo provider.
 */
public class Todo
{
	private int _id;

	private int _count;

	private long todoListId;

	private Date created;

	private String description;

	private String summary;

	private int status;

	private Set<String> categories;

	/**
	 * The UID of the VTODO the todo is synced with.
	 */
	private String uid;

	public Todo()
	{
	}

	public Todo(final long todoListId)
	{
		this.todoListId = todoListId;
	}

	public int get_id()
	{
		return _id;
	}

	public void set_id(final int _id)
	{
		this._id = _id;
	}

	public int get_count()
	{
		return _count;
	}

	public long getTodoListId()
	{
		return todoListId;
	}

	public void setTodoListId(final long todoListId)
	{
		this.todoListId = todoListId;
	}

	public Date getCreated()
	{
		return created;
	}

	public void setCreated(final Date created)
	{
		this.created = created;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(final String description)
	{
		this.description = description;
	}

	public String getSummary()
	{
		return summary;
	}

	public void setSummary(final String summary)
	{
		this.summary = summary;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(final int status)
	{
		this.status = status;
	}

	public Set<String> getCategories()
	{
		return categories;
	}

	public void setCategories(final Set<String> categories)
	{
		this.categories = categories;
	}

	public String getUid()
	{
		return uid;
	}

	public void setUid(final String uid)
	{
		this.uid = uid;
	}

	/**
	 * The local hash of the todo (see HashUtil): the fields synced with the VTODO, in a fixed
	 * order. The ids and the uid are left out. A missing created date counts as 0, as
	 * TodoConverter reads it back.
	 */
	@Override
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();

		sb.append("Todo[");
		sb.append("summary=");
		sb.append(summary);
		sb.append(", description=");
		sb.append(description);
		sb.append(", status=");
		sb.append(status);
		sb.append(", created=");
		sb.append(created == null ? 0 : created.getTime());
		sb.append("]");
		return sb.toString();
	}
}
