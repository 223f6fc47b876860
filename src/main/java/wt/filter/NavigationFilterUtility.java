package wt.filter;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.filter.iba.OptionExclusionReference;
import wt.generic.Genericizable;
import wt.generic.GenericizableUsageLink;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.value.AbstractContextualValue;
import wt.iba.value.BooleanValue;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.IBAHolder;
import wt.iba.value.ReferenceValue;
import wt.iba.value.StringValue;
import wt.iba.value.litevalue.AbstractContextualValueDefaultView;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.litevalue.BooleanValueDefaultView;
import wt.iba.value.litevalue.ReferenceValueDefaultView;
import wt.iba.value.litevalue.StringValueDefaultView;
import wt.iba.value.service.IBAValueHelper;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.part.WTPartUsageLink;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public class NavigationFilterUtility {

    public static final String INCLUDED_OPTIONS_MAP_KEY = "INCLUDED_OPTIONS_MAP";
    public static final String EXCLUDED_OPTIONS_MAP_KEY = "EXCLUDED_OPTIONS_MAP";

    @Deprecated()
    public static final String DEFN_NAME = "ATO_OPTION_POOL_MODEL";

    /** Indicates which position of
     *             the array contains the Inclusion map, index 0 */
    public static final int INCLUSION_MAP_INDEX = 0;

    /** Indicates which position of
    *   the array contains the Exclusion map, index 1 */
    public static final int EXCLUSION_MAP_INDEX = 1;

    private static final Logger logger = LogR.getLogger(NavigationFilterUtility.class.getName());

    private static final String TEMPLATE_COOKIE_KEY = "OPTION_NFT";

    private static final String OPTIONS_KEY = "OPTIONS";

    private static final String USAGE_LINK_OPTIONS_KEY = "USAGE_LINK_OPTIONS";

    //------------------------------------------------------------------------
    //Begin Usage Link related Methods
    //------------------------------------------------------------------------
    /**
     * Returns the options available to a usage link.
     * The return value is an array with two maps indicating the options. The first position in
     * the array (index 0 ) contains the Inclusion option map and the second (index 1), the Exclusion
     * option map.
     * If a IBA values is associated with an OptionExclusionReference it's treated as
     * an Exclusion option, otherwise as an Inclusion option
     * @param link The WTPartUsageLink for which the options map is to be retrieved
     * @return The array with the Maps containing the options
     **/
    public static Map<String, TreeSet<String>>[] getUsageLinkOptions(WTPartUsageLink link) throws WTException {
    	//try to get the maps entry from the context
        Map[] maps = getUsageLinkOptionMapsFromContext(link);
        // A cache miss loads from the database with exclusions included; that load also caches the
        // result.
        if (maps == null){
            maps = getUsageLinkOptionMap(link, true);
        }
        return maps;
    }

    /**
     * Get the map of IBA values associated with a usage link. This will be two maps, following this structure:
     * The first position in the array contains the inclusion map, the second position, the exclusion map.
     * To determine the exclusion values for a given IBA look for the OptionExclusionReference. To determine
     * the inclusion values, look for the absence of the OptionExclusionReference.
     * @param link The usage link for which to retrieve the map
     * @param includeExclusions whether to include exclusion options in the returned maps
     **/
    public static Map<String, TreeSet<String>>[] getUsageLinkOptionMap(WTPartUsageLink link, boolean includeExclusions)
            throws WTException {
        // The locale is null, so definition properties come from the default locale.
        Map[] maps = getIBAValueMaps(link, null);

        // Always add to the context, even when victimazing the exclusions maps.
        addUsageLinkOptionMapToContext(link, maps);

        if (!includeExclusions) {
            // A new array is returned here, so the cached array keeps its exclusion map.
            maps = new Map[] { maps[INCLUSION_MAP_INDEX], getEmptyOptionMap() };
        }

        return maps;
    }

    /**
     * Retrieve Option maps for a collection of links.
     * @param collectionOfUULArrays a collection whose two elements (links[0] and parts[1]) both contain an array of ids of the link and
     *                              it's corresponding part.
     * @param includeExclusions     boolean to determine whether exclusion maps should be returned.
     * @param nonOptionIBAs         an Array of definition ids to be ignored.
     *                               nonOptionIBAs[0] -> StringValue definition ids.
     *                               nonOptionIBAs[1] -> BooleanValue definition ids.
     * @return  a map whose key is the id of the usage link and value is an array containing the two sets of maps (inclusion and exclusion) of the options.
     * @throws WTException If unable to.
     */
    public static Map<Long, Map<String, TreeSet<String>>[]> getMultiUsageLinkIbaValueMaps(
            Persistable[][][] collectionOfUULArrays, boolean includeExclusions, long[][] nonOptionIBAs)
            throws WTException {
        // Position 0 of each inner triple is the usage link, so the inclusion index constant
        // doubles as the selector for link ids here.
        long[] linkIds = getIds(collectionOfUULArrays, NavigationFilterUtility.INCLUSION_MAP_INDEX);
        Map map = getOptionValueMaps(linkIds, nonOptionIBAs);
        if (logger.isTraceEnabled()) {
            logger.trace("getMultiUsageLinkIbaValueMaps() -> Found option map: " + (map != null));
        }

        if (map != null) {
            addUsageLinkOptionMapsToContext(map);
            if (logger.isTraceEnabled()) {
                logger.trace("Adding maps to context in getMultiUsageLinkIbaValueMaps()");
            }
        }

        // The maps have already been cached when exclusions are cleared. Each cleared entry gets
        // a new array with its own new empty map.
        if (!includeExclusions) {
            if (map != null) {
                Iterator ite = map.entrySet().iterator();
                while (ite.hasNext()) {
                    Map.Entry entry = (Map.Entry) ite.next();
                    Map[] optionmaps = (Map[]) entry.getValue();
                    // Only well formed two slot arrays are touched; anything else is left as
                    // found.
                    if (optionmaps!=null && optionmaps.length==2){
                        entry.setValue(new Map[] { optionmaps[0], getEmptyOptionMap() });
                    }
                }
            }
        }

        return map;
    }

    /**
     * Retreives the Option Map keyed on the part OID. The legitimate options for this part are independent of the usage link.
     * @param collectionOfUULArrays a collection whose two elements (links[0] and parts[1]) both contain an array of ids of the link and
     *                              it's corresponding part.
     * @param nonOptionIBAs       an Array of definition ids to be ignored.
     *                               nonOptionIBAs[0] -> StringValue definition ids.
     *                               nonOptionIBAs[1] -> BooleanValue definition ids.
     * @return a map keyed on the part id containing the option map of that part.
     * @throws WTException if unable to
     */
    public static Map<Long, Map<String, TreeSet<String>>> getMultiPartIbaValueMaps(
            Persistable[][][] collectionOfUULArrays, long[][] nonOptionIBAs) throws WTException {
        // Position 1 of each inner triple is the part, so the exclusion index constant doubles as
        // the selector for part ids. Only triples whose second element is a WTPart contribute.
        long[] partIds = getIds(collectionOfUULArrays, NavigationFilterUtility.EXCLUSION_MAP_INDEX);
        Map map = new HashMap();
        List valueVector = getIBAValues(partIds, nonOptionIBAs);
        Iterator ite = valueVector.iterator();
        while (ite.hasNext()) {
            AbstractContextualValue iValue = (AbstractContextualValue) ite.next();
            // Values are keyed by holder id. A part with no string or boolean option values gets
            // no entry in this map, unlike getOptionValueMaps.
            Long key = new Long(iValue.getIBAHolderReference().getObjectId().getId());
            String value = getStringValue(iValue);
            if (value != null) {
                String definition = getDefinitionOID(iValue);
                Map optionMap = (Map) map.get(key);
                if (optionMap == null) {
                    // Part options are not split into inclusion and exclusion; every value lands
                    // in one map per part.
                    optionMap = getEmptyOptionMap();
                    map.put(key, optionMap);
                }

                TreeSet valueSet = (TreeSet) optionMap.get(definition);
                if (valueSet == null) {
                    valueSet = new TreeSet();
                    optionMap.put(definition, valueSet);
                }
                valueSet.add(value);
            }
        }
        return map;
    }

    //------------------------------------------------------------------------
    //End Usage Link related Methods
    //------------------------------------------------------------------------
    //------------------------------------------------------------------------
    //Begin Non-Link related Methods
    //------------------------------------------------------------------------
    /**
     * Retrieves the part's options.
     * @param genericizable The part whose options are to be retrieved
     * @return Map The map containing the options
     * @throws WTException if unable to
     */
    public static Map<String, TreeSet<String>> getPartOptionMap(Genericizable genericizable) throws WTException {
        // Throws ClassCastException if the genericizable is not also an IBAHolder.
        return getIBAValueMap((IBAHolder) genericizable, null);
    }

    /**
     * Returns the IBA value maps for a IBA holder
     * @param holder The IBA Holder for which the maps are to be retrieved
     * @param locale The locale
     * @return Map
     **/
    public static Map<String, TreeSet<String>> getIBAValueMap(IBAHolder holder, Locale locale) throws WTException {
        Map designationMap = getEmptyOptionMap();
        AbstractValueView[] attrValues = getIBAValues(holder, locale);
        if (attrValues != null) {
            for (int i = 0; i < attrValues.length; i++) {
                String iba = attrValues[i].getDefinition().getObjectID().toString();
                String value = getValueFromView(attrValues[i]);
                if (value != null) {
                    TreeSet valueSet = (TreeSet) designationMap.get(iba);
                    if (valueSet == null) {
                        valueSet = new TreeSet();
                        designationMap.put(iba, valueSet);
                    }
                    valueSet.add(value);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Adding designation map entry " + iba + " : " + value);
                    }
                }
            }
        }

        return designationMap;
    }

    /**
     * Builds an array with two maps containing the inclusion and the exclusion options map
     * @param link The UsageLink whose options will be used to build the maps
     * @param locale The locale to be used to derive attribute properties
     * @return Map[]
     */
    public static Map<String, TreeSet<String>>[] getIBAValueMaps(GenericizableUsageLink link, Locale locale)
            throws WTException {
        Map[] maps = getEmptyOptionMaps();
        Map designationMap = null;
        AbstractValueView[] attrValues = getIBAValues((IBAHolder) link, locale);
        if (attrValues != null) {
            for (int i = 0; i < attrValues.length; i++) {
                AttributeDefDefaultView attrDefView = attrValues[i].getDefinition();
                if (logger.isDebugEnabled()) {
                    logger.debug("AttributeDefDefaultView = " + attrDefView);
                }

                // Exclusion and inclusion values of the same definition end up in different maps,
                // so one definition id can appear in both.
                if (hasExclusionReference(attrValues[i])) {
                    // If it has an Option exclusion reference then
                    // add it to the Option Exclusion map
                    designationMap = maps[EXCLUSION_MAP_INDEX];
                } else {
                    // Otherwise, add it to the Option Inclusion map
                    designationMap = maps[INCLUSION_MAP_INDEX];
                }

                String iba = attrDefView.getObjectID().toString();
                String value = getValueFromView(attrValues[i]);
                if (value != null) {
                    TreeSet valueSet = (TreeSet) designationMap.get(iba);
                    if (logger.isDebugEnabled()) {
                        logger.debug("valueSet = " + valueSet);
                    }

                    if (valueSet == null) {
                        valueSet = new TreeSet();
                        designationMap.put(iba, valueSet);
                    }
                    valueSet.add(value);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Adding designation map entry " + iba + " : " + value);
                    }
                }
            }
        }

        return maps;
    }

    /**
     *  Verify whether contextual value has an OptionExclusionReference
     **/
    public static boolean hasExclusionReference(AbstractContextualValue ibaValue) {
        boolean hasExclusionRef = false;
        ObjectReference objRef = ibaValue.getContextReference();
        if (logger.isDebugEnabled()) {
            logger.debug("ibaValue.getContextReference() = " + objRef);
        }

        // Resolving the context reference may load the referenced object. Anything other than a
        // ReferenceValue leaves the result false.
        if (objRef != null && objRef.getObject() != null && objRef.getObject() instanceof ReferenceValue) {
            ReferenceValue refValue = (ReferenceValue) objRef.getObject();
            if (logger.isDebugEnabled()) {
                logger.debug("ReferenceValue = " + refValue);
            }

            if (refValue != null && refValue.getIBAReferenceableReference() != null) {
                String refClassName = refValue.getIBAReferenceableReference().getKey().getClassname();
                if (logger.isDebugEnabled()) {
                    logger.debug("refRef.getKey().getClassname() = " + refClassName);
                }
                // The match is by exact class name, so subclasses of OptionExclusionReference do
                // not count as exclusions.
                hasExclusionRef = OptionExclusionReference.class.getName().equals(refClassName);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("hasExclusionReference = " + hasExclusionRef);
        }
        return hasExclusionRef;
    }

    /**
     *  Verify whether the Value View has an OptionExclusionReference
     **/
    public static boolean hasExclusionReference(AbstractValueView attrValueView) {
        boolean hasExclusionRef = false;

        ReferenceValueDefaultView refValueView = null;
        // A view can be contextual and carry a reference view, or be a reference view itself; the
        // second check wins if both apply.
        if (attrValueView instanceof AbstractContextualValueDefaultView) {
            refValueView = ((AbstractContextualValueDefaultView) attrValueView).getReferenceValueDefaultView();
        }
        if (attrValueView instanceof ReferenceValueDefaultView) {
            refValueView = (ReferenceValueDefaultView) attrValueView;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("hasExclusionReference: ReferenceValueDefaultView = " + refValueView);
        }

        if (refValueView != null) {
            String refClassName = refValueView.getReferenceDefinition().getReferencedClassname();

            // Throws if the reference definition has no referenced class name; the contextual test
            // above compares the other way round and is null tolerant.
            hasExclusionRef = refClassName.equals(OptionExclusionReference.class.getName());
        }

        if (logger.isDebugEnabled()) {
            logger.debug("hasExclusionReference = " + hasExclusionRef);
        }

        return hasExclusionRef;
    }

    /**
     * Retrieves the designation identifiers specified in the
     * NavigationFilterTemplate passed in, keyed by their id
     * @param nft The template specifying the Designations to be included
     * @return Map
     **/
    public static Map<String, DesignationIdentifier> getDesignationInfoMap(NavigationFilterTemplate nft)
            throws WTException {
        Collection designationColl = NavigationFilterHelper.service.getDesignationDefsInfo(nft);
        Map designationInfoMap = new HashMap();
        Iterator i = designationColl.iterator();
        while (i.hasNext()) {
            DesignationIdentifier des = (DesignationIdentifier) i.next();
            designationInfoMap.put(des.getId(), des);
        }

        return designationInfoMap;
    }

    /**
     * Retrieves all values from the IBAHolder.
     *
     * @param holder	    Holder whose values we're getting
     * @param loca	        The locale used when refreshing the attribute container
     * @return Value view	Containing IBA values information
     * @throws WTException If unable to.
     */
    public static AbstractValueView[] getIBAValues(IBAHolder holder, Locale loca) throws WTException {
        AbstractValueView values[] = null;
        try {
            // Only a persistent holder without a loaded container is refreshed. A transient holder
            // without one yields null, which callers treat as no options.
            if (holder.getAttributeContainer() == null && PersistenceHelper.isPersistent(holder)) {
                // Refresh holders without the container.
                holder = IBAValueHelper.service.refreshAttributeContainer(holder, null, loca, null);
            }
        } catch (RemoteException e1) {
            throw new WTException(e1);
        }

        DefaultAttributeContainer defaultAttrContainer = (DefaultAttributeContainer) holder.getAttributeContainer();
        if (defaultAttrContainer != null) {
            values = (defaultAttrContainer).getAttributeValues();
        }
        return values;
    }

    /**
     * Only String and Boolean values are supported
     * @param view The ValueView instance from which the string value is to
     *             be retrieved
     * @return String
     **/
    public static String getValueFromView(AbstractValueView view) {
        String value = null;
        // Only string and boolean views yield a value. Every other type gives null, and callers
        // then skip it entirely.
        if (view instanceof StringValueDefaultView) {
            value = ((StringValueDefaultView) view).getValue();
        } else if (view instanceof BooleanValueDefaultView) {
            // Booleans are stored as the strings "true" or "false", so they share the same
            // TreeSet<String> maps as string options.
            value = ((BooleanValueDefaultView) view).isValue() ? Boolean.TRUE.toString() : Boolean.FALSE.toString();
        }

        return value;
    }

    /**
     * Get an empty option map
     * @return Map
     */
    public static Map<String, TreeSet<String>> getEmptyOptionMap() {
        return new HashMap();
    }

    /**
     * Get the NavigationFilterTemplate registered for the part
     * @param part The WTPart that is/was registered to use the filter
     * @return NavigationFilterTemplate
     */
    public static NavigationFilterTemplate getRegisteredNavigationFilterTemplate(WTPart part) throws WTException {

        // The template is cached under one context key for the whole method context. The first
        // template found is returned for every later part, whatever its container.
        NavigationFilterTemplate nft = getNFTFromContext();
        if (nft == null) {
            nft = getNFTFromDB(part);
            // A null result is not cached, so each call for a part without a template queries
            // again.
            if (nft != null){
                setNFTInContext(nft);
            }
        }
        return nft;
    }

    private static NavigationFilterTemplate getNFTFromDB(WTPart part) throws WTException {
        NavigationFilterTemplate nft = null;
        // The template is looked up by the part's container, and only templates of type OPTIONS
        // qualify.
        String containerKey = ((ObjectIdentifier) part.getContainerReference().getKey()).getStringValue();
        nft = NavigationFilterHelper.service.getQualifiedFilterTemplateOfType(containerKey,
                NavigationFilterType.OPTIONS);
        if (logger.isDebugEnabled() && nft != null && PersistenceHelper.isPersistent(nft)) {
            logger.debug("Retrieved from DB NFT = " + nft.getPersistInfo().getObjectIdentifier().getStringValue());
        }

        return nft;

    }

    private static NavigationFilterTemplate getNFTFromContext() {
        MethodContext context = MethodContext.getContext();
        NavigationFilterTemplate nft = (NavigationFilterTemplate) context.get(TEMPLATE_COOKIE_KEY);
        if (logger.isTraceEnabled() && nft != null) {
            logger.trace("Got NFT : " + nft.getPersistInfo().getObjectIdentifier() + " from Method Context : "
                    + context.getId());
        }
        return nft;
    }

    static void setNFTInContext(NavigationFilterTemplate nft) {
        MethodContext context = MethodContext.getContext();
        context.put(TEMPLATE_COOKIE_KEY, nft);
        if (logger.isTraceEnabled() && nft != null)
            logger.trace("Setting NFT :" + nft.getPersistInfo().getObjectIdentifier() + " into Method Context : "
                    + context.getId());
    }

    /**
     * Clears the template cache so the next lookup goes to the database again.
     */
    static void removeNFTFromContext() {
        MethodContext context = MethodContext.getContext();
        context.remove(TEMPLATE_COOKIE_KEY);
    }

    /**
     * Caches the option maps of the given link in the context.
     * @param link The link whose option maps are cached
     * @param maps The option maps of the link
     */
    private static void addUsageLinkOptionMapToContext(WTPartUsageLink link, Map[] maps) {
        // Link option maps live in the current MethodContext. They are shared by every call in the
        // same server method invocation and disappear with it.
        Map cacheMap = retrieveUsageLinkOptionMapsFromContext();
        if (cacheMap == null) {
            cacheMap = addEmptyUsageLinkOptionMapsToContext();
        }
        // Links must be persisted; the key is the numeric object id, the same key used for
        // lookups.
        long linkId = link.getPersistInfo().getObjectIdentifier().getId();
        cacheMap.put(new Long(linkId), maps);
        putUsageLinkOptionMapsToContext(cacheMap);
    }

    /**
     * Add all the linksIdsToOptionMaps map  to the Context
     * @param linkIdsToOptionMaps
     */
    private static void addUsageLinkOptionMapsToContext(Map linkIdsToOptionMaps) {
        Map cacheMap = retrieveUsageLinkOptionMapsFromContext();
        if (cacheMap == null) {
            cacheMap = addEmptyUsageLinkOptionMapsToContext();
        }
        if (logger.isTraceEnabled()) {
            StringBuffer sbuffer = new StringBuffer("Adding data to context " + MethodContext.getContext().getId()
                    + " for ids: ");
            if (linkIdsToOptionMaps != null) {
                Iterator ite = linkIdsToOptionMaps.keySet().iterator();
                while (ite.hasNext()) {
                    sbuffer.append(ite.next() + " ");
                }
            }
            logger.trace(sbuffer.toString());
        }
        // Later entries replace earlier ones for the same link id.
        cacheMap.putAll(linkIdsToOptionMaps);
        putUsageLinkOptionMapsToContext(cacheMap);
    }

    /**
     * Attemtps to retrieve the link options map from the context.
     */
    private static Map retrieveUsageLinkOptionMapsFromContext() {
        MethodContext context = MethodContext.getContext();
        return (Map) context.get(USAGE_LINK_OPTIONS_KEY);
    }

    /**
     * @return a Empty map ready to hold link options maps
     */
    private static Map addEmptyUsageLinkOptionMapsToContext() {
        Map cacheMap = new HashMap();
        // The new map is registered before it is returned, so entries put into it are visible in
        // the context even without a second put.
        putUsageLinkOptionMapsToContext(cacheMap);
        return cacheMap;
    }

    /**
     * Put the linkIdsToOptionMaps map into the Context
     * @param linkIdToOptionMaps The option maps for all the links
     */
    private static void putUsageLinkOptionMapsToContext(Map linkIdToOptionMaps) {
        MethodContext context = MethodContext.getContext();
        context.put(USAGE_LINK_OPTIONS_KEY, linkIdToOptionMaps);
        if (logger.isTraceEnabled()) {
            logger.trace("Put a map with " + linkIdToOptionMaps.size() + " usage link entries in context "
                    + context.getId());
        }

    }

    /**
     * Attemps to retrieve option maps from context for the given link
     * @param link
     */
    private static Map[] getUsageLinkOptionMapsFromContext(WTPartUsageLink link) {
        Map[] maps = null;
        MethodContext context = MethodContext.getContext();
        Map cacheMap = retrieveUsageLinkOptionMapsFromContext();
        if (logger.isTraceEnabled()) {
            logger.trace("Getting usage link maps from the context: " + context.getId() + " for usage link: "
                    + getUsageLinkName(link));
        }
        if (cacheMap != null) {
            // The link must be persistent, because its persist info supplies the cache key.
            long linkId = link.getPersistInfo().getObjectIdentifier().getId();
            Long key = new Long(linkId);
            maps = (Map[]) cacheMap.get(key);

            if (logger.isTraceEnabled()) {
                if (maps == null) {
                    logger.trace("Did not find usage link entries in context " + context.getId()
                            + " for usage link: " + getUsageLinkName(link));
                } else {
                    // The count logged is the number of inclusion definitions only.
                    logger.trace("Found " + maps[0].size() + " usage link entries in context " + context.getId()
                            + " for usage link: " + getUsageLinkName(link));
                }
            }
        }
        if (logger.isTraceEnabled() && maps != null) {
            logger.trace("Retrieved options for the usagelink link \"" + getUsageLinkName(link)
                    + "\" from Method Context: " + context.getId());
        }

        return maps;
    }

    public static String getStringValue(AbstractContextualValue ibaValue) {
        String value = null;
        if (ibaValue instanceof StringValue) {
            value = ((StringValue) ibaValue).getValue();
        } else if (ibaValue instanceof BooleanValue) {
            // Same string form as the view path: a boolean becomes "true" or "false", so both
            // paths build matching keys.
            value = ((BooleanValue) ibaValue).isValue() ? Boolean.TRUE.toString() : Boolean.FALSE.toString();
        }
        return value;
    }

    /**
     * Each inner triple holds the link at position 0 and its part at position 1. Index 0 takes the
     * id of every triple that starts with a WTPartUsageLink. Index 1 also needs position 1 to be a
     * WTPart. Null outer entries are skipped, but a null inner triple or an empty one would throw.
     */
    private static long[] getIds(Persistable[][][] collectionOfUULArrays, int collcectionIndex) {
        ArrayList aList = new ArrayList();
        for (int i = 0; i < collectionOfUULArrays.length; i++) {
            if (collectionOfUULArrays[i] != null) {
                for (int j = 0; j < collectionOfUULArrays[i].length; j++) {
                    if (collectionOfUULArrays[i][j][0] instanceof WTPartUsageLink) {
                        // Only the part position needs the WTPart check. For links, the instanceof
                        // test on position 0 already guarantees the type.
                        if (collcectionIndex == 0 || collectionOfUULArrays[i][j][1] instanceof WTPart) {
                            long id = collectionOfUULArrays[i][j][collcectionIndex].getPersistInfo()
                                    .getObjectIdentifier().getId();
                            aList.add(new Long(id));
                        }
                    }
                }
            }
        }

        // Copies the boxed ids into a primitive array sized exactly to the matches. If nothing
        // matches, the array is empty and later queries return no values.
        long[] res = new long[aList.size()];
        int count = 0;
        Iterator ite = aList.iterator();
        while (ite.hasNext()) {
            res[count++] = ((Long) ite.next()).longValue();
        }
        return res;
    }

    /**
     * Get option Values (Inclusion and Exclusion)
     * @param holdersIds    Ids of holders whose values we're getting
     * @param nonOptionIBAs   an Array of definition ids to be ignored.
     *                               nonOptionIBAs[0] -> StringValue definition ids.
     *                               nonOptionIBAs[1] -> BooleanValue definition ids.
     * @return List containing attribute values
     * @throws WTException If unable to get ibavalues.
     */
    public static List<AbstractContextualValue> getIBAValues(long[] holdersIds, long[][] nonOptionIBAs)
            throws WTException {
        if (holdersIds == null || holdersIds.length == 0) {
            return new ArrayList();
        }
        // A null filter array means no definition filter at all: both value types are queried for
        // every definition.
        if (nonOptionIBAs == null) {
            nonOptionIBAs = new long[2][];
        }
        // The string results list is extended in place with the boolean results, so string values
        // always come first in the returned list.
        List v = getStringOptionValues(holdersIds, nonOptionIBAs[0]);
        v.addAll(getBooleanOptionValues(holdersIds, nonOptionIBAs[1]));

        return v;
    }

    private static List getStringOptionValues(long[] holdersId, long[] definitionIds) throws WTException {
        ArrayList objList = new ArrayList();

        // A null definition array means no definition filter, but an empty array returns nothing
        // for this type. Only values whose definition id is in the array are kept.
        if (holdersId == null || holdersId.length == 0 || (definitionIds != null && definitionIds.length == 0)) {
            return objList;
        }

        QuerySpec qSpec = new QuerySpec(StringValue.class);
        qSpec.appendWhere(new SearchCondition(StringValue.class, "theIBAHolderReference.key.id", holdersId),
                new int[] { 0 });
        if (definitionIds != null) {
            qSpec.appendAnd();
            qSpec.appendWhere(new SearchCondition(StringValue.class, "definitionReference.key.id", definitionIds),
                    new int[] { 0 });
        }

        QueryResult result = PersistenceHelper.manager.find((StatementSpec) qSpec);
        while (result.hasMoreElements()) {
            objList.add((StringValue) result.nextElement());
        }

        return objList;
    }

    private static List getBooleanOptionValues(long[] holdersId, long[] definitionIds) throws WTException {
        ArrayList objList = new ArrayList();

        // Same rule as the string query: null means every definition, an empty array means no
        // boolean values at all.
        if (holdersId == null || holdersId.length == 0 || (definitionIds != null && definitionIds.length == 0)) {
            return objList;
        }

        QuerySpec qSpec = new QuerySpec(BooleanValue.class);
        qSpec.appendWhere(new SearchCondition(BooleanValue.class, "theIBAHolderReference.key.id", holdersId),
                new int[] { 0 });
        if (definitionIds != null) {
            qSpec.appendAnd();
            qSpec.appendWhere(new SearchCondition(BooleanValue.class, "definitionReference.key.id", definitionIds),
                    new int[] { 0 });
        }

        QueryResult result = PersistenceHelper.manager.find((StatementSpec) qSpec);
        while (result.hasMoreElements()) {
            objList.add((BooleanValue) result.nextElement());
        }

        return objList;
    }

    /**
     * @param nonOptionIBAs   an Array of definition ids to be ignored.
     *                               nonOptionIBAs[0] -> StringValue definition ids.
     *                               nonOptionIBAs[1] -> BooleanValue definition ids.
     * @return a map whose key is the id of the holder and value is an array containing the two sets of maps (inclusion and exclusion) of the options.
     * @throws WTException If unable to.
     */
    public static Map<Long, Map<String, TreeSet<String>>[]> getOptionValueMaps(long[] holdersId,
            long[][] nonOptionIBAs) throws WTException {
        Map linkOptionMap = new HashMap();

        List valueVector = getIBAValues(holdersId, nonOptionIBAs);
        Iterator ite = valueVector.iterator();
        while (ite.hasNext() ) {
            AbstractContextualValue iValue = (AbstractContextualValue) ite.next();
            // Results are grouped by the id of the holder each value belongs to, not by the order
            // of the requested ids.
            Long key = new Long(iValue.getIBAHolderReference().getObjectId().getId());
            String value = getStringValue(iValue);
            if (value != null) {
                String definition = getDefinitionOID(iValue);
                Map[] optionMaps = (Map[]) linkOptionMap.get(key);
                if (optionMaps == null) {
                    optionMaps = getEmptyOptionMaps();
                    linkOptionMap.put(key, optionMaps);
                }
                Map optionMap = null;
                // A value goes to the exclusion map only when its context reference resolves to a
                // ReferenceValue pointing at an OptionExclusionReference; everything else counts
                // as an inclusion.
                if (NavigationFilterUtility.hasExclusionReference(iValue)) {
                    optionMap = optionMaps[NavigationFilterUtility.EXCLUSION_MAP_INDEX];
                } else {
                    optionMap = optionMaps[NavigationFilterUtility.INCLUSION_MAP_INDEX];
                }
                TreeSet valueSet = (TreeSet) optionMap.get(definition);
                if (valueSet == null) {
                    valueSet = new TreeSet();
                    optionMap.put(definition, valueSet);
                }
                // Duplicate values for one definition collapse, and the TreeSet keeps them in
                // natural string order.
                valueSet.add(value);
            }
        }

        // Every requested holder gets an entry, even one with no option values. For ids {5, 7}
        // where only 5 has values, 7 maps to two empty maps. Once cached, a lookup for 7 then
        // returns empty maps instead of null, so the database is not queried again.
        addEmptyMaps(linkOptionMap, holdersId);

        return linkOptionMap;

    }

    public static Map<String, TreeSet<String>>[] getEmptyOptionMaps() {
        Map[] optionMaps = new Map[2];
        Map InclusionMap = getEmptyOptionMap();
        Map ExclusionMap = getEmptyOptionMap();
        optionMaps[NavigationFilterUtility.INCLUSION_MAP_INDEX] = InclusionMap;
        optionMaps[NavigationFilterUtility.EXCLUSION_MAP_INDEX] = ExclusionMap;

        return optionMaps;
    }

    /**
     * Assumes the link's parent is a WTPart and its child master is a WTPartMaster; other types
     * throw ClassCastException.
     */
    public static String getUsageLinkName(WTPartUsageLink link) {
        String parentName = ((WTPart) link.getGenericizable()).getName();
        String childName = ((WTPartMaster) link.getGenericizableMaster()).getName();

        return parentName + " - " + childName + ": " + link.getPersistInfo().getObjectIdentifier().getId();
    }

    /**
     * New entries are gathered separately and added at the end, so the map being checked is never
     * changed while it is being checked. Ids that already have maps keep them.
     */
    private static void addEmptyMaps(Map linkIdsToOptionMaps, long[] linkIds) {
        if (linkIds == null || linkIds.length <= 0) {
            return;
        }
        Map newMap = new HashMap();
        for (int i = 0; i < linkIds.length; i++) {
            Long key = new Long(linkIds[i]);
            if (linkIdsToOptionMaps.get(key) == null) {
                newMap.put(key, getEmptyOptionMaps());
            }
        }
        linkIdsToOptionMaps.putAll(newMap);
    }

    /**
     * The key is the definition's object id string. The view based methods use the definition
     * view's object ID string instead, so keys from the two paths are only comparable if both
     * produce the same text.
     */
    private static String getDefinitionOID(AbstractContextualValue contextualValue) {
        String id = null;
        if (contextualValue instanceof StringValue) {
            id = ((StringValue) contextualValue).getDefinitionReference().getObjectId().getStringValue();
        } else if (contextualValue instanceof BooleanValue) {
            id = ((BooleanValue) contextualValue).getDefinitionReference().getObjectId().getStringValue();
        }
        return id;
    }

    //------------------------------------------------------------------------
    //End Non-Link related Methods
    //------------------------------------------------------------------------
    //------------------------------------------------------------------------
    //Begin common Methods (for Links and non-Links)
    //------------------------------------------------------------------------

    /**
     * Method used exclusively from Filterable models containing Filterable objects
     * to retrieve the options of such object.
     * @param filterable A Filterable will return the options for the Filterable
     *                   rather than the options for its containing Persistable.
     * @param includeExclusions Flag to determine whether exclusion maps should be returned.
     * @return an array containing the two sets of maps (inclusion and exclusion) of the options.
     * @throws WTException if the options cannot be retrieved.
     */
    public static Map<String, TreeSet<String>>[] getFilterableOptions(Filterable filterable, boolean includeExclusions)
            throws WTException {
        return getOptions(filterable, includeExclusions);
    }

    /**
     * Retrieves the summarized Options of a collection of IBA Holders.
     * @param iBAHolders the IBA holders whose options are summarized
     * @return a summary only containing the Inclusion options found. The Exclusion options are ignored
     * @throws WTException If unable to.
     */
    public static Map<String, TreeSet<String>> getSupportingOptions(Collection<IBAHolder> iBAHolders)
            throws WTException {
        Map undefinedMap = getEmptyOptionMap();
        Iterator ite = iBAHolders.iterator();
        while (ite.hasNext()) {
            Object obj = ite.next();
            // getOptions returns an array of two maps,
            // for inclusion and exclusion options respectively.
            Map[] optionMaps = getOptions(obj, false);
            // Only the inclusion map of each holder is merged. Holders that are not IBAHolders add
            // empty maps.
            mergeOptions(undefinedMap, optionMaps[0]);
        }
        return undefinedMap;
    }

    /**
     * Retreives the options of an Persistable
     * @param persistable
     * @return a Array containing the two sets of maps (inclusion and exclusion) of the options.
     * @throws WTException If unable to get options as a map.
     */
    private static Map[] getOptions(Object persistable, boolean includeExclusions) throws WTException {
        Map[] map = null;
        // Anything that is not an IBAHolder gets two empty maps instead of an error.
        if (persistable instanceof IBAHolder) {
            map = getOptionMaps((IBAHolder) persistable);
            if (!includeExclusions) {
                // A new array is returned, so the array held in the context cache keeps its
                // exclusion map.
                map = new Map[] { map[INCLUSION_MAP_INDEX], getEmptyOptionMap() };
            }
        } else {
            map = getEmptyOptionMaps();
        }
        return map;
    }

    /**
     * Merges the items from source into target.
     * @param target The target into which the items will be merged
     * @param source The source from which the items will be merged.
     */
    public static void mergeOptions(Map<String, TreeSet<String>> target, Map<String, TreeSet<String>> source) {
        if (source != null) {
            Iterator ite = source.entrySet().iterator();
            // Transfer all elements out of source into target.
            while (ite.hasNext()) {
                Map.Entry entry = (Map.Entry) ite.next();
                String key = (String) entry.getKey();
                TreeSet values = (TreeSet) entry.getValue();
                TreeSet targetValues = (TreeSet) target.get(key);
                if (targetValues == null) {
                    // If the target does not have such key, place a copy of the values there.
                    target.put(key, new TreeSet(values));
                } else {
                    //A set with same key exists. Consolidate the items from this Map.Entry
                    //into the pre-existing Entry.
                    targetValues.addAll(values);
                }
            }
        }
    }

    //------------------------------------------------------------------------
    //Begin request for options to server
    //------------------------------------------------------------------------

    public static Map<String, TreeSet<String>>[] getOptionMaps(IBAHolder persistable) throws WTException {
        // Holders are cached under the OPTIONS key, separate from the usage link cache. A holder
        // id can therefore be cached in both without clashing.
        Map[] maps = getOptionMapsFromContext(persistable);
        if (maps == null) {
            maps = getOptionMapFromDB(persistable);
        }
        return maps;
    }

    /**
     *  Get the map of IBA values associated with a usage link. This will be two maps, following this structure:
     *   The first position in the array contains the inclusion map, the second position, the exclusion map.
     *   To determine the exclusion values for a given IBA look for the OptionExclusionReference. To determine
     *   the inclusion values, look for the absence of the OptionExclusionReference.
     *
     **/
    public static Map<String, TreeSet<String>>[] getIBAValueMaps(IBAHolder iBAHolder) throws WTException {
        Map maps[] = getEmptyOptionMaps();
        Map designationMap = null;
        AbstractValueView[] attrValues = getIBAValues(iBAHolder);
        if (attrValues != null) {
            for (int i = 0; i < attrValues.length; i++) {
                AttributeDefDefaultView attrDefView = attrValues[i].getDefinition();
                if (logger.isDebugEnabled()) {
                    logger.debug("AttributeDefDefaultView = " + attrDefView);
                }

                if (hasExclusionReference(attrValues[i])) {
                    // If it has an Option exclusion reference then
                    // add it to the Option Exclusion map
                    designationMap = maps[EXCLUSION_MAP_INDEX];
                } else {
                    // Otherwise, add it to the Option Inclusion map
                    designationMap = maps[INCLUSION_MAP_INDEX];
                }

                String iba = attrDefView.getObjectID().toString();
                String value = getValueFromView(attrValues[i]);
                if (value != null) {
                    TreeSet valueSet = (TreeSet) designationMap.get(iba);
                    if (logger.isDebugEnabled()) {
                        logger.debug("valueSet = " + valueSet);
                    }

                    if (valueSet == null) {
                        valueSet = new TreeSet();
                        designationMap.put(iba, valueSet);
                    }
                    valueSet.add(value);
                    if (logger.isDebugEnabled()) {
                        logger.debug("Adding designation map entry " + iba + " : " + value);
                    }
                }
            }
        }
        return maps;
    }

    public static AbstractValueView[] getIBAValues(IBAHolder holder) throws WTException {
        AbstractValueView values[] = null;
        try {
            // Same refresh rule as the locale overload, but always without a locale.
            if (holder.getAttributeContainer() == null && PersistenceHelper.isPersistent(holder)) {
                holder = IBAValueHelper.service.refreshAttributeContainer(holder, null, null, null);
            }
        } catch (RemoteException e1) {
            throw new WTException(e1);
        }

        DefaultAttributeContainer defaultAttrContainer = (DefaultAttributeContainer) holder.getAttributeContainer();

        if (defaultAttrContainer != null) {
            values = ((DefaultAttributeContainer) defaultAttrContainer).getAttributeValues();
        }

        return values;
    }

    private static void addOptionMapsToContext(Map linkIdsToOptionMaps) {
        Map cacheMap = retrieveOptionMapsFromContext();
        if (cacheMap == null) {
            cacheMap = addEmptyOptionMapsToContext();
        }
        if (logger.isTraceEnabled()) {
            StringBuffer sbuffer = new StringBuffer("Adding data to context " + MethodContext.getContext().getId()
                    + " for ids: ");
            if (linkIdsToOptionMaps != null) {
                Iterator ite = linkIdsToOptionMaps.keySet().iterator();
                while (ite.hasNext()) {
                    sbuffer.append(ite.next() + " ");
                }
            }
            logger.trace(sbuffer.toString());
        }
        // Entries for the same id overwrite earlier cached maps.
        cacheMap.putAll(linkIdsToOptionMaps);
        putOptionMapsToContext(cacheMap);
    }

    /**
     * Register an empty Options Map to the context. Supposed to be invoked only once.
     * @return  a map containing option maps.
     */
    private static Map addEmptyOptionMapsToContext() {
        Map cacheMap = new HashMap();
        putOptionMapsToContext(cacheMap);
        return cacheMap;
    }

    private static Map retrieveOptionMapsFromContext() {
        MethodContext context = MethodContext.getContext();
        return (Map) context.get(OPTIONS_KEY);
    }

    public static String getName(IBAHolder ibaHolder) {
        // Non persistable holders are named by an empty string; this is only used for trace
        // logging.
        String id = "";
        if (ibaHolder instanceof Persistable) {
            id = ((Persistable) ibaHolder).getPersistInfo().getObjectIdentifier().getStringValue();
        }
        return id;
    }

    /**
     * Put the linkIdsToOptionMaps map into the Context
     * @param linkIdToOptionMaps The option maps for all the links
     */
    private static void putOptionMapsToContext(Map linkIdToOptionMaps) {
        MethodContext context = MethodContext.getContext();
        context.put(OPTIONS_KEY, linkIdToOptionMaps);
        if (logger.isTraceEnabled()) {
            // The message says usage link, but this counts entries in the generic holder cache.
            logger.trace("Put a map with " + linkIdToOptionMaps.size() + " usage link entries in context "
                    + context.getId());
        }

    }

    /**
     * Attemps to retrieve option maps from context for the given holder
     * @param holder
     */
    private static Map[] getOptionMapsFromContext(IBAHolder holder) {
        Map[] maps = null;
        MethodContext context = MethodContext.getContext();
        Map cacheMap = retrieveOptionMapsFromContext();
        if (logger.isTraceEnabled()) {
            logger.trace("Getting usage link maps from the context: " + context.getId() + " for usage link: "
                    + getName(holder));
        }
        if (cacheMap != null) {
            // Throws if the holder is not Persistable; persistent ids are the keys written by
            // addOptionMapToContext.
            long linkId = ((Persistable) holder).getPersistInfo().getObjectIdentifier().getId();
            Long key = new Long(linkId);
            maps = (Map[]) cacheMap.get(key);

            if (logger.isTraceEnabled()) {
                if (maps == null) {
                    logger.trace("Did not find usage link entries in context " + context.getId()
                            + " for usage link: " + getName(holder));
                } else {
                    logger.trace("Found " + maps[0].size() + " usage link entries in context " + context.getId()
                            + " for usage link: " + getName(holder));
                }
            }
        }
        if (logger.isTraceEnabled() && maps != null) {
            logger.trace("Retrieved options for the usagelink link \"" + getName(holder) + "\" from Method Context: "
                    + context.getId());
        }

        return maps;
    }

    private static Map[] getOptionMapFromDB(IBAHolder iBAHolder) throws WTException {
        Map[] maps = getIBAValueMaps(iBAHolder);
        // Every database load is cached, even when both maps are empty, so repeat lookups in the
        // same context skip the query.
        addOptionMapToContext(iBAHolder, maps);
        return maps;
    }

    private static void addOptionMapToContext(IBAHolder iBAHolder, Map[] maps) {
        Map cacheMap = retrieveOptionMapsFromContext();
        if (cacheMap == null) {
            cacheMap = addEmptyOptionMapsToContext();
        }
        // The holder must be Persistable and persisted, or the cast or id lookup fails.
        long partId = ((Persistable) iBAHolder).getPersistInfo().getObjectIdentifier().getId();
        cacheMap.put(new Long(partId), maps);
        putOptionMapsToContext(cacheMap);
    }

    /**
     * @param iBAHolders the IBA holders whose options are retrieved.
     * @param nonOptionIBAs an Array of definition ids to be ignored.
     * nonOptionIBAs[0] -> StringValue definition ids.
     * nonOptionIBAs[1] -> BooleanValue definition ids.
     * @return a map whose key is the id of the holder and value is the map of its options.
     * @throws WTException if unable to
     */
    public static Map<Long, Map<String, TreeSet<String>>> getMultiSupportingOptionValueMaps(
            Collection<IBAHolder> iBAHolders, long[][] nonOptionIBAs) throws WTException {
        // Ids are taken in collection order, but the result is keyed by the holder id of each
        // value found.
        long[] ids = getIds(iBAHolders);
        Map map = new HashMap();
        List valueVector = getIBAValues(ids, nonOptionIBAs);
        Iterator ite = valueVector.iterator();
        while (ite.hasNext()) {
            AbstractContextualValue iValue = (AbstractContextualValue) ite.next();
            Long key = new Long(iValue.getIBAHolderReference().getObjectId().getId());
            String value = getStringValue(iValue);
            if (value != null) {
                String definition = getDefinitionOID(iValue);
                Map optionMap = (Map) map.get(key);
                // As with parts, holders without string or boolean values get no entry, and
                // inclusion and exclusion values share one map.
                if (optionMap == null) {
                    optionMap = getEmptyOptionMap();
                    map.put(key, optionMap);
                }

                TreeSet valueSet = (TreeSet) optionMap.get(definition);
                if (valueSet == null) {
                    valueSet = new TreeSet();
                    optionMap.put(definition, valueSet);
                }
                valueSet.add(value);
            }
        }
        return map;
    }

    private static long[] getIds(Collection collectionOfFilterables) {
        // Every element must be a persisted Persistable IBAHolder; a null element or other type
        // throws.
        long[] aList = new long[collectionOfFilterables.size()];
        int index=0;
        Iterator ite = collectionOfFilterables.iterator();
        while ( ite.hasNext()) {
                IBAHolder holder =(IBAHolder)ite.next();
                long id = ((Persistable)holder).getPersistInfo().getObjectIdentifier().getId();
                aList[index++] = id;
        }
        return aList;

    }
    
    /**
	 * Retrieve Option maps for a a collection of filterables.
	 * @param collectionOfFilterables the collection of IBAHolder (filterables) for which their options are retrieved.
	 * @param includeExclusions boolean to determine whether exclusion maps should be included in the resulting map.
	 * @param nonOptionIBAs an Array of definition ids to be ignored.
	 * nonOptionIBAs[0] -> StringValue definition ids.
	 * nonOptionIBAs[1] -> BooleanValue definition ids.
	 * @return a map (Map[]) whose key is the id of the filterable and value is a Array containing the two sets of maps (inclusion and exclusion) of the options.
	 * @throws WTException if unable to
	 */
	public static Map<Long, Map<String, TreeSet<String>>[]> getMultiFilterableOptionMaps(
            Collection<IBAHolder> collectionOfFilterables, long[][] nonOptionIBAs, boolean includeExclusions)
            throws WTException {
	    long[] ids = getIds(collectionOfFilterables);
		// Holders without values still get empty map pairs, so the cache below records them as
		// loaded.
		Map map = getOptionValueMaps(ids, nonOptionIBAs);
        if (logger.isTraceEnabled()) {
            logger.trace("getMultiUsageLinkIbaValueMaps() -> Found option map: " + (map != null));
        }

        if (map != null) {
            addOptionMapsToContext(map);
            if (logger.isTraceEnabled()) {
                logger.trace("Adding maps to context in getMultiUsageLinkIbaValueMaps()");
            }
        }
		if (!includeExclusions){
			Iterator ite = map.entrySet().iterator();
			while ( ite.hasNext()) {
				Map.Entry entry = (Map.Entry) ite.next();
				Map[] aValue = (Map[]) entry.getValue();
				// Exclusions are cleared after caching and in new arrays, so the context keeps
				// the complete maps.
				entry.setValue(new Map[] { aValue[0], getEmptyOptionMap() });
			}
		}

		
		return map;
	}
    
}
