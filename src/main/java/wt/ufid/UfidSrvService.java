package wt.ufid;

import java.util.HashMap;
import java.util.Vector;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.util.WTException;

public interface UfidSrvService
{
	Repository getLocalRepository() throws UfidException;

	Ufid getUfid(Federatable federatable) throws UfidException;

	void assignAndStoreUfid(Federatable federatable, Ufid ufid) throws WTException;

	Federatable findCorrespondingObject(Ufid ufid) throws WTException;

	WTKeyedHashMap getUfids(WTCollection objects) throws UfidException;

	WTKeyedHashMap getUfids(WTCollection objects, boolean setOnObjects) throws WTException;

	HashMap getRemoteObjectIds(Vector ufids) throws WTException;

	HashMap findCorrespondingObjectSet(Vector ufids) throws WTException;

	void assignAndStoreUfid(WTKeyedMap federatablesToUfids) throws WTException;

	void storeUfidIfNecessary(Federatable federatable) throws WTException;

	void setUfid(Federatable federatable, Ufid ufid) throws WTException;

	void deleteUfid(Federatable federatable) throws WTException;
}
