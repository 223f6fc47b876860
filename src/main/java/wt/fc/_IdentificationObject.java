/*
 * Gives IdentificationObject its conceptual class name, introspection info and Externalizable
 * form. The stream carries only EXTERNALIZATION_VERSION_UID: writeExternal writes that long, and
 * readExternal reads it back and passes it to readVersion. readVersion accepts the current value
 * and hands any other value to readOldVersion, which throws InvalidClassException. toString and
 * getClassInfo both go through getConceptualClassname, so they report IdentificationObject rather
 * than the abstract base.
 */
package wt.fc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;

public abstract class _IdentificationObject implements NetFactor, Externalizable 
{
	static final long serialVersionUID = 1 ;

	static final String RESOURCE = "wt.fc.fcResource";
	/**
	 * Names the concrete IdentificationObject class, not this base, so the conceptual name and the
	 * error message refer to it.
	 */
	static final String CLASSNAME = IdentificationObject.class.getName() ;

    @Override
	public String toString() {
        return getConceptualClassname();
    }
    
	@Override
	public String getConceptualClassname() {
		return CLASSNAME ;
	}
	/**
	 * returns a representation of this object and its classes instance methods.
	 */
	@Override
	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo( getConceptualClassname() );
	}

	
	/***************************************************
	* EXTERNALIZATION METHODS *
	***************************************************/
	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L ;

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		// Only the version marker is written; no field data follows it.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
	}

	@Override
	public void readExternal(ObjectInput input)
			throws IOException, ClassNotFoundException {		
		/*********************
		* Read the version UID from the stream.
		**********************/
		long version = input.readLong();
		/**********************
		* Call the version methods
		**********************/
		readVersion((IdentificationObject) this, input, version, false, false);
	}

	/**
	 * Reader for the current version: the stream holds nothing beyond the UID, so it consumes no
	 * bytes and reports true.
	 */
	boolean readVersion957977401221134810L(ObjectInput $internal_input,
			long $internal_version, boolean $internal_boot)
			throws IOException, ClassNotFoundException {
		return true;
	}

	protected boolean readVersion(IdentificationObject $internal_obj,ObjectInput $internal_input,
			long $internal_version, boolean $internal_boot, boolean $internal_boot2)
			throws IOException, ClassNotFoundException {
			
		if ($internal_version == EXTERNALIZATION_VERSION_UID)
		return readVersion957977401221134810L($internal_input, $internal_version, $internal_boot2);

		if ($internal_version == EXTERNALIZATION_VERSION_UID)
		{
			return ((IdentificationObject) this).readVersion957977401221134810L( $internal_input, $internal_version, $internal_boot2 ) ;
		}

		// Any version other than the current one reaches this call, and in this class
		// readOldVersion throws.
		$internal_boot = readOldVersion($internal_input, $internal_version,$internal_boot, $internal_boot2);

		// If we're reading from a PDS
		if ($internal_input instanceof PDSObjectInput) {
			// Request a rewrite of the evolved blobbed object
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		// Return the boot result
		return $internal_boot;
	}
	
   
	/**
	 * The message names both the stream's UID and the local UID, so a mismatch can be identified
	 * from the exception alone.
	 */
	boolean readOldVersion(ObjectInput input, long version, boolean booleanResult, boolean isDelegate)
		throws IOException, ClassNotFoundException {
		throw new InvalidClassException( CLASSNAME, "Local class not compatible: " 
			+"stream classdesc externalizationVersionUID=" + version 
			+ " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);	
	}

}
