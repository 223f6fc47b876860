package wt.fc;

import java.util.Iterator;

import wt.fc.collections.WTValuedMap;
import wt.identity.IdentityFactory;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTRuntimeException;

public class StandardReferentialIntegrityExceptionHandler implements ReferentialIntegrityExceptionHandler {

	/**
	 * Message texts are looked up in this resource bundle under the keys passed to WTMessage.
	 */
	private static final String RESOURCE	= "wt.fc.fcResource";
	private static final String CLASSNAME	= StandardReferentialIntegrityExceptionHandler.class.getName();

	public StandardReferentialIntegrityExceptionHandler() {
	}

	/**
	 * Returns a message describing the referent and its dependent referrer.
	 */

	public Object buildMessage(Persistable referent, Persistable referrer)
	throws WTException {

		return new WTMessage(
			RESOURCE,
			"47",
			new Object[] { referent, referrer });
	}

	/**
	* Build Messages
	* Builds a message for each referrer-referent pair in the map, for which
	* the referrer is dependent on the referent, and stores the messages
	* starting at the given index. Returns the number of messages added.
	*/

	public int buildMessage(WTValuedMap map, Object[] exceptions, int maxIndex)
	throws WTException {

		// Counts only the messages actually stored. maxIndex is the next free slot in the caller's
		// array, so the array must have room for one entry per map key past maxIndex.
		int	exceptionIndex=0;
		
		WTReference referenced, referrer;

		Iterator i = map.wtKeySet().referenceIterator();				
		while(i.hasNext()) {

			referenced = (WTReference)i.next();
			referrer = map.getReference(referenced);

			try {
				// When building fails, the slot keeps whatever it already held, so a null slot is
				// reused by the next pair instead of leaving a gap.
				exceptions[maxIndex] = buildMessage(referenced, referrer);
			}
			catch(WTException we) {
				we.printStackTrace();
			}

			if (exceptions[maxIndex] != null) {
				maxIndex++;
				exceptionIndex++;				
			}	
		}
	
		return exceptionIndex; 
	}

	/**
	 * Build a message describing the mapping between a referent
	 * and its dependent referrer. Note that the referrer may be null.
	 * <p>
	 * Override this method as desired to customize this message. 
	 *
	 * @param referenced, the referent
	 * @param referrer, the dependent referrer
	 * @return the message
	 */

	protected Object buildMessage(WTReference referenced, WTReference referrer)
	throws WTException {

		// A null referrer is passed to the message as a null parameter rather than resolved.
		return new WTMessage(RESOURCE, "47", 
			new Object[] { getObject(referenced), (referrer == null) ? null : getObject(referrer)});
	}

	/**
	 * Returns the display identity of the object associated with the reference,
	 * or the reference itself if the object cannot be retrieved.
	 */

	protected static Object getObject(WTReference aref)
		throws WTException {

		Object object = aref;

		// If retrieval throws WTRuntimeException, the reference itself is returned as the message
		// parameter.
		try {
			object = getObjectDisplay(aref.getObject());
		}
		catch (WTRuntimeException wtre) {

		}
		return object;			
	}

	protected static Object getObjectDisplay(Object object) 
		throws WTException {

		return IdentityFactory.getDisplayIdentity(object);
	}
}
