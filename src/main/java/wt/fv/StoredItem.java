package wt.fv;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Vector;

import wt.content.ApplicationData;
import wt.content.Streamed;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fv.contentmover.LocalVaultItem;
import wt.fv.master.ReplicatedItem;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

public abstract class StoredItem extends WTObject implements Revaultable, UniquelyIdentifiedContent {

	static final long serialVersionUID = 1;

	public static final String FOLDER_REFERENCE = "folderReference";
	public static final String UNIQUE_SEQUENCE_NUMBER = "uniqueSequenceNumber";
	public static final String FILE_SIZE = "fileSize";
	public static final String DB_FILE_SIZE = "dbFileSize";
	public static final String STREAM_ID = "streamId";
	public static final String QUARANTINED = "quarantined";
	public static final String REVAULT_SESSION_ID = "revaultSessionId";

	ObjectReference folderReference;
	long uniqueSequenceNumber;
	protected long fileSize;
	protected long dbFileSize;
	protected long streamId;
	protected boolean quarantined;
	long revaultSessionId;

	public ObjectReference getFolderReference() {
		return folderReference;
	}

	public void setFolderReference(ObjectReference folderReference) throws WTPropertyVetoException {
		this.folderReference = folderReference;
	}

	public long getUniqueSequenceNumber() {
		return uniqueSequenceNumber;
	}

	public void setUniqueSequenceNumber(long uniqueSequenceNumber) throws WTPropertyVetoException {
		this.uniqueSequenceNumber = uniqueSequenceNumber;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getDbFileSize() {
		return dbFileSize;
	}

	public void setDbFileSize(long dbFileSize) {
		this.dbFileSize = dbFileSize;
	}

	public long getStreamId() {
		return streamId;
	}

	public void setStreamId(long streamId) {
		this.streamId = streamId;
	}

	public boolean isQuarantined() {
		return quarantined;
	}

	public void setQuarantined(boolean quarantined) throws WTPropertyVetoException {
		this.quarantined = quarantined;
	}

	public long getRevaultSessionId() {
		return revaultSessionId;
	}

	public void setRevaultSessionId(long revaultSessionId) throws WTPropertyVetoException {
		this.revaultSessionId = revaultSessionId;
	}

	private static final int FILE_NAME_LENGTH = 14;

	public FileFolder getFolder() {
		return folderReference == null ? null : (FileFolder) folderReference.getObject();
	}

	public void setFolder(FileFolder folder) throws WTPropertyVetoException {
		ObjectReference ref = null;
		if (folder != null) {
			ref = new ObjectReference();
			ref.setObject(folder);
		}
		setFolderReference(ref);
	}

	public boolean isLocal() {
		FileFolder folder = getFolder();
		Vault vault = folder == null ? null : folder.getVault();
		Site site = vault == null ? null : vault.getSite();
		if (site == null)
			return false;
		try {
			return PersistenceHelper.isEquivalent(site, InterSvrComHelper.service.getLocalSite());
		}
		catch (WTException e) {
			throw new WTRuntimeException(e);
		}
	}

	public ReplicatedItem findLocalReplicatedItem() throws WTException {
		QuerySpec spec = new QuerySpec(ReplicatedItem.class);
		spec.appendWhere(new SearchCondition(ReplicatedItem.class, STREAM_ID, SearchCondition.EQUAL, Long.valueOf(streamId)), new int[] { 0 });
		QueryResult result = PersistenceHelper.manager.find(spec);
		while (result.hasMoreElements()) {
			ReplicatedItem item = (ReplicatedItem) result.nextElement();
			if (item.isLocal())
				return item;
		}
		return null;
	}

	public String getName() {
		return buildFileName(uniqueSequenceNumber);
	}

	public void markMoved(boolean moved) throws WTPropertyVetoException, WTException {
		if (moved)
			setRevaultSessionId(Long.parseLong(PersistenceHelper.manager.getNextSequence(CurrentCounterValueSeq.class)));
	}

	public StoredItem storeAdHocStream(InputStream stream) throws WTException {
		Vault vault = null;
		Vector appDatas = FvSyncAggregate.getStreamedAppDatas((Streamed) this);
		if (!appDatas.isEmpty())
			vault = StandardFvService.getVault(FvSyncAggregate.getContentHolder((ApplicationData) appDatas.firstElement()),
					InterSvrComHelper.service.getLocalSite(), FvVault.class.getName());
		if (vault == null)
			throw new FvFileCanNotBeStored("wt.fv.fvResource", fvResource.NO_ACTIVE_FOLDER, null);
		return new LocalVaultItem(vault, streamId, -1).storeStream(stream);
	}

	public static String buildFileName(long sequenceNumber) {
		StringBuilder name = new StringBuilder(Long.toHexString(sequenceNumber));
		while (name.length() < FILE_NAME_LENGTH)
			name.insert(0, '0');
		return name.toString();
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(folderReference);
		output.writeLong(uniqueSequenceNumber);
		output.writeLong(fileSize);
		output.writeLong(dbFileSize);
		output.writeLong(streamId);
		output.writeBoolean(quarantined);
		output.writeLong(revaultSessionId);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		folderReference = (ObjectReference) input.readObject();
		uniqueSequenceNumber = input.readLong();
		fileSize = input.readLong();
		dbFileSize = input.readLong();
		streamId = input.readLong();
		quarantined = input.readBoolean();
		revaultSessionId = input.readLong();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(FOLDER_REFERENCE, folderReference, ObjectReference.class, true);
		output.setLong(UNIQUE_SEQUENCE_NUMBER, uniqueSequenceNumber);
		output.setLong(FILE_SIZE, fileSize);
		output.setLong(DB_FILE_SIZE, dbFileSize);
		output.setLong(STREAM_ID, streamId);
		output.setBoolean(QUARANTINED, quarantined);
		output.setLong(REVAULT_SESSION_ID, revaultSessionId);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		folderReference = (ObjectReference) input.readObject(FOLDER_REFERENCE, folderReference, ObjectReference.class, true);
		uniqueSequenceNumber = input.getLong(UNIQUE_SEQUENCE_NUMBER);
		fileSize = input.getLong(FILE_SIZE);
		dbFileSize = input.getLong(DB_FILE_SIZE);
		streamId = input.getLong(STREAM_ID);
		quarantined = input.getBoolean(QUARANTINED);
		revaultSessionId = input.getLong(REVAULT_SESSION_ID);
	}
}
