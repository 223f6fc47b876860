package wt.epm.alternaterep;

import java.util.LinkedList;

public class RuleProcessorUtil {

    public static final String ROOTNODEPATH = "root";

    private static final String SEPARATOR = "|";

    public static String getPathAsString(String[] path) {
        return path == null ? null : String.join(SEPARATOR, path);
    }

    public static String getScopePath(String[] scope) {
        return getPathAsString(scope);
    }

    public static String getUniqueNDIDPath(EPMResultRule rule) {
        LinkedList<String> path = new LinkedList<String>();
        for (AlternateRepRule current = rule; current instanceof EPMResultRule; current = ((EPMResultRule) current).getParent()) {
            String uniqueNDID = ((EPMResultRule) current).getUniqueNDID();
            if (uniqueNDID == null) {
                break;
            }
            path.addFirst(uniqueNDID);
        }
        return path.isEmpty() ? null : getPathAsString(path.toArray(new String[path.size()]));
    }
}
