package wt.events.eventNotificationDelegates;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Iterator;
import java.util.Locale;

import org.apache.log4j.Logger;

import wt.events.KeyedEvent;
import wt.fc.EvolvableHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.identity.IdentityFactory;
import wt.introspection.PropertyDisplayName;
import wt.log4j.LogR;
import wt.part.WTPart;
import wt.pds.PDSObjectInput;
import wt.util.Assert;
import wt.util.LocalizableMessage;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

public class AssociateDisassociateEventNotificationDelegate extends StandardEventNotificationDelegate implements Externalizable {

	private static final String RESOURCE = "wt.events.eventNotificationDelegates.eventNotificationDelegatesResource";
	private static final String CLASSNAME = AssociateDisassociateEventNotificationDelegate.class.getName();

	/**
	 * Cap for the joined part text, kept below the 4000-character limit checked in
	 * partInfoValidate. An entry is appended only while the text so far plus that entry stays
	 * under 3990, so the text never exceeds 3990 and the "\n..." marker adds 4 more. For example,
	 * at 3980 characters a 15-character entry gives 3995, so the marker is added instead and the
	 * result is 3984 characters.
	 */
	static final long MAX_EVENT_SPECIFIC_DATA_COLUMN = 3990L;

	private String partInfo;

	static final long serialVersionUID = 1L;
	public static final long EXTERNALIZATION_VERSION_UID = -2851412539750743116L;
	protected static final long OLD_FORMAT_VERSION_UID = -7287321093063153853L;

	static final private Logger logger = LogR.getLogger("wt.events.eventNotificationDelegates");

	/**
	 * This method serializes only the declared fields of this object and calls
	 * its superclass writeExternal() method.
	 * 
	 * @param output
	 *            the output to which the object is serialized
	 * @exception java.io.IOException
	 *                Any of the usual Input/Output exceptions.
	 **/
	public void writeExternal(ObjectOutput output) throws IOException {
		// The version ID goes first so readExternal can pick a layout. Superclass data and then
		// partInfo must stay in the order readVersion_2851412539750743116L reads them.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		// begin persistent field output
		output.writeObject(this.partInfo);
		// end persistent field output
	}

	/**
	 * This method deserializes the class fields and calls its superclass's
	 * readExternal() method.
	 * 
	 * @param input
	 *            the input stream from which to deserialize the object
	 * @exception java.io.IOException
	 *                any of the usual Input/Output exceptions
	 **/
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		readVersion(this, input, input.readLong(), false, false);
	}

	protected boolean readVersion(AssociateDisassociateEventNotificationDelegate _this, ObjectInput input,
			long serialID, boolean calledFromSuper, boolean bypassSuper) throws IOException, ClassNotFoundException {

		// Current layout: superclass fields followed by partInfo.
		if (serialID == EXTERNALIZATION_VERSION_UID) {
			return true & readVersion_2851412539750743116L(input, serialID, bypassSuper);
		}

		// Any other ID is an older layout. Objects read through PDSObjectInput are flagged so the
		// stored copy is rewritten in the current layout.
		boolean result = readOldVersion(input, serialID, calledFromSuper, bypassSuper);
		if (input instanceof PDSObjectInput) {
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return result;
	}

	private boolean readOldVersion(ObjectInput input, long serialID, boolean calledFromSubclass, boolean bypassSuper) throws IOException, ClassNotFoundException{
		boolean flag = true;
		// This layout carries partInfo alone, and no superclass state is read.
		if(serialID == OLD_FORMAT_VERSION_UID){
			// Old format: only partInfo was written
			this.partInfo = (String)input.readObject();
		}else{
			// bypassSuper is set on the second pass, after the superclass has consumed its data.
			// An unknown ID here cannot be a superclass version, so it is rejected.
			if(bypassSuper){
				throw new InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID="+serialID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
			}else{
				// An unmatched ID may be a superclass version. If the superclass reads it, the
				// next long is this class's own version. It is read again with bypassSuper set so
				// the superclass data is not read twice. For superclass ID 6737778411819379069L
				// nothing further is read and partInfo is left untouched.
				flag = super.readVersion(this,input,serialID, false,false);
				if(flag && !calledFromSubclass){
					if(serialID != 6737778411819379069L){
					long dummy = input.readLong();
						readVersion(this, input, dummy, false, true);
					}
				}
			}
		}
		return flag;
	}


	/**
	 * get method for partInfo
	 */
	public String getPartInfo() {
		return this.partInfo;
	}

	/**
	 * set method for partInfo
	 */
	public void setPartInfo(String _partInfo) throws WTPropertyVetoException {
		partInfoValidate(_partInfo);
		this.partInfo = _partInfo;
	}

	/**
	 * Validates length of partInfo
	 */
	private void partInfoValidate(String _partInfo) throws WTPropertyVetoException {
		// Null is accepted. The veto is thrown before assignment, so a rejected value leaves
		// partInfo unchanged.
		if (_partInfo != null && _partInfo.length() > 4000) {
			Object[] args = { new PropertyDisplayName(CLASSNAME, "partInfo"), "4000" };
			throw new WTPropertyVetoException("wt.introspection.introspectionResource",
					"20", args,
					new PropertyChangeEvent(this, "partInfo", this.partInfo, _partInfo));
		}
	}

	/**
	 * Delegate initialized. No caching of object attribute values is required. This
	 * method sets the part information string from the target being associated to
	 * the reference document.
	 * 
	 * @param keyedEvent
	 *            the keyed event caused by the operation.
	 * @param target
	 *            the event target.
	 * @param operation
	 *            the delegate operation being initialized.
	 * @throws WTException
	 */
	@Override
	public void initialize(KeyedEvent keyedEvent, Object target, DelegateInitializeOperation operation)
			throws WTException {
		initialize(keyedEvent, target, operation, (DelegateObjectAttributeValuesCache) null);
	}

	/**
	 * Initializes the delegate's member variables from the Event and the Event
	 * target. This method calls the superclass's initialize method. No caching of
	 * object attribute values is required. This method sets the part information
	 * string from the target being associated to the reference document.
	 * 
	 * @param keyedEvent
	 *            The KeyedEvent causing the delegate to be initialized.
	 * @param target
	 *            The target of this event.
	 * @param operation
	 *            The type of emitEvent operation initializing the delegate.
	 * @param delegateObjectAttributeValuesCache
	 *            The cache of object attribute values.
	 * 
	 * @exception wt.util.WTException
	 **/
	@Override
	public void initialize(KeyedEvent keyedEvent, Object target, DelegateInitializeOperation operation,
			DelegateObjectAttributeValuesCache delegateObjectAttributeValuesCache) throws WTException {

		// A null event or operation leaves the delegate as it is, without error.
		if (keyedEvent == null || operation == null) {
			return;
		}

		// This is read before super.initialize so the check reflects the state on entry. Part text
		// is built only when common attributes were not already initialized.
		boolean eventSpecificDataInitialized = this.isCommonAttributesInitialized();

		super.initialize(keyedEvent, target, operation, delegateObjectAttributeValuesCache);

		if (!eventSpecificDataInitialized) {
			setCommonAttributes(keyedEvent, target, null);
		}
	}

	/*
	 * Read Caching object attribute values.
	 * 
	 * return false
	 */
	@Override
	protected boolean isCachingObjectAttributeValues() {
		// Returning false makes EventNotificationDelegateCollection group these delegates under
		// StandardEventNotificationDelegate when caching. cacheObjectAttributeValuesForDelegate
		// below is therefore not reached through that path.
		return false;
	}

	/**
	 * Override the default method to cache values of object attributes into a
	 * delegate cache. The cache is kept as a part of the EventNotificationDelegate
	 * Collection object.
	 * 
	 * Don't need this method for object attribute caching here.
	 */
	@Override
	protected void cacheObjectAttributeValuesForDelegate(WTCollection delegateObjects,
			DelegateObjectAttributeValuesCache delegateObjectAttributeValuesCache) {
	}

	private boolean readVersion_2851412539750743116L(ObjectInput input, long serialID, boolean calledFromSuper)
			throws IOException, ClassNotFoundException {
		// calledFromSuper receives bypassSuper. When it is set, the superclass data was already
		// consumed and only partInfo remains.
		if (!calledFromSuper) {
			super.readExternal((ObjectInput) input);
		}
		this.partInfo = (String) input.readObject();
		return true;
	}

	/**
	 * Set part information string from the target being associated to the reference
	 * document.
	 * 
	 * @param keyedEvent
	 * @param target
	 */
	private void setCommonAttributes(KeyedEvent keyedEvent, Object target, Object object) throws WTException {

		Assert.NON_NULL(keyedEvent);
		Assert.NON_NULL(target);

		// The event target must be a WTKeyedHashMap whose value for this target is a WTArrayList
		// of WTPart objects. Other types fail with ClassCastException.
		WTKeyedHashMap eventTarget = (WTKeyedHashMap) keyedEvent.getEventTarget();
		WTArrayList array = (WTArrayList) eventTarget.get(target);

		WTPart part = null;
		LocalizableMessage displayIdentity = null;
		Locale locale = WTContext.getContext().getLocale();
		StringBuffer sb = new StringBuffer();
		WTMessage wtMessage = null;

		for (Iterator i = array.persistableIterator(); i.hasNext();) {
			part = (WTPart) i.next();
			displayIdentity = IdentityFactory.getDisplayIdentity(part);
			wtMessage = null;
			// Identities that are not WTMessage are localized in the context locale and wrapped in
			// resource entry "1".
			if (displayIdentity instanceof WTMessage) {
				wtMessage = (WTMessage) displayIdentity;
			} else {
				String[] args = { displayIdentity.getLocalizedMessage(locale) };
				wtMessage = new WTMessage(RESOURCE, "1", args);
			}

			int length = sb.length();
			String message = wtMessage.toString();
			int maxColumn = message.length();
			int totelColum = length + maxColumn;
			if (totelColum >= MAX_EVENT_SPECIFIC_DATA_COLUMN) {
				sb.append("\n...");
				break;
			}
			// Entries are joined as "a;b;" with a trailing separator. An empty list yields an
			// empty string.
			sb.append(wtMessage + ";");
		}
		try {
			setPartInfo(sb.toString());
		} catch (WTPropertyVetoException e) {
			if(logger.isEnabledFor(org.apache.log4j.Level.ERROR)) {
				logger.error("setCommonAttributes unexpected error: " + e.getMessage());
			}
			// Only the veto message is carried into the WTException.
			throw new WTException(e.getMessage());
	}
	}

	@Override
	public String toString() {
		return CLASSNAME + ":" + "\n" + super.toString();
	}
}
