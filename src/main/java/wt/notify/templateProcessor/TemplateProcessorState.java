package wt.notify.templateProcessor;

import java.io.Serializable;

import wt.fc.ObjectReference;
import wt.util.WTMessage;

public class TemplateProcessorState implements Serializable {

	static final long serialVersionUID = 1;

	private String contextAction;
	private String contextClassName;
	private Object contextObj;
	private WTMessage message;
	private WTMessage subject;
	private String subscriptionKey;
	private String subscriptionOwnerName;
	private String subscriptionOwnerEmail;
	private ObjectReference subscriptionRef;

	public String getContextAction() {
		return contextAction;
	}

	public void setContextAction(String contextAction) {
		this.contextAction = contextAction;
	}

	public String getContextClassName() {
		return contextClassName;
	}

	public void setContextClassName(String contextClassName) {
		this.contextClassName = contextClassName;
	}

	public Object getContextObj() {
		return contextObj;
	}

	public void setContextObj(Object contextObj) {
		this.contextObj = contextObj;
	}

	public WTMessage getMessage() {
		return message;
	}

	public void setMessage(WTMessage message) {
		this.message = message;
	}

	public WTMessage getSubject() {
		return subject;
	}

	public void setSubject(WTMessage subject) {
		this.subject = subject;
	}

	public String getSubscriptionKey() {
		return subscriptionKey;
	}

	public void setSubscriptionKey(String subscriptionKey) {
		this.subscriptionKey = subscriptionKey;
	}

	public String getSubscriptionOwnerName() {
		return subscriptionOwnerName;
	}

	public void setSubscriptionOwnerName(String subscriptionOwnerName) {
		this.subscriptionOwnerName = subscriptionOwnerName;
	}

	public String getSubscriptionOwnerEmail() {
		return subscriptionOwnerEmail;
	}

	public void setSubscriptionOwnerEmail(String subscriptionOwnerEmail) {
		this.subscriptionOwnerEmail = subscriptionOwnerEmail;
	}

	public ObjectReference getSubscriptionRef() {
		return subscriptionRef;
	}

	public void setSubscriptionRef(ObjectReference subscriptionRef) {
		this.subscriptionRef = subscriptionRef;
	}
}
