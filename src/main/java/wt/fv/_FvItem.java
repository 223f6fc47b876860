package wt.fv;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.log4j.Logger;

import wt.content.Streamed;
import wt.fc.EvolvableHelper;
import wt.fv.contentmover.LocalVaultItem;
import wt.fv.contentmover.RemoteVaultItem;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.util.WTException;

public abstract class _FvItem extends StoredItem implements Streamed, Replicatable, Externalizable {

	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.fv.fvResource";
	static final String CLASSNAME = FvItem.class.getName();

	public static final long EXTERNALIZATION_VERSION_UID = 6450052307845684539L;

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeBoolean(quarantined);
		output.writeLong(streamId);
		if (!(output instanceof PDSObjectOutput)) {
			output.writeLong(dbFileSize);
			output.writeLong(fileSize);
		}
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		readVersion((FvItem) this, input, version, false, false);
	}

	protected void super_readExternal_FvItem(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	boolean readVersion6450052307845684539L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
		if (!superDone)
			super.readExternal(input);
		quarantined = input.readBoolean();
		streamId = input.readLong();
		if (!(input instanceof PDSObjectInput)) {
			dbFileSize = input.readLong();
			fileSize = input.readLong();
		}
		return true;
	}

	protected boolean readVersion(FvItem thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
			throws IOException, ClassNotFoundException {
		if (version == EXTERNALIZATION_VERSION_UID)
			return readVersion6450052307845684539L(input, version, superDone);
		boolean success = readOldVersion(input, version, passThrough, superDone);
		if (input instanceof PDSObjectInput)
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return success;
	}

	protected boolean super_readVersion_FvItem(_FvItem thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
			throws IOException, ClassNotFoundException {
		super.readExternal(input);
		return true;
	}

	boolean readOldVersion(ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
				+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}

	protected InputStream retrieveStreamCommon(Logger logger) throws WTException {
		if (isLocal()) {
			logger.debug("retrieving " + this + " from the local vault");
			return new LocalVaultItem(this).retrieveStream();
		}
		logger.debug("retrieving " + this + " from the site of its vault");
		return new RemoteVaultItem(this).retrieveStream();
	}
}
