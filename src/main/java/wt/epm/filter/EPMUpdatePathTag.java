package wt.epm.filter;

import wt.navigation.UpdatePathTag;

/**
 * Marks a path whose filtered status the definition rule marker set, with the marker's cache that holds it.
 */
public class EPMUpdatePathTag implements UpdatePathTag
{
    private static final long serialVersionUID = 1L;

    private final EPMDefinitionRuleMarkerCache cache;

    public EPMUpdatePathTag(EPMDefinitionRuleMarkerCache cache)
    {
        this.cache = cache;
    }

    public EPMDefinitionRuleMarkerCache getCache()
    {
        return cache;
    }
}
