package wt.calendar;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.PersistenceServerHelper;
import wt.fc.WTObject;
import wt.org.WTPrincipalReference;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

public class WTCalendar extends WTObject implements Ownable, Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = WTCalendar.class.getName();

	public static final String ALLOWED_GRANULARITY = "allowedGranularity";
	public static final String DELEGATE_INDEFINITELY_DATE = "delegateIndefinitelyDate";
	public static final String DELEGATE_INDEFINITELY_PREF = "delegateIndefinitelyPRef";

	public static final long DAY = 86400000L;

	public static boolean VERBOSE = false;

	public static WTPrincipalReference SYS_CAL_OWNER = null;

	static {
		try {
			VERBOSE = WTProperties.getLocalProperties().getProperty("wt.calendar.verbose", false);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	long allowedGranularity = DAY;
	Timestamp delegateIndefinitelyDate;
	WTPrincipalReference delegateIndefinitelyPRef;
	Ownership ownership;

	public static WTCalendar newWTCalendar(WTPrincipalReference owner, WTCalendar parent) throws WTException {
		WTCalendar calendar = new WTCalendar();
		calendar.setOwnership(Ownership.newOwnership(owner));
		PersistenceServerHelper.manager.insert(calendar);
		if (parent != null)
			PersistenceServerHelper.manager.insert(ParentChildLink.newParentChildLink(parent, calendar));
		return calendar;
	}

	public long getAllowedGranularity() {
		return allowedGranularity;
	}

	public void setAllowedGranularity(long allowedGranularity) throws WTPropertyVetoException {
		this.allowedGranularity = allowedGranularity;
	}

	public Timestamp getDelegateIndefinitelyDate() {
		return delegateIndefinitelyDate;
	}

	public void setDelegateIndefinitelyDate(Timestamp delegateIndefinitelyDate) throws WTPropertyVetoException {
		this.delegateIndefinitelyDate = delegateIndefinitelyDate;
	}

	public WTPrincipalReference getDelegateIndefinitelyPRef() {
		return delegateIndefinitelyPRef;
	}

	public void setDelegateIndefinitelyPRef(WTPrincipalReference delegateIndefinitelyPRef) throws WTPropertyVetoException {
		this.delegateIndefinitelyPRef = delegateIndefinitelyPRef;
	}

	public Ownership getOwnership() {
		return ownership;
	}

	public void setOwnership(Ownership ownership) {
		this.ownership = ownership;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = 3412657090114517843L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeLong(allowedGranularity);
		output.writeObject(delegateIndefinitelyDate);
		output.writeObject(delegateIndefinitelyPRef);
		output.writeObject(ownership);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
		allowedGranularity = input.readLong();
		delegateIndefinitelyDate = (Timestamp) input.readObject();
		delegateIndefinitelyPRef = (WTPrincipalReference) input.readObject();
		ownership = (Ownership) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setLong(ALLOWED_GRANULARITY, allowedGranularity);
		output.setTimestamp(DELEGATE_INDEFINITELY_DATE, delegateIndefinitelyDate);
		output.writeObject(DELEGATE_INDEFINITELY_PREF, delegateIndefinitelyPRef, WTPrincipalReference.class, true);
		output.writeObject(OWNERSHIP, ownership, Ownership.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		allowedGranularity = input.getLong(ALLOWED_GRANULARITY);
		delegateIndefinitelyDate = input.getTimestamp(DELEGATE_INDEFINITELY_DATE);
		delegateIndefinitelyPRef = (WTPrincipalReference) input.readObject(DELEGATE_INDEFINITELY_PREF, delegateIndefinitelyPRef, WTPrincipalReference.class, true);
		ownership = (Ownership) input.readObject(OWNERSHIP, ownership, Ownership.class, true);
	}
}
