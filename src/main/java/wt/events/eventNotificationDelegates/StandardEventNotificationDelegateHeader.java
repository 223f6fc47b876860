package wt.events.eventNotificationDelegates;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;

import wt.fc.ObjectIdentifier;
import wt.util.WTMessage;

public class StandardEventNotificationDelegateHeader implements Serializable
{
	static final long serialVersionUID = 1;

	private Timestamp dateTime;
	private String eventKey;
	private WTMessage eventLabel;
	private String ipAddress;
	private String userName;
	private ObjectIdentifier userID;
	private String userOrganizationName;
	private ArrayList transactionDescription;

	public StandardEventNotificationDelegateHeader() {
	}

	public StandardEventNotificationDelegateHeader(StandardEventNotificationDelegateHeader other) {
		this.dateTime = other.dateTime;
		this.eventKey = other.eventKey;
		this.eventLabel = other.eventLabel;
		this.ipAddress = other.ipAddress;
		this.userName = other.userName;
		this.userID = other.userID;
		this.userOrganizationName = other.userOrganizationName;
		this.transactionDescription = (other.transactionDescription != null) ? new ArrayList(other.transactionDescription) : null;
	}

	public Timestamp getDateTime() {
		return dateTime;
	}

	public void setDateTime(Timestamp dateTime) {
		this.dateTime = dateTime;
	}

	public String getEventKey() {
		return eventKey;
	}

	public void setEventKey(String eventKey) {
		this.eventKey = eventKey;
	}

	public WTMessage getEventLabel() {
		return eventLabel;
	}

	public void setEventLabel(WTMessage eventLabel) {
		this.eventLabel = eventLabel;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public ObjectIdentifier getUserID() {
		return userID;
	}

	public void setUserID(ObjectIdentifier userID) {
		this.userID = userID;
	}

	public String getUserOrganizationName() {
		return userOrganizationName;
	}

	public void setUserOrganizationName(String userOrganizationName) {
		this.userOrganizationName = userOrganizationName;
	}

	public ArrayList getTransactionDescription() {
		return transactionDescription;
	}

	public void setTransactionDescription(ArrayList transactionDescription) {
		this.transactionDescription = transactionDescription;
	}
}
