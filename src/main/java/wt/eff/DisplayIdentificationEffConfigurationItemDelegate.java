/*
 * Supplies display identification for effectivity configuration items and makes that delegate
 * externalizable with a version check. initializeIdentifier takes the identifier from the item's
 * name, and initializeType takes the type from the introspected display name, falling back to a
 * tail of the class name. writeExternal puts EXTERNALIZATION_VERSION_UID ahead of the superclass
 * data; readExternal reads that long back, and readVersion then chooses how to read the rest, so
 * both sides must agree on the leading UID.
 */
package wt.eff;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.identity.DisplayIdentificationStandardDelegate;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.util.WTStringUtilities;

public class DisplayIdentificationEffConfigurationItemDelegate extends DisplayIdentificationStandardDelegate
	implements Externalizable
{
    private static final String RESOURCE = "wt.eff.effResource";
    private static final String CLASSNAME = DisplayIdentificationEffConfigurationItemDelegate.class.getName();

    static final long serialVersionUID = 1;
    public static final long EXTERNALIZATION_VERSION_UID = -5846540355546890297L;
    protected static final long OLD_FORMAT_VERSION_UID = 6270694392679900285L;

    
    public DisplayIdentificationEffConfigurationItemDelegate() {
    }


    public void writeExternal(ObjectOutput output) throws IOException {
	output.writeLong(EXTERNALIZATION_VERSION_UID);
	super.writeExternal(output);
    }    

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
	long version = input.readLong();
	readVersion(this, input, version, false, false);
    }

    protected boolean readVersion(DisplayIdentificationEffConfigurationItemDelegate obj, ObjectInput input, long externalizationVersionUID, boolean nested, boolean localVersionOnly) throws IOException, ClassNotFoundException
    {
	// Current format: the superclass data follows directly and is read unless only the local
	// version is being checked.
	if(externalizationVersionUID == EXTERNALIZATION_VERSION_UID)
	{
	    return readVersion_5846540355546890297L(input, externalizationVersionUID, localVersionOnly);
	}

	boolean success = readOldVersion(input, externalizationVersionUID, nested, localVersionOnly);
	
	// Data of any other version read from a PDS input is flagged so that the store can rewrite it
	// in the current format.
	if (input instanceof PDSObjectInput) EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	
	return success;
    }

    @SuppressWarnings("unchecked")
	private boolean readOldVersion(ObjectInput input, long externalizationVersionUID, boolean nested, boolean localVersionOnly) throws IOException, ClassNotFoundException
    {
	boolean success = false;
        
        // The old format UID carries no further data for this class, so it is accepted without
        // reading anything.
        if (externalizationVersionUID == OLD_FORMAT_VERSION_UID) {
            success = true;
        }
        else if (localVersionOnly) {
            throw new InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID=" 
                          + externalizationVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        else {
            // Other UIDs are handed to the superclass reader. After a successful top-level read,
            // and unless the UID is the one tested below, another long is read and checked with
            // localVersionOnly set; that check accepts the current or old UID without reading more
            // and rejects any other.
            success = super.readVersion(this, input, externalizationVersionUID, false, false);
            if (success && !nested)
            {
                if (externalizationVersionUID != -7092002570770807622L) {
                    externalizationVersionUID = input.readLong();
                    readVersion(this, input, externalizationVersionUID, false, true);
                }
            }
        }
	
	return success;
    }

    protected void initializeIdentifier(Object identifiedObject)
    {
	// Assumes the identified object is an EffConfigurationItem; any other type fails the cast with
	// ClassCastException.
	EffConfigurationItem identifiedEffCI = (EffConfigurationItem) identifiedObject;
	this.setIdentifier(identifiedEffCI.getName());
    }

    protected void initializeType(Object identifiedObject)
    {
        Class identifiedClass = identifiedObject.getClass();
        Object displayTypeName = null;
        try
        {
	       	ClassInfo classInfo = WTIntrospector.getClassInfo(identifiedClass.getName());
	       	displayTypeName = classInfo.toDisplayNameMessage();	
        }
        catch(WTIntrospectionException wie)
        {
		// If introspection fails, the part of the class name that WTStringUtilities.tail returns
		// for '.' is used instead.
		displayTypeName = WTStringUtilities.tail(identifiedClass.getName(), '.');
        }
        this.setType(displayTypeName);
    }
    private boolean readVersion_5846540355546890297L(ObjectInput input, long externalizationVersionUID, boolean localVersionOnly) throws IOException, ClassNotFoundException
    {
	boolean success = true;

	if(!localVersionOnly)
	{
	    // Skipped when localVersionOnly is set, which is how the nested version check in
	    // readOldVersion confirms a UID without consuming data.
	    super.readExternal(input);
	}
	return success;
    }

    
}
