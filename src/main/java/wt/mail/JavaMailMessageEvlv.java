package wt.mail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.mail.Address;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

import wt.util.WTException;

public class JavaMailMessageEvlv implements Serializable {

	static final long serialVersionUID = 1;

	private static final String SMTP_PROTOCOL = "smtp";

	private final byte[] message;

	public JavaMailMessageEvlv(MimeMessage mimeMessage) throws IOException, javax.mail.MessagingException {
		mimeMessage.saveChanges();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		mimeMessage.writeTo(out);
		message = out.toByteArray();
	}

	public MimeMessage getMimeMessage(Session session) throws javax.mail.MessagingException {
		return new MimeMessage(session, new ByteArrayInputStream(message));
	}

	public void queueMessage() throws WTException {
		MailQueueManager.queueMessage(JavaMailMessageEvlv.class.getName(), "sendMessage", new Class[] { JavaMailMessageEvlv.class },
				new Object[] { this }, System.currentTimeMillis() + MailQueueManager.EMAIL_QUEUE_TTL, 0, null, null);
	}

	public static void sendMessage(JavaMailMessageEvlv evlv) throws WTException {
		try {
			Session session = Session.getInstance(System.getProperties());
			MimeMessage mimeMessage = evlv.getMimeMessage(session);
			Address[] recipients = mimeMessage.getAllRecipients();
			if (recipients == null || recipients.length == 0) {
				return;
			}
			Transport transport = session.getTransport(SMTP_PROTOCOL);
			transport.connect(MailQueueManager.MAIL_HOST, MailQueueManager.SMTP_USERNAME, MailQueueManager.SMTP_PASSWORD);
			try {
				transport.sendMessage(mimeMessage, recipients);
			} finally {
				transport.close();
			}
		} catch (javax.mail.MessagingException e) {
			throw new WTException(e);
		}
	}
}
