/*
 * Declares the service contract for navigating part structures across views and for creating and
 * finding links between upstream and downstream occurrences and parts. Callers pass
 * PathOccurrence, part or ObjectReference inputs. Most calls also take NCServerHolder objects,
 * which carry the navigation criteria for each side. Results come back as QueryResult,
 * WTCollection, map or int status values. Integer constants encode consumption and equivalence
 * states. The nested CommonEquivalenceContext bundles an upstream view, a downstream view and an
 * equivalence link into one result. Many lookups come in single and array forms, and the array
 * forms return per-occurrence maps or status arrays.
 */
package wt.associativity;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTList;
import wt.filter.FilteredStatus;
import wt.method.RemoteInterface;
import wt.navigation.cs.CSCollectedFromObj;
import wt.occurrence.PathOccurrence;
import wt.occurrence.UsesOccurrence;
import wt.part.WTPart;
import wt.part.WTPartUsageLink;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.views.View;
import wt.vc.views.ViewReference;

/**
 * Marks the interface for remote invocation through the wt.method infrastructure.
 */
@RemoteInterface
public interface BomService
{
    /**
     * Consumption status codes, plain ints from 0 to 2.
     */
    public static final int NOT_CONSUMED = 0;
    public static final int PARTIALLY_CONSUMED = 1;
    public static final int CONSUMED = 2;
    /**
     * These two are boxed Integer objects, unlike the three int codes above. Comparing one with an
     * int unboxes it, so status == NOT_CALCULATED_CONSUMED is true when status is 3.
     */
    public static final Integer NOT_CALCULATED_CONSUMED = new Integer(3);
    public static final Integer UNKNOWN_CONSUMED = new Integer(4);

    /**
     * Equivalence status codes 0 to 6 are distinct among themselves but overlap the consumption
     * codes. For example, NO_EQUIVALENT and CONSUMED are both 2, so a bare int does not say which
     * family it came from.
     */
    public static final int UPDATED_EQUIVALENT = 0;
    public static final int OUT_OF_SYNCH_EQUIVALENT = 1;
    public static final int NO_EQUIVALENT = 2;
    public static final int SAME_EQUIVALENT = 3;
    public static final int SAME_OUT_OF_SYNC_EQUIVALENT = 4;
    public static final int SAME_AS_CHILD_EQUIVALENT = 5;
    public static final int NOT_CALCULATED_EQUIVALENT = 6;

    /**
     * The two getChildrenFromParent overloads differ only in the fourth argument: a single filter
     * key String or a Set of features. A literal null there is ambiguous, because String and Set
     * are unrelated types, so it needs a cast to pick one.
     */
    public QueryResult getChildrenFromParent(Persistable parent, NCServerHolder serverHolder, String sourceDataType, String filterKey, boolean doIncludeMasters) throws WTException;
    public QueryResult getChildrenFromParent(Persistable parent, NCServerHolder serverHolder, String sourceDataType, Set<String> features, boolean doIncludeMasters) throws WTException;
    public QueryResult getPartsFromPart(WTPart parent, NCServerHolder serverHolder, boolean doIncludeMasters) throws WTException;
    /**
     * Unlike the QueryResult form above, this takes an explicit FilteredStatus and returns results
     * keyed by their CSCollectedFromObj.
     */
    public Map<CSCollectedFromObj, Persistable> getPartsMapFromPart(WTPart parent, NCServerHolder serverHolder, FilteredStatus desiredFilteredStatus, boolean doIncludeMasters) throws WTException;

    public ConsumptionLink createConsumptionLink(PathOccurrence upstreamOcc, PathOccurrence downstreamOcc) throws WTException;
    /**
     * There are four overloads per direction: with or without an NCServerHolder, and for one
     * occurrence or an array. The array forms return links grouped per PathOccurrence in a map
     * rather than one flat WTCollection.
     */
    public WTCollection findAllConsumptionLinkFromDownstream(PathOccurrence downstreamOcc, NCServerHolder serverHolder) throws WTException;
    public Map<PathOccurrence, List<ConsumptionLink>> findAllConsumptionLinkFromDownstream(PathOccurrence[] downstreamOcc, NCServerHolder serverHolder) throws WTException;
    public WTCollection findAllConsumptionLinkFromDownstream(PathOccurrence downstreamOcc) throws WTException;
    public Map<PathOccurrence, List<ConsumptionLink>> findAllConsumptionLinkFromDownstream(PathOccurrence[] downstreamOcc) throws WTException;
    /**
     * Same four-way overload set as the downstream lookups, starting from the upstream side.
     */
    public WTCollection findAllConsumptionLinkFromUpstream(PathOccurrence upstreamOcc, NCServerHolder serverHolder) throws WTException;
    public Map<PathOccurrence, List<ConsumptionLink>> findAllConsumptionLinkFromUpstream(PathOccurrence[] upstreamOcc, NCServerHolder serverHolder) throws WTException;
    public WTCollection findAllConsumptionLinkFromUpstream(PathOccurrence upstreamOcc) throws WTException;
    public Map<PathOccurrence, List<ConsumptionLink>> findAllConsumptionLinkFromUpstream(PathOccurrence[] upstreamOcc) throws WTException;
    public WTCollection findOutOfDateEquivalence(ObjectReference objReference, NCServerHolder serverHolder, ViewReference[] upstreamViewReferences, ViewReference[] downstreamViewReferences, boolean direction) throws WTException;
    public QueryResult findDownstreamEquivalent(Iterated iterated) throws WTException;
    public WTCollection findDownstreamFromUpstream(PathOccurrence upstreamOcc) throws WTException;
    /**
     * The array form maps each PathOccurrence to a list of path occurrences instead of returning
     * one WTCollection.
     */
    public WTCollection findPersistedPath(PathOccurrence occurrence, boolean doIncludeMasters) throws WTException;
    public Map<PathOccurrence, List<PathOccurrence>> findPersistedPath(PathOccurrence[] occurrenceArray, boolean doIncludeMasters) throws WTException;

    public QueryResult findUpstreamEquivalent(Iterated iterated) throws WTException;
    public WTCollection findUpstreamFromDownstream(PathOccurrence downstreamOcc) throws WTException;
    /**
     * Returns a concrete java.util.HashMap keyed by String, so callers and implementations are
     * tied to that type rather than to Map.
     */
    public HashMap<String, WTPartUsageLink> getAssemblyUsages(WTPart assembly) throws WTException;
    public WTPart getCommonParent(List<WTPart> partList, NCServerHolder serverHolder) throws WTException;

    /**
     * Single-occurrence calls return one int code and the WTCollection forms return an int array.
     * getConsumptionStatus returns a two-dimensional int array and takes separate server holders
     * for the upstream and downstream sides.
     */
    public int getDownstreamConsumptionStatus(PathOccurrence occurrence, boolean evaluateChildren, NCServerHolder serverHolder) throws WTException;
    public int[] getDownstreamConsumptionStatus(WTCollection occurrences, NCServerHolder serverHolder) throws WTException;
    public int getUpstreamConsumptionStatus(PathOccurrence occurrence, boolean evaluateChildren, NCServerHolder serverHolder) throws WTException;
    public int[] getUpstreamConsumptionStatus(WTCollection occurrences, NCServerHolder serverHolder) throws WTException;
    public int[][] getConsumptionStatus(PathOccurrence[] occurrences, boolean[] evaluateChildren, boolean doResolveDown, boolean doResolveUp, NCServerHolder upServer, NCServerHolder downServer) throws WTException;

    /**
     * There are four propagateTransformationMatrix overloads. Three take an occurrence pair, one
     * ConsumptionLink or a list of links, each with upstream and downstream server holders. The
     * fourth, declared further down, takes LightWeightPath arrays and no server holders.
     */
    public void propagateTransformationMatrix(PathOccurrence upstreamOcc, PathOccurrence downstreamOcc, NCServerHolder upstreamServer, NCServerHolder downstreamServer) throws WTException;
    public void propagateTransformationMatrix(ConsumptionLink link, NCServerHolder upstreamServer, NCServerHolder downstreamServer) throws WTException;
    public void propagateTransformationMatrix(List<ConsumptionLink> linkList, NCServerHolder upstreamServer, NCServerHolder downstreamServer) throws WTException;

    /**
     * Takes the quantity as a double together with the related usage links in a WTArrayList, and
     * returns a single WTPartUsageLink.
     */
    public WTPartUsageLink splitUsageLink(double quantityToSplit, WTPartUsageLink usageLink, WTArrayList allRelatedWTPartUsageLinks) throws WTException;
    /**
     * These two overloads differ only in the fourth argument, a stop PathOccurrence or a WTPart,
     * and in their return type. The caller supplies the LinkedList passed as resultPath.
     */
    public PathOccurrence truncatePathToConsumableLink(PathOccurrence occurrence, NCServerHolder serverHolder, boolean doIncludeMasters, PathOccurrence stopOccurrence, boolean upstream, LinkedList<PathOccurrence> resultPath) throws WTException;
    public Persistable truncatePathToConsumableLink(PathOccurrence occurrence, NCServerHolder serverHolder, boolean doIncludeMasters, WTPart wtPart, boolean upstream, LinkedList<PathOccurrence> resultPath) throws WTException;

    public EquivalenceLink updateLink(EquivalenceLink oldLink, boolean iterateLatest) throws WTException;
    public String validateSameOccurrenceLink(PathOccurrence pathOcc, Vector<WTPart> partVector, NCServerHolder ncServerHolder, Locale locale) throws WTException;
    /**
     * Both createEquivalenceLinks overloads declare WTPropertyVetoException in addition to
     * WTException, so callers must handle both.
     */
    public void createEquivalenceLinks(WTPart[] upstreamParts, WTPart[] downstreamParts) throws WTException, WTPropertyVetoException;
    /**
     * This form takes lists of part lists for each side plus one server holder per side.
     */
    public void createEquivalenceLinks(List<List<WTPart>> upstreamPartsListList, List<List<WTPart>> downstreamPartLists, NCServerHolder upstreamSH, NCServerHolder downstreamSH) throws WTException, WTPropertyVetoException;

    /**
     * Returns one CommonEquivalenceContext. The Multi form further down returns a list instead and
     * takes a list of downstream server holders.
     */
    public CommonEquivalenceContext getCommonEquivalenceContexts(List<WTPart> upstreamPartList, List<WTPart> downstreamPartList, NCServerHolder upstreamServerHolder, NCServerHolder downstreamServerHolder) throws WTException;

    public int[] getUpstreamEquivalentStatus(ObjectReference[] downstreamOcc, NCServerHolder upstreamServerHolder, NCServerHolder downstreamServerHolder) throws WTException;
    public int[] getDownstreamEquivalentStatus(ObjectReference[] upstreamOcc, NCServerHolder upstreamServerHolder, NCServerHolder downstreamServerHolder) throws WTException;
    /**
     * Unlike the two calls above, this one adds a flag that decides whether contexts are
     * considered.
     */
    public int[] getEquivalentStatus(ObjectReference[] downstreamOcc, NCServerHolder upstreamServerHolder, NCServerHolder downstreamServerHolder, boolean considerContexts) throws WTException;
    /**
     * The features parameter is a raw HashSet, so the compiler does not check its element type.
     * Results come back as a HashMap keyed by Integer.
     */
    public HashMap<Integer, QueryResult> findEquivalence(ObjectReference object, NCServerHolder ncServerHolder, ViewReference[] upstreamViews, ViewReference[] downstreamViews, boolean object1isDownstream, HashSet features, boolean doRecursive) throws WTException;

    /**
     * These array lookups take two-dimensional ViewReference arrays, returning a QueryResult array
     * or a two-dimensional QueryResult array.
     */
    public QueryResult[] findAndFilterEquivalent(ObjectReference[] objects, NCServerHolder ncServerHolder, ViewReference[][] viewReferences, ViewReference[][] viewReferences1, boolean filterUpstream, int resolveState, boolean object1isDownstream, boolean doRecursive) throws WTException;
    public QueryResult[][] findEquivalent(ObjectReference[] occurrences, ViewReference[][] contexts, ViewReference[][] downstreamContexts, boolean upstream, boolean recurse) throws WTException;

    public void propagateTransformationMatrix(LightWeightPath[] lwpArray, UsesOccurrence[] usesOccurrences, LightWeightPath commonParentPath) throws WTException;

    public Collection<WTList> convertOccurrencePathsToUsagePaths(Collection<WTList> occurrencePaths) throws WTException;
    /**
     * Returns a map from ObjectReference to ObjectReference built from the given collection of
     * uses occurrences.
     */
    public Map<ObjectReference, ObjectReference> getPartUsageLinksFromPartUsesOccurrences(WTCollection usesOccCollection) throws WTException;
    /**
     * Takes one upstream server holder but a list of downstream holders, alongside a list of part
     * lists and a single part list.
     */
    public List<CommonEquivalenceContext> getCommonEquivalenceContextsMulti(List<List<WTPart>> objectToEquivList, List<WTPart> equivList, NCServerHolder upstreamServerHolder, List<NCServerHolder> downstreamServerHolderList) throws WTException;

    /**
     * Array counterpart of the single-occurrence validateSameOccurrenceLink above; both take a
     * Locale and return a String.
     */
    public String validateSameOccurrenceLink(PathOccurrence[] occurrenceArray, Vector<WTPart> parts, NCServerHolder ncServerHolder, Locale locale) throws WTException;

    /**
     * Declared inside an interface, so it is implicitly public and static and can be built without
     * any BomService instance.
     */
    public class CommonEquivalenceContext
    {
        /**
         * Public mutable fields with no checks; any caller can reassign them after construction.
         */
        public View upstreamContext;
        public View downstreamContext;
        public EquivalenceLink equivalenceLink;
        /**
         * Stores the three references exactly as given, nulls included, with no copying or
         * validation.
         */
        public CommonEquivalenceContext(View upstreamContext, View downstreamContext, EquivalenceLink equivalenceLink)
        {
            this.upstreamContext = upstreamContext;
            this.downstreamContext = downstreamContext;
            this.equivalenceLink = equivalenceLink;
        }
    }

}
