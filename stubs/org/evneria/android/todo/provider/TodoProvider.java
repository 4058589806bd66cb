/*
 * Stand-in for the separate todo app (package org.evneria.android.todo.provider): its todo list
 * provider (TodoListConstants.AUTHORITY) and its todo provider (TodoConstants.AUTHORITY), which
 * this one class serves under both authorities on one SQLite database. The uris are the ones
 * TodoListProviderUriHelper and TodoProviderUriHelper build, the columns those of TodoListColumns
 * and TodoColumns.
 */
package org.evneria.android.todo.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

import org.evneria.android.todo.model.TodoColumns;
import org.evneria.android.todo.model.TodoConstants;
import org.evneria.android.todo.model.TodoListConstants;

public class TodoProvider extends ContentProvider {

	private static final int LISTS = 1;
	private static final int LIST_ID = 2;
	private static final int TODOS = 3;
	private static final int LIST_TODOS = 4;
	private static final int TODO_ID = 5;

	private static final String TODOLIST_TABLE = "todolist";
	private static final String TODO_TABLE = "todo";

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(TodoListConstants.AUTHORITY, null, LISTS);
		MATCHER.addURI(TodoListConstants.AUTHORITY, TodoListConstants.TODOLIST + "/#", LIST_ID);
		MATCHER.addURI(TodoConstants.AUTHORITY, null, TODOS);
		MATCHER.addURI(TodoConstants.AUTHORITY, TodoConstants.TODOLIST + "/#", LIST_TODOS);
		MATCHER.addURI(TodoConstants.AUTHORITY, TodoConstants.TODOLIST + "/#/" + TodoConstants.TODO + "/#", TODO_ID);
	}

	private SQLiteOpenHelper openHelper;

	@Override
	public boolean onCreate() {
		openHelper = new SQLiteOpenHelper(getContext(), "todo-standin.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE todolist (_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT,"
						+ " listName TEXT, color INTEGER, usageStatus INTEGER)");
				db.execSQL("CREATE TABLE todo (_id INTEGER PRIMARY KEY AUTOINCREMENT, todoListId INTEGER,"
						+ " created INTEGER, due INTEGER, dtstart INTEGER, dtstamp INTEGER, completed INTEGER,"
						+ " description TEXT, duration TEXT, classification TEXT, geo TEXT, lastMod INTEGER,"
						+ " location TEXT, organizer TEXT, percent INTEGER, priority INTEGER, recurid TEXT,"
						+ " seq INTEGER, status INTEGER, summary TEXT, uid TEXT, url TEXT, attach TEXT,"
						+ " attendee TEXT, categories TEXT, comment TEXT, contact TEXT, exdate TEXT, exrule TEXT,"
						+ " rdate TEXT, rrule TEXT, rstatus TEXT, relatedto TEXT, resources TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = match(uri);
		String table = table(match);
		String where = where(match, selection);
		String[] args = args(uri, match, selectionArgs);
		// _count, the number of rows in the directory, is computed when asked for.
		String[] queryArgs = args;
		if (projection != null) {
			projection = projection.clone();
			for (int i = 0; i < projection.length; i++) {
				if (BaseColumns._COUNT.equals(projection[i])) {
					projection[i] = "(SELECT COUNT(*) FROM " + table + (where == null ? "" : " WHERE " + where) + ") AS " + BaseColumns._COUNT;
					queryArgs = concat(args, queryArgs);
				}
			}
		}
		return openHelper.getReadableDatabase().query(table, projection, where, queryArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = match(uri);
		values = new ContentValues(values);
		values.remove(BaseColumns._COUNT);
		if (match == LIST_TODOS)
			values.put(TodoColumns.TodoColumnsExtra.todoListId, Long.parseLong(uri.getPathSegments().get(TodoConstants.TODOLIST_ID_PATH_POSITION)));
		else if (match != LISTS)
			throw new IllegalArgumentException("Cannot insert into " + uri);
		long id = openHelper.getWritableDatabase().insertOrThrow(table(match), null, values);
		if (match == LISTS)
			return uri.buildUpon().appendPath(TodoListConstants.TODOLIST).appendPath(Long.toString(id)).build();
		return uri.buildUpon().appendPath(TodoConstants.TODO).appendPath(Long.toString(id)).build();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = match(uri);
		values = new ContentValues(values);
		values.remove(BaseColumns._COUNT);
		return openHelper.getWritableDatabase().update(table(match), values,
				where(match, selection), args(uri, match, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		return openHelper.getWritableDatabase().delete(table(match),
				where(match, selection), args(uri, match, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static int match(Uri uri) {
		int match = MATCHER.match(uri);
		if (match == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown uri " + uri);
		return match;
	}

	private static String table(int match) {
		return match <= LIST_ID ? TODOLIST_TABLE : TODO_TABLE;
	}

	/** The caller's selection, narrowed by the ids the uri names. */
	private static String where(int match, String selection) {
		String uriWhere;
		if (match == LIST_ID)
			uriWhere = BaseColumns._ID + "=?";
		else if (match == LIST_TODOS)
			uriWhere = TodoColumns.TodoColumnsExtra.todoListId + "=?";
		else if (match == TODO_ID)
			uriWhere = TodoColumns.TodoColumnsExtra.todoListId + "=? AND " + BaseColumns._ID + "=?";
		else
			return selection;
		return selection == null || selection.length() == 0 ? uriWhere : "(" + selection + ") AND " + uriWhere;
	}

	/** The caller's selection arguments, followed by the ids the uri names. */
	private static String[] args(Uri uri, int match, String[] selectionArgs) {
		if (match == LIST_ID)
			return concat(selectionArgs, new String[] {uri.getPathSegments().get(TodoListConstants.TODOLIST_ID_PATH_POSITION)});
		if (match == LIST_TODOS)
			return concat(selectionArgs, new String[] {uri.getPathSegments().get(TodoConstants.TODOLIST_ID_PATH_POSITION)});
		if (match == TODO_ID)
			return concat(selectionArgs, new String[] {uri.getPathSegments().get(TodoConstants.TODOLIST_ID_PATH_POSITION),
					uri.getPathSegments().get(TodoConstants.TODO_ID_PATH_POSITION)});
		return selectionArgs;
	}

	private static String[] concat(String[] first, String[] second) {
		if (first == null || first.length == 0)
			return second;
		if (second == null || second.length == 0)
			return first;
		String[] all = new String[first.length + second.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(second, 0, all, first.length, second.length);
		return all;
	}
}
