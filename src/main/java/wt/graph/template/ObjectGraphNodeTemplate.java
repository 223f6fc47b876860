package wt.graph.template;

import wt.graph.ObjectGraphNode;
import wt.util.WTPropertyVetoException;

public interface ObjectGraphNodeTemplate extends ObjectGraphNode {

	public String[] getAliasList();

	public void setAliasList(String[] aliasList) throws WTPropertyVetoException;

	public boolean isAssignableFromButNotSameAs(ObjectGraphNodeTemplate node);
}
