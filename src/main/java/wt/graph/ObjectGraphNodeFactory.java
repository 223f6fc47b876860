package wt.graph;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

public final class ObjectGraphNodeFactory {

	private ObjectGraphNodeFactory() {
	}

	public static ObjectGraphNode newNode(Persistable object, String nodeImpl) throws ObjectGraphException, WTPropertyVetoException {
		Object instance = ObjectGraphUtilities.newInstance(nodeImpl);
		if (!(instance instanceof ObjectGraphNode))
			throw new ObjectGraphException(nodeImpl + " is not an object graph node");
		ObjectGraphNode node = (ObjectGraphNode) instance;
		node.setId(ObjectGraphUtilities.newId());
		node.setInfo(new ObjectGraphInfo(object.getClass().getName()));
		node.setExcluded(Boolean.FALSE);
		return node;
	}
}
