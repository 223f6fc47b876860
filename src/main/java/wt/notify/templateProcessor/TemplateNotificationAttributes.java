package wt.notify.templateProcessor;

import java.io.Serializable;
import java.util.Vector;

import wt.util.WTMessage;

public class TemplateNotificationAttributes implements Serializable {

	static final long serialVersionUID = 1;

	private Vector infoList = new Vector();
	private Vector targetObjectList = new Vector();
	private WTMessage eventKey;
	private WTMessage eventLabel;
	private String eventInitiator;
	private WTMessage trxDescription;

	public Vector getInfoList() {
		return infoList;
	}

	public void setInfoList(Vector infoList) {
		this.infoList = infoList;
	}

	public Vector getTargetObjectList() {
		return targetObjectList;
	}

	public void setTargetObjectList(Vector targetObjectList) {
		this.targetObjectList = targetObjectList;
	}

	public WTMessage getEventKey() {
		return eventKey;
	}

	public void setEventKey(WTMessage eventKey) {
		this.eventKey = eventKey;
	}

	public WTMessage getEventLabel() {
		return eventLabel;
	}

	public void setEventLabel(WTMessage eventLabel) {
		this.eventLabel = eventLabel;
	}

	public String getEventInitiator() {
		return eventInitiator;
	}

	public void setEventInitiator(String eventInitiator) {
		this.eventInitiator = eventInitiator;
	}

	public WTMessage getTrxDescription() {
		return trxDescription;
	}

	public void setTrxDescription(WTMessage trxDescription) {
		this.trxDescription = trxDescription;
	}
}
