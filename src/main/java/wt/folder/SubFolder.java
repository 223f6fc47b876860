package wt.folder;

import com.ptc.windchill.annotations.metadata.Changeable;
import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.OracleTableSize;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.TableProperties;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.AclEntrySet;
import wt.access.AdHocControlled;
import wt.access.IdentityAccessControlled;
import wt.access.accessResource;
import wt.fc.BusinessInformation;
import wt.fc.IdentificationObject;
import wt.fc.Identified;
import wt.fc.Item;
import wt.fc.WTStringSet;
import wt.iba.value.AttributeContainer;
import wt.identity.IdentityFactory;
import wt.index.Indexable;
import wt.inf.container.WTContainerRef;
import wt.notify.Notifiable;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PDSObjectInput;
import wt.session.SessionMgr;
import wt.type.TypeDefinitionInfo;
import wt.type.TypeDefinitionReference;
import wt.type.Typed;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * <code>SubFolder</code> defines a Sub Folder, a named child of a parent Folder.
 */
@SuppressWarnings("javadoc")
@GenAsPersistable(superClass=Item.class, interfaces={Foldered.class, Ownable.class,BusinessInformation.class, Folder.class, AdHocControlled.class, Notifiable.class, Identified.class, IdentityAccessControlled.class, Typed.class, Indexable.class, SubFolderTypeInterface.class}, properties={@GeneratedProperty(name="name", type=String.class, javaDoc="The name of the SubFolder. It may not contain <code>FolderService.FOLDER_SEPARATOR<\\code> character. It must be unique among the SubFolder  names within it's parent Folder.", columnProperties= { @ColumnProperties(index=true,persistent=true)}, constraints=@PropertyConstraints(changeable=Changeable.VIA_OTHER_MEANS,upperLimit=400,required=true)), @GeneratedProperty(name="creatorReference",type=WTPrincipalReference.class,constraints=@PropertyConstraints(required=true), columnProperties=@ColumnProperties(columnName="B"),accessors=@PropertyAccessors(setExceptions={}))}, tableProperties=@TableProperties(oracleTableSize=OracleTableSize.MEDIUM,compositeIndex1="domainRef.key.id"), versions={-1408259981278386754L}, iconProperties=@IconProperties(standardIcon="wt/clients/images/folder.gif", openIcon="wt/clients/images/folder_open.gif"))
public final class SubFolder extends _SubFolder {
	static final long serialVersionUID = 1;


	// Stream version IDs for older externalized SubFolder layouts; readOldVersion uses them to
	// choose which field sequence to read.
	public static final long R51_EXTERNALIZATION_VERSION_UID = 5724699156829127064L;
	public static final long R60_EXTERNALIZATION_VERSION_UID = -7043764818340859202L;

    boolean readOldVersion(ObjectInput objectinput, long versionUID, boolean isNested, boolean isUpgrade)
        throws IOException, ClassNotFoundException {
        boolean ok = true;
        // The older layout has no ACL entry set or event set, so those fields are left unread.
        if(versionUID == R51_EXTERNALIZATION_VERSION_UID)   {
        	super_readExternal_SubFolder(objectinput);
            creatorReference=(WTPrincipalReference)objectinput.readObject();
            folderingInfo=(FolderingInfo)objectinput.readObject();
            name=(String)objectinput.readObject();
            ownership=(Ownership)objectinput.readObject();
         }
        else if( versionUID == R60_EXTERNALIZATION_VERSION_UID ) {
        	super_readExternal_SubFolder(objectinput);
            creatorReference=(WTPrincipalReference)objectinput.readObject();
            entrySet=(AclEntrySet)objectinput.readObject();
            eventSet=(WTStringSet)objectinput.readObject();
            folderingInfo=(FolderingInfo)objectinput.readObject();
            name=(String)objectinput.readObject();
            ownership=(Ownership)objectinput.readObject();
        } else {

		 // Any other version is refused only during an upgrade; otherwise reading is handed to the
		 // generated version reader.
		 if(isUpgrade)
        	throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + versionUID + " local class externalizationVersionUID=" + 1431984586415153706L);
        	ok = super_readVersion_SubFolder(this, objectinput,versionUID,  false, false);
	        // A non-nested read of a version other than the current one is followed by a second
	        // version number and its data in the stream.
	        if( ok && !isNested && versionUID != 1431984586415153706L ) {
  	        	long extraVersion = objectinput.readLong();
            	readVersion(this, objectinput,extraVersion, false, true);
	        }
       }
      return ok;
    }


    /**
     * Sets the name of this <CODE>SubFolder</CODE>.
     *
     * @param strName The name of the <CODE>SubFolder</CODE> as a <CODE>String</CODE>.
     * @exception  wt.util.WTPropertyVetoException Invalid name is passed.
     *            The name may not contain {@link FolderService#FOLDER_SEPARATOR FOLDER_SEPARATOR} character.
     */
    public void setName(String strName)
        throws WTPropertyVetoException {

        try {
            // The name is checked by FolderHelper first, and any failure is reported as a veto on
            // the "name" property.
            FolderHelper.validateName(strName);
        } catch( FolderException ex ) {
            throw new WTPropertyVetoException(ex,
                "wt.folder.folderResource",
                "8",
                null, new PropertyChangeEvent(this, "name", getName(), strName));
        }

        // nameValidate applies the generated constraints (required, at most 400 characters) after
        // the folder-name rule.
        nameValidate(strName);

        // The name is stored trimmed, so leading and trailing spaces never reach persistence; the
        // checks above run on the untrimmed value.
        name = strName.trim();
    }


    /**
     * Constructs a new <CODE>SubFolder</CODE> with the specified name in the specified <CODE>Folder</CODE>.
     *
     * @param strName The name of the <CODE>SubFolder</CODE> as a <CODE>String</CODE>.
     * @param folder The <CODE>Folder</CODE> in which to place this <CODE>SubFolder</CODE>.
     * @exception wt.util.WTException General exception.
     **/
    public static SubFolder newSubFolder(String strName, Folder folder)
        throws WTException {

        SubFolder subfolder = new SubFolder();
        subfolder.initialize(strName, folder);
        return subfolder;
    }


    protected void initialize(String strName, Folder folder)
        throws WTException {

        // The name is set before the location is assigned, so a bad name fails before the folder
        // is placed anywhere.
        initialize(strName);
        FolderHelper.assignLocation(this, folder);
    }


    /**
     * Constructs a new <CODE>SubFolder</CODE> with the specified name.
     *
     * @param strName The name of the <CODE>SubFolder</CODE> as a <CODE>String</CODE>.
     * @exception wt.util.WTException General exception.
     **/
    public static SubFolder newSubFolder(String strName)
        throws WTException {

        SubFolder subfolder = new SubFolder();
        subfolder.initialize(strName);
        return subfolder;
    }


    protected void initialize(String strName)
        throws WTException {

        initialize();
        try {
            setName(strName);
        } catch( WTPropertyVetoException ex ) {
            // A vetoed name is wrapped as a FolderException that carries the rejected name.
            throw new FolderException(ex,
                "wt.folder.folderResource",
                "2",
                new Object[] { strName } );
        }
    }
    /**
     * Constructs a new <CODE>SubFolder</CODE> with no values set.
     *
     * @exception wt.util.WTException General exception.
     **/
    public static SubFolder newSubFolder()
        throws WTException {

        SubFolder subfolder = new SubFolder();
        subfolder.initialize();
        return subfolder;
    }


    /**
     * Returns the name as used by the identity service for this <CODE>SubFolder</CODE>.
     *
     * @return The identifier as an <CODE>IdentificationObject</CODE> instance.
     * @exception wt.util.WTException General exception.
     */
    public IdentificationObject getIdentificationObject()
        throws WTException {

        return (IdentificationObject)SubFolderIdentity.newSubFolderIdentity(this);
    }


    /**
     * Returns the absolute path to this folder element, including the names
     * of all parent folders.
     *
     * @return The Folder path as a <CODE>String</CODE>.
     *
     * @see FolderHelper#getFolderPath
     */
    public String getFolderPath() {

        try {
            return FolderHelper.getFolderPath(this);
        } catch( WTException ex ) {
            throw new WTRuntimeException(ex, folderResource.class.getName(),
                "42", null);
        }
    }


    /**
     * Gets the absolute path to this folder, including parent folder and cabinet name.
     *
     * @return The location as a <CODE>String</CODE>.
     *
     * @see FolderHelper#getLocation
     */
    public String getLocation() {

        try {
            return FolderHelper.getLocation(this);
        } catch( WTException ex ) {
            throw new WTRuntimeException(ex, folderResource.class.getName(),
                "40", null);
        }
    }


    /**
     * Gets the cabinet of this folder element.
     *
     * @return The cabinet, as a {@link CabinetReference CabinetReference}.
     *
     * @see FolderHelper#getCabinetReference
     */
    public CabinetReference getCabinetReference() {

        try {
            return FolderHelper.getCabinetReference(this);
        } catch( WTException ex ) {
            throw new WTRuntimeException(ex, folderResource.class.getName(),
                "41", null);
        }
    }


    /**
     * Gets the localized displayable format of the subfolder's business type.
     *
     * @return the display type as a <CODE>String</CODE>.
     * @deprecated
     */
    @Deprecated
    public String getBusinessType() {

        return (IdentityFactory.getDisplayType( this )).getLocalizedMessage(WTContext.getContext().getLocale());
    }


    /**
     * Returns the displayable container name if a user has permission <CODE>AccessPermission.READ</CODE> access
     * to this <CODE>SubFolder</CODE>, otherwise a message saying that access is denied is returned.
     *
     * @returns The localized String for the dislplay name of the container or a message indicating access is denied.
     *
     * @see wt.access.AccessControlHelper#hasAccess
     */
    public String getContainerDisplayName()
    {
        String result = "";

        try
        {
            // If the access check itself fails, the same access-denied text is shown instead of
            // the exception being raised to the caller.
            if (AccessControlHelper.manager.hasAccess(this, AccessPermission.READ))
                result = getContainerName();
            else
                result = WTMessage.getLocalizedMessage("wt.access.accessResource", accessResource.SECURED_INFORMATION, (Object[]) null);
        }
        catch(WTException ex)
        {
            result = WTMessage.getLocalizedMessage("wt.access.accessResource", accessResource.SECURED_INFORMATION, (Object[]) null);
        }

        return result;
    }


    /**
     * @see wt.type.Typed#getTypeDefinitionInfo
     */
    public TypeDefinitionInfo getTypeDefinitionInfo() {
       // SubFolder gives no type definition info, so callers must handle null.
       return null;
    }


    /**
     * Does nothing for a <CODE>SubFolder</CODE>.
     *
     * @param attributeName The complete name of the attribute.
     * @param attributeValues The values to set the attribute to.
     */
    @Override
    public void setValue(String attributeName, String attributeValues) {
       //Do nothing
    }


    /**
     * Always returns null for a <CODE>SubFolder</CODE>.
     */
    @Override
    public Object getValue()  {
        return null;
    }


    /**
     * Always returns null for a <CODE>SubFolder</CODE>.
     */
    public String getFlexTypeIdPath()
    {
        return null;
    }

    boolean readVersion_1408259981278386754L(ObjectInput objectinput,
                                             long version,
                                             boolean isNested)
        throws IOException, ClassNotFoundException
    {
        if( !isNested )
        	super_readExternal_SubFolder(objectinput);
        containerReference=(WTContainerRef)objectinput.readObject();
        creatorReference=(WTPrincipalReference)objectinput.readObject();
        description=(String)objectinput.readObject();
        entrySet=(AclEntrySet)objectinput.readObject();
        eventSet=(WTStringSet)objectinput.readObject();
        folderingInfo=(FolderingInfo)objectinput.readObject();
        name=(String)objectinput.readObject();
        ownership=(Ownership)objectinput.readObject();
        typeDefinitionReference=(TypeDefinitionReference)objectinput.readObject();
        // The attribute container is stored only in non-PDS streams; reading it from a PDS stream
        // would misalign the fields that follow.
        if ( !(objectinput instanceof PDSObjectInput) )
            theAttributeContainer=(AttributeContainer)objectinput.readObject();
        return true;
    }


	public String toString() {
	   return super.toString() + "<" + getName() + ">";
	   }


    protected void initialize()
        throws WTException {

        super.initialize();

        try {
            // New subfolders inherit their domain by default, which lets the folder service align
            // domains when they are placed.
            setInheritedDomain(true);

            WTPrincipal principal = SessionMgr.getPrincipal();

            // With no session principal, the creator is set to null rather than failing
            // construction.
            if (principal == null)
                setCreatorReference(null);
            else
                setCreatorReference(WTPrincipalReference.newWTPrincipalReference(principal));
        } catch(WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }


    // Returns the creator reference.
    public WTPrincipalReference getCreator()
    {
        return getCreatorReference();
    }
}
