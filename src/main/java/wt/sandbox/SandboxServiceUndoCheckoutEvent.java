package wt.sandbox;

import java.io.Serializable;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTValuedMap;

public class SandboxServiceUndoCheckoutEvent extends SandboxServiceMultiEvent
    implements Serializable
{

    public SandboxServiceUndoCheckoutEvent(String eventName, WTValuedMap workingToOriginalCopyMap)
    {
        super(eventName, PRE_SB_UNDO_CHECKOUT_EVENT.equals(eventName) ? ((WTCollection) workingToOriginalCopyMap.wtKeySet()) : workingToOriginalCopyMap.wtValues());
        this.workingToOriginalCopyMap = workingToOriginalCopyMap;
    }

    public WTValuedMap getWorkingToOriginalCopyMap()
    {
        return workingToOriginalCopyMap;
    }

    public WTCollection getOriginalCopies()
    {
        return workingToOriginalCopyMap.wtValues();
    }

    public static String generateEventKey(String anEventName)
    {
        return generateEventKey(CLASSNAME, anEventName);
    }

    private static final String CLASSNAME = SandboxServiceUndoCheckoutEvent.class.getName();
    public static final String PRE_SB_UNDO_CHECKOUT_EVENT = "PRE_SB_UNDO_CHECKOUT_EVENT";
    public static final String POST_SB_UNDO_CHECKOUT_EVENT = "POST_SB_UNDO_CHECKOUT_EVENT";
    private WTValuedMap workingToOriginalCopyMap;
}
