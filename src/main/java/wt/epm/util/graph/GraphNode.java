package wt.epm.util.graph;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class GraphNode<V extends GraphNode<V, E>, E extends GraphEdge<V>> implements Serializable {

    int id = -1;

    private List<E> parentLinks = new ArrayList<E>();

    private List<E> childLinks = new ArrayList<E>();

    public int getId() {
        return id;
    }

    protected void initParents(List<E> links) {
        parentLinks = links;
    }

    protected void initChildren(List<E> links) {
        childLinks = links;
    }

    public List<E> getParentLinks() {
        return parentLinks;
    }

    public List<E> getChildLinks() {
        return childLinks;
    }

    public boolean hasParents() {
        return parentLinks != null && !parentLinks.isEmpty();
    }

    public List<V> getParents() {
        List<V> parents = new ArrayList<V>(parentLinks.size());
        for (E link : parentLinks)
            parents.add(link.nodeA);
        return parents;
    }

    public List<V> getChildren() {
        List<V> children = new ArrayList<V>(childLinks.size());
        for (E link : childLinks)
            children.add(link.nodeB);
        return children;
    }

    public String toString() {
        return "Node #" + id;
    }
}
