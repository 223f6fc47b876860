package wt.iba.definition.service;

import wt.events.KeyedEvent;

public class IBADefinitionServiceEvent extends KeyedEvent {

	static final long serialVersionUID = 1;

	public static final String PRE_ATTRIBUTE_DEF_DELETED = "PRE_ATTRIBUTE_DEF_DELETED";

	public static final String POST_HIERARCHYID_CHANGE = "POST_HIERARCHYID_CHANGE";

	public IBADefinitionServiceEvent(String eventType, Object target) {
		super(eventType, target);
	}

	public Object getTarget() {
		return getEventTarget();
	}

	public static String generateEventKey(String eventType) {
		return generateEventKey(IBADefinitionServiceEvent.class.getName(), eventType);
	}
}
