/*
 * Coordinates a single-row lock table so that only one process at a time runs the mount validator.
 * Each public method opens a fresh session context as administrator, starts a transaction, and
 * table-locks FvMountValidatorLock. It then reads the first row and creates, replaces, deletes or
 * just checks it before committing. A row counts as held while its age in milliseconds is below
 * the stale time read at class load. tryLockCreate replaces an expired row, tryLockDelete removes
 * any row, and isLocked reports whether a live row exists. In all three, finally restores the old
 * context and rolls back an uncommitted transaction, and any escaping throwable is handed to the
 * context bean handler.
 */
package wt.fv;

import org.apache.log4j.Logger;

import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.httpgw.WTContextBeanHandler;
import wt.log4j.LogR;
import wt.org.UserNotFoundException;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.util.WTProperties;

public class FvMountValidatorLockHelper {

    private static String CLASSNAME = FvMountValidatorLockHelper.class
            .getName();
    private static Logger logger = LogR.getLogger(CLASSNAME);
    private static final long lockStaleTime;
    
    static {
    	// The stale time in milliseconds comes from wt.fv.fvMountValidator.lockStaleTime, default
    	// 1200000 (20 minutes). A failure reading it becomes ExceptionInInitializerError, which
    	// leaves the class unusable.
    	try {
    		lockStaleTime = WTProperties.getLocalProperties().getProperty("wt.fv.fvMountValidator.lockStaleTime",1200000);
    	} catch (Throwable e) {
    		throw new ExceptionInInitializerError(e);
    	}
    }

    /*
     *   This method creates the lock row in the FvMountValidatorLock table
     *   unless a non-stale one already exists.
     */
    public static boolean tryLockCreate() {
        logger.debug("Trying to get a FvMountValidatorLock");
        // True only when this call inserted a row, either into an empty table or over a stale one;
        // a live row leaves it false.
        boolean firstLock = false;
        WTContextBeanHandler ctxbh = new WTContextBeanHandler();
        Throwable failure = null;
        try {

        	// A new session context lets setAdministrator raise privileges without touching the
        	// caller's session; the finally block puts the old context back.
        	SessionContext old_context = SessionContext.newContext();
        	
            Transaction tx = null;

            try {

                SessionHelper.manager.setAdministrator();               
                tx = new Transaction();
                tx.start();

                logger.debug("Attempting to get db lock on FvMountValidatorLock");

                // The table lock serializes concurrent callers, so two servers cannot both see an
                // empty or stale table and each insert a row.
                PersistenceServerHelper.manager
                        .lock(FvMountValidatorLock.class);
                QueryResult results = PersistenceServerHelper.manager
                        .query(new QuerySpec(FvMountValidatorLock.class));
                FvMountValidatorLock lock = null;
                if (results.hasMoreElements()) {
                    lock = (FvMountValidatorLock) results.nextElement();
                }

                if (lock != null) {

                    logger.debug("Lock row already exists,checking if it is stale  ");
                    // Stale means older than the stale time. With the default 1200000, a row
                    // stamped at 1000000 and checked at 2300000 is 1300000 old and gets replaced.
                    if (System.currentTimeMillis() - lock.getLock_time_millis() > getLockStaleTime()) {
                        logger.debug("Lock is stale ,recreating  ");

                        PersistenceServerHelper.manager.remove(lock);
                        FvMountValidatorLock freshLock = new FvMountValidatorLock();
                        freshLock.setLock_time_millis(System
                                .currentTimeMillis());
                        PersistenceServerHelper.manager.insert(freshLock);
                        firstLock = true;
                    }
                } else {
                    logger.debug("Lock row does not exists , creating one");
                    FvMountValidatorLock freshLock = new FvMountValidatorLock();
                    freshLock.setLock_time_millis(System.currentTimeMillis());
                    PersistenceServerHelper.manager.insert(freshLock);
                    firstLock = true;
                }

                tx.commit();
                if (firstLock) {
                    logger.debug("Lock row created successfully");
                } else {
                    logger.debug("Lock row not created");
                }
                // Clearing tx marks the commit as done, so the finally block rolls back only when
                // something failed before this point.
                tx = null;
            } catch (UserNotFoundException e) {
            	// When no administrator can be set, the failure is only logged: the method returns
            	// false and finally rolls back the transaction.
            	logger.error("FvMountValidatorLockHelper.tryLockCreate : failed to set Administrator (ok if installation)");
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("Failed to acquire or create mountvalidator lock", e);
                // Rethrown to the outer catch so the context bean handler is destroyed with the
                // failure recorded.
                throw e;
            }

            finally {
            	SessionContext.setContext(old_context);
            	
                if (tx != null) {
                    tx.rollback();
                }
            }
        }

        catch (Throwable t) {
            failure = t;
        }

        finally {
            ctxbh.destroy(failure);
        }

        logger.debug("Return value of tryLockCreate " + firstLock);
        return firstLock;
    }

    /*
     *   This method deletes the lock row in the FvMountValidatorLock table
     */
    public static boolean tryLockDelete() {
        logger.debug("Trying to delete FvMountValidatorLock");

        boolean rowDeleted = false;
        WTContextBeanHandler ctxbh = new WTContextBeanHandler();
        Throwable failure = null;
        try {
        	
        	SessionContext old_context = SessionContext.newContext();
        	
            Transaction tx = null;

            try {
                SessionHelper.manager.setAdministrator();               
                tx = new Transaction();
                tx.start();
                
                logger.debug("Attempting to acquire db lock on FvMountValidatorLock");
                PersistenceServerHelper.manager
                        .lock(FvMountValidatorLock.class);
                QueryResult results = PersistenceServerHelper.manager
                        .query(new QuerySpec(FvMountValidatorLock.class));

                FvMountValidatorLock lock = null;
                if (results.hasMoreElements()) {

                    lock = (FvMountValidatorLock) results.nextElement();
                }

                // The first row is deleted whatever its age, so this also releases a lock that
                // another process still holds.
                if (lock != null) {
                    PersistenceServerHelper.manager.remove(lock);
                    rowDeleted = true;
                }

                tx.commit();
                tx = null;
                if (rowDeleted) {
                    logger.debug("Lock row deleted successfully");
                }
            } catch (UserNotFoundException e) {
            	logger.error("FvMountValidatorLockHelper.tryLockDelete : failed to set Administrator (ok if installation)");
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("Failed to delete lock", e);
                throw e;
            } finally {
            	SessionContext.setContext(old_context);
            	
                if (tx != null) {
                    tx.rollback();
                }
            }

        }

        catch (Throwable t) {
            failure = t;
        }

        finally {
            ctxbh.destroy(failure);
        }

        logger.debug("Return value of tryLockDelete " + rowDeleted);
        return rowDeleted;
    }

    public static boolean isLocked() {
        logger.debug("checking if a lock exists");
        // Starts true, so a failure to set the administrator or to query reports locked. Unlike
        // the other two methods, general exceptions here are logged but not rethrown.
        boolean rValue = true;
        WTContextBeanHandler ctxbh = new WTContextBeanHandler();
        Throwable failure = null;
        try {
        	SessionContext old_context = SessionContext.newContext();
            Transaction tx = null;
            try {
                tx = new Transaction();
                tx.start();
                SessionHelper.manager.setAdministrator();
                logger.debug("Attempting to acquire db lock on FvMountValidatorLock");

                PersistenceServerHelper.manager
                        .lock(FvMountValidatorLock.class);

                QueryResult results = PersistenceServerHelper.manager
                        .query(new QuerySpec(FvMountValidatorLock.class));

                FvMountValidatorLock lock = null;
                if (results.hasMoreElements()) {

                    lock = (FvMountValidatorLock) results.nextElement();

                }

                if (lock != null) {
                    logger.debug("Checking if lock is stale");
                    // Live only while the row's age is under the stale time. An expired row
                    // reports unlocked but stays in the table; tryLockCreate replaces it.
                    if (System.currentTimeMillis()
                            - lock.getLock_time_millis() < getLockStaleTime()) {
                        rValue = true;
                    } else {
                        rValue = false;
                    }
                } else {
                    rValue = false;
                }

                tx.commit();
                tx = null;
            } catch (UserNotFoundException e) {
				logger.error("FvMountValidatorLockHelper.isLocked : failed to set Administrator (ok if installation)");
            } catch (Exception e) {
                e.printStackTrace();
                logger.error("isLocked failed", e);

            } finally {
            	SessionContext.setContext(old_context);
            	
                if (tx != null) {
                    tx.rollback();
                }
            }
        }

        catch (Throwable t) {
            failure = t;
        }

        finally {
            ctxbh.destroy(failure);
        }

        return rValue;
    }
    
    /**
     * Stale time in milliseconds, fixed at class initialization.
     */
    public static long getLockStaleTime() {
        return FvMountValidatorLockHelper.lockStaleTime;
    }

}
