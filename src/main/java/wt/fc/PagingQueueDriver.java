/*
 * Keeps exactly one schedule queue entry that runs PagingCleanup.pagingCleanupMethod. Inside one
 * transaction, initialize locks the queue and queries the entries that target PagingCleanup. It
 * keeps a single entry only if its status is READY or RESCHEDULE, and it deletes every other
 * match. When no entry is kept, it adds a new one due ten seconds from now. Because the lock is
 * held until commit, repeated or concurrent calls end with one entry.
 */
package wt.fc;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Enumeration;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.QueueHelper;
import wt.queue.ScheduleQueue;
import wt.queue.ScheduleQueueEntry;
import wt.queue.StatusInfo;
import wt.queue.WtQueue;
import wt.session.SessionHelper;
import wt.util.WTException;

/**
 * Manages the paging session queue.
 */
public 
class PagingQueueDriver
    implements Serializable
{
    /**
     * This is PagingCleanup's class name, not this class's. It serves as both the query filter and
     * the new entry's target class, so later calls find the entries this method creates.
     */
    private static final String CLASSNAME = PagingCleanup.class.getName();
    private static final String METHOD = "pagingCleanupMethod";
    private static final Logger LOGGER = LogR.getLogger("wt.pom.paging");
    private static final Class[] ARGUMENT_TYPES = new Class[] { String.class };
    /**
     * A single null argument matches the one String parameter of the cleanup method.
     */
    private static final Object[] ARGUMENTS = new Object[] { null };

    /**
     * 
     * Ensures that the paging clean-up job always exists within the specified queue.  
     * This method may be called multiple times with the same queue.
     **/
    public static
    void initialize(WtQueue queue)
        throws WTException
    {
        if ( LOGGER.isTraceEnabled() )
            LOGGER.trace("PagingQueueDriver.initialize(): queue=" + queue);
        QuerySpec qs = new QuerySpec(ScheduleQueueEntry.class);
        qs.appendWhere(new SearchCondition(ScheduleQueueEntry.class,
                                           "targetClass",
                                           "=",
                                           CLASSNAME),
                       new int[] {0});
        ScheduleQueueEntry entry = null;
        Transaction tx = new Transaction();
        try {
            tx.start();
            // The queue is locked before querying so that two concurrent calls cannot both see no
            // entry and each add one.
            PersistenceServerHelper.manager.lock(queue, true);
            QueryResult result = PersistenceServerHelper.manager.query(qs);
            // A lone entry is kept only if it is still scheduled. Any other status, or a null
            // status, gets it deleted and replaced.
            if ( result.size() == 1 ) {
                entry = (ScheduleQueueEntry) result.nextElement();
                StatusInfo status = entry.getStatusInfo();
                if (status != null
                    && (status.getCode().equals("READY")
                        || status.getCode().equals("RESCHEDULE"))) {
                    LOGGER.info("PagingQueueDriver.initialize() found existing");
                }
                else {
                    if ( LOGGER.isDebugEnabled() )
                        LOGGER.debug("PagingQueueDriver.initialize() deleting single: entry=" + entry);
                    QueueHelper.manager.deleteEntry(queue, entry);
                    entry = null;
                }
            }
            else {
                // Zero or several matches land here. With several, all are deleted so a single
                // fresh entry replaces them. With zero, the loop does nothing and entry stays
                // null.
                Enumeration en = result.getEnumeration();
                while (en.hasMoreElements()) {
                    ScheduleQueueEntry e = (ScheduleQueueEntry) en.nextElement();
                    if ( LOGGER.isDebugEnabled() )
                        LOGGER.debug("PagingQueueDriver.initialize() deleting: entry=" + e);
                    QueueHelper.manager.deleteEntry(queue, e);
                }
            }
            if (entry == null) {
                LOGGER.info("PagingQueueDriver.initialize() creating entry");
                // The queue must be a ScheduleQueue, or this cast throws. The entry runs as the
                // administrator.
                entry = ((ScheduleQueue) queue).
                    addEntry(SessionHelper.manager.getAdministrator(),
                             METHOD,
                             CLASSNAME,
                             ARGUMENT_TYPES,
                             ARGUMENTS,
                             new Timestamp(System.currentTimeMillis() + 10000));
            }
            tx.commit();
            // Clearing tx after commit makes the finally block roll back only when an exception
            // skipped the commit.
            tx = null;
        }
        finally {
            if (tx != null) tx.rollback();
        }
        if ( LOGGER.isInfoEnabled() )
            LOGGER.info("PagingQueueDriver.initialize(): entry=" + entry);
    }
}
