/*
 * Deletes a collection of WTAclEntry objects by grouping them under the ObjectReference of the
 * rule each belongs to and passing those groups to the access control service. All deletions run
 * in one Transaction. When there are more than CHUNK_SIZE rule groups, they are passed in
 * successive maps of at most that many keys; otherwise they go in a single call. The delete
 * resolution is taken from the method context when one is set there, and the time for each phase
 * is logged.
 */
package wt.access.bac;

import com.ptc.windchill.bac.delegate.BACDeleteProcessor;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.access.AccessControlManagerSvr;
import wt.access.AccessControlServerHelper;
import wt.access.WTAclEntry;
import wt.fc.ObjectReference;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTSet;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * This class deletes WTAclEntries, grouped by the AccessPolicyRules in which these
 * WTAclEntries appear, in chunks within a single transaction.
 * @see com.ptc.windchill.bac.delegate.BACDeleteProcessor#delete(wt.fc.collections.WTCollection)
 */

public class BACPACRDeleteProcessor implements BACDeleteProcessor {

    private static final String CLASSNAME = BACPACRDeleteProcessor.class.getName();
    private static final Logger LOGGER = LogR.getLogger(CLASSNAME);
    private static final Logger LOGGER_PERF = LogR.getLogger(CLASSNAME + ".Performance");
    /**
     * Caps the number of rule keys, not entries, in each deleteAccessControlRules call.
     */
    private final static int CHUNK_SIZE = 2000;

    @Override
    public void delete(WTCollection coll) throws WTException {

        // Null or empty input returns at once, without opening a transaction.
        if (coll == null || coll.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(" Null or Empty collection ");
            }

            return;
        } // End of if (coll == null || coll.isEmpty())

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(" Number of WTAclEntries to delete " + coll.size());
        }
        AccessControlManagerSvr.DeleteResolution deleteResolution = AccessControlManagerSvr.DeleteResolution.THROW_EXCEPTION;
        // A DELETE_RESOLUTION value in the current method context overrides the default of
        // throwing; it must be an AccessControlManagerSvr.DeleteResolution or the cast fails.
        if (MethodContext.getContext().get("DELETE_RESOLUTION") != null) {
            deleteResolution = (AccessControlManagerSvr.DeleteResolution) MethodContext.getContext().get("DELETE_RESOLUTION");
        }

        long startTime = System.currentTimeMillis();
        // Every element is treated as a WTAclEntry taken from the collection's persistable
        // objects.
        Collection<WTAclEntry> aclEntries = (Collection<WTAclEntry>) coll.persistableCollection();

        WTKeyedHashMap map = new WTKeyedHashMap(); // < AccessPolicyRule,
                                                   // WTSet<WTAclEntry> >
        for (WTAclEntry aclEntry : aclEntries) {
            ObjectReference aclRef = aclEntry.getAclReference();
            // The first entry for a rule creates that rule's set, and later entries for the same
            // rule reference join it, so the map ends with one set per rule.
            if (map.get(aclRef) == null) {
                WTSet set = new WTHashSet();
                set.add(aclEntry);
                map.put(aclRef, set);
            } else { // End of if (map.get(aclRef)
                ((WTSet) map.get(aclRef)).add(aclEntry);
            } // End of else
        } // End of for (WTAclEntry aclEntry : aclEntries)

        long mapBuiltTime = System.currentTimeMillis();
        if (LOGGER_PERF.isDebugEnabled()) {
            LOGGER_PERF.debug(" Time taken to construct the Map< AccessPolicyRule, WTSet<WTAclEntry> > of size " + map.size() + " is " + (mapBuiltTime - startTime));
        }
        // Every chunk shares this one transaction, so a failure in any chunk also rolls back the
        // chunks before it.
        Transaction transaction = new Transaction();
        try {
            transaction.start();
            // Chunking starts only above CHUNK_SIZE; a map of exactly 2000 keys goes through the
            // single-call branch.
            if (map != null && map.size() > CHUNK_SIZE) {
                Iterator mapIterator = map.entrySet().iterator();
                int chunkStep = 0;
                WTKeyedHashMap subset = new WTKeyedHashMap();
                while (mapIterator.hasNext()) {
                    // A full chunk is flushed only just before the next entry is added, so the
                    // last chunk, full or partial, is left to the block after the loop; 4500 rule
                    // keys give calls of 2000, 2000 and 500.
                    if (subset.size() == CHUNK_SIZE) {
                        chunkStep++;
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(" Processing chunk number " + chunkStep + " of size " + subset.size());
                        }
                        // Delete this chunk
                        AccessControlServerHelper.manager.deleteAccessControlRules(subset, deleteResolution);
                        // Start a new chunk
                        subset = new WTKeyedHashMap();
                    } // Chunk is full - delete
                    Map.Entry mapEntry = (Map.Entry) mapIterator.next();
                    subset.put(mapEntry.getKey(), mapEntry.getValue());
                }
                // Process last small remaining chunk
                if (subset.size() > 0) {
                    chunkStep++;
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(" Processing final chunk number " + chunkStep + " of size " + subset.size());
                    }
                    // Delete this chunk
                    AccessControlServerHelper.manager.deleteAccessControlRules(subset, deleteResolution);

                }
            } else if (map != null && map.size() > 0) {
                // No need for chunking here
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(" Processing one and only chunk of size " + map.size());
                }
                AccessControlServerHelper.manager.deleteAccessControlRules(map, deleteResolution);
            }
            // Finish the commit
            transaction.commit();
            // Clearing the reference after the commit stops the finally block from rolling back;
            // any exception before this line leaves it set, so the work is rolled back.
            transaction = null;
        } catch (WTPropertyVetoException pv) {
            // Property veto failures are rethrown wrapped in WTException; other exceptions pass
            // through unchanged after the rollback.
            throw new WTException(pv);
        } finally {
            if (transaction != null) {
                transaction.rollback();
            }
        }

        long finishTime = System.currentTimeMillis();
        if (LOGGER_PERF.isDebugEnabled()) {
            // The delete phase is measured from when the map was built, and the total from the
            // start of the method.
            long timeTakenForDeletePhase = finishTime - mapBuiltTime;
            long totalTimeTaken = finishTime - startTime;
            LOGGER_PERF.debug(" Time taken to just delete WTAclEntrys and update AccessPolicyRules is : " + timeTakenForDeletePhase);
            LOGGER_PERF.debug(" Total time taken for the BACPACRDeleteProcessor to complete " + totalTimeTaken);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(" BACPACRDeleteProcessor completed !!!");
        }
        return;
    }

}
