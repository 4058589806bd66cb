package org.evneria.android.icssync.progress;

import java.util.EmptyStackException;
import java.util.Stack;

/**
 * Base monitor that keeps a stack of nested tasks. The log methods do nothing here; subclasses
 * react to changes of the top task through the update* hooks.
 */
public class AbstractProgressMonitor
implements ProgressMonitor
{
	/**
	 * Stack of the started tasks with their names, descriptions and work-steps; the current task is on top
	 */
	private Stack<TaskDescriptor> tasks;
	
	public AbstractProgressMonitor() {
		tasks = new Stack<TaskDescriptor>();
	}

	@Override
	public void debug(String message) { }

	@Override
	public void debug(String message, Throwable throwable) { }

	@Override
	public void info(String message) { }

	@Override
	public void info(String message, Throwable throwable) { }

	@Override
	public void warn(String message) { }

	@Override
	public void warn(String message, Throwable throwable) { }

	@Override
	public void error(String message) { }

	@Override
	public void error(String message, Throwable throwable) { }

	/**
	 * Sets the given task to be current and starts the work-calculation.
	 * The given name will be used to call {@link #updateTaskName(String)}!
	 * 
	 * @param name is optional. If you want to see anything of your task in the UI, most implementations will need this param!
	 * @param totalWork The maximum of work-steps of the current task.
	 */
	@Override
	public void beginTask(String name, int totalWork) {
		tasks.push(new TaskDescriptor(name, totalWork));
		// Goes through setTaskName so that the updateTaskName hook also fires for the new task.
		setTaskName(name);
	}
	
	@Override
	public void setTaskName(String name) {
		TaskDescriptor desc = peekTask();
		// With no task begun, the name is only passed to the hook and not stored, so getTaskName
		// still returns null.
		if (desc != null)
			desc.setTaskName(name);
		updateTaskName(name);
	}
	
	/**
	 * Do updates on views here, calling {@link #setTaskName(String)} of this instance do NOT have to be done, while
	 * this method will always be called on new beginTask.
	 * 
	 * @param name the new task name
	 */
	protected void updateTaskName(String name) { }

	@Override
	public void setTaskDescription(String name) {
		TaskDescriptor desc = peekTask();
		if (desc != null)
			desc.setTaskDescription(name);
		updateTaskDescription(name);
	}

	/**
	 * Do updates on views here, calling {@link #setTaskDescription(String)} of this instance do NOT have to be done!
	 * 
	 * @param description the new description of the current task
	 */
	protected void updateTaskDescription(String description) { }
	
	/**
	 * Tell this monitor, that work has been done.
	 * 
	 * @param work how many steps (of totalWork) has been completed
	 */
	@Override
	public void worked(int work) {
		TaskDescriptor desc = peekTask();
		
		if (desc != null) {
			// Work is not capped at totalWork, so the percentage can go past 100.
			desc.incCurrentWork(work);
			updatePercentageDone(desc.getPercentDone());
		}
	}
	
	/**
	 * Do updates on views here.
	 * 
	 * @param percent the percentage of work done of the current task
	 */
	protected void updatePercentageDone(int percent) { }

	@Override
	public void taskDone() {
		TaskDescriptor desc = popTask();
		
		if (desc != null) {
			// A finished task reports 100% before it is dropped, even if worked() fell short of
			// totalWork.
			desc.setCurrentWork(desc.getTotalWork());
			updatePercentageDone(desc.getPercentDone());
		}
		// The enclosing task, if any, is announced again so that views switch back to its name,
		// description and progress.
		TaskDescriptor active = peekTask();
		if (active != null) {
			// set the title, description and percentages of the new task-top
			updateTaskName(active.getTaskName());
			updateTaskDescription(active.getTaskDescription());
			updatePercentageDone(active.getPercentDone());
		}
	}
	
	@Override
	public void done() {
		// Drops every nested task, not only the top one. The hooks then get an empty name and 0.
		tasks.clear();
		updateTaskName("");
		updateTaskDescription("");
		updatePercentageDone(0);
	}

	@Override
	public String getTaskName() {
		TaskDescriptor desc = peekTask();
		return desc != null ? desc.getTaskName() : null;
	}
	
	@Override
	public String getTaskDescription() {
		TaskDescriptor desc = peekTask();
		return desc != null ? desc.getTaskDescription() : null;
	}

	@Override
	public int getPercentageDone() {
		TaskDescriptor desc = peekTask();
		return desc != null ? desc.getPercentDone() : 0;
	}
	
	/**
	 * An empty stack gives null instead of throwing, so unbalanced taskDone() calls are tolerated.
	 */
	private TaskDescriptor popTask() {
		TaskDescriptor desc = null;
		try {
			desc = tasks.pop();
		} catch (EmptyStackException e) { }
		return desc;
	}
	
	private TaskDescriptor peekTask() {
		TaskDescriptor desc = null;
		try {
			desc = tasks.peek();
		} catch (EmptyStackException e) { }
		return desc;
	}
	
	public static class TaskDescriptor 
	{
		String taskName;
		String taskDescription;
		
		int totalWork;
		int currentWork;
		
		public TaskDescriptor(String name, int totalWork) {
			this.taskName = name;
			this.totalWork = totalWork;
			currentWork = 0;
		}

		public String getTaskName() {
			return taskName;
		}
		public void setTaskName(String taskName) {
			this.taskName = taskName;
		}
		public String getTaskDescription() {
			return taskDescription;
		}
		public void setTaskDescription(String taskDescription) {
			this.taskDescription = taskDescription;
		}
		public int getTotalWork() {
			return totalWork;
		}

		public int getCurrentWork() {
			return currentWork;
		}
		public void setCurrentWork(int currentWork) {
			this.currentWork = currentWork;
		}
		
		public void incCurrentWork(int work) {
			this.currentWork += work;
		}
		
		/**
		 * 
		 * @return the percentage of work so far done (normally a value between 0 and 100)
		 */
		public int getPercentDone() {
			// Example: 3 of 8 steps gives 37 (truncated). With totalWork 0, no work gives 0 (NaN
			// casts to 0), and any positive work gives Integer.MAX_VALUE.
			return (int) (((double) currentWork / (double) totalWork) * 100);
		}
	}
}
