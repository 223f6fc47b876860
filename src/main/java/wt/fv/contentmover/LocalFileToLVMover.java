package wt.fv.contentmover;

import java.io.IOException;
import java.io.InputStream;

import wt.fv.Revaultable;
import wt.fv.Vault;
import wt.fv.master.ReplicaVault;
import wt.util.WTException;

public class LocalFileToLVMover extends ContentMover {

    private final LocalFileItem source;
    private final Vault target;

    public LocalFileToLVMover(LocalFileItem source, Vault target) {
	this.source = source;
	this.target = target;
    }

    public Revaultable move() throws WTException {
	InputStream in = source.retrieveStream();
	try {
	    return new LocalVaultItem(target, 0L, -1L).storeStream(in);
	} finally {
	    try {
		in.close();
	    } catch (IOException e) {
		getLogger().debug("closing " + source, e);
	    }
	}
    }

    public boolean isIndexable() {
	return !(target instanceof ReplicaVault);
    }
}
