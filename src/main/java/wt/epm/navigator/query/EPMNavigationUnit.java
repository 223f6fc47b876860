/*
 * Answers navigation questions about one parent node, one child node and the edges and path
 * segments between them in a ResultGraph. Each lookup goes through getElement, which turns an
 * object into its graph element only when that element belongs to this unit. When the child is an
 * iteration, its master is also recognised and is stood in for by a MasterNode made on the fly.
 * This places the master between the link that points at it and the child. The public queries then
 * narrow results through the filter helpers, by filtered status and by the class of the underlying
 * object. The element set is built in the constructor and can later grow through
 * addSubstitutePath.
 */
package wt.epm.navigator.query;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import wt.epm.occurrence.EPMPathToOccurrence;
import wt.epm.structure.EPMMemberLink;
import wt.epm.util.log.EPMLogHelper;
import wt.epm.util.log.EPMLogger;
import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.filter.FilteredStatus;
import wt.navigation.FilteredStatusDetails;
import wt.navigation.NavigationTag;
import wt.navigation.NavigationUnit;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.Mastered;

/**
 * EPMNavigationUnit is the {@link NavigationUnit} for EPM navigation results.
 * It spans a parent node, a child node and the edges and path segments between them.
 */
public class EPMNavigationUnit implements NavigationUnit {

    private static final long serialVersionUID = 6309312816886251196L;

    /**
     * Holds the parent, the child, every edge and path segment of the unit; getElement consults it
     * so that answers stay inside this unit even though the graph is shared.
     */
    private Set<ResultGraph.Element> elements;
    private ResultGraph.Node parent;
    private ResultGraph.Node child;


    /**
     * Constructs an EPMNavigationUnit from its parent and child nodes and the elements between them.
     * @param parent     the parent Node of this unit
     * @param child     the child Node of this unit
     * @param edges     the Edges which are linked to the parent
     * @param pathSegments     the PathSegments which are linked to Edges
     * @throws WTException if can not be constructed
     */
    public EPMNavigationUnit(ResultGraph.Node parent, ResultGraph.Node child, Set<ResultGraph.Edge> edges, Set<ResultGraph.PathSegment> pathSegments) throws WTException {
        this.parent = parent;
        this.child = child;

        // Presizes the set: for example, 3 edges and no path segments gives 3 + 0 + 2 = 5, the 2
        // being the parent and child; pathSegments may be null but edges may not.
        int size = edges.size() + (null == pathSegments ? 0 : pathSegments.size()) + 2;
        this.elements = new HashSet<ResultGraph.Element>(size);
        this.elements.addAll(edges);
        if (pathSegments != null) {
        	this.elements.addAll(pathSegments);
        }
        this.elements.add(parent);
        this.elements.add(child);

        validate();

    }

    /**
     * no-arg constructor.
     */
    public EPMNavigationUnit() {

    }

    /**
     * Callers cannot change the set through this view, but the view still shows segments that
     * addSubstitutePath adds later.
     */
    protected Set<ResultGraph.Element> getElements() {
        return Collections.unmodifiableSet(elements);
    }

    protected ResultGraph.Node getParent() {
        return parent;
    }

    protected ResultGraph.Node getChild() {
        return child;
    }

    /**
     * Like the other accessors, this relies on parent and child having been set by the
     * four-argument constructor; the no-arg constructor leaves them null.
     */
    protected boolean isParent(ResultGraph.Node node) {
        return parent.equals(node);
    }

    protected boolean isChild(ResultGraph.Node node) {
        return child.equals(node);
    }

    /**
     * The graph is reached through the parent node, so the parent, child and all elements are
     * taken to share one ResultGraph.
     */
    private ResultGraph getUnderlyingGraph() {
        return parent.getGraph();
    }


    private void validate() throws WTException {
    }

    /**
     * dumps out the Unit.
     * @return the dump out String
     */
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        String nl = "\n";

        // The text lays out the parent, each edge indented beneath it with its path segments
        // nested one level deeper, and then the child.
        buffer.append(nl).append(parent.getDescription()).append(parent.tagsToString(" tags: ")).append(nl);
        Set<ResultGraph.Edge> edges = getElements(ResultGraph.Edge.class);
        // sortByEdge groups path segments by their edge; an edge with no segments gets null from
        // the map, hence the check below.
        Map<ResultGraph.Edge, Set<ResultGraph.PathSegment>> map = ResultGraph.PathSegment.sortByEdge(getElements(ResultGraph.PathSegment.class));

        for (ResultGraph.Edge edge : edges) {
            buffer.append("  |").append(nl).append("  |-- ").append(edge.getDescription()).append(edge.tagsToString(" tags: ")).append(nl);
            Set<ResultGraph.PathSegment> pathOccs = map.get(edge);
            if (pathOccs != null) {
                for (ResultGraph.PathSegment pathOcc : pathOccs) {
                    buffer.append("  |     |").append(nl).append("  |     |-- PathOcc: ").append(pathOcc.getDescription()).append(pathOcc.tagsToString(" tags: ")).append(nl);
                }
            }
        }

        // With no edges, an extra connector line keeps the parent and child drawn as joined.
        if (edges.isEmpty()) {
            buffer.append("  |").append(nl);
        }

        buffer.append("  |").append(nl).append(child.getDescription()).append(child.tagsToString(" tags: ")).append(nl);
        return buffer.toString();
    }

    /**
     * dumps out the Navigation Units.
     */
    public static void debug(EPMLogger logger, Collection<? extends NavigationUnit> navigationUnits) {
        // Numbers units from 1 in the headings; every unit in the collection must be an
        // EPMNavigationUnit, or the cast fails.
        int i = 1;
        for (NavigationUnit navigationUnit : navigationUnits) {
            logger.debug("---------- Unit #" + i++ + " ----------");
            ((EPMNavigationUnit) navigationUnit).debug(logger);
        }
    }

    /**
     * dumps out the EPMNavigationUnit.
     */
    public void debug(EPMLogger logger) {

        // Mirrors toString, but writes one logger line per row instead of building one string.
        String nlc11 = "  |-- ";
        String nlc00 = "  |";

        logger.debug("");
        logger.debug( parent.getDescription() + parent.tagsToString(" tags: "));
        Set<ResultGraph.Edge> edges = getElements(ResultGraph.Edge.class);
        Map<ResultGraph.Edge, Set<ResultGraph.PathSegment>> map = ResultGraph.PathSegment.sortByEdge(getElements(ResultGraph.PathSegment.class));

        for (ResultGraph.Edge edge : edges) {
            logger.debug(nlc00);
            logger.debug(nlc11 + edge.getDescription() + edge.tagsToString(" tags: "));
            Set<ResultGraph.PathSegment> pathOccs = map.get(edge);
            if (pathOccs != null) {
                for (ResultGraph.PathSegment pathOcc : pathOccs) {
                    logger.debug("  |     |");
                    logger.debug("  |     |-- PathOcc: " + pathOcc.getDescription() + pathOcc.tagsToString(" tags: "));
                }
            }
        }

        if (edges.isEmpty()) {
            logger.debug(nlc00);
        }

        logger.debug(nlc00);
        logger.debug( child.getDescription() + child.tagsToString(" tags: "));
        logger.debug("");
    }


    /**
     * Matches on the element's own type, such as Edge or PathSegment, not on the underlying
     * object, and returns a new set the caller may change.
     */
    protected <T extends ResultGraph.Element> Set<T> getElements(Class<T> type) {
        Set<T> classifiedElements = new HashSet<T>();
        for(ResultGraph.Element element : elements) {
            if(type.isInstance(element)) {
                classifiedElements.add(type.cast(element));
            }
        }
        return classifiedElements;
    }

    /**
     * Returns starting Node of the unit.
     * @return  the starting Node of the unit
     */
    public Persistable getStartNode() {
        return parent.getUnderlyingObject();
    }

    /**
     * Returns ending Node of the unit.
     * @return  the ending Node of the unit
     */
    public Persistable getEndNode() {
        return child.getUnderlyingObject();
    }

    /**
     * A master of the child iteration is not in elements, so a fresh MasterNode is made on each
     * call; any other object maps to null when its graph element lies outside this unit.
     */
    private ResultGraph.Element getElement(Object obj) {
        if(isChildMaster(obj)) return new MasterNode(child);
        ResultGraph.Element element = getUnderlyingGraph().getElement(obj);
        return element != null && elements.contains(element) ? element : null;
    }

    /**
     * When the element is the edge whose role B is the child's master, the child in its children
     * is swapped for a MasterNode, so walking down goes edge, then master, then child.
     */
    private Set<? extends ResultGraph.Element> getChildren(Object obj) {
        ResultGraph.Element element = getElement(obj);
        Set<? extends ResultGraph.Element> children = element != null ? element.getChildren(this) : Collections.<ResultGraph.Element>emptySet();
        return isIterationToMasterLink(element) ? replaceChildWithMaster(children) : children;
    }

    private Set<? extends ResultGraph.Element> getParents(Object obj) {
        ResultGraph.Element element = getElement(obj);
        // Asking for the child's parents yields the synthetic master, whose own parents are the
        // child's parents; walking up thus mirrors walking down.
        if(child.equals(element)) return Collections.<ResultGraph.Element>singleton(new MasterNode(child));
        return element != null ? element.getParents(this) : Collections.<ResultGraph.Element>emptySet();
    }

    /**
     * Compares object identifiers, not objects, so any in-memory copy of the master matches; false
     * when obj is not Mastered or the child is not Iterated.
     */
    private boolean isChildMaster(Object obj) {
        if(!(obj instanceof Mastered) || !(child.getUnderlyingObject() instanceof Iterated))
            return false;

        ObjectIdentifier masterOid = (ObjectIdentifier) ((Iterated)child.getUnderlyingObject()).getMasterReference().getKey();
        ObjectIdentifier objOid = PersistenceHelper.getObjectIdentifier((Mastered)obj);
        return masterOid.equals(objOid);
    }

    private Set<? extends ResultGraph.Element> replaceChildWithMaster(Set<? extends ResultGraph.Element> children) {
        // Returns the input set unchanged when the child is absent, avoiding a copy.
        if(!children.contains(child)) return children;
        Set<ResultGraph.Element> result = new HashSet<ResultGraph.Element>(children.size());
        for(ResultGraph.Element element : children) {
            result.add(child.equals(element) ? new MasterNode(child) : element);
        }
        return result;
    }

    /**
     * True only for an edge with a link whose role B reference equals the child's master
     * reference; nodes, path segments and edges without a link give false.
     */
    private boolean isIterationToMasterLink(ResultGraph.Element element) {
        if(!(element instanceof ResultGraph.Edge) || !element.hasUnderlyingObject() || !(child.getUnderlyingObject() instanceof Iterated))
            return false;

        BinaryLink link = ((ResultGraph.Edge)element).getUnderlyingObject();
        ObjectReference masterRef = ((Iterated)child.getUnderlyingObject()).getMasterReference();
        return link.getRoleBObjectRef().equals(masterRef);
    }

    @Override
    public boolean hasChildren(Object obj) {
        // An object outside this unit gets a null element, hence an empty set and false.
        return !getChildren(obj).isEmpty();
    }

    @Override
    public boolean hasParents(Object obj) {
        return !getParents(obj).isEmpty();
    }

    /**
     * Return a {@link Set} of unique objects contained in NavigationUnit.
     * @param type the class type of the objects into which the underlying elements will be rolled up.
     * @return Return a {@link Set} of unique objects contained in NavigationUnit.
     */
    @Override
    public <T> Set<T> getElements(Class<T> type, boolean includeSubclasses) {
        return filter(elements, type, includeSubclasses);
    }

    @Override
    public <T> Set<T> getElements(Class<T> type, boolean includeSubclasses, FilteredStatus filteredStatus) {
        return filter(elements, type, includeSubclasses, filteredStatus);
    }

    public <T> Set<T> getParents(Object obj, Class<T> type, boolean includeSubclasses) {
        return filter(getParents(obj), type, includeSubclasses);
    }

    public <T> Set<T> getParents(Object obj, Class<T> type, boolean includeSubclasses, FilteredStatus filteredStatus) {
        return filter(getParents(obj), type, includeSubclasses, filteredStatus);
    }

    public <T> Set<T> getChildren(Object obj, Class<T> type, boolean includeSubclasses) {
        return filter(getChildren(obj), type, includeSubclasses);
    }

    public <T> Set<T> getChildren(Object obj, Class<T> type, boolean includeSubclasses, FilteredStatus filteredStatus) {
        return filter(getChildren(obj), type, includeSubclasses, filteredStatus);
    }

    @Override
    public boolean isUpdateAllowed(Object obj, FilteredStatus filteredStatus) {
        // This and the other status and mark queries below call the element directly, so obj must
        // be in this unit or be the child's master.
        return getElement(obj).isUpdateAllowed(filteredStatus);
    }

    @Override
    public FilteredStatus getFilteredStatus(Object obj) {
        return getElement(obj).getFilteredStatus();
    }

    @Override
    public boolean hasTags(Object obj) {
        // Tags for the master are kept on the child node, because the MasterNode made by
        // getElement is new on each call and would not keep them.
        ResultGraph.Element element = isChildMaster(obj) ? getChild() : getElement(obj);
        return element != null ? element.hasTags() : false;
    }

    @Override
    public <T extends NavigationTag> Set<T> getTags(Object obj, Class<T> type, boolean includeSubclasses) {
        ResultGraph.Element element = isChildMaster(obj) ? getChild() : getElement(obj);
        if(null == element) return Collections.emptySet();
        return filterByType(element.getTags(), type, includeSubclasses);
    }

    @Override
    public boolean addTag(Object obj, NavigationTag tag) {
        ResultGraph.Element element = isChildMaster(obj) ? getChild() : getElement(obj);
        return element != null ? element.addTag(tag) : false;
    }

    @Override
    public boolean removeTag(Object obj, NavigationTag tag) {
        ResultGraph.Element element = isChildMaster(obj) ? getChild() : getElement(obj);
        return element != null ? element.removeTag(tag) : false;
    }

    @Override
    public boolean isMarkedAsRetain(Object obj) {
        return getElement(obj).isMarkedAsRetain();
    }

    @Override
    public boolean isMarkedAsTraverse(Object obj) {
        return getElement(obj).isMarkedAsTraverse();
    }

    @Override
    public boolean isMarkedAsFiltered(Object obj) {
        return getElement(obj).isMarkedAsFiltered();
    }

    @Override
    public FilteredStatusDetails getFilteredStatusDetails(Object obj) {
        return getElement(obj).getFilteredStatusDetails();
    }

    @Override
    public boolean setFilteredStatus(Object obj, FilteredStatus filteredStatus, FilteredStatusDetails reason) {
        return getElement(obj).setFilteredStatus(filteredStatus, reason);
    }

    /**
     * Delegates to getChildren with the same arguments; getParnts below does the same with
     * getParents.
     */
    @Override
    public <T> Set<T> getChildrn(Object obj, Class<T> type, boolean includeSubclasses) {
        return getChildren(obj, type, includeSubclasses);
    }

    @Override
    public <T> Set<T> getChildrn(Object obj, Class<T> type, boolean includeSubclasses, FilteredStatus filteredStatus) {
        return getChildren(obj, type, includeSubclasses, filteredStatus);
    }

    @Override
    public <T> Set<T> getParnts(Object obj, Class<T> type, boolean includeSubclasses) {
        return getParents(obj, type, includeSubclasses);
    }

    @Override
    public <T> Set<T> getParnts(Object obj, Class<T> type, boolean includeSubclasses, FilteredStatus filteredStatus) {
        return getParents(obj, type, includeSubclasses, filteredStatus);
    }

    private Set<? extends ResultGraph.Element> filter(Set<? extends ResultGraph.Element> source, FilteredStatus filteredStatus) {
        Set<ResultGraph.Element> filtered = new HashSet<ResultGraph.Element>(source.size());
        for(ResultGraph.Element element : source) {
            // Keeps only elements whose status compares equal to or above the given status.
            if(element.getFilteredStatus().compareTo(filteredStatus) >= 0) {
                filtered.add(element);
            }
        }
        return filtered;
    }

    private <T> Set<T> filter(Set<? extends ResultGraph.Element> source, Class<T> type, boolean includeSubclasses) {
        Set<T> filtered = new HashSet<T>(source.size());
        // Elements without an underlying object are skipped; a MasterNode contributes the master
        // object here.
        for(ResultGraph.Element element : source) {
            if(element.hasUnderlyingObject()) {
                Object obj = element.getUnderlyingObject();
                // With includeSubclasses any instance matches; without it the class must be
                // exactly type, so asking for an interface such as Iterated with false returns
                // nothing.
                if((type.isInstance(obj) && includeSubclasses) || type.equals(obj.getClass())) {
                    filtered.add(type.cast(obj));
                }
            }
        }
        return filtered;
    }

    private <T> Set<T> filter(Set<? extends ResultGraph.Element> source, Class<T> type, boolean includeSubclasses, FilteredStatus filteredStatus) {
        // Filters by status first, then by type, so the type check only sees elements that passed
        // the status test.
        Set<? extends ResultGraph.Element> temp = filter(source, filteredStatus);
        return filter(temp, type, includeSubclasses);
    }

    /**
     * Applies the same class-matching rule as filter, but straight to the tag objects, since tags
     * have no wrapping element.
     */
    private <T> Set<T> filterByType(Set<? extends Object> source, Class<T> type, boolean includeSubclasses) {
        Set<T> filtered = new HashSet<T>(source.size());
        for(Object obj : source) {
            if((type.isInstance(obj) && includeSubclasses) || type.equals(obj.getClass())) {
                filtered.add(type.cast(obj));
            }
        }
        return filtered;
    }
    
    
    /**
     * Adds a substitute path occurrence for the given path and member link to this unit.
     *
     * @return the added substitute path occurrence
     */
    public EPMPathToOccurrence addSubstitutePath(EPMPathToOccurrence path, EPMMemberLink occurrence) throws WTException {
    	// path must be a PathOccurrence; the substitute gets the negated path ID, for example 42
    	// becomes -42, computed as a long.
    	PathOccurrence pathOccurrence = (PathOccurrence)path;
    	SubstitutePathOccurrence addingPathToOcc = SubstitutePathOccurrence.newSubstitutePathOccurrence(pathOccurrence, occurrence, path.getPathID() * -1L);
    	ResultGraph graph = getUnderlyingGraph();
    	ResultGraph.PathSegment pathSeg = graph.createPathSegment(addingPathToOcc);
    	// Adding the segment to elements lets later lookups through getElement find it inside this
    	// unit.
    	elements.add(pathSeg);
    	// For a path with no sub-path, the existing segment for path must be in the graph; a
    	// hidden parent of it is given to the new segment so both sit under the same hidden path.
    	if(null == path.getSubPathToOccurrence()) {
	    	ResultGraph.PathSegment existingPathSeg = (ResultGraph.PathSegment)graph.getElement(path);
	    	ResultGraph.PathSegment parent = existingPathSeg.getParent();
	    	//if its the hidden pathToOccurrence
	    	if(parent != null && parent.isHidden()) {
	    		pathSeg.setParent(parent);
	    	}
    	}
    	return addingPathToOcc;
    }

    /**
     * Synthetic element for the child's master: its only child is the wrapped node, and its
     * status, retain, traverse and graph answers are all taken from that node.
     */
    private static class MasterNode extends ResultGraph.Element {

        private ResultGraph.Node node;
        public MasterNode(ResultGraph.Node node) {
            this.node = node;
        }

        @Override
        public Set<? extends ResultGraph.Element> getChildren(EPMNavigationUnit unit) {
            return Collections.<ResultGraph.Element>singleton(node);
        }

        @Override
        public Set<? extends ResultGraph.Element> getParents(EPMNavigationUnit unit) {
            return node.getParents(unit);
        }

        @Override
        public Object getUnderlyingObject() {
            // The master is fetched from the iteration on each call, so the wrapped node's
            // underlying object must be Iterated.
            return((Iterated)node.getUnderlyingObject()).getMaster();
        }

        @Override
        public FilteredStatus getFilteredStatus() {
            return node.getFilteredStatus();
        }

        @Override
        public FilteredStatusDetails getFilteredStatusDetails() {
            return node.getFilteredStatusDetails();
        }

        @Override
        public boolean isFiltered() {
            return node.isFiltered();
        }

        @Override
        public boolean retain() {
            return node.retain();
        }

        @Override
        public boolean traverse() {
            return node.traverse();
        }

        @Override
        public ResultGraph getGraph() {
            return node.getGraph();
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("MasterNode: ").append(node);
            return builder.toString();
        }
        @Override
        public String getDescription() {
            StringBuilder builder = new StringBuilder();
            // Describes the master object itself, while toString names the wrapped node.
            builder.append(EPMLogHelper.toString(getUnderlyingObject()));
            return builder.toString();
        }
    }
}
