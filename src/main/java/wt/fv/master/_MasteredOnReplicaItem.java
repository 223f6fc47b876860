package wt.fv.master;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import wt.content.Streamed;
import wt.fc.EvolvableHelper;
import wt.fv.StoredItem;
import wt.fv.contentmover.LocalVaultItem;
import wt.fv.contentmover.RemoteVaultItem;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public abstract class _MasteredOnReplicaItem extends StoredItem implements Streamed, Externalizable {

	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.fv.master.masterResource";
	static final String CLASSNAME = MasteredOnReplicaItem.class.getName();

	public static final String UPLOAD_IN_PROGRESS = "uploadInProgress";

	boolean uploadInProgress = false;

	public boolean isUploadInProgress() {
		return uploadInProgress;
	}

	public void setUploadInProgress(boolean uploadInProgress) throws WTPropertyVetoException {
		this.uploadInProgress = uploadInProgress;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = -194249579492488510L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeBoolean(quarantined);
		output.writeLong(streamId);
		output.writeBoolean(uploadInProgress);
		if (!(output instanceof PDSObjectOutput)) {
			output.writeLong(dbFileSize);
			output.writeLong(fileSize);
		}
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		readVersion((MasteredOnReplicaItem) this, input, version, false, false);
	}

	protected void super_readExternal_MasteredOnReplicaItem(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setBoolean(UPLOAD_IN_PROGRESS, uploadInProgress);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		uploadInProgress = input.getBoolean(UPLOAD_IN_PROGRESS);
	}

	protected boolean readVersion(MasteredOnReplicaItem thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
			throws IOException, ClassNotFoundException {
		if (version == EXTERNALIZATION_VERSION_UID)
			return ((MasteredOnReplicaItem) this).readVersion_194249579492488510L(input, version, superDone);
		boolean success = readOldVersion(input, version, passThrough, superDone);
		if (input instanceof PDSObjectInput)
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return success;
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
