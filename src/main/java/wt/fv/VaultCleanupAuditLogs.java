package wt.fv;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.Timestamp;

import javax.sql.rowset.serial.SerialBlob;

import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public class VaultCleanupAuditLogs extends WTObject {

	static final long serialVersionUID = 1;

	static final String CLASSNAME = VaultCleanupAuditLogs.class.getName();

	public static final String EXECUTION_START_TIME = "executionStartTime";
	public static final String IN_PROGRESS = "inProgress";
	public static final String SITE_REFERENCE = "siteReference";
	public static final String VAULT_REFERENCE = "vaultReference";
	public static final String FOLDER_REFERENCE = "folderReference";
	public static final String LOG = "log";

	private Timestamp executionStartTime;
	private boolean inProgress;
	private String siteReference;
	private String vaultReference;
	private String folderReference;
	private byte[] log;

	public Timestamp getExecutionStartTime() {
		return executionStartTime;
	}

	public void setExecutionStartTime(Timestamp executionStartTime) {
		this.executionStartTime = executionStartTime;
	}

	public boolean isInProgress() {
		return inProgress;
	}

	public void setInProgress(boolean inProgress) {
		this.inProgress = inProgress;
	}

	public String getSiteReference() {
		return siteReference;
	}

	public void setSiteReference(String siteReference) {
		this.siteReference = siteReference;
	}

	public void setVaultReference(String vaultReference) {
		this.vaultReference = vaultReference;
	}

	public void setFolderReference(String folderReference) {
		this.folderReference = folderReference;
	}

	public Blob getLog() throws SQLException {
		return log == null ? null : new SerialBlob(log);
	}

	public void setLog(byte[] log) {
		this.log = log;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(executionStartTime);
		output.writeBoolean(inProgress);
		output.writeObject(siteReference);
		output.writeObject(vaultReference);
		output.writeObject(folderReference);
		output.writeObject(log);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		executionStartTime = (Timestamp) input.readObject();
		inProgress = input.readBoolean();
		siteReference = (String) input.readObject();
		vaultReference = (String) input.readObject();
		folderReference = (String) input.readObject();
		log = (byte[]) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setTimestamp(EXECUTION_START_TIME, executionStartTime);
		output.setBoolean(IN_PROGRESS, inProgress);
		output.setString(SITE_REFERENCE, siteReference);
		output.setString(VAULT_REFERENCE, vaultReference);
		output.setString(FOLDER_REFERENCE, folderReference);
		output.setBytes(LOG, log);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		executionStartTime = input.getTimestamp(EXECUTION_START_TIME);
		inProgress = input.getBoolean(IN_PROGRESS);
		siteReference = input.getString(SITE_REFERENCE);
		vaultReference = input.getString(VAULT_REFERENCE);
		folderReference = input.getString(FOLDER_REFERENCE);
		log = input.getBytes(LOG);
	}
}
