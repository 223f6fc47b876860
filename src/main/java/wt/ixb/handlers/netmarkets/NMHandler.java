package wt.ixb.handlers.netmarkets;

import wt.util.WTException;

public interface NMHandler
{
	public String getObjectIdentifier (String localId) throws WTException;

	public void setObjectIdentifier (String localId, String objectIdentifier) throws WTException;

	public void setTmpId (String localId) throws WTException;

	public void finalizeHandler () throws WTException;
}
