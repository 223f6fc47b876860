/*
 * For events whose key equals the organization services PRE_DISABLE key, picks out the profile
 * groups in the event's target collection. Each one is mapped to a BACDeleteInfo holding that
 * group's container reference. Any other event key, or a null or empty target, yields an empty
 * map. Every call builds a new map.
 */
package wt.org.bac;

import com.ptc.windchill.bac.BACDeleteInfo;
import com.ptc.windchill.bac.delegates.BACDeleteTrackingDelegate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.events.KeyedEvent;
import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.org.OrganizationServicesEvent;
import wt.org.WTGroup;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * Listen for the pre-disable profile group event and facilite the backup of these profile groups
 * before they are disabled.
 */
public class BACProfileDeleteTrackingDelegate implements BACDeleteTrackingDelegate
{
    private static final String CLASSNAME = BACProfileCollectionDelegate.class.getName();

    private static Logger logger = LogR.getLogger(CLASSNAME);

    /** Looking for any events pre-disable groups. */
    private static final String PRE_DISABLE_EVT_KEY = OrganizationServicesEvent
            .generateEventKey("PRE_DISABLE");
    
	@Override
	public Map<Persistable, BACDeleteInfo> getDeleteInfo(Object eventObj) throws WTException
	{
        Map<Persistable, BACDeleteInfo> dosToDelete = new HashMap<Persistable, BACDeleteInfo>();

        // An event object that is not a KeyedEvent throws ClassCastException here.
        final KeyedEvent event = (KeyedEvent) eventObj;

        if (!event.getEventKey().equals(PRE_DISABLE_EVT_KEY))
        {
            if (logger.isTraceEnabled())
            {
                logger.trace("Not handling event " + event);
            }
            return dosToDelete;
        }

        // Get the objects in the event.
        WTCollection dos = (WTCollection) event.getEventTarget();
        if (dos != null && dos.size() != 0)
        {
        	// The iterator is limited to WTGroup, and the instanceof check below repeats that
        	// guard before the cast.
        	Iterator doItr = dos.persistableIterator(WTGroup.class, false);
        	while (doItr.hasNext())
        	{
                Persistable deletedDO = (Persistable) doItr.next();

                if (deletedDO instanceof WTGroup)
                {
                    WTGroup g = (WTGroup)deletedDO;
                    // Ordinary groups are skipped, so only groups that the container service
                    // reports as profile groups get a delete entry.
                    if (WTContainerHelper.service.isProfileGroup( g ) )
                    {
                        WTContainerRef ref = g.getContainerReference();
                        BACDeleteInfo deleteInfo;
                        try
                        {
                            // Only the container reference is set; the two other arguments are
                            // passed as null.
                            deleteInfo = BACDeleteInfo.newBacDeleteInfo(ref, null, null);
                        }
                        catch (WTPropertyVetoException e)
                        {
                            // The property veto is wrapped so that the method still throws only
                            // WTException.
                            throw new WTException(e);
                        }
                        dosToDelete.put(deletedDO, deleteInfo);
                    }
                }
        	}
        }
        else if (logger.isTraceEnabled())
        {
            logger.trace("Not objects in event " + event);
        }
        
		return dosToDelete;
	}

}
