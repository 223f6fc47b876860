/*
 * Static helpers that turn an EPMPathToOccurrence into root-prefixed component-id arrays,
 * unique-id arrays or a '|'-joined unique-id path. A RootPathToOccurrence marker yields only the
 * root entry, whatever its sequence. Result-rule creation is passed straight to RuleProcessorUtil.
 * The class also prints navigation units to standard output and shortens attribute paths to their
 * last segment.
 */
package wt.epm.filter;

import java.util.Collection;
import java.util.Iterator;

import wt.epm.EPMDocSubType;
import wt.epm.alternaterep.EPMDefinitionRule;
import wt.epm.alternaterep.EPMResultRule;
import wt.epm.alternaterep.RuleProcessorUtil;
import wt.epm.occurrence.EPMPathToOccurrence;
import wt.epm.structure.EPMReferenceType;
import wt.navigation.NavigationUnit;
import wt.occurrence.PathToOccurrence;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

class EPMMarkerUtility extends RuleProcessorUtil
{
    /**
     * Has two roles: it is the root entry at index 0 of component-id arrays, and a -1 in a path's
     * sequence or component id means that no id is present.
     */
    private static final int DEFAULT_COMPONENT_ID = -1;
    
    static final EPMDocSubType DST_EXT_SIMP_REP = EPMDocSubType.toEPMDocSubType("EXTERNALSIMPREP");
    static final EPMReferenceType RT_SIMP_REP_MASTER = EPMReferenceType.toEPMReferenceType("SIMP_REP_MASTER");

    /**
     * Passes the parent occurrence component id through unchanged.
     */
    protected static EPMResultRule createResultRuleFromDefinition(
            EPMDefinitionRule definitionRule,
            Integer occurrenceComponentId,
            EPMResultRule parentResult,
            Integer parentOccurrenceComponentId,
            String nodePath)
            throws WTException, WTPropertyVetoException
        {
            return RuleProcessorUtil.createResultRuleFromDefinition(definitionRule, occurrenceComponentId, parentResult, parentOccurrenceComponentId, nodePath);
        }
       /**
        * Same as the overload above, with a null parent occurrence component id.
        */
       protected static EPMResultRule createResultRuleFromDefinition(
            EPMDefinitionRule definitionRule,
            Integer occurrenceComponentId,
            EPMResultRule parentResult,
            String nodePath)
            throws WTException, WTPropertyVetoException
        {
            return RuleProcessorUtil.createResultRuleFromDefinition(definitionRule, occurrenceComponentId, parentResult, null, nodePath);
        }

    /**
     * A null sequence gives null. Otherwise index 0 is -1, followed by one entry per sequence
     * element, for example [5, -1, 7] gives [-1, 5, null, 7].
     */
    static Integer[] getComponentIDPath(EPMPathToOccurrence pathToOcc)
    {
        long[] componentIdSequence = pathToOcc.getComponentIdSequence();
        if(componentIdSequence != null)
        {
            Integer retArray[];
            if(pathToOcc instanceof EPMDefinitionRuleMarker.RootPathToOccurrence)
            {
                retArray = new Integer[1];
                retArray[0] = DEFAULT_COMPONENT_ID;
            } else
            {
                retArray = new Integer[componentIdSequence.length + 1];
                retArray[0] = DEFAULT_COMPONENT_ID;
                for(int i = 0; i < componentIdSequence.length; i++)
                {
                    Integer value = null;
                    // A -1 in the sequence becomes null, so -1 can appear only at index 0, as the
                    // root. The int cast keeps only the low 32 bits of the long.
                    if(componentIdSequence[i] != -1L)
                        value = Integer.valueOf((int) componentIdSequence[i]);
                    retArray[i + 1] = value;
                }

            }
            return retArray;
        } else
        {
            return null;
        }
    }
    
    /**
     * Same shape as getComponentIDPath, with ROOTNODEPATH at index 0: ["a","b"] gives
     * [ROOTNODEPATH, "a", "b"], and a null sequence gives null.
     */
    static String[] getUniqueNDIDSeq(EPMPathToOccurrence pathToOcc)
    {
            String retArray[] = null;
            String[]  uniqueNDIdSequence = pathToOcc.getUniqueNDIdSequence();
        if(uniqueNDIdSequence != null)
        {
            if(pathToOcc instanceof EPMDefinitionRuleMarker.RootPathToOccurrence)
            {
                retArray = new String[1];
                retArray[0] = ROOTNODEPATH;
            } else
            {
                retArray = new String[uniqueNDIdSequence.length + 1];
                retArray[0] = ROOTNODEPATH;
                for(int i = 0; i < uniqueNDIdSequence.length; i++)
                {
                    String value = null;
                    value = uniqueNDIdSequence[i];
                    retArray[i + 1] = value;
                }

            }
        } 
        return retArray;
    }
    

    /**
     * A root marker returns its own unique id. Other paths give ROOTNODEPATH followed by "|" and
     * each id, for example ["a","b"] gives ROOTNODEPATH + "|a|b"; a null sequence gives null. Any
     * other PathToOccurrence must be an EPMPathToOccurrence, or the cast fails.
     */
    static String getUniqueNDIDPath(PathToOccurrence document)
    {
        String uniqueNDID = ROOTNODEPATH;

        if(document instanceof EPMDefinitionRuleMarker.RootPathToOccurrence)
        {
            return ((EPMDefinitionRuleMarker.RootPathToOccurrence) document).getUniqueNDId();

        }

        String[] uniqueNDIdSequence = ((EPMPathToOccurrence) document).getUniqueNDIdSequence();
        if(uniqueNDIdSequence != null)
        {
            for(int i = 0; i < uniqueNDIdSequence.length; i++)
            {
                uniqueNDID = (new StringBuilder()).append(uniqueNDID).append("|").append(uniqueNDIdSequence[i]).toString();
            }

        } else
        {
            uniqueNDID = null;
        }
        return uniqueNDID;
    }
    
    /**
     * Returns -1 only for a root marker whose unique id equals ROOTNODEPATH; any other root marker
     * gives null. A non-root path's -1 component id also gives null.
     */
    static Integer getComponentID(EPMPathToOccurrence occurrence)
    {
        Integer id = null;
         if(occurrence instanceof EPMDefinitionRuleMarker.RootPathToOccurrence)
         { 
             if(ROOTNODEPATH.equals(((EPMPathToOccurrence)occurrence).getUniqueNDId()))
                id = Integer.valueOf(DEFAULT_COMPONENT_ID); 
         } else {
             int componentId = (int) occurrence.getComponentId();
             id = (componentId == DEFAULT_COMPONENT_ID) ? null : Integer.valueOf(componentId);
         }
       
        return id;
    }
    
    /**
     * Writes each unit's index, class and text to standard output, then every EPMPathToOccurrence
     * element with its filtered status; a null or empty collection prints nothing.
     */
    static void printNavigationUnits(Collection<NavigationUnit> units) throws WTException
    {
        if(units == null || units.size() == 0)
            return;
        int n = 1;
        for(Iterator<NavigationUnit> itrI = units.iterator(); itrI.hasNext();)
        {
            NavigationUnit unit = (NavigationUnit)itrI.next();
            System.out.println((new StringBuilder()).append("\n\n").append(n).append(". \n").append("  /********************START*******************************/").append("\nNavigation Unit class:").append(unit.getClass().getName()).append("\nNAVIGATION UNIT INFO -\n").append(unit).toString());
            Collection<EPMPathToOccurrence> paths = unit.getElements(EPMPathToOccurrence.class, true);
            for(Iterator<EPMPathToOccurrence> itr = paths.iterator(); itr.hasNext();)
            {
                EPMPathToOccurrence path = (EPMPathToOccurrence)itr.next();
                System.out.println((new StringBuilder()).append("######## PATH: ").append(path).append("\n").append("######## FILTERED STATUS: ").append(unit.getFilteredStatus(path)).toString());
            }

            System.out.println((new StringBuilder()).append(n).append(". \n").append("  /**************************END*************************/").toString());
            n++;
        }
    }
    
    static String getShortAttribute(String attrPath )
    {
        String shortAttr = attrPath;
        int lastPipelineIndex = shortAttr.lastIndexOf('|');
		int wcTypeIdentifierIdx = shortAttr.lastIndexOf("^WCTYPE|");
		int wcTypeIdentifierLen = "^WCTYPE|".length();
		
		// The marker is cut only when its trailing '|' is the last pipe in the string. For
		// example, "X|IBA|Weight^WCTYPE|T" becomes "X|IBA|Weight" and then "Weight", while
		// "a|b^WCTYPE|c|d" skips the cut and gives "d".
		if(wcTypeIdentifierIdx > -1 && (wcTypeIdentifierIdx + wcTypeIdentifierLen - 1) == lastPipelineIndex) {
			shortAttr = shortAttr.substring(0, wcTypeIdentifierIdx);				
			lastPipelineIndex = shortAttr.lastIndexOf('|');
		}
       // A string with no '|' is returned whole.
       shortAttr = ((lastPipelineIndex > -1) ? shortAttr.substring(lastPipelineIndex + 1) : shortAttr);
       return shortAttr;
     }

}
