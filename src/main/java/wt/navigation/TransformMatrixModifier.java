/*
 * Attaches transform tags to the uses occurrences of a navigated structure and aligns the filtered
 * status of virtual, cloned paths with the real paths beside them. mark runs only when a unit of
 * the batch starts at a seed. It collects the unfiltered subtree via the PathFinder, records each
 * unfiltered uses occurrence's matrix in a source tag, and sets or removes a modifier tag with a
 * derived matrix. getVirtualPathsHavingUpdatedFilteredStatus walks such a subtree from given seeds
 * and switches each virtual path between NOT_FILTERED and FILTERED_RETAIN_TRAVERSE. setPathFinder
 * and setTrafoNodesEditor must both be called before mark.
 */
package wt.navigation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import org.apache.log4j.Logger;

import wt.fc.Persistable;
import wt.filter.FilteredStatus;
import wt.log4j.LogR;
import wt.occurrence.PathToOccurrence;
import wt.part.PartUsesOccurrence;
import wt.part.RTPartPathOccurrence;
import wt.part.WTPartUsageLink;
import wt.util.WTException;

public class TransformMatrixModifier implements NavigationMarker, NavigationMarkerWorker, TrafoStructureWorker,
                                                VirtualPathFilteredStatusModifier {

    private static final Logger log = LogR.getLogger(TransformMatrixModifier.class.getName());
    /**
     * Source of children for buildTree and of the first-request and collector queries in mark.
     */
    private PathFinder helper = null;
    private TrafoNodesEditor trafoHelper = null;

    @Override
    public void setTrafoNodesEditor(TrafoNodesEditor helper) {
        this.trafoHelper = helper;
    }

    @Override
    public void setPathFinder(PathFinder helper) {
        this.helper = helper;
    }

    @Override
    public <T extends NavigationUnit> void mark(Collection<T> collection, NavigationMarkerCache cache) throws WTException {

        Collection seeds = trafoHelper.getSeeds();
        boolean seedWasCloned = false;
        for (NavigationUnit unit : collection) {
            if (seeds.contains(unit.getStartNode())) {
                seedWasCloned = true;
                break;
            }
        }

        if (seedWasCloned) {
            System.out.println("Transform matrix update");

            // The cache argument must be the TransformMatrixModifierCache made by newMarkerCache,
            // since it is cast and refreshed next.
            if (helper.isFirstRequest())
                log.debug("Binding is required");

            ((TransformMatrixModifierCache) cache).refresh();

            helper.getCollectorId();

            Collection treeUnits = new ArrayList();
            for (NavigationUnit n : collection) {
                buildTree(treeUnits, n);
            }

            // loop through the tree
            NavigationUnit[] sequence = (NavigationUnit[]) treeUnits.toArray(new NavigationUnit[treeUnits.size()]);

            if (log.isDebugEnabled())
                log.debug("requesting new Stacking sequence :" + sequence.length);

            // Lookup table from path ID string to matrix, consulted for non-clone paths below; it
            // starts empty here.
            HashMap dynamicLocationMap = new HashMap();
            if (log.isDebugEnabled())
                log.debug("dynamicLocationMap.size() :" + dynamicLocationMap.size());

            for (NavigationUnit unit : (Collection<NavigationUnit>) treeUnits) {
                Set childSet = unit.getElements(PartUsesOccurrence.class, true);
                if (childSet == null || childSet.isEmpty())
                    continue;
                for (PartUsesOccurrence child : (Set<PartUsesOccurrence>) childSet) {
                    FilteredStatus filteredStatus = unit.getFilteredStatus(child);
                    // A FILTERED occurrence keeps whatever tags it already has; no source or
                    // modifier tag is touched.
                    if (filteredStatus.equals(FilteredStatus.FILTERED)) {
                        continue;
                    }
                    Matrix4d tran = null;
                    // A virtual occurrence gets a pure translation scaled by its clone number.
                    if (NavigatedGraph.isVirtualPartUsesOccurrence(child)) { // cloned_child
                        String cloneName = child.getName();
                        // The clone number is the decimal text after "_clone_" in the name and
                        // must parse as a long; for example, a name ending in "_clone_3" gives 3.
                        long cloneId_ = Long.parseLong(cloneName.substring(cloneName.indexOf("_clone_") + "_clone_".length()));
                        tran = new Matrix4d(child.toMatrix4d());
                        // setIdentity overwrites every entry copied from the occurrence's matrix,
                        // so only the translation set below differs from identity: clone 3 yields
                        // (-0.33, -0.63, -0.93).
                        tran.setIdentity();
                        tran.m03 = -0.11 * cloneId_;
                        tran.m13 = -0.21 * cloneId_;
                        tran.m23 = -0.31 * cloneId_;

                    }
                    // Runs for every occurrence that passed the filter check, virtual or not,
                    // before the modifier decision.
                    addSourceTag(unit, child);
                    Set pathSet = unit.getChildrn(child, PathToOccurrence.class, true);
                    if (pathSet != null && !pathSet.isEmpty()) {
                        for (PathToOccurrence path : (Set<PathToOccurrence>) pathSet) {
                            String key = path.getPathIDString();
                            String cloneId = null;
                            // Paths with a clone ID are skipped and leave tran as it is, while any
                            // other path is looked up by its path ID string. The result is the
                            // first hit, null when a non-clone path was looked up without a hit,
                            // or the clone matrix when every path is a clone.
                            if (path instanceof VirtualRTPartPathOccurrence) {
                                cloneId = ((VirtualRTPartPathOccurrence) path).getCloneID();
                            }
                            if (cloneId != null)
                                continue;
                            tran = (Matrix4d) dynamicLocationMap.get(key);
                            if (tran != null) {
                                if (log.isDebugEnabled())
                                    System.out.println("found dyn matrix by " + key);
                                break;
                            }
                        } // end of paths for part use occurrence
                    }
                    // With no matrix, a modifier tag added by an earlier mark is removed so its
                    // transform does not persist.
                    if (tran == null) {
                        removeModifierTag(unit, child);
                        continue;
                    }
                    addModifierTag(unit, child, tran);
                } // ends part use occurrence loop

            }
        }

    }

    private void addRefreshTag(NavigationUnit unit, Object object) {
        Set tags = unit.getTags(object, TransformMatrixRefreshTag.class, true);
        if (tags == null || tags.isEmpty()) {
            TransformMatrixRefreshTag tag = new TransformMatrixRefreshTag();
            tag.setIsRefreshRequired(true);
            unit.addTag(object, tag);
        }
    }

    /**
     * The source tag is created only once per occurrence, holding the matrix read at that time;
     * later marks leave it as first recorded.
     */
    private void addSourceTag(NavigationUnit unit, PartUsesOccurrence occurrence) {
        Set tags = unit.getTags(occurrence, TransformMatrixSourceTag.class, true);
        if (tags == null || tags.isEmpty()) {
            TransformMatrixSourceTag tag = new TransformMatrixSourceTag();
            tag.setTransformParams(getTransformParams(occurrence.toMatrix4d()));
            unit.addTag(occurrence, tag);
        }
    }

    /**
     * Only the first modifier tag found is removed.
     */
    private void removeModifierTag(NavigationUnit unit, PartUsesOccurrence occurrence) {
        Set tags = unit.getTags(occurrence, TransformMatrixModifierTag.class, true);
        if (tags != null && !tags.isEmpty()) {
            unit.removeTag(occurrence, (NavigationTag) tags.iterator().next());
        }
    }

    /**
     * Reuses the first existing modifier tag or adds a new one, then overwrites its parameters, so
     * repeated marks update one tag instead of stacking tags.
     */
    private void addModifierTag(NavigationUnit unit, PartUsesOccurrence occurrence, Matrix4d transform) {
        Set tags = unit.getTags(occurrence, TransformMatrixModifierTag.class, true);
        TransformMatrixModifierTag tag = null;
        if (tags != null && !tags.isEmpty())
            tag = (TransformMatrixModifierTag) tags.iterator().next();
        if (tag == null) {
            tag = new TransformMatrixModifierTag();
            unit.addTag(occurrence, tag);
        }
        tag.setTransformParams(getTransformParams(transform));
    }

    /**
     * Preorder depth-first walk using the PathFinder. A unit is added and expanded only when its
     * end node is not FILTERED, so filtered nodes prune their subtrees, and the contains check on
     * the list prevents revisits.
     */
    private void buildTree(Collection<NavigationUnit> treeUnits, NavigationUnit n) {
        Persistable source = n.getEndNode();
        if (!n.getFilteredStatus(source).equals(FilteredStatus.FILTERED)) {
            treeUnits.add(n);
            // find children and visit them too and to end of search
            NavigationUnit[] children = helper.getChildren(source);
            if (children != null && children.length > 0) {
                for (int i = 0; i < children.length; i++) {
                    if (!treeUnits.contains(children[i])) {
                        this.buildTree(treeUnits, children[i]);

                    }
                } // for
            } // ends if(children != null || children[].length >0)

        }
    }

    /*
     * Returns the three rotation rows of the matrix followed by its translation.
     */
    public double[][] getTransformParams(Matrix4d transform) {
        // Rotation rows 0 to 2 come first, then the translation; for example, the clone-3 matrix
        // gives [[1,0,0],[0,1,0],[0,0,1],[-0.33,-0.63,-0.93]].
        double[][] params = new double[4][3];
        Matrix3d mat3d = new Matrix3d();
        // getRotationScale copies the upper-left 3x3 block, scale included, not a pure rotation.
        transform.getRotationScale(mat3d);
        params[0] = new double[3];
        mat3d.getRow(0, params[0]);

        params[1] = new double[3];
        mat3d.getRow(1, params[1]);

        params[2] = new double[3];
        mat3d.getRow(2, params[2]);

        // for translation
        Vector3d vec3d = new Vector3d();
        // get(Vector3d) reads the translation column m03, m13, m23.
        transform.get(vec3d);
        params[3] = new double[3];
        params[3][0] = vec3d.x;
        params[3][1] = vec3d.y;
        params[3][2] = vec3d.z;
        return params;
    }

    /**
     * mark casts its cache argument to this type, so the cache it receives must be the one created
     * here.
     */
    @Override
    public NavigationMarkerCache newMarkerCache() {
        return new TransformMatrixModifierCache();
    }

    @Override
    public void updateCacheForReMark(NavigationMarkerCache cache) throws WTException {

    }

    @Override
    public void setNavigationMarkerInstruction(NavigationMarkerInstruction markerInstruction) {

    }

    @Override
    public void navigationUnitChange(Object collectionId, NavigationUnit unit) throws WTException {

    }

    @Override
    public void registerNavigationChangeUnitListener(NavigationUnitChangeListener listener) throws WTException {

    }

    @Override
    public void registerTagHandler(TagHandler tagHandler) {

    }

    @Override
    public String[] getRequiredCollectionModifiers() {
        return null;
    }

    @Override
    public boolean requiresExpandAll() {
        return true;
    }

    @Override
    public Map<VirtualRTPartPathOccurrence, FilteredStatus> getVirtualPathsHavingUpdatedFilteredStatus(NavigationUnit[] seedArray,
                                                                                                       Set<RTPartPathOccurrence> changedFilterableAssocs,
                                                                                                       Set<RTPartPathOccurrence> selectedPaths)
            throws WTException {

        Map<VirtualRTPartPathOccurrence, FilteredStatus> changedVirtualNodes = new HashMap<VirtualRTPartPathOccurrence, FilteredStatus>();

        // The tree is built from the seed units passed in, with the same pruning of filtered end
        // nodes as in mark.
        Collection tree = new ArrayList();
        for (int i = 0; i < seedArray.length; i++) {
            buildTree(tree, seedArray[i]);
        }

        NavigationUnit[] treeArray = (NavigationUnit[]) tree.toArray(new NavigationUnit[tree.size()]);
        for (int i = 0; i < treeArray.length; i++) {
            // Every tree unit must be a NavigatedGraph, or the cast throws ClassCastException.
            NavigatedGraph navigationGraph = (NavigatedGraph) treeArray[i];

            // Only graphs with cloned paths hold virtual paths to re-evaluate.
            if (navigationGraph.hasClonedPath()) {
                Set<VirtualRTPartPathOccurrence> paths = navigationGraph.getElements(VirtualRTPartPathOccurrence.class, true);
                for (VirtualRTPartPathOccurrence path : paths) {
                    FilteredStatus oldFilteredStatus = navigationGraph.getFilteredStatus(path);
                    boolean pathFiltered = true;

                    // Each virtual path must have a parent uses occurrence; the first one returned
                    // is used.
                    PartUsesOccurrence parentPUO = (PartUsesOccurrence) navigationGraph.getParnts(path, PartUsesOccurrence.class, true).iterator().next();

                    // For a virtual parent, the real uses occurrences under the same usage link
                    // decide: the path is unfiltered as soon as one of them has an unfiltered real
                    // path.
                    if (NavigatedGraph.isVirtualPartUsesOccurrence(parentPUO)) {
                        WTPartUsageLink link = (WTPartUsageLink) navigationGraph.getParnts(parentPUO, WTPartUsageLink.class, true).iterator().next();
                        Set<PartUsesOccurrence> puos = navigationGraph.getChildrn(link, PartUsesOccurrence.class, true);
                        for (PartUsesOccurrence puo : puos) {
                            if (!NavigatedGraph.isVirtualPartUsesOccurrence(puo)) {
                                pathFiltered = isFiltered(navigationGraph, puo);
                                if (!pathFiltered)
                                    break;
                            }
                        }

                    } else {
                        // A real parent decides by its own real paths.
                        pathFiltered = isFiltered(navigationGraph, parentPUO);
                    }

                    // Each virtual path's status is written, but only the transitions NOT_FILTERED
                    // to FILTERED_RETAIN_TRAVERSE and back are reported. For example, a path that
                    // was FILTERED and becomes NOT_FILTERED is set but not added to the map.
                    if (pathFiltered) {
                        navigationGraph.setFilteredStatus(path, FilteredStatus.FILTERED_RETAIN_TRAVERSE, null);
                        if (oldFilteredStatus.equals(FilteredStatus.NOT_FILTERED))
                            changedVirtualNodes.put(path, FilteredStatus.FILTERED_RETAIN_TRAVERSE);
                    } else {
                        navigationGraph.setFilteredStatus(path, FilteredStatus.NOT_FILTERED, null);
                        if (oldFilteredStatus.equals(FilteredStatus.FILTERED_RETAIN_TRAVERSE))
                            changedVirtualNodes.put(path, FilteredStatus.NOT_FILTERED);
                    }
                }
            }
        }
        return changedVirtualNodes;
    }

    /**
     * Returns true unless some non-virtual path under the occurrence is NOT_FILTERED; no paths, or
     * only FILTERED or FILTERED_RETAIN_TRAVERSE ones, count as filtered.
     */
    private boolean isFiltered(NavigatedGraph navigationGraph, PartUsesOccurrence puo) {
        boolean filtered = true;
        Set<PathToOccurrence> paths = navigationGraph.getChildrn(puo, PathToOccurrence.class, true);

        for (PathToOccurrence ptoc : paths) {
            if (ptoc instanceof VirtualRTPartPathOccurrence)
                continue;

            FilteredStatus filteredStatus = navigationGraph.getFilteredStatus(ptoc);
            if (filteredStatus.equals(FilteredStatus.NOT_FILTERED)) {
                filtered = false;
                break;
            }
        }
        return filtered;

    }
}
