package wt.notify;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.ObjectNoLongerExistsException;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.fc.WTStringSet;
import wt.introspection.PropertyDisplayName;
import wt.introspection.introspectionResource;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pom.DatastoreException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.EnumeratorVector;
import wt.util.Evolvable;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

public class NotificationSet
implements Serializable, Externalizable, Evolvable {

	// Defines the resource location for this class.
	private static final String RESOURCE = "wt.notify.notifyResource";

	// Defines the classname of this class.
	private static final String CLASSNAME = NotificationSet.class.getName();

	// Defines the note template name for this class.
	private String templateName;

	// Defines the note subject for this class.
	private String subject;

	// Defines the note message body for this class.
	private String messageBody;

	// Defines the note recipient set for this class.
	private WTStringSet recipientSet;

	// Defines the default serial version UID.
	static final long serialVersionUID = 1;

	// Defines the current externalization version UID.
	public static final long EXTERNALIZATION_VERSION_UID =
		3076454815206862363L;

	// Defines the old format version UID.
	protected static final long OLD_FORMAT_VERSION_UID =
		-1128409295432530110L;

	// Defines the 50 version externalization version UID.
	protected static final long VERSION_50_UID = 2056197599922795122L;


	// Defines the 40 version externalization version UID.
	protected static final long VERSION_40_UID = -4967167079066132283L;

	// Defines the 30 version externalization version UID.
	protected static final long VERSION_30_UID = 3902387068805684298L;

	// Defines the wt.federation.Proxy prefix.
	private static final String PROXY_CLASSNAME_PREFIX =
		"wt.federation.Proxy";

	// Defines the wt.org.WT prefix.
	private static final String WT_CLASSNAME_PREFIX =
		"wt.org.WT";

	// Get the default template from properties.
	private static final String TEMPLATE_RESOURCE;
	static {
		try {
			// Uses the template name given by the wt.notify.notificationPolicyTemplate property,
			// or notificationPolicyTemplate when it is unset; any failure stops the class from
			// loading.
			TEMPLATE_RESOURCE = WTProperties
				.getLocalProperties()
				.getProperty("wt.notify.notificationPolicyTemplate",
					"notificationPolicyTemplate");
		} catch (Throwable t) {
			System.err.println(
				"Error initializing " + NotificationSet.class.getName());
			t.printStackTrace(System.err);
			throw new ExceptionInInitializerError(t);
		}
	}

	// Defines the class instance logger and sets it's category.
	private static final Logger NOTIFY_LOGGER =
		LogR.getLogger("wt.notify.Notification");

	/**
	 * Not static and not transient, but writeExternal never writes it, so it is rebuilt by the
	 * field initializer on every instance, including deserialized ones.
	 */
	private ReferenceFactory rf = new ReferenceFactory();

	/**
	 * Writes the notification set version UID to the output stream,
	 * followed by the message body, the recipient set as a string,
	 * the subject and the template name.
	 *
	 * @param	out ObjectOutput
	 * @exception IOException
	 **/
	public void writeExternal(ObjectOutput out)
	throws IOException {

		// The leading long selects the reader in readVersion; the four objects after it must stay
		// in this order; a null recipientSet is written as an empty set.
		out.writeLong(EXTERNALIZATION_VERSION_UID);

		out.writeObject(messageBody);
		out.writeObject(recipientSet != null ? recipientSet.toString()
			: new WTStringSet().toString());
		out.writeObject(subject);
		out.writeObject(templateName);
	}

	/**
	 * Reads the class objects versionUID and determines if they
	 * match the declared local value.  If so, read the data values
	 * from the input stream and set the current object state,
	 * otherwise throw a not compatible class exception to the caller.
	 *
	 * @param	in ObjectInput
	 * @exception IOException
	 * @exception ClassNotFoundException
	 **/
	public void readExternal(ObjectInput in)
	throws IOException, ClassNotFoundException {

		readVersion(this, in, in.readLong(), false, false);
	}

	/**
	 * Needed to maintain persistence compatibility, when a class
	 * evolves. The state read is set on this object.
	 *
	 * @param	obj NotificationSet
	 * @param	in ObjectInput
	 * @param	version long
	 * @param	forCache boolean
	 * @param	persist boolean
	 **/
	protected boolean readVersion(NotificationSet obj,
						ObjectInput in,long version,
							boolean forCache, boolean persist)
	throws IOException, ClassNotFoundException {

		boolean returnStreamImage = true;

		// Only the current format stores the recipient set as its string form; the version 50
		// stream holds a serialized WTStringSet object instead.
		if ( version == EXTERNALIZATION_VERSION_UID ) {
			this.messageBody = (String) in.readObject();
			try {
				// If the string cannot be parsed, the error is printed and recipientSet stays as
				// it was, while the remaining two objects are still read so the stream stays
				// aligned.
				this.recipientSet = new WTStringSet(
					(String) in.readObject());
			} catch (DatastoreException e) {
				e.printStackTrace();
			}
			// Add call to update proxy reference.
			if ((this.recipientSet!=null) &&
				(this.recipientSet.toString().indexOf(
					PROXY_CLASSNAME_PREFIX)!=-1)) {
				// Rewrites recipients saved with the wt.federation.Proxy prefix to the wt.org.WT
				// prefix as they are read, so later lookups by reference string match.
				this.replaceProxyReferences();
			}
			this.subject = (String) in.readObject();
			this.templateName = (String) in.readObject();
		}
		//	Reads older formats: versions 50, 40, and 30 
		else {
			returnStreamImage = readOldVersion(in, version, forCache,
												persist);
		}
	
		return returnStreamImage;
	}

	/**
	 * Is used to read older streams of this object.
	 * If the version of the stream is one we can not handle then
	 * we throw the InvalidClassException.
	 *
	 * @param	in ObjectInput
	 * @param	version long
	 * @param	forCache boolean
	 * @param	persist boolean
	 **/
	private boolean readOldVersion(ObjectInput in, long version,
		boolean forCache, boolean persist)
	throws IOException, ClassNotFoundException {

		boolean returnStreamImage = true;

		// The format for VERSION_50_UID is not different.
		if (version == VERSION_50_UID) {
			readVersion2056197599922795122L(in);
		}
		// The oldFormat for VERSION_40_UID and VERSION_30_UID
		// is different.
		else if ((version == VERSION_40_UID) ||
			(version == VERSION_30_UID)) {
			read40Version(in);
		}
		else {
			// Any version other than the current, 50, 40 or 30 UIDs is rejected, so a new format
			// needs a new UID and a branch here.
			throw new InvalidClassException(CLASSNAME,
				"Local class not compatible: stream classdesc " +
				"externalizationVersionUID=" + version +
				" local class externalizationVersionUID=" +
				EXTERNALIZATION_VERSION_UID);
		}
		return returnStreamImage;
	}

	/**
	 * Gets the note template name for  this class.
	 * @return String
	 */
	public String getTemplateName() {
		return this.templateName;
	}

	/**
	 * Sets the note template name for  this class.
	 * @param value String
	 * @exception WTPropertyVetoException
	 */
	public void setTemplateName(String value)
	throws WTPropertyVetoException {
		this.templateNameValidate(value);
		this.templateName = value;
	}

	/**
	 * Validates the value of the note template name.
	 * @param value String
	 * @exception WTPropertyVetoException
	 */
	private void templateNameValidate(String value)
	throws WTPropertyVetoException {

		// Names and subjects longer than 200 characters are vetoed; null is allowed.
		if ( value != null &&
			value.length() > 200 ) {
			Object[] args = new Object[] {
				new PropertyDisplayName( CLASSNAME, "templateName" ),
				"200"
			};
			throw new WTPropertyVetoException(
				"wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, args,
				new PropertyChangeEvent( this, "templateName",
					this.templateName, value ) );
		}
	}

	/**
	 * Gets the note subject for this class.
	 * @return String
	 */
	public String getSubject() {
		return this.subject;
	}

	/**
	 * Sets the note subject for this class.
	 * @param value String
	 * @exception WTPropertyVetoException
	 */
	public void setSubject(String value)
	throws WTPropertyVetoException {
		this.subjectValidate(value);
		this.subject = value;
	}

	/**
	 * Validates the value of the note subject.
	 * @param value String
	 * @exception WTPropertyVetoException
	 */
	private void subjectValidate(String value)
	throws WTPropertyVetoException {

		if ( value != null &&
			value.length() > 200 ) {
			Object[] args = new Object[] {
				new PropertyDisplayName( CLASSNAME, "subject" ),
				"200"
			};
			throw new WTPropertyVetoException(
				"wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, args,
				new PropertyChangeEvent( this, "subject",
					this.subject, value ) );
		}
	}

	/**
	 * Gets the note message body for this class.
	 * @return String
	 */
	public String getMessageBody() {
		return this.messageBody;
	}

	/**
	 * Sets the note message body for this class.
	 * @param value String
	 * @exception WTPropertyVetoException
	 */
	public void setMessageBody(String value)
	throws WTPropertyVetoException {
		this.messageBodyValidate(value);
		this.messageBody = value;
	}

	/**
	 * Validates the value of the note message body.
	 * @param value String
	 * @exception WTPropertyVetoException
	 */
	private void messageBodyValidate(String value)
	throws WTPropertyVetoException {

		// Message bodies longer than 4000 characters are vetoed; null is allowed.
		if ( value != null &&
			value.length() > 4000 ) {
			Object[] args = new Object[] {
				new PropertyDisplayName( CLASSNAME, "messageBody" ),
				"4000"
			};
			throw new WTPropertyVetoException(
				"wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, args,
				new PropertyChangeEvent( this, "messageBody",
					this.messageBody, value ) );
		}
	}

	/**
	 * Gets the note recipient set for this class.
	 * @return WTStringSet
	 */
	protected WTStringSet getRecipientSet() {
		return this.recipientSet;
	}

	/**
	 * Sets the note recipient set for this class.
	 * @param value WTStringSet
	 * @exception WTPropertyVetoException
	 */
	protected void setRecipientSet(WTStringSet value)
	throws WTPropertyVetoException {
		this.recipientSetValidate(value);
		this.recipientSet = value;
	}

	/**
	 * Validates the value of the note recipient set.
	 * @param value WTStringSet
	 * @exception WTPropertyVetoException
	 */
	private void recipientSetValidate(WTStringSet value)
	throws WTPropertyVetoException {

		// The limit applies to the string form, which is what writeExternal stores.
		if ( value != null &&
			value.toString().length() > 4000 ) {
			Object[] args = new Object[] {
				new PropertyDisplayName( CLASSNAME, "recipientSet" ),
				"4000"
			};
			throw new WTPropertyVetoException(
				"wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, args,
				new PropertyChangeEvent( this, "recipientSet",
					this.recipientSet, value ) );
		}
	}

	//some factory methods follow
	/**
	 * Creates and returns a new notification set.
	 * @exception WTException
	 * @return NotificationSet
	 */
	public static NotificationSet newNotificationSet()
	throws WTException {
		NotificationSet obj = new NotificationSet();
		obj.initialize();
		return obj;
	}

	/**
	 * Initializes a newly created notification set.
	 */
	protected void initialize() {
		// Only the factory sets the default template; a bare constructor leaves templateName null.
		templateName = TEMPLATE_RESOURCE;
	}

	/**
	 * Merges the recipient list into the corresponding attribute.
	 */
	protected void merge(NotificationSet ns0) {
		
		//Log it.
		if (NOTIFY_LOGGER.isDebugEnabled()) {
			NOTIFY_LOGGER.debug("=> NotificationSet.merge - " +
				"IN: recipients = " + recipientSet);
		}

		// An empty or null set is replaced by the other set's instance rather than unioned, so
		// both objects then share one WTStringSet.
		if (recipientSet != null && !recipientSet.isEmpty()) {
			try {
				recipientSet.union(ns0.recipientSet);
			} catch (WTException wte) {
				throw new WTRuntimeException(wte);
			}
		}
		else {
			recipientSet = ns0.recipientSet;
		}

		//Log it.
		if (NOTIFY_LOGGER.isDebugEnabled()) {
			NOTIFY_LOGGER.debug("   merge - OUT: " + recipientSet);
		}
	}

	/**
	 * Returns this object as a string.
	 */
	public String toString() {

		StringBuffer sb = new StringBuffer();

		sb.append("subject = " + subject + "\n");

		sb.append("message = " + messageBody + "\n");

		sb.append("recipients = " + recipientSet + "\n");

		sb.append("template name = " + templateName);

		return sb.toString();
	}

	/**
	 * Adds a recipient to the notification set, where the recipient
	 * can be either a <CODE>WTPrincipal</CODE>,
	 * a <CODE>WTPrincipalReference</CODE>,
	 * a <CODE>ObjectSubscriptionListener</CODE>,
	 * or a <CODE>ObjectSubscriptionListenerReference</CODE>.
	 * 
	 * <BR> Any other input parameter will throw an exception.
	 * 
	 * @param obj
	 *  an object representing the recipient.
	 * @exception wt.notify.NotificationException
	 *  if the parameter is not a recipient.
	 */
	public void addRecipient(Object obj)
	throws WTException {

		//Log it.
		if (NOTIFY_LOGGER.isDebugEnabled()) {
			NOTIFY_LOGGER.debug("=> NotificationSet.addRecipient - " +
				"IN: " + obj.getClass().getName());
		}

		if ( recipientSet == null ) {
			recipientSet = new WTStringSet();
		}

		WTReference ref = null;

		if ( obj instanceof WTReference ) {
			ref = (WTReference)obj;
			// A principal reference with no key but a name is stored as the bare name; with
			// neither key nor name nothing is added.
			if ((ref instanceof WTPrincipalReference) &&
				(ref.getKey() == null)) {
				if (((WTPrincipalReference)ref).getName() != null)
					// A principal reference holding only a name has no
					// key, so the name itself is stored.
				recipientSet.add(((WTPrincipalReference)ref).getName());
			}
			else if (ref instanceof WTPrincipalReference) {
				// Determine the the reference string.
				String referenceString = rf.getReferenceString(ref);

				// Check to see if the reference string for this
				// WTPrincipalReference contains wt.federation.Proxy.
				// If so, replace it with wt.org.WT.
				int proxyIndex =
					referenceString.indexOf(PROXY_CLASSNAME_PREFIX);
				if (proxyIndex!=-1) {
					// Example: "wt.federation.ProxyUser:12" becomes "wt.org.WTUser:12"; only the
					// first occurrence is replaced.
					referenceString =
						referenceString.substring(0,proxyIndex) +
						WT_CLASSNAME_PREFIX +
						referenceString.substring(proxyIndex +
						PROXY_CLASSNAME_PREFIX.length());
				}

				recipientSet.add(referenceString);
			}
			else
				addRecipient(ref.getObject());
		}
		else if ( (obj instanceof WTPrincipal) ||
			(obj instanceof ObjectSubscriptionListener) ) {
				recipientSet.add(rf.getReferenceString((Persistable)obj));
		}
		else {
			Object[] args = new Object[] { obj.getClass().getName() };
			throw new NotificationException(null, RESOURCE, "22", args);
		}

		//Log it.
		if (NOTIFY_LOGGER.isDebugEnabled()) {
			NOTIFY_LOGGER.debug("   addRecipient - OUT: " + recipientSet);
		}
	}

	/**
	 * Removes a recipient from the notification set, where the recipient
	 * paramater can be either a <CODE>WTPrincipal</CODE>,
	 * a <CODE>WTPrincipalReference</CODE>,
	 * a <CODE>ObjectSubscriptionListener</CODE>,
	 * or a <CODE>ObjectSubscriptionListenerReference</CODE>.
	 * 
	 * <BR> Any other input parameter will throw an exception.
	 * 
	 * @param obj
	 *  an object representing the recipient.
	 * @exception wt.notify.NotificationException
	 *  if the parameter is not a recipient.
	 */
	public void removeRecipient(Object obj)
	throws WTException {

		//Log it.
		if (NOTIFY_LOGGER.isDebugEnabled()) {
			NOTIFY_LOGGER.debug("=> NotificationSet.removeRecipient - " +
				"IN: " + obj.getClass().getName());
		}

		if ((recipientSet == null) || (recipientSet.isEmpty())) {
			//Log it.
			if (NOTIFY_LOGGER.isDebugEnabled()) {
				NOTIFY_LOGGER.debug("   removeRecipient - " +
					"OUT: empty set");
			}
			return;
		}

		WTReference ref = null;

		if (obj instanceof WTReference) {
			ref = (WTReference)obj;
			if (ref instanceof WTPrincipalReference) {
				// A bare-name principal added without a key is stored as its name, so removal by
				// reference string does not match it.
				recipientSet.remove(rf.getReferenceString(ref));
			}
			else
				removeRecipient(ref.getObject());
		}
		else if ( (obj instanceof WTPrincipal) ||
			(obj instanceof ObjectSubscriptionListener) ) {
				recipientSet.remove(rf.getReferenceString((Persistable)obj));
		}
		else {
			Object[] args = new Object[] { obj.getClass().getName() };
			throw new NotificationException(null, RESOURCE, "22", args);
		}

		//Log it.
		if (NOTIFY_LOGGER.isDebugEnabled()) {
			NOTIFY_LOGGER.debug("   removeRecipient - OUT: " + recipientSet);
		}
	}

	/**
	 * Removes all the recipients from this notification set.
	 */
	public void removeAllRecipients()
	throws WTException {
		// Leaves the set null, not empty; readers of recipientSet must allow for null.
		recipientSet = null;
	}

	/**
	 * Get a vector of all recipients in this notification set. The vector
	 * contains references to the recipients in the notification set;
	 * disabled principals are left out.
	 * 
	 * @exception WTException
	 * 
	 * @return wt.util.EnumeratorVector
	 *  The recipient vector.
	 */
	public EnumeratorVector getRecipients()
	throws WTException {
		//Log it.
		if (NOTIFY_LOGGER.isDebugEnabled()) {
			NOTIFY_LOGGER.debug("=> NotificationSet.getRecipients - IN");
		}

		EnumeratorVector rcpnts = new EnumeratorVector();

		if ((recipientSet != null) && (!recipientSet.isEmpty())) {

			Enumeration objs = recipientSet.elements();
			while (objs.hasMoreElements()) {
				// Get the next object in the list.
				String nextobj = (String)objs.nextElement();

				// Entries with a colon are reference strings; entries without one are bare user
				// names resolved through getProxyUser.
				if (nextobj.indexOf(":") != -1) {
					//this object is a ref, so add it out as a reference
					//it won't need to be converted
					WTReference ref = rf.getReference(nextobj);
					if ( ref instanceof WTPrincipalReference ) {
						WTPrincipalReference prn =
							(WTPrincipalReference) ref;
						try {
							// A principal is kept when it is not accessible or not disabled, so
							// only accessible disabled principals are left out.
							if ( !prn.isAccessible() ||
								!prn.isDisabled() )
								rcpnts.addElement(ref);
						} catch ( wt.fc.ObjectNoLongerExistsException ex) {
						} catch ( WTRuntimeException ex) {
							// Skip the recipient if an
							// ObjectNoLongerExistsException is found
							// among the nested WTExceptions.
							boolean isONLEException = false;
							// Walks the chain of nested WTExceptions; the recipient is skipped
							// only if an ObjectNoLongerExistsException appears in it, otherwise
							// the exception is rethrown.
							for (Throwable nestedWT = ex.getNestedThrowable();
								((nestedWT != null) &&
								(nestedWT instanceof WTException));
								nestedWT =
								((WTException)nestedWT).getNestedThrowable()) {
									if (nestedWT instanceof
										ObjectNoLongerExistsException) {
										isONLEException = true;
										break;
									}
							}
							if (!isONLEException) {
								// if the WTRuntimeException was not
								// a ONLE, then throw it,
								// otherwise just continue.
								throw ex;
							}
						}
					}
					else rcpnts.addElement(ref);
				}
				else {
					// Resolves the bare name to the first WTUser with that name; names of groups
					// or other principal types find nothing and are skipped.
					WTUser prin = getProxyUser(nextobj);
					if ( prin == null ) {
						// this shouldn't ever happen
						System.err.println(
							"No such principal: " + nextobj +
							" (or principal not accessible)");
						continue;
					}
					if ( !prin.isDisabled() )
						rcpnts.addElement(rf.getReference(prin));
				}
			}
		}

		//Log it.
		if (NOTIFY_LOGGER.isDebugEnabled()) {
			NOTIFY_LOGGER.debug("   NotificationSet.getRecipients - OUT: " +
				rcpnts);
		}

		return rcpnts;
	}

	/**
	 * Checks if the object passed would match this notification set if
	 * it were registered in the database.
	 * <BR> Two notifications are equivalent if they contain the same
	 * template name, subject and message text.
	 * The method will return false if the compared object is NULL.
	 * 
	 * @param ns1
	 *  The notification set to compare with this object.
	 * @return boolean
	 *  Returns true or false.
	 */
	protected boolean isEquivalent(NotificationSet ns1) {

		// Recipients are not compared; two sets with different recipients can still be equivalent.
		boolean status = true;

		if (ns1 == null) {
			status = false;
		}
		else if ((templateName == null) &&
			(ns1.templateName != null)) {
			status = false;
		}
		else if ((templateName != null) &&
			(!templateName.equals(ns1.templateName))) {
			status = false;
		}
		else if ((subject == null) &&
			(ns1.subject != null)) {
			status = false;
		}
		else if ((subject != null) &&
			(!subject.equals(ns1.subject))) {
			status = false;
		}
		else if ((messageBody == null) &&
			(ns1.messageBody != null)) {
			status = false;
		}
		else if ((messageBody != null) &&
			(!messageBody.equals(ns1.messageBody))) {
			status = false;
		}

		return status;
	}

	/**
	 * Used to obtain an Enumeration of object subscription listeners
	 * for this notification set.
	 * 
	 * @return Enumeration
	 *  An enumeration of the keys of the non-principal references.
	 * @exception WTException
	 *  if there is an error resolving the reference strings.
	 */
	protected Enumeration getListeners()
	throws WTException {

		//Log it.
		if (NOTIFY_LOGGER.isDebugEnabled()) {
			NOTIFY_LOGGER.debug("=> NotificationSet.getListeners - IN");
		}

		EnumeratorVector listeners = new EnumeratorVector();

		if (recipientSet == null) {
			//Log it.
			if (NOTIFY_LOGGER.isDebugEnabled()) {
				NOTIFY_LOGGER.debug("   getListeners - OUT: empty set");
			}
			return listeners;
		}

		Enumeration objs = recipientSet.elements();
		while (objs.hasMoreElements()) {

			String nextobj = (String)objs.nextElement();

			//only object refs are added
			if (nextobj.indexOf(":") == -1) {

				continue;
			}
			else {// this object is a ref
				WTReference ref = rf.getReference(nextobj);

				if ( ref instanceof WTPrincipalReference ) {
					continue;
				}

				// Yields the keys of non-principal references, not the references themselves; bare
				// names and principal references are skipped.
				listeners.addElement( ref.getKey());
			}
		}

		//Log it.
		if (NOTIFY_LOGGER.isDebugEnabled()) {
			NOTIFY_LOGGER.debug("   getListeners - OUT: " + listeners);
		}

		return listeners;
	}

    /**
    * Reads the version 50 format of this class from the input stream
    * and sets the current object state.
	*
	* @param	in ObjectInput
    **/

        private void readVersion2056197599922795122L(ObjectInput in)
            throws IOException , ClassNotFoundException {


                   this.messageBody = (String) in.readObject();

                   recipientSet = (WTStringSet) in.readObject() ;

				    if ((recipientSet!=null) &&
				        (recipientSet.toString().indexOf(PROXY_CLASSNAME_PREFIX)!=-1)) {
				      this.replaceProxyReferences();
				    }

                   this.subject = (String) in.readObject();

                   this.templateName = (String) in.readObject();

                   return;
        }

    /**
    * Reads an old format of this class.
	*
	* @param	in ObjectInput
	* @exception IOException
	* @exception ClassNotFoundException
    **/

        private void read40Version(ObjectInput in)
			throws IOException, ClassNotFoundException {

			// The 40 and 30 layout: a count of container groups, each with a UTF class name, a
			// count and that many recipient objects, which go through addRecipient so they are
			// stored as reference strings.
			int size = in.readInt();
			for(int i=0;i<size;i++){
				String containerClassname = in.readUTF();
				Vector recipients = new Vector();
				int count = in.readInt();
				for(int j=0;j<count;j++){
					try {
						addRecipient(in.readObject());
					} catch (WTException ex) {
						// The WTException is not passed on as the cause, so only the IOException
						// reaches the caller.
						throw new IOException();
					}
				}
			}

			// A second block of container groups holding UTF artifact names is read only to
			// advance the stream; the values are discarded.
			size = in.readInt();
			for(int i=0;i<size;i++){
				String containerClassname = in.readUTF();
				int count = in.readInt();
				for(int j=0;j<count;j++){
					String artifactName = in.readUTF();
				}
			}

			return;
		}

	private WTUser getProxyUser(String name)
	throws WTException {
		QuerySpec qSpec = new QuerySpec(WTUser.class);

		SearchCondition sc = new SearchCondition
			(WTUser.class, "name", "=",
			name);

		// Applies the condition to the first class of the query, the only one it names.
		qSpec.appendWhere(sc, new int[] { 0 });

		Enumeration results = PersistenceHelper.manager.find(qSpec);
		if ( results.hasMoreElements() )
			return (WTUser)results.nextElement();

		return null;
	}

	/**
	 * Replaces wt.federation.Proxy with wt.org.WT in the reference
	 * strings of the WTPrincipal recipients.
	 */
	private void replaceProxyReferences() {
		// Works on the string form of the whole set and rebuilds the set from it, replacing every
		// occurrence of the proxy prefix.
		String searchString = recipientSet.toString();
		String replaceString = null;
		int startIndex = 0;
		int foundIndex = searchString.indexOf(PROXY_CLASSNAME_PREFIX);
		while (foundIndex != -1) {
			if (replaceString == null) {
				replaceString = searchString.substring(startIndex,foundIndex).
					concat(WT_CLASSNAME_PREFIX);
			} else {
				replaceString = replaceString.concat(searchString.
					substring(startIndex,foundIndex).concat(
					WT_CLASSNAME_PREFIX));
			}
			startIndex = foundIndex + PROXY_CLASSNAME_PREFIX.length();
			foundIndex =
				searchString.indexOf(PROXY_CLASSNAME_PREFIX,startIndex);
		}
		// startIndex stays 0 when no prefix is found, so the string is reused unchanged.
		if (startIndex>0) {
			searchString = replaceString.concat(searchString.
				substring(startIndex));
		}

		try {
			// On a parse failure the error is printed and the set keeps its previous contents.
			recipientSet = new WTStringSet(searchString);
		} catch (DatastoreException e) {
			e.printStackTrace();
		}

	}

}
