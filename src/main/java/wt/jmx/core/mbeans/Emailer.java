package wt.jmx.core.mbeans;

import java.lang.management.ThreadInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.management.NotCompliantMBeanException;

import wt.jmx.core.BaseObjectNamed;
import wt.jmx.core.MBeanRegistry;
import wt.jmx.core.MBeanUtilities;
import wt.jmx.core.SelfAwareMBean;

public final class Emailer extends SelfAwareMBean implements EmailerMBean {

    public static final String[][] OBJECT_NAME_POSTFIX = {{"wt.subsystem", "Emailer"}};
    public static final String JMX_ADMINISTRATORS_LIST = "JMX-Administrators";

    private static final ResourceBundle RESOURCE = ResourceBundle.getBundle(mbeansResource.class.getName());

    private final Map<String,String[]> emailLists = new TreeMap<String,String[]>();
    private volatile String mailServer;
    private volatile String fromAddress;

    public static final class SimpleTextProvider {
        private final String text;
        private final String mimeType;

        public SimpleTextProvider(String text) {
            this(text, "text/plain; charset=UTF-8");
        }

        public SimpleTextProvider(String text, String mimeType) {
            this.text = text;
            this.mimeType = mimeType;
        }

        public String getText() { return text; }
        public String getMimeType() { return mimeType; }
    }

    public Emailer() throws NotCompliantMBeanException {
        super(EmailerMBean.class);
        final Properties props = MBeanUtilities.getProperties();
        mailServer = MBeanUtilities.cleanupString(props.getProperty("wt.mail.mailhost"), "localhost");
        fromAddress = MBeanUtilities.cleanupString(props.getProperty("wt.mail.from"), null);
        emailLists.put(JMX_ADMINISTRATORS_LIST,
                       MBeanUtilities.getStringArrayFromString(props.getProperty("wt.jmx.email.administrators"), new String[0]));
    }

    public String[][] getObjectNameSuffix() { return OBJECT_NAME_POSTFIX; }

    public static Emailer getInstance(BaseObjectNamed caller, boolean createIfNeeded) {
        final SelfAwareMBean registered = getSelfAwareMBean(MBeanRegistry.createObjectName(OBJECT_NAME_POSTFIX));
        if (registered instanceof Emailer || !createIfNeeded)
            return (Emailer) registered;
        synchronized (Emailer.class) {
            final SelfAwareMBean again = getSelfAwareMBean(MBeanRegistry.createObjectName(OBJECT_NAME_POSTFIX));
            if (again instanceof Emailer)
                return (Emailer) again;
            try {
                final Emailer emailer = new Emailer();
                emailer.register();
                return emailer;
            }
            catch (NotCompliantMBeanException e) {
                throw new IllegalStateException(RESOURCE.getString(mbeansResource.NO_EMAILER_AVAILABLE), e);
            }
        }
    }

    public String getMailServer() { return mailServer; }
    public void setMailServer(String mailServer) { this.mailServer = MBeanUtilities.cleanupString(mailServer, null); }
    public String getFromAddress() { return fromAddress; }
    public void setFromAddress(String fromAddress) { this.fromAddress = MBeanUtilities.cleanupString(fromAddress, null); }

    public synchronized String[] getEmailListNames() {
        return emailLists.keySet().toArray(new String[emailLists.size()]);
    }

    public synchronized List<EmailList> getEmailLists() {
        final List<EmailList> lists = new ArrayList<EmailList>(emailLists.size());
        for (Map.Entry<String,String[]> entry : emailLists.entrySet())
            lists.add(new EmailList(entry.getKey(), entry.getValue().clone()));
        return lists;
    }

    public synchronized String[] getEmailAddressesForList(String listName) {
        final String[] addresses = emailLists.get(listName);
        return (addresses == null ? null : addresses.clone());
    }

    public synchronized void setEmailList(String listName, String addresses) {
        emailLists.put(listName, MBeanUtilities.getStringArrayFromString(addresses, new String[0]));
    }

    public synchronized void removeEmailList(String listName) {
        emailLists.remove(listName);
    }

    public void sendEmailToAddressesOrList(String addressesOrEmailList, String subject, String text) {
        sendEmailToAddressesOrList(addressesOrEmailList, subject, new SimpleTextProvider(text));
    }

    public void sendEmailToList(String listName, String subject, SimpleTextProvider textProvider) {
        final String[] addresses = getEmailAddressesForList(listName);
        if (addresses == null)
            throw new IllegalArgumentException(MBeanUtilities.formatMessage(RESOURCE.getString(mbeansResource.BAD_EMAIL_ADDRESS_LIST_MSG),
                                                                             new Object[] {listName}));
        send(addresses, subject, textProvider, null);
    }

    public void sendEmailToAddressesOrList(String addressesOrEmailList, String subject, SimpleTextProvider textProvider) {
        sendEmailToAddressesOrList(addressesOrEmailList, subject, textProvider, null);
    }

    public void sendEmailToAddressesOrList(String addressesOrEmailList, String subject, SimpleTextProvider textProvider,
                                           String attachmentName) {
        final String recipients = MBeanUtilities.cleanupString(addressesOrEmailList, null);
        if (recipients == null)
            throw new IllegalArgumentException(RESOURCE.getString(mbeansResource.NO_EMAIL_RECIPIENTS_SPECIFIED));
        final String[] listAddresses = getEmailAddressesForList(recipients);
        send(listAddresses != null ? listAddresses : MBeanUtilities.getStringArrayFromString(recipients, new String[0]),
             subject, textProvider, attachmentName);
    }

    public void emailThreadInfo(long threadId, Thread thread, String addressesOrEmailList, String subject) {
        final ThreadInfo info = (threadId >= 0 ? MBeanUtilities.THREAD_MBEAN.getThreadInfo(threadId, Integer.MAX_VALUE) : null);
        final String text;
        if (info == null)
            text = RESOURCE.getString(mbeansResource.NO_THREAD_INFO);
        else {
            final StringBuilder sb = new StringBuilder();
            sb.append('"').append(info.getThreadName()).append("\" Id=").append(info.getThreadId())
              .append(' ').append(info.getThreadState()).append('\n');
            for (StackTraceElement element : info.getStackTrace())
                sb.append("\tat ").append(element).append('\n');
            text = sb.toString();
        }
        sendEmailToAddressesOrList(addressesOrEmailList, subject, new SimpleTextProvider(text));
    }

    private void send(String[] addresses, String subject, SimpleTextProvider textProvider, String attachmentName) {
        final String server = mailServer;
        if (server == null)
            throw new IllegalStateException(RESOURCE.getString(mbeansResource.MUST_SPECIFY_EMAIL_SERVER));
        if (addresses.length == 0)
            throw new IllegalArgumentException(RESOURCE.getString(mbeansResource.NO_EMAIL_RECIPIENTS_SPECIFIED));
        final Properties sessionProps = new Properties();
        sessionProps.setProperty("mail.smtp.host", server);
        final Session session = Session.getInstance(sessionProps);
        try {
            final List<InternetAddress> recipients = new ArrayList<InternetAddress>(addresses.length);
            for (String address : addresses)
                recipients.add(new InternetAddress(address));
            final MimeMessage message = new MimeMessage(session);
            final String from = fromAddress;
            if (from != null)
                message.setFrom(new InternetAddress(from));
            else
                message.setFrom();
            message.setRecipients(Message.RecipientType.TO, recipients.toArray(new InternetAddress[recipients.size()]));
            message.setSubject(subject, "UTF-8");
            if (attachmentName == null)
                message.setContent(textProvider.getText(), textProvider.getMimeType());
            else {
                final MimeBodyPart body = new MimeBodyPart();
                body.setText(subject, "UTF-8");
                final MimeBodyPart attachment = new MimeBodyPart();
                attachment.setContent(textProvider.getText(), textProvider.getMimeType());
                attachment.setFileName(attachmentName);
                final MimeMultipart multipart = new MimeMultipart();
                multipart.addBodyPart(body);
                multipart.addBodyPart(attachment);
                message.setContent(multipart);
            }
            Transport.send(message);
        }
        catch (AddressException e) {
            throw new IllegalArgumentException(MBeanUtilities.formatMessage(RESOURCE.getString(mbeansResource.BAD_EMAIL_ADDRESS_LIST_MSG),
                                                                             new Object[] {String.join(",", addresses)}), e);
        }
        catch (MessagingException e) {
            throw new IllegalStateException(e);
        }
    }
}
