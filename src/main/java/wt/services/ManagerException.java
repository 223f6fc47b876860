package wt.services;

import wt.util.WTException;

public class ManagerException extends WTException
{
	static final long serialVersionUID = 1;

	private transient Manager manager;

	public ManagerException(String msg) {
		super(msg);
	}

	public ManagerException(Manager manager, String msg) {
		super(msg);
		this.manager = manager;
	}

	public ManagerException(Manager manager, String resourceBundle, String messageKey, Object[] textInserts) {
		super(resourceBundle, messageKey, textInserts);
		this.manager = manager;
	}

	public ManagerException(Manager manager, Throwable nestedThrowable) {
		super(nestedThrowable);
		this.manager = manager;
	}

	public ManagerException(Manager manager, Throwable nestedThrowable, String msg) {
		super(nestedThrowable, msg);
		this.manager = manager;
	}

	public Manager getManager() {
		return manager;
	}
}
