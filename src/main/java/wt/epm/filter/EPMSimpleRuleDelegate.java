package wt.epm.filter;

import java.util.Map;

import wt.navigation.NavigationUnit;

/**
 * A rule delegate that finds the occurrences of a rule's scope among the units of the marking, by their unique ND
 * id path from the root.
 */
public interface EPMSimpleRuleDelegate extends ARRuleDelegate
{
    /**
     * @param pathMap the unit of each unique ND id path; null when the marking is done
     */
    void setPathMap(Map<String, NavigationUnit> pathMap);
}
