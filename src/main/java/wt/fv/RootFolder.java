package wt.fv;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.admin.AdminDomainRef;
import wt.fc.PersistenceHelper;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class RootFolder extends WTObject {

	static final long serialVersionUID = 1;

	static final String CLASSNAME = RootFolder.class.getName();

	public static final String NAME = "name";
	public static final String VAULT_REFERENCE = "vaultReference";
	public static final String ENABLED = "enabled";
	public static final String READ_ONLY = "readOnly";
	public static final String SEQ_NUMBER = "seqNumber";
	public static final String DOMAIN_REF = "domainRef";

	String name;
	ObjectReference vaultReference;
	boolean enabled;
	boolean readOnly;
	int seqNumber;
	AdminDomainRef domainRef;

	public static RootFolder newRootFolder() throws WTException {
		RootFolder instance = new RootFolder();
		instance.initialize();
		return instance;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) throws WTPropertyVetoException {
		this.name = name;
	}

	public ObjectReference getVaultReference() {
		return vaultReference;
	}

	public void setVaultReference(ObjectReference vaultReference) throws WTPropertyVetoException {
		this.vaultReference = vaultReference;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) throws WTPropertyVetoException {
		this.enabled = enabled;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) throws WTPropertyVetoException {
		this.readOnly = readOnly;
	}

	public int getSeqNumber() {
		return seqNumber;
	}

	public void setSeqNumber(int seqNumber) {
		this.seqNumber = seqNumber;
	}

	public AdminDomainRef getDomainRef() {
		return domainRef;
	}

	public void setDomainRef(AdminDomainRef domainRef) {
		this.domainRef = domainRef;
	}

	public Vault getVault() {
		return vaultReference == null ? null : (Vault) vaultReference.getObject();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(name);
		output.writeObject(vaultReference);
		output.writeBoolean(enabled);
		output.writeBoolean(readOnly);
		output.writeInt(seqNumber);
		output.writeObject(domainRef);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		name = (String) input.readObject();
		vaultReference = (ObjectReference) input.readObject();
		enabled = input.readBoolean();
		readOnly = input.readBoolean();
		seqNumber = input.readInt();
		domainRef = (AdminDomainRef) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(NAME, name);
		output.writeObject(VAULT_REFERENCE, vaultReference, ObjectReference.class, true);
		output.setBoolean(ENABLED, enabled);
		output.setBoolean(READ_ONLY, readOnly);
		output.setInt(SEQ_NUMBER, seqNumber);
		output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		name = input.getString(NAME);
		vaultReference = (ObjectReference) input.readObject(VAULT_REFERENCE, vaultReference, ObjectReference.class, true);
		enabled = input.getBoolean(ENABLED);
		readOnly = input.getBoolean(READ_ONLY);
		seqNumber = input.getInt(SEQ_NUMBER);
		domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
	}

	public void delete() throws WTException {
		FileFolder.deleteAll(PersistenceHelper.manager.navigate(this, RootMount.HOST_ROLE, RootMount.class, false));
	}
}
