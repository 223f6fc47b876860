package wt.fv;

import java.io.Serializable;

import wt.events.KeyedEvent;

public class RevaultingEvent extends KeyedEvent {

	static final long serialVersionUID = 1;

	private final Serializable[] arguments;
	private final RevaultingSession session;

	public RevaultingEvent(Object target, String eventType, Serializable[] arguments, RevaultingSession session) {
		super(eventType, target);
		this.arguments = arguments;
		this.session = session;
	}

	public static RevaultingEvent newRevaultingEvent(Object target, String eventType, Serializable[] arguments, RevaultingSession session) {
		return new RevaultingEvent(target, eventType, arguments, session);
	}

	public Serializable[] getArguments() {
		return arguments;
	}

	public RevaultingSession getSession() {
		return session;
	}
}
