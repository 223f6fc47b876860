package wt.doc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.apache.log4j.Logger;

import wt.fc.EvolvableHelper;
import wt.log4j.LogR;
import wt.pds.PDSObjectInput;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * A wrapper and utility class for working with WTDocument entities.
 * Specifically, this class provides methods to access the WTDocument service,
 * and to perform utility type functions. (This class does NOT have methods
 * that can be called by clients instead of calling a service.)
*/
public class WTDocumentHelper
	implements Externalizable
{
    //
	// Constants
	//
	private static final String CLASSNAME = WTDocumentHelper.class.getName();
	/**
	 * Set in the static block below, together with UNSUPPORTED_CHARACTERS, so a failure there
	 * stops the class from loading.
	 */
	private static final Logger logger;
    
	/**
	 * The WTDocument service.
     * All methods defined by the WTDocumentService interface are
	 * accessible through this service.
	 */
	public final static WTDocumentService service
		= ServiceFactory.getService( WTDocumentService.class );

	/** The serialization version UID for this class. */
	static final long serialVersionUID = 1;

	/** The externalization version UID for this class. */
	public static final long EXTERNALIZATION_VERSION_UID = 
												957977401221134810L;

	/** Version UID of the initial persistence schema of this class. */
	protected static final long OLD_FORMAT_VERSION_UID = 
												-378427377741014470L;

/**
 * A property to determine which fields are unsupported.
**/
	private static final String UNSUPPORTED_CHARACTERS;
	/**
	 * A comma-separated list, so a comma itself cannot be one of the entries.
	 */
	private static final String DEFAULT_UNSUPPORTED_CHARACTERS = 
					"/,\\,:,*,?,<,>,|,\"";
					
	static
	{
		try
		{
			UNSUPPORTED_CHARACTERS = WTProperties.getLocalProperties().
                			getProperty(
                    			"wt.doc.unsupportedCharacters", 
                    			DEFAULT_UNSUPPORTED_CHARACTERS );
			logger = LogR.getLogger(CLASSNAME);
		}
		catch ( Exception e )
		{
			throw new ExceptionInInitializerError(e);
		}
	}


	/**
	 * Writes the externalization version UID for this class, used for
	 * serialization.
	 */
	@Override
    public void writeExternal( ObjectOutput output )
	    throws IOException
	{
		output.writeLong( EXTERNALIZATION_VERSION_UID );
	}


	/**
	 * Reads in the version UID for this class, used for deserialization.
	 * This method calls readVersion to do the actual work.
	 */
	@Override
    public void readExternal( ObjectInput input )
	    throws IOException, ClassNotFoundException
	{
		// The version UID read first decides how the rest of the stream is read. See readVersion.
		readVersion( this, input, input.readLong(),
                     false,	/* ignoreFields */
                     false	/* useVectors */ );
	}


	/**
	 * Reads an externalized object, and stuffs the appropriate fields from
	 * the externalized object into the Helper object passed in.
	 * <BR>
	 * @param helper -- The field values are filled into this object.
	 * @param input  -- The stream containing the serialized Helper.
	 * @param externalizationVersion  -- The serialization version ID for the
	 * 							Helper object in 'input'.
	 * @param ignoreFields -- A boolean flag that indicates whether or not
	 * to ignore the value of the stream data.
	 *
	 * @param useVectors -- Indicates if storable vectors should be preserved.
	 */
	protected boolean readVersion( WTDocumentHelper helper,
					 ObjectInput input,
					 long externalizationVersion,
					 boolean ignoreFields,
					 boolean useVectors )
		throws IOException, ClassNotFoundException
	{
		boolean updateOnDeserialize = false;

		// Current format: there are no fields to read. Recognized old format: it is accepted, and
		// a rewrite is requested when the input comes from PDS storage. Any other UID raises
		// InvalidClassException. The return value tells the caller whether the object should be
		// updated after reading.
		if ( externalizationVersion == EXTERNALIZATION_VERSION_UID )
		{
			updateOnDeserialize = readVersion957977401221134810L(
													input,
													externalizationVersion,
													useVectors );
		}
		else
		{
			updateOnDeserialize = readOldVersion( input,
							  externalizationVersion,
                              ignoreFields,
                              useVectors );

			//	Make sure we request that the Helper be re-written
			//
			if ( input instanceof PDSObjectInput )
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}

		return updateOnDeserialize;
	}


	private boolean readOldVersion( ObjectInput input,
				       long externalizationVersionID,
                       boolean ignoreFields,
                       boolean useVectors )
        throws IOException, ClassNotFoundException
	{
        boolean updateOnDeserialize = false;

		//	Currently no fields to read in older versions...
		//
		if (externalizationVersionID == OLD_FORMAT_VERSION_UID )
		{
        	updateOnDeserialize = true;
		}
		else
		{
			throw new InvalidClassException( CLASSNAME,
							 "Local class not compatible: " +
							 "stream classdesc " +
							 "externalizationVersionUID=" +
							 externalizationVersionID +
							 " local class " +
							 "externalizationVersionUID=" +
							 EXTERNALIZATION_VERSION_UID );
		}

		return updateOnDeserialize;
	}


	private boolean readVersion957977401221134810L(
										ObjectInput input,
									    long externalizationVersionID,
                                        boolean ignoreFields )
		throws IOException, ClassNotFoundException
	{
        boolean updateOnDeserialize = true;

		//	Currently no fields to read in...
		//

		return updateOnDeserialize;
	}

    /**  <B>method to replace special character with spaces if for some reasons special characters
    * found in the doc number or name then this method replaces it with spaces
    *
    * @param stringToBeUpdated the string to check
    * @return updated String replacing the special character with a space in the input string.
    * @throws wt.util.WTException If there was a problem replacing the special characters.
	**/
    public static String replaceSpecialChars(String stringToBeUpdated)
			throws WTException 
    {
            String replacedString = stringToBeUpdated;
            try
            {	
                    if (UNSUPPORTED_CHARACTERS != null && UNSUPPORTED_CHARACTERS.trim().isEmpty()) {
                    	logger.debug("Property wt.doc.unsupportedCharacters is defined and empty, so special character check will not be done.");
                    	return stringToBeUpdated;
                    }
                    logger.debug("Removing special characters from " + stringToBeUpdated);
                    String sourceArray[] = UNSUPPORTED_CHARACTERS.split(",");
                    for(String word: sourceArray)
                    {
                            if(replacedString.indexOf(word) != -1){
                                    logger.debug("Special charatcer " + word + " found in value: " + replacedString);
                                    replacedString = replacedString.replace(word," ");
                            }
                    }
                    return replacedString;
            }
            catch( Exception e )
            {	
                    logger.error("Exception caught in replaceSpecialChars:"+e.getMessage());
                    throw new WTException(e);
            }
    }
}
