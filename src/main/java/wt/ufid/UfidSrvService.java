package wt.ufid;

import wt.util.WTException;

public interface UfidSrvService
{
	Repository getLocalRepository() throws WTException;

	Ufid getUfid(Federatable federatable) throws WTException;

	void assignAndStoreUfid(Federatable federatable, Ufid ufid) throws WTException;

	Federatable findCorrespondingObject(Ufid ufid) throws WTException;
}
