package wt.fv.contentmover;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

import wt.content.Streamed;
import wt.fc.PersistenceHelper;
import wt.fv.FileFolder;
import wt.fv.FvProperties;
import wt.fv.Revaultable;
import wt.fv.StoredItem;
import wt.fv.Vault;
import wt.fv.master.ReplicaVault;
import wt.intersvrcom.InterSvrComHelper;
import wt.log4j.LogR;
import wt.util.WTException;

public abstract class ContentMover {

    private static final Logger logger = LogR.getLogger(ContentMover.class.getName());

    public static Logger getLogger() {
	return logger;
    }

    public static boolean getLocalReplicationEnabled(Vault vault) {
	return FvProperties.LOCAL_REPLICA && vault instanceof ReplicaVault;
    }

    public static ContentMover getMover(Streamed source, Vault target)
	    throws WTException {
	if (source instanceof StoredItem && target != null) {
	    FileFolder folder = ((StoredItem) source).getFolder();
	    if (folder != null && PersistenceHelper.isEquivalent(folder.getVault(), target)) {
		return null;
	    }
	}
	return new StreamToVaultMover(source, target);
    }

    public abstract Revaultable move() throws WTException;

    public abstract boolean isIndexable();

    private static final class StreamToVaultMover extends ContentMover {

	private final Streamed source;
	private final Vault target;

	StreamToVaultMover(Streamed source, Vault target) {
	    this.source = source;
	    this.target = target;
	}

	public Revaultable move() throws WTException {
	    if (target == null) {
		throw new WTException("no target vault for stream " + source.getStreamId());
	    }
	    boolean local = PersistenceHelper.isEquivalent(target.getSite(), InterSvrComHelper.service.getLocalSite());
	    InputStream in = source.retrieveStream();
	    try {
		if (local) {
		    return new LocalVaultItem(target, source.getStreamId(), -1L).storeStream(in);
		}
		return new RemoteVaultItem(target, source.getStreamId()).storeStream(in);
	    } finally {
		try {
		    in.close();
		} catch (IOException e) {
		    logger.debug("closing source stream of " + source, e);
		}
	    }
	}

	public boolean isIndexable() {
	    return !(target instanceof ReplicaVault);
	}
    }
}
