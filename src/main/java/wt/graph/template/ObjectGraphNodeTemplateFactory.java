package wt.graph.template;

import wt.graph.ObjectGraphException;
import wt.graph.ObjectGraphInfo;
import wt.graph.ObjectGraphUtilities;
import wt.util.WTPropertyVetoException;

public final class ObjectGraphNodeTemplateFactory {

	private ObjectGraphNodeTemplateFactory() {
	}

	public static ObjectGraphNodeTemplate newNodeTemplate(String className, String nodeImpl) throws ObjectGraphException, WTPropertyVetoException {
		Object instance = ObjectGraphUtilities.newInstance(nodeImpl);
		if (!(instance instanceof ObjectGraphNodeTemplate))
			throw new ObjectGraphException(nodeImpl + " is not an object graph node template");
		ObjectGraphNodeTemplate node = (ObjectGraphNodeTemplate) instance;
		node.setId(ObjectGraphUtilities.newId());
		node.setInfo(new ObjectGraphInfo(className));
		node.setAliasList(new String[0]);
		node.setExcluded(Boolean.FALSE);
		return node;
	}
}
