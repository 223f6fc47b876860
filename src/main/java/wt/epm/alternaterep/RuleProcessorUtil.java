package wt.epm.alternaterep;

import java.util.LinkedList;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class RuleProcessorUtil {

    public static final String ROOTNODEPATH = "root";

    private static final String SEPARATOR = "|";

    public static String getPathAsString(String[] path) {
        return path == null ? null : String.join(SEPARATOR, path);
    }

    public static String getScopePath(String[] scope) {
        return getPathAsString(scope);
    }

    /**
     * The result rule that a definition rule gives the occurrence of a node: the rule's action and representation
     * type, under the parent result when there is one; defined where the node path is the rule's scope.
     */
    protected static EPMResultRule createResultRuleFromDefinition(EPMDefinitionRule definitionRule, Integer occurrenceComponentId,
            EPMResultRule parentResult, Integer parentOccurrenceComponentId, String nodePath) throws WTException, WTPropertyVetoException {
        EPMResultRule result = EPMResultRule.newEPMResultRule(definitionRule.getActionType(), definitionRule.getRepresentationType(),
                occurrenceComponentId, nodePath);
        result.setDefined(nodePath != null && nodePath.equals(getScopePath(definitionRule.getScope())));
        if (definitionRule.getRepresentationReference() != null) {
            result.setRepresentationReference(definitionRule.getRepresentationReference());
        }
        if (parentResult != null) {
            result.setParent(parentResult);
        }
        return result;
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
