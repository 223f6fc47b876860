package wt.viewmarkup;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Vector;

import wt.access.AclEntrySet;
import wt.access.AdHocControlled;
import wt.admin.AdminDomainRef;
import wt.admin.DomainAdministered;
import wt.content.ContentHolder;
import wt.content.HttpContentOperation;
import wt.fc.EvolvableHelper;
import wt.fc.WTObject;
import wt.locks.Lock;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.ufid.Federatable;
import wt.ufid.FederatableInfo;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

public abstract class _WTMarkUp extends WTObject implements MarkUp, Federatable, DomainAdministered, AdHocControlled, Ownable, ContentHolder, Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = WTMarkUp.class.getName();

	public static final String NAME = "name";
	public static final String DESCRIPTION = "description";
	public static final String ADDITIONAL_INFO = "additionalInfo";
	public static final String MARK_UP_TYPE = "markUpType";
	public static final String ALLOW_COPY_FORWARD = "allowCopyForward";

	String name;
	String description;
	String additionalInfo;
	MarkUpType markUpType;
	boolean allowCopyForward;
	AdminDomainRef domainRef;
	boolean inheritedDomain;
	FederatableInfo federatableInfo;
	AclEntrySet entrySet;
	Ownership ownership;
	boolean hasContents;
	Vector contentVector;
	Vector httpVector;
	HttpContentOperation operation;
	Lock lock;

	public String getName() {
		return name;
	}

	public void setName(String name) throws WTPropertyVetoException {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) throws WTPropertyVetoException {
		this.description = description;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(String additionalInfo) throws WTPropertyVetoException {
		this.additionalInfo = additionalInfo;
	}

	public MarkUpType getMarkUpType() {
		return markUpType;
	}

	public void setMarkUpType(MarkUpType markUpType) throws WTPropertyVetoException {
		this.markUpType = markUpType;
	}

	public boolean isAllowCopyForward() {
		return allowCopyForward;
	}

	public void setAllowCopyForward(boolean allowCopyForward) throws WTPropertyVetoException {
		this.allowCopyForward = allowCopyForward;
	}

	public Lock getLock() {
		return lock;
	}

	public void setLock(Lock lock) throws WTPropertyVetoException {
		this.lock = lock;
	}

	public WTPrincipalReference getLocker() {
		return lock == null ? null : lock.getLocker();
	}

	public AdminDomainRef getDomainRef() {
		return domainRef;
	}

	public void setDomainRef(AdminDomainRef domainRef) throws WTPropertyVetoException {
		this.domainRef = domainRef;
	}

	public boolean isInheritedDomain() {
		return inheritedDomain;
	}

	public void setInheritedDomain(boolean inheritedDomain) throws WTPropertyVetoException {
		this.inheritedDomain = inheritedDomain;
	}

	public FederatableInfo getFederatableInfo() {
		return federatableInfo;
	}

	public void setFederatableInfo(FederatableInfo federatableInfo) throws WTPropertyVetoException {
		this.federatableInfo = federatableInfo;
	}

	public AclEntrySet getEntrySet() {
		return entrySet;
	}

	public void setEntrySet(AclEntrySet entrySet) {
		this.entrySet = entrySet;
	}

	public Ownership getOwnership() {
		return ownership;
	}

	public void setOwnership(Ownership ownership) {
		this.ownership = ownership;
	}

	public boolean isHasContents() {
		return hasContents;
	}

	public void setHasContents(boolean hasContents) throws WTPropertyVetoException {
		this.hasContents = hasContents;
	}

	public Vector getContentVector() {
		return contentVector;
	}

	public void setContentVector(Vector contentVector) throws WTPropertyVetoException {
		this.contentVector = contentVector;
	}

	public Vector getHttpVector() {
		return httpVector;
	}

	public void setHttpVector(Vector httpVector) throws WTPropertyVetoException {
		this.httpVector = httpVector;
	}

	public HttpContentOperation getOperation() {
		return operation;
	}

	public void setOperation(HttpContentOperation operation) throws WTPropertyVetoException {
		this.operation = operation;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = -3925471031856650417L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(additionalInfo);
		output.writeBoolean(allowCopyForward);
		output.writeObject(description);
		output.writeObject(domainRef);
		output.writeObject(entrySet);
		output.writeObject(federatableInfo);
		output.writeBoolean(hasContents);
		output.writeBoolean(inheritedDomain);
		output.writeObject(lock);
		output.writeObject(markUpType == null ? (String) null : markUpType.getStringValue());
		output.writeObject(name);
		output.writeObject(operation);
		output.writeObject(ownership);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		readVersion((WTMarkUp) this, input, version, false, false);
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString("additionalInfo", additionalInfo);
		output.setBoolean("allowCopyForward", allowCopyForward);
		output.setString("description", description);
		output.writeObject("domainRef", domainRef, AdminDomainRef.class, true);
		output.setInlineObject("entrySet", "blob$entrySet", entrySet);
		output.setBoolean("hasContents", hasContents);
		output.setBoolean("inheritedDomain", inheritedDomain);
		output.writeObject("lock", lock, Lock.class, true);
		output.setString("markUpType", markUpType == null ? (String) null : markUpType.toString());
		output.setString("name", name);
		output.writeObject("ownership", ownership, Ownership.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		additionalInfo = input.getString("additionalInfo");
		allowCopyForward = input.getBoolean("allowCopyForward");
		description = input.getString("description");
		domainRef = (AdminDomainRef) input.readObject("domainRef", domainRef, AdminDomainRef.class, true);
		entrySet = (AclEntrySet) input.getInlineObject("entrySet", "blob$entrySet");
		hasContents = input.getBoolean("hasContents");
		inheritedDomain = input.getBoolean("inheritedDomain");
		lock = (Lock) input.readObject("lock", lock, Lock.class, true);
		String markUpTypeValue = input.getString("markUpType");
		try {
			markUpType = markUpTypeValue == null ? null : MarkUpType.toMarkUpType(markUpTypeValue);
		}
		catch (WTInvalidParameterException e) {
			throw new DatastoreException(e);
		}
		name = input.getString("name");
		ownership = (Ownership) input.readObject("ownership", ownership, Ownership.class, true);
	}

	boolean readVersion_3925471031856650417L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
		if (!superDone)
			super.readExternal(input);
		additionalInfo = (String) input.readObject();
		allowCopyForward = input.readBoolean();
		description = (String) input.readObject();
		domainRef = (AdminDomainRef) input.readObject();
		entrySet = (AclEntrySet) input.readObject();
		federatableInfo = (FederatableInfo) input.readObject();
		hasContents = input.readBoolean();
		inheritedDomain = input.readBoolean();
		lock = (Lock) input.readObject();
		String markUpTypeValue = (String) input.readObject();
		try {
			markUpType = markUpTypeValue == null ? null : MarkUpType.toMarkUpType(markUpTypeValue);
		}
		catch (WTInvalidParameterException e) {
			throw new InvalidClassException(CLASSNAME, e.getLocalizedMessage());
		}
		name = (String) input.readObject();
		operation = (HttpContentOperation) input.readObject();
		ownership = (Ownership) input.readObject();
		return true;
	}

	protected boolean readVersion(WTMarkUp thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
		if (version == EXTERNALIZATION_VERSION_UID)
			return readVersion_3925471031856650417L(input, version, superDone);
		boolean success = readOldVersion(input, version, passThrough, superDone);
		if (input instanceof PDSObjectInput)
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return success;
	}

	boolean readOldVersion(ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
				+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}
