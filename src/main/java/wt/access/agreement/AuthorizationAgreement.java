/*
 * Models one iteration of an authorization agreement, a persistable, revision-controlled object.
 * Its name and number are read from and written to its master, while its start and end dates,
 * pending-expiration interval, description, lifecycle-state list, related change types and
 * security label filter belong to the iteration itself. The date checks read the system clock on
 * every call, so their answers change over time without any field changing. The lifecycle-state
 * list is stored as Strings but is given out and taken in as State objects, and the getter, the
 * setter, the writer and the readers all convert between the two forms. Externalization writes the
 * superclass data first and then a fixed field order, and each readVersion method restores the
 * order of one older stream layout.
 */
package wt.access.agreement;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.server.TypeIdentifierUtility;
import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ColumnType;
import com.ptc.windchill.annotations.metadata.DerivedProperty;
import com.ptc.windchill.annotations.metadata.ForeignKeyRole;
import com.ptc.windchill.annotations.metadata.GenAsPersistable;
import com.ptc.windchill.annotations.metadata.GeneratedForeignKey;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.IconProperties;
import com.ptc.windchill.annotations.metadata.MyRole;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.Serialization;
import com.ptc.windchill.annotations.metadata.SetAccess;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.access.IdentityAccessControlled;
import wt.enterprise.RevisionControlled;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.folder.history.Movable;
import wt.inf.container.WTContained;
import wt.introspection.PropertyDisplayName;
import wt.introspection.introspectionResource;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.series.MultilevelSeries;
import wt.type.TypeDefinitionInfo;
import wt.type.Typed;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.VersionControlHelper;

/**
 * The fields used below, such as startDate, endDate, authorizationLifecycleStates and
 * securityLabelFilter, come from the generated superclass _AuthorizationAgreement, and the two
 * UIDs listed under versions are the older stream layouts handled by the readVersion methods.
 */
@GenAsPersistable(
  superClass=RevisionControlled.class,
  interfaces={Typed.class, WTContained.class, IdentityAccessControlled.class, Movable.class, 
              AuthorizationAgreementTypeInterface.class},
  serializable=Serialization.EXTERNALIZABLE_BASIC,
  versions={6049615454066909731L, 9105782560890453755L},
  properties={
    @GeneratedProperty(
      name="description",
      type=java.lang.String.class,
      javaDoc="A string attribute representing a user-entered description for this authorization agreement. "+
              " The description can be different for every iteration/version.",
      constraints=@PropertyConstraints(upperLimit=4000)),
    @GeneratedProperty(
      name="startDate",
      type=java.sql.Timestamp.class,
      constraints=@PropertyConstraints(required=true),
      javaDoc="This attribute represents the date and time at which this <code>AuthorizationAgreement</code> "+
      				"becomes active (as long as the life cycle state is in the approved state). "+
      				" An approved life cycle state, along with a current time between the start "+
      				"and end dates, defines whether an agreement is currently active.  The start "+
      				"date can be different for every iteration/version."),
    @GeneratedProperty(
      name="endDate",
      type=java.sql.Timestamp.class,
      constraints=@PropertyConstraints(required=true),
      javaDoc="This attribute represents the date and time at which this <code>AuthorizationAgreement</code> "+
      				"expires (as long as the life cycle state is in the approved state).  An "+
      				"approved life cycle state, along with a current time between the start "+
      				"and end dates, defines whether an agreement is currently active.  The "+
      				"end date can be different for every iteration/version."),
    @GeneratedProperty(
      name="pendingExpirationInterval",
      type=int.class,
      constraints=@PropertyConstraints(lowerLimit=0, required=true),
      javaDoc="This attribute represents the number of days before an <code>AuthorizationAgreement</code> is set "+
      				"to expire that we emit the pending expiration event.  The event will only be emitted "+
      				"for active <code>AuthorizationAgreement</code> iterations.  The pending expiration "+
      				"interval can be different for every iteration/version.",
      initialValue="0"),
    @GeneratedProperty(
      name="authorizationLifecycleStates",
      type=java.io.Serializable.class,
      columnProperties=@ColumnProperties(columnType=ColumnType.SMALL_BLOB),
      javaDoc="This attribute contains a list of life cycle states that apply to all AgreementAuthorizedObjects associated"+
              "with this AuthorizationAgreement. The String representation of the life cycle state State object is stored, so this" +
              "list is actually an ArrayList<String>. If the ArrayList is null, ALL life cycle states is assumed. If the ArrayList is not" +
              "null, it must contain at least one life cycle state String value. This AuthorizationAgreement only grants access to its" +
              "AgreementAuthorizedObjects if they are in one of the life cycle states that are specified in this list.<p>" +
              "In X-12 this field was originally declared ArrayList<State>, but State is not Evolvable so to avoid PDS errors that" +
              "occur when trying to persist a non-Evolvable object in a small blob, the list had to be changed to ArrayList<String>;" +
              "persisting String is also more efficient than State. Changing ArrayList<State> to ArrayList<String> doesn't cause a new" +
              "EXTERNALIZATION_VERSION_UID to be generated, so the field had to be declared Serializable instead. We want the new UID so the" +
              "Background Blob Rewriter will recognize the class change and rewrite this field for existing AuthorizationAgreement objects.<p>" +
              "Since all the code that uses the getter and setter for this field was written to expect ArrayList<State>, the getter" +
              "still returns ArrayList<State> and the setter still takes input ArrayList<State>.",
      accessors=@PropertyAccessors(getAccess = GetAccess.PRIVATE, setAccess = SetAccess.PRIVATE)), //List of lifecycle states of objects that can be associated with this agreement
    @GeneratedProperty(
      name="authorizedRelatedChangeTypes",
      type=java.util.ArrayList.class, 
      typeParameter="<java.lang.String>",
      columnProperties=@ColumnProperties(columnType=ColumnType.SMALL_BLOB), 
      javaDoc="This attribute contains a list of persisted type Strings associated with Related Change types to apply to this AuthorizationAgreement." +
              "  If the list is null, NO Related Change objects will be authorized.  If the list is not null, it must contain at least one persisted type "+
              "String value.  This AuthorizationAgreement extends access to Related Change objects that are both associated with an AgreementAuthorizedObject"+
              " specified for this AuthorizationAgreement and that have persisted type Strings specified in this field."),
    @GeneratedProperty(
      name="securityLabelFilter",
      type=wt.access.agreement.SecurityLabelFilter.class,
      columnProperties=@ColumnProperties(columnType=ColumnType.INLINE_BLOB),
      javaDoc="This attribute contains the agreement security label filter. " +
      		"The security label filter is used to specify which security label values " +
      		"the agreement can authorize. If this attribute is null, no security label " +
      		"filter is defined and the agreement authorizes the security label values " +
      		"as defined for the agreement type in the security labels configuration file.",
      accessors=@PropertyAccessors(getAccess = GetAccess.PRIVATE, setAccess = SetAccess.PRIVATE))
         },
       foreignKeys={
         @GeneratedForeignKey(
           foreignKeyRole=
             @ForeignKeyRole(
               name="master",
               type=wt.access.agreement.AuthorizationAgreementMaster.class,
               constraints=
                 @PropertyConstraints(
                   required=true),
               cascade=false),
               myRole=
               @MyRole(
                 name="iteration",
                 cascade=false)),
         @GeneratedForeignKey(
           name="AgreementDocumentLink",
           myRole=@MyRole(
             cardinality=Cardinality.ONE_TO_MANY,
             name="agreement",
             javaDoc="The <code>AuthorizationAgreement</code> iteration this link refers to"),
           foreignKeyRole=@ForeignKeyRole(
             name="document",
             type=wt.doc.WTDocument.class,
             owner=false,
             javaDoc="The <code>WTDocument</code> iteration this link refers to")),
       },
       derivedProperties={
        @DerivedProperty(
           name="name",
           derivedFrom="master>name"),
        @DerivedProperty(
           name="number",
           derivedFrom="master>number"),
		}, 
  iconProperties=@IconProperties(standardIcon = "netmarkets/images/agreement.gif", openIcon = "netmarkets/images/agreement.gif")
  )
public final class AuthorizationAgreement extends _AuthorizationAgreement
{
	static final long serialVersionUID = 1;

	// 60*60*24*1000 is computed in int arithmetic and equals 86,400,000, which fits in an int.
	// Because the constant is a long, pendingExpirationInterval * ONE_DAY is computed as a long
	// and cannot overflow for large intervals.
	static final long ONE_DAY= 60*60*24*1000;//86,400,000 (number of millis in a day)

	protected final static Logger log = LogR.getLogger(CLASSNAME);

	/**
	* This method returns the name of this agreement's master.  The master
	* is the object this iteration belongs to.
	* @return The master's name.
	*/
	public String getName()
	{
		// If getMaster() returns null, the cast yields null and the call throws a
		// NullPointerException. It is caught so that an iteration without a master reports a null
		// name, which lets toString still run.
		try
		{
			return ((AuthorizationAgreementMaster) getMaster()).getName();
		}
		catch(NullPointerException npe)
		{
			return null;
		}
	}

	/**
	* This method sets the name of this agreement's master.  The master
	* is the object this iteration belongs to.
	* @param name The master's name.
	* @exception WTPropertyVetoException Thrown when a constraint is violated.
	*/
	public void setName(String name) throws WTPropertyVetoException
	{
		((AuthorizationAgreementMaster) getMaster()).setName(name);
	}

	/**
	* This method returns the number of this agreement's master.  The master
	* is the object this iteration belongs to.
	* @return The master's number.
	*/
	public String getNumber()
	{
		// Same guard as getName: a missing master gives a null number instead of an exception.
		try
		{
			return ((AuthorizationAgreementMaster) getMaster()).getNumber();
		}
		catch(NullPointerException npe)
		{
			return null;
		}
	}

	/**
	* This method sets the number of this agreement's master.  The master
	* is the object this iteration belongs to.
	* @param number The master's number.
	* @exception WTPropertyVetoException Thrown when a constraint is violated.
	*/
	public void setNumber(String number) throws WTPropertyVetoException
	{
		((AuthorizationAgreementMaster) getMaster()).setNumber(number);
	}
	
	// The unchecked casts are needed because the field is declared Serializable while it really
	// holds an ArrayList.
	@SuppressWarnings("unchecked")
	public ArrayList<State> getAuthorizationLifecycleStates() {
		ArrayList<State> states = null;
		// A null list, an empty list, or a list whose first element is not a String (a list still
		// in State form from an older stream) is returned as it stands. In that case the caller
		// gets the stored list object itself, not a copy.
		if (authorizationLifecycleStates == null || ((ArrayList<String>)authorizationLifecycleStates).isEmpty() || !(((ArrayList<?>)authorizationLifecycleStates).get(0) instanceof String)) {
			return (ArrayList<State>)authorizationLifecycleStates;
		}
		// Only the first element is checked, so the list is assumed to be uniform: either all
		// Strings or all States.
		states = new ArrayList<State>(((ArrayList<String>)authorizationLifecycleStates).size());
		for (String stateStr : ((ArrayList<String>)authorizationLifecycleStates)) {
			// Each stored String is turned back into a State. A stored list of two Strings gives a
			// new list of two States, so changes the caller makes to this result do not reach the
			// field.
			states.add(State.toState(stateStr));
		}
		return states;
	}

	// Setting takes State objects but stores their String forms, so a later call to the getter
	// builds new State objects from those Strings.
	public void setAuthorizationLifecycleStates(ArrayList<State> authorizationLifecycleStates) throws WTPropertyVetoException {
		// Validation runs before any assignment, so an empty list is vetoed and the old value
		// stays in place. A null list is accepted.
		authorizationLifecycleStatesValidate(authorizationLifecycleStates);
		if (authorizationLifecycleStates != null) {
			// A new list is built rather than keeping the caller's list. Duplicate states are
			// kept, and a null element would fail when toString is called on it.
			this.authorizationLifecycleStates = new ArrayList<String>(authorizationLifecycleStates.size());
			for (State state : authorizationLifecycleStates) {
				((ArrayList<String>) this.authorizationLifecycleStates).add(state.toString());
			}
		}
		else {
			this.authorizationLifecycleStates = null;
		}
	}

	// Unwraps the map held by the SecurityLabelFilter, or returns null when no filter object is
	// set.
	public Map<String, Set<String>> getSecurityLabelFilter() {
		Map<String, Set<String>> slFilter = null;
		if (securityLabelFilter != null) {
			slFilter = securityLabelFilter.getSlFilter();
		}
		
		return slFilter;
	}

	// A non-null map either replaces the contents of the existing filter object or creates a new
	// one. A null map removes the filter object altogether, so the getter then returns null.
	public void setSecurityLabelFilter(Map<String, Set<String>> slFilter) throws WTInvalidParameterException {
		if (slFilter != null) {
			if (securityLabelFilter == null) {
				securityLabelFilter = new SecurityLabelFilter(slFilter);
			} else {
				securityLabelFilter.setSlFilter(slFilter);
			}
		}
		else {
			securityLabelFilter = null;
		}
	}

	// The caller's list is stored as the same object, so later changes the caller makes to it also
	// change this agreement. Only a non-null empty list is vetoed.
	public void setAuthorizedRelatedChangeTypes(ArrayList<String> types) throws WTPropertyVetoException {
	    authorizedRelatedChangeTypesValidate(types);
	    this.authorizedRelatedChangeTypes = types;
	}

	// Creating an agreement through this factory goes through initialize, which refuses to build
	// one when the agreement service reports that agreements are disabled.
	public static AuthorizationAgreement newAuthorizationAgreement() throws WTException
	{
		AuthorizationAgreement agreement = new AuthorizationAgreement();
		agreement.initialize();
		return agreement;
	}

	protected void initialize() throws WTException
	{
		// The enablement check comes before super.initialize(), so no superclass setup runs for an
		// agreement that cannot be created.
		if (!AgreementHelper.service.isAgreementsEnabled())
		{
			throw new AgreementException(null, "wt.access.agreement.agreementResource",
				"AGREEMENTS_CANNOT_BE_INITIALIZED", (Object[]) null);
		}
		super.initialize();
	}

	// Same as the no-argument factory, but also sets the name and number on the master.
	public static AuthorizationAgreement newAuthorizationAgreement(String name, String number) throws WTException
	{
		AuthorizationAgreement agreement = new AuthorizationAgreement();
		agreement.initialize(name, number);
		return agreement;
	}

	protected void initialize(String name, String number) throws WTException
	{
		// The no-argument initialize runs first, so the enablement check and superclass setup are
		// done before setName and setNumber use the master.
		initialize();
		try
		{
			// Both setters write through to the master. A veto from either is wrapped in a
			// WTException, so the factory exposes only WTException.
			setName(name);
			setNumber(number);
		}
		catch(WTPropertyVetoException e)
		{
			// there's not really anything we can/should do here
			throw new WTException(e);
		}
	}

	/**
	 *	Explanation of Pending Expiration
	 *  - active agreements warn when they will expire by means of a pending expiration event
	 *	Return the agreement's pending expiration time.
	 *
	 * 	Possibility 1:	pendingExpirationInterval == 0
	 *		do not send a pending expiration notice
	 *
	 *	Possibility 2:   	pendingExpirationInterval != 0 && endDate != null
	 *		send notice at (endDate - pendingExpirationInterval)
	 */
	public Timestamp getPendingExpireTime()
	{
		Timestamp pendingExpirationTime = null;
		// Both conditions are checked here because getPendingExpireTimeInMillis returns 0 when it
		// has nothing to compute, and 0 would otherwise become a Timestamp at the epoch.
		if (endDate != null && pendingExpirationInterval != 0)
		{
			long millis = getPendingExpireTimeInMillis();	//keep only one place where we calculate pendingExpirationTime
			pendingExpirationTime = new Timestamp(millis);
		}
		return pendingExpirationTime;
	}

	/**
		if endDate != null && pendingExpirationInterval != 0 then pExpireTime = endDate - pendingExpirationInterval days else pExpireTime = 0
	**/
	public long getPendingExpireTimeInMillis()
	{
		if (endDate != null && pendingExpirationInterval != 0)
		{
			// get the pending expiration time in millis.  Note
			// that we are taking the interval and multiplying
			// by the number of millis in day.  We use 24hrs
			// as the definition of "a day".
			return endDate.getTime() - (pendingExpirationInterval * ONE_DAY); //86,400,000 milliseconds in a day
		}
		// A return of 0 means there is no pending-expiration time, either because there is no end
		// date or because the interval is 0.
		return 0;
	}

	/**
	 * 	@return true if Pending Interval time computed from pendingExpirationInterval has passed
	 *	false if Pending Interval cannot be computed or if Pending Interval not yet reached
	**/
	public boolean hasPendingIntervalTimePassed() 
	{
		// The guard has to be repeated because the 0 sentinel would otherwise make
		// currentTimeMillis >= 0 true, and every agreement without an interval would count as past
		// its pending time.
		if (endDate != null && pendingExpirationInterval != 0)
		{
			long currentTimeMillis = System.currentTimeMillis();
			return currentTimeMillis >= getPendingExpireTimeInMillis();
		}
		return false;
	}

	/**
	* Return true if the current time is greater than or equal to
	* the agreement's expiration time.
	**/
	public boolean isExpired()
	{
		boolean expired= false;
		if (endDate != null)
		{
			long currentTimeMillis = System.currentTimeMillis();
			// The end boundary is inclusive: at exactly endDate the agreement is already expired.
			// A null end date never expires.
			expired= (currentTimeMillis >= endDate.getTime());
		}
		return expired;
	}

	/**
	* Return true if the current time is less than start date time.
	**/
	public boolean isPending()
	{
		boolean pending = false;
		if (startDate != null)
		{
			long currentTimeMillis = System.currentTimeMillis();
			// The start boundary is exclusive here, so at exactly startDate the agreement is no
			// longer pending. A null start date is never pending.
			pending = (currentTimeMillis < startDate.getTime());	//if current time < start time
		}
		return pending;
	}

	public TypeDefinitionInfo getTypeDefinitionInfo() {
		return null;
	}

	public Object getValue() {
		return null;
	}

	public void setValue(String a, String b) {
		return;
	}

	public String getFlexTypeIdPath() {
		return null;				
	}

	/**
	* Return true if the current time is within [start, end); a missing date is treated as unbounded.
	**/

	public boolean isActive()
	{
		long currentTimeMillis = System.currentTimeMillis();
		// Only the dates are checked here, not the lifecycle state. For example, with no start
		// date and an end date one second from now, the agreement is active until that second
		// passes.
		boolean active = (	(startDate == null || currentTimeMillis >= startDate.getTime()) &&
							(endDate == null || currentTimeMillis < endDate.getTime())
						);
		return active;
	}

	/**
	 * This is a static method for checking if a set of start/end dates is active.
	*/
	public static boolean isActive(long sDate, long eDate)
	{
		long currentTimeMillis = System.currentTimeMillis();
		// A value of 0 stands for an unbounded date, which matches getStartDateMillis and
		// getEndDateMillis returning 0 for a null date, so their results can be passed straight
		// in.
		boolean active = (	(sDate == 0 || currentTimeMillis >= sDate) &&
							(eDate == 0 || currentTimeMillis < eDate)
						);
		return active;
	}

	/**
	 * This is a static method for checking if a start date is pending.
	*/
	public static boolean isPending(long sDate)
	{
		long currentTimeMillis = System.currentTimeMillis();
		// A start of 0 means unbounded and therefore never pending.
		boolean pending = (	(sDate != 0) && (currentTimeMillis < sDate));

		return pending;
	}

	/**
	* Return start time in milliseconds or 0 if no startDate exists.
	**/
	public long getStartDateMillis()
	{
		return ((startDate != null) ? startDate.getTime() : 0);
	}

	/**
	* Return end time in milliseconds or 0 if no endDate exists.
	**/
	public long getEndDateMillis()
	{
		return ((endDate != null) ? endDate.getTime() : 0);
	}

	public Long getMasterId() throws WTException
	{
		// The key of the master reference is cast to ObjectIdentifier, and its numeric id is
		// boxed. Getting the key throws if there is no master reference, which toString catches.
		return new Long(((ObjectIdentifier)getMasterReference().getKey()).getId());
	}

	public MultilevelSeries getVersionSeries() throws WTException
	{
		return VersionControlHelper.getVersionIdentifier(this).getSeries();
	}

	public TypeIdentifier getTypeIdentifier() {
		return TypeIdentifierUtility.getTypeIdentifier(this);
	}

	protected void authorizationLifecycleStatesValidate(ArrayList<State> stateList)
    throws WTPropertyVetoException
	{
		// A null list is allowed. Only a non-null but empty list is rejected, and the veto carries
		// the property's display name and "0".
		if ((stateList != null) && (stateList.isEmpty()))
		{
			Object[] interval = new Object[] {new PropertyDisplayName(CLASSNAME, "authorizationLifecycleStates"), "0"};
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.INFO_NOT_FOUND, interval, new PropertyChangeEvent(this, "authorizationLifecycleStates", stateList, null));
		}
	}

	protected void authorizedRelatedChangeTypesValidate(ArrayList<String> types)
    throws WTPropertyVetoException
    {
		// The same rule as for lifecycle states: null is allowed, and an empty list is vetoed.
		if ((types != null) && (types.isEmpty()))
        {
			Object[] interval = new Object[] {new PropertyDisplayName(CLASSNAME, "authorizedRelatedChangeTypes"), "0"};
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.INFO_NOT_FOUND, interval, new PropertyChangeEvent(this, "authorizedRelatedChangeTypes", types, null));
    	}
    }

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("Authorization Agreement\n");
		sb.append("\tname = " + getName() + "\n");
		sb.append("\tnumber = " + getNumber() + "\n");
		sb.append("\tpending expiration interval = " + getPendingExpirationInterval() + "\n");
		sb.append("\tstart date = " + getStartDate() + "\n");
		sb.append("\tend date = " + getEndDate() + "\n");
		sb.append("\tdescription = " + getDescription() + "\n");
		// Any exception from getMasterId, including one caused by a missing master reference,
		// leaves the text "Unknown" in place.
		String masterId = "Unknown";
		try
		{
			masterId = getMasterId().toString();
		}
		catch(Exception e){}
		sb.append("\tmaster id = " + masterId + "\n");
		// The stored field is printed as it is, so it shows String values, or State values for a
		// list not yet converted, and not what the getter would return.
		sb.append("\tauthorization life cycle states = " + authorizationLifecycleStates + "\n");
		sb.append("\tauthorized related change types = " + authorizedRelatedChangeTypes + "\n");
		sb.append("\tsecurity label filter = " + securityLabelFilter + "\n");
		sb.append("\toid = " + PersistenceHelper.getObjectIdentifier(this) + "\n");
		return sb.toString();
	}

	//method writeExternal(ObjectOutput)
	public void writeExternal( ObjectOutput output )
	throws IOException
	{
		// This UID is the current one, _AuthorizationAgreement.EXTERNALIZATION_VERSION_UID; the readers
		// are chosen by it, and the field order below must match readVersion8587868145204027206L exactly.
		output.writeLong(8587868145204027206L);
		// The superclass data comes first in the stream, and the readers read it first as well
		// unless skipSuper is set.
		super_writeExternal_AuthorizationAgreement(output);
		// This call normalizes the field to String form first, so a list still holding States from
		// an old stream is written as Strings.
		readVersion_ConvertAuthorizationLifecycleStates((ArrayList<?>)authorizationLifecycleStates);
		output.writeObject(authorizationLifecycleStates);
		output.writeObject(authorizedRelatedChangeTypes);
		output.writeObject(containerReference);
		output.writeObject(description);
		output.writeObject(documentReference);
		output.writeObject(endDate);
		// The interval is written as a primitive int, and the readers read it back with readInt at
		// the same position.
		output.writeInt(pendingExpirationInterval);
		output.writeObject(securityLabelFilter);
		output.writeObject(startDate);
		output.writeObject(typeDefinitionReference);
		output.writeObject(typeInfoAuthorizationAgreement);
		// The attribute container is written only for streams that are not PDS, and the readers
		// use the same test, so the two sides stay aligned.
		if (!(output instanceof PDSObjectOutput))
		{
			output.writeObject(theAttributeContainer);
		}
		
	}

	@SuppressWarnings("unchecked")
	private void readVersion_ConvertAuthorizationLifecycleStates( ArrayList list )
	{
		// A null list, an empty list, or a list whose first element is a String is stored without
		// conversion. Only a list that starts with a non-String element goes through the setter,
		// which turns State objects into Strings.
		if (list == null || list.isEmpty() || list.get(0) instanceof String)
		{
			// Original UID of previous version or we've already rewritten the field
			this.authorizationLifecycleStates = list;
		}
		else
		{
			try
			{
				// The setter's veto cannot occur here, since it only fires on an empty list and
				// empty lists take the first branch. It is wrapped as unchecked only because the
				// readers do not declare that exception.
				setAuthorizationLifecycleStates(list);
			}
			catch (WTPropertyVetoException e) 
			{
				throw new WTRuntimeException(e);
			}
		}
	}

	boolean readVersion6049615454066909731L(ObjectInput input, long classVersionUID,
		boolean skipSuper) throws IOException, ClassNotFoundException
	{
		// Read version 6049615454066909731 of object.
		if (!skipSuper)
		{
			// skipSuper lets a caller that has already read the superclass data avoid reading it a
			// second time.
			super_readExternal_AuthorizationAgreement(input);
		}

		// The state list is converted as it is read, so an object loaded from this layout holds
		// Strings from then on.
		readVersion_ConvertAuthorizationLifecycleStates((ArrayList<?>)input.readObject());
		authorizedRelatedChangeTypes = (java.util.ArrayList<java.lang.String>) input.readObject();
		containerReference = (wt.inf.container.WTContainerRef) input.readObject();
		description = (java.lang.String) input.readObject();
		documentReference = (wt.fc.ObjectReference) input.readObject();
		endDate = (java.sql.Timestamp) input.readObject();
		// The field order must match the order in which this layout was written. Reading one field
		// out of place would shift every later read.
		pendingExpirationInterval = input.readInt();
		startDate = (java.sql.Timestamp) input.readObject();
		typeDefinitionReference = (wt.type.TypeDefinitionReference) input.readObject();
		typeInfoAuthorizationAgreement = (wt.access.agreement.AuthorizationAgreementTypeInfo) input.readObject();
		// securityLabelFilter is not part of this version's stream, so reset it to null
		securityLabelFilter = null;
		// This matches the writer: the attribute container is present only when the stream is not
		// a PDS stream.
		if (!(input instanceof PDSObjectInput))
		{
			theAttributeContainer = (wt.iba.value.AttributeContainer) input.readObject();
		}

		// Returns true to report that this layout was read.
		return true;
	}

	// Reads an older layout without the security label filter, taking the state list in its stored form.
	boolean readVersion9105782560890453755L(ObjectInput input, long classVersionUID, boolean skipSuper)
	throws IOException, ClassNotFoundException
	{
		if (!skipSuper)
		{
			super_readExternal_AuthorizationAgreement(input);
		}
		// The value is kept in whatever form it was stored. If it holds States, the getter still
		// returns them correctly, and the next writeExternal converts them to Strings.
		authorizationLifecycleStates = (Serializable)input.readObject();	

		authorizedRelatedChangeTypes = (java.util.ArrayList<java.lang.String>) input.readObject();
		containerReference = (wt.inf.container.WTContainerRef) input.readObject();
		description = (java.lang.String) input.readObject();
		documentReference = (wt.fc.ObjectReference) input.readObject();
		endDate = (java.sql.Timestamp) input.readObject();
		pendingExpirationInterval = input.readInt();
		startDate = (java.sql.Timestamp) input.readObject();
		typeDefinitionReference = (wt.type.TypeDefinitionReference) input.readObject();
		typeInfoAuthorizationAgreement = (wt.access.agreement.AuthorizationAgreementTypeInfo) input.readObject();
		
		// securityLabelFilter is not part of this version's stream, so reset it to null
		securityLabelFilter = null;
		
		// As with the other layout, the attribute container is read only from non-PDS streams.
		if (!(input instanceof PDSObjectInput))
		{
			theAttributeContainer = (wt.iba.value.AttributeContainer) input.readObject();
		}

		return true;
	}
}
