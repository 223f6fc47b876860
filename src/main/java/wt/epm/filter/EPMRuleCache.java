package wt.epm.filter;

import wt.epm.alternaterep.EPMDefinitionRule;
import wt.filter.FilterCache;
import wt.util.WTException;

/**
 * What a rule delegate keeps for the definition rules of one kind across the markings of a navigation.
 */
public interface EPMRuleCache extends FilterCache
{
    /**
     * Drops what was kept for a rule that changed.
     */
    void resetCacheForRemark(Long ruleObid, EPMDefinitionRule defRule) throws WTException;
}
