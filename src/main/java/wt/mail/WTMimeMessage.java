package wt.mail;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Multipart;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;

/**
* The WTMimeMessage builds a MIME mail message with recipients, sender,
* subject, body and body parts, and sends it over SMTP to each recipient
* separately.
*/
public class WTMimeMessage
{
	/**
	Resource file name used for exception processing.
	**/
	private static final String RESOURCE = "wt.mail.mailResource";

	/**
		wt.properties key for MIME charset
	**/
	private static final String MIME_CHARSET_PROPERTY = "wt.mail.mime.charset";

	/**
		wt.properties key for MIME charset to use for body
	**/
	private static final String MIME_CHARSET_CONTENT_PROPERTY = "wt.mail.mime.charset.content";

	/**
		wt.properties key for MIME charset to use for headers
	**/
	private static final String MIME_CHARSET_HEADERS_PROPERTY = "wt.mail.mime.charset.headers";

	/**
		default MIME charset
	**/
	private static final String DEFAULT_MIME_CHARSET = "ISO-8859-1";

	/**
		Message for exception thrown while processing wt.mail.mime.charset properties
	**/
	private static final String ADD_BODY_PART_ENCODING_ERROR = "Error adding WTMimeMessage body part.  Check wt.properties file parameters " +
		MIME_CHARSET_PROPERTY + " and " +
		MIME_CHARSET_CONTENT_PROPERTY + " for locale ";

	/**
	 * The three accepted values of wt.mail.errorOnUnsentRecipients; compared without regard to
	 * case.
	 */
	private static final String ALL_UNSENT_RECIPIENTS = "all";

	private static final String ANY_UNSENT_RECIPIENTS = "any";

	private static final String VALID_UNSENT_RECIPIENTS = "valid";

	/**
	Transport protocol to be used for sending mail messages.
	**/
	private static final String SMTP_PROTOCOL = "smtp";

	/**
	SMTP host used to send mail messages.
	**/
	private static final String MAIL_HOST;

	/**
	Controls which list of unsent recipients is used to determine whether or not to
	throw a mail exception when mail send attempt is unsuccessful.
	@see #send()
	**/
	private static final String SEND_FAILURE;

	/**
	 * A null or empty value together with the username leaves SMTP authentication off.
	 */
	private static final String SMTP_PASSWORD;

	private static final String SMTP_USERNAME;

	/**
	Instance of Session used to send Mime Mail Messages.
	**/
	private static final Session session;

	/**
	Vector of all of the addresses to send this message to.
	**/
	private Vector toAddresses;

	/**
	MimeMessage class used to store message content.
	**/
	private MimeMessage message;

	/**
		Default locale for charset determination
	**/
	private Locale locale;

	/**
		Indicates whether message content parts have been added
		(NOT including body or subject, only message attachments)
	 **/
	boolean messageIsEmpty = true;

	/**
		Contains all properties
	**/
	private static WTProperties properties = null;

	/**
		Default MIME charset
	**/
	private String defaultCharset = null;

	/**
		Default MIME charset to use for content
	**/
	private String contentCharset = null;

	/**
		Default MIME charset to use for headers
	**/
	private String headersCharset = null;

	/**
	 * Debug level on this logger also turns on JavaMail session debug output and stack traces in
	 * send().
	 */
	private static final org.apache.log4j.Logger MAIL_LOGGER;

	static
	{
		MAIL_LOGGER = LogR.getLogger("wt.mail.message");
		try
		{
			// Copies the local properties so the mail settings put below are not written into the
			// shared instance.
			properties = new WTProperties(WTProperties.getLocalProperties());
			String propFileName = properties.getProperty("wt.mail.properties");

			if (propFileName != null)
			{
				InputStream mailPropFile = new BufferedInputStream(new FileInputStream(propFileName));
				try
				{
					// Entries in the mail file override same-named keys from wt.properties.
					properties.load(mailPropFile);
				}
				finally
				{
					mailPropFile.close();
				}
			}
            String se = properties.getProperty ("wt.mail.errorOnUnsentRecipients",VALID_UNSENT_RECIPIENTS);
            // Any unrecognised value quietly becomes "valid", the default.
            if (!(se.equalsIgnoreCase(VALID_UNSENT_RECIPIENTS) || se.equalsIgnoreCase(ALL_UNSENT_RECIPIENTS) || se.equalsIgnoreCase(ANY_UNSENT_RECIPIENTS))) {
            	se = VALID_UNSENT_RECIPIENTS;
            }
            SEND_FAILURE = se; 
            MAIL_HOST = properties.getProperty("wt.mail.mailhost", "localhost");
			// JavaMail reads the host from mail.smtp.host, not from the wt.mail key.
			properties.put("mail.smtp.host", MAIL_HOST);

            SMTP_USERNAME = properties.getProperty("wt.mail.smtp.username");
            SMTP_PASSWORD = properties.getProperty("wt.mail.smtp.password");

            if (null != SMTP_USERNAME && !(SMTP_USERNAME.equals("")) && null != SMTP_PASSWORD && !(SMTP_PASSWORD.equals(""))) {
	        	properties.put("mail.smtp.auth", "true");
			}

            // getDefaultInstance keeps the first Session created in the JVM; later calls with
            // other properties get that same Session.
            session = Session.getDefaultInstance(properties, null);
            if(MAIL_LOGGER.isDebugEnabled())
				session.setDebug(true);
		}
		catch (Throwable t)
		{
			System.err.println("Error reading notification property");
			t.printStackTrace(System.err);
			// Any configuration failure makes the class unusable; later uses throw
			// NoClassDefFoundError.
			throw new ExceptionInInitializerError(t);
		}
	}

	/**
	 * create an empty message, which is send to recipients, that are added
	 * later.
	 */
	public WTMimeMessage()
	{
		this.message = new MimeMessage(this.session);
		this.messageIsEmpty = true;
		this.toAddresses = new Vector();
		this.locale = null;
	}

	/**
	 * adds a recipient, where the mails send to.
	 * 
	 * @param recipient
	 *            a mail address where to send to
	 */
	public void addRecipient(String recipient) throws MessagingException
	{
		try
		{
			// The address is parsed here, so a malformed recipient fails at add time rather than
			// at send.
			toAddresses.addElement(new javax.mail.internet.InternetAddress(recipient));
		}
		catch (javax.mail.MessagingException mesgEx)
		{
			throw new MessagingException(mesgEx);
		}
	}

	/**
	 * Returns the recipients of the message.
	 * 
	 * @return a List of the recipients set
	 */
	public java.util.Vector getRecipients()
	{
		// Returns the live Vector; changes by the caller change the recipients of the next send.
		return this.toAddresses;
	}

	/**
	 * Set the default locale for messages, if null, only the charset properties without locale suffix are used
	 * @param theLocale
	 */
	public void setLocale(Locale theLocale){
		this.locale = theLocale;
	}

	/**
	 * Get the default locale for messages
	 * @return Locale
	 */
	public Locale getLocale(){
		return this.locale;
	}
	/**
	 * sets the from address.
	 * 
	 * @param fromAdr
	 *            a String containing the originator of this mail.
	 */
	public void setFrom(String fromAdr) throws MessagingException
	{
		if (fromAdr == null)
		{
			// A null sender is reported through message key "9" of the mail resource.
			throw new MessagingException(null, RESOURCE, mailResource.NO_SENDER, null);
		}

		try
		{
			this.message.setFrom(new InternetAddress(fromAdr));
		}
		catch (javax.mail.MessagingException mesgEx)
		{
			throw new MessagingException(mesgEx);
		}
	}

	/**
	 * gets the from header field.
	 * 
	 * @return the from header values or null
	 */
	public String[] getFrom() throws MessagingException
	{
		try
		{
			return this.message.getHeader("From");
		}
		catch (javax.mail.MessagingException mesgEx)
		{
			throw new MessagingException(mesgEx);
		}
	}

	/**
	 * sets the subject header field.
	 * 
	 * @param subject
	 *            a String containing the subject of this mail.
	 */
	public void setSubject(String subject) throws MessagingException
	{
		// Resolved once and cached per message, so setLocale after this call no longer changes the
		// header charset.
		String theHeadersCharset = getHeadersCharset();
		try
		{
			this.message.setSubject(subject, theHeadersCharset);
		}
		catch (javax.mail.MessagingException mesgEx)
		{
			throw new MessagingException(mesgEx);
		}
	}

	/**
	 * gets the subject header value.
	 * 
	 * @return the subject or null
	 */
	public String getSubject() throws MessagingException
	{
		try
		{
			return message.getSubject();
		}
		catch (javax.mail.MessagingException mesgEx)
		{
			throw new MessagingException(mesgEx);
		}
	}
	/**
	 * sets the content.
	 * 
	 * @param content
	 *            a String containing the content of this mail.
	 */
	public void setBody(String content) throws MessagingException
	{
		String theContentCharset = getContentCharset();
		try
		{
			this.message.setText(content, theContentCharset);
		}
		catch (javax.mail.MessagingException mesgEx)
		{
			throw new MessagingException(mesgEx);
		}
	}

	/**
	 * Adds a new body part to the mail message. Note that the body object
	 * corresponds to the object provided by the mime body part and therefore
	 * depends on the MIME type to encode.
	 * 
	 * @param type
	 *            a string with the MIME type for the body part
	 * @param content
	 *            the content to include in the message
	 */
	public void addBodyPart(String type, String content) throws MessagingException, IOException
	{
		String theContentCharset = getContentCharset();

		try
		{
			MimeBodyPart mimeBody = null;

			Multipart multiContent = new MimeMultipart();
			Object msgContent = null;

			// Only reads existing content after a part was added; setBody content is never kept,
			// since a fresh multipart replaces it.
			if (messageIsEmpty == false)
				msgContent = this.message.getContent();
			if ((msgContent != null) && (msgContent instanceof MimeMultipart))
			{
				multiContent = (MimeMultipart) msgContent;
			}
			mimeBody = new MimeBodyPart();
			DataHandler dh = new DataHandler(new ByteArrayDataSource(content, type +";charset="+theContentCharset, theContentCharset));
			mimeBody.setDataHandler(dh);
			multiContent.addBodyPart(mimeBody);
			this.message.setContent(multiContent);
			// Regenerates MIME headers so the new part structure is reflected before sending.
			this.message.saveChanges();
			messageIsEmpty = false;
		}
		catch (UnsupportedEncodingException ex)
		{
			String errMsg = ADD_BODY_PART_ENCODING_ERROR + ( (locale == null) ? "default" : locale.toString() );
			throw new MessagingException(ex, errMsg);
		}
		catch (javax.mail.MessagingException mesgEx)
		{
			throw new MessagingException(mesgEx);
		}
	}

	/**
	 * Sends the message
	 */
	public void send()
	{
		InternetAddress allToAddresses[] = getEmailAddresses();
		int noOfValidAdressee = 0;
		int noOfValidUnSentAdressee = 0; 
		int noOfInvalidAdressee = 0;
		// Starts at the full count and is lowered for each recipient that gets an outcome; what
		// remains were never tried or failed otherwise.
		int noOfOtherUnSents = allToAddresses.length;
		try
		{
			Transport tr = this.session.getTransport(SMTP_PROTOCOL);
			// A connection failure skips every recipient, leaving noOfValidAdressee at zero, which
			// makes the final check throw.
			tr.connect(MAIL_HOST, SMTP_USERNAME, SMTP_PASSWORD);
			for (int i = 0; i <= (allToAddresses.length - 1); ++i)
			{
            // send single message to single addressee as to avoid SendMailFailed exceptions
            // in the case of single message sent to several addressees     
				InternetAddress [] cot = {allToAddresses[i]};
				Date today=new Date();
				this.message.setSentDate(today);
				try {
					tr.sendMessage(message, cot);
					++noOfValidAdressee;
					--noOfOtherUnSents;
					if (MAIL_LOGGER.isDebugEnabled())
					{
						MAIL_LOGGER.debug("WTMimeMessage.send");
						MAIL_LOGGER.debug("  message sent to valid address: " + cot[0]);
					}
				}
				catch( javax.mail.MessagingException sfex) {
					System.out.println("WTMimeMessage.send:");
					if( sfex instanceof SendFailedException ) {
						--noOfOtherUnSents;
						SendFailedException ex = (SendFailedException)sfex;
						Address[] invalid = ex.getInvalidAddresses();
						if( invalid != null && invalid.length > 0 ) {
							++noOfInvalidAdressee;
							System.out.println("  message not sent to invalid address: " + invalid[0]);
						}
						Address[] validunsent = ex.getValidUnsentAddresses();
						if( validunsent !=null && validunsent.length > 0 ) {
							++noOfValidUnSentAdressee;
							System.out.println("  message not sent to valid address: " + validunsent[0]);
						}
						Address[] validsent = ex.getValidSentAddresses();
						if( validsent !=null && validsent.length > 0 ) {
							++noOfValidAdressee;
							System.out.println("  message sent to valid address: " + validsent[0]);
						}
					}
					else {
						System.out.println("  message not sent to address: "+cot[0]);
					}
					System.out.println("  messaging exception: "+sfex);
					if(MAIL_LOGGER.isDebugEnabled())
						sfex.printStackTrace();
				}
			}
			// Not reached when connect or a non-send error escapes; the transport is then left
			// open.
			tr.close();
		}
		catch (javax.mail.MessagingException mesgEx)
		{
			System.out.println("WTMimeMessage.send: messaging exception: "+mesgEx);
			if(MAIL_LOGGER.isDebugEnabled())
				mesgEx.printStackTrace();
		}
		if(MAIL_LOGGER.isDebugEnabled())
		{
			MAIL_LOGGER.debug("WTMimeMessage.send:");
		     MAIL_LOGGER.debug("  Valid Sent Addresses   = "+noOfValidAdressee);
		     MAIL_LOGGER.debug("  Valid Unsent Addresses = "+noOfValidUnSentAdressee);
		     MAIL_LOGGER.debug("  Other Unsent Addresses = "+noOfOtherUnSents);
		     MAIL_LOGGER.debug("  Invalid Addresses      = "+noOfInvalidAdressee);
		}
		// Throws when nothing was sent. Otherwise, if some were missed: "any" always throws,
		// "valid" throws only for valid-unsent or other unsent, and "all" never throws. Example: 3
		// recipients, 2 sent, 1 invalid: "valid" passes, "any" throws. An empty recipient list
		// always throws.
		if( noOfValidAdressee==0 || ( !(noOfValidAdressee==allToAddresses.length) && ((SEND_FAILURE.equalsIgnoreCase(VALID_UNSENT_RECIPIENTS) && (noOfValidUnSentAdressee>0 || noOfOtherUnSents>0)) || SEND_FAILURE.equalsIgnoreCase(ANY_UNSENT_RECIPIENTS))) ){ 
			throw new WTRuntimeException(RESOURCE,
			"5",
			null);
		}
	}

	/**
	 * Converts a Vector of addresses which were placed using addRecipient into
	 * an array of InternetAddress.
	 * 
	 * @return an array of recipient addresses.
	 */
	private InternetAddress[] getEmailAddresses()
	{
		// Null elements leave null slots in the array.
		int adressee = this.toAddresses.size();
		InternetAddress[] adr = new InternetAddress[adressee];
		for (int i = 0; i < adressee; i++)
		{
			if (this.toAddresses.elementAt(i) != null)
			{
				adr[i] = (InternetAddress) toAddresses.elementAt(i);
			}
		}
		return adr;
	}

	/**
		Obtain the MIME charset to use for headers
		@return MIME charset name for headers
	**/
	private String getHeadersCharset()
	{
		if (headersCharset != null) return headersCharset; // short circuit

		String theLocale = (locale == null) ? "" : locale.toString();

		try
		{
			if (theLocale.length() > 0)
			{
				String langProp = MIME_CHARSET_HEADERS_PROPERTY + ".";
				String key = "";
				while (true)
				{
					key = langProp + theLocale;
					headersCharset = properties.getProperty(key);
					if (headersCharset == null)
							headersCharset = properties.getProperty(key);

					if (headersCharset != null)
							break; // got it

					// Falls back from the most specific locale, e.g. zh_CN_x, then zh_CN, then zh,
					// before the unsuffixed key.
					int iLastUS = theLocale.lastIndexOf('_'); // try stripping off
								// suffix
					if (iLastUS < 0)
							break; // give up, no suffix left
					theLocale = theLocale.substring(0, iLastUS);
				}
			}

			if (headersCharset == null)
					headersCharset = properties.getProperty(MIME_CHARSET_HEADERS_PROPERTY);
			if (headersCharset == null)
					headersCharset = getCharset();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return (headersCharset);
	}

	/**
		Obtain the MIME charsets to use
		@return MIME charset names
	**/
	private String getCharset()
	{
		if (defaultCharset != null) return defaultCharset; // short circuit

		String theLocale = (locale == null) ? "" : locale.toString();

		try
		{
			if (theLocale.length() > 0)
			{
				String langProp = MIME_CHARSET_PROPERTY + ".";
				String key = "";
				while (true)
				{
					key = langProp + theLocale;
					defaultCharset = properties.getProperty(key);
					if (defaultCharset == null)
							defaultCharset = properties.getProperty(key);

					if (defaultCharset != null)
							break; // got it

					int iLastUS = theLocale.lastIndexOf('_'); // try stripping off
								// suffix
					if (iLastUS < 0)
							break; // give up, no suffix left
					theLocale = theLocale.substring(0, iLastUS);
				}
			}

			if (defaultCharset == null)
					defaultCharset = properties.getProperty(MIME_CHARSET_PROPERTY);

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// Also reached when property lookup threw, so a charset is always returned.
		if (defaultCharset == null) defaultCharset = DEFAULT_MIME_CHARSET;
		return (defaultCharset);

	}

	/**
		Obtain the MIME charsets to use for content
		@return MIME charset names
	**/
	private String getContentCharset()
	{
		if (contentCharset != null) return contentCharset; // short circuit

		String theLocale = (locale == null) ? "" : locale.toString();

		try
		{
			if (theLocale.length() > 0)
			{
				String langProp = MIME_CHARSET_CONTENT_PROPERTY + ".";
				String key = "";
				while (true)
				{
					key = langProp + theLocale;
					contentCharset = properties.getProperty(key);
					if (contentCharset == null)
							contentCharset = properties.getProperty(key);

					if (contentCharset != null)
							break; // got it

					int iLastUS = theLocale.lastIndexOf('_'); // try stripping off
								// suffix
					if (iLastUS < 0)
							break; // give up, no suffix left
					theLocale = theLocale.substring(0, iLastUS);
				}
			}

			if (contentCharset == null)
					contentCharset = properties.getProperty(MIME_CHARSET_CONTENT_PROPERTY);

			if (contentCharset == null)
					contentCharset = getCharset();

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return (contentCharset);
	}

    /**
     * Construct and return a new MimeMessage on a session using the
     * configured mail host.
     */
    public static MimeMessage WTMessage()
        throws javax.mail.MessagingException {
        // Ignores the mail file and SMTP credentials; only the host is set, and getDefaultInstance
        // may return the session built at class init instead.
        java.util.Properties p = new java.util.Properties();
        p.put("mail.smtp.host", MAIL_HOST);
        Session s1 = Session.getDefaultInstance(p, null);
        if (MAIL_LOGGER.isDebugEnabled())
            s1.setDebug(true);
        return new MimeMessage(s1);
    }

}
