package wt.graph.template;

import wt.graph.ObjectGraphEdge;

public interface ObjectGraphEdgeTemplate extends ObjectGraphEdge {
}
