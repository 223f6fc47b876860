/*
 * Carries sandbox checkin data to listeners as vetoable multi-object events. firePreCheckinEvent
 * passes the working copies, their data map and the working-to-original map. firePostCheckinEvent
 * also passes the working-to-checked-in map and the deprecated copies. fireCheckinEvent wraps each
 * non-null argument as an unmodifiable view and derives an original-to-checked-in map. It then
 * builds the event and dispatches it through the calling ManagerService under the event's key. The
 * getters return these views, or null for anything not supplied.
 */
package wt.sandbox;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.services.ManagerService;
import wt.util.WTException;

public class SandboxServiceCheckinEvent extends SandboxServiceMultiEvent
    implements Serializable
{

    public WTSet getWorkingCopies()
    {
        return workingCopies;
    }

    public WTKeyedMap getInitialCheckinWorkingCopyToDataMap()
    {
        return initialCheckinWorkingCopyToDataMap;
    }

    public WTValuedMap getWorkingCopyToOriginalCopyMap()
    {
        return workingCopyToOriginalCopyMap;
    }

    public WTValuedMap getWorkingCopyToCheckedInCopyMap()
    {
        return workingCopyToCheckedInCopyMap;
    }

    public WTValuedMap getOriginalCopyToCheckedInCopyMap()
    {
        return originalCopyToCheckedInCopyMap;
    }

    public WTSet getDeprecatedCopies()
    {
        return deprecatedCopies;
    }

    /**
     * Builds the key from this class's name and the given event name, which is what
     * fireCheckinEvent dispatches under.
     */
    public static String generateEventKey(String anEventName)
    {
        return generateEventKey(CLASSNAME, anEventName);
    }

    private SandboxServiceCheckinEvent(String eventName, WTSet workingCopies, WTKeyedMap initialCheckinWorkingCopyToDataMap, WTValuedMap workingCopyToOriginalCopyMap, WTValuedMap workingCopyToCheckedInCopyMap, 
            WTValuedMap originalCopyToCheckedInCopyMap, WTSet deprecatedCopies)
    {
        // the pre-checkin event targets the working copies, the post-checkin event the checked-in copies
        super(eventName, "PRE_SB_CHECKIN_EVENT".equals(eventName) ? ((WTCollection) (workingCopies)) : ((WTCollection) (workingCopyToCheckedInCopyMap.values())));
        this.workingCopies = workingCopies;
        this.initialCheckinWorkingCopyToDataMap = initialCheckinWorkingCopyToDataMap;
        this.workingCopyToOriginalCopyMap = workingCopyToOriginalCopyMap;
        this.workingCopyToCheckedInCopyMap = workingCopyToCheckedInCopyMap;
        this.originalCopyToCheckedInCopyMap = originalCopyToCheckedInCopyMap;
        this.deprecatedCopies = deprecatedCopies;
    }

    static void firePreCheckinEvent(ManagerService msCaller, WTSet workingCopies, WTKeyedMap initialCheckinWorkingCopyToDataMap, WTValuedMap workingCopyToOriginalCopyMap)
        throws WTException
    {
        // The pre-checkin event passes null for the checked-in map and the deprecated copies, so
        // its derived original-to-checked-in map stays null.
        fireCheckinEvent(msCaller, "PRE_SB_CHECKIN_EVENT", workingCopies, initialCheckinWorkingCopyToDataMap, workingCopyToOriginalCopyMap, null, null);
    }

    static void firePostCheckinEvent(ManagerService msCaller, WTSet workingCopies, WTKeyedMap initialCheckinWorkingCopyToDataMap, WTValuedMap workingCopyToOriginalCopyMap, WTValuedMap workingCopyToCheckedInCopyMap, 
            WTSet deprecatedCopies)
        throws WTException
    {
        fireCheckinEvent(msCaller, "POST_SB_CHECKIN_EVENT", workingCopies, initialCheckinWorkingCopyToDataMap, workingCopyToOriginalCopyMap, workingCopyToCheckedInCopyMap, deprecatedCopies);
    }

    private static void fireCheckinEvent(ManagerService msCaller, String eventName, WTSet workingCopies, WTKeyedMap initialCheckinWorkingCopyToDataMap, WTValuedMap workingCopyToOriginalCopyMap, 
            WTValuedMap workingCopyToCheckedInCopyMap, WTSet deprecatedCopies)
        throws WTException
    {
        // Stays null unless both the original map and the checked-in map are supplied.
        WTValuedMap originalCopyToCheckedInCopyMap = null;
        if(workingCopies != null)
            workingCopies = CollectionsHelper.unmodifiableWTSet(workingCopies);
        if(initialCheckinWorkingCopyToDataMap != null)
            initialCheckinWorkingCopyToDataMap = CollectionsHelper.unmodifiableWTKeyedMap(initialCheckinWorkingCopyToDataMap);
        if(workingCopyToOriginalCopyMap != null)
            workingCopyToOriginalCopyMap = CollectionsHelper.unmodifiableWTValuedMap(workingCopyToOriginalCopyMap);
        if(workingCopyToCheckedInCopyMap != null)
        {
            workingCopyToCheckedInCopyMap = CollectionsHelper.unmodifiableWTValuedMap(workingCopyToCheckedInCopyMap);
            if(workingCopyToOriginalCopyMap != null)
            {
                // join both maps on the working copy: original copy -> checked-in copy
                WTValuedHashMap temp = new WTValuedHashMap(workingCopyToOriginalCopyMap.size(), workingCopyToOriginalCopyMap.getValueMask(), workingCopyToCheckedInCopyMap.getValueMask());
                Map.Entry entry;
                WTReference wc;
                WTReference oc;
                WTReference crc;
                // For each working copy W with original O, the checked-in copy C is looked up by W
                // and O maps to C. For example, W1 to O1 and W1 to C1 give O1 to C1. The map is
                // sized from the original map and takes its value masks from the two source maps.
                for(Iterator iter = workingCopyToOriginalCopyMap.entrySet().iterator(); iter.hasNext(); temp.put(oc, crc))
                {
                    entry = (Map.Entry)iter.next();
                    wc = (WTReference)entry.getKey();
                    oc = (WTReference)entry.getValue();
                    crc = (WTReference)workingCopyToCheckedInCopyMap.get(wc);
                }

                originalCopyToCheckedInCopyMap = CollectionsHelper.unmodifiableWTValuedMap(temp);
            }
        }
        if(deprecatedCopies != null)
            deprecatedCopies = CollectionsHelper.unmodifiableWTSet(deprecatedCopies);
        SandboxServiceCheckinEvent serviceEvent = new SandboxServiceCheckinEvent(eventName, workingCopies, initialCheckinWorkingCopyToDataMap, workingCopyToOriginalCopyMap, workingCopyToCheckedInCopyMap, 
                originalCopyToCheckedInCopyMap, deprecatedCopies);
        // Listeners receive the unmodifiable views built above, not the caller's collections.
        msCaller.dispatchVetoableMultiObjectEvent(serviceEvent, serviceEvent.getEventKey());
    }

    private static final String RESOURCE = "wt.sandbox.sandboxResource";
    private static final String CLASSNAME = SandboxServiceCheckinEvent.class.getName();
    /**
     * These literals are also written out in the constructor and in the fire methods, so the
     * values must stay in step.
     */
    public static final String PRE_SB_CHECKIN_EVENT = "PRE_SB_CHECKIN_EVENT";
    public static final String POST_SB_CHECKIN_EVENT = "POST_SB_CHECKIN_EVENT";
    private WTSet workingCopies;
    private WTKeyedMap initialCheckinWorkingCopyToDataMap;
    private WTValuedMap workingCopyToOriginalCopyMap;
    private WTValuedMap workingCopyToCheckedInCopyMap;
    private WTValuedMap originalCopyToCheckedInCopyMap;
    private WTSet deprecatedCopies;
}
