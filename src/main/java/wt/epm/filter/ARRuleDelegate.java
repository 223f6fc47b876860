package wt.epm.filter;

import java.util.Collection;
import java.util.Map;

import wt.alternaterep.AlternateRepDefinitionRule;
import wt.alternaterep.AlternateRepResultRule;
import wt.fc.WTReference;
import wt.filter.FilterCache;
import wt.navigation.NavigationUnit;
import wt.navigation.PathFinder;
import wt.occurrence.PathToOccurrence;
import wt.util.WTException;

/**
 * Fires a definition rule of an alternate representation over navigation units of its assembly; the service
 * provider finds one by the rule's type.
 */
public interface ARRuleDelegate
{
    void setRootAssembly(WTReference rootAssembly);

    void setRuleID(Long ruleID);

    void setPathFinder(PathFinder pathFinder);

    /**
     * @return the result rule of each occurrence that the rule reaches
     */
    Map<PathToOccurrence, AlternateRepResultRule> processRule(Collection<NavigationUnit> nus, AlternateRepDefinitionRule rule, FilterCache cache)
            throws WTException;
}
