package wt.identity;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.util.WTMessage;
import wt.util.WTStringUtilities;

/**
 * 
 * Uses the "22" resource message as the identifier text
 * of the identified object.
 * Uses the display name from the introspection class info of the
 * object's class as the type text, falling back to the
 * unqualified class name.
 * 
 **/
public class SecuredIdentificationDelegate
extends DisplayIdentificationStandardDelegate
implements Externalizable
{

	/** namespace for the identity resource bundle **/
	private static final String RESOURCE =
		"wt.identity.identityResource";
	/** id for the class **/
	private static final String CLASSNAME = SecuredIdentificationDelegate.class.getName();
	
	// Versioning //////////////////////////////////////////////////////////////

	/** class id **/
	static final long serialVersionUID = 1L;
	/** externalizable version **/
	public static final long EXTERNALIZATION_VERSION_UID = -5846540355546890297L;
	protected static final long OLD_FORMAT_VERSION_UID = -108073041957386801L;

	
	/**
	 * The version id is written before the superclass state so that readExternal can decide how to
	 * read everything after it.
	 */
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
	}

	public void readExternal(ObjectInput input)
			throws IOException, ClassNotFoundException {
		// The first long in the stream is the version id written by writeExternal, and it selects
		// how the rest of the stream is read.
		readVersion(this, input, input.readLong(), false, false);
	}

	protected boolean readVersion(
			SecuredIdentificationDelegate persistable, ObjectInput input, long theVersion, boolean doSuper, boolean isSuper)
			throws IOException, ClassNotFoundException {
		boolean rc = false;
		if (theVersion == EXTERNALIZATION_VERSION_UID) {
			rc = readVersion_5846540355546890297L(input, theVersion, isSuper);
		} else {
			// Any other id is read in an old format. When the stream comes from a PDSObjectInput,
			// a rewrite is requested so the stored object is saved again in the current format.
			rc = readOldVersion(input, theVersion, doSuper, isSuper);
			if(input instanceof PDSObjectInput) {
			  EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}
		return rc;
  	}

	private boolean readOldVersion(ObjectInput input, long theVersion, boolean doSuper, boolean isSuper)
			throws IOException, ClassNotFoundException {
		boolean rc = true;
		// A stream tagged OLD_FORMAT_VERSION_UID has nothing further to read here and is accepted
		// as is.
		if (theVersion != OLD_FORMAT_VERSION_UID) {
			if (isSuper) {
				// In a nested read the unknown id cannot be handed to the superclass a second
				// time, so the stream is rejected.
				throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + theVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
			}
			rc = super.readVersion(this, input, theVersion, false, false);
			// Unless doSuper is set or the superclass version was the one id checked here, another
			// long follows and is read as this class's own version.
			if (rc && !doSuper && theVersion != -7092002570770807622L) {
				readVersion(this, input, input.readLong(), false, true);
			}
		}
		return rc;
	}


	
	/**
	 * Sets the identifier to the "22" message of the
	 * identity resource bundle.
	 * 
	 * @param  object the object to associate with the identifier
	 */
	protected void initializeIdentifier(Object object) {
		setIdentifier( 
		    new WTMessage( RESOURCE, identityResource.SECURED_INFO, null ) );		
	}
	
	/**
	 * Resolves a display name for the type of the object.
	 * 
	 * Uses the display name message of the introspection class info
	 * as the first attempt for the type text.  
	 * On failure, the unqualified class name is used instead.
	 * 
	 * @param  object the object to associate with the type text
	 */
	protected void initializeType(Object object) {
		Object typeText = null;
		try {
			typeText = WTIntrospector.getClassInfo( 
			    object.getClass().getName() ).toDisplayNameMessage();
		}
		catch (WTIntrospectionException wtie) {
			// The fallback is the text after the last '.', so "a.b.C" gives "C".
			typeText = WTStringUtilities.tail(object.getClass().getName(),'.');
		}
		setType( typeText );		
	}

	private boolean readVersion_5846540355546890297L( 
		ObjectInput input, long theVersion, boolean doSuper )
	throws IOException, ClassNotFoundException {
		// Here doSuper carries isSuper. It is true only when the old-format path has already read
		// the superclass state, so that state is not read twice.
		if (!doSuper) {
			super.readExternal(input);
		}
		return( true );
	}
}
