package wt.mail;

import java.io.IOException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.log4j.LogR;
import wt.queue.ProcessingQueue;
import wt.queue.QueueEntry;
import wt.queue.QueueHelper;
import wt.queue.StatusInfo;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

public class MailQueueManager
{
	private static final Logger LOGGER = LogR.getLogger("wt.mail.message");

	public static final String MAIL_HOST;
	public static final String SMTP_USERNAME;
	public static final String SMTP_PASSWORD;
	public static final long EMAIL_QUEUE_TTL;
	private static final String QUEUE_NAME;

	static
	{
		try
		{
			WTProperties properties = WTProperties.getLocalProperties();
			MAIL_HOST = properties.getProperty("wt.mail.mailhost");
			SMTP_USERNAME = properties.getProperty("wt.mail.smtp.username");
			SMTP_PASSWORD = properties.getProperty("wt.mail.smtp.password");
			EMAIL_QUEUE_TTL = properties.getProperty("wt.mail.queueTimeToLiveHours", 24) * 60L * 60 * 1000;
			QUEUE_NAME = properties.getProperty("wt.mail.queueName", "MailQueue");
		}
		catch (IOException e)
		{
			throw new ExceptionInInitializerError(e);
		}
	}

	public static void queueMessage(String targetClass, String targetMethod, Class[] argTypes, Object[] args, long expirationTime,
		int backoff, String status, String errorMessage) throws WTException
	{
		if (errorMessage != null)
			LOGGER.warn(targetClass + "." + targetMethod + ": " + errorMessage);
		if (System.currentTimeMillis() > expirationTime)
		{
			LOGGER.error(targetClass + "." + targetMethod + " expired at " + new Timestamp(expirationTime) + " and is not queued again");
			return;
		}
		ProcessingQueue queue = QueueHelper.manager.getQueue(QUEUE_NAME);
		if (queue == null)
			queue = QueueHelper.manager.createQueue(QUEUE_NAME);
		QueueEntry entry = QueueEntry.newQueueEntry(queue, SessionHelper.getPrincipal(), targetMethod, targetClass, argTypes, args);
		if (status != null || backoff > 0)
		{
			StatusInfo info = StatusInfo.newStatusInfo((status != null) ? status : "READY");
			try
			{
				if (backoff > 0)
					info.setRescheduleTime(new Timestamp(System.currentTimeMillis() + backoff * 60000L));
			}
			catch (WTPropertyVetoException e)
			{
				throw new WTException(e);
			}
			entry.setStatusInfo(info);
		}
		PersistenceHelper.manager.store(entry);
	}
}
