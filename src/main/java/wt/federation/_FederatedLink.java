package wt.federation;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectToObjectLink;
import wt.fc.Persistable;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _FederatedLink extends ObjectToObjectLink implements Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = FederatedLink.class.getName();

	public static final String LOCAL_ROLE = "local";
	public static final String REMOTE_ROLE = "remote";
	public static final String FTI = "fti";

	String fti;

	public String getFti() {
		return fti;
	}

	public void setFti(String fti) throws WTPropertyVetoException {
		this.fti = fti;
	}

	public Persistable getLocal() {
		return getRoleAObject();
	}

	public void setLocal(Persistable local) throws WTPropertyVetoException {
		setRoleAObject(local);
	}

	public Persistable getRemote() {
		return getRoleBObject();
	}

	public void setRemote(Persistable remote) throws WTPropertyVetoException {
		setRoleBObject(remote);
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = 3851062297705534119L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(fti);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
		fti = (String) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(FTI, fti);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		fti = input.getString(FTI);
	}
}
