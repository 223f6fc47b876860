package wt.eff;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import wt.fc.EvolvableHelper;
import wt.pds.PDSObjectInput;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.util.WTStringUtilities;

/**
 * A StringRangeDelegate is a concrete implementation of EffGroupRangeDelegate that is
 * based on a simple Strings EffGroup values.
 * 
 */

public class StringEffGroupRangeDelegate implements EffGroupRangeDelegate, java.io.Externalizable {
    
    private static final String RESOURCE = "wt.eff.effResource";
    private static final String CLASSNAME = StringEffGroupRangeDelegate.class.getName() ;

    /**
     * serialVersionUID is used by serialization. DO NOT alter the value of serialVersionUID.
     **/
    static final long serialVersionUID = 1;

	/**
	 * Written first by writeExternal, and readVersion dispatches on it. Changing either ID stops
	 * stored streams from being read.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

	/**
	 * Streams with this ID are still accepted. Any other ID that is not current is rejected.
	 */
	protected static final long OLD_FORMAT_VERSION_UID = 119315871537917428L;
 
	/**
	 * Writes a binary representation of this object to stream specified. This
	 * and the readVersion() method aids in the evolution of this class over
	 * time.
	 * @param output an ObjectOutput value.
	 * @exception IOException if the stream cannot be written or an internal
	 *            error with this object occurs.
	 * @see #readVersion
	 **/
	public void writeExternal( ObjectOutput output) throws IOException {

		// Version ID 
		output.writeLong( EXTERNALIZATION_VERSION_UID ) ;

	}

	/**
	 * Reads a binary representation of this object from the stream specified.
	 * @param input a stream containing the externalized object
	 * @exception IOException if the stream cannot be read or an internal error
	 *            with this object IOException
	 * @exception ClassNotFoundException if an expected class cannot be
	 *            definitively resolved.
	 * @see #writeExternal
	 **/
	public void readExternal(ObjectInput input ) 
											throws IOException,ClassNotFoundException{
		// Only the version ID is stored, since this object carries no state.
		long versionUID = input.readLong();
      
		readVersion(this,input,versionUID,false,false);
    }
 
	/**
	 * Reads the version-specific part of the stream. Streams written with an
	 * older version are read by readOldVersion() and, for PDS input, a rewrite
	 * of the evolved object is requested.
	 * @param variableName the object being read.
	 * @param input a stream containing the externalized object
	 * @param number_version a long value, the version identifier for the write
	 *            of the stream object
	 * @param update a boolean value indicating whether or not an attribute has
	 *            changed that requires an update to the database
	 * @param externalizing a boolean value noting whether or not this instance
	 *            of the read is for the purpose of persisting a PDS object
	 * @exception IOException if the stream cannot be read or an internal error
	 *            with this object is encountered.
	 * @exception ClassNotFoundException if an expected class cannot be
	 *            definitively resolved.
	 * @exception InvalidClassException if the serialized object is of a class
	 *            that is no longer compatible with this class
	 * @see #writeExternal
	 **/
	protected boolean readVersion( StringEffGroupRangeDelegate variableName,
									ObjectInput input,
									long number_version,
									boolean update,
									boolean externalizing) 
											throws IOException, ClassNotFoundException {
	 
	  	boolean doUpdate = update;
	  
		if ( number_version == EXTERNALIZATION_VERSION_UID ) {
	    	doUpdate = readVersion957977401221134810L( input , number_version , externalizing ) ;
		} else {
			
	    	// The old format is read first, so an unknown ID throws before a rewrite is requested.
	    	// For PDS input, the stored blob is then marked for rewriting in the current format.
	    	doUpdate = readOldVersion(input,number_version,update,externalizing);
			if(input instanceof PDSObjectInput) {
		    	EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}

	  	}
	  
	  	return doUpdate;
	}
    
	private boolean readOldVersion( ObjectInput input,
									long number_version,
									boolean update,
									boolean externalizing) 
											throws IOException, ClassNotFoundException {
		boolean doUpdate = true;
    
		if ( number_version == OLD_FORMAT_VERSION_UID ) {
			// the old format has no data to read
			return doUpdate;
		}

		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + number_version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
    
	public EffRange pairToRange(Class rangeClass, String string1, String string2) throws WTPropertyVetoException {
		return pairToRange(rangeClass, string1, string2, true);
	}
	
	public EffRange pairToRange(Class rangeClass, String string1, String string2, boolean validate) throws WTPropertyVetoException {
		Method method = null;
		try {
			// Looks up a public static no-argument factory named "new" plus the tail of the class
			// name at '.', for example newFoo for wt.eff.Foo. If it is missing, an unchecked
			// exception is thrown.
			method = rangeClass.getMethod ("new" + WTStringUtilities.tail(rangeClass.getName(), '.'), (Class[]) null);
		} catch (NoSuchMethodException nsme) {
			throw new WTRuntimeException (nsme);
		} catch (SecurityException se) {
			throw new WTRuntimeException (se);
		}
		
		EffRange range = null;
		try {
			// Invoked with no target object, so the factory must be static.
			range = (EffRange) method.invoke(null, (Object[]) null);
		} catch (IllegalAccessException iae) {
			throw new WTRuntimeException (iae);
		} catch (IllegalArgumentException iae) {
			throw new WTRuntimeException (iae);
		} catch (InvocationTargetException ite) {
			throw new WTRuntimeException (ite);
		}
		range.setStart (string1);
		range.setEnd (string2);
		
		// helpful exception to point out format discrepancy
		//
		if (validate && range.getEnd() != null && 
			((String)range.getStart()).compareTo ((String)range.getEnd()) > 0) {
			
			// Start and end are compared as strings, so start "9" with end "10" is vetoed even
			// though it is numerically ascending. An open end is never checked, and validate false
			// skips the check.
			Object[] values = { string1, string2 };

			PropertyChangeEvent event = new PropertyChangeEvent(this, "range", string1, null);

			throw new WTPropertyVetoException(RESOURCE, "3", values, event);
			
		}
		
		return range;
	}

	public String[] rangeToPair (EffRange range) {

		String[] values = new String[2];
		// Start and end must be Strings. An open end gives null in the second slot.
		values[0] = (String)range.getStart();
		values[1] = (String)range.getEnd();
		return values;
	}

	/**
	 * Lexical order, so "10" sorts before "9".
	 */
	public boolean isLessThan (EffRange range1, EffRange range2) {

		// Start values are compared lexically.
		//
		return ((String)range1.getStart()).compareTo ((String)range2.getStart()) < 0;
	}

	public boolean isAdjacentTo(EffRange range1, EffRange range2) {

		// String values are never adjacent.
		//
		return false;
	}
	

/**
 * Reached from readVersion for EXTERNALIZATION_VERSION_UID. Nothing follows the ID in the stream.
 */
private boolean readVersion957977401221134810L( ObjectInput input, long number_version,boolean update) 
												throws IOException ,ClassNotFoundException {
	
		// this version has no data to read
		return true;
	
	}

}
