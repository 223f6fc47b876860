/*
 * A locale variant of the method context set MBean descriptions that ResourceBundle.getBundle
 * picks for the zh_CN locale. It uses the same member-name "__descr" key scheme as the base
 * bundle. Any key not found here is resolved through the parent chain, ending at the base bundle.
 */
package wt.method;

import java.util.ListResourceBundle;

/**
 * Resource containing localized descriptions of the attributes and
 * operations of wt.method.MethodContextSetMBean.
 *
 */
public class MethodContextSetMBeanResource_zh_CN extends ListResourceBundle {

/**
 * Keys must match the base bundle's keys exactly for these values to override the parent's.
 */
static final Object[][] contents = {
    {"MethodContextSetMBean__descr", "Set of method contexts and aggregate data thereon."},
    {"getAverageContextCpuSeconds__descr", "Average CPU seconds consumed by each context"},
    {"getAverageContextSeconds__descr", "Average contexts duration in seconds"},
    {"getCompletedContextCount__descr", "Number of completed contexts in this set"},
    {"getContextCount__descr", "Number of contexts in this set"},
    {"getContextIdsByContextTime__descr", "List of context ids in order of decreasing context duration"},
    {"getContextIdsByCpuTime__descr", "List of context ids in order of decreasing CPU time"},
    {"getContextIdsByPercentageCpuTime__descr", "List of context ids in order of decreasing percentage CPU time consumed"},
    {"getCreationTime__descr", "Time at which this request set was created."},
    {"getErrorCount__descr", "Number of contexts in this set that encountered an error"},
    {"getId__descr", "Id of method context set; unique within a MethodContextMonitorMBean"},
    {"getLongestContextCpuSeconds__descr", "Most CPU seconds consumed by any context"},
    {"getLongestContextSeconds__descr", "Longest context duration in seconds"},
    {"getSynopses__descr", "Synopses (a combination of target class and method [where available] and AccessLogDetail) of contexts"},
    {"getUsersNames__descr", "User names of the contexts"},
    {"removeCompletedContexts__descr", "Remove all completed contexts from the set"},
    {"remove__descr", "Remove this context set"},
};

/**
 * Returns the shared static array, which ListResourceBundle reads when it first builds its lookup
 * table.
 */
public Object[][] getContents() { return contents; }

}
