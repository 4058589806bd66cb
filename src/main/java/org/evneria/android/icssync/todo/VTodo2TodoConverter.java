package org.evneria.android.icssync.todo;

import net.fortuna.ical4j.model.property.Status;

/**
 * Todo status values: 0 = none, 1 = needs action, 2 = in process, 3 = cancelled, 4 = completed.
 */
public final class VTodo2TodoConverter {

	private VTodo2TodoConverter() { }

	public static int getStatusForVTodo(Status status)
	{
		int todoStatus;

		// Statuses are matched by their string value, not by identity; null gives 0, and any value
		// outside the four VTODO statuses throws.
		if (status == null)
			todoStatus = 0;
		else if (Status.VTODO_CANCELLED.getValue().equals(status.getValue()))
			todoStatus = 3;
		else if (Status.VTODO_COMPLETED.getValue().equals(status.getValue()))
			todoStatus = 4;
		else if (Status.VTODO_IN_PROCESS.getValue().equals(status.getValue()))
			todoStatus = 2;
		else if (Status.VTODO_NEEDS_ACTION.getValue().equals(status.getValue()))
			todoStatus = 1;
		else
			throw new IllegalArgumentException("Unknown status='" + status + "'.");

		return todoStatus;
	}

	public static Status getStatusForTodo(int todoStatus)
	{
		Status status;

		switch (todoStatus) {
			case 1:
				status = Status.VTODO_NEEDS_ACTION;
				break;

			case 2:
				status = Status.VTODO_IN_PROCESS;
				break;

			case 4:
				status = Status.VTODO_COMPLETED;
				break;

			case 3:
				status = Status.VTODO_CANCELLED;
				break;

			// 0 and every unknown code give null, so 0 and null round-trip through both methods.
			default:
				status = null;
		}

		return status;
	}
}
