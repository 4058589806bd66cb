package org.evneria.android.icssync.progress;

/**
 * Contract for logging plus nested progress reporting. beginTask and taskDone are meant to be
 * paired, and done() ends all tasks.
 */
public interface ProgressMonitor  
{
	public void debug(String message);
	public void debug(String message, Throwable throwable);
	public void info(String message);
	public void info(String message, Throwable throwable);
	public void warn(String message);
	public void warn(String message, Throwable throwable);
	public void error(String message);
	public void error(String message, Throwable throwable);
	
	/**
	 * starts a new task; use {@link #setTaskName(String)} for this monitor to publish 
	 * this name and description!
	 * 
	 * @param name a nice title (or <code>null</code>)
	 * @param totalWork the maximum, which will will be subdivided in the following {@link #worked(int)} calls.
	 */
	public void beginTask(String name, int totalWork);
	
	/**
	 * Sets the name of the current task
	 * @param name the new title
	 */
	public void setTaskName(String name);
	/**
	 * May be null, as in AbstractProgressMonitor when no task is active.
	 */
	public String getTaskName();
	
	/**
	 * Sets a description of the current task
	 * 
	 * @param name
	 */
	public void setTaskDescription(String name);
	public String getTaskDescription();
	
	/**
	 * increases the progress by the given amount of work
	 * 
	 * @param work the value (within the totalWork frame) which was already done
	 */
	public void worked(int work);
	/**
	 * Refers to the current task only, not to the whole run.
	 */
	public int getPercentageDone();
	
	/**
	 * notifies the implementing class that a task was successfull completed
	 */
	public void taskDone();
	
	/**
	 * notifies the implementing class that all tasks (or this beginTasks->done-block?) are done
	 */
	public void done();
}
