package wt.graph.template;

import wt.graph.ObjectGraph;
import wt.graph.ObjectGraphException;
import wt.util.WTPropertyVetoException;
import wt.visitor.Walker;

public interface ObjectGraphTemplate extends ObjectGraph, Walker {

	public String getNodeImpl();

	public void setNodeImpl(String nodeImpl) throws WTPropertyVetoException;

	public String getEdgeImpl();

	public void setEdgeImpl(String edgeImpl) throws WTPropertyVetoException;

	public ObjectGraphTemplate[] getFragmentList();

	public void setFragmentList(ObjectGraphTemplate[] fragmentList) throws WTPropertyVetoException;

	public void fragment() throws ObjectGraphException, WTPropertyVetoException;

	public void defragment() throws WTPropertyVetoException;
}
