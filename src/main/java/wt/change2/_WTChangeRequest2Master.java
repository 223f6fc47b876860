package wt.change2;

import java.beans.PropertyChangeEvent;
import java.io.InvalidClassException;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.fcResource;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * The master object of a WTChangeRequest2. The WTChangeRequest2Master is
 * related with the WTChangeRequest2 by WTChangeRequest2MasterIteration.
 */
public abstract class _WTChangeRequest2Master extends ChangeRequest2Master implements
		wt.fc.UniquelyIdentified, wt.org.OrganizationOwnedMaster,
		wt.inf.container.WTContained, wt.inf.container.WTContainedIdentified,
		wt.vc.Mastered, wt.ufid.Federatable, java.io.Externalizable {
	/**
	 * Fixed at 1 because stream compatibility is checked through the EXTERNALIZATION_VERSION_UID
	 * stamp that writeExternal writes and readExternal reads, not through this value.
	 */
	static final long serialVersionUID = 1;

	/** Resource bundle for this class. */
	static final String RESOURCE = "wt.change2.change2Resource";

	/** Conceptual Class Name for this class. */
	static final String CLASSNAME = WTChangeRequest2Master.class.getName();

	/**
	 * writeExternal writes this stamp first, and readVersion compares the stamp it reads against
	 * it; any other stamp is routed to readOldVersion, which throws InvalidClassException. The
	 * name readVersion5765107903862985800L changes together with this value.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 5765107903862985800L;

	/**
	 * The Organization which owns this OrganizationOwned object.
	 */
	wt.org.WTPrincipalReference organizationReference;

	/**
	 * contained object's container
	 */
	wt.inf.container.WTContainerRef containerReference;

	/**
	 * No-op constructor. A constructor for this class is required for
	 * externalization.
	 */
	public _WTChangeRequest2Master() {
		// Externalizable needs a public no-argument constructor. Deserialization creates the
		// object through it and then calls readExternal, so both references stay null until the
		// read completes.
		super();
	}

	/**
	 * Gets the value of the organizationReference property.
	 * 
	 * 
	 * @return The value to which the property is currently set.
	 */
	public wt.org.WTPrincipalReference getOrganizationReference() {
		return this.organizationReference;
	}

	/**
	 * Sets the value of the organizationReference property.
	 * 
	 * 
	 * @param organizationReference
	 *                the value to set.
	 * @exception WTPropertyVetoException
	 *                    Thrown if the validate method vetos the change.
	 **/
	public void setOrganizationReference(
			wt.org.WTPrincipalReference organizationReference)
			throws wt.util.WTPropertyVetoException {
		// Validate the change.
		organizationReferenceValidate(organizationReference);
		// Set the value.
		this.organizationReference = organizationReference;
	}

	// --------------------------- Begin Validate section
	// --------------------------
	/**
	 * Validate the new value of the organizationReference property.
	 * 
	 * @param organizationReference
	 *                the newly proposed value.
	 * 
	 * @exception WTPropertyVetoException
	 *                    If the object is not changeable or the proposed
	 *                    value is null.
	 */
	void organizationReferenceValidate(
			wt.org.WTPrincipalReference organizationReference)
			throws wt.util.WTPropertyVetoException {
		// The changeability check runs before the null check. An unchangeable object is therefore
		// vetoed for that reason even when the proposed value is also null.
		if (!wt.fc.IdentityHelper.isChangeable(this))
			throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE,
					new Object[] { new wt.introspection.PropertyDisplayName(
							CLASSNAME, "organizationReference") },
					new PropertyChangeEvent(this, "organizationReference",
							this.organizationReference, organizationReference));
		// A null value is always vetoed, so this setter can never clear the organization.
		if (organizationReference == null)
			throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE,
					new Object[] { new wt.introspection.PropertyDisplayName(
							CLASSNAME, "organizationReference") },
					new PropertyChangeEvent(this, "organizationReference",
							this.organizationReference, organizationReference));
	}

	// --------------------------- End Validate
	// section-------------------------------

	// --------------------------- Begin property discovery section
	// --------------------
	public java.lang.String getOrganizationUniqueIdentifier() {
		// A NullPointerException anywhere along this chain yields null instead of propagating, for
		// example when there is no organization or it has no identifier.
		try {
			return getOrganization().getOrganizationIdentifier()
					.getUniqueIdentifier();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Returns null on the same conditions as getOrganizationUniqueIdentifier.
	 */
	public java.lang.String getOrganizationCodingSystem() {
		try {
			return getOrganization().getOrganizationIdentifier()
					.getCodingSystem();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Returns null when no organization reference is set.
	 */
	public java.lang.String getOrganizationName() {
		try {
			return getOrganizationReference().getName();
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Returns null when no container reference is set.
	 */
	public java.lang.String getContainerName() {
		try {
			return getContainerReference().getName();
		} catch (NullPointerException e) {
			return null;
		}
	}

	// --------------------------- End property discovery section
	// ---------------------------

	// --------------------------- Begin Accessor methods for one-valued roles
	// ---
	/**
	 * Gets the value of the container.
	 * 
	 * @return The value to which the property is currently set.
	 * 
	 */
	public WTContainer getContainer() {
		// getObject resolves the reference to the container itself. The result is null only when
		// no reference is held.
		return containerReference != null ? (WTContainer) containerReference.getObject()
				: null;
	}

	/**
	 * Gets the reference to the container.
	 * 
	 * @return A reference to a WTContainer object.
	 * 
	 */
	public WTContainerRef getContainerReference() {
		return containerReference;
	}

	/**
	 * Sets the value of the container.
	 * 
	 * 
	 * @param container
	 *                A WTContainer object.
	 * 
	 * @exception WTPropertyVetoException
	 *                       Thrown if the validate method vetos the change.
	 * 
	 * @see java.beans.PropertyChangeEvent
	 */
	public void setContainer(WTContainer container)
			throws WTPropertyVetoException, WTException {
		// A null container becomes a null reference, which containerReferenceValidate always
		// rejects. setContainer(null) therefore always throws WTPropertyVetoException.
		setContainerReference(container == null ? null
				: WTContainerRef.newWTContainerRef(container));
	}

	/**
	 * Sets the value of the container.
	 * 
	 * @param containerReference
	 *                an Object Reference to a WTContainer object.
	 * 
	 * @see java.beans.PropertyChangeEvent
	 */
	public void setContainerReference(WTContainerRef containerReference)
			throws WTPropertyVetoException {
		// Validate the change.
		containerReferenceValidate(containerReference);
		// Set the value.
		this.containerReference = containerReference;
	}

	// --------------------------- End Accessor methods for one-valued roles
	// -----

	// --------------------------- Begin Validate section
	// --------------------------
	/**
	 * Validate the new value of the container property.
	 * 
	 * @param containerReference
	 *                the newly proposed value.
	 * 
	 * @exception WTPropertyVetoException
	 *                    If the object is not changeable, or the reference is
	 *                    missing or does not refer to a WTContainer.
	 */
	void containerReferenceValidate(WTContainerRef containerReference)
			throws WTPropertyVetoException {
		// This runs first, so an unchangeable object is vetoed before the reference itself is
		// examined.
		if (!wt.fc.IdentityHelper.isChangeable(this))
			throw new WTPropertyVetoException(
					"wt.fc.fcResource",
					fcResource.IDENTITY_NOT_CHANGEABLE,
					new Object[] { new wt.introspection.PropertyDisplayName(
							CLASSNAME, "containerReference") },
					new PropertyChangeEvent(this, "containerReference",
							this.containerReference, containerReference));
		// A reference that names no referenced class is rejected the same way as a missing
		// reference.
		if (containerReference == null
				|| containerReference.getReferencedClass() == null)
			throw new WTPropertyVetoException(
					"wt.introspection.introspectionResource",
					introspectionResource.REQUIRED_ATTRIBUTE,
					new Object[] { new wt.introspection.PropertyDisplayName(
							CLASSNAME, "containerReference") },
					new PropertyChangeEvent(this, "containerReference",
							this.containerReference, containerReference));
		// Only a non-null reference with a known class reaches this test. It rejects any class
		// that is neither WTContainer nor a subtype of it.
		if (containerReference != null
				&& containerReference.getReferencedClass() != null
				&& !(wt.inf.container.WTContainer.class
						.isAssignableFrom(containerReference
								.getReferencedClass())))
			throw new WTPropertyVetoException(
					"wt.introspection.introspectionResource",
					introspectionResource.WRONG_TYPE,
					new Object[] {
							new wt.introspection.PropertyDisplayName(CLASSNAME,
									"containerReference"), "WTContainerRef" },
					new PropertyChangeEvent(this, "containerReference",
							this.containerReference, containerReference));
	}

	// --------------------------- End Validate
	// section-------------------------------

	// --------------------------- Begin Method section
	// ---------------------------
	/**
	 * Gets the conceptual classname for this object.
	 * 
	 * @return A String representing the conceptual classname.
	 * 
	 * @see wt.introspection.ClassInfo
	 * @see wt.util.LocalizableMessage
	 * @see wt.introspection.ClassNameCenter
	 * @see wt.fc.Identified#getConceptualClassname
	 */
	public String getConceptualClassname() {
		// CLASSNAME names WTChangeRequest2Master, not this abstract base, so instances report the
		// concrete class.
		return CLASSNAME;
	}

	/**
	 * Gets introspection information about this object.
	 * 
	 * @return A ClassInfo object.
	 * 
	 * @exception WTIntrospectionException
	 * 
	 * @see wt.introspection.ClassInfo
	 * @see wt.introspection.WTIntrospectionException
	 */
	public wt.introspection.ClassInfo getClassInfo()
			throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * @return the display name of the class type, or the short class name if
	 *         no introspection information is available.
	 */
	public String getType() {
		try {
			// If introspection fails, the text after the last '.' is used instead. For example,
			// "wt.change2.WTChangeRequest2Master" becomes "WTChangeRequest2Master".
			return getClassInfo().getDisplayName();
		} catch (WTIntrospectionException e) {
			return wt.util.WTStringUtilities.tail(getConceptualClassname(),
					'.');
		}
	}

	// --------------------------- End Method section-----------------------------

	// --------------------------- Begin Externalizable section -------------------
	/**
	 * The writeExternal method is responsible for writing the state of the
	 * object for its particular class so that the corresponding readExternal
	 * method can restore it. Writes out all fields of this class and its
	 * superclasses to the provided stream.
	 * 
	 * @param stream
	 *                the java.io.ObjectOutput that provides the stream to which
	 *                the object should write itself.
	 * 
	 * @exception IOException
	 *                    Thrown if a problem occurs writing to the stream.
	 */

	public void writeExternal(java.io.ObjectOutput jdoInput)
			throws java.io.IOException {
		// The write order is stamp, superclass state, container, organization.
		// readVersion5765107903862985800L reads them back in the same order, so the two methods
		// must change together.
		jdoInput.writeLong(EXTERNALIZATION_VERSION_UID);
		// always save the version stamp first
		super.writeExternal(jdoInput);
		jdoInput.writeObject(containerReference);
		jdoInput.writeObject(organizationReference);
	}

	/**
	 * Writes only the superclass state, without this class's stamp or fields.
	 */
	protected void super_writeExternal_WTChangeRequest2Master(
			java.io.ObjectOutput jdoInput) throws java.io.IOException {
		super.writeExternal(jdoInput);
	}

	/**
	 * The readExternal method is responsible for reading from the stream and
	 * restoring the classes fields. It reads the version stamp and then the
	 * fields written for that version.
	 * 
	 * @param stream
	 *                the java.io.ObjectInput that provides the stream from
	 *                which the object should read itself.
	 * 
	 * @exception IOException
	 *                    Thrown if a problem occurs reading from the stream.
	 * @exception ClassNotFoundException
	 *                    The exception java.lang.ClassNotFoundException can be
	 *                    thrown if a class required by the stream cannot be
	 *                    found.
	 */
	public void readExternal(java.io.ObjectInput jdoInput)
			throws java.io.IOException, java.lang.ClassNotFoundException {
		// Set the version stamp
		long jdoReadVersion = jdoInput.readLong();
		// This cast throws ClassCastException unless the object is a WTChangeRequest2Master.
		WTChangeRequest2Master jdoVersionedObj = (WTChangeRequest2Master) this;
		// Both flags are false, so the superclass state is read from the stream as well.
		readVersion(jdoVersionedObj, jdoInput, jdoReadVersion, false, false);
	}

	protected void super_readExternal_WTChangeRequest2Master(
			java.io.ObjectInput jdoInput) throws java.io.IOException,
			java.lang.ClassNotFoundException {
		super.readExternal(jdoInput);
	}

	/**
	 * On the datastore path no version stamp is written; fields are stored by name after the
	 * superclass fields.
	 */
	public void writeExternal(PersistentStoreIfc output)
			throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject("containerReference", containerReference,
				WTContainerRef.class, true);
		output.writeObject("organizationReference", organizationReference,
				WTPrincipalReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input)
			throws SQLException, DatastoreException {
		super.readExternal(input);
		containerReference = (WTContainerRef) input.readObject(
				"containerReference", containerReference, WTContainerRef.class,
				true);
		organizationReference = (WTPrincipalReference) input.readObject(
				"organizationReference", organizationReference,
				WTPrincipalReference.class, true);
	}

	/**
	 * Reads the fields in the order writeExternal wrote them. When forceReadThru is true, the
	 * superclass state is not read here.
	 */
	boolean readVersion5765107903862985800L(java.io.ObjectInput jdoInput,
			long jdoReadVersion, boolean forceReadThru)
			throws java.io.IOException, java.lang.ClassNotFoundException {
		if (!forceReadThru)
			super.readExternal(jdoInput);
		containerReference = (WTContainerRef) jdoInput.readObject();
		organizationReference = (WTPrincipalReference) jdoInput.readObject();
		return true;
	}

	protected boolean readVersion(WTChangeRequest2Master jdoVersionedObj,
			java.io.ObjectInput jdoInput, long jdoReadVersion,
			boolean skipSupers, boolean forceReadThru)
			throws java.io.IOException, java.lang.ClassNotFoundException {
		// Only the current stamp is read directly; every other value goes to readOldVersion.
		if ((jdoReadVersion == EXTERNALIZATION_VERSION_UID))
			return readVersion5765107903862985800L(jdoInput, jdoReadVersion,
					forceReadThru);
		// readOldVersion in this class always throws. The rewrite request below is reached only if
		// a subclass in this package overrides it and returns.
		boolean superReadThru = readOldVersion(jdoInput, jdoReadVersion,
				skipSupers, forceReadThru);
		// If obsolete fields were read in, schedule object to be rewritten in
		// latest format
		if (jdoInput instanceof PDSObjectInput)
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		return superReadThru;
	}

	/**
	 * Gives subclasses access to the superclass's version dispatch, bypassing this class's
	 * override.
	 */
	protected boolean super_readVersion_WTChangeRequest2Master(
			_WTChangeRequest2Master jdoVersionedObj,
			java.io.ObjectInput jdoInput, long jdoReadVersion,
			boolean skipSupers, boolean forceReadThru)
			throws java.io.IOException, java.lang.ClassNotFoundException {
		return super.readVersion(jdoVersionedObj, jdoInput, jdoReadVersion,
				skipSupers, forceReadThru);
	}

	/**
	 * Override point for older stamps. By default it rejects the stream, naming both the stream
	 * stamp and the local stamp.
	 */
	boolean readOldVersion(java.io.ObjectInput jdoInput, long jdoReadVersion,
			boolean skipSupers, boolean forceReadThru)
			throws java.io.IOException, java.lang.ClassNotFoundException {
		throw new InvalidClassException(
				CLASSNAME,
				"Local class not compatible: stream classdesc externalizationVersionUID="
						+ jdoReadVersion
						+ " local class externalizationVersionUID="
						+ EXTERNALIZATION_VERSION_UID);
	}

}
