package wt.alternaterep;

import wt.filter.FilterCache;

/**
 * The cache of a navigation filtered by the definition rules of an alternate representation.
 */
public interface AlternateRepDefinitionRuleFilterCache extends FilterCache
{
}
