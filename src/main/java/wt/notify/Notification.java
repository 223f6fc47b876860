package wt.notify;

import java.io.Serializable;

import wt.util.WTException;

public interface Notification extends Serializable {

	void send() throws WTException;

	void setSender(String sender);

	void setBody(String body);

	String getBody() throws WTException;

	String getContentType();
}
