package wt.access.agreement;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import wt.access.IdentityAccessControlled;
import wt.enterprise.RevisionControlled;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.folder.history.Movable;
import wt.iba.value.AttributeContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.util.WTPropertyVetoException;

public abstract class _AuthorizationAgreement extends RevisionControlled implements Typed, WTContained, IdentityAccessControlled, Movable, AuthorizationAgreementTypeInterface, Externalizable {

	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.access.agreement.agreementResource";
	static final String CLASSNAME = AuthorizationAgreement.class.getName();

	public static final String DESCRIPTION = "description";
	public static final String START_DATE = "startDate";
	public static final String END_DATE = "endDate";
	public static final String PENDING_EXPIRATION_INTERVAL = "pendingExpirationInterval";
	public static final String AUTHORIZATION_LIFECYCLE_STATES = "authorizationLifecycleStates";
	public static final String AUTHORIZED_RELATED_CHANGE_TYPES = "authorizedRelatedChangeTypes";
	public static final String SECURITY_LABEL_FILTER = "securityLabelFilter";
	public static final String DOCUMENT_REFERENCE = "documentReference";
	public static final String TYPE_DEFINITION_REFERENCE = "typeDefinitionReference";
	public static final String TYPE_INFO_AUTHORIZATION_AGREEMENT = "typeInfoAuthorizationAgreement";

	String description;
	Timestamp startDate;
	Timestamp endDate;
	int pendingExpirationInterval = 0;
	Serializable authorizationLifecycleStates;
	ArrayList<String> authorizedRelatedChangeTypes;
	SecurityLabelFilter securityLabelFilter;
	ObjectReference documentReference;
	WTContainerRef containerReference;
	TypeDefinitionReference typeDefinitionReference;
	AuthorizationAgreementTypeInfo typeInfoAuthorizationAgreement;
	AttributeContainer theAttributeContainer;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) throws WTPropertyVetoException {
		this.description = description;
	}

	public Timestamp getStartDate() {
		return startDate;
	}

	public void setStartDate(Timestamp startDate) throws WTPropertyVetoException {
		this.startDate = startDate;
	}

	public Timestamp getEndDate() {
		return endDate;
	}

	public void setEndDate(Timestamp endDate) throws WTPropertyVetoException {
		this.endDate = endDate;
	}

	public int getPendingExpirationInterval() {
		return pendingExpirationInterval;
	}

	public void setPendingExpirationInterval(int pendingExpirationInterval) throws WTPropertyVetoException {
		this.pendingExpirationInterval = pendingExpirationInterval;
	}

	public ArrayList<String> getAuthorizedRelatedChangeTypes() {
		return authorizedRelatedChangeTypes;
	}

	public ObjectReference getDocumentReference() {
		return documentReference;
	}

	public void setDocumentReference(ObjectReference documentReference) throws WTPropertyVetoException {
		this.documentReference = documentReference;
	}

	public WTContainerRef getContainerReference() {
		return containerReference;
	}

	public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
		this.containerReference = containerReference;
	}

	public WTContainer getContainer() {
		return containerReference == null ? null : (WTContainer) containerReference.getObject();
	}

	public String getContainerName() {
		return containerReference == null ? null : containerReference.getName();
	}

	public TypeDefinitionReference getTypeDefinitionReference() {
		return typeDefinitionReference;
	}

	public void setTypeDefinitionReference(TypeDefinitionReference typeDefinitionReference) throws WTPropertyVetoException {
		this.typeDefinitionReference = typeDefinitionReference;
	}

	public AuthorizationAgreementTypeInfo getTypeInfoAuthorizationAgreement() {
		return typeInfoAuthorizationAgreement;
	}

	public void setTypeInfoAuthorizationAgreement(AuthorizationAgreementTypeInfo typeInfoAuthorizationAgreement) throws WTPropertyVetoException {
		this.typeInfoAuthorizationAgreement = typeInfoAuthorizationAgreement;
	}

	public AttributeContainer getAttributeContainer() {
		return theAttributeContainer;
	}

	public void setAttributeContainer(AttributeContainer attributeContainer) {
		theAttributeContainer = attributeContainer;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = 8587868145204027206L;

	protected void super_writeExternal_AuthorizationAgreement(ObjectOutput output) throws IOException {
		super.writeExternal(output);
	}

	protected void super_readExternal_AuthorizationAgreement(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		readVersion((AuthorizationAgreement) this, input, version, false, false);
	}

	@SuppressWarnings("unchecked")
	boolean readVersion8587868145204027206L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
		if (!superDone)
			super.readExternal(input);
		authorizationLifecycleStates = (Serializable) input.readObject();
		authorizedRelatedChangeTypes = (ArrayList<String>) input.readObject();
		containerReference = (WTContainerRef) input.readObject();
		description = (String) input.readObject();
		documentReference = (ObjectReference) input.readObject();
		endDate = (Timestamp) input.readObject();
		pendingExpirationInterval = input.readInt();
		securityLabelFilter = (SecurityLabelFilter) input.readObject();
		startDate = (Timestamp) input.readObject();
		typeDefinitionReference = (TypeDefinitionReference) input.readObject();
		typeInfoAuthorizationAgreement = (AuthorizationAgreementTypeInfo) input.readObject();
		if (!(input instanceof PDSObjectInput))
			theAttributeContainer = (AttributeContainer) input.readObject();
		return true;
	}

	protected boolean readVersion(AuthorizationAgreement thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
		boolean success;
		if (version == EXTERNALIZATION_VERSION_UID)
			return readVersion8587868145204027206L(input, version, superDone);
		else if (version == 9105782560890453755L)
			success = thisObject.readVersion9105782560890453755L(input, version, superDone);
		else if (version == 6049615454066909731L)
			success = thisObject.readVersion6049615454066909731L(input, version, superDone);
		else
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		if (input instanceof PDSObjectInput)
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return success;
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setSmallObject(AUTHORIZATION_LIFECYCLE_STATES, authorizationLifecycleStates);
		output.setSmallObject(AUTHORIZED_RELATED_CHANGE_TYPES, authorizedRelatedChangeTypes);
		output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
		output.setString(DESCRIPTION, description);
		output.writeObject(DOCUMENT_REFERENCE, documentReference, ObjectReference.class, true);
		output.setTimestamp(END_DATE, endDate);
		output.setInt(PENDING_EXPIRATION_INTERVAL, pendingExpirationInterval);
		output.setInlineObject(SECURITY_LABEL_FILTER, "blob$" + SECURITY_LABEL_FILTER, securityLabelFilter);
		output.setTimestamp(START_DATE, startDate);
		output.writeObject(TYPE_DEFINITION_REFERENCE, typeDefinitionReference, TypeDefinitionReference.class, true);
		output.writeObject(TYPE_INFO_AUTHORIZATION_AGREEMENT, typeInfoAuthorizationAgreement, AuthorizationAgreementTypeInfo.class, true);
	}

	@SuppressWarnings("unchecked")
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		authorizationLifecycleStates = (Serializable) input.getSmallObject(AUTHORIZATION_LIFECYCLE_STATES);
		authorizedRelatedChangeTypes = (ArrayList<String>) input.getSmallObject(AUTHORIZED_RELATED_CHANGE_TYPES);
		containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
		description = input.getString(DESCRIPTION);
		documentReference = (ObjectReference) input.readObject(DOCUMENT_REFERENCE, documentReference, ObjectReference.class, true);
		endDate = input.getTimestamp(END_DATE);
		pendingExpirationInterval = input.getInt(PENDING_EXPIRATION_INTERVAL);
		securityLabelFilter = (SecurityLabelFilter) input.getInlineObject(SECURITY_LABEL_FILTER, "blob$" + SECURITY_LABEL_FILTER);
		startDate = input.getTimestamp(START_DATE);
		typeDefinitionReference = (TypeDefinitionReference) input.readObject(TYPE_DEFINITION_REFERENCE, typeDefinitionReference, TypeDefinitionReference.class, true);
		typeInfoAuthorizationAgreement = (AuthorizationAgreementTypeInfo) input.readObject(TYPE_INFO_AUTHORIZATION_AGREEMENT, typeInfoAuthorizationAgreement, AuthorizationAgreementTypeInfo.class, true);
	}
}
