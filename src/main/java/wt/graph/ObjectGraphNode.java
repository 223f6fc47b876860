package wt.graph;

import java.io.Serializable;

import wt.util.WTPropertyVetoException;

public interface ObjectGraphNode extends Serializable {

	public String getId();

	public void setId(String id) throws WTPropertyVetoException;

	public ObjectGraphInfo getInfo();

	public void setInfo(ObjectGraphInfo info) throws WTPropertyVetoException;

	public boolean isExcluded();

	public void setExcluded(Boolean excluded) throws WTPropertyVetoException;
}
