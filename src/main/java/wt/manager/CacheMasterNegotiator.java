/*
 * Elects one server manager in a cluster as cache master by coordinating through database rows,
 * and publishes the master's serialized RMI stub in a table so every other manager can fetch and
 * ping it. There are two modes. The lock mode has the master alternately hold row locks on two
 * handshake rows through two connections, and monitors need both locks to take over. The
 * low-locking mode has the master renew a lease on the stub row, and monitors lock the row only
 * once the database finds it expired. Each step (monitor, become master, maintain, redetermine,
 * revert) is a Runnable queued on a single-thread executor, and the steps share the static
 * connections, stubData and isMaster. DataStoreType supplies the SQL for Oracle, SQL Server or
 * Postgres.
 */
package wt.manager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sql.DataSource;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import wt.cache.CacheManager;
import wt.dataservice.DataServiceFactory;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.NamedThreadFactory;
import wt.log4j.LogR;
import wt.util.RMIServer;
import wt.util.WTProperties;

/**
 * Negotiates cache mastership among server managers through the database.
 */
public final class CacheMasterNegotiator  {

    // Inner class definitions

    /**
     * Data-store-specific SQL and error handling used by the negotiation.
     */
    private static abstract class DataStoreType {

        /**
         * Returns a query with one parameter, the lock name, that selects the handshake row and
         * locks it, blocking at most lockWaitSec. Data stores that set the timeout in a separate
         * statement ignore the argument.
         */
        abstract String getLockWithWaitSQL(int lockWaitSec);

        /**
         * Returns the lock query that fails at once with a lock-failure error instead of blocking
         * when another session holds the row.
         */
        abstract String getLockNoWaitSQL();

        /**
         * Whether a separate statement is needed for <code>SET</code>ing the
         * wait timeout, as opposed to including the timeout in the lock
         * statement.  If
         * <code>{@linkplain #usesSeparateWaitTimeoutSettingStatements()} == true</code>,
         * then {@link #getWaitTimeoutSetSQL(int)} and
         * {@link #getWaitTimeoutResetSQL()} must be implemented.  Otherwise,
         * {@link #getLockWithWaitSQL(int)} must incorporate the specified
         * wait timeout in the statement.
         *
         * @return  Whether a separate statement is used for <code>SET</code>ing
         *          the wait timeout.
         */
        abstract boolean usesSeparateWaitTimeoutSettingStatements();

        /**
         * Returns the statement that sets the lock wait timeout for the session or transaction.
         * WaitContext calls it only when usesSeparateWaitTimeoutSettingStatements() is true.
         */
        abstract String getWaitTimeoutSetSQL(int waitTimeoutSec);
        /**
         * Returns the statement that undoes getWaitTimeoutSetSQL(int). WaitContext.close() and the
         * connection-reset code run it.
         */
        abstract String getWaitTimeoutResetSQL();

        /**
         * Decides from the vendor error code or SQLSTATE whether a failed query means only that
         * the lock was not granted. getLock and selectExpiredStubForUpdate then return false
         * instead of throwing.
         */
        abstract boolean  isLockFailureErrorCode(int sqlErrorCode, String sqlState);

        /**
         *
         * Returns a SQL query for obtaining an identifier for the current session.
         * This query will be executed regularly while managing mastership, so it
         * should be relatively fast.
         *
         * @return  A SQL query that will return an identifier for the current session.
         */
        abstract String getSessionIdSQL();

        /**
         * Returns the SQL expression for the database's current time, which replaces
         * SYS_TIME_TOKEN. Touch times and lease ages are both read from this one database clock,
         * so server clocks never enter the lease arithmetic.
         */
        abstract String getSysTimeSQL();

        /**
         * Returns a query on the stub name that yields a row, locked without waiting, only when
         * the stub was never written (UpdateCount 0), the lease was released (LeaseSeconds
         * negative, as RELEASE_LEASE_SQL sets -1), or the seconds since LastTouchTime exceed
         * LeaseSeconds.
         */
        abstract String getSelectExpiredStubForUpdateSQL();

        /**
         * Returns a query giving LeaseSeconds minus the seconds elapsed since LastTouchTime as a
         * fractional number. For example, a 29 s lease touched 10.5 s ago gives 18.5, and an
         * expired lease gives a negative value.
         */
        abstract String getSecondsTillLeaseExpirationSQL();

        /**
         * The default context does nothing. Postgres overrides this to take a savepoint before
         * each lock attempt, so the attempt can be undone without losing the transaction.
         */
        LockAttemptContext getLockAttemptContext(Connection conn) throws SQLException {
            return new LockAttemptContext();
        }

        /**
         * These field initializers run inside the base constructor, before any subclass field is
         * set, and they call the subclass's getSysTimeSQL(). So every override must return a value
         * that needs no subclass fields, as the literal-returning overrides here do.
         */
        private final String updateStubSql = UPDATE_STUB_SQL.replace(SYS_TIME_TOKEN, getSysTimeSQL());

        final String getUpdateStubSQL() {
            return updateStubSql;
        }

        /**
         * Updates only LastTouchTime and leaves UpdateCount unchanged, so readers that compare
         * update counts see no new stub.
         */
        private final String touchStubSql = TOUCH_STUB_SQL.replace(SYS_TIME_TOKEN, getSysTimeSQL());

        final String getTouchStubSQL() {
            return touchStubSql;
        }

        /**
         * Adds an UpdateCount match, so a renewal changes no row once another manager's setRMIStub
         * has bumped the count.
         */
        private final String touchStubIfNotUpdatedSinceSql = TOUCH_STUB_IF_NOT_UPDATED_SINCE_SQL.
            replace(SYS_TIME_TOKEN, getSysTimeSQL());

        final String getTouchStubIfNotUpdatedSinceSQL() {
            return touchStubIfNotUpdatedSinceSql;
        }

        /**
         * Marks the lease released by setting LeaseSeconds to -1, which the expired-stub query
         * accepts at once. The update count guard limits this to the writer of that count.
         */
        private final String releaseLeaseSql = RELEASE_LEASE_SQL.replace(SYS_TIME_TOKEN, getSysTimeSQL());

        final String getReleaseLeaseSql() {
            return releaseLeaseSql;
        }

        /**
         * Counts an exception as a lock failure when it is an SQLTimeoutException or the data
         * store recognizes its code or state. A null exception gives false. At trace level it also
         * logs every chained exception, to show which code the driver reported.
         */
        final boolean isLockAttemptFailure(SQLException sqle) {
            if (sqle == null) {
                return false;
            }
            final boolean isInstanceOfSQLTimeoutException = sqle instanceof SQLTimeoutException;
            final boolean isLockAttemptFailure = isInstanceOfSQLTimeoutException ||
                isLockFailureErrorCode(sqle.getErrorCode(), sqle.getSQLState());
            if (logger.isTraceEnabled()) {
                logger.trace("isLockAttemptFailure() called for exception: " + sqle);
                logger.trace("instanceofSQLTimeoutException: " + isInstanceOfSQLTimeoutException);
                logger.trace("Error code: " + sqle.getErrorCode());
                logger.trace("SQL state: " + sqle.getSQLState());
                SQLException nextSqle = sqle.getNextException();
                while (nextSqle != null) {
                    logger.trace("Next Exception: " + nextSqle);
                    nextSqle = nextSqle.getNextException();
                }
                logger.trace("isLockAttemptFailure() returning: " + isLockAttemptFailure);
            }
            return isLockAttemptFailure;
        }

        /**
         * Oracle variant. The lock wait goes inside the FOR UPDATE clause, so no separate timeout
         * statement is used.
         */
        private static final class OracleDST extends DataStoreType {
            static final OracleDST instance = new OracleDST();

            /**
             * Subtracting a LastTouchTime from the current timestamp gives a day-to-second
             * interval, whose parts are summed into seconds. For example, 0 days 0 h 1 min 5.25 s
             * gives 65.25. The query locks the row with NOWAIT, so a row held by another session
             * raises ORA-00054 instead of blocking.
             */
            private final String selectExpiredStubForUpdateSQL =
                "with CurrentTime as ( select " + getSysTimeSQL() + " as Now from dual ) " +
                "select " + LAST_TOUCH_TIME_COLUMN + ", " + LEASE_SECONDS_COLUMN + " from " +
                "CurrentTime, " + RMI_STUBS_TABLE + " where " +
                "( " + STUB_NAME_COLUMN + " = ? ) and " +
                "( " +
                    "( " + UPDATE_COUNT_COLUMN + " = 0 ) or " +
                    "( " + LEASE_SECONDS_COLUMN + " < 0 ) or " +
                    "( " +
                        "( extract( day from ( ( Now - " + LAST_TOUCH_TIME_COLUMN + " ) day to second ) ) * 60*60*24 + " +
                        "extract( hour from ( ( Now - " + LAST_TOUCH_TIME_COLUMN + " ) day to second ) ) * 60*60 + " +
                        "extract( minute from ( ( Now - " + LAST_TOUCH_TIME_COLUMN + " ) day to second ) ) * 60 + " +
                        "extract( second from ( ( Now - " + LAST_TOUCH_TIME_COLUMN + " ) day to second ) ) ) - " +
                    LEASE_SECONDS_COLUMN + " > 0 " +
                ") ) for update of " +
                LAST_TOUCH_TIME_COLUMN + ", " + LEASE_SECONDS_COLUMN + " nowait";

            /**
             * Uses the same interval-to-seconds sum as the expired-stub query, subtracted from
             * LeaseSeconds.
             */
            private final String secondsTillLeaseExpirationSQL =
                "with CurrentTime as ( select " + getSysTimeSQL() + " as Now from dual ) " +
                "select ( " + LEASE_SECONDS_COLUMN + " - " +
                "( extract( day from ( ( Now - " + LAST_TOUCH_TIME_COLUMN + " ) day to second ) ) * 60*60*24 + " +
                "extract( hour from ( ( Now - " + LAST_TOUCH_TIME_COLUMN + " ) day to second ) ) * 60*60 + " +
                "extract( minute from ( ( Now - " + LAST_TOUCH_TIME_COLUMN + " ) day to second ) ) * 60 + " +
                "extract( second from ( ( Now - " + LAST_TOUCH_TIME_COLUMN + " ) day to second ) ) ) ) " +
                "as LeaseSecondsRemaining from " +
                "CurrentTime, " + RMI_STUBS_TABLE + " where " +
                "( " + STUB_NAME_COLUMN + " = ? )";

            @Override
            String getLockWithWaitSQL(int lockWaitSec) {
                // Locking Oracle rows will wait for lockWaitSec or time out if the lock was not granted in that time.
                return SELECT_LOCK_SQL_NO_HINT + " for update wait " + lockWaitSec;
            }

            @Override
            String getLockNoWaitSQL() {
                return SELECT_LOCK_SQL_NO_HINT + " for update nowait";
            }

            @Override
            boolean usesSeparateWaitTimeoutSettingStatements() {
                return false;
            }

            /**
             * Not used since
             * <code>{@link #usesSeparateWaitTimeoutSettingStatements()} ==
             * false</code>.
             */
            @Override
            String getWaitTimeoutSetSQL(int waitTimeoutSec) {
                return null;
            }

            /**
             * Not used since
             * <code>{@link #usesSeparateWaitTimeoutSettingStatements()} ==
             * false</code>.
             */
            @Override
            String getWaitTimeoutResetSQL() {
                return null;
            }

            @Override
            boolean isLockFailureErrorCode(int sqlErrorCode, String sqlState) {
                switch (sqlErrorCode) {
                    case 30006 : // ORA-30006: resource busy; acquire with WAIT timeout expired
                    case 54    : // ORA-00054: resource busy and acquire with NOWAIT specified.
                        return true;
                    default    : return false;
                }
            }

            @Override
            String getSessionIdSQL() {
                // Parses the first four characters of dbms_session.unique_session_id as a
                // hexadecimal number. ConnectionInvocationHandler keeps the value for its
                // toString.
                return "select to_number(substr(dbms_session.unique_session_id,1,4),'XXXX') from dual";
            }

            @Override
            String getSysTimeSQL() {
                return "systimestamp";
            }

            @Override
            String getSelectExpiredStubForUpdateSQL() {
                return selectExpiredStubForUpdateSQL;
            }

            @Override
            String getSecondsTillLeaseExpirationSQL() {
                return secondsTillLeaseExpirationSQL;
            }
        }

        /**
         * SQL Server variant. Locking uses table hints, and the wait is bounded by a separate SET
         * LOCK_TIMEOUT.
         */
        private static final class SQLServerDST extends DataStoreType {
            static final SQLServerDST instance = new SQLServerDST();

            /**
             * ROWLOCK with UPDLOCK takes an update lock on just the selected handshake row. The
             * wait is bounded by the session's LOCK_TIMEOUT, so this text is the same for any wait
             * length.
             */
            private final String lockWithWaitSQL =
                SELECT_LOCK_SQL.replace(TABLE_HINT_TOKEN, "with ( ROWLOCK, UPDLOCK )");

            /**
             * NOWAIT makes a blocked attempt fail at once with error 1222 instead of waiting.
             */
            private final String lockNoWaitSQL =
                SELECT_LOCK_SQL.replace(TABLE_HINT_TOKEN, "with ( ROWLOCK, UPDLOCK, NOWAIT )");

            /**
             * Elapsed time is taken in whole seconds when the difference is 24*24*60*60 seconds
             * (24 days) or more, and otherwise in milliseconds divided by 1000.0. For example,
             * 65250 ms gives 65.25 s.
             */
            private final String selectExpiredStubForUpdateSQL =
                "with CurrentTime as ( select " + getSysTimeSQL() + " as Now ) " +
                "select " + LAST_TOUCH_TIME_COLUMN + ", " + LEASE_SECONDS_COLUMN + " from " +
                "CurrentTime, " + RMI_STUBS_TABLE + " with ( ROWLOCK, UPDLOCK, NOWAIT ) " +
                "where ( " + STUB_NAME_COLUMN + " = ? ) and ( " +
                    "( " + UPDATE_COUNT_COLUMN + " = 0 ) or " +
                    "( " + LEASE_SECONDS_COLUMN + " < 0 ) or " +
                    "( ( case when abs( datediff( second, " +
                        LAST_TOUCH_TIME_COLUMN + ", Now ) ) >= 24*24*60*60 " +
                            "then cast( datediff( second, " + LAST_TOUCH_TIME_COLUMN +
                            ", Now ) as float(53) ) " +
                            "else datediff( millisecond, " + LAST_TOUCH_TIME_COLUMN +
                            ", Now ) / 1000.0 " +
                    "end ) - " + LEASE_SECONDS_COLUMN + " > 0 ) " +
                ")";

            private final String secondsTillLeaseExpirationSQL =
                "with CurrentTime as ( select " + getSysTimeSQL() + " as Now ) " +
                "select ( " + LEASE_SECONDS_COLUMN + " - ( case when abs( datediff( second, " +
                    LAST_TOUCH_TIME_COLUMN + ", Now ) ) >= 24*24*60*60 " +
                        "then cast( datediff( second, " + LAST_TOUCH_TIME_COLUMN +
                        ", Now ) as float(53) ) " +
                        "else datediff( millisecond, " + LAST_TOUCH_TIME_COLUMN +
                        ", Now ) / 1000.0 " +
                "end ) ) as LeaseSecondsRemaining " +
                "from CurrentTime, " + RMI_STUBS_TABLE + " where ( " +
                    STUB_NAME_COLUMN + " = ? )";

            /**
             * Ignores lockWaitSec, because WaitContext has already run getWaitTimeoutSetSQL on
             * this connection.
             */
            @Override
            String getLockWithWaitSQL(int lockWaitSec) {
                return lockWithWaitSQL;
            }

            @Override
            String getLockNoWaitSQL() {
                return lockNoWaitSQL;
            }

            @Override
            boolean usesSeparateWaitTimeoutSettingStatements() {
                return true;
            }

            @Override
            String getWaitTimeoutSetSQL(int waitTimeoutSec) {
                // LOCK_TIMEOUT is in milliseconds, so 3 seconds becomes 3000. The reset value -1
                // restores waiting without limit.
                return "set LOCK_TIMEOUT " + (waitTimeoutSec * 1000);
            }

            @Override
            String getWaitTimeoutResetSQL() {
                return "set LOCK_TIMEOUT -1";
            }

            @Override
            boolean isLockFailureErrorCode(int sqlErrorCode, String sqlState) {
                // Lock request timed out
                return sqlErrorCode == 1222;
            }

            @Override
            String getSessionIdSQL() {
                // @@SPID is the server process id of the current session.
                return "select @@SPID";
            }

            @Override
            String getSysTimeSQL() {
                return "sysdatetimeoffset()";
            }

            @Override
            String getSelectExpiredStubForUpdateSQL() {
                return selectExpiredStubForUpdateSQL;
            }

            @Override
            String getSecondsTillLeaseExpirationSQL() {
                return secondsTillLeaseExpirationSQL;
            }
        }

        /**
         * Postgres variant. The wait is bounded by statement_timeout, and a failed attempt must be
         * rolled back to a savepoint before the transaction can go on.
         */
        private static final class PostgresDST extends DataStoreType {
            static final PostgresDST instance = new PostgresDST();

            /**
             * Plain FOR UPDATE waits until statement_timeout cancels it. That cancellation arrives
             * as SQLSTATE 57014, which isLockFailureErrorCode treats as a lock failure.
             */
            private final String lockWithWaitSQL = SELECT_LOCK_SQL_NO_HINT + " for update";

            /**
             * The ::interval cast lets extract() pull day, hour, minute and second fields from the
             * timestamp difference, which are summed the same way as in the Oracle query.
             */
            private final String selectExpiredStubForUpdateSQL =
                "with CurrentTime as ( select " + getSysTimeSQL() + " as Now ) " +
                "select " + LAST_TOUCH_TIME_COLUMN + ", " + LEASE_SECONDS_COLUMN + " from " +
                "CurrentTime, " + RMI_STUBS_TABLE + " where " +
                "( " + STUB_NAME_COLUMN + " = ? ) and " +
                "( " +
                    "( " + UPDATE_COUNT_COLUMN + " = 0 ) or " +
                    "( " + LEASE_SECONDS_COLUMN + " < 0 ) or " +
                    "( ( extract( day from ( ( Now - " + LAST_TOUCH_TIME_COLUMN + " )::interval day to second ) ) * 60*60*24 + " +
                    "extract( hour from ( ( Now - " + LAST_TOUCH_TIME_COLUMN + " )::interval day to second ) ) * 60*60 + " +
                    "extract( minute from ( ( Now - " + LAST_TOUCH_TIME_COLUMN + " )::interval day to second ) ) * 60 + " +
                    "extract( second from ( ( Now - " + LAST_TOUCH_TIME_COLUMN + " )::interval day to second ) ) ) - " +
                    LEASE_SECONDS_COLUMN + " > 0 ) ) for update nowait";

            private final String secondsTillLeaseExpirationSQL =
                "with CurrentTime as ( select " + getSysTimeSQL() + " as Now ) " +
                "select ( " + LEASE_SECONDS_COLUMN + " - " +
                "( extract( day from ( ( Now - " + LAST_TOUCH_TIME_COLUMN + " )::interval day to second ) ) * 60*60*24 + " +
                "extract( hour from ( ( Now - " + LAST_TOUCH_TIME_COLUMN + " )::interval day to second ) ) * 60*60 + " +
                "extract( minute from ( ( Now - " + LAST_TOUCH_TIME_COLUMN + " )::interval day to second ) ) * 60 + " +
                "extract( second from ( ( Now - " + LAST_TOUCH_TIME_COLUMN + " )::interval day to second ) ) ) ) " +
                "as LeaseSecondsRemaining from " +
                "CurrentTime, " + RMI_STUBS_TABLE + " where " +
                "( " + STUB_NAME_COLUMN + " = ? )";

            @Override
            String getLockWithWaitSQL(int lockWaitSec) {
                return lockWithWaitSQL;
            }

            @Override
            String getLockNoWaitSQL() {
                return SELECT_LOCK_SQL_NO_HINT + " for update nowait";
            }

            @Override
            boolean usesSeparateWaitTimeoutSettingStatements() {
                return true;
            }

            @Override
            String getWaitTimeoutSetSQL(int waitTimeoutSec) {
                // SET LOCAL limits the timeout to the current transaction. The value is in
                // milliseconds, so the default monitor wait of 60 s becomes 60000.
                return "set local statement_timeout to " + (waitTimeoutSec * 1000);
            }

            @Override
            String getWaitTimeoutResetSQL() {
                return "reset statement_timeout";
            }

            @Override
            boolean isLockFailureErrorCode(int sqlErrorCode, String sqlState) {
                // Postgres reports these failures by SQLSTATE, so the numeric code is ignored, and
                // a null state is never a lock failure.
                if (sqlState != null) {
                    switch (sqlState) {
                        case "55P03" : // Lock not available
                        case "57014" : // query_canceled, which is specified to be used for statement_timeout
                            return true;
                    }
                }
                return false;
            }

            @Override
            String getSessionIdSQL() {
                // pg_backend_pid() returns the process id of the server backend serving this
                // connection.
                return "select pg_backend_pid()";
            }

            @Override
            String getSysTimeSQL() {
                // statement_timestamp() gives the start of the current statement, not of the
                // transaction. A lease query inside a long-open transaction therefore still sees
                // the current time.
                return "statement_timestamp()";
            }

            @Override
            String getSelectExpiredStubForUpdateSQL() {
                return selectExpiredStubForUpdateSQL;
            }

            @Override
            String getSecondsTillLeaseExpirationSQL() {
                return secondsTillLeaseExpirationSQL;
            }

            /**
             * Returns a context that sets a savepoint on the connection at once, before the lock
             * query runs.
             */
            @Override
            LockAttemptContext getLockAttemptContext(Connection conn) throws SQLException {
                return new PostgresLockAttemptContext(conn);
            }

            /**
             * Under Postgres, a failed lock attempt within a transaction will
             * cause the transaction to enter a failed state, and require a
             * ROLLBACK before the transaction can proceed.  This rolls back to
             * a savepoint taken before the lock attempt.
             */
            private final class PostgresLockAttemptContext extends LockAttemptContext {
                private final Connection conn;
                private final Savepoint savepoint;

                /**
                 * Needs auto-commit off, which getNewConnection sets, since a savepoint belongs to
                 * the connection's open transaction.
                 */
                PostgresLockAttemptContext(Connection conn) throws SQLException {
                    this.conn = conn;
                    this.savepoint = conn.setSavepoint("Pre-lock attempt state");
                }

                @Override
                void rollback() throws SQLException {
                    // Returns the transaction to its state before the attempt and clears the
                    // aborted state, so the caller can keep using the connection and any earlier
                    // work in the same transaction.
                    conn.rollback(savepoint);
                }

                @Override
                public void close() throws SQLException {
                    // Runs when the try-with-resources block exits, after both successful and
                    // rolled-back attempts, so savepoints don't pile up across lock attempts.
                    conn.releaseSavepoint(savepoint);
                }
            }
        }

    }

    /**
     * This class can perform actions associated with a lock attempt, such as
     * transaction cleanup, if needed by the underlying data store.
     */
    private static class LockAttemptContext implements AutoCloseable {

        LockAttemptContext() {
            // no-op
        }

        /**
         * The base context leaves the transaction as it is after a failed lock attempt.
         */
        void rollback() throws SQLException {
            // no-op
        }

        @Override
        public void close() throws SQLException {
            // no-op
        }
    }

    /**
     * Intermediate holder for the main objects used to obtain the cache master.
     */
    private static final class MasterServerManagerStubData {
        /**
         * May be null when the stub column is null or its bytes could not be read back as a
         * ServerManager.
         */
        final ServerManager msmStub;
        /**
         * The UpdateCount the stub was read with. fetchRMIStubUpdate passes it as the lower bound,
         * so only a newer row is fetched next time.
         */
        final long updateCount;

        MasterServerManagerStubData(final ServerManager msmStub, final long updateCount) {
            this.msmStub = msmStub;
            this.updateCount = updateCount;
        }
    }

    /**
     * Connection type returned by getNewConnection. clearStatementCache() is served by
     * ConnectionInvocationHandler, not by the driver.
     */
    private static interface ExtendedConnection extends Connection {
        void clearStatementCache();
    }

    /**
     * Type of the cached statements. close() on them does nothing, while reallyClose() closes the
     * driver statement.
     */
    private static interface ExtendedPreparedStatement extends PreparedStatement {
        void reallyClose() throws SQLException;
    }

    /**
     * Wraps a driver connection in a dynamic proxy that caches one prepared statement per SQL
     * text. The frequent lock and stub queries reuse their statements even though callers close
     * them in try-with-resources.
     */
    private static final class ConnectionInvocationHandler implements InvocationHandler {

        /**
         * Only the prepareStatement(String) overload is cached. Other overloads, prepareCall and
         * createStatement go straight to the driver.
         */
        private static final Class<?>[] PREPARE_STATEMENT_PARAM_TYPES = { String.class };

        private final Connection conn;

        /**
         * Runs the session id query when the connection is created, so a failure there makes
         * getNewConnection close the connection and fail.
         */
        ConnectionInvocationHandler(final Connection conn) throws SQLException {
            this.conn = conn;
            this.sessionId = getSessionId(conn);
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            // Dispatches on method name and argument count. Anything not handled below, including
            // overloads with other arguments, falls through to the driver connection.
            switch (method.getName()) {
                case "prepareStatement" :
                    if (Arrays.equals(PREPARE_STATEMENT_PARAM_TYPES, method.getParameterTypes())) {
                        return prepareStatement((String) args[0]);
                    }
                    break;
                case "clearStatementCache" :
                    if (args == null || args.length == 0) {
                        return clearStatementCache();
                    }
                    break;
                case "close" :
                    if (args == null || args.length == 0) {
                        return close();
                    }
                    break;
                case "toString" :
                    if (args == null || args.length == 0) {
                        return toString();
                    }
                default :
                    break;
            }
            // Reflection wraps the target's exceptions. Rethrowing the cause lets callers catch
            // the driver's SQLException itself, so isLockAttemptFailure can read its code.
            try {
                return method.invoke(conn, args);
            } catch (final InvocationTargetException e) {
                throw e.getTargetException();
            }
        }

        /**
         * Returns the cached proxy for the same SQL text, so parameters bound by an earlier use
         * remain. Each caller here binds every parameter before executing.
         */
        private ExtendedPreparedStatement prepareStatement(final String sql) throws SQLException {
            final ExtendedPreparedStatement preparedStatement = preparedStatementCache.get(sql);
            if (preparedStatement != null) {
                return preparedStatement;
            }
            final ExtendedPreparedStatement newPreparedStatement = (ExtendedPreparedStatement) Proxy.newProxyInstance(
                CacheMasterNegotiator.class.getClassLoader(),
                new Class<?>[] { ExtendedPreparedStatement.class },
                new PreparedStatementInvocationHandler(conn.prepareStatement(sql)));
            preparedStatementCache.put(sql, newPreparedStatement);
            return newPreparedStatement;
        }

        /**
         * Closes each cached statement for real. A failure is logged at debug level and does not
         * stop the rest, and the map is emptied either way.
         */
        private Void clearStatementCache() {
            for (final ExtendedPreparedStatement preparedStatement : preparedStatementCache.values()) {
                try {
                    preparedStatement.reallyClose();
                } catch (final SQLException sqle) {
                    logGeneralThrowable(Level.DEBUG, "Failed to close PreparedStatement", sqle);
                }
            }
            preparedStatementCache.clear();
            return null;
        }

        /**
         * Closing the proxied connection first closes every cached statement, then the driver
         * connection.
         */
        private Void close() throws SQLException {
            clearStatementCache();
            conn.close();
            return null;
        }

        @Override
        public String toString() {
            return conn + " [id=" + sessionId + ']';
        }

        private final Map<String, ExtendedPreparedStatement> preparedStatementCache
            = MBeanUtilities.newHashMap(8, 0.5F);

        /**
         * Holds the result of getSessionId. It may be null when the query returned no row.
         */
        private final Object sessionId;
    }

    /**
     * Forwards every call to the driver statement except close(), which does nothing so the
     * statement stays open in the cache, and reallyClose().
     */
    private static final class PreparedStatementInvocationHandler implements InvocationHandler {

        private final PreparedStatement stmt;

        PreparedStatementInvocationHandler(final PreparedStatement stmt) {
            this.stmt = stmt;
        }

        @Override
        public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
            switch (method.getName()) {
                case "close" :
                    if (args == null || args.length == 0) {
                        return close();
                    }
                    break;
                case "reallyClose" :
                    if (args == null || args.length == 0) {
                        return reallyClose();
                    }
                default :
                    break;
            }
            try {
                return method.invoke(stmt, args);
            } catch (final InvocationTargetException e) {
                throw e.getTargetException();
            }
        }

        /**
         * Intentionally a no-op since we want to reuse it next time.
         */
        private Void close() {
            return null;
        }

        /**
         * Called only from ConnectionInvocationHandler.clearStatementCache when the connection's
         * cache is emptied.
         */
        private Void reallyClose() throws SQLException {
            stmt.close();
            return null;
        }
    }

    /**
     * One worker thread and an unbounded queue, so the steps run one at a time in the order
     * queued. A step that hands off (becomeMaster, revertToSlave, redetermineMastership) only
     * queues the next Runnable, which starts after the current run() returns.
     */
    private static final class StateMachineExecutor extends ThreadPoolExecutor {

        private static final String CLASSNAME = StateMachineExecutor.class.getName();

        StateMachineExecutor() {
            super(1, 1, 0, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new NamedThreadFactory(CLASSNAME, true));
        }

        @Override
        protected void beforeExecute(final Thread thread, final Runnable runnable) {
            // Names the worker thread after the running step, for example MonitorMasterLease, so
            // logs and thread dumps show the current state. The name is set back after each task.
            thread.setName(runnable.getClass().getSimpleName());
            super.beforeExecute(thread, runnable);
        }

        @Override
        protected void afterExecute(final Runnable runnable, final Throwable t) {
            super.afterExecute(runnable, t);
            Thread.currentThread().setName(CLASSNAME);
        }
    }

    /**
     * Monitors a locked RMI stub, determining when the lock is freed and
     * whether to assume master duties.
     */
    private static final class MonitorMasterLocks implements Runnable {
        @Override
        public void run() {
            forciblyLog(Level.INFO, "Monitoring master");
            // Note that primaryConnection and secondaryConnection are assumed
            // to be valid at start.
            while (true) {
                try {
                    // We must have both locks before we can assume mastership
                    if (getPrimaryLockWithWait(primaryConnection, MASTER_MONITOR_PRIMARY_LOCK_WAIT_SECONDS)) {
                        logger.trace("Got primary lock");
                        // Eligibility is checked only after the primary lock is taken. An
                        // ineligible host still releases the lock and re-reads the stub on each
                        // pass.
                        boolean wouldBeAcquireSecondaryLock = canBecomeMaster();
                        if (wouldBeAcquireSecondaryLock &&
                            getSecondaryLockNoWait(secondaryConnection)) {
                            logger.trace("Got secondary lock");
                            // If we get here, we think we might be able to become master.
                            // Get the latest stub before checking for a competing master.
                            fetchRMIStubUpdate(primaryConnection);
                            // Check for competing master
                            if (pingStub()) {
                                logger.trace("Stub ping succeeded; won't assume mastership");
                                primaryConnection.rollback();
                                secondaryConnection.rollback();
                                sleep(MASTER_MONITOR_SLEEP_MILLIS);
                            } else {
                                // OK, become master
                                becomeMaster();
                                // Leaving run() frees the single executor thread, so the
                                // maintenance step queued by becomeMaster can start.
                                break;
                            }
                        } else if (wouldBeAcquireSecondaryLock) {
                            // Couldn't acquire secondary lock; release primary lock, re-fetch stub and sleep
                            logger.trace("Failed to acquire secondary lock; releasing primary lock");
                            // Rolling back releases the primary lock, so the live master can take
                            // it back. The stub is then re-read in a new transaction.
                            primaryConnection.rollback();
                            fetchRMIStubUpdate(primaryConnection);
                            sleep(MASTER_MONITOR_SLEEP_MILLIS);
                        } else {
                            // Not allowed to become master; release primary lock, re-fetch stub and sleep
                            logger.trace("Not allowed to become master; " +
                                "will re-fetch stub and then sleep before contending for lock again");
                            primaryConnection.rollback();
                            fetchRMIStubUpdate(primaryConnection);
                            sleep(MASTER_MONITOR_SLEEP_MILLIS);
                        }
                    } // else if getPrimaryLockWithWait() returns false, will loop (essentially non-blocking)
                } catch (final Throwable t) {
                    // Rethrows a VirtualMachineError when STOP_ON_VIRTUAL_MACHINE_ERROR is set,
                    // which ends this monitor task.
                    handleVirtualMachineErrors(t);
                    logGeneralThrowable("Exception in MonitorMasterLocks loop", t);
                    // Rolls back both connections, which drops any lock they held, and replaces
                    // invalid ones. It keeps retrying until the database is reachable, then the
                    // loop starts over.
                    resetAndRefreshConnections();
                }
            }
        }
    }

    /**
     * Monitors a leased stub so as to grab the lease when it expires.
     */
    private static final class MonitorMasterLease implements Runnable {

        /**
         * Monitor object for waitForMillis, so notifyMonitoringThread can cut a long wait short.
         */
        private static final Object monitoringLock = new Object();

        @Override
        public void run() {
            forciblyLog(Level.INFO, "Monitoring master");
            // primaryConnection is assumed to be valid at start
            while (true) {
                try {
                    while (true) {
                        // Zero when the stub row is missing, which this loop handles as an expired
                        // lease.
                        final long msTillLeaseExpiration = getMillisTillLeaseExpiration(primaryConnection);
                        // A released lease has LeaseSeconds -1, so its remaining time is always
                        // negative and it is taken at once.
                        if (msTillLeaseExpiration <= 0) {
                            // Even though the stub we had prior was good, we
                            // need to verify the stub before trying to replace
                            // it!
                            logger.trace("Stub lease appears to have " +
                                "expired; will fetch latest stub and try to ping it...");
                            // A new master may already have written its stub after the old lease
                            // lapsed, so the newest stub is read and pinged before any takeover.
                            fetchRMIStubUpdate(primaryConnection);
                            if (pingStub()) {
                                // Server manager is OK, so the replacement
                                // attempt can be discontinued
                                logger.trace("Stub ping succeeded; " +
                                    "won't try to assume mastership");
                            } else if (selectExpiredStubForUpdate(primaryConnection)) {
                                // OK, become master
                                becomeMaster();
                                // return leaves both loops and ends the task, so the lease
                                // maintainer queued by becomeMaster can run.
                                return;
                            } else {
                                // The stub update check only returns that there IS an update, not what that update IS.
                                logger.trace("Stub was updated (or touched) by " +
                                    "or is currently locked by another server manager");
                                // A competing update happened, so the stub is fetched again to
                                // pick up whatever the new writer published.
                                fetchRMIStubUpdate(primaryConnection);
                            }
                            // After a takeover check, waits at least the minimum check interval
                            // (default 1500 ms) before querying the lease again.
                            sleep(LEASE_CHECK_MIN_INTERVAL_MILLIS);
                        } else {
                            boolean isTraceEnabled = logger.isTraceEnabled();
                            if (isTraceEnabled) {
                                logger.trace("Master lease still good for " + msTillLeaseExpiration + " ms");
                            }
                            final long sleepTime;
                            // Don't wait longer than the maximum check interval, if one is set
                            if (LEASE_CHECK_MAX_INTERVAL_MILLIS > 0 &&
                                    LEASE_CHECK_MAX_INTERVAL_MILLIS < msTillLeaseExpiration) {
                                if (isTraceEnabled) {
                                    logger.trace("Waiting for maximum lease check interval: " +
                                        LEASE_CHECK_MAX_INTERVAL_MILLIS + " ms");
                                }
                                sleepTime = LEASE_CHECK_MAX_INTERVAL_MILLIS;
                            } else {
                                sleepTime = msTillLeaseExpiration;
                            }
                            waitForMillis(sleepTime);
                        }
                    }
                } catch (final Throwable t) {
                    handleVirtualMachineErrors(t);
                    logGeneralThrowable("Exception in MonitorMasterLease loop", t);
                    // Only the primary connection is reset and refreshed, since this mode never
                    // opens a secondary connection.
                    resetAndRefreshConnections(true, false, true, false);
                }
            }
        }

        /**
         * Wakes a monitor blocked in waitForMillis. getMasterStub calls this when a caller's stub
         * looked bad but the database still shows the same stub.
         */
        static void notifyMonitoringThread() {
            synchronized (monitoringLock) {
                monitoringLock.notifyAll();
            }
        }

        /**
         * Waits up to or at the minimum interval use a plain sleep that cannot be woken. Longer
         * waits use monitoringLock.wait and, if woken early, sleep until the minimum interval has
         * passed. For example, with a 10000 ms wait woken after 400 ms, it sleeps 1100 ms more,
         * but woken after 5000 ms it does not sleep.
         */
        private static void waitForMillis(final long sleepTime) {
            if (sleepTime <= LEASE_CHECK_MIN_INTERVAL_MILLIS) {
                sleep(sleepTime);
            } else {
                final long startNanos = System.nanoTime();
                try {
                    synchronized (monitoringLock) {
                        monitoringLock.wait(sleepTime);
                    }
                } catch (final Throwable t) {
                    // An interrupted or failed wait falls through to the early-wake handling,
                    // unless a VirtualMachineError must be rethrown.
                    handleVirtualMachineErrors(t);
                }
                final long waitDurationNanos = System.nanoTime() - startNanos;
                final long waitDurationMillis = TimeUnit.NANOSECONDS.toMillis(waitDurationNanos);
                // The 100 ms slack keeps normal timer jitter from being logged as an early wake.
                if (waitDurationMillis < sleepTime - 100L && logger.isTraceEnabled()) {
                    logger.trace("Wait appears to have been stopped early after " +
                        waitDurationMillis + " ms");
                }
                final long remainder = LEASE_CHECK_MIN_INTERVAL_MILLIS - waitDurationMillis;
                if (remainder > 0L) {
                    if (logger.isTraceEnabled()) {
                        logger.trace("Have not yet waited minimum lease " +
                            "check interval; sleeping for " + remainder + " ms");
                    }
                    sleep(remainder);
                }
            }
        }
    }


    /**
     * Lock-mode maintenance loop for the current master. It takes the primary lock, releases the
     * secondary, holds the primary for MASTER_MAINTAINER_LOCK_HOLD_SECONDS while probing it from
     * the other connection, then takes the secondary and releases the primary. At every step the
     * master holds at least one lock, so no monitor can hold both. On entry the secondary lock
     * must already be held on secondaryConnection.
     */
    private static final class MasterLockMaintainer implements Runnable {

        @Override
        public void run() {
            // Pauses MASTER_MAINTAINER_PAUSE_MILLIS (default 950 ms) before the first cycle.
            sleep(MASTER_MAINTAINER_PAUSE_MILLIS);
            try {
                while (true) {
                    logger.trace("At start of MasterLockMaintainer loop");
                    // secondary connection is assumed to have a valid connection
                    getPrimaryLock();
                    final long lockHoldStartNanos = System.nanoTime();
                    releaseSecondaryLock();
                    // Let's keep this lock for a while to assert the fact that we are master.
                    final long waitingEndNanos = lockHoldStartNanos +
                        (MASTER_MAINTAINER_LOCK_HOLD_SECONDS * NANOS_PER_SECOND_LONG);

                    // If mastership is lost while waiting, this maintainer ends
                    try {
                        // Asks for the primary lock on the secondary connection while the primary
                        // connection holds it. This normally times out, and a success shows that
                        // the primary session has lost the lock.
                        waitByContendingForPrimaryLock(waitingEndNanos);
                    } catch (final LostMastershipException lme) {
                        break;
                    }

                    getSecondaryLock();
                    releasePrimaryLock();
                }
            } catch (final Throwable t) {
                handleVirtualMachineErrors(t);
                logGeneralThrowable("Exception in MasterLockMaintainer loop", t);
                // Any other failure hands off to MastershipRedeterminer, which decides from the
                // database whether this manager is still master.
                redetermineMastership();
            }
        }

        /**
         * Retries while the secondary connection, which still holds the secondary lock and so
         * keeps mastership, stays valid. Once that connection fails too, the exception propagates.
         */
        private void getPrimaryLock() throws SQLException {
            while (true) {
                try {
                    // If we can't get the primary lock without the secondary
                    // lock connection failing, we've got a problem...
                    getPrimaryLockWithIndefiniteWait(primaryConnection, secondaryConnection);
                    logger.trace("Got primary lock");
                    break;
                } catch (final SQLException sqle) {
                    if (isConnectionValid(secondaryConnection)) {
                        logGeneralThrowable("Failed to get primary lock in MasterLockMaintainer loop; retrying...", sqle);
                        // Create a new connection but leave the lock alone
                        primaryConnection = indefiniteRefreshWhileOtherValid(primaryConnection, secondaryConnection);
                    } else {
                        // we must propagate to allow recreation of the connections.
                        throw sqle;
                    }
                }
            }
        }

        /**
         * Rolling back ends the secondary transaction, which releases the secondary lock. A
         * failure is rethrown when the secondary connection is still valid, since that error is
         * real, or when the primary connection is invalid, since no lock would then be held.
         */
        private void releaseSecondaryLock() throws SQLException  {
            while (true) {
                try {
                    secondaryConnection.rollback();
                    // Right here we have the primary lock and NOT the secondary lock
                    logger.trace("Released secondary lock; will hold lock and wait for a while now");
                    break;
                } catch (final SQLException sqle) {
                    if (isConnectionValid(secondaryConnection) || !isConnectionValid(primaryConnection)) {
                        // Propagate so that mastership gets redetermined
                        throw sqle;
                    } else {
                        logGeneralThrowable("Failed to rollback " +
                            "secondary connection in MasterLockMaintainer; trying to refresh connection", sqle);
                        final ExtendedConnection secondaryConnectionPrior = secondaryConnection;
                        secondaryConnection = indefiniteRefreshWhileOtherValid(secondaryConnection, primaryConnection);
                        // refreshConnection returns the same object while it still tests valid. A
                        // different object means the old session and its lock are gone, which
                        // counts as released, while the same object loops to retry the rollback.
                        if (secondaryConnection != secondaryConnectionPrior) {
                            logger.trace("Released secondary lock; will hold lock and wait for a while now");
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Each pass waits the remaining whole seconds, capped at
         * MASTER_MAINTAINER_LOCK_CONTENTION_SECONDS. With 240 s and a 60 s cap that gives about
         * 60, 60, 60 and 59, until less than one second is left. Every
         * MASTER_MAINTAINER_LOCK_CONTENTION_PING_SECONDS the primary connection is checked, and
         * the attempt is cancelled if it is invalid.
         */
        private void waitByContendingForPrimaryLock(final long waitingEndNanos) throws SQLException, IOException, LostMastershipException {
            long nextWaitingNanos;
            while ((nextWaitingNanos = System.nanoTime()) < waitingEndNanos) {
                // Wait no longer than the remaining hold time, in whole seconds,
                // nor longer than MASTER_MAINTAINER_LOCK_CONTENTION_SECONDS
                final int waitTimeToUse =
                    Math.min((int) ((waitingEndNanos - nextWaitingNanos) / NANOS_PER_SECOND_LONG),
                        MASTER_MAINTAINER_LOCK_CONTENTION_SECONDS);
                // Less than one whole second remains, and a zero-second lock wait would not mean a
                // short wait, so the hold period ends here.
                if (waitTimeToUse == 0) {
                    break;
                }
                final boolean gotPrimaryLock;
                try {
                    gotPrimaryLock = getPrimaryLockWithWaitAndPing(secondaryConnection, primaryConnection,
                        waitTimeToUse, MASTER_MAINTAINER_LOCK_CONTENTION_PING_SECONDS);
                } catch (final SQLException sqle) {
                    // While the primary connection still holds the primary lock, a failed attempt
                    // on the secondary connection costs nothing, so that connection is replaced
                    // and contention goes on.
                    if (isConnectionValid(primaryConnection)) {
                        logGeneralThrowable("Exception when trying to " +
                            "contend for primary lock in MasterLockMaintainer; trying to refresh connection", sqle);
                        secondaryConnection = indefiniteRefreshWhileOtherValid(secondaryConnection, primaryConnection);
                        continue;
                    } else {
                        // See discussion on propagating SQLException in
                        // above releaseSecondaryLock() code
                        throw sqle;
                    }
                }
                // This connection was granted the primary lock, so the session behind
                // primaryConnection no longer holds it.
                if (gotPrimaryLock) {
                    logger.error("Got primary lock on secondary connection in MasterLockMaintainer");
                    if (isConnectionValid(primaryConnection)) {
                        logger.error("Obtained primary lock on secondary connection, yet primary connnection is still valid!!!!");
                    }
                    // Reads the stub through the connection that now holds the lock.
                    // fetchRMIStubUpdate clears isMaster if another manager has published a newer
                    // stub.
                    fetchRMIStubUpdate(secondaryConnection);
                    if (!isMaster) {
                        // Another server manager has taken mastership;
                        // roll back to ensure we release this lock
                        secondaryConnection.rollback();
                        revertToSlave();
                        throw new LostMastershipException();
                    } else {
                        // Still master; the secondary connection now holds
                        // the primary lock, so swap the connections
                        logger.trace("Switching primary and secondary connections");
                        final ExtendedConnection swapConnection = primaryConnection;
                        primaryConnection = secondaryConnection;
                        secondaryConnection = swapConnection;
                        secondaryConnection = indefiniteRefreshWhileOtherValid(secondaryConnection, primaryConnection);
                    }
                }
            }
            logger.trace("Done waiting");
            // Restores the default wait timeout on the secondary connection before
            // getSecondaryLock, so that wait is not bounded by a timeout left from contention.
            resetWaitTimeoutOnSecondaryConnection();
        }

        private void resetWaitTimeoutOnSecondaryConnection() throws SQLException {
            if (!dataStoreType.usesSeparateWaitTimeoutSettingStatements()) {
                return;
            }
            while (true) {
                try {
                    resetWaitTimeout(secondaryConnection);
                    logger.trace("Wait timeout reset");
                    break;
                } catch (final SQLException sqle) {
                    if (isConnectionValid(primaryConnection)) {
                        logGeneralThrowable("Failed to reset wait timeout on secondary connection; retrying...", sqle);
                        final ExtendedConnection secondaryConnectionPrior = secondaryConnection;
                        secondaryConnection = indefiniteRefreshWhileOtherValid(secondaryConnection, primaryConnection);
                        // A different connection object has no timeout set, so the reset counts as
                        // done.
                        if (secondaryConnection != secondaryConnectionPrior) {
                            logger.trace("Wait timeout reset");
                            break;
                        }
                    } else {
                        // see discussion on propagating SQLException in
                        // above releaseSecondaryLock() code
                        throw sqle;
                    }
                }
            }
        }

        /**
         * Takes the secondary lock while the primary is still held, so the release of the primary
         * that follows never leaves both locks free.
         */
        private static void getSecondaryLock() throws SQLException {
            while (true) {
                try {
                    // If we can't get the secondary lock while holding the primary
                    // lock without the primary failing, we've got a problem...
                    getSecondaryLockWithIndefiniteWait(secondaryConnection, primaryConnection);
                    logger.trace("Obtained secondary lock");
                    break;
                } catch (final SQLException sqle) {
                    if (isConnectionValid(primaryConnection)) {
                        logGeneralThrowable("Failed to get secondary lock in MasterLockMaintainer loop; retrying...", sqle);
                        // Create a new connection but leave the lock alone
                        secondaryConnection = indefiniteRefreshWhileOtherValid(secondaryConnection, primaryConnection);
                    } else {
                        // See discussion on propagating SQLException in
                        // above releaseSecondaryLock() code
                        throw sqle;
                    }
                }
            }
        }

        /**
         * The touch and the commit run in the same transaction. The commit releases the primary
         * lock and records LastTouchTime. If the commit fails on a connection that is now invalid
         * while the secondary is valid, a replacement connection means the old session and its
         * lock are gone.
         */
        private static void releasePrimaryLock() throws SQLException {
            while (true) {
                // Touch immediately before committing; the commit releases
                // the primary lock and the touch records the release time
                try {
                    touchRMIStub(primaryConnection);
                    primaryConnection.commit();
                    logger.trace("Released primary lock");
                    break;
                } catch (final SQLException sqle) {
                    if (isConnectionValid(primaryConnection) || !isConnectionValid(secondaryConnection)) {
                        // see discussion on propagating SQLException in releaseSecondaryLock() above
                        throw sqle;
                    } else {
                        logGeneralThrowable("Failed to commit touch of " +
                            "RMI stub in MasterLockMaintainer loop; will try new connection", sqle);
                        final ExtendedConnection primaryConnectionPrior = primaryConnection;
                        primaryConnection = indefiniteRefreshWhileOtherValid(primaryConnection, secondaryConnection);
                        if (primaryConnection != primaryConnectionPrior) {
                            logger.trace("Released primary lock");
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Signals that mastership has been lost.  Allows main control loop to
         * break easily.
         */
        private static class LostMastershipException extends Exception {
            private static final long serialVersionUID = 1L;
        }
    }

    /**
     * Lease-mode maintenance. It renews the lease every LEASE_RENEWAL_INTERVAL_SECONDS, and only
     * while UpdateCount still equals the count written by becomeMaster. With defaults of 8 s and
     * 29 s, three missed renewals (24 s) still fit inside one lease.
     */
    private static final class MasterLeaseMaintainer implements Runnable {

        /**
         * For this task the shared executor thread runs at priority 10. The finally block restores
         * the old priority, because the same thread runs the next queued step.
         */
        private static final int PRIORITY = 10;

        /**
         * The UpdateCount produced by this manager's setRMIStub. Any later takeover increments it,
         * so renewal stops matching.
         */
        private final long origUpdateCount;

        MasterLeaseMaintainer(final long origUpdateCount) {
            this.origUpdateCount = origUpdateCount;
        }

        @Override
        public void run() {
            final Thread currentThread = Thread.currentThread();
            final int origPriority = currentThread.getPriority();
            if (origPriority < PRIORITY) {
                currentThread.setPriority(PRIORITY);
            }
            try {
                // primaryConnection is assumed to have a valid connection
                while (true) {
                    sleep(LEASE_RENEWAL_INTERVAL_SECONDS * 1000L);
                    while (true) {
                        try {
                            // Zero rows updated means another manager has written the stub since,
                            // so the transaction is rolled back, the new stub is read, and this
                            // manager reverts to slave.
                            if (touchRMIStubIfNotUpdatedSince(primaryConnection, origUpdateCount)) {
                                primaryConnection.commit();
                                logger.trace("Stub lease updated");
                            } else {
                                primaryConnection.rollback();
                                // Pull the new stub on the way out the door for informational purposes
                                fetchRMIStubUpdate(primaryConnection);
                                revertToSlave();
                                return;
                            }
                            break;
                        } catch (final Throwable t) {
                            handleVirtualMachineErrors(t);
                            logGeneralThrowable("Exception in MasterLeaseMaintainer loop", t);
                            // After a failure the renewal is retried at once on the refreshed
                            // primary connection. The refresh itself sleeps
                            // DB_RETRY_INTERVAL_MILLIS between attempts while the database is
                            // unreachable.
                            resetAndRefreshConnections(true, false, true, false);
                        }
                    }
                }
            } finally {
                currentThread.setPriority(origPriority);
            }
        }
    }

    /**
     * Runs after MasterLockMaintainer fails. It waits for the secondary lock on a fresh
     * connection, then either keeps mastership or reverts to slave, depending on the stub it
     * reads.
     */
    private static final class MastershipRedeterminer implements Runnable {
        @Override
        public void run() {
            forciblyLog(Level.WARN, "Redetermining mastership...");
            // Reset both connections so that any other thread blocked on them
            // is released, but only refresh the secondary connection
            resetAndRefreshConnections(true, true, false, true);
            while (true) {
                try {
                    // True only when the secondary lock was obtained within
                    // MASTER_REDETERMINER_LOCK_WAIT_SECONDS (default 1).
                    final boolean isReleaseSecondaryLockNeeded =
                        getSecondaryLockWithWait(secondaryConnection, MASTER_REDETERMINER_LOCK_WAIT_SECONDS);
                    fetchRMIStubUpdate(secondaryConnection);
                    // fetchRMIStubUpdate has cleared isMaster, so a newer stub from another
                    // manager is in the table.
                    if (!isMaster) {
                        if (isReleaseSecondaryLockNeeded) {
                            // Let's roll back to ensure we release this lock
                            secondaryConnection.rollback();
                        }
                        revertToSlave();
                        break;
                    } else if (isReleaseSecondaryLockNeeded) {
                        logger.trace("Got secondary lock prior to losing mastership");
                        forciblyLog(Level.INFO, "Retained mastership.");
                        startMasterLockMaintenance();
                        break;
                    } else {
                        // Neither outcome is certain yet, so the loop waits for the secondary lock
                        // again.
                        logger.trace("Did not get secondary lock but still determining mastership...");
                    }
                } catch (final Throwable t) {
                    handleVirtualMachineErrors(t);
                    logGeneralThrowable("Exception in MastershipRedeterminer loop", t);
                    // Only the secondary connection is reset and refreshed here, since that is the
                    // connection this loop uses.
                    resetAndRefreshConnections(false, true, false, true);
                }
            }
        }
    }

    // Constants

    private static final long NANOS_PER_SECOND_LONG = 1000L * 1000L * 1000L;

    /**
     * Table and column names used to build every statement below. The tables themselves come from
     * the CacheMasterNegotiator.sql resource that createTables runs.
     */
    private static final String HANDSHAKE_LOCK_TABLE = "HandshakeLocks";
    private static final String LOCK_NAME_COLUMN = "Name";

    /**
     * Placeholders replaced per data store: the table hint in SELECT_LOCK_SQL and the current-time
     * expression in the stub updates.
     */
    private static final String TABLE_HINT_TOKEN = "<HINT>";
    private static final String SYS_TIME_TOKEN = "<SYS_TIME>";

    private static final String RMI_STUBS_TABLE = "RMIStubs";
    private static final String STUB_NAME_COLUMN = "Name";
    private static final String UPDATE_COUNT_COLUMN = "UpdateCount";
    private static final String LAST_TOUCH_TIME_COLUMN = "LastTouchTime";
    private static final String LEASE_SECONDS_COLUMN = "LeaseSeconds";
    private static final String STUB_COLUMN = "Stub";

    /**
     * Selects a handshake row by name, the single parameter. Each data store adds its own locking
     * clause or table hint.
     */
    private static final String SELECT_LOCK_SQL = "select " +
        LOCK_NAME_COLUMN + " from " + HANDSHAKE_LOCK_TABLE + " " + TABLE_HINT_TOKEN +
        " where " + LOCK_NAME_COLUMN + " = ?";

    /**
     * Oracle and Postgres add their locking clause after this text. Removing the token leaves only
     * an extra space.
     */
    private static final String SELECT_LOCK_SQL_NO_HINT = SELECT_LOCK_SQL.replace(TABLE_HINT_TOKEN, "");

    private static final String CREATE_LOCK_ROW_SQL = "insert into " + HANDSHAKE_LOCK_TABLE +
        " (" + LOCK_NAME_COLUMN + ") values ( ? )";
    private static final String SELECT_STUB_NAME_SQL = "select " +
        STUB_NAME_COLUMN + " from " + RMI_STUBS_TABLE +
        " where " + STUB_NAME_COLUMN + " = ?";
    /**
     * A new stub row starts at UpdateCount 0. getRMIStub skips it, since it asks for counts above
     * 0, and the expired-stub query treats it as free to claim.
     */
    private static final String CREATE_STUB_ROW_SQL = "insert into " + RMI_STUBS_TABLE +
        " (" + STUB_NAME_COLUMN + ", " + UPDATE_COUNT_COLUMN + ") values ( ?, 0 )";
    /**
     * Parameters are the stub name and the last known count. A row comes back only when its
     * UpdateCount is higher, so an unchanged stub reads as no update.
     */
    private static final String SELECT_STUB_SQL = "select " +
        UPDATE_COUNT_COLUMN + ", " + STUB_COLUMN + " from " + RMI_STUBS_TABLE +
        " where " + STUB_NAME_COLUMN + " = ? and " + UPDATE_COUNT_COLUMN + " > ?";
    /**
     * Parameters are lease seconds, serialized stub bytes and stub name. Each write increments
     * UpdateCount and stamps the database time.
     */
    private static final String UPDATE_STUB_SQL = "update " + RMI_STUBS_TABLE + " set " +
        LAST_TOUCH_TIME_COLUMN + " = " + SYS_TIME_TOKEN + ", " +
        UPDATE_COUNT_COLUMN + " = " + UPDATE_COUNT_COLUMN + " + 1, " +
        LEASE_SECONDS_COLUMN + " = ?, " +
        STUB_COLUMN + " = ? where " +
        STUB_NAME_COLUMN + " = ?";
    private static final String TOUCH_STUB_SQL = "update " + RMI_STUBS_TABLE + " set " +
        LAST_TOUCH_TIME_COLUMN + " = " + SYS_TIME_TOKEN +
        " where " +
        STUB_NAME_COLUMN + " = ?";

    /**
     * Parameters are the stub name and the expected UpdateCount.
     */
    private static final String TOUCH_STUB_IF_NOT_UPDATED_SINCE_SQL = TOUCH_STUB_SQL +
        " and " + UPDATE_COUNT_COLUMN + " = ?";

    /**
     * Parameters are the stub name and the update count from this manager's own stub write.
     */
    private static final String RELEASE_LEASE_SQL =
        "update " + RMI_STUBS_TABLE + " set " +
        LAST_TOUCH_TIME_COLUMN + " = " + SYS_TIME_TOKEN + ", " +
        LEASE_SECONDS_COLUMN + " = -1" +
        " where " +
        STUB_NAME_COLUMN + " = ? and " +
        UPDATE_COUNT_COLUMN + " = ?";

    private static final String SELECT_STUB_UPDATE_COUNT_SQL = "select " +
        UPDATE_COUNT_COLUMN + " from " + RMI_STUBS_TABLE +
        " where " + STUB_NAME_COLUMN + " = ?";

    private static final Logger logger = LogR.getLogger(CacheMasterNegotiator.class.getName());

    /**
     * Passed to LoggingEvent as the logging class name, so log4j locates the caller from the stack
     * frames after Logger.
     */
    private static final String LOGGER_CLASSNAME = org.apache.log4j.Logger.class.getName();

    // Ultra-light file servers don't take part in cache master negotiation
    private static final boolean IS_ULTRA_LIGHT_FILE_SERVER;

    // Whether HA cluster mastership is enabled
    private static final boolean HA_CLUSTER_MASTERSHIP_ENABLED;

    // Whether mastership is maintained through a lease on the stub row rather
    // than through the handshake locks
    private static final boolean USE_LOW_LOCKING_ALGORITHM;

    // Whether this host is allowed to become master, per wt.cache.master.hostname
    private static boolean CAN_BECOME_MASTER;

    // Whether a VirtualMachineError should stop monitor or mastership maintenance threads
    private static final boolean STOP_ON_VIRTUAL_MACHINE_ERROR;

    // Name for our master server manager RMI object
    private static final String STUB_NAME;

    // Names of locking rows in database
    private static final String PRIMARY_LOCK_NAME;
    private static final String SECONDARY_LOCK_NAME;

    // The amount of time we'll wait for a lock per attempt when waiting indefinitely
    private static final int INDEFINITE_WAIT_LOCK_CHUNK_SECONDS;

    // Timeout for Connection.isValid()
    private static final int IS_CONNECTION_VALID_TIMEOUT_SECONDS;

    // The amount of time to wait to acquire the primary lock when seeing if we can monitor master
    private static final int MASTER_MONITOR_PRIMARY_LOCK_WAIT_SECONDS;

    // The amount of time to wait before trying to again monitor an active master.
    private static final long MASTER_MONITOR_SLEEP_MILLIS;

    // The amount of time to pause before starting master lock maintenance
    private static final long MASTER_MAINTAINER_PAUSE_MILLIS;

    // The amount of time to hold a lock
    private static final int MASTER_MAINTAINER_LOCK_HOLD_SECONDS;

    // The longest single wait a MasterLockMaintainer spends contending for
    // the primary lock on the secondary connection
    private static final int MASTER_MAINTAINER_LOCK_CONTENTION_SECONDS;

    // Interval at which the other connection is checked while contending for
    // the primary lock
    private static final int MASTER_MAINTAINER_LOCK_CONTENTION_PING_SECONDS;

    // Lock wait used when redetermining mastership and at startup
    private static final int MASTER_REDETERMINER_LOCK_WAIT_SECONDS;

    // The amount of time to sleep before checking for connection validity when
    // trying to refresh a broken connection indefinitely
    private static final long INDEFINITE_CONNECTION_REFRESH_SLEEP_MILLIS;

    // This is the amount of time to wait before pinging the master
    // and, if down, contend for mastership
    private static final long WAIT_FOR_MASTER_PING_INTERVAL_MILLIS;

    /**
     * Sleep between attempts when resetAndRefreshConnections cannot get a connection.
     */
    private static final long DB_RETRY_INTERVAL_MILLIS;

    /**
     * Written to LeaseSeconds by setRMIStub. Monitors treat the stub as expired once this many
     * seconds pass without a touch.
     */
    private static final int LEASE_DURATION_SECONDS;

    // We should update the stub faster than the lease duration
    private static final int LEASE_RENEWAL_INTERVAL_SECONDS;

    /**
     * Minimum gap between lease checks, also the limit below which waitForMillis sleeps instead of
     * waiting on the monitor.
     */
    private static final long LEASE_CHECK_MIN_INTERVAL_MILLIS;
    /**
     * Upper limit on one lease wait. A value of zero or less lets a wait run to the lease's full
     * remaining time.
     */
    private static final long LEASE_CHECK_MAX_INTERVAL_MILLIS;

    // The database-specific code to use
    private static final DataStoreType dataStoreType;

    // Variables

    private static volatile MasterServerManagerStubData stubData;
    /**
     * stubData is written only while holding this lock. Readers take the volatile value without
     * locking.
     */
    private static final Object stubDataLock = new Object(); // Only used when setting stub data

    /**
     * Connection of its own for forceRMIStubUpdate, so callers of getMasterStub never touch the
     * state machine's connections. It is created lazily and set to null after a failed refresh.
     */
    private static Connection stubCheckConnection;
    private static final Object stubCheckConnectionLock = new Object();

    /**
     * Set by fetchRMIStubUpdate and becomeMaster. Other threads read it through isMaster() without
     * locking.
     */
    private static volatile boolean isMaster;

    private static final ThreadFactory PING_THREAD_FACTORY =
            new NamedThreadFactory("DBConnectionPinger", true);
    /**
     * One scheduler thread runs the Pinger tasks that watch the other connection during long lock
     * waits.
     */
    private static final ScheduledExecutorService pingExecutor =
            Executors.newScheduledThreadPool(1, PING_THREAD_FACTORY);
    /**
     * Never set, so isConnectionValid(Connection) always logs failures.
     */
    private static final AtomicBoolean ATOMIC_FALSE = new AtomicBoolean();

    private static final StateMachineExecutor stateMachineExecutor = new StateMachineExecutor();

    /**
     * Shared by the state-machine tasks. The lock-mode maintainer swaps and replaces them, and the
     * secondary stays null in low-locking mode.
     */
    private static ExtendedConnection primaryConnection;
    private static ExtendedConnection secondaryConnection;

    /**
     * Copy-on-write, so listeners may be added or removed while fireMastershipChangedEvent is
     * iterating.
     */
    private static Collection<ChangeListener> mastershipChangeListeners = new CopyOnWriteArrayList<>();

    static {
        try {
            WTProperties localProperties = WTProperties.getLocalProperties();

            IS_ULTRA_LIGHT_FILE_SERVER = localProperties.getProperty("wt.intersvrcom.ultraLight",false);

            // The older property serves only as the default for wt.cache.ha.enabled. Ultra-light
            // servers are always excluded.
            HA_CLUSTER_MASTERSHIP_ENABLED = !IS_ULTRA_LIGHT_FILE_SERVER &&
                localProperties.getProperty("wt.cache.ha.enabled",
                    localProperties.getProperty("wt.manager.haClusterMastership.enabled", true));

            USE_LOW_LOCKING_ALGORITHM = localProperties.getProperty("wt.cache.ha.useLowLockingAlgorithm", true);

            final String masterHostnamesProperty =
                MBeanUtilities.cleanupString(localProperties.getProperty("wt.cache.master.hostname"), null);
            // Names are separated by commas or whitespace, so "hostA, hostB" gives hostA and
            // hostB, and any one local name approves this host. A host whose check throws counts
            // as non-local, and without the property any host may become master.
            if (masterHostnamesProperty != null) {
                boolean localHostIsApproved = false;
                final String[] hostnames = masterHostnamesProperty.split("[,\\s]+");
                for (final String hostname : hostnames) {
                    try {
                        if (RMIServer.isLocalHost(hostname)) {
                            localHostIsApproved = true;
                            break;
                        }
                    } catch (final IOException e) {
                        if (logger.isEnabledFor(Level.WARN)) {
                            logger.warn("Exception when checking whether " +
                                "host, " + hostname + ", is local; will treat as non-local", e);
                        }
                    }
                }
                CAN_BECOME_MASTER = localHostIsApproved;
            } else {
                CAN_BECOME_MASTER = true;
            }

            STOP_ON_VIRTUAL_MACHINE_ERROR =
                localProperties.getProperty("wt.manager.stopOnVirtualMachineError", true);

            STUB_NAME = localProperties.getProperty("wt.cache.ha.cacheMasterStubName", "CacheMaster");

            // With the default stub name these are "CacheMaster-Primary" and
            // "CacheMaster-Secondary".
            PRIMARY_LOCK_NAME = STUB_NAME + "-Primary";
            SECONDARY_LOCK_NAME = STUB_NAME + "-Secondary";

            INDEFINITE_WAIT_LOCK_CHUNK_SECONDS =
                localProperties.getProperty("wt.cache.ha.indefiniteWaitLockChunkSeconds", 3);

            IS_CONNECTION_VALID_TIMEOUT_SECONDS =
                    localProperties.getProperty("wt.cache.ha.isConnectionValidTimeoutSeconds", 4);

            MASTER_MONITOR_PRIMARY_LOCK_WAIT_SECONDS =
                localProperties.getProperty("wt.cache.ha.masterMonitor.primaryLockWaitSeconds", 60);
            MASTER_MONITOR_SLEEP_MILLIS =
                localProperties.getProperty("wt.cache.ha.masterMonitor.sleepMillis", 1000);

            MASTER_MAINTAINER_PAUSE_MILLIS =
                localProperties.getProperty("wt.cache.ha.masterMaintainer.pauseMillis", 950);
            MASTER_MAINTAINER_LOCK_HOLD_SECONDS =
                localProperties.getProperty("wt.cache.ha.masterMaintainer.lockHoldSeconds", 240);
            MASTER_MAINTAINER_LOCK_CONTENTION_SECONDS =
                localProperties.getProperty("wt.cache.ha.masterMaintainer.lockContentionSeconds", 60);
            MASTER_MAINTAINER_LOCK_CONTENTION_PING_SECONDS =
                localProperties.getProperty("wt.cache.ha.masterMaintainer.lockContentionPingSeconds", 10);

            MASTER_REDETERMINER_LOCK_WAIT_SECONDS =
                localProperties.getProperty("wt.cache.ha.masterRedeterminer.lockWaitSeconds", 1);

            INDEFINITE_CONNECTION_REFRESH_SLEEP_MILLIS =
                    localProperties.getProperty("wt.cache.ha.indefiniteConnectionRefreshSleepSeconds", 3000);

            // wait times all in milliseconds
            WAIT_FOR_MASTER_PING_INTERVAL_MILLIS =
                localProperties.getProperty("wt.cache.ha.waitForMasterPingIntervalMillis", 1000);

            DB_RETRY_INTERVAL_MILLIS =
                localProperties.getProperty("wt.cache.ha.dbRetryIntervalMillis", 2000);

            LEASE_DURATION_SECONDS =
                localProperties.getProperty("wt.cache.ha.leaseDurationSeconds", 29);

            LEASE_RENEWAL_INTERVAL_SECONDS =
                localProperties.getProperty("wt.cache.ha.leaseRenewalIntervalSeconds", 8);

            LEASE_CHECK_MIN_INTERVAL_MILLIS =
                localProperties.getProperty("wt.cache.ha.leaseCheckMinIntervalMillis", 1500);
            LEASE_CHECK_MAX_INTERVAL_MILLIS =
                localProperties.getProperty("wt.cache.ha.leaseCheckMaxIntervalMillis", 10000);

            // Matched without regard to case. Any value other than Oracle or SQLServer selects
            // Postgres.
            final String dataStore = localProperties.getProperty("wt.db.dataStore", "Oracle").trim();
            dataStoreType = "Oracle".equalsIgnoreCase(dataStore) ?
                    DataStoreType.OracleDST.instance :
                    "SQLServer".equalsIgnoreCase(dataStore) ?
                            DataStoreType.SQLServerDST.instance :
                            DataStoreType.PostgresDST.instance;

        } catch (final IOException e) {
            // Reading the local properties failed, so class initialization fails and the class
            // cannot be used.
            logger.error("Failed to initialize CacheMasterNegotiator", e);
            throw new ExceptionInInitializerError(e);
        }
    }

    // **********
    // * Public API
    // **********

    public static ServerManager getMasterStub() {
        // Ultra-light servers use the local master instance and never consult the database.
        if (IS_ULTRA_LIGHT_FILE_SERVER) {
            return getLocalMasterServerManagerInstance();
        }
        // The volatile field is read once, so the null check and the stub come from the same
        // snapshot.
        final MasterServerManagerStubData tempStubData = stubData;
        return tempStubData != null ? tempStubData.msmStub : null;
    }

    /**
     * Gets the replacment for the supplied cache master
     *
     * @param  prevMaster  The server manager that was thought to be the cache master.
     * @return  An RMI reference to the cache master.  The stub may have changed from the supplied
     *          {@link ServerManager} (which should be the current stub obtained from
     *          {@link #getMasterStub()}), indicating that mastership may have recently changed.
     *          If this method returns the same stub, then either mastership has not changed or
     *          mastership has changed but this thread hasn't yet received the update.
     *          <code>null</code> should normally not be returned.
     */
    public static ServerManager getMasterStub(final ServerManager prevMaster) {
        if (IS_ULTRA_LIGHT_FILE_SERVER) {
            return getLocalMasterServerManagerInstance();
        }
        final MasterServerManagerStubData tempStub = stubData;
        if (tempStub != null) {
            final ServerManager currentStub = tempStub.msmStub;
            // A caller whose previous stub differs from the current one is only behind, so the
            // current stub is returned without any database access.
            if (prevMaster == null || !prevMaster.equals(currentStub)) {
                return currentStub;
            }
        }

        // The caller's stub is current but failed for the caller, so the database is checked for a
        // newer one.
        forceRMIStubUpdate(tempStub);

        final MasterServerManagerStubData updatedStub = stubData;
        if (updatedStub == null) {
            return null;
        }
        final ServerManager returnStub = updatedStub.msmStub;
        // In lease mode, an unchanged stub after a forced update means the master may be gone, so
        // the lease monitor is woken to check at once instead of at its next scheduled time.
        if (USE_LOW_LOCKING_ALGORITHM &&
                prevMaster != null &&
                prevMaster.equals(returnStub)) {
            logger.trace("Previous stub is apparently bad and " +
                "new stub is unchanged; expediting master lease check");
            MonitorMasterLease.notifyMonitoringThread();
        }
        return returnStub;
    }

    /**
     * Does nothing if stubData changed since the caller read it, since another thread has already
     * refreshed it. Otherwise it makes up to two fetch attempts, refreshing the connection after
     * the first failure. A connection that cannot be refreshed is dropped so the next call opens a
     * new one. Runtime exceptions propagate unchanged.
     */
    private static void forceRMIStubUpdate(final MasterServerManagerStubData tempStub) {
        synchronized (stubCheckConnectionLock) {
            if (stubData != tempStub) {
                return;
            } else if (stubCheckConnection == null) {
                try {
                    stubCheckConnection = getNewConnection();
                } catch (final SQLException sqle) {
                    return;
                }
            }
            for (int i = 0; i < 2; i++) {
                try {
                    fetchRMIStubUpdate(stubCheckConnection);
                    return;
                } catch (final RuntimeException re) {
                    throw re;
                } catch (final Exception e) {
                    logGeneralThrowable("fetchRMIStubUpdate() failed", e);
                    try {
                        stubCheckConnection = refreshConnection(stubCheckConnection);
                    } catch (final SQLException sqle) {
                        stubCheckConnection = null;
                        break;
                    }
                }
            }
        }
    }

    private static ExtendedConnection refreshConnection(final ExtendedConnection conn) throws SQLException {
        return (ExtendedConnection) refreshConnection((Connection) conn);
    }

    /**
     * Returns the same object while it tests valid, and otherwise a new connection.
     */
    private static Connection refreshConnection(final Connection conn) throws SQLException {
        return isConnectionValid(conn) ? conn : getNewConnection();
    }

    /**
     * && binds tighter than ||, so this reads (ultra-light and flagged) or isMaster.
     */
    public static boolean isMaster() {
        // An ultra-light file server is master when flagged as such
        return IS_ULTRA_LIGHT_FILE_SERVER && RemoteServerManager.ServerFlag || isMaster;
    }

    // **********
    // * Low-level Helper Methods
    // **********

    private static ExtendedConnection getNewConnection() throws SQLException {
        try {
            // Auto-commit is turned off so that row locks and stub writes last until an explicit
            // commit or rollback.
            final Connection conn = ((DataSource) DataServiceFactory.getDefault().get(DataSource.class)).getConnection();
            final ExtendedConnection proxy;
            try {
                conn.setAutoCommit(false);
                proxy = (ExtendedConnection) Proxy.newProxyInstance(
                    CacheMasterNegotiator.class.getClassLoader(),
                    new Class<?>[] { ExtendedConnection.class },
                    new ConnectionInvocationHandler(conn));
            } catch (final SQLException | RuntimeException e) {
                // The raw connection is closed when wrapping fails, and a failure to close is
                // attached to the original exception as suppressed.
                try {
                    conn.close();
                } catch (final SQLException closeSqle) {
                    e.addSuppressed(closeSqle);
                }
                throw e;
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Acquired connection " + proxy);
            }
            return proxy;
        } catch (final SQLException sqle) {
            logGeneralThrowable("Failed to acquire JDBC connection", sqle);
            throw sqle;
        }
    }

    // Gets an identifier for the connection's session using
    // data-store-specific SQL
    static Object getSessionId(final Connection conn) throws SQLException {
        // Returns the first column of the first row, or null when the query returns no row.
        try (final Statement stmt = conn.createStatement()) {
            try (final ResultSet rs = stmt.executeQuery(dataStoreType.getSessionIdSQL())) {
                if (rs.next()) {
                    return rs.getObject(1);
                }
            }
        }
        return null;
    }

    private static void getPrimaryLockWithIndefiniteWait(final Connection conn, final Connection other)
            throws SQLException {
        getLockWithIndefiniteWait(conn, other, PRIMARY_LOCK_NAME);
    }

    private static void getSecondaryLockWithIndefiniteWait(final Connection conn, final Connection other)
            throws SQLException {
        getLockWithIndefiniteWait(conn, other, SECONDARY_LOCK_NAME);
    }

    private static boolean getSecondaryLockNoWait(final Connection conn)
            throws SQLException {
        return getLockNoWait(conn, SECONDARY_LOCK_NAME);
    }

    private static boolean getPrimaryLockWithWait(final Connection conn, final int seconds)
            throws SQLException {
        return getLockWithWait(conn, PRIMARY_LOCK_NAME, seconds);
    }

    private static boolean getSecondaryLockWithWait(final Connection conn, final int seconds)
            throws SQLException {
        return getLockWithWait(conn, SECONDARY_LOCK_NAME, seconds);
    }

    private static boolean getPrimaryLockWithWaitAndPing(final Connection conn, final Connection other,
            final int seconds, final int pingSeconds) throws SQLException {
        return getLockWithWaitAndPing(conn, other, PRIMARY_LOCK_NAME, seconds, pingSeconds);
    }

    /**
     * With seconds 60 and pingSeconds 10, the other connection is checked every 10 s during the
     * wait. With pingSeconds zero or less, or seconds at or below pingSeconds (for example 5 and
     * 10), it is a plain timed wait.
     */
    private static boolean getLockWithWaitAndPing(final Connection conn, final Connection other, final String lockName,
            final int seconds, final int pingSeconds) throws SQLException {
        // Both the ping path and the plain path start only if the other connection is valid when
        // called.
        if (!isConnectionValid(other)) {
            throw new SQLException("Lost other connection was invalid");
        } else if (pingSeconds <= 0 || seconds <= pingSeconds) {
            return getLockWithWait(conn, lockName, seconds);
        }
        // Check other connection every pingSeconds and cancel the lock attempt if it is no longer valid
        final AtomicBoolean done = new AtomicBoolean();
        // waitContext is null on Oracle. try-with-resources skips closing a null resource.
        try (final WaitContext waitContext = getWaitContext(conn, seconds)) {
            try (final PreparedStatement stmt = conn.prepareStatement(dataStoreType.getLockWithWaitSQL(seconds))) {
                final Future<?> future = pingExecutor.scheduleWithFixedDelay(
                    new Pinger(other, stmt, done), pingSeconds, pingSeconds, TimeUnit.SECONDS);
                try {
                    return getLock(stmt, lockName);
                } finally {
                    // done is set before the cancel, so a Pinger that is already running neither
                    // cancels the finished statement nor logs.
                    done.set(true);
                    future.cancel(true);
                }
            }
        }
    }

    /**
     * Cancels the blocking lock query when the other connection stops being valid, so the waiting
     * thread gets an exception instead of waiting out the full timeout.
     */
    private static final class Pinger implements Runnable {
        private final Connection other;
        private final PreparedStatement stmt;
        private final AtomicBoolean done;

        Pinger(final Connection other, final PreparedStatement stmt, final AtomicBoolean done) {
            this.other = other;
            this.stmt = stmt;
            this.done = done;
        }

        @Override
        public void run() {
            // The validity check can take up to IS_CONNECTION_VALID_TIMEOUT_SECONDS, so done is
            // checked again before cancelling.
            if (!done.get() && !isConnectionValid(other, done)) {
                if (done.get()) {
                    return;
                }
                try {
                    stmt.cancel();
                } catch (final SQLException sqle) {
                    try {
                        // A failed cancel is logged only when the statement is still open and the
                        // lock attempt has not finished.
                        if (!stmt.isClosed() && !done.get()) {
                            logGeneralThrowable("Failed to cancel statement", sqle);
                        }
                    } catch (final SQLException _sqle) {
                        // Only log if the lock attempt is not already done
                        if (!done.get()) {
                            logGeneralThrowable("Failed to cancel statement", sqle);
                            logGeneralThrowable("Failure in Statement.isClosed()", _sqle);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null on data stores that put the timeout in the lock statement.
     */
    private static WaitContext getWaitContext(final Connection conn, final int waitTimeoutSec) throws SQLException {
        return dataStoreType.usesSeparateWaitTimeoutSettingStatements() ?
            new WaitContext(conn, waitTimeoutSec) : null;
    }

    /**
     * Sets the wait timeout when created and resets it when closed, so the timeout covers only the
     * lock statement inside the try block.
     */
    private static final class WaitContext implements AutoCloseable {
        private final Connection conn;
        WaitContext(final Connection conn, final int waitTimeoutSec) throws SQLException {
            this.conn = conn;
            setWaitTimeout(conn, waitTimeoutSec);
        }
        @Override
        public void close() throws SQLException {
            resetWaitTimeout(conn);
        }
    }

    private static void setWaitTimeout(final Connection conn, final int waitTimeoutSec) throws SQLException {
        if (dataStoreType.usesSeparateWaitTimeoutSettingStatements()) {
            try (final PreparedStatement stmt =
                conn.prepareStatement(dataStoreType.getWaitTimeoutSetSQL(waitTimeoutSec))) {
                stmt.execute();
            }
        }
    }

    private static void resetWaitTimeout(final Connection conn) throws SQLException {
        if (dataStoreType.usesSeparateWaitTimeoutSettingStatements()) {
            try (final PreparedStatement stmt =
                conn.prepareStatement(dataStoreType.getWaitTimeoutResetSQL())) {
                stmt.execute();
            }
        }
    }

    /**
     * Waits in chunks of INDEFINITE_WAIT_LOCK_CHUNK_SECONDS (default 3), checking the other
     * connection before each chunk. A lock freed after 7 s takes three chunks and logs two
     * warnings. Once the other connection is invalid this throws instead of waiting on.
     */
    private static void getLockWithIndefiniteWait(final Connection conn, final Connection other,
            final String lockName) throws SQLException {
        while (true) {
            if (!isConnectionValid(other)) {
                throw new SQLException("Lost other connection in getLockWithIndefiniteWait");
            }
            if (getLockWithWait(conn, lockName, INDEFINITE_WAIT_LOCK_CHUNK_SECONDS)) {
                break;
            } else if (logger.isEnabledFor(Level.WARN)) {
                logger.warn("Failed to acquire lock " + lockName +
                    " in " + INDEFINITE_WAIT_LOCK_CHUNK_SECONDS + " seconds; retrying...");
            }
        }
    }

    private static boolean getLockNoWait(final Connection conn, final String lockName)
            throws SQLException {
        try (final PreparedStatement stmt = conn.prepareStatement(dataStoreType.getLockNoWaitSQL())) {
            return getLock(stmt, lockName);
        }
    }

    private static boolean getLockWithWait(final Connection conn, final String lockName, final int waitTimeoutSec)
            throws SQLException {
        try (final WaitContext waitContext = getWaitContext(conn, waitTimeoutSec)) {
            try (final PreparedStatement stmt =
                    conn.prepareStatement(dataStoreType.getLockWithWaitSQL(waitTimeoutSec))) {
                return getLock(stmt, lockName);
            }
        }
    }

    private static boolean getLock(final PreparedStatement stmt, final String lockName)
            throws SQLException {
        stmt.setString(1, lockName);
        return getLock(stmt);
    }

    /**
     * A returned row means the row lock is held until the transaction ends. No row, as when the
     * lock row is absent, gives false. A lock failure rolls back through the context and gives
     * false, and any other error propagates.
     */
    private static boolean getLock(final PreparedStatement stmt) throws SQLException {
        try (final LockAttemptContext lockAttemptContext = dataStoreType.getLockAttemptContext(stmt.getConnection())) {
            try (final ResultSet rs = stmt.executeQuery()) {
                // If we got a row, we have the lock... The DB enforces this!
                return rs.next();
            } catch (final SQLException sqle) {
                if (dataStoreType.isLockAttemptFailure(sqle)) {
                    lockAttemptContext.rollback();
                    return false;
                }
                throw sqle;
            }
        }
    }

    /**
     * Reads only a row whose UpdateCount is above the cached count (0 when nothing is cached). For
     * example, a cached count of 5 fetches a row at 6 but not at 5. Returns whether a newer row
     * was found. A stub equal to the local master instance keeps the local instance and sets
     * isMaster, while any other stub clears it.
     */
    private static boolean fetchRMIStubUpdate(final Connection conn) throws SQLException, IOException {
        synchronized (stubDataLock) {
            final MasterServerManagerStubData oldMSMSD = stubData;
            logger.trace(oldMSMSD != null ? "Checking for RMI stub update" : "Fetching RMI stub");
            final MasterServerManagerStubData newMSMSD = getRMIStub(conn, oldMSMSD != null ? oldMSMSD.updateCount : 0);
            if (newMSMSD == null) {
                logger.trace("No stub update found");
                return false;
            }
            final ServerManagerImpl.MasterServerManagerImpl localMaster = getLocalMasterServerManagerInstance();
            if (localMaster.equals(newMSMSD.msmStub)) {
                // The new RMI stub is actually our stub, so ensure that isMaster is true.
                stubData = new MasterServerManagerStubData(localMaster, newMSMSD.updateCount);
                isMaster = true;
            } else {
                isMaster = false;
                stubData = newMSMSD;
            }
            forciblyLog(Level.INFO, "Master stub retrieved: " + newMSMSD.msmStub);
            return true;
        }
    }

    /**
     * A null stub column, a missing class or an object that is not a ServerManager gives data with
     * a null stub and the row's count. Other read failures propagate as IOException.
     */
    private static MasterServerManagerStubData getRMIStub(final Connection conn, final long minUpdateCount)
            throws SQLException, IOException {
        try (final PreparedStatement stmt = conn.prepareStatement(SELECT_STUB_SQL)) {
            stmt.setString(1, STUB_NAME);
            stmt.setLong(2, minUpdateCount);
            try (final ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                final long updateCount = rs.getLong(1);
                final byte[] stubBytes = rs.getBytes(2);
                if (stubBytes == null) {
                    return new MasterServerManagerStubData(null, updateCount);
                }
                ServerManager stub;
                try {
                    try (final InputStream in = new ByteArrayInputStream(stubBytes)) {
                        try (final ObjectInputStream objectIn = new ObjectInputStream(in)) {
                            stub = (ServerManager) objectIn.readObject();
                        }
                    }
                } catch (final ClassNotFoundException cnfe) {
                    logger.warn("Stub class was not found!", cnfe);
                    stub = null;
                } catch (final ClassCastException cce) {
                    logger.warn("Stub is not a ServerManager!", cce);
                    stub = null;
                }
                return new MasterServerManagerStubData(stub, updateCount);
            }
        }
    }

    /**
     * Serializes the local master's RMI stub and writes it with a fresh lease. The update
     * increments UpdateCount, and becomeMaster reads the new count in the same transaction.
     */
    private static void setRMIStub(final Connection conn, final ServerManagerImpl.MasterServerManagerImpl msmi)
            throws SQLException, IOException {
        byte[] stubByteArr;
        {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (final ObjectOutputStream objectOut = new ObjectOutputStream(out)) {
                objectOut.writeObject(msmi.getStub());
            }
            stubByteArr = out.toByteArray();
        }

        // The statement comes from the connection proxy's cache, so this close() leaves it open
        // for reuse.
        final PreparedStatement ps = conn.prepareStatement(dataStoreType.getUpdateStubSQL());
        try {
            ps.setInt(1, LEASE_DURATION_SECONDS);
            ps.setBytes(2, stubByteArr);
            ps.setString(3, STUB_NAME);
            ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    private static void touchRMIStub(final Connection conn) throws SQLException {
        try (final PreparedStatement stmt = conn.prepareStatement(dataStoreType.getTouchStubSQL())) {
            stmt.setString(1, STUB_NAME);
            stmt.executeUpdate();
        }
    }

    /**
     * True when the row still has the given UpdateCount and was touched. False when another writer
     * has changed the count or the row is missing.
     */
    private static boolean touchRMIStubIfNotUpdatedSince(final Connection conn, final long updateCount)
            throws SQLException {
        try (final PreparedStatement stmt = conn.prepareStatement(dataStoreType.getTouchStubIfNotUpdatedSinceSQL())) {
            stmt.setString(1, STUB_NAME);
            stmt.setLong(2, updateCount);
            return stmt.executeUpdate() > 0;
        }
    }

    /**
     * Returns 0 when the stub row is missing.
     */
    private static long getRMIStubUpdateCount(final Connection conn) throws SQLException {
        try (final PreparedStatement stmt = conn.prepareStatement(SELECT_STUB_UPDATE_COUNT_SQL)) {
            stmt.setString(1, STUB_NAME);
            try (final ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getLong(1);
                }
            }
        }
        return 0;
    }

    /**
     * Returns true when the stub row matched the expiry conditions and is now locked in the
     * connection's open transaction. The lock lasts until becomeMaster commits. A lock held by
     * someone else rolls back through the context and gives false.
     */
    private static boolean selectExpiredStubForUpdate(final Connection conn) throws SQLException {
        logger.trace("Attempting to acquire lock on expired stub...");
        try (final LockAttemptContext lockAttemptContext = dataStoreType.getLockAttemptContext(conn)) {
            try (final PreparedStatement stmt =
                    conn.prepareStatement(dataStoreType.getSelectExpiredStubForUpdateSQL())) {
                stmt.setString(1, STUB_NAME);
                try (final ResultSet rs = stmt.executeQuery()) {
                    final boolean isLockAcquired = rs.next();
                    if (!isLockAcquired) {
                        logger.trace("Stub lease has not yet expired");
                    } else if (logger.isTraceEnabled()) {
                        final Timestamp timestamp = rs.getTimestamp(1);
                        final int leaseDuration = rs.getInt(2);
                        logger.trace("Stub lease expired; last touched at " + renderAsTimestampPlusTimeZone(timestamp) +
                            " with a lease of " + leaseDuration + " seconds; lock acquired");
                    }
                    return isLockAcquired;
                }
            } catch (final SQLException sqle) {
                if (dataStoreType.isLockAttemptFailure(sqle)) {
                    logger.trace("Failed to acquire lock on expired stub");
                    lockAttemptContext.rollback();
                    return false;
                }
                throw sqle;
            }
        }
    }

    /**
     * Renders a timestamp along with its time zone.
     *
     * @param timestamp A timestamp.
     * @return The rendered timestamp, or <code>null</code> if the timestamp is <code>null</code>.
     */
    private static String renderAsTimestampPlusTimeZone(final Timestamp timestamp) {
        return timestamp == null ? null : MBeanUtilities.renderAsTimestampPlusTimeZone(timestamp);
    }

    /**
     * Rounds up to whole milliseconds. For example, 18.5012 s gives 18502 ms and -0.2 s gives -200
     * ms, while a missing row gives 0, which the monitor treats as expired.
     */
    private static long getMillisTillLeaseExpiration(final Connection conn) throws SQLException {
        try (final PreparedStatement stmt = conn.prepareStatement(dataStoreType.getSecondsTillLeaseExpirationSQL())) {
            stmt.setString(1, STUB_NAME);
            try (final ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? (long) Math.ceil(1000d * rs.getDouble(1)) : 0L;
            }
        }
    }

    private static boolean isConnectionValid(final Connection conn) {
        return isConnectionValid(conn, ATOMIC_FALSE);
    }

    /**
     * A version of <code>{@link java.sql.Connection#isValid(int)}</code> that
     * skips its logging once <code>done</code> has been set.
     *
     * @param conn   The database connection whose validity to test.
     * @param done   Once <code>true</code>, failures are no longer logged since
     *               the caller is no longer interested in them.
     */
    private static boolean isConnectionValid(final Connection conn, final AtomicBoolean done) {
        if (conn == null) {
            return false;
        }
        // The start time is needed only for the failure log, which is skipped once done is set.
        final long startTime = done.get() ? 0L : System.nanoTime();
        final boolean result;
        try {
            result = conn.isValid(IS_CONNECTION_VALID_TIMEOUT_SECONDS);
        } catch (final SQLException sqle) {
            if (!done.get()) {
                logGeneralThrowable("SQLException occurred in isValid() for " + conn, sqle);
            }
            // Treat as invalid and let the calling thread deal with it
            return false;
        }
        if (!result && !done.get()) {
            final long duration = System.nanoTime() - startTime;
            final double durationInSeconds =
                (double) duration / (double) NANOS_PER_SECOND_LONG;
            // A call that took at least the timeout is logged as a probable timeout. With a 4 s
            // timeout, 4.01 s gets the timeout message, while 0.5 s gets an error with a stack
            // trace.
            if (duration >= ((long) IS_CONNECTION_VALID_TIMEOUT_SECONDS) *
                    NANOS_PER_SECOND_LONG) {
                logger.error("isValid() returned false for " + conn +
                    ", presumably due to timeout; took " + durationInSeconds +
                    " seconds");
            } else {
                logger.error("isValid() returned false for " + conn +
                    "; took " + durationInSeconds + " seconds",
                    new IllegalStateException("Invalid JDBC connection"));
            }
        }
        return result;
    }

    /**
     * Lock rows are needed only in lock mode, and the stub row is needed in both modes. The
     * statements cached during setup are then closed, so later work prepares its own.
     */
    private static void initDB(final ExtendedConnection conn) throws SQLException {
        createTables(conn);
        if (!USE_LOW_LOCKING_ALGORITHM) {
            ensureLockRow(conn, PRIMARY_LOCK_NAME);
            ensureLockRow(conn, SECONDARY_LOCK_NAME);
        }
        ensureStubRow(conn);
        conn.clearStatementCache();
    }

    /**
     * The script's statements are separated by blank lines, so "create table A ...\n\ncreate table
     * B ..." runs as two statements. The whole script commits together or is rolled back on an SQL
     * error.
     */
    private static void createTables(final Connection conn) throws SQLException {
        try (final InputStream in = CacheMasterNegotiator.class.getResourceAsStream("CacheMasterNegotiator.sql");
                final Statement stmt = conn.createStatement()) {
            for (final String ddl : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim().split("\\n\\s*\\n")) {
                stmt.execute(ddl);
            }
            conn.commit();
        } catch (final SQLException sqle) {
            conn.rollback();
            throw sqle;
        } catch (final IOException ioe) {
            throw new SQLException(ioe);
        }
    }

    private static void ensureLockRow(final Connection conn, final String lockName) throws SQLException {
        ensureRow(conn, SELECT_LOCK_SQL_NO_HINT, CREATE_LOCK_ROW_SQL, lockName, "lock");
    }

    private static void ensureStubRow(final Connection conn) throws SQLException {
        ensureRow(conn, SELECT_STUB_NAME_SQL, CREATE_STUB_ROW_SQL, STUB_NAME, "stub");
    }

    /**
     * Makes two passes. A failed insert, such as when another server creates the same row first,
     * is logged at debug level and rolled back, and the second pass selects again. If the row is
     * still missing, this throws IllegalStateException.
     */
    private static void ensureRow(final Connection conn, final String selectSql, final String insertSql,
            final String name, final String type) throws SQLException {
        for (int i = 0; i < 2; i++) {
            try (final PreparedStatement stmt = conn.prepareStatement(selectSql)) {
                stmt.setString(1, name);
                try (final ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        if (logger.isTraceEnabled()) {
                            logger.trace(type + " row already exists for: " + name);
                        }
                        return;
                    }
                }
            }
            if (i > 0) {
                throw new IllegalStateException("Failed to find or create " + type + " row: " + name);
            }
            // prepareCall is not intercepted by the connection proxy, so this statement is not
            // cached and is closed for real.
            try (final PreparedStatement stmt = conn.prepareCall(insertSql)) {
                stmt.setString(1, name);
                boolean isCommitted = false;
                try {
                    stmt.executeUpdate();
                    conn.commit();
                    isCommitted = true;
                    if (logger.isTraceEnabled()) {
                        logger.trace(type + " row created for: " + name);
                    }
                    return;
                } catch (final SQLException sqle) {
                    if (logger.isDebugEnabled()) {
                        logGeneralThrowable(Level.DEBUG, "Insert failed for " + type + " row: " + name, sqle);
                    }
                } finally {
                    if (!isCommitted) {
                        conn.rollback();
                    }
                }
            }
        }
    }

    /**
     * False when there is no stub data or no stub, or when the remote ping throws RemoteException.
     * Any other exception propagates to the calling loop.
     */
    private static boolean pingStub() {
        final MasterServerManagerStubData tempStubData = stubData;
        if (tempStubData == null || tempStubData.msmStub == null) {
            return false;
        }
        logger.trace("Pinging stub...");
        try {
            tempStubData.msmStub.ping();
            return true;
        } catch (final RemoteException re) {
            logger.debug("Stub ping failed", re);
            return false;
        }
    }
    /**
     * In lease mode an ineligible host starts no monitor and just uses the published stub. In lock
     * mode the monitor always runs and checks eligibility itself.
     */
    private static void startMonitoringMaster() {
        if (USE_LOW_LOCKING_ALGORITHM) {
            if (canBecomeMaster()) {
                stateMachineExecutor.execute(new MonitorMasterLease());
            }
        } else {
            stateMachineExecutor.execute(new MonitorMasterLocks());
        }
    }

    /**
     * Called first in each catch that may see Throwable, so a VirtualMachineError ends the task
     * when configured and is otherwise logged like any error.
     */
    private static void handleVirtualMachineErrors(final Throwable t) {
        if (STOP_ON_VIRTUAL_MACHINE_ERROR && t instanceof VirtualMachineError) {
            throw (VirtualMachineError) t;
        }
    }

    // Logs at FATAL for a VirtualMachineError, otherwise at ERROR
    private static void logGeneralThrowable(final Object msg, final Throwable t) {
        logGeneralThrowable((t instanceof VirtualMachineError) ? Level.FATAL : Level.ERROR, msg, t);
    }

    /**
     * The level is checked here, and then forciblyLog sends the event straight to the appenders,
     * along with each SQLException chained by getNextException.
     */
    private static void logGeneralThrowable(final Level level, final Object msg, final Throwable t) {
        if (logger.isEnabledFor(level)) {
            forciblyLog(level, msg, t);
            // Also log any chained SQLExceptions
            if (t instanceof SQLException) {
                SQLException nextSqle = ((SQLException) t).getNextException();
                while (nextSqle != null) {
                    forciblyLog(level, "Next Exception", nextSqle);
                    nextSqle = nextSqle.getNextException();
                }
            }
        }
    }

    private static void resetAndRefreshConnections() {
        resetAndRefreshConnections(true, true, true, true);
    }

    // ******************
    // * Low-Level Methods which Call Low-Level Helper Methods
    // ******************

    private static void resetAndRefreshConnections(final boolean resetPrimaryConnection,
            final boolean resetSecondaryConnection, final boolean refreshPrimaryConnection,
            final boolean refreshSecondaryConnection) {
        // Only connections that are still valid are rolled back. Rolling back releases their row
        // locks, and a connection whose rollback or reset fails is closed so the refresh below
        // replaces it. The refresh then retries every DB_RETRY_INTERVAL_MILLIS until it succeeds.
        if (resetPrimaryConnection && isConnectionValid(primaryConnection)) {
            try {
                // Roll back the transaction to start clean
                primaryConnection.rollback();
                // In low-locking mode no wait timeout is ever set on the primary connection, so
                // only the rollback is needed.
                if (!USE_LOW_LOCKING_ALGORITHM) {
                    // in case a wait timeout was left set
                    resetWaitTimeout(primaryConnection);
                }
            } catch (final SQLException sqle) {
                logGeneralThrowable("Failed to rollback or reset primary connection", sqle);
                if (isConnectionValid(primaryConnection)) {
                    try {
                        primaryConnection.close();
                    } catch (final SQLException _sqle) {
                        // Only worth logging if the connection still claims to be valid
                        if (isConnectionValid(primaryConnection)) {
                            logGeneralThrowable("Failed to close " +
                                "misbehaving primary connection!!", _sqle);
                        }
                    }
                }
            }
        }
        if (resetSecondaryConnection && isConnectionValid(secondaryConnection)) {
            try {
                secondaryConnection.rollback();
                resetWaitTimeout(secondaryConnection);
            } catch (final SQLException sqle) {
                logGeneralThrowable("Failed to rollback or reset secondary connection", sqle);
                if (isConnectionValid(secondaryConnection)) {
                    try {
                        secondaryConnection.close();
                    } catch (final SQLException _sqle) {
                        // See corresponding block above for discussion
                        if (isConnectionValid(secondaryConnection)) {
                            logGeneralThrowable("Failed to close " +
                                "misbehaving secondary connection!!", _sqle);
                        }
                    }
                }
            }
        }
        while (true) {
            try {
                if (refreshPrimaryConnection) {
                    primaryConnection = refreshConnection(primaryConnection);
                }
                if (refreshSecondaryConnection) {
                    secondaryConnection = refreshConnection(secondaryConnection);
                }
                break;
            } catch (final SQLException sqle) {
                // Keep retrying until the database can be reached again
                sleep(DB_RETRY_INTERVAL_MILLIS);
            }
        }
    }

    /**
     * Returns early on interruption without rethrowing, unless a VirtualMachineError must
     * propagate.
     */
    private static void sleep(final long ms) {
        try {
            Thread.sleep(ms);
        } catch (final Throwable e) {
            handleVirtualMachineErrors(e);
        }
    }

    private static void forciblyLog(final Level l, final Object msg) {
        forciblyLog(l, msg, null);
    }

    private static void forciblyLog(final Level l, final Object msg, final Throwable t) {
        // Hand the event directly to the appenders, bypassing the logger's level
        logger.callAppenders(new LoggingEvent(LOGGER_CLASSNAME, CacheMasterNegotiator.logger, l, msg, t));
    }

    private static ServerManagerImpl.MasterServerManagerImpl getLocalMasterServerManagerInstance() {
        return ServerManagerImpl.getLocalMasterInstance();
    }

    // assumes the caller holds the lock(s) needed to become master
    private static void becomeMaster() throws SQLException, IOException {
        forciblyLog(Level.INFO, "Attempting to assume cluster mastership...");
        final long updateCount;
        final ServerManagerImpl.MasterServerManagerImpl localMaster = getLocalMasterServerManagerInstance();
        // The stub write, the read of the new count and the commit happen under stubDataLock, so
        // fetchRMIStubUpdate cannot run in between on another thread. The commit releases
        // whichever lock the caller held, the primary lock or the lock on the expired stub row.
        synchronized (stubDataLock) {
            setRMIStub(primaryConnection, localMaster);
            // Get stub update count in the same transaction
            updateCount = getRMIStubUpdateCount(primaryConnection);
            // Commit RMI stub update (additionally committing lock release)
            primaryConnection.commit();
            // and note that now we are the master servermanager
            stubData = new MasterServerManagerStubData(localMaster, updateCount);
            isMaster = true;
            if (USE_LOW_LOCKING_ALGORITHM) {
                // The shutdown hook releases the lease only while UpdateCount still equals this
                // value, so it never clears a later master's lease.
                LowLockingShutdownHandler.setUpdateCount(updateCount);
            }
        }
        logger.trace("Mastership committed and primary lock released");
        forciblyLog(Level.INFO, "Assumed cluster mastership; master stub set to " + localMaster.getStub());
        // The local cache instances are shut down on each change of mastership, both here and in
        // revertToSlave.
        CacheManager.shutdownInstances();
        fireMastershipChangedEvent();
        startMastershipMaintenance(updateCount);
    }

    public static void addMastershipChangeListener(final ChangeListener listener) {
        mastershipChangeListeners.add(listener);
    }

    public static void removeMastershipChangeListener(final ChangeListener listener) {
        mastershipChangeListeners.remove(listener);
    }

    /**
     * Listeners run one after another on the calling thread, which is the state-machine thread for
     * becomeMaster and revertToSlave.
     */
    private static void fireMastershipChangedEvent() {
        if (!mastershipChangeListeners.isEmpty()) {
            final ChangeEvent event = new ChangeEvent(CacheMasterNegotiator.class);
            for (final ChangeListener listener : mastershipChangeListeners) {
                listener.stateChanged(event);
            }
        }
    }

    /**
     * Releases the master lease at once in low-locking mode. The shutdown hook that the same
     * handler registers does the same release when the JVM exits.
     */
    static void shutdown() {
        if (USE_LOW_LOCKING_ALGORITHM) {
            LowLockingShutdownHandler.instance.run();
        }
    }

    private static final class LowLockingShutdownHandler implements Runnable {

        /**
         * Creating the instance registers this handler as a JVM shutdown hook. That happens the
         * first time the class is used, from becomeMaster or shutdown().
         */
        private static final LowLockingShutdownHandler instance = new LowLockingShutdownHandler();

        /**
         * Written by the thread that became master and read by the shutdown hook thread, hence
         * volatile.
         */
        private volatile long updateCount;

        static void setUpdateCount(final long updateCount) {
            instance.updateCount = updateCount;
        }

        private LowLockingShutdownHandler() {
            Runtime.getRuntime().addShutdownHook(new Thread(null, this, getClass().getName()));
        }

        @Override
        public void run() {
            // A manager that is not master holds no lease, so it has nothing to release.
            if (USE_LOW_LOCKING_ALGORITHM && isMaster) {
                releaseMasterLease();
            }
        }

        private void releaseMasterLease() {
            try {
                final Connection conn = getNewConnection();
                try {
                    // Uses a new connection, because the state-machine connections may be in use
                    // or mid-transaction at shutdown. The commit happens only when a row matched,
                    // that is, when UpdateCount is still this manager's.
                    if (releaseMasterLease(conn, updateCount)) {
                        conn.commit();
                        forciblyLog(Level.INFO, "Master lease released.");
                    }
                } finally {
                    conn.close();
                }
            } catch (final SQLException sqle) {
                logGeneralThrowable("Error occurred while attempting to release master lease", sqle);
            }
        }

        private static boolean releaseMasterLease(final Connection conn, final long updateCount) throws SQLException {
            try (final PreparedStatement stmt = conn.prepareStatement(dataStoreType.getReleaseLeaseSql())) {
                stmt.setString(1, STUB_NAME);
                stmt.setLong(2, updateCount);
                return stmt.executeUpdate() > 0;
            }
        }
    }

    /**
     * Chooses the maintenance task for the active mode and queues it behind the step that called
     * becomeMaster.
     */
    private static void startMastershipMaintenance(final long updateCount) {
        if (USE_LOW_LOCKING_ALGORITHM) {
            startMasterLeaseMaintenance(updateCount);
        } else {
            startMasterLockMaintenance();
        }
    }

    private static void startMasterLeaseMaintenance(final long updateCount) {
        stateMachineExecutor.execute(new MasterLeaseMaintainer(updateCount));
    }

    private static void startMasterLockMaintenance() {
        stateMachineExecutor.execute(new MasterLockMaintainer());
    }

    private static void redetermineMastership() {
        stateMachineExecutor.execute(new MastershipRedeterminer());
    }

    /**
     * Queues the monitor after the current task ends, so the former master then competes like any
     * other server manager.
     */
    private static void revertToSlave() {
        forciblyLog(Level.WARN, "Reverting master to slave.");
        CacheManager.shutdownInstances();
        fireMastershipChangedEvent();
        startMonitoringMaster();
    }

    /**
     * Keeps trying to get a usable connection, sleeping between attempts. It gives up, rethrowing
     * the last error, only once the other connection is also invalid. A connection that still
     * tests valid comes back as the same object.
     */
    private static ExtendedConnection indefiniteRefreshWhileOtherValid(final ExtendedConnection conn,
            final ExtendedConnection other) throws SQLException {
        while (true) {
            try {
                return refreshConnection(conn);
            } catch (final SQLException sqle) {
                // Wait a bit before checking again for the sake of the DB
                sleep(INDEFINITE_CONNECTION_REFRESH_SLEEP_MILLIS);
                if (!isConnectionValid(other)) {
                    throw sqle;
                }
            }
        }
    }

    // ****************
    // * Public Methods
    // ****************

    public static boolean isHAClusterMastershipEnabled() {
        return HA_CLUSTER_MASTERSHIP_ENABLED;
    }

    /**
     * Ultra-light servers skip negotiation entirely. The secondary connection is opened only in
     * lock mode. An SQLException in the first initDB pass is logged and the primary connection
     * refreshed, while one in the second pass propagates. determineInitialMaster then blocks the
     * caller until this manager has either become master or queued a monitor.
     */
    public static void start() throws SQLException {
        if (!IS_ULTRA_LIGHT_FILE_SERVER) {
            forciblyLog(Level.INFO, "Cache master stub name: " + STUB_NAME);
            if (USE_LOW_LOCKING_ALGORITHM) {
                forciblyLog(Level.INFO, "Using low-locking algorithm");
            }
            logger.trace("Acquiring primary connection");
            primaryConnection = getNewConnection();
            if (!USE_LOW_LOCKING_ALGORITHM) {
                logger.trace("Acquiring secondary connection");
                secondaryConnection = getNewConnection();
            }
            for (int i = 0; i < 2; i++) {
                try {
                    initDB(primaryConnection);
                } catch (final SQLException sqle) {
                    if (i > 0) {
                        throw sqle;
                    }
                    logGeneralThrowable("Exception initializing DB; retrying...", sqle);
                    primaryConnection = refreshConnection(primaryConnection);
                }
            }
            determineInitialMaster();
        }
    }

    /**
     * Runs on the caller's thread, not the executor, and loops until a live master is found or
     * this manager takes over. Runtime exceptions propagate, while other errors reset the
     * connections and the loop tries again.
     */
    private static void determineInitialMaster() throws SQLException {
        boolean hasAnnouncedNonmaster = false;
        while (true) {
            try {
                // Retrieve the latest stub on every pass
                fetchRMIStubUpdate(primaryConnection);
                if (pingStub()) {
                    // Stub found and works, so we're done determining mastership
                    logger.trace("Stub ping succeeded");
                    startMonitoringMaster();
                    break;
                } else {
                    // Stub master is invalid; let's try to acquire the lock; first
                    // make sure we can become master though
                    if (canBecomeMaster()) {
                        if (USE_LOW_LOCKING_ALGORITHM) {
                            // In lease mode mastership is claimed by locking the stub row once the
                            // database finds its lease expired.
                            if (selectExpiredStubForUpdate(primaryConnection)) {
                                becomeMaster();
                                break;
                            } else {
                                sleep(WAIT_FOR_MASTER_PING_INTERVAL_MILLIS);
                            }
                        } else {
                            // In lock mode both handshake locks are needed, as in
                            // MonitorMasterLocks. The primary lock gets a short wait and the
                            // secondary none.
                            if (getPrimaryLockWithWait(primaryConnection, MASTER_REDETERMINER_LOCK_WAIT_SECONDS)) {
                                logger.trace("Got primary lock");
                                // Both locks are needed to become master
                                if (getSecondaryLockNoWait(secondaryConnection)) {
                                    logger.trace("Got secondary lock");
                                    // If we get here, we think we might be able to become master
                                    // Check for competing master
                                    fetchRMIStubUpdate(primaryConnection);
                                    if (pingStub()) {
                                        // There is a competing master
                                        logger.trace("Stub ping succeeded; won't assume mastership");
                                        primaryConnection.rollback();
                                        secondaryConnection.rollback();
                                        startMonitoringMaster();
                                        break;
                                    } else {
                                        // OK, go become master
                                        becomeMaster();
                                        break;
                                    }
                                } else {
                                    // Couldn't get the secondary lock; release
                                    // the primary lock and try again.
                                    logger.trace("Failed to acquire secondary lock; releasing primary lock");
                                    primaryConnection.rollback();
                                }
                            } // else no primary lock; try again
                        }
                    } else if (!hasAnnouncedNonmaster) {
                        forciblyLog(Level.INFO, "Not allowed to become master; waiting for active master...");
                        hasAnnouncedNonmaster = true;
                        // Let's try again
                        sleep(WAIT_FOR_MASTER_PING_INTERVAL_MILLIS);
                    } else {
                        // Let's try again (but sleep a bit first)
                        logger.trace("Not allowed to become master; " +
                            "sleeping for a bit before re-checking for active master");
                        sleep(WAIT_FOR_MASTER_PING_INTERVAL_MILLIS);
                    }
                }
            } catch (final RuntimeException re) {
                throw re;
            } catch (final Exception e) {
                logGeneralThrowable("Exception in determineInitialMaster loop", e);
                // The secondary connection is reset and refreshed only in lock mode, the only mode
                // that opens it.
                resetAndRefreshConnections(true, !USE_LOW_LOCKING_ALGORITHM, true,
                    !USE_LOW_LOCKING_ALGORITHM);
            }
        }
    }

    /**
     * Reflects the wt.cache.master.hostname check made during class initialization.
     */
    private static boolean canBecomeMaster() {
        return CAN_BECOME_MASTER;
    }
}
