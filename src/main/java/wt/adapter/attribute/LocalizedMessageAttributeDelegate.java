package wt.adapter.attribute;

import java.io.InvalidClassException;
import java.util.Locale;
import java.util.Properties;

import wt.util.LocalizableMessage;
import wt.util.WTException;

/** 
 *  A variation of BasicAttributeDelegate that uses LocalizableMessage to
 *  return the attribute's string value for the given locale.
 **/

public class LocalizedMessageAttributeDelegate 
	extends BasicAttributeDelegate
	implements java.io.Externalizable
{	
    private static final String RESOURCE = "wt.adapter.attribute.attributeResource";
    private static final String CLASSNAME = LocalizedMessageAttributeDelegate.class
        .getName();
	static final long serialVersionUID = 1;
	public static final long EXTERNALIZATION_VERSION_UID =
			4649003204927426025L;
	protected static final long OLD_FORMAT_VERSION_UID =
			-279781289632868169L;

public LocalizedMessageAttributeDelegate() {
}

	/**
	* Serialize this <code>LocalizedMessageAttributeDelegate</code> instance.
	*
	* @param output  the stream to write the object to
	* @exception java.io.IOException  Includes any I/O or serialization exception that
	* may occur.
	*/
	public void writeExternal(java.io.ObjectOutput output) throws
					java.io.IOException
	{
		// Stream layout is this class's version id, followed by the superclass's own version id.
		output.writeLong( EXTERNALIZATION_VERSION_UID );
		super.writeExternal( output );
	}
	/**
	* Deserialize an instance of <code>LocalizedMessageAttributeDelegate</code> 
	from the supplied stream.
	*
	* @param input  stream to read the instance from
	* @exception java.io.IOException  Includes any I/O or serialization exception that
	* may occur.
	* @exception java.lang.ClassNotFoundException  Thrown when a class in the stream
	* cannot be loaded
	*/
	public void readExternal(java.io.ObjectInput input) throws java.io.IOException,
						  ClassNotFoundException
	{
		long eVUID = input.readLong();
	
		readVersion( this, input, eVUID, false, false );
	}
	
	/**
	* Read the persistent form of <code>LocalizedMessageAttributeDelegate</code> from 
	the supplied stream.
	*
	* @param that    The receiver to read into.
	* @param input  stream to read the instance from
	*/
	protected boolean readVersion(
				LocalizedMessageAttributeDelegate that,
				java.io.ObjectInput input,
				long eVUID,
				boolean saveForRewrite,
				boolean incrementing )
		throws java.io.IOException, ClassNotFoundException
	{
		boolean fullyDeserialized = true;

		if (eVUID == EXTERNALIZATION_VERSION_UID) {
			if (!incrementing) {
				// When incrementing, the superclass part has already been read by readOldVersion,
				// so it is not read again.
				super.readExternal(input);
			}
		} else {
		  	fullyDeserialized = readOldVersion(input, eVUID, saveForRewrite, incrementing);
			if ( input instanceof wt.pds.PDSObjectInput )
				wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
			
		return fullyDeserialized;
	}

	private boolean readOldVersion( java.io.ObjectInput input, long eVUID, boolean saveForRewrite, boolean incrementing )
		throws java.io.IOException,
			   ClassNotFoundException
	{
	 	boolean fullyDeserialized = true;

	 	// Streams carrying the old id hold nothing more for this class.
	 	if ( eVUID == OLD_FORMAT_VERSION_UID )
	 	{
			// This class has no instance fields; nothing further to read.
	 	}
	 	else if (!incrementing) {
	 		
			// The id just read is handed to the superclass as if it were the superclass's own
			// marker.
			fullyDeserialized = super.readVersion(this, input, eVUID, false, false);
	
			if (fullyDeserialized && !saveForRewrite) { 
		
			   // the stream was written by the superclass alone; read this class's part next
			   if(eVUID != BasicAttributeDelegate.EXTERNALIZATION_VERSION_UID) {
		    		eVUID = input.readLong();
		    		// The recursive call passes incrementing=true. A current id then skips the
		    		// superclass read, and any other id must be the old format or
		    		// InvalidClassException is thrown.
		    		readVersion( this, input, eVUID, false, true );
		   		}
			}
	 	}
		else {
			throw new InvalidClassException
				(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + eVUID
					+ " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	 	}

		return fullyDeserialized;
	}

	public String getObjectAttributeValueString(Object theObject,
			String serverTag,
                     Locale locale,
			Properties properties ) throws WTException
	{
		Object value = getAttributeValue(theObject, serverTag);
		if (value == null)
			return null;
		// A set property must hold a LocalizableMessage. The string comes from its message localized
		// for the given locale.
		return ((LocalizableMessage)value).getLocalizedMessage(locale);
	}

	public void setObjectAttributeValueString(Object theObject,
			String serverTag,
			String newValue,
                    Locale locale,
			Properties properties ) throws WTException
	{
	}
}
