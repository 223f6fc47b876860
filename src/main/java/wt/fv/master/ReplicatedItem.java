package wt.fv.master;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fv.StoredItem;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ReplicatedItem extends StoredItem {

	static final long serialVersionUID = 1;

	static final String CLASSNAME = ReplicatedItem.class.getName();

	public static final String LAST_ACCESSED_TIME_IN_MILLI = "lastAccessedTimeInMilli";
	public static final String REPLICATION = "replication";

	Long lastAccessedTimeInMilli;
	ReplicationStatus replication;

	public static ReplicatedItem newReplicatedItem() throws WTException {
		ReplicatedItem instance = new ReplicatedItem();
		instance.initialize();
		return instance;
	}

	public Long getLastAccessedTimeInMilli() {
		return lastAccessedTimeInMilli;
	}

	public void setLastAccessedTimeInMilli(Long lastAccessedTimeInMilli) {
		this.lastAccessedTimeInMilli = lastAccessedTimeInMilli;
	}

	public ReplicationStatus getReplication() {
		return replication;
	}

	public void setReplication(ReplicationStatus replication) throws WTPropertyVetoException {
		this.replication = replication;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(lastAccessedTimeInMilli);
		output.writeObject(replication);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		lastAccessedTimeInMilli = (Long) input.readObject();
		replication = (ReplicationStatus) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setLongObject(LAST_ACCESSED_TIME_IN_MILLI, lastAccessedTimeInMilli);
		output.setString(REPLICATION, replication == null ? null : replication.toString());
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		lastAccessedTimeInMilli = input.getLongObject(LAST_ACCESSED_TIME_IN_MILLI);
		String replicationValue = input.getString(REPLICATION);
		replication = replicationValue == null ? null : ReplicationStatus.toReplicationStatus(replicationValue);
	}
}
