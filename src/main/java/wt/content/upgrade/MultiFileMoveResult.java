package wt.content.upgrade;

import java.io.Serializable;

import wt.fv.uploadtocache.CachedContentDescriptor;

public class MultiFileMoveResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private final CachedContentDescriptor[] descriptors;
	private final boolean errorOccured;
	private final long[] foldersToMarkReadonly;
	private final long[] rootFoldersToMarkReadOnly;

	public MultiFileMoveResult(CachedContentDescriptor[] descriptors, boolean errorOccured, long[] foldersToMarkReadonly,
			long[] rootFoldersToMarkReadOnly) {
		this.descriptors = descriptors;
		this.errorOccured = errorOccured;
		this.foldersToMarkReadonly = foldersToMarkReadonly;
		this.rootFoldersToMarkReadOnly = rootFoldersToMarkReadOnly;
	}

	public CachedContentDescriptor[] getDescriptors() {
		return descriptors;
	}

	public boolean isErrorOccured() {
		return errorOccured;
	}

	public boolean isFolderError() {
		return foldersToMarkReadonly.length > 0 || rootFoldersToMarkReadOnly.length > 0;
	}

	public long[] getFoldersToMarkReadonly() {
		return foldersToMarkReadonly;
	}

	public long[] getRootFoldersToMarkReadOnly() {
		return rootFoldersToMarkReadOnly;
	}
}
