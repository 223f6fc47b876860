package wt.notify;

import java.io.IOException;
import java.util.Enumeration;

import wt.mail.WTMimeMessage;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.util.WTException;
import wt.util.WTProperties;

public class SimpleEmailNotification implements Notification {

    private final DistributionList distributionList;
    private String sender;
    private String subject;
    private String body;

    public SimpleEmailNotification(DistributionList distributionList) {
        this.distributionList = distributionList;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }

    public String getContentType() {
        return "text/plain";
    }

    public void send() throws WTException {
        WTMimeMessage message = new WTMimeMessage();
        Enumeration<WTPrincipalReference> principals = distributionList.getResolvedUsers();
        while (principals.hasMoreElements()) {
            WTPrincipal principal = principals.nextElement().getPrincipal();
            if (principal instanceof WTUser && ((WTUser) principal).getEMail() != null) {
                message.addRecipient(((WTUser) principal).getEMail());
            }
        }
        if (message.getRecipients().isEmpty()) {
            return;
        }
        try {
            String from = WTProperties.getServerProperties().getProperty("wt.mail.from");
            if (sender != null && sender.indexOf('@') > 0) {
                message.setFrom(sender);
            } else if (from != null) {
                message.setFrom(sender == null ? from : sender + " <" + from + ">");
            }
        } catch (IOException e) {
            throw new WTException(e);
        }
        message.setSubject(subject);
        message.setBody(body);
        message.send();
    }
}
