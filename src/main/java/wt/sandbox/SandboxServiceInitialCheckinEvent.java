/*
 * Event for a sandbox initial checkin, targeting the values of the working-copy-to-initial-checkin
 * map. fireInitialCheckinEvent wraps both maps as unmodifiable views and dispatches a vetoable
 * multi-object event through the calling ManagerService. When the map is null, no event is
 * created.
 */
package wt.sandbox;

import java.io.Serializable;

import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedMap;
import wt.services.ManagerService;
import wt.util.WTException;

public class SandboxServiceInitialCheckinEvent extends SandboxServiceMultiEvent
    implements Serializable
{

    public WTValuedMap getWorkingCopyToInitialCheckinMap()
    {
        return workingCopyToInitialCheckinMap;
    }

    public WTKeyedMap getInitialCheckinWorkingCopyToDataMap()
    {
        return initialCheckinWorkingCopyToDataMap;
    }

    public static String generateEventKey(String anEventName)
    {
        return generateEventKey(CLASSNAME, anEventName);
    }

    private SandboxServiceInitialCheckinEvent(WTValuedMap workingCopyToInitialCheckinMap, WTKeyedMap initialCheckinWorkingCopyToDataMap)
    {
        // The target is the collection of initial checkin copies, so the map must be non-null
        // here.
        super("SB_INITIAL_CHECKIN_EVENT", workingCopyToInitialCheckinMap.values());
        this.workingCopyToInitialCheckinMap = workingCopyToInitialCheckinMap;
        this.initialCheckinWorkingCopyToDataMap = initialCheckinWorkingCopyToDataMap;
    }

    static void fireInitialCheckinEvent(ManagerService msCaller, WTValuedMap workingCopyToInitialCheckinMap, WTKeyedMap initialCheckinWorkingCopyToDataMap)
        throws WTException
    {
        if(workingCopyToInitialCheckinMap != null)
            workingCopyToInitialCheckinMap = CollectionsHelper.unmodifiableWTValuedMap(workingCopyToInitialCheckinMap);
        if(initialCheckinWorkingCopyToDataMap != null)
            initialCheckinWorkingCopyToDataMap = CollectionsHelper.unmodifiableWTKeyedMap(initialCheckinWorkingCopyToDataMap);
        // Guards the constructor, which would fail on a null map; a null data map alone still lets
        // the event fire.
        if(workingCopyToInitialCheckinMap != null)
        {
            SandboxServiceInitialCheckinEvent serviceEvent = new SandboxServiceInitialCheckinEvent(workingCopyToInitialCheckinMap, initialCheckinWorkingCopyToDataMap);
            msCaller.dispatchVetoableMultiObjectEvent(serviceEvent, serviceEvent.getEventKey());
        }
    }

    private static final String RESOURCE = "wt.sandbox.sandboxResource";
    private static final String CLASSNAME = SandboxServiceInitialCheckinEvent.class.getName();
    public static final String SB_INITIAL_CHECKIN_EVENT = "SB_INITIAL_CHECKIN_EVENT";
    private WTValuedMap workingCopyToInitialCheckinMap;
    private WTKeyedMap initialCheckinWorkingCopyToDataMap;
}
