package org.evneria.android.todo.model;

/**
 * The columns interfaces for the todo provider
 */
public final class TodoColumns
{
	/**
	 * The columns interface for the simple columns of the todo table.
	 */
	public interface TodoColumnsSingular
	{
		/**
		 * Written as epoch milliseconds from Date.getTime() and read back into a Date.
		 */
		public static final String created = "created";
		public static final String due = "due";
		public static final String dtstart = "dtstart";
		public static final String dtstamp = "dtstamp";
		public static final String completed = "completed";
		public static final String description = "description";
		public static final String duration = "duration";
		public static final String classification = "classification";
		public static final String geo = "geo";
		public static final String lastMod = "lastMod";
		public static final String location = "location";
		public static final String organizer = "organizer";
		public static final String percent = "percent";
		public static final String priority = "priority";
		public static final String recurid = "recurid";
		public static final String seq = "seq";
		/**
		 * Stored and read as an int.
		 */
		public static final String status = "status";
		public static final String summary = "summary";
		public static final String uid = "uid";
		public static final String url = "url";
	}

	/**
	 * The columns interface for the multiple columns of the todo table.
	 */
	public interface TodoColumnsMultiple
	{
		public static final String attach = "attach";
		public static final String attendee = "attendee";
		/**
		 * Holds all categories joined by ',', for example "a,b". Reading it back splits on ','
		 * into a set, so order and duplicates are lost and empty tokens are dropped.
		 */
		public static final String categories = "categories";
		public static final String comment = "comment";
		public static final String contact = "contact";
		public static final String exdate = "exdate";
		public static final String exrule = "exrule";
		public static final String rdate = "rdate";
		public static final String rrule = "rrule";
		public static final String rstatus = "rstatus";
		/**
		 * The column name is all lower case, unlike the field name.
		 */
		public static final String relatedTo = "relatedto";
		public static final String resources = "resources";
	}

	/**
	 * The columns interface
	 * which are added in this application.
	 */
	public interface TodoColumnsExtra
	{
		public static final String todoListId = "todoListId";
	}

}
