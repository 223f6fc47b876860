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

	private String event;
	private String trxDescription;
	private String message;
	private String subscriptionOwner;
	private String eventInitiator;
	private final java.util.List<String> objectIdentities = new java.util.ArrayList<String>();

	public static EmailTemplateNotificationRequest newEmailTemplateNotificationRequest(wt.notify.WTDistributionList distributionList,
			wt.fc.collections.WTCollection objects, boolean immediate) throws WTException {
		EmailTemplateNotificationRequest request = new EmailTemplateNotificationRequest();
		request.addresses = addressesOf(distributionList);
		for (java.util.Iterator i = objects == null ? java.util.Collections.emptyIterator() : objects.persistableIterator(); i.hasNext();) {
			request.objectIdentities.add(String.valueOf(wt.identity.IdentityFactory.getDisplayIdentity(i.next())));
		}
		request.composeBody();
		return request;
	}

	public static EmailTemplateNotificationRequest newEmailTemplateNotificationRequest(wt.notify.DistributionList distributionList,
			wt.fc.ObjectReference object, boolean immediate) throws WTException {
		EmailTemplateNotificationRequest request = new EmailTemplateNotificationRequest();
		request.addresses = addressesOf(distributionList);
		if (object != null) {
			request.objectIdentities.add(String.valueOf(wt.identity.IdentityFactory.getDisplayIdentity(object.getObject())));
		}
		request.composeBody();
		return request;
	}

	private static String[] addressesOf(wt.notify.DistributionList distributionList) throws WTException {
		java.util.List<String> found = new java.util.ArrayList<String>();
		for (java.util.Enumeration<wt.org.WTPrincipalReference> users = distributionList.getResolvedUsers(); users.hasMoreElements();) {
			wt.org.WTPrincipal principal = users.nextElement().getPrincipal();
			if (principal instanceof wt.org.WTUser && ((wt.org.WTUser) principal).getEMail() != null) {
				found.add(((wt.org.WTUser) principal).getEMail());
			}
		}
		return found.toArray(new String[found.size()]);
	}

	public void setEvent(String event) {
		this.event = event;
		composeBody();
	}

	public void setEventLabel(String resource, String key, Object[] inserts) {
		setEvent(resource, key, inserts);
	}

	public void setEvent(String resource, String key, Object[] inserts) {
		event = wt.util.WTMessage.getLocalizedMessage(resource, key, inserts);
		composeBody();
	}

	public void setTrxDescription(String resource, String key, Object[] inserts) {
		trxDescription = wt.util.WTMessage.getLocalizedMessage(resource, key, inserts);
		composeBody();
	}

	public void setMessage(String resource, String key, Object[] inserts) {
		message = wt.util.WTMessage.getLocalizedMessage(resource, key, inserts);
		composeBody();
	}

	public void setSubscriptionOwner(String subscriptionOwner) {
		this.subscriptionOwner = subscriptionOwner;
		composeBody();
	}

	public void setEventInitiator(String eventInitiator) {
		this.eventInitiator = eventInitiator;
		composeBody();
	}

	private void composeBody() {
		StringBuilder text = new StringBuilder();
		for (String line : new String[] { event, trxDescription, message, subscriptionOwner, eventInitiator }) {
			if (line != null) {
				text.append(wt.util.HTMLEncoder.encodeForHTMLContent(line)).append("<br>\n");
			}
		}
		for (String identity : objectIdentities) {
			text.append(wt.util.HTMLEncoder.encodeForHTMLContent(identity)).append("<br>\n");
		}
		content.setBody(text.toString());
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
