package wt.epm.util.graph;

import java.io.Serializable;

public abstract class GraphEdge<V> implements Serializable {

    int id = -1;

    final V nodeA;

    final V nodeB;

    protected GraphEdge(V nodeA, V nodeB) {
        this.nodeA = nodeA;
        this.nodeB = nodeB;
    }

    public int getId() {
        return id;
    }

    public V getParentNode() {
        return nodeA;
    }

    public V getChildNode() {
        return nodeB;
    }

    public String toString() {
        return "Link #" + id + " [" + nodeA + " -> " + nodeB + "]";
    }
}
