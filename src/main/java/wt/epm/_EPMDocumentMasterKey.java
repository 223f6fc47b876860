package wt.epm;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.ObjectInput;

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
import wt.util.WTPropertyVetoException;

/** EPMDocumentMasterKey is a SemanticKey .
 */
public abstract class _EPMDocumentMasterKey extends SemanticKey
	implements OrganizationOwnedIdentificationObjectNamespace, WTContainerNamespace, java.io.Externalizable {
	static final long serialVersionUID = 1;

	static final String
		RESOURCE = "wt.epm.util.EPMResource",
		CLASSNAME = EPMDocumentMasterKey.class.getName();


	/**
	 * The principal that owns the identification numbering scheme.  For example, a
	 * workgroup or company.  Default value is null.
	 */
	WTPrincipalReference organizationReference;
	/**
	 * An identified object adds information to keys that uniquely identifies an object.
	 * Default value is null.
	 */
	WTContainedIdentified containedIdentified;
	/**
	 * For example, a reference to a product or a library that controls the numbering
	 * scheme.  Default value is null.
	 */
	WTContainerRef containerReference;
	/**
	 * A reference to the namespace that this instance is contained in.
	 */
	WTContainerRef namespaceReference;


	/**
	 * Gets the principal that owns the identification numbering scheme.
	 * @return   The principal
	 */
	public WTPrincipalReference getOrganizationReference() {
		return organizationReference;
	}

	/**
	 * Sets the principal that owns the identification numbering scheme.
	 * @param  organizationReference  The principal
	 * @exception   WTPropertyVetoException Thrown if a veto occurs
	 */
	public void setOrganizationReference(WTPrincipalReference organizationReference)
		throws WTPropertyVetoException {
		// Validation runs before the assignment, so a vetoed value leaves the field unchanged.
		organizationReferenceValidate(organizationReference);
		this.organizationReference = organizationReference;
	}

	void organizationReferenceValidate(WTPrincipalReference organizationReference)
		throws WTPropertyVetoException {
			// The changeability check comes first, so a null value on an unchangeable key is
			// reported with the "36" message rather than "22". Each veto carries the old and the
			// proposed value.
			if (!IdentityHelper.isChangeable(this))
				throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE,
								new Object [] { new PropertyDisplayName(
									CLASSNAME, "organizationReference")},
								new PropertyChangeEvent(this, "organizationReference",
										this.organizationReference, organizationReference));

			// organizationReference is mandatory: null is vetoed even when the key is changeable.
			if(organizationReference == null)
				throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE,
								new Object [] { new PropertyDisplayName(
									CLASSNAME, "organizationReference")},
								new PropertyChangeEvent(this, "organizationReference",
										this.organizationReference, organizationReference));

	}


	/**
	 * Gets the identified (uniquely) object
	 * @return   The identified object
	 */
	public WTContainedIdentified getContainedIdentified() {
		return containedIdentified;
	}

	/**
	 * Sets identified (uniquely) object
	 * @param  containedIdentified  The identified object
	 * @exception   WTPropertyVetoException Thrown if a veto occurs
	 */
	public void setContainedIdentified(WTContainedIdentified containedIdentified)
		throws WTPropertyVetoException {
		// containedIdentified has no validation, so null and any other value are accepted.
		containedIdentifiedValidate(containedIdentified);
		this.containedIdentified = containedIdentified;
	}

	void containedIdentifiedValidate(WTContainedIdentified containedIdentified)
		throws WTPropertyVetoException {

	}


	/**
	 * Gets the container reference
	 * @return   The container reference
	 */
	public WTContainerRef getContainerReference() {
		return containerReference;
	}

	/**
	 * Sets the container reference
	 * @param  containerReference  The container reference
	 * @exception   WTPropertyVetoException Thrown if a veto occurs
	 */
	public void setContainerReference(WTContainerRef containerReference)
		throws WTPropertyVetoException {
		// There is no validation, so a null container reference is accepted.
		containerReferenceValidate(containerReference);
		this.containerReference = containerReference;
	}

	void containerReferenceValidate(WTContainerRef containerReference)
		throws WTPropertyVetoException {

	}


	/**
	 * Gets the reference to the namespace
	 * @return   The namespace reference
	 */
	public WTContainerRef getNamespaceReference() {
		return namespaceReference;
	}

	/**
	 * Sets the namespace reference.
	 * @param  namespaceReference   The namespace reference
	 * @exception   WTPropertyVetoException Thrown if a veto occurs
	 */
	public void setNamespaceReference(WTContainerRef namespaceReference)
		throws WTPropertyVetoException {
		// There is no validation, so a null namespace reference is accepted.
		namespaceReferenceValidate(namespaceReference);
		this.namespaceReference = namespaceReference;
	}

	void namespaceReferenceValidate(WTContainerRef namespaceReference)
		throws WTPropertyVetoException {

	}






	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

    
	public ClassInfo getClassInfo() throws WTIntrospectionException
	{
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}


	
	public String getType()
	{
	  try {
          return getClassInfo().getDisplayName();
	      }
	   catch( WTIntrospectionException e ) {
	       return wt.util.WTStringUtilities.tail (getConceptualClassname(), '.');
	       }
	}

  public static final long EXTERNALIZATION_VERSION_UID = -2317405512978650462L;

  public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
    // The stream layout is: marker, superclass data, namespaceReference, organizationReference,
    // and then containedIdentified and containerReference for non-PDS streams only.
    // readVersion_2317405512978650462L must read in exactly this order.
    output.writeLong( EXTERNALIZATION_VERSION_UID );

    super.writeExternal(output);
    output.writeObject( namespaceReference );
    output.writeObject( organizationReference );
    // PDS output leaves out the last two fields. The reader skips them on PDSObjectInput in the
    // same way, so both sides stay aligned.
    if (!(output instanceof wt.pds.PDSObjectOutput)) {
      output.writeObject( containedIdentified );
      output.writeObject( containerReference );
    }
  }

  // this is needed to allow subclasses of this class be able to execute super.super.writeExternal()
  protected void super_writeExternal_EPMDocumentMasterKey(java.io.ObjectOutput output) throws java.io.IOException {
    super.writeExternal(output);
  }

  public void readExternal(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
    // The marker is read before anything else, matching the first write in writeExternal.
    long readSerialVersionUID = input.readLong();
    readVersion((EPMDocumentMasterKey)this, input, readSerialVersionUID, false, false);
  }

  // this is needed to allow subclasses of this class be able to execute super.super.readExternal()
  protected void super_readExternal_EPMDocumentMasterKey(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
    super.readExternal(input);
  }

  public void writeExternal(wt.pds.PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {
    super.writeExternal(output);
    // Only namespaceReference and organizationReference are stored as columns. The names here must
    // match those used by readExternal from PersistentRetrieveIfc.
    output.writeObject("namespaceReference", namespaceReference, wt.inf.container.WTContainerRef.class, false);
    output.writeObject("organizationReference", organizationReference, wt.org.WTPrincipalReference.class, true);
  }



  public void readExternal(wt.pds.PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
    super.readExternal(input);
    namespaceReference = (wt.inf.container.WTContainerRef) input.readObject("namespaceReference", namespaceReference, wt.inf.container.WTContainerRef.class, false);
    organizationReference = (wt.org.WTPrincipalReference) input.readObject("organizationReference", organizationReference, wt.org.WTPrincipalReference.class, true);
  }



    boolean readVersion_2317405512978650462L(java.io.ObjectInput input, long readSerialVersionUID, boolean skipSuper) throws java.io.IOException, java.lang.ClassNotFoundException {

      if (!skipSuper) {
        super.readExternal(input);
      }

      // Reads mirror the write order. The casts are unchecked, so a stream with a different layout
      // fails with ClassCastException or fills the wrong fields.
      namespaceReference = (wt.inf.container.WTContainerRef) input.readObject();
      organizationReference = (wt.org.WTPrincipalReference) input.readObject();
      // This test must match the PDSObjectOutput test in writeExternal, or the reader consumes
      // data meant for the next object.
      if (!(input instanceof wt.pds.PDSObjectInput)) {
        containedIdentified = (wt.inf.container.WTContainedIdentified) input.readObject();
        containerReference = (wt.inf.container.WTContainerRef) input.readObject();
      }
        
        return true;
    }
    
    protected boolean readVersion(wt.epm.EPMDocumentMasterKey readInto, java.io.ObjectInput input
                                  , long readSerialVersionUID, boolean skipSuper, 
                                  boolean isRefresh) throws java.io.IOException, java.lang.ClassNotFoundException {

		int versionIndex = 1;

        // Only the current marker is read directly; any other value goes to readOldVersion.
        if( readSerialVersionUID == EXTERNALIZATION_VERSION_UID ) {
            // readInto is not used; the stream is read into this object.
            return readVersion_2317405512978650462L(input, readSerialVersionUID, isRefresh);
        }
        else if( readSerialVersionUID == EXTERNALIZATION_VERSION_UID ) {
            return ((EPMDocumentMasterKey)this).readVersion_2317405512978650462L(input, readSerialVersionUID, isRefresh);
        }
        else {
            boolean fixup = readOldVersion(input, readSerialVersionUID, skipSuper, 
                                           isRefresh);
            // For a persistent-store blob in an older layout, a rewrite in the current layout is
            // requested.
            if( input instanceof wt.pds.PDSObjectInput ) {
                wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return fixup;
        }
    }

    
    protected boolean super_readVersion_EPMDocumentMasterKey(_EPMDocumentMasterKey readInto, java.io.ObjectInput input
                                               , long readSerialVersionUID, boolean skipSuper, 
                                               boolean isRefresh) throws java.io.IOException, java.lang.ClassNotFoundException {
      return super.readVersion(readInto, input, readSerialVersionUID, skipSuper, isRefresh);
    }


  boolean readOldVersion(ObjectInput input , long readSerialVersionUID , boolean skipSuper , boolean isRefresh ) throws IOException, ClassNotFoundException
  {
     // No older layouts are supported, so a mismatched marker always fails with an
     // InvalidClassException that reports both values.
     throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+readSerialVersionUID+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
     }


}
