package wt.fv;

import java.util.Enumeration;

import wt.util.WTException;

public interface FvServiceSvr {

	Enumeration getAllFoldersForRootFolder(RootFolder root) throws WTException;

	Vault getLocalVault(long siteId) throws WTException;

	void addRecordedObjectHistory(Recordable obj, ChangeOperation operation, String comments) throws WTException;
}
