package wt.meeting;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;

import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _MeetingCenterMeeting extends Meeting {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = MeetingCenterMeeting.class.getName();

	public static final String MEETING_KEY = "meetingKey";
	public static final String CENTER_ID = "centerId";
	public static final String URL = "url";

	String meetingKey;
	String centerId;
	URL url;

	public String getMeetingKey() {
		return meetingKey;
	}

	public void setMeetingKey(String meetingKey) throws WTPropertyVetoException {
		this.meetingKey = meetingKey;
	}

	public String getCenterId() {
		return centerId;
	}

	public void setCenterId(String centerId) throws WTPropertyVetoException {
		this.centerId = centerId;
	}

	public URL getUrl() {
		return url;
	}

	public void setUrl(URL url) throws WTPropertyVetoException {
		this.url = url;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = 3318475521946620139L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(meetingKey);
		output.writeObject(centerId);
		output.writeObject(url);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
		meetingKey = (String) input.readObject();
		centerId = (String) input.readObject();
		url = (URL) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(MEETING_KEY, meetingKey);
		output.setString(CENTER_ID, centerId);
		output.setString(URL, url == null ? null : url.toExternalForm());
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		meetingKey = input.getString(MEETING_KEY);
		centerId = input.getString(CENTER_ID);
		String urlString = input.getString(URL);
		try {
			url = urlString == null ? null : new URL(urlString);
		} catch (MalformedURLException e) {
			throw new DatastoreException(e);
		}
	}
}
