/*
 * Holds the organization and container references of a change notice master. Changes to either are
 * vetoed while IdentityHelper reports the object not changeable, and null values are rejected.
 * Convenience getters derive the organization identifier, coding system, organization name and
 * container name from these links, and return null when a link is missing. Persistence follows the
 * same scheme as the iteration class: on streams, a version long, then the superclass data, then
 * the two references; on the PDS store, named columns. readVersion accepts only the current tag.
 */
package wt.change2;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.IdentityHelper;
import wt.fc.UniquelyIdentified;
import wt.fc.fcResource;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainedIdentified;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.org.OrganizationOwnedMaster;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.Mastered;

public abstract class _WTChangeOrder2Master extends ChangeOrder2Master implements UniquelyIdentified, OrganizationOwnedMaster, WTContained, WTContainedIdentified, Mastered, Federatable, Externalizable {

	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.change2.change2Resource";
	static final String CLASSNAME = WTChangeOrder2Master.class.getName() ;

	public WTPrincipalReference getOrganizationReference() {
		return organizationReference;
	}

	public void setOrganizationReference(WTPrincipalReference organizationReference) throws WTPropertyVetoException {
		organizationReferenceValidate(organizationReference);
		this.organizationReference = organizationReference;
	}
	/**
	 * The changeability check runs first, so a locked identity is reported even when the new value
	 * is also null.
	 */
	void organizationReferenceValidate(WTPrincipalReference organizationReference) throws WTPropertyVetoException {
		if (!IdentityHelper.isChangeable(this)) {
			throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE,  new Object[] {new PropertyDisplayName(CLASSNAME, "organizationReference")} , new PropertyChangeEvent(this, "organizationReference", this.organizationReference, organizationReference) );
		}
		if (organizationReference == null){
			throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE,  new Object[] {new PropertyDisplayName(CLASSNAME, "organizationReference")} , new PropertyChangeEvent(this, "organizationReference", this.organizationReference, organizationReference) );
		}
	}
	WTPrincipalReference organizationReference;

	/**
	 * The unique identifier within the coding system of the organization to which this entity belongs.
	 */
	public String getOrganizationUniqueIdentifier() {
		// A NullPointerException anywhere along the organization-to-identifier chain is turned
		// into a null result.
		try {
			return getOrganization().getOrganizationIdentifier().getUniqueIdentifier();
		} catch(NullPointerException nullPointerException) {
    	    return null;
    	}
	}

	/**
	 * The coding system of the organization to which this entity belongs.
	 */
	public String getOrganizationCodingSystem() {
		// Same chain and null handling as getOrganizationUniqueIdentifier, but returning the
		// coding system.
		try {
			return getOrganization().getOrganizationIdentifier().getCodingSystem();
		} catch(NullPointerException nullPointerException) {
    	    return null;
    	}
	}

	/**
	 * The name of the organization to which this entity belongs.
	 */
	public String getOrganizationName() {
		// The name is read from the principal reference itself, so the organization object is not
		// resolved here.
		try {
			return getOrganizationReference().getName();
		} catch(NullPointerException nullPointerException) {
    	    return null;
    	}
	}

	/**
	 * The name of the container to which this entity belongs, taken from the container reference.
	 */

	public String getContainerName() {
		// A null container reference produces null through the caught NullPointerException.
		try {
			return getContainerReference().getName();
		} catch(NullPointerException nullPointerException) {
    	    return null;
    	}
	}

	/**
	 * Container to which this entity belongs, resolved through the container reference.
	 **/
	public WTContainer getContainer(){
		// A null reference yields null without resolving; otherwise the referenced object is
		// fetched and cast to WTContainer.
		return containerReference != null ? (WTContainer) containerReference.getObject() : null;
	}

	/**
	 * Reference to this entity's container.
	 **/
	public WTContainerRef getContainerReference() {
		return containerReference;
	}

	/**
	 * A null container passes a null reference, which containerReferenceValidate rejects as a
	 * missing required attribute. A container is therefore effectively mandatory.
	 */
	public void setContainer(WTContainer container) throws WTPropertyVetoException, WTException {
		setContainerReference( container == null?null:WTContainerRef.newWTContainerRef(container));
	}

	/** @see #getContainerReference */
	public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
		containerReferenceValidate(containerReference);
		this.containerReference = containerReference;
	}

	/**
	 * The checks run in order: identity changeability, presence (a null reference or one with no
	 * referenced class), and type. For example, a reference whose referenced class is not
	 * assignable to WTContainer gets WRONG_TYPE.
	 */
	void containerReferenceValidate(WTContainerRef containerReference) throws WTPropertyVetoException {
		if (!IdentityHelper.isChangeable(this)) {
			throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE,  new Object[] {new PropertyDisplayName(CLASSNAME, "containerReference")} , new PropertyChangeEvent(this, "containerReference", this.containerReference, containerReference) );
		}
		if (containerReference == null || containerReference.getReferencedClass() == null){
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE,  new Object[] {new PropertyDisplayName(CLASSNAME, "containerReference")} , new PropertyChangeEvent(this, "containerReference", this.containerReference, containerReference) );
		}
		// The repeated non-null tests mean only references that passed the presence check reach
		// the type check.
		if (containerReference != null && containerReference.getReferencedClass() != null && !(WTContainer.class.isAssignableFrom(containerReference.getReferencedClass()))){
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE,  new Object[] {new PropertyDisplayName(CLASSNAME, "containerReference"), "WTContainerRef"} , new PropertyChangeEvent(this, "containerReference", this.containerReference, containerReference) );
		}
	}
	/**
	 * The persistent reference to the container in which this object resides.
	 **/
	WTContainerRef containerReference;

	/**
	 * This is the only tag readVersion accepts; writeExternal emits it first.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 5918169968768332494L;


	public _WTChangeOrder2Master () {
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * Falls back to WTStringUtilities.tail of the conceptual class name on '.' when introspection
	 * fails.
	 */
	public String getType() {
		try {
			return getClassInfo().getDisplayName();
		} catch (WTIntrospectionException e) {
    	    return WTStringUtilities.tail(getConceptualClassname(),'.');
    	}
	}

	/**
	 * The stream order is: version long, superclass data, containerReference,
	 * organizationReference. readVersion5918169968768332494L reads them back in this order.
	 */
	public void writeExternal(ObjectOutput output) throws IOException {
		 output.writeLong( EXTERNALIZATION_VERSION_UID );
		 super.writeExternal(output);
		 // Write out data members of this class.
		 output.writeObject(containerReference);
		 output.writeObject(organizationReference);
	}
	/**
	 * Lets callers run only the superclass writer, without this class's version long and
	 * references.
	 */
	protected void super_writeExternal_WTChangeOrder2Master(ObjectOutput output ) throws IOException {
		super.writeExternal(output);
	}
	/**
	 * Both over-read flags are false, so the superclass part is read after the version long.
	 */
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long readSerialVersionUID = input.readLong();
		readVersion((WTChangeOrder2Master)this, input, readSerialVersionUID,false, false);
	}
	protected void super_readExternal_WTChangeOrder2Master(ObjectInput input ) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	/**
	 * The two references are written as named store objects after the superclass columns.
	 */
	public void writeExternal( PersistentStoreIfc store )
	   throws SQLException, DatastoreException
	{
		super.writeExternal( store );
		 // Write out data members of this class.
		 store.writeObject("containerReference", containerReference, WTContainerRef.class, true);
		 store.writeObject("organizationReference", organizationReference, WTPrincipalReference.class, true);
	}

	/**
	 * Reads the two references from the columns written by the store writer, passing the current
	 * field values to readObject.
	 */
	public void readExternal( PersistentRetrieveIfc store )
	   throws SQLException, DatastoreException
	{
		super.readExternal( store );
		 // Read in data members of this class.
		 containerReference = (WTContainerRef) store.readObject("containerReference", containerReference, WTContainerRef.class, true);
		 organizationReference = (WTPrincipalReference) store.readObject("organizationReference", organizationReference, WTPrincipalReference.class, true);
	}
	/**
	 * When overRead is true, the superclass part is taken as already consumed and is skipped. The
	 * method returns true once both references are read.
	 */
	boolean readVersion5918169968768332494L(ObjectInput input, long readSerialVersionUID, boolean overRead) throws IOException, ClassNotFoundException {
		// read the superclass version
		if(!overRead)
			super.readExternal(input);
		containerReference = (WTContainerRef)input.readObject();
		organizationReference = (WTPrincipalReference)input.readObject();
		return true;
	}

	/**
	 * Only the current tag is read. Any other goes to readOldVersion, and if that returns, a PDS
	 * input also requests a rewrite of the stored object through EvolvableHelper.
	 */
	protected boolean readVersion(WTChangeOrder2Master thisObject, ObjectInput input, long readSerialVersionUID, boolean overRead, boolean overReadSuper) throws IOException, ClassNotFoundException {
		int readcount=1;
		// switch on the readSerialVersionUID
		// call the corresponding read method for that version
		if (readSerialVersionUID ==  EXTERNALIZATION_VERSION_UID ) {
			return this.readVersion5918169968768332494L(input, readSerialVersionUID, overReadSuper);
	   	}
		boolean success = readOldVersion(input, readSerialVersionUID, overRead, overReadSuper);
		if (input instanceof PDSObjectInput) {
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return success;
	}
	/**
	 * Runs the superclass version dispatch and returns its success flag.
	 */
	protected boolean super_readVersion_WTChangeOrder2Master(_WTChangeOrder2Master thisObject, ObjectInput input, long readSerialVersionUID, boolean overRead, boolean overReadSuper) throws IOException, ClassNotFoundException {
		return super.readVersion(thisObject, input, readSerialVersionUID, overRead, overReadSuper );
	}
	/**
	 * Always throws, and the message names both the stream tag and the local tag.
	 */
	boolean readOldVersion(ObjectInput input, long readSerialVersionUID, boolean overRead, boolean overReadSuper) throws IOException, ClassNotFoundException {
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}
