package wt.epm.util.graph;

import java.util.List;

public interface GraphAnalyser<V extends GraphNode<V, E>, E extends GraphEdge<V>> {

    public List<V> getRootNodes();

    public boolean isTreeLink(E link);
}
