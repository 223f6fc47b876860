package wt.notify;

import java.util.Locale;

import wt.util.WTException;

public interface TemplateNotification extends Notification {

	public Object getTemplateProcessor();

	public String getBody(Locale locale) throws WTException;
}
