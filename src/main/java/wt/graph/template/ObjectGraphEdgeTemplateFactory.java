package wt.graph.template;

import wt.graph.ObjectGraphException;
import wt.graph.ObjectGraphInfo;
import wt.graph.ObjectGraphUtilities;
import wt.util.WTPropertyVetoException;

public final class ObjectGraphEdgeTemplateFactory {

	private ObjectGraphEdgeTemplateFactory() {
	}

	public static ObjectGraphEdgeTemplate newEdgeTemplate(ObjectGraphNodeTemplate origin, ObjectGraphNodeTemplate neighbor, String linkName,
			String edgeImpl) throws ObjectGraphException, WTPropertyVetoException {
		Object instance = ObjectGraphUtilities.newInstance(edgeImpl);
		if (!(instance instanceof ObjectGraphEdgeTemplate))
			throw new ObjectGraphException(edgeImpl + " is not an object graph edge template");
		ObjectGraphEdgeTemplate edge = (ObjectGraphEdgeTemplate) instance;
		edge.setId(ObjectGraphUtilities.newId());
		edge.setInfo(new ObjectGraphInfo(linkName));
		edge.setOrigin(origin);
		edge.setNeighbor(neighbor);
		edge.setExcluded(Boolean.FALSE);
		return edge;
	}
}
