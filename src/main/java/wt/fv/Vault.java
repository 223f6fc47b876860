package wt.fv;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.admin.AdminDomainRef;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.pds.StatementSpec;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.intersvrcom.Site;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class Vault extends WTObject {

	static final long serialVersionUID = 1;

	static final String CLASSNAME = Vault.class.getName();

	public static final String NAME = "name";
	public static final String SITE_REFERENCE = "siteReference";
	public static final String ENABLED = "enabled";
	public static final String READ_ONLY = "readOnly";
	public static final String AUTO_FOLDER_CREATE = "autoFolderCreate";
	public static final String FOR_CACHED_ITEMS = "forCachedItems";
	public static final String DEFAULT_TARGET_FOR_SYSTEM_OBJECTS = "defaultTargetForSystemObjects";
	public static final String INCLUDE_FOR_AUTO_CLEANUP = "includeForAutoCleanup";
	public static final String DOMAIN_REF = "domainRef";
	public static final String CONTAINER_REFERENCE = "containerReference";

	String name;
	ObjectReference siteReference;
	boolean enabled;
	boolean readOnly;
	boolean autoFolderCreate;
	boolean forCachedItems;
	boolean defaultTargetForSystemObjects;
	boolean includeForAutoCleanup;
	AdminDomainRef domainRef;
	WTContainerRef containerReference;

	public static Vault newVault() throws WTException {
		Vault instance = new Vault();
		instance.initialize();
		return instance;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) throws WTPropertyVetoException {
		this.name = name;
	}

	public ObjectReference getSiteReference() {
		return siteReference;
	}

	public void setSiteReference(ObjectReference siteReference) throws WTPropertyVetoException {
		this.siteReference = siteReference;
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

	public boolean isAutoFolderCreate() {
		return autoFolderCreate;
	}

	public void setAutoFolderCreate(boolean autoFolderCreate) throws WTPropertyVetoException {
		this.autoFolderCreate = autoFolderCreate;
	}

	public boolean isForCachedItems() {
		return forCachedItems;
	}

	public void setForCachedItems(boolean forCachedItems) throws WTPropertyVetoException {
		this.forCachedItems = forCachedItems;
	}

	public boolean isDefaultTargetForSystemObjects() {
		return defaultTargetForSystemObjects;
	}

	public void setDefaultTargetForSystemObjects(boolean defaultTargetForSystemObjects) throws WTPropertyVetoException {
		this.defaultTargetForSystemObjects = defaultTargetForSystemObjects;
	}

	public boolean isIncludeForAutoCleanup() {
		return includeForAutoCleanup;
	}

	public void setIncludeForAutoCleanup(boolean includeForAutoCleanup) throws WTPropertyVetoException {
		this.includeForAutoCleanup = includeForAutoCleanup;
	}

	public AdminDomainRef getDomainRef() {
		return domainRef;
	}

	public void setDomainRef(AdminDomainRef domainRef) {
		this.domainRef = domainRef;
	}

	public WTContainerRef getContainerReference() {
		return containerReference;
	}

	public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
		this.containerReference = containerReference;
	}

	public Site getSite() {
		return siteReference == null ? null : (Site) siteReference.getObject();
	}

	public WTContainer getContainer() {
		return containerReference == null ? null : (WTContainer) containerReference.getObject();
	}

	public boolean isWriteEnabled() {
		return enabled && !readOnly;
	}

	public void setSite(Site site) throws WTPropertyVetoException {
		ObjectReference ref = null;
		if (site != null) {
			ref = new ObjectReference();
			ref.setObject(site);
		}
		setSiteReference(ref);
	}

	public StoredItem getNewStoredItemForMove() throws WTException {
		return FvItem.newFvItem();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(name);
		output.writeObject(siteReference);
		output.writeBoolean(enabled);
		output.writeBoolean(readOnly);
		output.writeBoolean(autoFolderCreate);
		output.writeBoolean(forCachedItems);
		output.writeBoolean(defaultTargetForSystemObjects);
		output.writeBoolean(includeForAutoCleanup);
		output.writeObject(domainRef);
		output.writeObject(containerReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		name = (String) input.readObject();
		siteReference = (ObjectReference) input.readObject();
		enabled = input.readBoolean();
		readOnly = input.readBoolean();
		autoFolderCreate = input.readBoolean();
		forCachedItems = input.readBoolean();
		defaultTargetForSystemObjects = input.readBoolean();
		includeForAutoCleanup = input.readBoolean();
		domainRef = (AdminDomainRef) input.readObject();
		containerReference = (WTContainerRef) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(NAME, name);
		output.writeObject(SITE_REFERENCE, siteReference, ObjectReference.class, true);
		output.setBoolean(ENABLED, enabled);
		output.setBoolean(READ_ONLY, readOnly);
		output.setBoolean(AUTO_FOLDER_CREATE, autoFolderCreate);
		output.setBoolean(FOR_CACHED_ITEMS, forCachedItems);
		output.setBoolean(DEFAULT_TARGET_FOR_SYSTEM_OBJECTS, defaultTargetForSystemObjects);
		output.setBoolean(INCLUDE_FOR_AUTO_CLEANUP, includeForAutoCleanup);
		output.writeObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
		output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		name = input.getString(NAME);
		siteReference = (ObjectReference) input.readObject(SITE_REFERENCE, siteReference, ObjectReference.class, true);
		enabled = input.getBoolean(ENABLED);
		readOnly = input.getBoolean(READ_ONLY);
		autoFolderCreate = input.getBoolean(AUTO_FOLDER_CREATE);
		forCachedItems = input.getBoolean(FOR_CACHED_ITEMS);
		defaultTargetForSystemObjects = input.getBoolean(DEFAULT_TARGET_FOR_SYSTEM_OBJECTS);
		includeForAutoCleanup = input.getBoolean(INCLUDE_FOR_AUTO_CLEANUP);
		domainRef = (AdminDomainRef) input.readObject(DOMAIN_REF, domainRef, AdminDomainRef.class, true);
		containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
	}

	public void purge() throws WTException {
		QuerySpec qs = new QuerySpec(FileFolder.class);
		qs.appendWhere(new SearchCondition(FileFolder.class, FileFolder.VAULT_REFERENCE + ".key.id", SearchCondition.EQUAL,
				PersistenceHelper.getObjectIdentifier(this).getId()), new int[] { 0 });
		QueryResult folders = PersistenceHelper.manager.find((StatementSpec) qs);
		while (folders.hasMoreElements())
			((FileFolder) folders.nextElement()).purge();
	}

	public void delete() throws WTException {
		FileFolder.deleteReferencing(FileFolder.class, FileFolder.VAULT_REFERENCE, this);
		FileFolder.deleteReferencing(RootFolder.class, RootFolder.VAULT_REFERENCE, this);
	}
}
