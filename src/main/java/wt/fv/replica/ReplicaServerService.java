package wt.fv.replica;

import java.util.Vector;

import wt.fv.configurator.FolderDesc;
import wt.util.WTException;

public interface ReplicaServerService {

	FolderDesc findFolderToSaveFile(String masterURL, long vaultId) throws WTException;

	FolderDesc findFolderToSaveFile(String masterURL, long vaultId, Vector updatedFolders) throws WTException;

	FolderDesc getFolderDescById(String masterURL, long folderId) throws WTException;
}
