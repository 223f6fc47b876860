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
import wt.fc.SemanticKey;
import wt.fc.fcResource;
import wt.inf.container.WTContainedIdentified;
import wt.inf.container.WTContainerNamespace;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.OrganizationOwnedIdentificationObjectNamespace;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
* Unique identifier on namespace of ChangeItem object.
**/
public abstract class _ChangeKey extends SemanticKey implements OrganizationOwnedIdentificationObjectNamespace, WTContainerNamespace, Externalizable {
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.change2.change2Resource";
	static final String CLASSNAME = ChangeKey.class.getName();

	/**
	* @serial
	**/
	WTPrincipalReference organizationReference;

	/**
	* @serial
	**/
	WTContainedIdentified containedIdentified;

	/**
	* @serial
	**/
	WTContainerRef containerReference;

	/**
	* @serial
	**/
	WTContainerRef namespaceReference;

   /**
    * Gets the value of the organizationReference attribute.
    * @return the value of the organizationReference attribute
    **/
	public WTPrincipalReference getOrganizationReference() {
		return organizationReference;
	}

   /**
    * Sets the value of the organizationReference attribute.  The value must not be null.
    * @param _organizationReference the new value for the organizationReference attribute
    **/
	public void setOrganizationReference(WTPrincipalReference _organizationReference) throws WTPropertyVetoException {
		organizationReferenceValidate(_organizationReference);
		organizationReference = _organizationReference;
	}

	void organizationReferenceValidate(WTPrincipalReference _organizationReference) throws WTPropertyVetoException {
		// The changeability check comes before the null check, so once the identity can no longer
		// change, even a valid new reference is vetoed.
		if (!IdentityHelper.isChangeable(this)) {
			throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE, new Object [] {new PropertyDisplayName(CLASSNAME, "organizationReference")}, new PropertyChangeEvent(this, "organizationReference", organizationReference, _organizationReference));
		}
		if (_organizationReference == null) {
			throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object [] {new PropertyDisplayName(CLASSNAME, "organizationReference")}, new PropertyChangeEvent(this, "organizationReference", organizationReference, _organizationReference));
		}
	}

   /**
    * Gets the value of the containedIdentified attribute.
    * @return the value of the containedIdentified attribute
    **/
	public WTContainedIdentified getContainedIdentified() {
		return containedIdentified;
	}

   /**
    * Sets the value of the containedIdentified attribute.
    * @param _containedIdentified the new value for the containedIdentified attribute
    **/
	public void setContainedIdentified(WTContainedIdentified _containedIdentified) throws WTPropertyVetoException {
		containedIdentifiedValidate(_containedIdentified);
		containedIdentified = _containedIdentified;
	}

	/**
	 * Accepts any value, null included.
	 */
	void containedIdentifiedValidate(WTContainedIdentified _containedIdentified) throws WTPropertyVetoException {
	}

   /**
    * Gets the value of the containerReference attribute.
    * @return the value of the containerReference attribute
    **/
	public WTContainerRef getContainerReference() {
		return containerReference;
	}

   /**
    * Sets the value of the containerReference attribute.
    * @param _containerReference the new value for the containerReference attribute
    **/
	public void setContainerReference(WTContainerRef _containerReference) throws WTPropertyVetoException {
		containerReferenceValidate(_containerReference);
		containerReference = _containerReference;
	}

	void containerReferenceValidate(WTContainerRef _containerReference) throws WTPropertyVetoException {
	}

   /**
    * Gets the value of the namespaceReference attribute.
    * @return the value of the namespaceReference attribute
    **/
	public WTContainerRef getNamespaceReference() {
		return namespaceReference;
	}

   /**
    * Sets the value of the namespaceReference attribute.
    * @param _namespaceReference the new value for the namespaceReference attribute
    **/
	public void setNamespaceReference(WTContainerRef _namespaceReference) throws WTPropertyVetoException {
		namespaceReferenceValidate(_namespaceReference);
		namespaceReference = _namespaceReference;
	}

	void namespaceReferenceValidate(WTContainerRef _namespaceReference) throws WTPropertyVetoException {
	}

   /**
    * Gets the value of the conceptualClassname attribute.  The name of the concrete object that this key instance represents.
    * @return the value of the conceptualClassname attribute
    **/
	public String getConceptualClassname() {
		// Always returns the name of ChangeKey, even on a subclass that does not override it.
		return CLASSNAME;
	}

   /**
    * Gets the Class information for this object
    *         (Convenience method that avoids having to lookup the ClassInfo by String)
    * @return (ClassInfo) the value of the classInfo attribute
    **/
	public ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

   /**
    * Gets the value of the type attribute.  Convenience method to get the display name of the type or class.
    * @return the value of the type attribute
    **/
	public String getType() {
		try {
			// If introspection fails, a name cut from the class name is returned, so callers never
			// see the exception.
			return (getClassInfo()).getDisplayName();
		} catch (wt.introspection.WTIntrospectionException wte) {
			return WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}

	public static final long EXTERNALIZATION_VERSION_UID = -4236362769123525171L;

/**
    * Writes this object's state, preceded by the externalization version.
    * @param output output stream to write this object's state to.
    * @exception java.io.IOException I/O related exception occurred.
 **/
	public void writeExternal(ObjectOutput output) throws IOException {
		// The version id must stay the first value written, because readExternal reads it before
		// anything else to choose the layout.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		// The reader expects fields in exactly this order: namespace reference, organization
		// reference, then contained object and container reference.
		output.writeObject(namespaceReference);
		output.writeObject(organizationReference);
		// Only streams that are not PDSObjectOutput get containedIdentified and
		// containerReference. The matching check in readVersion_4236362769123525171L must test the
		// same condition, or every later value is read into the wrong field.
		if (!( output instanceof PDSObjectOutput )) {
				output.writeObject(containedIdentified);
				output.writeObject(containerReference);
		}
	}

	/**
	 * Lets a subclass that overrides writeExternal run the superclass writer without writing this
	 * class's fields.
	 */
	protected void super_writeExternal_ChangeKey(ObjectOutput output) throws IOException {
		super.writeExternal(output);
	}

/**
    * Reads this object's state according to the stored externalization version.
    * @param input input stream to read this object's state from.
    * @exception java.io.IOException I/O related exception occurred.
    * @exception java.lang.ClassNotFoundException Object class definition not found.
 **/
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long objectVersion = input.readLong();
		// A direct read passes both flags as false, so the superclass state is read here and not
		// by a caller.
		readVersion((ChangeKey) this, input, objectVersion, false, false);
	
	}

	protected void super_readExternal_ChangeKey(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
	}

	public void writeExternal( PersistentStoreIfc output ) throws SQLException, DatastoreException
	{
		super.writeExternal( output );
		// The datastore form holds only these two references, stored by column name. This class
		// does not write containedIdentified or containerReference here.
		output.writeObject("namespaceReference", namespaceReference, WTContainerRef.class, false);
		output.writeObject("organizationReference", organizationReference, WTPrincipalReference.class, true);
	}

	public void readExternal( PersistentRetrieveIfc input ) throws SQLException, DatastoreException
	{
		super.readExternal( input );
		namespaceReference = (WTContainerRef) input.readObject("namespaceReference", namespaceReference, WTContainerRef.class, false);
		organizationReference = (WTPrincipalReference) input.readObject("organizationReference", organizationReference, WTPrincipalReference.class, true);
	}

	boolean readVersion_4236362769123525171L(ObjectInput input, long objectVersion, boolean superAlreadyRead) throws IOException, ClassNotFoundException {
		// When superAlreadyRead is true, the caller has already consumed the superclass state, and
		// reading it again would shift every later value.
		if ( ! superAlreadyRead) { super.readExternal(input); }
		namespaceReference = (WTContainerRef) input.readObject();
		organizationReference = (WTPrincipalReference) input.readObject();
		if (!( input instanceof PDSObjectInput )) {
				containedIdentified = (WTContainedIdentified) input.readObject();
				containerReference = (WTContainerRef) input.readObject();
		}
		return true;
	}

	protected boolean readVersion(ChangeKey self, ObjectInput input, long objectVersion, boolean rewriteIfOld, boolean superAlreadyRead) throws IOException, ClassNotFoundException {
		final int cls_classVarsPerPartitionVers1 = 1;
		// Only the current layout can be read here. Any other id goes to readOldVersion, which in
		// this class always throws InvalidClassException.
		if ( objectVersion == EXTERNALIZATION_VERSION_UID )
		return readVersion_4236362769123525171L(input, objectVersion, superAlreadyRead);
		boolean end1 = readOldVersion(input, objectVersion, rewriteIfOld, superAlreadyRead);
		// This is reached only when readOldVersion returns instead of throwing. An older blob read
		// through PDSObjectInput is then flagged for rewriting.
		if ( input instanceof PDSObjectInput ) { 
		EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return  end1;
	}

	protected boolean super_readVersion_ChangeKey(_ChangeKey self, ObjectInput input, long objectVersion, boolean rewriteIfOld, boolean superAlreadyRead) throws IOException, ClassNotFoundException {
		return super.readVersion(self, input, objectVersion, rewriteIfOld, superAlreadyRead);
	}

	boolean readOldVersion(ObjectInput input, long objectVersion, boolean rewriteIfOld, boolean superAlreadyRead) throws IOException, ClassNotFoundException {
		throw new InvalidClassException( CLASSNAME,
		("Local class not compatible: stream classdesc externalizationVersionUID=" + objectVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID));
	}
}
