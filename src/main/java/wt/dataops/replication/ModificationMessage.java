package wt.dataops.replication;

import java.io.Serializable;

import wt.dataops.objectcol.CollectionCriteria;

/**
 * A change of the replication rule cache: the cache command (add, update, delete or one of their
 * rollbacks), the rule it applies to and the id of the event listener call that made it, so that
 * a rollback finds the history entry of the change.
 */
public class ModificationMessage implements Serializable {

	static final long serialVersionUID = 1;

	private final String message;
	private final CollectionCriteria arg;
	private final Integer eventListenerId;

	public ModificationMessage(String message, CollectionCriteria arg, Integer eventListenerId) {
		this.message = message;
		this.arg = arg;
		this.eventListenerId = eventListenerId;
	}

	public String getMessage() {
		return message;
	}

	public CollectionCriteria getArg() {
		return arg;
	}

	public int getEventListenerId() {
		return eventListenerId == null ? 0 : eventListenerId.intValue();
	}

	public String toString() {
		return message + " " + arg + " " + eventListenerId;
	}
}
