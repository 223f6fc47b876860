package wt.graph;

import java.io.Serializable;

import wt.util.WTPropertyVetoException;

public interface ObjectGraphEdge extends Serializable {

	public String getId();

	public void setId(String id) throws WTPropertyVetoException;

	public ObjectGraphInfo getInfo();

	public void setInfo(ObjectGraphInfo info) throws WTPropertyVetoException;

	public ObjectGraphNode getOrigin();

	public void setOrigin(ObjectGraphNode origin);

	public ObjectGraphNode getNeighbor();

	public void setNeighbor(ObjectGraphNode neighbor);

	public String getNeighborRolename();

	public void setNeighborRolename(String neighborRolename) throws WTPropertyVetoException;

	public boolean isExcluded();

	public void setExcluded(Boolean excluded) throws WTPropertyVetoException;
}
