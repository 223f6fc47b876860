/*
 * Models a top-level folder (cabinet) that has a name, a description, a personal/shared flag and a
 * creator reference. The newCabinet factories create an instance and then run layered initialize
 * overloads: the no-argument one sets the creator and turns off domain inheritance, and the others
 * then set the name, the description and, where given, the personal flag. The cabinet's identity
 * is its name, carried by a CabinetIdentity. Path, location and cabinet-reference lookups go to
 * FolderHelper. readOldVersion and readVersion1438494200585984503L restore fields from
 * externalized streams in fixed field orders, one order per stream version.
 */
package wt.folder;

import com.ptc.windchill.annotations.metadata.Changeable;
import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.IconProperties;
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
import wt.identity.IdentityFactory;
import wt.inf.container.WTContainerRef;
import wt.notify.Notifiable;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.session.SessionMgr;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 *
 * 类wt.folder.Cabinet是顶层的文件夹对象（柜），其下可以包含子文件夹
 *
 */
@GenAsPersistable(superClass = Item.class, interfaces = {Identified.class, Notifiable.class, AdHocControlled.class, Folder.class, BusinessInformation.class, Ownable.class, IdentityAccessControlled.class}, versions = 1438494200585984503L, properties = {
		@GeneratedProperty(name = "name", type = String.class, javaDoc = "Unique name for the Cabinet.  The name may not contain " +
				"<code>FolderService.FOLDER_SEPARATOR<\\code> character.", constraints = {@PropertyConstraints(changeable = Changeable.VIA_OTHER_MEANS, upperLimit = 400, required = true)}, columnProperties = {@ColumnProperties(persistent = true)}), @GeneratedProperty(name = "description", type = String.class, javaDoc = "Describes the purpose of the cabinet."), @GeneratedProperty(name = "personalCabinet", type = boolean.class, javaDoc = "A boolean set to true if the cabinet is a personal " +
				"cabinet and set to false  if the cabinet is a shared cabinet.", constraints = {@PropertyConstraints(required = true)}), @GeneratedProperty(name = "creatorReference", type = WTPrincipalReference.class, javaDoc = "A reference to the WTPrincipal (eg user) that created this folder.", accessors = {@PropertyAccessors(setExceptions = {})}, constraints = {@PropertyConstraints(required = true)}, columnProperties = {@ColumnProperties(columnName = "B")})}, tableProperties = {@TableProperties(compositeIndex1 = "name+domainRef.key.id", compositeIndex2 = "ownership.owner.key.id + personalCabinet", compositeUnique1 = "containerReference.key.id + name")}, iconProperties = {@IconProperties(standardIcon = "wt/clients/images/folder_navigator.gif", openIcon = "wt/clients/images/folder_navigator.gif")})
public final class Cabinet extends _Cabinet {
    // Plain Java serialization id; it is separate from the externalization version ids that
    // readOldVersion compares against.
    static final long serialVersionUID = 1L;
    /** java.io.Externalizable version number */
    public static final long R51_EXTERNALIZATION_VERSION_UID = 843325420257488538L;
	/** java.io.Externalizable version number */	
    public static final long R60_EXTERNALIZATION_VERSION_UID = -5191787551058994106L;
	
	// Chooses the field layout from the version id found in the stream, and reads fields in
	// exactly the order they were written. A layout that lacks a field leaves that field at
	// whatever value it already held.
	@Override
	boolean readOldVersion(ObjectInput input, long readSerialVersionUID, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
        boolean success = true;
        if (readSerialVersionUID == R51_EXTERNALIZATION_VERSION_UID) {
            this.super_readExternal_Cabinet(input);
            this.creatorReference = (WTPrincipalReference)input.readObject();
            this.description = (String)input.readObject();
            this.name = (String)input.readObject();
            // This older layout carries no entrySet, eventSet, personalCabinet or
            // containerReference.
            this.ownership = (Ownership)input.readObject();
        } else if (readSerialVersionUID == R60_EXTERNALIZATION_VERSION_UID) {
            this.super_readExternal_Cabinet(input);
            this.creatorReference = (WTPrincipalReference)input.readObject();
            this.description = (String)input.readObject();
            this.entrySet = (AclEntrySet)input.readObject();
            this.eventSet = (WTStringSet)input.readObject();
            this.name = (String)input.readObject();
            this.ownership = (Ownership)input.readObject();
            // This layout adds entrySet, eventSet and personalCabinet but still carries no
            // containerReference.
            this.personalCabinet = input.readBoolean();
        } else {
            // When superclass state has already been consumed, an unrecognised version cannot be
            // passed further down, so the stream is rejected as incompatible.
            if (superDone) {
                throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " " + "local class externalizationVersionUID=" + 1438494200585984503L);
            }

            // Lets the superclass try the unknown version first. If that succeeds, this is not a
            // pass-through call and the id is not the current one (the value in the class
            // annotation's versions), a further long is read from the stream and handed to
            // readVersion.
            success = this.super_readVersion_Cabinet(this, input, readSerialVersionUID, false, false);
            if (success && !passThrough && readSerialVersionUID != 1438494200585984503L) {
                this.readVersion(this, input, input.readLong(), false, true);
            }
        }

        return success;
    }
	
	/**
     * Sets the name of this Cabinet. The name must pass the folder name
     * validation and must not contain the <I>FOLDER_SEPARATOR</I> character.
     *
     * @param name
     *            The name of the Cabinet.
     * @exception wt.util.WTPropertyVetoException
     *                this is thrown if the new Cabinet name is not a valid
     *                Cabinet name.
     * @see wt.folder.FolderService#FOLDER_SEPARATOR
     * @see #getName
     */
    @Override
    public void setName(String name) throws WTPropertyVetoException {

        // The field is assigned only after both checks pass, so a rejected name leaves the
        // previous name in place.
        try {
            FolderHelper.validateName(name);
        } catch (FolderException e) {
            // Reports the rejection as a veto whose PropertyChangeEvent carries the current name
            // as the old value and the proposed name as the new value.
            throw new WTPropertyVetoException(e, "wt.folder.folderResource", "8", null, new PropertyChangeEvent(this, "name", this.getName(), name));
        }
        this.nameValidate(name);
        this.name = name;
    }

    // Builds a cabinet like the two-argument factory and then sets the personal flag.
    public static Cabinet newCabinet(String name, String description, boolean isPersonaCabinet) throws WTException {

        Cabinet cabinet = new Cabinet();
        cabinet.initialize(name,description,isPersonaCabinet);
        return cabinet;
    }

    // The name and description are set first and the personal flag last. A veto on the flag is
    // rethrown as a WTException.
    protected void initialize(String name, String description, boolean isPersonaCabinet) throws WTException {
        this.initialize(name, description);
        try {
            this.setPersonalCabinet(isPersonaCabinet);
        } catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve, "Unable to set personal cabinet");
        }
    }


	// Creates a cabinet with a validated name and a description. The personal flag is not set
	// here.
	public static Cabinet newCabinet(String name, String description)throws WTException {
		Cabinet cabinet = new Cabinet();
        cabinet.initialize(name,description);
        return cabinet;
	}

	// The no-argument initialize runs first, so the creator reference and domain setting are in
	// place before the name is validated. A name veto becomes a FolderException with resource key
	// "2", and a description veto one with key "6"; each carries the rejected value as its message
	// argument.
	protected void initialize(String name, String description)throws WTException {
		initialize();
        try {
            setName(name);
        } catch (WTPropertyVetoException e) {
            Object[] args = new Object[] { name };
            throw new FolderException(e, folderResource.class.getName(), "2", args);
        }
        try {
            setDescription(description);
        } catch (WTPropertyVetoException e) {
            Object[] args = new Object[] { description };
			throw new FolderException(e,folderResource.class.getName(),"6", args);
        }
	}
	
	// Runs only the base initialization, so the name and description stay unset until their
	// setters are called.
	public static Cabinet newCabinet()throws WTException {
		Cabinet cabinet = new Cabinet();
		cabinet.initialize();
		return cabinet;
	}

    /**
     * Returns the identity object for this Cabinet. The identity
     * (logical identifier) for a Cabinet is its name.
     *
     * @return The IdentificationObject for this Cabinet.
     * @see #setName
     * @see #getName
     * @see wt.fc.IdentificationObject
     */
    @Override
    public IdentificationObject getIdentificationObject() throws WTException {
        // Builds a new identity object on each call, copying the name the cabinet has at that
        // moment.
        return CabinetIdentity.newCabinetIdentity(this);
    }

    // Shows the container name only when AccessControlHelper reports READ access to this cabinet.
    // If access is denied, or the check throws, it returns the localized secured-information text
    // instead, so the starting empty string is always replaced.
    @Override
    public String getContainerDisplayName() {
        String returnValue = "";
        try {
            if (AccessControlHelper.manager.hasAccess(this, AccessPermission.READ)) {
                returnValue = this.getContainerName();
            } else {
                returnValue = WTMessage.getLocalizedMessage("wt.access.accessResource", accessResource.SECURED_INFORMATION, (Object[]) null);
            }
        } catch (WTException e) {                
            returnValue = WTMessage.getLocalizedMessage("wt.access.accessResource", accessResource.SECURED_INFORMATION, (Object[]) null);
        }
        return returnValue;
    }	

	/**
     * Returns the full path of this Cabinet.
     *
     * @return The full path of this Cabinet.
     */
    @Override
    public String getFolderPath() {
        // FolderHelper's checked WTException is rethrown unchecked because this method declares no
        // checked exceptions; the same pattern appears in getLocation and getCabinetReference,
        // each with its own resource key.
        try {
            return (FolderHelper.getFolderPath(this));
        } catch (WTException wte) {
            throw new WTRuntimeException(wte, folderResource.class.getName(), "42", null);
        }
    }

    /**
     * Get the location of this folder. The location of a folder is the full
     *  folder path without the name of this folder from the top folder.
     *
     * @return String A string contains the location of this folder from the top
     *  folder.
     */
    @Override
    public String getLocation() {
        try {
            return (FolderHelper.getLocation(this));
        } catch (WTException wte) {
            throw new WTRuntimeException(wte, folderResource.class.getName(), "40", null);
        }
    }

    /**
     * Returns the CabinetReference for this Cabinet.
     *
     * @return CabinetReference for this Cabinet.
     */
    @Override
    public CabinetReference getCabinetReference() {
        try {
            return (FolderHelper.getCabinetReference(this));
        } catch (WTException e) {
            throw new WTRuntimeException(e, folderResource.class.getName(), "41", null);
        }
    }

    /**
     * A method for getting the business type of this Cabinet.
     *
     * @return The localized display type of this Cabinet.
     *
     * @deprecated
     */
    @Override
    @Deprecated
	public String getBusinessType() {
        // Localizes the display type from IdentityFactory using the locale of the current
        // WTContext.
        return IdentityFactory.getDisplayType(this).getLocalizedMessage(WTContext.getContext().getLocale());
    }
	
	// Reads the current layout, which is the second older layout with containerReference read
	// first. When superDone is true the superclass state is skipped because it has already been
	// read.
	@Override
	boolean readVersion1438494200585984503L(ObjectInput input, long readSerialVersionUID, boolean superDone) throws IOException, ClassNotFoundException {
		if (!superDone) {
			this.super_readExternal_Cabinet(input);
		}

		this.containerReference = (WTContainerRef) input.readObject();
		this.creatorReference = (WTPrincipalReference) input.readObject();
		this.description = (String) input.readObject();
		this.entrySet = (AclEntrySet) input.readObject();
		this.eventSet = (WTStringSet) input.readObject();
		this.name = (String) input.readObject();
		this.ownership = (Ownership) input.readObject();
		this.personalCabinet = input.readBoolean();
		return true;
	}
	
	
	
	/**
     * Returns a String representation of the Cabinet, followed by the
     * Cabinet name in angle brackets.
     *
     * @return A String value representing the Cabinet information.
     */
    @Override
    public String toString() {
        // For example, if super.toString() gives "X" and the name is "Finance", the result is
        // "X<Finance>".
        return super.toString() + '<' + getName() + '>';
    }

    /**
     * Initialize this Folder. This methods sets the inherited domain value
     * to false and sets the creator of the folder.
     *
     * @exception wt.util.WTException
     *                If a property cannot be set.
     */
    @Override
    protected void initialize() throws WTException {
        // The superclass initializes first. Domain inheritance is then switched off and the
        // creator is taken from the session principal. With no session principal the creator
        // reference is set to null. A veto from either setter is rethrown as a WTException.
        super.initialize();
        try {
            setInheritedDomain(false);
            WTPrincipal wtpric = SessionMgr.getPrincipal();
            if (wtpric == null) {
                this.setCreatorReference(null);
            } else {
                this.setCreatorReference(WTPrincipalReference.newWTPrincipalReference(wtpric));
            }
        } catch (WTPropertyVetoException wtpve) {
            throw new WTException(wtpve);
        }
    }	
	

}
