package wt.epm.navigator.query;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import wt.epm.navigator.NavigationResult;
import wt.epm.navigator.Selector;
import wt.epm.util.log.EPMLogHelper;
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

/**
 * The result of a trace: nodes (the objects reached), edges (the links between them) and path segments (the path
 * occurrences through the member links), each with its filtered status and tags; its rows are those the trace
 * collected.
 */
public class ResultGraph extends NavigationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final transient Selector selector;
    private final List<Object[]> rows = new ArrayList<Object[]>();

    private final Map<Object, Element> elements = new HashMap<Object, Element>();
    private final Set<Node> rootNodes = new LinkedHashSet<Node>();
    private final Set<PathSegment> topLevelPaths = new LinkedHashSet<PathSegment>();

    public ResultGraph(Selector selector) {
        this.selector = selector;
    }

    @Override
    public Selector getSelector() {
        return selector;
    }

    @Override
    public Iterator<Object[]> rowIterator() {
        return rows.iterator();
    }

    void addRow(Object[] row) {
        rows.add(row);
    }

    /**
     * @return the navigation units of the graph, level by level from its roots, holding the elements the filter
     *         mode retains
     */
    public List<NavigationUnit> getNavigationUnits(NavigationResult.FilterMode filterMode) throws WTException {
        return NavigationUnitBuilder.build(filterMode, this);
    }

    public Set<Node> getRootNodes() {
        return new LinkedHashSet<Node>(rootNodes);
    }

    public Set<PathSegment> getTopLevelPaths() {
        return new LinkedHashSet<PathSegment>(topLevelPaths);
    }

    public Node addRootNode(Persistable object) {
        Node node = createNode(object);
        rootNodes.add(node);
        return node;
    }

    public Node createNode(Persistable object) {
        Object key = keyOf(object);
        Node node = (Node) elements.get(key);
        if (null == node) {
            node = new Node(this, object);
            elements.put(key, node);
        }
        return node;
    }

    public Edge createEdge(Node parent, Node child, BinaryLink link) {
        Object key = keyOf(link);
        Edge edge = (Edge) elements.get(key);
        if (null == edge) {
            edge = new Edge(this, parent, child, link);
            elements.put(key, edge);
            parent.childEdges.add(edge);
            child.parentEdges.add(edge);
        }
        return edge;
    }

    /**
     * The segment of a path occurrence: it hangs under the edge of its member link and under the segment of its
     * sub-path; one without a sub-path is a top-level path.
     */
    public PathSegment createPathSegment(PathOccurrence path) {
        PathSegment segment = (PathSegment) elements.get(path);
        if (null == segment) {
            segment = new PathSegment(this, path, (Edge) elements.get(keyOf(path.getMemberLink())));
            elements.put(path, segment);
            if (null != segment.edge) {
                segment.edge.pathSegments.add(segment);
            }
            PathSegment parent = null == path.getSubPathToOccurrence() ? null : (PathSegment) elements.get(path.getSubPathToOccurrence());
            if (null != parent) {
                segment.setParent(parent);
            } else {
                topLevelPaths.add(segment);
            }
        }
        return segment;
    }

    /**
     * @return the element of a persistable object, its reference or identifier, or of a path occurrence; null when
     *         the graph has none
     */
    public Element getElement(Object object) {
        return null == object ? null : elements.get(keyOf(object));
    }

    private static Object keyOf(Object object) {
        if (object instanceof PathOccurrence || object instanceof ObjectIdentifier) {
            return object;
        }
        if (object instanceof ObjectReference) {
            return ((ObjectReference) object).getKey();
        }
        if (object instanceof Persistable) {
            return PersistenceHelper.getObjectIdentifier((Persistable) object);
        }
        return object;
    }

    /**
     * A part of the graph with its filtered status and tags.
     */
    public abstract static class Element implements Serializable {

        private static final long serialVersionUID = 1L;

        private FilteredStatus filteredStatus = FilteredStatus.NOT_FILTERED;
        private FilteredStatusDetails filteredStatusDetails;
        private Set<NavigationTag> tags;

        public abstract Set<? extends Element> getChildren(EPMNavigationUnit unit);

        public abstract Set<? extends Element> getParents(EPMNavigationUnit unit);

        public abstract Object getUnderlyingObject();

        public abstract ResultGraph getGraph();

        public boolean hasUnderlyingObject() {
            return null != getUnderlyingObject();
        }

        public String getDescription() {
            return EPMLogHelper.toString(getUnderlyingObject());
        }

        public FilteredStatus getFilteredStatus() {
            return filteredStatus;
        }

        public FilteredStatusDetails getFilteredStatusDetails() {
            return filteredStatusDetails;
        }

        public boolean isFiltered() {
            FilteredStatus status = getFilteredStatus();
            return FilteredStatus.FILTERED.equals(status) || FilteredStatus.FILTERED_RETAIN.equals(status)
                    || FilteredStatus.FILTERED_RETAIN_TRAVERSE.equals(status);
        }

        public boolean retain() {
            return !FilteredStatus.FILTERED.equals(getFilteredStatus());
        }

        public boolean traverse() {
            FilteredStatus status = getFilteredStatus();
            return FilteredStatus.NOT_FILTERED.equals(status) || FilteredStatus.FILTERED_RETAIN_TRAVERSE.equals(status);
        }

        public boolean isMarkedAsRetain() {
            return retain();
        }

        public boolean isMarkedAsTraverse() {
            return traverse();
        }

        public boolean isMarkedAsFiltered() {
            return isFiltered();
        }

        /**
         * A filter only narrows: an element already filtered out takes no other status.
         */
        public boolean isUpdateAllowed(FilteredStatus status) {
            return !FilteredStatus.FILTERED.equals(getFilteredStatus()) || FilteredStatus.FILTERED.equals(status);
        }

        public boolean setFilteredStatus(FilteredStatus status, FilteredStatusDetails details) {
            if (!isUpdateAllowed(status)) {
                return false;
            }
            filteredStatus = status;
            filteredStatusDetails = details;
            return true;
        }

        public boolean hasTags() {
            return null != tags && !tags.isEmpty();
        }

        public Set<NavigationTag> getTags() {
            return null == tags ? Collections.<NavigationTag>emptySet() : Collections.unmodifiableSet(tags);
        }

        public boolean addTag(NavigationTag tag) {
            if (null == tags) {
                tags = new LinkedHashSet<NavigationTag>();
            }
            return tags.add(tag);
        }

        public boolean removeTag(NavigationTag tag) {
            return null != tags && tags.remove(tag);
        }

        public String tagsToString(String prefix) {
            return hasTags() ? prefix + tags : "";
        }
    }

    abstract static class GraphElement extends Element {

        private static final long serialVersionUID = 1L;

        private final ResultGraph graph;

        GraphElement(ResultGraph graph) {
            this.graph = graph;
        }

        @Override
        public ResultGraph getGraph() {
            return graph;
        }

        static <T extends Element> Set<T> inUnit(Set<T> elements, EPMNavigationUnit unit) {
            Set<T> result = new HashSet<T>();
            Set<Element> unitElements = unit.getElements();
            for (T element : elements) {
                if (unitElements.contains(element)) {
                    result.add(element);
                }
            }
            return result;
        }
    }

    /**
     * An object reached by the trace.
     */
    public static class Node extends GraphElement {

        private static final long serialVersionUID = 1L;

        private final Persistable object;
        private final Set<Edge> parentEdges = new LinkedHashSet<Edge>();
        private final Set<Edge> childEdges = new LinkedHashSet<Edge>();

        Node(ResultGraph graph, Persistable object) {
            super(graph);
            this.object = object;
        }

        @Override
        public Persistable getUnderlyingObject() {
            return object;
        }

        public Set<Edge> getChildEdges() {
            return new LinkedHashSet<Edge>(childEdges);
        }

        public Set<Edge> getParentEdges() {
            return new LinkedHashSet<Edge>(parentEdges);
        }

        @Override
        public Set<Edge> getChildren(EPMNavigationUnit unit) {
            return inUnit(childEdges, unit);
        }

        @Override
        public Set<Edge> getParents(EPMNavigationUnit unit) {
            return inUnit(parentEdges, unit);
        }

        public static Set<Edge> getChildEdges(Set<Node> nodes) {
            Set<Edge> edges = new LinkedHashSet<Edge>();
            for (Node node : nodes) {
                edges.addAll(node.childEdges);
            }
            return edges;
        }

        @Override
        public String toString() {
            return "Node: " + getDescription();
        }
    }

    /**
     * A link from a parent node to a child node.
     */
    public static class Edge extends GraphElement {

        private static final long serialVersionUID = 1L;

        private final Node parent;
        private final Node child;
        private final BinaryLink link;
        private final Set<PathSegment> pathSegments = new LinkedHashSet<PathSegment>();
        private boolean hidden;

        Edge(ResultGraph graph, Node parent, Node child, BinaryLink link) {
            super(graph);
            this.parent = parent;
            this.child = child;
            this.link = link;
        }

        @Override
        public BinaryLink getUnderlyingObject() {
            return link;
        }

        public Node getParent() {
            return parent;
        }

        public Node getChild() {
            return child;
        }

        public boolean isHidden() {
            return hidden;
        }

        public Set<PathSegment> getPathSegments() {
            return new LinkedHashSet<PathSegment>(pathSegments);
        }

        /**
         * @return whether the link has path occurrences: a member link
         */
        public boolean supportsPaths() {
            return link instanceof wt.epm.structure.EPMMemberLink;
        }

        @Override
        public Set<Element> getChildren(EPMNavigationUnit unit) {
            Set<Element> children = new HashSet<Element>(inUnit(pathSegments, unit));
            if (unit.getElements().contains(child)) {
                children.add(child);
            }
            return children;
        }

        @Override
        public Set<Node> getParents(EPMNavigationUnit unit) {
            return unit.getElements().contains(parent) ? Collections.singleton(parent) : Collections.<Node>emptySet();
        }

        public static Set<Node> getParents(Set<Edge> edges) {
            Set<Node> nodes = new LinkedHashSet<Node>();
            for (Edge edge : edges) {
                nodes.add(edge.parent);
            }
            return nodes;
        }

        public static Set<Node> getChildren(Set<Edge> edges) {
            Set<Node> nodes = new LinkedHashSet<Node>();
            for (Edge edge : edges) {
                nodes.add(edge.child);
            }
            return nodes;
        }

        public static Map<Node, Set<Edge>> sortByParent(Set<Edge> edges) {
            Map<Node, Set<Edge>> map = new HashMap<Node, Set<Edge>>();
            for (Edge edge : edges) {
                add(map, edge.parent, edge);
            }
            return map;
        }

        public static Map<Node, Set<Edge>> sortByChild(Set<Edge> edges) {
            Map<Node, Set<Edge>> map = new HashMap<Node, Set<Edge>>();
            for (Edge edge : edges) {
                add(map, edge.child, edge);
            }
            return map;
        }

        @Override
        public String toString() {
            return "Edge: " + getDescription();
        }
    }

    /**
     * A path occurrence, under the edge of its member link and the segment of its sub-path.
     */
    public static class PathSegment extends GraphElement {

        private static final long serialVersionUID = 1L;

        private final PathOccurrence path;
        private final Edge edge;
        private PathSegment parent;
        private final Set<PathSegment> children = new LinkedHashSet<PathSegment>();
        private boolean hidden;
        private boolean expanded;

        PathSegment(ResultGraph graph, PathOccurrence path, Edge edge) {
            super(graph);
            this.path = path;
            this.edge = edge;
        }

        @Override
        public PathOccurrence getUnderlyingObject() {
            return path;
        }

        public Edge getEdge() {
            return edge;
        }

        /**
         * @return the node at the end of the path; null when its member link is not in the graph
         */
        public Node getChildNode() {
            return null == edge ? null : edge.child;
        }

        public PathSegment getParent() {
            return parent;
        }

        public void setParent(PathSegment parent) {
            if (null != this.parent) {
                this.parent.children.remove(this);
            }
            this.parent = parent;
            if (null != parent) {
                parent.children.add(this);
                getGraph().topLevelPaths.remove(this);
            }
        }

        public Set<PathSegment> getChildren() {
            return new LinkedHashSet<PathSegment>(children);
        }

        public boolean isHidden() {
            return hidden;
        }

        public void setHidden(boolean hidden) {
            this.hidden = hidden;
        }

        /**
         * @return whether the trace navigated on from the end of the path
         */
        public boolean isExpanded() {
            return expanded;
        }

        void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        @Override
        public Set<PathSegment> getChildren(EPMNavigationUnit unit) {
            return inUnit(children, unit);
        }

        @Override
        public Set<Element> getParents(EPMNavigationUnit unit) {
            Set<Element> parents = new HashSet<Element>();
            Set<Element> unitElements = unit.getElements();
            if (unitElements.contains(edge)) {
                parents.add(edge);
            }
            if (null != parent && unitElements.contains(parent)) {
                parents.add(parent);
            }
            return parents;
        }

        public static Set<Edge> getEdges(Set<PathSegment> segments) {
            Set<Edge> edges = new LinkedHashSet<Edge>();
            for (PathSegment segment : segments) {
                if (null != segment.edge) {
                    edges.add(segment.edge);
                }
            }
            return edges;
        }

        public static Set<PathSegment> getChildren(Set<PathSegment> segments) {
            Set<PathSegment> result = new LinkedHashSet<PathSegment>();
            for (PathSegment segment : segments) {
                result.addAll(segment.children);
            }
            return result;
        }

        public static Map<Node, Set<PathSegment>> sortByParentNode(Set<PathSegment> segments) {
            Map<Node, Set<PathSegment>> map = new HashMap<Node, Set<PathSegment>>();
            for (PathSegment segment : segments) {
                if (null != segment.edge) {
                    add(map, segment.edge.parent, segment);
                }
            }
            return map;
        }

        public static Map<Node, Set<PathSegment>> sortByChildNode(Set<PathSegment> segments) {
            Map<Node, Set<PathSegment>> map = new HashMap<Node, Set<PathSegment>>();
            for (PathSegment segment : segments) {
                if (null != segment.edge) {
                    add(map, segment.edge.child, segment);
                }
            }
            return map;
        }

        public static Map<Edge, Set<PathSegment>> sortByEdge(Set<PathSegment> segments) {
            Map<Edge, Set<PathSegment>> map = new HashMap<Edge, Set<PathSegment>>();
            for (PathSegment segment : segments) {
                add(map, segment.edge, segment);
            }
            return map;
        }

        @Override
        public String toString() {
            return "PathSegment: " + getDescription();
        }
    }

    private static <K, V> void add(Map<K, Set<V>> map, K key, V value) {
        Set<V> values = map.get(key);
        if (null == values) {
            values = new LinkedHashSet<V>();
            map.put(key, values);
        }
        values.add(value);
    }
}
