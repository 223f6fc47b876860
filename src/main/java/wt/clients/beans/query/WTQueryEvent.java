package wt.clients.beans.query;

import java.util.EventObject;

public class WTQueryEvent extends EventObject {

	private final String type;
	private final String command;

	public WTQueryEvent(Object source, String type, String command) {
		super(source);
		this.type = type;
		this.command = command;
	}

	public String getType() {
		return type;
	}

	public String getCommand() {
		return command;
	}
}
