/*
 * Sends every log message to Android's log under one tag, and logs a one-line summary of the
 * current task whenever the base monitor reports a change of name, description or percentage. All
 * three update hooks ignore their argument and call writeTaskInfo, which reads the current state
 * back from the task stack through the getters.
 */
package org.evneria.android.icssync.progress;

import android.util.Log;

public class LogProgressMonitor 
extends AbstractProgressMonitor 
{
	private final String tag;
	
	public LogProgressMonitor(String tag)
	{
		// A null tag falls back to "LogProgressMonitor".
		this.tag = tag == null ? LogProgressMonitor.class.getSimpleName() : tag;
	}
	@Override
	public void debug(String message) {
		// The base methods are empty, so the Log call below does the actual work.
		super.debug(message);
		Log.d(tag, message);
	}
	
	@Override
	public void debug(String message, Throwable throwable) {
		super.debug(message, throwable);
		Log.d(tag, message, throwable);
	}
	
	@Override
	public void info(String message) {
		super.info(message);
		Log.i(tag, message);
	}
	
	@Override
	public void info(String message, Throwable throwable) {
		super.info(message, throwable);
		Log.i(tag, message, throwable);
	}
	
	@Override
	public void warn(String message) {
		super.warn(message);
		Log.w(tag, message);
	}
	
	@Override
	public void warn(String message, Throwable throwable) {
		super.warn(message, throwable);
		Log.w(tag, message, throwable);
	}
	
	@Override
	public void error(String message) {
		super.error(message);
		Log.e(tag, message);
	}
	
	@Override
	public void error(String message, Throwable throwable) {
		super.error(message, throwable);
		Log.e(tag, message, throwable);
	}
	
	@Override
	protected void updateTaskDescription(String description) {
		writeTaskInfo();
	}
	
	@Override
	protected void updateTaskName(String name) {
		writeTaskInfo();
	}
	
	@Override
	protected void updatePercentageDone(int percent) {
		writeTaskInfo();
	}
	
	private void writeTaskInfo()
	{
		// After done() the stack is empty, so the getters give null, null and 0 and nothing is
		// logged.
		if (getTaskName() != null || getTaskDescription() != null || getPercentageDone() > 0) {
			// An unset description prints as "null", e.g. "Task: Import (null) 40%".
			Log.i(tag, "Task: " + getTaskName() + " (" + getTaskDescription() + ") " + getPercentageDone() + "%");
		}
	}
}
