package org.evneria.android.icssync;

import net.fortuna.ical4j.model.component.VToDo;

import org.evneria.android.icssync.model.icssync.SyncEntry;
import org.evneria.android.todo.model.Todo;

class DeferredLocalToRemoteTodoSync {

	final Syncer syncer;
	final VToDo vTodo;
	final Todo todo;
	final SyncEntry syncEntry;

	public DeferredLocalToRemoteTodoSync(Syncer syncer, VToDo vTodo, Todo todo, SyncEntry syncEntry) {
		this.syncer = syncer;
		this.vTodo = vTodo;
		this.todo = todo;
		this.syncEntry = syncEntry;
	}

}
