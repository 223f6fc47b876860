/*
 * Deletes paging session rows that have not been updated within the configured cleanup time, then
 * returns a RESCHEDULE status so the queue runs this method again after the configured invoke
 * interval. The one static method does both steps in order, and the reschedule status is built in
 * a finally block.
 */
package wt.fc;

import java.sql.Timestamp;

import org.apache.log4j.Logger;

import wt.fc.batch.DeleteBatchSpec;
import wt.log4j.LogR;
import wt.pom.DBProperties;
import wt.query.ClassTableExpression;
import wt.query.SearchCondition;
import wt.queue.StatusInfo;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The paging session clean-up task.  This class provides the method invoked by
 * the Windchill Queue Service.
 */
public 
class PagingCleanup
{

    private static final Logger LOGGER = LogR.getLogger("wt.pom.paging");
    
    /**
     * Deletes old paging session objects.
     */
    public static
    StatusInfo pagingCleanupMethod(String parameters)
        throws WTException
    {
        /* Delete the PagingSession objects as soon as they become out-of-date. */
        int sessionTimeout = DBProperties.PAGING_SESSION_CLEANUP_TIME * 1000;
        // Both properties are multiplied by 1000 to get milliseconds; with a cleanup time of 3600,
        // the cutoff is one hour before now, and rows stamped at or before it are deleted.
        Timestamp cutoff = new Timestamp (System.currentTimeMillis() - sessionTimeout);
        if ( LOGGER.isInfoEnabled() )
            LOGGER.info("Executing paging cleanup: time=" + cutoff);
        StatusInfo status = null;
        try {
            DeleteBatchSpec deleteBatchSpec = new DeleteBatchSpec();
            deleteBatchSpec.setTarget(new ClassTableExpression(PagingSession.class));
            deleteBatchSpec.setWhere(
                new SearchCondition(PagingSession.class,
                                    "thePersistInfo.updateStamp",
                                    "<=",
                                    cutoff));
            PersistenceServerHelper.manager.execute(deleteBatchSpec);
        }
        catch (WTPropertyVetoException pve) {
            throw new WTException(pve);
        }
        finally {
            // The status is built even when the delete fails, but it is only returned on success;
            // a thrown exception still propagates to the caller.
            status = StatusInfo.newStatusInfo("RESCHEDULE");
            try {
                int queueInvokeTime = DBProperties.PAGING_QUEUE_INVOKE_TIME * 1000;
                Timestamp scheduled = new Timestamp (System.currentTimeMillis() + queueInvokeTime);
                if ( LOGGER.isInfoEnabled() )
                    LOGGER.info("Executing paging cleanup rescheduled: time=" + scheduled);
                status.setRescheduleTime(scheduled);
            }
            catch (WTPropertyVetoException pve) {
                // If setting the time is vetoed, the RESCHEDULE status is still returned, just
                // without a reschedule time.
                LOGGER.error(pve);
            }
        }
        return status;
    }

}
