package wt.fv.master;

import java.io.Serializable;

import wt.fv.RevaultingEvent;
import wt.fv.RevaultingSession;

public class RemoteContentUploadEvent extends RevaultingEvent {

	static final long serialVersionUID = 1;

	public static final String REMOTE_CONTENT_UPLOAD = "REMOTE_CONTENT_UPLOAD";

	public RemoteContentUploadEvent(Object target, String eventType, Serializable[] arguments, RevaultingSession session) {
		super(target, eventType != null ? eventType : REMOTE_CONTENT_UPLOAD, arguments, session);
	}

	public static RemoteContentUploadEvent newRemoteContentUploadEvent(Object target, String eventType, Serializable[] arguments,
			RevaultingSession session) {
		return new RemoteContentUploadEvent(target, eventType, arguments, session);
	}
}
