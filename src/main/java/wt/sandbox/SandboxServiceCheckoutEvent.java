package wt.sandbox;

import java.io.Serializable;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;

public class SandboxServiceCheckoutEvent extends SandboxServiceMultiEvent
    implements Serializable
{

    public SandboxServiceCheckoutEvent(String eventName, WTValuedMap originalToWorkingCopyMap)
    {
        super(eventName, PRE_SB_CHECKOUT_EVENT.equals(eventName) ? ((WTCollection) originalToWorkingCopyMap.wtKeySet()) : originalToWorkingCopyMap.wtValues());
        this.originalToWorkingCopyMap = originalToWorkingCopyMap;
    }

    public WTValuedMap getOriginalToWorkingCopyMap()
    {
        return originalToWorkingCopyMap;
    }

    public WTSet getOriginalCopies()
    {
        return originalToWorkingCopyMap.wtKeySet();
    }

    public WTCollection getWorkingCopies()
    {
        return originalToWorkingCopyMap.wtValues();
    }

    public static String generateEventKey(String anEventName)
    {
        return generateEventKey(CLASSNAME, anEventName);
    }

    private static final String CLASSNAME = SandboxServiceCheckoutEvent.class.getName();
    public static final String PRE_SB_CHECKOUT_EVENT = "PRE_SB_CHECKOUT_EVENT";
    public static final String POST_SB_CHECKOUT_EVENT = "POST_SB_CHECKOUT_EVENT";
    private WTValuedMap originalToWorkingCopyMap;
}
