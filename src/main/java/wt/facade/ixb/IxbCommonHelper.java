package wt.facade.ixb;

import com.ptc.windchill.instassm.ReleaseId;

import wt.method.MethodContext;
import wt.util.WTException;
import wt.util.version.WindchillVersion;

public class IxbCommonHelper {
    private static final String WINDCHILL_ASSEMBLY = "wnc";
    private static final String DTD_PREFIX = "standard";
    private static final String DTD_SUFFIX = ".dtd";
    private static final String SUMMARY_EVENT_CONTEXT = "wt.ixb.summaryEventContext";
    private static final String CHECK_FOR_DTD_VERSION = "wt.ixb.checkForDTDVersion";

    public static final String STANDARD_DTD = calculateStringDTD();
    public static final String STANDARD_DTD_ATTR_NAME = "standard-dtd";
    public static final String WINDCHILL_VERSION_ATTR_NAME = "windchill-version";
    public static final String TARGET_VERSION_ATTR_NAME = "target-version";
    public static final String IX_APPLICATION_CONTEXT = "ix-application-context";
    public static final String JAR_MANIFEST_NAME = "manifest.txt";
    public static final String JAR_OF_JAR_TRUE = "jar-of-jars=true";
    public static final String JAR_OF_JAR_FALSE = "jar-of-jars=false";

    public static String calculateStringDTD() {
        StringBuilder dtd = new StringBuilder(DTD_PREFIX);
        if (WindchillVersion.isAssemblyInstalled(WINDCHILL_ASSEMBLY)) {
            try {
                ReleaseId release = WindchillVersion.getInstalledAssemblyReleaseIdFor(WINDCHILL_ASSEMBLY);
                dtd.append(release.getMajor()).append(release.getMinor());
            }
            catch (WTException e) {
            }
        }
        return dtd.append(DTD_SUFFIX).toString();
    }

    public static void addSummaryEventContext() {
        MethodContext.getContext().put(SUMMARY_EVENT_CONTEXT, Boolean.TRUE);
    }

    public static void removeSummaryEventContext() {
        MethodContext.getContext().remove(SUMMARY_EVENT_CONTEXT);
    }

    public static boolean isSummaryEventContext() {
        return Boolean.TRUE.equals(MethodContext.getContext().get(SUMMARY_EVENT_CONTEXT));
    }

    public static void enableCheckForDTDVersion() {
        MethodContext.getContext().put(CHECK_FOR_DTD_VERSION, Boolean.TRUE);
    }

    public static void disableCheckForDTDVersion() {
        MethodContext.getContext().remove(CHECK_FOR_DTD_VERSION);
    }

    public static boolean isCheckForDTDVersionEnabled() {
        return Boolean.TRUE.equals(MethodContext.getContext().get(CHECK_FOR_DTD_VERSION));
    }

    public static IxbDocument newIxbDocument(java.io.InputStream stream, boolean needSchemaCheck) throws WTException {
        try {
            Class<?> helper = Class.forName("wt.ixb.publicforapps.IxbHelper");
            return (IxbDocument) helper.getMethod("newIxbDocument", java.io.InputStream.class, boolean.class).invoke(null, stream, needSchemaCheck);
        }
        catch (java.lang.reflect.InvocationTargetException e) {
            if (e.getCause() instanceof WTException) {
                throw (WTException) e.getCause();
            }
            throw new WTException(e.getCause());
        }
        catch (ReflectiveOperationException e) {
            throw new WTException(e);
        }
    }
}
