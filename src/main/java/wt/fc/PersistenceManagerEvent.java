package wt.fc;

import wt.events.KeyedEvent;
import wt.fc.collections.WTCollection;

public class PersistenceManagerEvent extends KeyedEvent implements java.io.Serializable
{
	static final long serialVersionUID = 1;

	public static final String PRE_STORE = "PRE_STORE";
	public static final String POST_STORE = "POST_STORE";
	public static final String PRE_MODIFY = "PRE_MODIFY";
	public static final String POST_MODIFY = "POST_MODIFY";
	public static final String PRE_DELETE = "PRE_DELETE";
	public static final String POST_DELETE = "POST_DELETE";
	public static final String PRE_REMOVE = "PRE_REMOVE";
	public static final String PRE_INSERT = "PRE_INSERT";
	public static final String INSERT = "INSERT";
	public static final String UPDATE = "UPDATE";
	public static final String REMOVE = "REMOVE";
	public static final String PREPARE_FOR_MODIFICATION = "PREPARE_FOR_MODIFICATION";
	public static final String INFLATE_RESULT = "INFLATE_RESULT";
	public static final String COPY_LINK = "COPY_LINK";
	public static final String CLEANUP_LINK = "CLEANUP_LINK";

	private String[] displayAttributes;
	private Link associatedLink;

	public PersistenceManagerEvent(String eventType, Object eventTarget)
	{
		super(eventType, eventTarget);
	}

	public PersistenceManagerEvent(String eventType, Object eventTarget, Link associatedLink)
	{
		super(eventType, eventTarget);
		this.associatedLink = associatedLink;
	}

	public PersistenceManagerEvent(String eventType, QueryResult result, String[] displayAttributes)
	{
		super(eventType, result);
		this.displayAttributes = displayAttributes;
	}

	public QueryResult getQueryResult()
	{
		Object target = getEventTarget();
		return (target instanceof QueryResult) ? (QueryResult) target : null;
	}

	public String[] getDisplayAttributes()
	{
		return displayAttributes;
	}

	public Link getAssociatedLink()
	{
		return associatedLink;
	}

	public static String generateEventKey(String eventType)
	{
		return KeyedEvent.generateEventKey(PersistenceManagerEvent.class.getName(), eventType);
	}

	public Persistable getTarget()
	{
		return (Persistable) getEventTarget();
	}

	public WTCollection getTargetCollection()
	{
		Object target = getEventTarget();
		return (target instanceof WTCollection) ? (WTCollection) target : null;
	}
}
