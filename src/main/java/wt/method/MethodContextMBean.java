package wt.method;

import java.io.IOException;
import java.sql.Timestamp;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;

import org.xml.sax.SAXException;

public interface MethodContextMBean {

    String getId();

    String getParentId();

    long getThreadId();

    String getThreadName();

    String getSessionId();

    String getUserName();

    String getTargetClass();

    String getTargetMethod();

    String getResultClass();

    String getSynopsis();

    String getAccessLogDetail();

    int getRedirects();

    boolean isRMICall();

    String[] getArgTypes();

    String[] getArgs();

    String getIeContextId();

    String[] getIeContextIds();

    String getServletRequestId();

    String getRemoteAddr();

    String getClientHost();

    Timestamp getStartTime();

    boolean isCompleted();

    boolean isRedirected();

    String getExecutionPhase();

    double getElapsedUnmarshalSeconds();

    double getElapsedExecutionSeconds();

    double getElapsedMarshalSeconds();

    double getElapsedTotalSeconds();

    double getElapsedTotalCpuSeconds();

    double getElapsedTotalUserSeconds();

    long getBlockedCount();

    double getBlockedSeconds();

    long getWaitedCount();

    double getWaitedSeconds();

    long getBytesAllocated();

    double getPercentageOfTotalCpuTime();

    double getProcessPercentageOfTotalCpuTime();

    double getPercentageOfProcessCpuTime();

    double getAverageActiveContexts();

    boolean isError();

    long getRemoteCacheCalls();

    double getElapsedRemoteCacheSeconds();

    double getPercentageOfElapsedTimeInRemoteCaching();

    long getJNDICalls();

    double getElapsedJNDISeconds();

    double getPercentageOfElapsedTimeInJNDI();

    long getJDBCQueryCalls();

    double getElapsedJDBCSeconds();

    double getPercentageOfElapsedTimeInJDBC();

    double getJDBCConnectionWaitTimeSeconds();

    double getPercentageOfElapsedTimeInJDBCConnWait();

    String[] getJDBCDatabaseSessionIds();

    String getCurrentJDBCDatabaseSessionId();

    String getExceptionClass();

    String getExceptionMessage();

    String[] getExceptionStackTrace();

    String[] getStackTrace();

    String[] dumpStackTrace();

    void emailStackTrace(String recipients, String subject) throws IOException, SAXException;

    long getWTObjectsConstructed();

    long getWTObjectsFinalized();

    CompositeData getObjectCounterData() throws OpenDataException;

    CompositeData getBlockingCallInfo() throws OpenDataException;

    String[] getRemoteCacheCallReport();

    TabularData getRemoteCacheCallData() throws OpenDataException;

    void interrupt();
}
