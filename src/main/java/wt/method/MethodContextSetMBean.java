package wt.method;

import java.sql.Timestamp;

public interface MethodContextSetMBean {

    long getId();

    Timestamp getCreationTime();

    int getContextCount();

    int getCompletedContextCount();

    int getErrorCount();

    double getAverageContextSeconds();

    double getLongestContextSeconds();

    double getAverageContextCpuSeconds();

    double getLongestContextCpuSeconds();

    String[] getContextIdsByContextTime();

    String[] getContextIdsByCpuTime();

    String[] getContextIdsByJDBCTime();

    String[] getContextIdsByPercentageCpuTime();

    String[] getSynopses();

    String[] getUsersNames();

    void removeCompletedContexts();

    void remove();
}
