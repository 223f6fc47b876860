/*
 * Holds a container reference and an owning-organization reference for a change investigation
 * master, checks each one before setting it, and carries both through two persistence paths. Each
 * setter first calls a package-private validate method, which throws WTPropertyVetoException
 * before the field changes, so a rejected value leaves the old one in place. For Java
 * externalization the stream starts with EXTERNALIZATION_VERSION_UID, then holds the superclass
 * data, then the container and organization references. readExternal reads the id and readVersion
 * picks the reader that matches it. The PersistentStoreIfc pair stores the same two references as
 * named columns after the superclass columns.
 */
package wt.change2;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.fc.fcResource;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/** 
 * Master of a change investigation, holding the container and owning organization
 * references shared by all its iterations.
 */
@SuppressWarnings("serial")
public abstract class _WTChangeInvestigationMaster extends wt.change2.ChangeInvestigationMaster
		implements wt.fc.UniquelyIdentified,wt.org.OrganizationOwnedMaster,wt.inf.container.WTContained,
			   wt.inf.container.WTContainedIdentified,wt.vc.Mastered, wt.ufid.Federatable ,Externalizable {
	// --------------------------------------------------------------------------
	//    Constants
	// --------------------------------------------------------------------------
	static final long serialVersionUID = 1;
	static final String RESOURCE				= "wt.change2.change2Resource";
	/**
	 * CLASSNAME comes from the concrete subclass WTChangeInvestigationMaster, so introspection
	 * lookups and veto messages name that class and not this abstract one.
	 */
	static final String CLASSNAME				= WTChangeInvestigationMaster.class.getName();


	// --------------------------------------------------------------------------
	//    Properties
	// --------------------------------------------------------------------------
	/** The organization that owns this object. **/
	WTPrincipalReference		organizationReference;
	/** The container of this object. **/
        WTContainerRef		containerReference;

	/**
	 * Tested in readVersion. Changing it without adding a branch for the old value there makes
	 * every stream written with the old value fail with InvalidClassException.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 1585762266019236475L;

	// --------------------------------------------------------------------------
	//    Properties Methods
	// --------------------------------------------------------------------------
    /**
     * Gets the value of the organizationReference property.  
     *
     * @return This organization reference for this OrganizationOwned object.
     **/
	public WTPrincipalReference getOrganizationReference()
	{
		return organizationReference;
	}


	/**
     * Sets the value of the organizationReference property.  
     *
     * @param organizationReference 	This organization reference for this OrganizationOwned object.
     *
     * 
     * @exception wt.util.WTPropertyVetoException
     **/
	public void setOrganizationReference(WTPrincipalReference organizationReference )
			throws wt.util.WTPropertyVetoException
	{
		// Validation runs before the assignment, so a veto leaves the current reference untouched.
		organizationReferenceValidate( organizationReference );
		this.organizationReference = organizationReference;
	}


	/**
	 * Vetoes the change if this object's identity is not changeable or the reference is null.
	 **/
	void organizationReferenceValidate(WTPrincipalReference organizationReference) throws WTPropertyVetoException {
		// The identity check comes first: when the identity cannot change, even a valid non-null
		// reference is rejected with IDENTITY_NOT_CHANGEABLE.
		if (! wt.fc.IdentityHelper.isChangeable(this)) {
			// The event carries the current field value as the old value and the rejected argument
			// as the new value, so a handler of the veto sees both.
			throw new WTPropertyVetoException("wt.fc.fcResource",
					fcResource.IDENTITY_NOT_CHANGEABLE,
					new Object [] { new PropertyDisplayName(CLASSNAME, "organizationReference") },
					new PropertyChangeEvent(this, "organizationReference", this.organizationReference, organizationReference));
		}
		else if (organizationReference == null) {
			// This branch is reached only when the identity is changeable. A null reference is
			// then vetoed with NULL_VALUE, so this setter never stores null.
			throw new WTPropertyVetoException("wt.fc.fcResource",
					fcResource.NULL_VALUE,
					new Object [] { new PropertyDisplayName(CLASSNAME, "organizationReference") },
					new PropertyChangeEvent(this, "organizationReference", this.organizationReference, organizationReference));
		}
	}


	public String getOrganizationUniqueIdentifier()
	{
		try
		{
			// A NullPointerException anywhere in this chain, for example when getOrganization()
			// returns null, is caught and turned into a null result instead of being thrown.
			return this.getOrganization().getOrganizationIdentifier().getUniqueIdentifier();
		}
		catch (NullPointerException npe)
		{
			return null;
		}
	}


	public String getOrganizationCodingSystem()
	{
		try
		{
			return this.getOrganization().getOrganizationIdentifier().getCodingSystem();
		}
		catch (NullPointerException npe)
		{
			return null;
		}
	}


	public String getOrganizationName()
	{
		try
		{
			// Uses the same null-tolerant pattern: with no organization reference set, the result
			// is null and no exception is thrown.
			return getOrganizationReference().getName();
		}
		catch (NullPointerException npe)
		{
			return null;
		}
	}


		
	public String getContainerName()
	{
		try
		{
			// A missing container reference yields null in the same way.
			return this.getContainerReference().getName();
		}
		catch (NullPointerException npe)
		{
			return null;
		}
	}		


	public wt.inf.container.WTContainer getContainer()
	{
		// Resolves the reference through getObject and casts the result to WTContainer. With no
		// reference set it returns null.
		return containerReference == null ? null : (wt.inf.container.WTContainer)containerReference.getObject();
	}


	public wt.inf.container.WTContainerRef getContainerReference()
	{
		return containerReference;
	}

	public void setContainer(wt.inf.container.WTContainer container)
			throws wt.util.WTPropertyVetoException, wt.util.WTException {
		// A null container becomes a null reference. When the identity is changeable,
		// containerReferenceValidate vetoes that as a required attribute, so setContainer(null)
		// does not clear the field.
		setContainerReference(( container == null) ? null : WTContainerRef.newWTContainerRef(container));
	}


  public void setContainerReference(wt.inf.container.WTContainerRef containerReference)
			throws wt.util.WTPropertyVetoException {
		// Validates before assigning, in the same order as setOrganizationReference.
		containerReferenceValidate(containerReference);
		this.containerReference = containerReference;
	}


	/**
	 * Vetoes the change if this object's identity is not changeable, the reference or its
	 * referenced class is null, or the referenced class is not a container.
	 **/
	void containerReferenceValidate(wt.inf.container.WTContainerRef containerReference) throws WTPropertyVetoException {
		if (! wt.fc.IdentityHelper.isChangeable(this)) {
			throw new WTPropertyVetoException("wt.fc.fcResource",
					fcResource.IDENTITY_NOT_CHANGEABLE,
					new Object [] { new PropertyDisplayName(CLASSNAME, "containerReference") },
					new PropertyChangeEvent(this, "containerReference", this.containerReference, containerReference));
		}
		else if (containerReference == null || containerReference.getReferencedClass() == null) {
			// A null reference and a reference whose referenced class is null are both reported as
			// REQUIRED_ATTRIBUTE, not NULL_VALUE.
			throw new WTPropertyVetoException("wt.introspection.introspectionResource",
					introspectionResource.REQUIRED_ATTRIBUTE,
					new Object [] { new PropertyDisplayName(CLASSNAME, "containerReference") },
					new PropertyChangeEvent(this, "containerReference", this.containerReference, containerReference)
			);
		}
		// Execution gets here only with a non-null reference whose referenced class is known,
		// because the branches above throw otherwise. A reference to a class that is not a
		// WTContainer subtype is vetoed with WRONG_TYPE.
		if (containerReference != null) {
			Class propertyType = containerReference.getReferencedClass();
			if (propertyType == null || !WTContainer.class.isAssignableFrom(propertyType)) {
				throw new WTPropertyVetoException("wt.introspection.introspectionResource",
						introspectionResource.WRONG_TYPE,
						new Object [] { new PropertyDisplayName(CLASSNAME, "containerReference"), "WTContainerRef" },
						new PropertyChangeEvent(this, "containerReference", this.containerReference, containerReference)
				);
			}
		}
	}


	// --------------------------------------------------------------------------
	//    Type Information Methods
	// --------------------------------------------------------------------------
	public String getConceptualClassname() {
		return CLASSNAME;
	}


	public ClassInfo getClassInfo () throws WTIntrospectionException {
		// Looks up introspection metadata by the conceptual class name, so the result describes
		// WTChangeInvestigationMaster.
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}


	public String getType() {
		try {
			return getClassInfo().getDisplayName();
		} catch (WTIntrospectionException e) {
			// If introspection fails, falls back to WTStringUtilities.tail of the class name with
			// '.' as the separator, so callers get a label and not an exception.
			return WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}


	// --------------------------------------------------------------------------
	//    Serialization Methods
	// --------------------------------------------------------------------------
	public void writeExternal(ObjectOutput out) throws IOException {
		// The version id must come first, because readExternal reads one long before anything else
		// and uses it to choose the reader.
		out.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(out);
		// The two references follow the superclass data in this fixed order.
		// readVersion1585762266019236475L reads them back in the same order, so reordering either
		// side misaligns the stream.
		out.writeObject(containerReference);
		out.writeObject(organizationReference);
	}
	/**
	 * Lets subclasses write only the superclass data, without this class's version id and fields.
	 */
	protected void super_writeExternal_WTChangeInvestigationMaster(ObjectOutput out) throws IOException {
		super.writeExternal(out);
	}


	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		long readSerialVersionUID = in.readLong();
		// The cast requires the concrete object to be a WTChangeInvestigationMaster. Both flags
		// are false, so the superclass data is read as well.
		readVersion((WTChangeInvestigationMaster) this, in, readSerialVersionUID, false, false);
	}
	protected void super_readExternal_WTChangeInvestigationMaster(ObjectInput in) throws IOException, ClassNotFoundException {
		super.readExternal(in);
	}

	public void writeExternal(PersistentStoreIfc output) throws java.sql.SQLException,
			DatastoreException {
		super.writeExternal(output);

		// These column names must match the names that readExternal(PersistentRetrieveIfc) asks
		// for.
		output.writeObject("containerReference", this.containerReference, WTContainerRef.class, true);
		output.writeObject("organizationReference", this.organizationReference , WTPrincipalReference.class, true );
	}


	public void readExternal(PersistentRetrieveIfc input) throws java.sql.SQLException,
			DatastoreException {
		super.readExternal(input);

		// Reads back the columns that writeExternal(PersistentStoreIfc) wrote, after the
		// superclass has read its own.
		this.containerReference = (WTContainerRef) input.readObject("containerReference", this.containerReference, WTContainerRef.class, true);
		this.organizationReference = (WTPrincipalReference) input.readObject("organizationReference", this.organizationReference, WTPrincipalReference.class, true);
	}


	boolean readVersion1585762266019236475L(ObjectInput in, long arg_readSerialVersionUID, boolean arg_skipSuper)
			throws IOException, ClassNotFoundException {
		// When arg_skipSuper is true, the caller has already consumed the superclass data; reading
		// it again would shift the two readObject calls below.
		if (!arg_skipSuper) super.readExternal(in);
		containerReference = (WTContainerRef) in.readObject();
		organizationReference = (WTPrincipalReference) in.readObject();
		
		return true;
	}

	protected boolean readVersion(WTChangeInvestigationMaster _this, ObjectInput in, long readSerialVersionUID, boolean skip_anecentor_versions, boolean arg_skipSuper)
			throws IOException, ClassNotFoundException {

		boolean rewriteRequested;

		// Only an exact match with the current id is read here. That branch returns at once, so
		// current-format data never requests a rewrite.
		if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID)
			return readVersion1585762266019236475L(in, readSerialVersionUID, arg_skipSuper);
		else {  // Unknown version
			// Any other id goes to readOldVersion, which in this class always throws
			// InvalidClassException.
			rewriteRequested = readOldVersion(in, readSerialVersionUID, skip_anecentor_versions, arg_skipSuper);

		}

		// Execution gets here only when an override of readOldVersion returns normally. For a
		// PDSObjectInput stream it then asks EvolvableHelper to rewrite the stored blob.
		if (in instanceof PDSObjectInput) EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return rewriteRequested;
	}


        protected boolean super_readVersion_WTChangeInvestigationMaster(_WTChangeInvestigationMaster _this, ObjectInput in, 
                long readSerialVersionUID, boolean skip_anecentor_versions, boolean arg_skipSuper)
                        throws IOException, ClassNotFoundException {
                // Gives subclasses access to the superclass's version dispatch, past this class's
                // override.
                return super.readVersion(_this, in, readSerialVersionUID, skip_anecentor_versions, arg_skipSuper);
        }

	boolean readOldVersion(ObjectInput in, long readSerialVersionUID, boolean skip_anecentor_versions, boolean arg_skipSuper)
			throws IOException, ClassNotFoundException {
		// The message names both ids; for example, a stream id of 42 is reported next to the local
		// EXTERNALIZATION_VERSION_UID.
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: " + "stream classdesc externalizationVersionUID="
			+ readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}


}
