package org.evneria.android.todo.model.util;

import android.content.Context;
import android.content.pm.PackageManager;

import org.evneria.android.todo.model.TodoConstants;

public final class TodoSuiteChecker
{
	/*
	 * prevent initialization
	 */
	private TodoSuiteChecker() { }

	public static boolean isTodoProviderInstalled(Context context)
	{
		boolean todoProviderInstalled = true;
		try {
			context.getPackageManager().getApplicationInfo(TodoConstants.TODOPROVIDER_PACKAGE, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			// The lookup throws NameNotFoundException when no such package exists, which is the
			// only way this returns false.
			todoProviderInstalled = false;
		}

		return todoProviderInstalled;
	}

}
