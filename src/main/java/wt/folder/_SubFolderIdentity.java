/*
 * Carries a subfolder identity made of a name and three container-related references, as an
 * IdentificationObject. setName validates before assigning: the name may change only while
 * IdentityHelper reports this identity changeable, and its stored length must fit an upper limit
 * that is fetched once through introspection and cached in a static field. Serialization writes a
 * version long, then the superclass state, the name and the namespace reference. The contained
 * object and container reference are added only for non-PDS streams, and the reader mirrors this
 * order exactly.
 */
package wt.folder;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.fc.IdentificationObject;
import wt.fc.IdentityHelper;
import wt.fc.PersistenceHelper;
import wt.fc.fcResource;
import wt.inf.container.WTContainedIdentified;
import wt.inf.container.WTContainerNamespace;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.util.WTPropertyVetoException;

/** Abstract base class for SubFolderIdentitys.
    For internal use only.
*/
public abstract class _SubFolderIdentity extends IdentificationObject
    implements WTContainerNamespace, Externalizable {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.folder.folderResource";
    static final String CLASSNAME = SubFolderIdentity.class.getName();

  /** Property name of attribute 'name' and its cached upper length limit
  * (looked up through introspection on first use).
  * For internal system use only. 
  **/
  public static final String NAME = "name";
  /**
   * Starts at -1 to mean not yet looked up; the first nameValidate call fills it, and as a static
   * field the value is then shared by every instance.
   */
  static int NAME_UPPER_LIMIT = -1;

  String name;
  WTContainerRef namespaceReference;
  /**
   * The container reference and the contained object are not part of PDS streams, so a PDS read
   * leaves both fields as they were before the read.
   */
  WTContainerRef containerReference;
  WTContainedIdentified containedIdentified;
  /** Externalization version identification. 
  *   For internal use only.
  **/
  public static final long EXTERNALIZATION_VERSION_UID =
    -5488760402193732536L;

  public _SubFolderIdentity() {}


  public String getName() { return name; }

  /** Sets property name after validating it.
    @exception WTPropertyVetoException
  **/
  public void setName(String name) throws WTPropertyVetoException { 
    // Validation runs before the assignment, so a vetoed name leaves the current value in place.
    nameValidate(name);
    this.name=name;
  }

  void nameValidate(String inValue)throws WTPropertyVetoException  {
    /*** Cannot change name once it is set
         
    ***/
    if (!IdentityHelper.isChangeable(this)) {
      // Checked before the length: once the identity is not changeable, no name is accepted, not
      // even one within the limit.
      throw new WTPropertyVetoException("wt.fc.fcResource", 
        fcResource.IDENTITY_NOT_CHANGEABLE, 
        new Object[] { new PropertyDisplayName(CLASSNAME, "name") },
        new PropertyChangeEvent(this, "name", name, inValue));
    }
    // Values below 1 mean the limit is still unknown; for example, the -1 default triggers the
    // introspection lookup on the first call, and a result such as 200 is reused by every later
    // call.
    if (NAME_UPPER_LIMIT < 1) {
        try {
          NAME_UPPER_LIMIT = ((Integer) WTIntrospector.getClassInfo(CLASSNAME).getPropertyDescriptor("name").getValue("UpperLimit")).intValue();
        } catch (WTIntrospectionException e) {
          // Falls back to 1200 when introspection fails; because that is at least 1, later calls
          // do not retry the lookup.
          NAME_UPPER_LIMIT = 1200;    // Set a helpful default
        }
    }
    // A null name skips the length check. Otherwise a failed check reports the smaller of
    // NAME_UPPER_LIMIT and DB_MAX_SQL_STRING_SIZE divided by DB_MAX_BYTES_PER_CHAR, so the message
    // shows the tighter of the two bounds.
    if (inValue != null && !(PersistenceHelper.checkStoredLength(inValue.toString(), NAME_UPPER_LIMIT, true))) {
      // Length limit exceeded for attribute "name"
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object[] { new PropertyDisplayName(CLASSNAME, "name"), String.valueOf(Math.min(NAME_UPPER_LIMIT, PersistenceHelper.DB_MAX_SQL_STRING_SIZE / PersistenceHelper.DB_MAX_BYTES_PER_CHAR)) },new PropertyChangeEvent(this, "name", name, inValue));
    }
  }

    public WTContainedIdentified getContainedIdentified() {
	return containedIdentified;
    }

    public void setContainedIdentified(WTContainedIdentified newValue)
	throws WTPropertyVetoException {
	// The validate hooks for the three references accept any value, null included, so these
	// setters assign unconditionally.
	this.containedIdentifiedValidate(newValue);
	this.containedIdentified = newValue;
    }

    void containedIdentifiedValidate(WTContainedIdentified newValue)
	throws WTPropertyVetoException {
    }

    public WTContainerRef getContainerReference() {
	return containerReference;
    }

    public void setContainerReference(WTContainerRef newValue)
	throws WTPropertyVetoException {
	this.containerReferenceValidate(newValue);
	this.containerReference = newValue;
    }

    void containerReferenceValidate(WTContainerRef newValue)
	throws WTPropertyVetoException {
    }

    public WTContainerRef getNamespaceReference() {
	return namespaceReference;
    }

    public void setNamespaceReference(WTContainerRef newValue)
	throws WTPropertyVetoException {
	this.namespaceReferenceValidate(newValue);
	this.namespaceReference = newValue;
    }

    void namespaceReferenceValidate(WTContainerRef newValue)
	throws WTPropertyVetoException {
    }

  /**
    @return The String name of the "conceptual" SubFolderIdentity class.
  **/
  public String getConceptualClassname() {
    return CLASSNAME;
  }

  public ClassInfo getClassInfo() throws WTIntrospectionException {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }

  ///////////////////////////////////////////////////////////////////
  /// Externalization operations 
  //////////////////////////////////////////////////////////////////

  public void writeExternal(ObjectOutput output)
    throws IOException {
    // The write order is version, superclass state, name, namespace reference, then the two
    // optional fields, and it must match readVersion_5488760402193732536L field for field.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);

    output.writeObject(this.name);
    output.writeObject(this.namespaceReference);
    // PDS output leaves out the contained object and the container reference; the reader's
    // PDSObjectInput check keeps the two sides aligned.
    if(!(output instanceof PDSObjectOutput))
    {
      output.writeObject(this.containedIdentified);
      output.writeObject(this.containerReference);
    }
  }

  protected void super_writeExternal_SubFolderIdentity(ObjectOutput output)
    throws IOException {
          super.writeExternal(output);
  }

  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException 
  {
    long version = input.readLong();
    // Both flags are false, so a matching version reads the superclass state before this class's
    // fields.
    readVersion((SubFolderIdentity)this, input, version, false, false);
  }

  protected void super_readExternal_SubFolderIdentity (ObjectInput input)
    throws IOException, ClassNotFoundException {
    super.readExternal(input);
  }

////////////////////////////////////////////////////////////////////////
// Evolution Operations
////////////////////////////////////////////////////////////////////////
    boolean readVersion_5488760402193732536L(ObjectInput input, long version,boolean thin) throws IOException, ClassNotFoundException {
        if(!thin)
        {
            super.readExternal( input);
        }
        // The casts depend on the write order, so reordering either side would surface as a
        // ClassCastException or as values landing in the wrong fields.
        name  = (String) input.readObject();
        namespaceReference  = (WTContainerRef) input.readObject();
        // Must use the same PDS test as writeExternal; if the two disagree, the reader would
        // consume objects that were never written.
        if(!(input instanceof PDSObjectInput))
        {
          containedIdentified  = (WTContainedIdentified) input.readObject();
          containerReference  = (WTContainerRef) input.readObject();
        }
        return true;
    }


   protected boolean readVersion(SubFolderIdentity teObj, ObjectInput input,long version,boolean thin,boolean obj)  throws IOException, ClassNotFoundException
   {
       boolean returnValue = true;
      // read super-class object
       if(version == EXTERNALIZATION_VERSION_UID)
       {
           // The obj flag is passed as thin; readExternal gives false, so the superclass state is
           // read first.
           return this.readVersion_5488760402193732536L(input, version,obj);

       }
       
       if(version == EXTERNALIZATION_VERSION_UID)
       {
           return ((SubFolderIdentity)this).readVersion_5488760402193732536L(input, version,obj);

       }
       
       // Any other version goes to readOldVersion, which in this class throws
       // InvalidClassException naming both versions.
       returnValue = this.readOldVersion(input, version, thin, obj);
       if(input instanceof PDSObjectInput )
       {
        // Reached only if readOldVersion returns normally; for PDS input it requests that the
        // evolved blob be rewritten in the current layout.
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
       }

       return returnValue;

  }

    /**
     * Lets subclasses call the IdentificationObject version reader directly, without the version
     * check made here.
     */
    protected boolean super_readVersion_SubFolderIdentity (_SubFolderIdentity teObj,
                                                  ObjectInput input, 
                                                  long version, 
                                                  boolean thin, 
                                                  boolean renamed)
    throws IOException, ClassNotFoundException {
	return super.readVersion( teObj, input, version, thin, renamed );
   }

   boolean readOldVersion(ObjectInput input,long version,boolean thin,boolean obj)  throws IOException, ClassNotFoundException {
      // Reports the stream's version next to the local one so the incompatible data can be
      // identified.
      throw new InvalidClassException( CLASSNAME, "Local class not compatible: " +
		"stream classdesc externalizationVersionUID=" + version +
		" local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
    }

}
