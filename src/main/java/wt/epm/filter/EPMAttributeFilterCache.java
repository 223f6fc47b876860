/*
 * Collects, for each rule id, the attribute names that document objects and member links must
 * supply, and also caches per-id holder attribute values and a running filter time. initialize
 * fills the "FILTER" id once from an attribute struct filter, while populateRuleAttributes walks a
 * parsed expression tree once per rule id. getNeededAttributes reads those sets back, keyed by the
 * document or link class name. resetCacheForRemark drops both the attribute sets and the cached
 * holders for one rule id, so that the next population call rebuilds them. Only the attribute map
 * and the initialized flag pass through writeExternal and readExternal.
 */
package wt.epm.filter;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wt.epm.EPMDocument;
import wt.epm.alternaterep.EPMDefinitionRule;
import wt.epm.alternaterep.parser.ast.AttributeExpression;
import wt.epm.alternaterep.parser.ast.LogicalAttributeExpression;
import wt.epm.alternaterep.parser.ast.RelationalAttributeExpression;
import wt.epm.structure.EPMMemberLink;
import wt.epm.util.log.EPMLogger;
import wt.filter.FilterCache;
import wt.iba.value.IBAHolder;
import wt.structfilter.rule.attribute.AttributeStructFilter;
import wt.structfilter.rule.attribute.AttributeStructFilterExpression;
import wt.structfilter.rule.attribute.AttributeStructFilterRule;
import wt.util.WTException;

public class EPMAttributeFilterCache implements FilterCache, EPMRuleCache
{

    private static final EPMLogger log;
    /**
     * Two-level map: rule id, then a type identifier (one of the two class-name constants below),
     * then the set of attribute names needed for that type.
     */
    private Map<String, Map<String, Set<String>>> idToTypeToAttributeMap;
    /**
     * Set only at the end of initialize and restored by readExternal; once true, initialize does
     * nothing.
     */
    private boolean isInitialized;
    /**
     * Stays null until the first addHoldersToCache call, so getCachedHolders and
     * resetCacheForRemark must allow for null.
     */
    private Map<String, Map<IBAHolder, Map<String, Object>>> idToHolder2Attributes;
    /**
     * Handed out as the live map by getTransformedPatterns, so callers fill it directly; it is not
     * serialized.
     */
    private Map<String, String> transformedPatternMap;
    /**
     * Added to by addCumulativeTimeInFilter and zeroed by resetCacheForRemark for any rule, so it
     * is a total for the whole cache, not per rule.
     */
    private long cumulativeTimeInFilter;
    static
    {
        log = EPMLogger.getLogger(wt.epm.filter.EPMAttributeFilterCache.class);
    }

    /**
     * These fully qualified class names do two jobs: they are prefixes of attribute paths in
     * initialize, and they are the inner keys of idToTypeToAttributeMap.
     */
    static final String OBJECT_TYPE_IDENTIFIER = EPMDocument.class.getName();
    static final String LINK_TYPE_IDENTIFIER = EPMMemberLink.class.getName();
    /**
     * Has the same value as the literal id that initialize and add use, so lookups with this
     * constant reach the initialize entries.
     */
    static final String FILTER_ID = "FILTER";

    public EPMAttributeFilterCache()
    {
        idToTypeToAttributeMap = new HashMap();
        isInitialized = false;
        idToHolder2Attributes = null;
        transformedPatternMap = new HashMap();
        cumulativeTimeInFilter = 0L;
    }

    /**
     * Goes through every expression of every rule and stores the short attribute name under
     * "FILTER", keyed by whichever type prefix the full attribute path starts with.
     */
    public void initialize(AttributeStructFilter attributeStructFilter)
    {
        if(isInitialized)
            return;
        AttributeStructFilterRule attributestructfilterrule[] = attributeStructFilter.rules;
        AttributeStructFilterRule attributestructfilterrule1[] = attributestructfilterrule;
        int i = attributestructfilterrule1.length;
        for(int j = 0; j < i; j++)
        {
            AttributeStructFilterRule attributeStructFilterRule = attributestructfilterrule1[j];
            AttributeStructFilterExpression attributestructfilterexpression[] = attributeStructFilterRule.expressions;
            AttributeStructFilterExpression attributestructfilterexpression1[] = attributestructfilterexpression;
            int k = attributestructfilterexpression1.length;
            for(int l = 0; l < k; l++)
            {
                AttributeStructFilterExpression attributeStructFilterExpression = attributestructfilterexpression1[l];
                String attribute = attributeStructFilterExpression.getAttribute();
                if(log.isDebugEnabled())
                    log.debug((new StringBuilder()).append("attribute=").append(attribute).toString());
                // Reduces the path to its last '|' segment, for example "a|b|Weight" becomes
                // "Weight", so the stored names are short names and not full paths.
                String shortAttribute = EPMMarkerUtility.getShortAttribute(attribute);
                if(log.isDebugEnabled())
                    log.debug((new StringBuilder()).append("shortAttribute=").append(shortAttribute).toString());
                // An attribute that starts with neither class name is not stored; at debug level
                // it is only logged.
                if(attribute.startsWith(LINK_TYPE_IDENTIFIER))
                    add("FILTER", LINK_TYPE_IDENTIFIER, shortAttribute);
                else
                if(attribute.startsWith(OBJECT_TYPE_IDENTIFIER))
                    add("FILTER", OBJECT_TYPE_IDENTIFIER, shortAttribute);
                else
                if(log.isDebugEnabled())
                {
                    log.debug((new StringBuilder()).append("Nothing starts with attribute=").append(attribute).toString());
                    log.debug((new StringBuilder()).append("Nothing starts with objectTypeIdentifier=").append(OBJECT_TYPE_IDENTIFIER).toString());
                    log.debug((new StringBuilder()).append("Nothing starts with linkTypeIdentifier=").append(LINK_TYPE_IDENTIFIER).toString());
                }
            }

        }

        isInitialized = true;
    }

    /**
     * Builds the map for an id only on the first call, and a later call with the same id returns
     * early even if the expression differs. To rebuild it, resetCacheForRemark must run first.
     */
    void populateRuleAttributes(String id, AttributeExpression expression)
    {
        Map typeToAttributeMap = (Map)idToTypeToAttributeMap.get(id);
        if(log.isDebugEnabled())
        {
            log.debug((new StringBuilder()).append("populateRuleAttributes::ruleID - ").append(id).toString());
            log.debug((new StringBuilder()).append("populateRuleAttributes::typeToAttributeMap - ").append(typeToAttributeMap).toString());
        }
        if(typeToAttributeMap != null)
            return;
        // The map is filled completely before it is published under the id. Unlike initialize, it
        // stores the expression's attribute as returned, without shortening it.
        Map<String, Set<String>> optTypeToAttributeMap = new HashMap();
        populateRuleAttributes(expression, ((Map) (optTypeToAttributeMap)));
        idToTypeToAttributeMap.put(id, optTypeToAttributeMap);
        if(log.isDebugEnabled())
            log.debug((new StringBuilder()).append("populateRuleAttributes::Exiting......\nidToTypeToAttributeMap - ").append(idToTypeToAttributeMap).toString());
    }

    /**
     * Keys are ruleObid.toString(), so ids given to populateRuleAttributes and addHoldersToCache
     * must be that decimal string for the reset to reach them.
     */
    public void resetCacheForRemark(Long ruleObid, EPMDefinitionRule defRule)
        throws WTException
    {
        idToTypeToAttributeMap.remove(ruleObid.toString());
        if(idToHolder2Attributes != null)
            idToHolder2Attributes.remove(ruleObid.toString());
        cumulativeTimeInFilter = 0L;
    }

    /**
     * Recurses over left and then right of logical nodes; each relational leaf adds its attribute
     * under the link key if it is dependency-applicable, otherwise under the document key. Any
     * other node type is ignored. For example, (a AND b) with b dependency-applicable gives
     * document {a} and link {b}.
     */
    private void populateRuleAttributes(AttributeExpression optExpression, Map<String, Set<String>> typeToAttributeMap)
    {
        if(optExpression instanceof LogicalAttributeExpression)
        {
            if(log.isDebugEnabled())
                log.debug("populateRuleAttributes::LogicalAttributeExpression found");
            LogicalAttributeExpression logicalExpression = (LogicalAttributeExpression)optExpression;
            if(log.isDebugEnabled())
                log.debug("populateRuleAttributes::Process left....");
            populateRuleAttributes(logicalExpression.getLeft(), typeToAttributeMap);
            if(log.isDebugEnabled())
                log.debug("populateRuleAttributes::Process right....");
            populateRuleAttributes(logicalExpression.getRight(), typeToAttributeMap);
        } else
        if(optExpression instanceof RelationalAttributeExpression)
        {
            if(log.isDebugEnabled())
                log.debug("populateRuleAttributes::RelationalAttributeExpression found");
            RelationalAttributeExpression relationalExpression = (RelationalAttributeExpression)optExpression;
            Set attributes;
            if(relationalExpression.isDependencyApplicable())
            {
                if(log.isDebugEnabled())
                    log.debug("populateRuleAttributes::RelationalAttributeExpression is applicable for DEPENDENCY.");
                attributes = (Set)typeToAttributeMap.get(LINK_TYPE_IDENTIFIER);
                if(attributes == null)
                {
                    attributes = new HashSet();
                    typeToAttributeMap.put(LINK_TYPE_IDENTIFIER, attributes);
                }
                if(log.isDebugEnabled())
                    log.debug((new StringBuilder()).append("populateRuleAttributes::Adding the following attribute to linkAttributes - ").append(relationalExpression.getAttribute()).toString());
                attributes.add(relationalExpression.getAttribute());
            } else
            {
                if(log.isDebugEnabled())
                    log.debug("populateRuleAttributes::RelationalAttributeExpression is applicable for MODEL.");
                attributes = (Set)typeToAttributeMap.get(OBJECT_TYPE_IDENTIFIER);
                if(attributes == null)
                {
                    attributes = new HashSet();
                    typeToAttributeMap.put(OBJECT_TYPE_IDENTIFIER, attributes);
                }
                if(log.isDebugEnabled())
                    log.debug((new StringBuilder()).append("populateRuleAttributes::Adding the following attribute to modelAttributes - ").append(relationalExpression.getAttribute()).toString());
                attributes.add(relationalExpression.getAttribute());
            }
        }
    }

    /**
     * Creates the id entry and the type set when they are missing; a repeated attribute leaves the
     * HashSet unchanged.
     */
    private void add(String optId, String optTypeIdentifier, String optAttributeIn)
    {
        if(log.isDebugEnabled())
        {
            log.debug((new StringBuilder()).append("add:: id=").append(optId).toString());
            log.debug((new StringBuilder()).append("add:: typeIdentifier=").append(optTypeIdentifier).toString());
            log.debug((new StringBuilder()).append("add:: attribute=").append(optAttributeIn).toString());
            log.debug((new StringBuilder()).append("add:: idToTypeToAttributeMap=").append(idToTypeToAttributeMap).toString());
        }
        Map typeToAttributeMap = (Map)idToTypeToAttributeMap.get(optId);
        if(typeToAttributeMap == null)
        {
            typeToAttributeMap = new HashMap();
            idToTypeToAttributeMap.put(optId, typeToAttributeMap);
        }
        Set attributes = (Set)typeToAttributeMap.get(optTypeIdentifier);
        if(attributes == null)
        {
            attributes = new HashSet();
            typeToAttributeMap.put(optTypeIdentifier, attributes);
        }
        attributes.add(optAttributeIn);
        if(log.isDebugEnabled())
        {
            log.debug((new StringBuilder()).append("add:: attributes=").append(attributes).toString());
            log.debug((new StringBuilder()).append("After add idToTypeToAttributeMap=").append(idToTypeToAttributeMap).toString());
        }
    }

    /**
     * Returns the live set held in the cache, so a caller that changes it changes the cache.
     * Returns null when either the id or the type is unknown.
     */
    Set<String> getNeededAttributes(String id, String typeIdentifier)
    {
        if(log.isDebugEnabled())
            log.debug((new StringBuilder()).append("getNeededAttributes:: id=").append(id).append(" TypeIdentifier=").append(typeIdentifier).toString());
        Map typeToAttributeMap = (Map)idToTypeToAttributeMap.get(id);
        if(typeToAttributeMap != null)
        {
            Set attributes = (Set)typeToAttributeMap.get(typeIdentifier);
            if(attributes != null)
            {
                if(log.isDebugEnabled())
                {
                    Iterator iterator = attributes.iterator();
                    while(iterator.hasNext())
                    {
                        String attribute = (String)iterator.next();
                        log.debug((new StringBuilder()).append("getNeededAttributes:: neededAttribute=").append(attribute).toString());
                    }
                }
                return attributes;
            }
        }
        return null;
    }

    /**
     * Reads in the same order as writeExternal writes: the map object first, then the boolean.
     */
    public void readExternal(ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        boolean mapRead = true;
        try
        {
            idToTypeToAttributeMap = (Map)input.readObject();
        }
        catch(Exception e)
        {
            // If the map cannot be read, an empty map is used and the failure is only traced; the
            // flag is still read but the cache comes back uninitialized, so initialize runs again.
            idToTypeToAttributeMap = new HashMap();
            mapRead = false;
            if(log.isTraceEnabled())
                log.trace(e);
        }
        isInitialized = input.readBoolean() && mapRead;
    }

    /**
     * The holder cache, the pattern map and the cumulative time are not written, so they are not
     * part of the serialized form.
     */
    public void writeExternal(ObjectOutput output)
        throws IOException
    {
        output.writeObject(idToTypeToAttributeMap);
        output.writeBoolean(isInitialized);
    }

    /**
     * The unmodifiable view blocks writes through the caller, but it still shows holders that
     * addHoldersToCache adds later for the same id.
     */
    Map<IBAHolder, Map<String, Object>> getCachedHolders(String id)
    {
        if(idToHolder2Attributes != null)
        {
            Map holder2Attr = (Map)idToHolder2Attributes.get(id);
			if (holder2Attr != null) {
				return Collections.unmodifiableMap(holder2Attr);
			}
        }
        return null;
    }

    /**
     * Merges into any existing map for the id; a holder that is already present gets the attribute
     * map from newHolders.
     */
    void addHoldersToCache(String id, Map<IBAHolder, Map<String, Object>> newHolders)
    {
        if(idToHolder2Attributes == null)
            idToHolder2Attributes = new HashMap();
        Map holder2Attr = (Map)idToHolder2Attributes.get(id);
        if(holder2Attr == null)
        {
            holder2Attr = new HashMap();
            idToHolder2Attributes.put(id, holder2Attr);
        }
        holder2Attr.putAll(newHolders);
    }

    Map<String, String> getTransformedPatterns()
    {
        return transformedPatternMap;
    }

    long getCumulativeTimeInFilter()
    {
        return cumulativeTimeInFilter;
    }

    void addCumulativeTimeInFilter(long time)
    {
        cumulativeTimeInFilter += time;
    }

}
