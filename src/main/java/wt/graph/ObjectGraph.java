package wt.graph;

import java.io.Serializable;

import wt.util.WTPropertyVetoException;

public interface ObjectGraph extends Serializable {

	public String getId();

	public void setId(String id) throws WTPropertyVetoException;

	public ObjectGraphNode getRoot();

	public void setRoot(ObjectGraphNode root) throws WTPropertyVetoException;

	public ObjectGraphNode[] getNodeList();

	public void setNodeList(ObjectGraphNode[] nodeList) throws WTPropertyVetoException;

	public ObjectGraphEdge[] getEdgeList();

	public void setEdgeList(ObjectGraphEdge[] edgeList) throws WTPropertyVetoException;
}
