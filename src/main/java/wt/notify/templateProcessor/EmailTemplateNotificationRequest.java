package wt.notify.templateProcessor;

import java.util.Locale;

import wt.mail.WTMimeMessage;
import wt.notify.Notification;
import wt.notify.TemplateEmailNotification;
import wt.util.WTContext;
import wt.util.WTException;

public class EmailTemplateNotificationRequest implements Notification {

	static final long serialVersionUID = 1;

	private String[] addresses;
	private final TemplateEmailNotification content = new TemplateEmailNotification(null);

	public static EmailTemplateNotificationRequest newEmailTemplateNotificationRequest(String[] addresses, Object templateProcessor, String template)
			throws WTException {
		EmailTemplateNotificationRequest request = new EmailTemplateNotificationRequest();
		request.addresses = addresses;
		request.content.setTemplateProcessor(templateProcessor);
		request.content.setTemplate(template);
		return request;
	}

	public void setSubject(String resource, String key, Object[] inserts) {
		content.setSubjectResource(resource);
		content.setSubjectMessageKey(key);
		content.setSubjectInserts(inserts);
	}

	public void setSender(String sender) {
		content.setSender(sender);
	}

	public void setBody(String body) {
		content.setBody(body);
	}

	public String getBody() throws WTException {
		return content.getBody();
	}

	public String getContentType() {
		return content.getContentType();
	}

	public void send() throws WTException {
		Locale locale = WTContext.getContext().getLocale();
		String body = content.getBody(locale);
		String subject = content.getSubject(locale);
		for (int i = 0; addresses != null && i < addresses.length; i++) {
			String address = addresses[i] == null ? "" : addresses[i].trim();
			if (address.length() == 0) {
				continue;
			}
			WTMimeMessage message = new WTMimeMessage();
			message.addRecipient(address);
			if (content.getSender() != null) {
				message.setFrom(content.getSender());
			}
			message.setSubject(subject);
			try {
				message.addBodyPart(content.getContentType(), body);
			}
			catch (java.io.IOException e) {
				throw new WTException(e);
			}
			message.send();
		}
	}
}
