/*
 * Loads associativity links from load-file rows: equivalence links between two parts, and
 * consumption links between two part path occurrences. An equivalence link can be built in one
 * call or split into begin and end steps. Begin persists the link and caches it under a fixed key,
 * and end reads that cached link back, applies soft attributes and caches it again, so end depends
 * on an earlier successful begin. A consumption link resolves each occurrence path through
 * getPathId, which leaves its leaf part in a static field that the caller reads straight
 * afterwards. It then checks that the leaf parts are equivalent and that the root contexts match
 * before inserting the link.
 */
package wt.associativity;

import com.ptc.core.meta.common.TypeIdentifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.iba.value.service.LoadValue;
import wt.introspection.ReflectionHelper;
import wt.load.LoadServerHelper;
import wt.part.LoadPart;
import wt.part.PartPathOccurrence;
import wt.part.PartUsesOccurrence;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.part.WTPartStandardConfigSpec;
import wt.part.WTPartUsageLink;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ViewConfigSpec;
import wt.vc.views.ViewHelper;
import wt.vc.views.ViewReference;

public class LoadAssociativityLinks {

    /**
     * Read once at class load from the local property wt.associativity.load.verbose, and false
     * when that property is unset.
     */
    public static final boolean VERBOSE;
    private static final String EQUIVALENCELINK_CACHE_KEY = "EQUIVALENCELINK_CACHE_KEY:";
    /**
     * Type identifier of EquivalenceLink, resolved by reflection at class load. checkTypedef uses
     * it as the default typedef and as the root that any subtype must descend from.
     */
    private static final TypeIdentifier EQUIVALENCE_LINK_TI;
    private static final String TYPEDEF = "typedef";
    /**
     * Leaf part found by the most recent getPathId call. This is shared static state, so each
     * getPathId call must be read through getLeafPart before the next getPathId call replaces it.
     */
    private static WTPart leafPart;

    static {
        leafPart = null;
        // Any failure here aborts class loading with ExceptionInInitializerError, so every later
        // use of the class fails instead of running with an unset type identifier.
        try {
            VERBOSE = WTProperties.getLocalProperties().getProperty("wt.associativity.load.verbose", false);
            Object params[] = { EquivalenceLink.class.getName() };
            Object typeIdentifier = ReflectionHelper.dynamicInvoke("com.ptc.core.foundation.type.server.impl.TypeHelper", "getTypeIdentifier", new Class[] { String.class }, params);
            EQUIVALENCE_LINK_TI = (TypeIdentifier) typeIdentifier;
        } catch (Throwable t) {
            System.err.println((new StringBuilder("Error initializing ")).append(wt.associativity.LoadAssociativityLinks.class.getName()).toString());
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }

    public LoadAssociativityLinks() {
    }

    /**
     * Runs both steps for one row. The && short-circuits, so soft attributes are applied only when
     * the link was created and cached, and false means that either step failed.
     */
    public static boolean createEquivalenceLink(Hashtable attributes, Hashtable nonAttributes, Vector data) {
        return createEquivalenceLinkObject(attributes, nonAttributes, data) && updateEquivalenceLinkObject(attributes, nonAttributes, data);
    }

    public static boolean beginEquivalenceLink(Hashtable attributes, Hashtable nonAttributes, Vector data) {
        return createEquivalenceLinkObject(attributes, nonAttributes, data);
    }

    /**
     * Works on the link that a preceding beginEquivalenceLink cached under the shared key.
     */
    public static boolean endEquivalenceLink(Hashtable attributes, Hashtable nonAttributes, Vector data) {
        return updateEquivalenceLinkObject(attributes, nonAttributes, data);
    }

    protected static boolean createEquivalenceLinkObject(Hashtable attributes, Hashtable nonAttributes, Vector data) {
        try {
            // Sets or normalises the typedef attribute before construction. A rejected typedef
            // stops the row with false before any part lookup or insert.
            checkTypedef(EQUIVALENCE_LINK_TI, EquivalenceLink.class.getName(), attributes);
        } catch (WTException wtex) {
            LoadServerHelper.printMessage("Typedef check failed");
            wtex.printStackTrace();
            return false;
        }
        try {
            EquivalenceLink link = constructEquivalenceLink(attributes, nonAttributes);
            // Caching the persisted link is what lets endEquivalenceLink find it later.
            cacheLinkObject(link, EQUIVALENCELINK_CACHE_KEY);
            return true;
        } catch (WTException mwtex) {
            LoadServerHelper.printMessage((new StringBuilder("\nCreate EquivalenceLink Failed (): ")).append(mwtex.getLocalizedMessage()).toString());
            mwtex.printStackTrace();
        } catch (Exception ex) {
            LoadServerHelper.printMessage((new StringBuilder("\nCreate EquivalenceLink Failed (): ")).append(ex.getMessage()).toString());
            ex.printStackTrace();
        }
        return false;
    }

    protected static boolean updateEquivalenceLinkObject(Hashtable attributes, Hashtable nonAttributes, Vector data) {
        try {
            EquivalenceLink link = (EquivalenceLink) getCachedLinkObject(EQUIVALENCELINK_CACHE_KEY);
            // The object returned by applySoftAttributes is the one put back in the cache.
            link = (EquivalenceLink) LoadValue.applySoftAttributes(link);
            cacheLinkObject(link, EQUIVALENCELINK_CACHE_KEY);
            return true;
        } catch (WTException mwtex) {
            LoadServerHelper.printMessage((new StringBuilder("\nUpdate EquivalenceLink Failed: ")).append(mwtex.getLocalizedMessage()).toString());
            mwtex.printStackTrace();
        } catch (Exception ex) {
            LoadServerHelper.printMessage((new StringBuilder("\nUpdate EquivalenceLink Failed: ")).append(ex.getMessage()).toString());
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Every field is read as optional, but a parent or child that LoadPart.getPart cannot find
     * raises a WTException. The link is inserted only after the optional description, contexts and
     * consumable flag have been applied.
     */
    protected static EquivalenceLink constructEquivalenceLink(Hashtable attributes, Hashtable nonAttributes) throws WTException, WTPropertyVetoException {
        String parentNumber = getValue("parentNumber", attributes, nonAttributes, false);
        String parentVersion = getValue("parentVersion", attributes, nonAttributes, false);
        String parentIteration = getValue("parentIteration", attributes, nonAttributes, false);
        String parentView = getValue("parentView", attributes, nonAttributes, false);
        String childNumber = getValue("childNumber", attributes, nonAttributes, false);
        String childVersion = getValue("childVersion", attributes, nonAttributes, false);
        String childIteration = getValue("childIteration", attributes, nonAttributes, false);
        String childView = getValue("childView", attributes, nonAttributes, false);
        String description = getValue("description", attributes, nonAttributes, false);
        String upStreamContext = getValue("upstreamContext", attributes, nonAttributes, false);
        String downStreamContext = getValue("downstreamContext", attributes, nonAttributes, false);
        String consumable = getValue("consumable", attributes, nonAttributes, false);
        // A null lookup becomes a WTException naming the number, and createEquivalenceLinkObject
        // reports it and returns false.
        WTPart parent = LoadPart.getPart(parentNumber, parentVersion, parentIteration, parentView);
        if (parent == null)
            throw new WTException((new StringBuilder("No part found with ")).append("[number=\"").append(parentNumber).append("\"]").toString());
        WTPart child = LoadPart.getPart(childNumber, childVersion, childIteration, childView);
        if (child == null)
            throw new WTException((new StringBuilder("No part found with ")).append("[number=\"").append(childNumber).append("\"]").toString());
        EquivalenceLink link = EquivalenceLink.newEquivalenceLink(child, parent);
        link = (EquivalenceLink) setType(attributes, nonAttributes, link);
        if (null != description && description.trim().length() > 0)
            link.setDescription(description);
        // Context values are view names, resolved through ViewHelper.
        if (null != upStreamContext && upStreamContext.trim().length() > 0)
            link.setUpstreamContext(ViewHelper.service.getView(upStreamContext));
        if (null != downStreamContext && downStreamContext.trim().length() > 0)
            link.setDownstreamContext(ViewHelper.service.getView(downStreamContext));
        // new Boolean(String) is true only for "true" in any letter case, so values such as "yes"
        // or "1" set the flag to false.
        if (null != consumable && consumable.trim().length() > 0)
            link.setIsConsumable((new Boolean(consumable)).booleanValue());
        // The link is persisted here, before the update step applies soft attributes.
        PersistenceServerHelper.manager.insert(link);
        return link;
    }

    /**
     * The required flag selects the mode passed to LoadServerHelper.getValue: 0 when required, 1
     * otherwise. The result is then trimmed, and a blank value becomes null.
     */
    protected static String getValue(String name, Hashtable attributes, Hashtable nonAttributes, boolean required) throws WTException {
        String value = LoadServerHelper.getValue(name, attributes, nonAttributes, required ? 0 : 1);
        if (null != value) {
            value = value.trim();
            if (value.equals(""))
                value = null;
        }
        return value;
    }

    public static Object getCachedLinkObject(String cacheName) throws WTException {
        return LoadServerHelper.getCacheValue(cacheName);
    }

    /**
     * A null link clears the cache entry rather than storing null. The argument is returned
     * unchanged.
     */
    public static Object cacheLinkObject(Object link, String cacheName) throws WTException {
        if (null == link)
            LoadServerHelper.removeCacheValue(cacheName);
        else
            LoadServerHelper.setCacheValue(cacheName, link);
        return link;
    }

    /**
     * Normalises the typedef entry of attributes in place. An absent or blank value becomes the
     * root type's external form. A value starting with the implementation class name gets WCTYPE|
     * in front, e.g. wt.associativity.EquivalenceLink|sub becomes
     * WCTYPE|wt.associativity.EquivalenceLink|sub, with no descent check. A value already starting
     * with WCTYPE| is resolved and must descend from rootType, or a WTException is thrown. Any
     * other value is appended after the root type's external form and a |.
     */
    public static void checkTypedef(TypeIdentifier rootType, String linkImpl, Hashtable attributes) throws WTException {
        String typedefStr = (String) attributes.get(TYPEDEF);
        if (null == typedefStr || typedefStr.trim().equals(""))
            attributes.put(TYPEDEF, rootType.toExternalForm());
        else {
            if (typedefStr.startsWith(linkImpl))
                typedefStr = (new StringBuilder("WCTYPE")).append("|").append(typedefStr).toString();
            else
            if (typedefStr.startsWith("WCTYPE|")) {
                TypeIdentifier subtype;
                try {
                    Object params[] = { typedefStr };
                    Object object = ReflectionHelper.dynamicInvoke("com.ptc.core.foundation.type.server.impl.TypeHelper", "getTypeIdentifier", new Class[] { String.class }, params);
                    subtype = (TypeIdentifier) object;
                }
                catch (Exception e) {
                    throw new WTException((new StringBuilder("Could not find TypeIdentifier for typedef: ")).append(typedefStr).toString());
                }
                if (!subtype.isDescendedFrom(rootType))
                    throw new WTException((new StringBuilder("Typedef does not descend from required parent. Child: ")).append(subtype).append(" Parent: ").append(rootType).toString());
            } else
                typedefStr = (new StringBuilder()).append(rootType.toExternalForm()).append('|').append(typedefStr).toString();
            attributes.put(TYPEDEF, typedefStr);
        }
    }

    public static boolean createConsumptionLink(Hashtable attributes, Hashtable nonAttributes, Vector data) {
        return createConsumptionObject(attributes, nonAttributes, data);
    }

    /**
     * Errors of any kind are printed to the load log and reported as false. Unlike equivalence
     * links, the built link is not cached.
     */
    protected static boolean createConsumptionObject(Hashtable attributes, Hashtable nonAttributes, Vector data) {
        try {
            constructConsumptionLink(attributes, nonAttributes);
            return true;
        } catch (WTException wtex) {
            LoadServerHelper.printMessage((new StringBuilder("\nCreate ConsumptionLink Failed (): ")).append(wtex.getLocalizedMessage()).toString());
            wtex.printStackTrace();
        } catch (Exception ex) {
            LoadServerHelper.printMessage((new StringBuilder("\nCreate ConsumptionLink Failed (): ")).append(ex.getMessage()).toString());
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Builds a ConsumptionLink between an upstream and a downstream path occurrence. getValues
     * splits each path value into triples of part number, view and reference designator, so six
     * entries describe two levels. The view of the first triple also selects the root part. The
     * link is created only when the two leaf parts are equivalent and some equivalence link
     * between the two roots has matching upstream and downstream contexts.
     */
    protected static ConsumptionLink constructConsumptionLink(Hashtable attributes, Hashtable nonAttributes)
            throws WTException, WTPropertyVetoException {
        String downStreamRootPartNumber = getValue("downStreamRootPartNumber", attributes, nonAttributes, false);
        String upStreamRootPartNumber = getValue("upStreamRootPartNumber", attributes, nonAttributes, false);
        String upStreamPathArr[] = getValues("upStreamPath", attributes, nonAttributes, false);
        String downStreamPathArr[] = getValues("downStreamPath", attributes, nonAttributes, false);
        String upStreamLeafPartView = getValue("upStreamLeafPartView", attributes, nonAttributes, false);
        String downStreamLeafPartView = getValue("downStreamLeafPartView", attributes, nonAttributes, false);
        WTPart upStreamRootPart = LoadPart.getPart(upStreamRootPartNumber, null, null, upStreamPathArr[1]);
        if (upStreamRootPart == null)
            throw new WTException((new StringBuilder("No part found with ")).append("[number=\"").append(upStreamRootPartNumber).append("\"]").toString());
        WTPart downStreamRootPart = LoadPart.getPart(downStreamRootPartNumber, null, null, downStreamPathArr[1]);
        if (downStreamRootPart == null)
            throw new WTException((new StringBuilder("No part found with ")).append("[number=\"").append(downStreamRootPartNumber).append("\"]").toString());
        WTPartMaster upStreamRootMaster = (WTPartMaster) upStreamRootPart.getMaster();
        WTPartMaster downStreamRootMaster = (WTPartMaster) downStreamRootPart.getMaster();
        PartPathOccurrence upStreamPathOccurrence = null;
        PartPathOccurrence downStreamPathOccurrence = null;
        ConsumptionLink consumptionLink = null;
        // This is integer division, so a path whose entry count is not a multiple of three has its
        // trailing one or two entries ignored.
        int upLength = upStreamPathArr.length / 3;
        int downLength = downStreamPathArr.length / 3;
        long upStreamPathIdArr[] = new long[upLength];
        long downStreamPathIdArr[] = new long[downLength];
        boolean equivalenceExists = false;
        // getPathId stores the leaf part in a static field, so each result must be read by
        // getLeafPart before the next call overwrites it.
        upStreamPathIdArr = getPathId(upLength, upStreamPathArr, upStreamLeafPartView, true);
        WTPart upStreamLeafPart = getLeafPart();
        downStreamPathIdArr = getPathId(downLength, downStreamPathArr, downStreamLeafPartView, false);
        WTPart downStreamLeafPart = getLeafPart();
        // The downstream leaf must list the upstream leaf among its upstream equivalents. The loop
        // stops at the first match, and without one the link is refused.
        QueryResult findUpstreamEquivalentQR = WTAssociativityHelper.service.findUpstreamEquivalent(downStreamLeafPart);
        for (; findUpstreamEquivalentQR.hasMoreElements(); ) {
            WTPart oneOfUpstreameEquivalentWTPart = (WTPart) findUpstreamEquivalentQR.nextElement();
            if (!oneOfUpstreameEquivalentWTPart.equals(upStreamLeafPart))
                continue;
            equivalenceExists = true;
            break;
        }

        if (!equivalenceExists)
            throw new WTException((new StringBuilder("No equivalence link to support that occurence link "))
                    .append(downStreamLeafPart.getNumber()).append(" -> ").append(upStreamLeafPart.getNumber())
                    .append(". Therefore it can not be created.").toString());
        // getPathId collects ids from the first triple to the last. Reversing them in place hands
        // them to buildPathOccurrenceFromId in the opposite order.
        reversePath(upStreamPathIdArr);
        reversePath(downStreamPathIdArr);
        WTPartStandardConfigSpec upStreamConfigSpec = WTPartStandardConfigSpec.newWTPartStandardConfigSpec();
        // The config spec selects the view named in the path's first triple.
        upStreamConfigSpec.setView(ViewHelper.service.getView(upStreamPathArr[1]));
        NCServerHolder upStreamServerHolder = NCServerHolder.makeForConfigSpec(upStreamConfigSpec);
        upStreamPathOccurrence = (PartPathOccurrence) WTAssociativityHelper.buildPathOccurrenceFromId(PartPathOccurrence.class, PartUsesOccurrence.class, upStreamPathIdArr, upStreamRootMaster, upStreamServerHolder);
        if (null == upStreamPathOccurrence)
            throw new WTException((new StringBuilder("Could not build Upstream path correctly : PartPathOccurrence for Upstream path is "))
                    .append((Object) null).toString());
        // The same config spec object is reused with the downstream path's first view to make the
        // downstream holder.
        upStreamConfigSpec.setView(ViewHelper.service.getView(downStreamPathArr[1]));
        NCServerHolder downStreamServerHolder = NCServerHolder.makeForConfigSpec(upStreamConfigSpec);
        downStreamPathOccurrence = (PartPathOccurrence) WTAssociativityHelper.buildPathOccurrenceFromId(PartPathOccurrence.class, PartUsesOccurrence.class, downStreamPathIdArr, downStreamRootMaster, downStreamServerHolder);
        if (null == downStreamPathOccurrence)
            throw new WTException((new StringBuilder("Could not build Downstream path correctly : ")).append("PartPathOccurrence for Downstream path is ").append((Object) null).toString());
        // Both paths are saved here, ahead of the context check that decides whether the link
        // itself is inserted.
        upStreamPathOccurrence = (PartPathOccurrence) WTAssociativityHelper.savePathOccurrenceRecursively(upStreamPathOccurrence, true);
        downStreamPathOccurrence = (PartPathOccurrence) WTAssociativityHelper.savePathOccurrenceRecursively(downStreamPathOccurrence, true);

        boolean isContextExists = false;
        try {
            WTPart linkRoot = downStreamRootPart;
            // Equivalents of the downstream root are looked up under the latest config spec with
            // no view filters. Only the first result set is used, which belongs to the single root
            // passed in.
            NCServerHolder configSpecHol = NCServerHolder.makeForLatestConfigSpec();
            WTCollection roots = new WTArrayList(); 
            QueryResult equivalence[] = WTAssociativityHelper.convertObjectReferenceToPersistableQueryResult(WTAssociativityHelper.service.findAndFilterEquivalent(new ObjectReference[] {
                ObjectReference.newObjectReference(linkRoot) }, configSpecHol, ((ViewReference [][]) (((ViewReference [][]) (null)))), ((ViewReference [][]) (((ViewReference [][]) (null)))), false, 0, false, false));
            if (equivalence != null && equivalence.length > 0 && equivalence[0].hasMoreElements())
            {
                roots.addAll(equivalence[0]);
            }
            
            // Loop through the set of EquivalenceLinks of the roots to find a matching one
            for(Iterator iter= roots.persistableIterator(); iter.hasNext();) {
                EquivalenceLink equivalenceLink = (EquivalenceLink)iter.next();
                // Only links that join exactly these two roots are considered.
                if (upStreamRootPart.equals(equivalenceLink.getUpstream())
                        && downStreamRootPart.equals(equivalenceLink.getDownstream())) {
                    // Found an Equivalence Link, check for Context specification
                    boolean upStreamContextExists = false;
                    boolean downStreamContextExists = false;
                    QueryResult qrAllUp = null;
                    ViewConfigSpec viewConfigSpec = null;
                    QueryResult queryResultUp = null;
                    qrAllUp = VersionControlHelper.service.allIterationsOf(upStreamRootMaster);
                    viewConfigSpec = ViewConfigSpec.newViewConfigSpec(equivalenceLink.getUpstreamContext());
                    // Parent views are included as well when matching the context
                    viewConfigSpec.setParentIncluded(true);
                    // The upstream context matches when at least one iteration of the upstream
                    // root master passes a view spec for that context, with parent views allowed.
                    // When none does, this link is skipped.
                    queryResultUp = viewConfigSpec.process(qrAllUp);
                    if( queryResultUp.size() <= 0 ) {
                      continue;
                    }
                    upStreamContextExists = true;
                    QueryResult qrAllDown = null;
                    ViewConfigSpec viewConfigSpecDown = null;
                    QueryResult queryResultDown = null;
                    qrAllDown = VersionControlHelper.service.allIterationsOf(downStreamRootMaster);
                    viewConfigSpecDown = ViewConfigSpec.newViewConfigSpec(equivalenceLink.getDownstreamContext());
                    viewConfigSpecDown.setParentIncluded(true);
                    // The downstream side uses the same test against the link's downstream
                    // context.
                    queryResultDown = viewConfigSpecDown.process(qrAllDown);
                    if( queryResultDown.size() > 0 ) {
                        downStreamContextExists = true;
                    }
                    // The first link that matches on both sides ends the search.
                    if (upStreamContextExists
                            && downStreamContextExists) {
                        isContextExists = true;
                        break;
                    }
                }
            }

            // Fail here when no equivalence link has matching contexts
            if( true != isContextExists ) {
                throw new WTException((new StringBuilder("Paths ")).append(upStreamRootMaster.getNumber()).append(" and ").append(downStreamRootMaster.getNumber()).append(" do not have equivalent context.").toString());
            } else {
                consumptionLink = ConsumptionLink.newConsumptionLink(upStreamPathOccurrence, downStreamPathOccurrence);
                PersistenceServerHelper.manager.insert(consumptionLink);
            }
        } catch (WTPropertyVetoException wtcrpve) {
            wtcrpve.printStackTrace();
            throw wtcrpve;
        }
        return consumptionLink;
    }

    /**
     * Turns a flattened path into the ids of its uses occurrences. For each triple it loads the
     * part by number and view. It then takes the first occurrence whose context is that part and
     * whose name equals the reference designator, and stores that occurrence's map key as the next
     * id. A triple with no match adds no id, and the count check then rejects the whole path. The
     * leaf part is published through setLeafPart.
     */
    private static long[] getPathId(int length, String pathArr[], String viewName, boolean upstream) throws WTException, WTPropertyVetoException {
        long pathIdArr[] = new long[length];
        WTPart rootPart = null;
        int id = 0;
        PartUsesOccurrence partUsesOccurrence = null;
        WTPartUsageLink partUsageLink = null;
        WTPartMaster master = null;
        String arrayName = upstream ? "Upstream Occurenced Path" : "Downstream Occurenced Path";
        // Get the details of the occurenced parts in the Path based on
        // arrayLength and locate it in the Assembly
        for (int i = 0; i < length * 3; i += 3) {
            String specifiedView = pathArr[i + 1];
            rootPart = LoadPart.getPart(pathArr[i], null, null, specifiedView);
            if (rootPart == null)
                throw new WTException((new StringBuilder("No part found with ")).append("[number=\"").append(pathArr[i]).append("\", view=\"").append(specifiedView).append("\" ]").append(" for ").append(arrayName).toString());
            HashMap usesOccurrenceMap = WTAssociativityHelper.getOccurrencableLinkFromPersistable(rootPart);
            // The keys come from a HashMap, so when several occurrences share a name, which one is
            // picked follows the map's iteration order.
            Long usedKey[] = (Long[]) (Long[]) usesOccurrenceMap.keySet().toArray(new Long[usesOccurrenceMap.size()]);
            for (int j = 0; j < usedKey.length; j++) {
                // Index 1 of each map value holds the uses occurrence, and entries without one are
                // skipped.
                partUsesOccurrence = (PartUsesOccurrence) ((Object[]) (Object[]) usesOccurrenceMap.get(usedKey[j]))[1];
                if (partUsesOccurrence == null) {
                    continue;
                }
                partUsageLink = (WTPartUsageLink) partUsesOccurrence.getLink();
                // master is updated for every occurrence inspected, but the loop breaks right
                // after a match. The count check below requires the last triple to match, so on
                // success master is the child of the last matched occurrence.
                master = (WTPartMaster) partUsageLink.getRoleBObject();
                if (partUsesOccurrence.getContext().equals(rootPart) && partUsesOccurrence.getName().equals(pathArr[i + 2])) {
                    pathIdArr[id++] = usedKey[j].longValue();
                    break;
                }
            }

        }

        // For example, length 2 with only the first designator found leaves id at 1 and fails
        // here.
        if (id != length)
            throw new WTException((new StringBuilder("Specified Reference Designator did not match the ")).append(arrayName).toString());
        WTPartStandardConfigSpec configSpec = WTPartStandardConfigSpec.newWTPartStandardConfigSpec();
        configSpec.setView(ViewHelper.service.getView(viewName));
        NCServerHolder leafPartServerHolder = NCServerHolder.makeForConfigSpec(configSpec);
        // Only the first iteration that the given view's config spec returns for that child master
        // is kept as the leaf.
        setLeafPart((WTPart) ConfigHelper.service.filteredIterationsOf(master, leafPartServerHolder.getNavigationCriteria().getConfigSpecs()).nextElement());
        return pathIdArr;
    }

    private static WTPart getLeafPart() {
        return leafPart;
    }

    /**
     * A null part leaves the previous leaf in place.
     */
    private static void setLeafPart(WTPart part) {
        if (part != null)
            leafPart = part;
    }

    /**
     * Splits a value on single slashes into segments, with a doubled slash standing for a literal
     * slash. For "A/B//C": A is read, the slash moves to state 1, and B then closes segment A. The
     * next two slashes add one literal slash, giving the segments A and B/C. A leading slash
     * yields an empty first segment, and a trailing single slash is dropped.
     */
    protected static String[] getValues(String name, Hashtable attributes, Hashtable nonAttributes, boolean required) throws WTException {
        String value = LoadServerHelper.getValue(name, attributes, nonAttributes, required ? 0 : 1);
        if (required && value == null)
            throw new WTException((new StringBuilder("Required value for ")).append(name).append(" not provided in input file.").toString());
        if (value == null)
            return null;
        ArrayList list = new ArrayList();
        // The buffer never needs more room than the input, because each input character adds at
        // most one output character.
        char chars[] = new char[value.length()];
        int ix = 0;
        int i = 0;
        // state 1: a '/' was just read; a second '/' is an escaped slash, anything else starts a new segment
        int state = 0;
        for (; i < value.length(); i++) {
            char chr = value.charAt(i);
            switch (state) {
                case 0:
                    if (chr == '/') {
                        state = 1;
                        break;
                    }
                    chars[ix++] = chr;
                    break;

                case 1:
                    if (chr == '/') {
                        state = 0;
                        chars[ix++] = '/';
                        break;
                    }
                    list.add(new String(chars, 0, ix));
                    ix = 0;
                    chars[ix++] = chr;
                    state = 0;
                    break;
            }
        }

        // The segment being built when the input ends is always added.
        list.add(new String(chars, 0, ix));
        if (list.size() == 0)
            return null;
        else
            return (String[]) (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * Reads only the typeDef value. A non-blank value is resolved to a TypeIdentifier and applied
     * through TypeHelper.setType, and the object that call returns replaces obj. Without a typeDef
     * value, obj is returned as given.
     */
    public static Persistable setType(Hashtable attributes, Hashtable nonAttributes, Persistable obj) throws WTException {
        String typeDef = getValue("typeDef", attributes, nonAttributes, false);
        if (null != typeDef && typeDef.trim().length() > 0) {
            Object params[] = { typeDef };
            Object typeIdentifier = ReflectionHelper.dynamicInvoke("com.ptc.core.foundation.type.server.impl.TypeHelper", "getTypeIdentifier", new Class[] { String.class }, params);
            TypeIdentifier identifier = (TypeIdentifier) typeIdentifier;
            params = (new Object[] {
                obj, identifier
            });
            obj = (Persistable) ReflectionHelper.dynamicInvoke("com.ptc.core.foundation.type.server.impl.TypeHelper", "setType", new Class[] {
                Persistable.class, com.ptc.core.meta.common.TypeIdentifier.class
            }, params);
        }
        return obj;
    }

    /**
     * Reverses the array in place by swapping the ends towards the middle, e.g. [10, 20, 30]
     * becomes [30, 20, 10]. For an empty or one-element array the loop does not run.
     */
    private static void reversePath(long storedPathIdArr[]) {
        int pathLen = storedPathIdArr.length - 1;
        int j = pathLen;
        for (int i = 0; i < j; i++) {
            long temp = storedPathIdArr[i];
            storedPathIdArr[i] = storedPathIdArr[j];
            storedPathIdArr[j--] = temp;
        }
    }
}
