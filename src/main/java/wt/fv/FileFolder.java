package wt.fv;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.admin.AdminDomainRef;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.pds.StatementSpec;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class FileFolder extends WTObject {

	static final long serialVersionUID = 1;

	static final String CLASSNAME = FileFolder.class.getName();

	public static final String NAME = "name";
	public static final String VAULT_REFERENCE = "vaultReference";
	public static final String ENABLED = "enabled";
	public static final String READ_ONLY = "readOnly";
	public static final String SEQ_NUMBER = "seqNumber";
	public static final String DOMAIN_REF = "domainRef";
	public static final String CAPACITY = "capacity";
	public static final String THRESHOLD = "threshold";
	public static final String ROOT_FOLDER_REFERENCE = "rootFolderReference";

	String name;
	ObjectReference vaultReference;
	boolean enabled;
	boolean readOnly;
	int seqNumber;
	AdminDomainRef domainRef;
	long capacity;
	long threshold;
	ObjectReference rootFolderReference;

	public static FileFolder newFileFolder() throws WTException {
		FileFolder instance = new FileFolder();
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

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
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

	public long getCapacity() {
		return capacity;
	}

	public void setCapacity(long capacity) {
		this.capacity = capacity;
	}

	public long getThreshold() {
		return threshold;
	}

	public void setThreshold(long threshold) {
		this.threshold = threshold;
	}

	public ObjectReference getRootFolderReference() {
		return rootFolderReference;
	}

	public void setRootFolderReference(ObjectReference rootFolderReference) throws WTPropertyVetoException {
		this.rootFolderReference = rootFolderReference;
	}

	public Vault getVault() {
		return vaultReference == null ? null : (Vault) vaultReference.getObject();
	}
	public RootFolder getRootFolder() {
		return rootFolderReference == null ? null : (RootFolder) rootFolderReference.getObject();
	}

	public void setRootFolder(RootFolder rootFolder) throws WTPropertyVetoException {
		ObjectReference ref = null;
		if (rootFolder != null) {
			ref = new ObjectReference();
			ref.setObject(rootFolder);
		}
		setRootFolderReference(ref);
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
		output.writeLong(capacity);
		output.writeLong(threshold);
		output.writeObject(rootFolderReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		name = (String) input.readObject();
		vaultReference = (ObjectReference) input.readObject();
		enabled = input.readBoolean();
		readOnly = input.readBoolean();
		seqNumber = input.readInt();
		domainRef = (AdminDomainRef) input.readObject();
		capacity = input.readLong();
		threshold = input.readLong();
		rootFolderReference = (ObjectReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(NAME, name);
		output.writeObject(VAULT_REFERENCE, vaultReference, ObjectReference.class, true);
		output.setBoolean(ENABLED, enabled);
		output.setBoolean(READ_ONLY, readOnly);
		output.setInt(SEQ_NUMBER, seqNumber);
		output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
		output.setLong(CAPACITY, capacity);
		output.setLong(THRESHOLD, threshold);
		output.writeObject(ROOT_FOLDER_REFERENCE, rootFolderReference, ObjectReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		name = input.getString(NAME);
		vaultReference = (ObjectReference) input.readObject(VAULT_REFERENCE, vaultReference, ObjectReference.class, true);
		enabled = input.getBoolean(ENABLED);
		readOnly = input.getBoolean(READ_ONLY);
		seqNumber = input.getInt(SEQ_NUMBER);
		domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
		capacity = input.getLong(CAPACITY);
		threshold = input.getLong(THRESHOLD);
		rootFolderReference = (ObjectReference) input.readObject(ROOT_FOLDER_REFERENCE, rootFolderReference, ObjectReference.class, true);
	}

	public void purge() throws WTException {
		deleteReferencing(StoredItem.class, StoredItem.FOLDER_REFERENCE, this);
	}

	public void delete() throws WTException {
		deleteAll(PersistenceHelper.manager.navigate(this, FvMount.HOST_ROLE, FvMount.class, false));
	}

	static void deleteReferencing(Class referencingClass, String referenceAttribute, Persistable target) throws WTException {
		QuerySpec qs = new QuerySpec(referencingClass);
		qs.appendWhere(new SearchCondition(referencingClass, referenceAttribute + ".key.id", SearchCondition.EQUAL,
				PersistenceHelper.getObjectIdentifier(target).getId()), new int[] { 0 });
		deleteAll(PersistenceHelper.manager.find((StatementSpec) qs));
	}

	static void deleteAll(QueryResult result) throws WTException {
		WTHashSet objects = new WTHashSet();
		while (result.hasMoreElements())
			objects.add((Persistable) result.nextElement());
		if (!objects.isEmpty())
			PersistenceHelper.manager.delete(objects);
	}
}
