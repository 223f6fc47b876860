package wt.calendar;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.WTObject;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class CalendarComponent extends WTObject implements Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = CalendarComponent.class.getName();

	public static final String START_DATE = "start_date";
	public static final String END_DATE = "end_date";
	public static final String WORKING_DAY = "workingDay";
	public static final String DELEGATE = "delegate";

	Timestamp start_date;
	Timestamp end_date;
	boolean workingDay = true;
	WTPrincipalReference delegate;

	public static CalendarComponent newCalendarComponent() throws WTException {
		return new CalendarComponent();
	}

	public void checkStartEnd() throws WTPropertyVetoException {
		if (start_date != null && end_date != null && start_date.after(end_date))
			throw new WTPropertyVetoException("Start date is greater than End date.", new PropertyChangeEvent(this, END_DATE, start_date, end_date));
	}

	public Timestamp getStart_date() {
		return start_date;
	}

	public void setStart_date(Timestamp start_date) throws WTPropertyVetoException {
		this.start_date = start_date;
	}

	public Timestamp getEnd_date() {
		return end_date;
	}

	public void setEnd_date(Timestamp end_date) throws WTPropertyVetoException {
		this.end_date = end_date;
	}

	public boolean isWorkingDay() {
		return workingDay;
	}

	public void setWorkingDay(boolean workingDay) throws WTPropertyVetoException {
		this.workingDay = workingDay;
	}

	public WTPrincipalReference getDelegate() {
		return delegate;
	}

	public void setDelegate(WTPrincipalReference delegate) throws WTPropertyVetoException {
		this.delegate = delegate;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = -2184905566403386913L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(start_date);
		output.writeObject(end_date);
		output.writeBoolean(workingDay);
		output.writeObject(delegate);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
		start_date = (Timestamp) input.readObject();
		end_date = (Timestamp) input.readObject();
		workingDay = input.readBoolean();
		delegate = (WTPrincipalReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setTimestamp(START_DATE, start_date);
		output.setTimestamp(END_DATE, end_date);
		output.setBoolean(WORKING_DAY, workingDay);
		output.writeObject(DELEGATE, delegate, WTPrincipalReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		start_date = input.getTimestamp(START_DATE);
		end_date = input.getTimestamp(END_DATE);
		workingDay = input.getBoolean(WORKING_DAY);
		delegate = (WTPrincipalReference) input.readObject(DELEGATE, delegate, WTPrincipalReference.class, true);
	}
}
