package wt.notify;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Locale;

import wt.htmlutil.HTMLTemplate;
import wt.mail.WTMimeMessage;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.util.WTException;
import wt.util.WTContext;
import wt.util.WTMessage;

public class TemplateEmailNotification implements TemplateNotification {

	static final long serialVersionUID = 1;

	private static final String CONTENT_TYPE = "text/html";

	private final DistributionList distributionList;
	private DistributionList ccList;
	private DistributionList bccList;
	private String body;
	private Object templateProcessor;
	private String template;
	private String sender;
	private String subjectResource;
	private String subjectMessageKey;
	private Object[] subjectInserts;

	public TemplateEmailNotification(DistributionList distributionList) {
		this.distributionList = distributionList;
	}

	public TemplateEmailNotification(DistributionList distributionList, DistributionList ccList, DistributionList bccList) {
		this.distributionList = distributionList;
		this.ccList = ccList;
		this.bccList = bccList;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public DistributionList getDistributionList() {
		return distributionList;
	}

	public Object getTemplateProcessor() {
		return templateProcessor;
	}

	public void setTemplateProcessor(Object templateProcessor) {
		this.templateProcessor = templateProcessor;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getSubjectResource() {
		return subjectResource;
	}

	public void setSubjectResource(String subjectResource) {
		this.subjectResource = subjectResource;
	}

	public String getSubjectMessageKey() {
		return subjectMessageKey;
	}

	public void setSubjectMessageKey(String subjectMessageKey) {
		this.subjectMessageKey = subjectMessageKey;
	}

	public Object[] getSubjectInserts() {
		return subjectInserts;
	}

	public void setSubjectInserts(Object[] subjectInserts) {
		this.subjectInserts = subjectInserts;
	}

	public String getContentType() {
		return CONTENT_TYPE;
	}

	public String getSubject() {
		return getSubject(null);
	}

	public String getSubject(Locale locale) {
		if (subjectResource == null || subjectMessageKey == null) {
			return "";
		}
		return WTMessage.getLocalizedMessage(subjectResource, subjectMessageKey, subjectInserts, locale);
	}

	public String getBody() throws WTException {
		return getBody(WTContext.getContext().getLocale());
	}

	public String getBody(Locale locale) throws WTException {
		if (body != null) {
			return body;
		}
		HTMLTemplate htmlTemplate = new HTMLTemplate(template);
		htmlTemplate.init(locale != null ? locale : WTContext.getContext().getLocale());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		htmlTemplate.process(out, templateProcessor);
		try {
			return out.toString(htmlTemplate.getEncoding());
		} catch (UnsupportedEncodingException e) {
			throw new WTException(e);
		}
	}

	public void send() throws WTException {
		send(distributionList);
		if (ccList != null) {
			send(ccList);
		}
		if (bccList != null) {
			send(bccList);
		}
	}

	private void send(DistributionList list) throws WTException {
		Enumeration<WTPrincipalReference> users = list.getResolvedUsers();
		while (users.hasMoreElements()) {
			WTPrincipal principal = users.nextElement().getPrincipal();
			if (!(principal instanceof WTUser) || ((WTUser) principal).getEMail() == null) {
				continue;
			}
			WTUser user = (WTUser) principal;
			Locale locale = user.getLocale() != null ? user.getLocale() : Locale.getDefault();
			WTMimeMessage message = new WTMimeMessage();
			message.addRecipient(user.getEMail());
			if (sender != null) {
				message.setFrom(sender);
			}
			message.setSubject(getSubject(locale));
			try {
				message.addBodyPart(CONTENT_TYPE, getBody(locale));
			} catch (java.io.IOException e) {
				throw new WTException(e);
			}
			message.send();
		}
	}
}
