package org.evneria.android.icssync;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.CalendarContract;

import java.lang.reflect.Field;

import org.evneria.android.icssync.model.icssync.DBHelper;
import org.evneria.android.todo.model.TodoConstants;
import org.evneria.android.todo.model.TodoListConstants;
import org.evneria.android.todo.provider.TodoProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.android.providers.calendar.CalendarProvider;

/**
 * Puts the host parts the app talks to into the Robolectric environment: the calendar provider
 * stand-in and, when asked, the todo app's providers with its package installed. It also drops the
 * app's process-wide DBHelper, which Robolectric would otherwise carry into the next test, so that
 * the app opens a fresh database, and has the JVM trust the https feed servers' certificate. Used
 * by the tests (first thing in @Before) and by the start.
 */
public final class HostStandIns {

	private HostStandIns() {
	}

	public static void install(boolean withTodoApp) {
		Robolectric.buildContentProvider(CalendarProvider.class).create(CalendarContract.AUTHORITY);
		if (withTodoApp) {
			Robolectric.buildContentProvider(TodoProvider.class).create(TodoListConstants.AUTHORITY + ";" + TodoConstants.AUTHORITY);
			PackageInfo packageInfo = new PackageInfo();
			packageInfo.packageName = TodoConstants.TODOPROVIDER_PACKAGE;
			packageInfo.applicationInfo = new ApplicationInfo();
			packageInfo.applicationInfo.packageName = TodoConstants.TODOPROVIDER_PACKAGE;
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
		}
		try {
			FeedHttpServer.trustedKey();
			Field instance = DBHelper.class.getDeclaredField("_instance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
