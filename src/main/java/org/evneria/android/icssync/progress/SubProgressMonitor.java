package org.evneria.android.icssync.progress;

/**
 * Calling beginSubTask() on this instance does not result in a separate task.
 * 
 * So basically this monitor does just nothing else but managing one 'subTask-mode' of the assigned {@link ProgressMonitor}.
 * It needs to know (through the integer param of {@link #beginTask(String, int)} how much work the current task is.
 *
 */
public class SubProgressMonitor 
implements ProgressMonitor
{
	/**
	 * Maps this monitor's own work units onto totalWorkInParent units of the parent's current
	 * task.
	 */
	private ProgressMonitor parentMonitor;
	private int totalWorkInParent;
	
	private int totalWork;
	
	/**
	 * filled/updated with work-steps in every call of {@link #worked(int)}
	 * from which then {@link #getPercentageDone()} can directly be calculated
	 */
	private double currentWork;
	private int lastReportedWork;

	/**
	 * without this, we do not know how to convert the rather big (in most cases) totalWork to details of 
	 * parents not as big totalWork. 
	 */
	private double stepWork;
	
	private boolean subTaskCreated = false;
	private boolean subTaskDone = false;

	public SubProgressMonitor(ProgressMonitor parentMonitor, int totalWorkInParent) {
		this.parentMonitor = parentMonitor;
		this.totalWorkInParent = totalWorkInParent;
	}
	@Override
	public void debug(String message) {
		parentMonitor.debug(message);
	}
	@Override
	public void debug(String message, Throwable throwable) {
		parentMonitor.debug(message, throwable);
	}
	@Override
	public void info(String message) {
		parentMonitor.info(message);
	}
	@Override
	public void info(String message, Throwable throwable) {
		parentMonitor.info(message, throwable);
	}
	@Override
	public void warn(String message) {
		parentMonitor.warn(message);
	}
	@Override
	public void warn(String message, Throwable throwable) {
		parentMonitor.warn(message, throwable);
	}
	@Override
	public void error(String message) {
		parentMonitor.error(message);
	}
	@Override
	public void error(String message, Throwable throwable) {
		parentMonitor.error(message, throwable);
	}

	/**
	 * no task is created or started, just infos are projected to the monitor of the P.M.
	 * 
	 * totalWorkSteps should not be 0, for detailling purposes. If this monitor is asked for details, it relies on the correctness 
	 * of the given <code>totalWorkSteps</code>. 
	 * 
	 * @see {@link AbstractProgressMonitor#beginTask(String, int)}
	 * @param name
	 * @param totalWorkSteps
	 */
	@Override
	public void beginTask(String name, int totalWorkSteps) {
		// Names go into the parent's description, leaving the parent's task name untouched.
		parentMonitor.setTaskDescription(name);
		// Only the first beginTask sets the scale; later calls just change the parent's
		// description.
		if (!subTaskCreated) {
			totalWork = totalWorkSteps;
			// Example: totalWorkInParent 10 and totalWorkSteps 200 give stepWork 0.05, so 20 own
			// steps make one parent step. totalWorkSteps 0 gives an infinite stepWork.
			stepWork = (double) totalWorkInParent / (double) totalWork;
			subTaskCreated = true;
		}
	}

	@Override
	public void setTaskName(String name) {
		parentMonitor.setTaskDescription(name);
	}
	@Override
	public String getTaskName() {
		return parentMonitor.getTaskName();
	}

	@Override
	public void setTaskDescription(String name) {
		parentMonitor.setTaskDescription(name);
	}

	@Override
	public String getTaskDescription() {
		return parentMonitor.getTaskDescription();
	}

	/**
	 * adds the number of work-steps, calculates how many worked() of the parent to call (along with those onWork()-calls)
	 */
	@Override
	public void worked(int work) {
		// Accumulated as a double in parent units, so fractions of a parent step are not lost
		// between calls.
		currentWork += stepWork * work;
		// Only whole parent steps are forwarded. lastReportedWork counts what the parent already
		// got, so the remainder carries over to later calls.
		int newWork = (int)Math.floor(currentWork - (double)lastReportedWork);
		if (newWork > 0) {
			lastReportedWork += newWork;
			parentMonitor.worked(newWork);
		}
	}

	/**
	 * @return the percentage of work done so far - of ONLY this task (not of the whole ProgressMonitor)!
	 * Delegating the percentage to the parentMonitor would make no sense
	 */
	@Override
	public int getPercentageDone() {
		return (int) ((currentWork / (double) totalWorkInParent) * 100d);
	}
	
	/**
	 * hands the parent the work not yet reported to it, in case the task has not been finished
	 */
	@Override
	public void taskDone() {
		if (subTaskCreated && !subTaskDone) {
			currentWork = totalWorkInParent;
			parentMonitor.worked(totalWorkInParent - lastReportedWork);
			lastReportedWork = totalWorkInParent;
		}
	}

	/**
	 * hands the parent the work not yet reported to it, in case the task has not been finished
	 * 
	 * @see {@link AbstractProgressMonitor#done()}
	 */
	@Override
	public void done() {
		if (subTaskCreated) {
			currentWork = totalWorkInParent;
			parentMonitor.worked(totalWorkInParent - lastReportedWork);
			lastReportedWork = totalWorkInParent;
		}
	}
}
