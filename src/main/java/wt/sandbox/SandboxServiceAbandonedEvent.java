package wt.sandbox;

import java.io.Serializable;

import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.services.ManagerServiceFactory;
import wt.util.WTException;

public class SandboxServiceAbandonedEvent extends SandboxServiceMultiEvent
    implements Serializable
{

    private SandboxServiceAbandonedEvent(String eventName, WTCollection abandonedObjects)
    {
        super(eventName, abandonedObjects);
    }

    public static String generateEventKey(String anEventName)
    {
        return generateEventKey(CLASSNAME, anEventName);
    }

    static void firePreAbandonObjectEvent(WTCollection targets)
        throws WTException
    {
        fireAbandonedEvent(PRE_SB_ABANDONED_EVENT, targets);
    }

    static void firePostAbandonObjectEvent(WTCollection targets)
        throws WTException
    {
        fireAbandonedEvent(POST_SB_ABANDONED_EVENT, targets);
    }

    private static void fireAbandonedEvent(String eventName, WTCollection targets)
        throws WTException
    {
        SandboxServiceAbandonedEvent serviceEvent = new SandboxServiceAbandonedEvent(eventName, CollectionsHelper.unmodifiableWTCollection(targets));
        ManagerServiceFactory.getDefault().dispatchVetoableMultiObjectEvent(serviceEvent, serviceEvent.getEventKey());
    }

    private static final String CLASSNAME = SandboxServiceAbandonedEvent.class.getName();
    public static final String PRE_SB_ABANDONED_EVENT = "PRE_SB_ABANDONED_EVENT";
    public static final String POST_SB_ABANDONED_EVENT = "POST_SB_ABANDONED_EVENT";
}
