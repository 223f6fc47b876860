package wt.graph;

import wt.fc.Link;
import wt.util.WTPropertyVetoException;

public final class ObjectGraphEdgeFactory {

	private ObjectGraphEdgeFactory() {
	}

	public static ObjectGraphEdge newEdge(ObjectGraphNode origin, ObjectGraphNode neighbor, Link link, String edgeImpl)
			throws ObjectGraphException, WTPropertyVetoException {
		Object instance = ObjectGraphUtilities.newInstance(edgeImpl);
		if (!(instance instanceof ObjectGraphEdge))
			throw new ObjectGraphException(edgeImpl + " is not an object graph edge");
		ObjectGraphEdge edge = (ObjectGraphEdge) instance;
		edge.setId(ObjectGraphUtilities.newId());
		edge.setInfo(new ObjectGraphInfo(link.getClass().getName()));
		edge.setOrigin(origin);
		edge.setNeighbor(neighbor);
		edge.setExcluded(Boolean.FALSE);
		return edge;
	}
}
