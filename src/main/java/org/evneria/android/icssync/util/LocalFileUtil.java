package org.evneria.android.icssync.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;

import org.evneria.android.icssync.Constants;
import org.evneria.android.icssync.model.icssync.PreferencesDBAdapter;
import org.evneria.android.icssync.model.icssync.SyncFeed;
import org.evneria.android.icssync.progress.ProgressMonitor;

/**
 * Util class for all things local file.
 *
 */
public class LocalFileUtil
{
	private static final String TAG = "LocalFileUtil";


	/**
	 * Get the local ics file.
	 *
	 * @param monitor the {@link ProgressMonitor}
	 * @param context the {@link Context}
	 * @param feed the active feed.
	 * @return the parsed {@link Calendar}.
	 */
	public static Calendar getLocalFileIcs(final ProgressMonitor monitor, final Context context, final SyncFeed feed)
	{
		monitor.beginTask("getLocalFileIcs: getting and converting ics file", 6);
		performVAlarmFixLocalFile(monitor, context, feed);

		Calendar calendar;
		FileReader reader = null;
		try
		{
			final CalendarBuilder builder = new CalendarBuilder();
			final File file = new File(feed.getUrl());
			if (file.isFile())
				reader = new FileReader(file);
			else
				throw new FileNotFoundException("There was no file found for the path '" + feed.getUrl() + "'!");

			Log.v(TAG, "getLocalFileIcs: file was found, encoding is '" + reader.getEncoding() + "'");


			calendar = builder.build(new CalCorrectionReader(reader));
		}
		catch (FileNotFoundException e)
		{
			feed.setLastSyncStatus((feed.getLastSyncStatus() != null ? feed.getLastSyncStatus() : "").concat("get:50"));
			throw new RuntimeException(e);
		}
		catch (Exception e)
		{
			feed.setLastSyncStatus((feed.getLastSyncStatus() != null ? feed.getLastSyncStatus() : "").concat("get:20"));
			throw new RuntimeException(e);
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (IOException e)
				{
					throw new RuntimeException("Could not close reader!", e);
				}
			}
		}

		monitor.done();
		return calendar;
	}

	/**
	 * Perform the first time VAlarm fix for a local file.
	 *
	 * @param monitor the {@link ProgressMonitor}
	 * @param context the {@link Context}
	 * @param feed the active feed.
	 */
	private static void performVAlarmFixLocalFile(final ProgressMonitor monitor, final Context context, final SyncFeed feed)
	{
		if (PreferencesDBAdapter.isVAlarmFixPerformed(context, feed))
		{
			monitor.done();
			return;
		}

		if (feed.isReadOnly())
		{
			monitor.done();
			return;
		}

		try
		{
			final ByteArrayOutputStream buf = new ByteArrayOutputStream();
			try
			{
				final File file = new File(feed.getUrl());
				if (file.isFile())
				{
					final FileInputStream fis = new FileInputStream(file);
					try
					{
						new VAlarmFix().fixInvalidVAlarms(fis, buf, Charset.defaultCharset().name());
					}
					finally
					{
						fis.close();
					}
				}
				else
					throw new FileNotFoundException("There was no file found for the path '" + feed.getUrl() + "'!");

				storeLocalFileIcs(feed, buf);
				PreferencesDBAdapter.setVAlarmFixPerformed(context, feed, true);
			}
			catch (FileNotFoundException e)
			{
				feed.setLastSyncStatus((feed.getLastSyncStatus() != null ? feed.getLastSyncStatus() : "").concat("get:50"));
				throw new RuntimeException(e);
			}
			catch (Exception e)
			{
				feed.setLastSyncStatus((feed.getLastSyncStatus() != null ? feed.getLastSyncStatus() : "").concat("get:20"));
				throw new RuntimeException(e);
			}
		}
		finally
		{
			monitor.done();
		}
	}

	/**
	 * Put the ics data into the given local file {@link SyncFeed}.
	 *
	 * @param feed the active feed.
	 * @param buf the data to put in the ics file.
	 */
	public static void storeLocalFileIcs(final SyncFeed feed, final ByteArrayOutputStream buf)
	{
		Log.v(TAG, "storeLocalFileIcs: starting...");
		if (!feed.isReadOnly())
		{
			OutputStream os = null;
			try
			{
				final File file = new File(feed.getUrl());
				if (file.isFile())
					os = new FileOutputStream(file, false);
				else
					throw new IllegalStateException("File must already exist, as it must been read before!");

				buf.writeTo(os);
			}
			catch (FileNotFoundException e)
			{
				feed.setLastSyncStatus((feed.getLastSyncStatus() != null ? feed.getLastSyncStatus() : "").concat("get:50"));
				throw new RuntimeException(e);
			}
			catch (Exception e)
			{
				feed.setLastSyncStatus("put:52");
				throw new RuntimeException(e);
			}
			finally
			{
				try
				{
					buf.close();
					if (os != null)
						os.close();
				}
				catch (IOException e)
				{
					throw new RuntimeException("Could not close outputstream!", e);
				}
			}
			Log.v(TAG, "storeLocalFileIcs: finished!");
		}
	}

	/**
	 * Parse the given {@link Intent} and extract the path of its "file" uri.
	 *
	 * @param intent the {@link Intent} to look the uri in.
	 * @return the file path if the {@link Intent} contained a "file" uri of type text/calendar, <code>null</code> otherwise.
	 */
	public static CharSequence getFileUriFromIntent(final Intent intent)
	{
		return intent != null && intent.getDataString() != null && Constants.MIMETYPE_TEXT_CALENDAR.equals(intent.getType()) && intent.getDataString().startsWith("file://") ?
						intent.getData().getPath() : null;
	}
}
