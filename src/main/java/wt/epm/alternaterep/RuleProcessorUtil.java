package wt.epm.alternaterep;

public class RuleProcessorUtil {

    public static final String ROOTNODEPATH = "root";

    private static final String SEPARATOR = "|";

    public static String getPathAsString(String[] path) {
        return path == null ? null : String.join(SEPARATOR, path);
    }
}
