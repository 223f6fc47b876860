package wt.mail;

import com.infoengine.SAK.Task;
import com.infoengine.object.factory.Att;
import com.infoengine.object.factory.Element;
import com.infoengine.object.factory.Group;
import com.infoengine.object.factory.Param;
import com.infoengine.procunit.IELocaleFinder;
import com.infoengine.util.IEException;
import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.ColumnType;
import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.Serialization;
import com.ptc.windchill.annotations.metadata.SupportedAPI;
import com.sun.mail.smtp.SMTPSendFailedException;
import com.sun.mail.smtp.SMTPSenderFailedException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectVector;
import wt.fc.WTReference;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.RemoteMethodServer;
import wt.notify.Notification;
import wt.notify.StandardNotificationManager;
import wt.notify.TemplateEmailNotification;
import wt.notify.TemplateNotification;
import wt.notify.templateProcessor.BasicNotificationTemplateProcessor;
import wt.org.DirectoryContextProvider;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.project.Role;
import wt.session.SessionHelper;
import wt.team.RoleHolder2;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import wt.workflow.WorkflowNotificationTemplateProcessor;

/**
 *         Class for creating, queueing, and sending email in the windchill environment.
 *         <br>
 *         The email is submitted as a multipart message. Multiple
 *         parts of type text (<a href="TextPart.html">TextPart</a>) are
 *         supported.
 *         <p>Use newEMailMessage to create a new instance of the
 *         EMailMessage class.
 *         Use setOriginator to set the originator field of the message.
 *         Use setSubject to set the subject field of the message.
 *         Use addRecipient to add recipients to the message. A recipient can be
 *         either a single WTUser or a WTGroup (mailing list). If a group is used
 *         all users in the group are added as recipients.
 *         <br>
 *         A recipient is added to the message as a TO, CC or BCC recipient
 *         based on the type
 *         <li> EMailMessage.TO_RECIPIENT (default)
 *         <li> EMailMessage.CC_RECIPIENT
 *         <li> EMailMessage.BCC_RECIPIENT
 *         <br>
 *         Use addPart to add text parts, URLs or notifications to the message.
 *         Use send to submit the email to the system for delivery.
 *         <br>
 *         To send attachments with the message, use addAttachments and setAttachContentType
 *         to mark the attachments to be included and sendWithAttachment
 *         to submit the message.
 *         <p>
 *         <i>Emails With No Attachments</i>
 *         <p>
 *         Example showing how to send a message with no attachments.
 *         <pre>
 *
 *   try {
 *       wt.mail.EMailMessage message = wt.mail.EMailMessage.newEMailMessage();
 *   <br>
 *       // set the originator
 *       message.setOriginator(originator);
 *   <br>
 *       // set the recipient
 *       message.addRecipient(user, [TO_RECIPIENT | CC_RECIPIENT | BCC_RECIPIENT]);
 *   <br>
 *       // set the message subject
 *       message.setSubject("Hello");
 *   <br>
 *       // set the message body
 *       message.addPart("Hello", "text/html");
 *   <br>
 *       // send the message
 *       message.send(true);
 *    } catch (wt.util.WTException e) {
 *      System.err.println("submission failed: " + e.getLocalizedMessage());
 *    }
 * </pre>
 * <p>
 * <i> Evolvable = YES </i>
 * 
 * @see TextPart
 */
@GenAsObjectMappable(serializable = Serialization.EVOLVABLE, versions = {-9180647176255283613L, 8497996368898185323L,
        2587670180656254834L, -8355462585073684381L, -8109842924669105710L, 7349267023584028560L}, properties = {@GeneratedProperty(name = "subjectResource", type = String.class, accessors = @PropertyAccessors(getAccess = GetAccess.PROTECTED, setExceptions = {})),
        @GeneratedProperty(name = "subjectKey", type = String.class, accessors = @PropertyAccessors(getAccess = GetAccess.PROTECTED, setExceptions = {})),
        @GeneratedProperty(name = "subjectInserts", type = Object[].class, accessors = @PropertyAccessors(getAccess = GetAccess.PROTECTED, setExceptions = {}), columnProperties = @ColumnProperties(columnType = ColumnType.BLOB)),
        @GeneratedProperty(name = "originator", type = WTPrincipalReference.class, supportedAPI = SupportedAPI.PUBLIC, accessors = @PropertyAccessors(setExceptions = {})),
        @GeneratedProperty(name = "multipartSubtype", type = String.class, initialValue = "\"mixed\"", supportedAPI = SupportedAPI.PUBLIC, accessors = @PropertyAccessors(setExceptions = {})),
        @GeneratedProperty(name = "recipients", type = Vector.class, accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE, setExceptions = {}), columnProperties = @ColumnProperties(columnType = ColumnType.BLOB)),
        @GeneratedProperty(name = "ccRecipients", type = Vector.class, accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE), columnProperties = @ColumnProperties(columnType = ColumnType.BLOB)),
        @GeneratedProperty(name = "bccRecipients", type = Vector.class, accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE), columnProperties = @ColumnProperties(columnType = ColumnType.BLOB)),
        @GeneratedProperty(name = "recipientLocaleList", type = Vector.class, accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE), columnProperties = @ColumnProperties(columnType = ColumnType.BLOB)),
        @GeneratedProperty(name = "parts", type = Vector.class, accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE, setExceptions = {}), columnProperties = @ColumnProperties(columnType = ColumnType.BLOB)),
        @GeneratedProperty(name = "emailList", type = String[].class, accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE), columnProperties = @ColumnProperties(columnType = ColumnType.BLOB)),
        @GeneratedProperty(name = "attachments", type = String[].class, accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE), columnProperties = @ColumnProperties(columnType = ColumnType.BLOB)),
        @GeneratedProperty(name = "attachContentType", javaDoc = "A bitmask specifies the types of attachments to be included in the email message and whether the attachments should be sent out in a single email or multiple emails with one attachment per email.", type = int.class, initialValue = "0", accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE)),
        @GeneratedProperty(name = "retryEmailAddrs", type = String[].class, accessors = @PropertyAccessors(getAccess = GetAccess.PRIVATE), columnProperties = @ColumnProperties(columnType = ColumnType.BLOB))})
@SuppressWarnings("unchecked")
public class EMailMessage extends _EMailMessage {

    public static final int TO_RECIPIENT = 1;

    public static final int CC_RECIPIENT = 2;

    public static final int BCC_RECIPIENT = 3;

    /**
     * True when this code runs inside the method server.
     */
    static final boolean SERVER = RemoteMethodServer.ServerFlag;

    static final long serialVersionUID = 1;

    // arrays of specific recipient types
    private transient WTUser[] toUsers = null;

    private transient WTUser[] ccUsers = null;

    private transient WTUser[] bccUsers = null;

    private transient String[] unknownUsers = null;

    // arrays of user not processed in the current locale
    private transient WTUser[] otherToUsers = null;

    private transient WTUser[] otherCcUsers = null;

    private transient WTUser[] otherBccUsers = null;

    private transient String[] otherUnknownUsers = null;

    public static final String MIME_CHARSET_PROPERTY = "wt.mail.mime.charset";
    private static final String MIME_CHARSET_CONTENT_PROPERTY = MIME_CHARSET_PROPERTY + ".content";
    private static final String MIME_CHARSET_HEADERS_PROPERTY = MIME_CHARSET_PROPERTY + ".headers";
    
    private static final String DEFAULT_MIME_CHARSET = "ISO-8859-15";

    private static final String MAIL_TASK;

    private static final int MAX_RECIPIENTS;

    private static final Class ARG_TYPES[];

    /**
     * Identifies that the no content should be attached to the email message.
     * <p>
     */
    public static final int ATTACH_NO_CONTENT = 0;

    /**
     * Identifies that the primary content should be attached to the email message.
     * <p>
     */
    public static final int ATTACH_PRIMARY_CONTENT = 1;

    /**
     * Identifies that the secondary content should be attached to the email message.
     * <p>
     */
    public static final int ATTACH_SECONDARY_CONTENT = 2;

    /**
     * Identifies that the attribute content should be attached to the email message.
     * <p>
     */
    public static final int ATTACH_ATTRIBUTE_CONTENT = 4;

    /**
     * Identifies that the content should be chunked and each chunk sent in an individual email message.
     * <p>
     */
    public static final int ATTACH_CHUNKED = 8;

    /**
     * Identifies that all content should be attached to the email message.
     * <p>
     */
    public static final int ATTACH_ALL_CONTENT = ATTACH_PRIMARY_CONTENT | ATTACH_SECONDARY_CONTENT | ATTACH_ATTRIBUTE_CONTENT;

    private final static Logger MAIL_LOGGER = LogR.getLogger("wt.mail.message");
    private static final String DEFAULT_EMAIL_REGEXP = "^[_a-zA-Z0-9'-]+(\\.[_a-zA-Z0-9'-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.(([0-9]{1,3})|([a-zA-Z]{2,3})|(aero|coop|info|museum|name))$";
    private static final String EMAIL_REGEXP;

    private static WTProperties properties = null;

    static {
        try {
            properties = new WTProperties(WTProperties.getLocalProperties());
            String propsFile = properties.getProperty("wt.mail.properties");
            if (propsFile != null) {
                try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(propsFile))) {
                    properties.load(in);
                }
            }
            // Values from the optional wt.mail.properties file are loaded over the local
            // properties before these lookups, so they take precedence.
            MAIL_TASK = properties.getProperty("wt.mail.task.sendMail", "/wt/mail/SendMail.xml");
            // The default of 0 turns off the recipient limit check in submitMessage.
            MAX_RECIPIENTS = properties.getProperty("wt.mail.maxRecipients", 0);
            // JavaMail transport debugging is switched on only inside the server, and only once,
            // process-wide, through a system property.
            if (properties.getProperty("wt.mail.verboseTransport", false) && SERVER) {
                System.setProperty("mail.debug", "true");
            }
            // These types must match the signature of the public static submitMessage, which the
            // mail queue looks up by name.
            ARG_TYPES = new Class[] {EMailMessage.class, Long.class, Integer.class };
            // The validation expression can be replaced by a property. Every address passed to
            // addRecipient is checked against it.
            EMAIL_REGEXP = properties.getProperty("wt.mail.validation.regExp", DEFAULT_EMAIL_REGEXP);
        } catch (Throwable t) {
            t.printStackTrace(System.err);
            // Any failure while loading the properties leaves the class unusable in this JVM.
            throw new ExceptionInInitializerError(t);
        }
    }

    public String toString()
    {
        String retVal = null;
        try {
            // Without a resource the key is the subject text itself. With a resource it is
            // localized in the current locale. Any lookup error falls through to "no subject".
            if (subjectResource == null) {
                if (subjectKey != null) {
                    retVal = subjectKey;
                }
            } else {
                if (subjectKey != null) {
                    retVal = WTMessage.getLocalizedMessage(subjectResource, subjectKey, subjectInserts);
                }
            }
        } catch (Exception e) {
        }
        if (retVal == null) {
            retVal = "no subject";
        }

        return retVal;
    }

    public static EMailMessage newEMailMessage()
            throws WTException
    {
        EMailMessage emailmessage = new EMailMessage();
        emailmessage.initialize();
        return emailmessage;
    }

    /**
     * Initializes the recipient and part lists of the EMailMessage instance
     * <p>
     * 
     * @throws WTException
     */
    protected void initialize()
            throws WTException
    {
        recipients = new Vector();
        parts = new Vector();
    }

    /**
     * Set the originator (From:) of the message.
     * <p>
     * 
     * @param principal
     *                  wt.org.WTPrincipal The message originator.
     * @throws WTException
     * <p>
     * @see WTGroup
     */
    public void setOriginator(WTPrincipal principal)
            throws WTException
    {
        setOriginator(WTPrincipalReference.newWTPrincipalReference(principal));
    }

    /**
     * Set the message subject from a resource bundle entry.
     * <p>
     * 
     * @param resource
     *                  java.lang.String The resource bundle name.
     * @param key
     *                  java.lang.String The resource key.
     * @param inserts
     *                  java.lang.Object[] The message inserts.
     */
    public void setSubject(String resource, String key, Object[] inserts)
    {
        setSubjectResource(resource);
        setSubjectKey(key);
        setSubjectInserts(inserts);
    }

    /**
     * Set the message subject.
     * <p>
     * 
     * @param key
     *                  java.lang.String The subject of the message.
     */
    public void setSubject(String key)
    {
        setSubjectResource(null);
        setSubjectKey(key);
        setSubjectInserts(null);
    }

    /**
     * Add a recipient to the message.
     * <p>
     * 
     * @param principal
     *                  wt.org.WTPrincipal The message recipient (user or group).
     * @throws WTException
     * <p>
     * @see WTGroup
     */
    public void addRecipient(WTPrincipal principal)
            throws WTException
    {
        addRecipient(principal, TO_RECIPIENT);
    }

    /**
     * Add a recipient to the message.
     * <p>
     * 
     * @param pref
     *                  wt.org.WTPrincipalReference The message recipient (user or
     *                  group).
     * @throws WTException
     * <p>
     * @see WTGroup
     */
    public void addRecipient(WTPrincipalReference pref)
            throws WTException
    {
        addRecipient(pref.getPrincipal());
    }

    /**
     * Add recipient(s) of the specified role from the specified role holder.
     * <p>
     * 
     * @param holder
     *               wt.team.RoleHolder2 whose role principals (users/groups)
     *               will be added as elements
     *               of the email message.
     * @param roles
     *               java.util.Vector A vector of Roles whose principal element
     *               will be added as recipients.
     * @throws WTException
     */
    public void addRecipient(RoleHolder2 holder, Vector roles)
            throws WTException
    {
        // Only roles both held by the holder and present in the given vector are used. Each
        // principal of those roles is added as a TO recipient.
        Enumeration e = holder.getRoles().elements();
        while (e.hasMoreElements()) {
            Role role = (Role) e.nextElement();
            if (roles.contains(role)) {
                Enumeration e1 = holder.getPrincipalTarget(role);
                while (e1.hasMoreElements()) {
                    this.addRecipient((WTPrincipalReference) e1.nextElement());
                }
            }
        }

    }

    /**
     * Add recipient(s) of the specified role from the specified role holder.
     * <p>
     * 
     * @param holderRef
     *                  WTReference to a wt.team.RoleHolder2 whose role principals
     *                  (users/groups) will be added as elements
     *                  of the email message.
     * @param roles
     *                  java.util.Vector A vector of Roles whose principal element
     *                  will be added as recipients.
     * @throws WTException
     */

    public void addRecipient(WTReference holderRef, Vector roles)
            throws WTException
    {
        this.addRecipient((RoleHolder2) holderRef.getObject(), roles);
    }

    /**
     * Add the members of an email distribution list as recipients.
     * <p>
     * 
     * @param distList
     *                 wt.mail.EMailDistributionList
     * @throws WTException
     */

    public void addRecipient(EMailDistributionList distList)
            throws WTException
    {
        // Members may be principals, references or entries that resolve to principals. Other
        // member types are ignored.
        Enumeration elems = distList.getMembers();
        while (elems.hasMoreElements()) {
            Object obj = elems.nextElement();
            if (obj instanceof WTPrincipal) {
                this.addRecipient((WTPrincipal) obj);
            } else if (obj instanceof WTPrincipalReference) {
                this.addRecipient((WTPrincipalReference) obj);
            } else if (obj instanceof EMailDistributionListEntry) {
                Enumeration resolved = ((EMailDistributionListEntry) obj).getResolvedPrincipals();
                while (resolved.hasMoreElements()) {
                    this.addRecipient((WTPrincipal) resolved.nextElement());
                }
            }
        }
    }

    /**
     * Add a recipient to the message.
     * <p>
     * 
     * @param principal
     *                  wt.org.WTPrincipal The
     *                  <br>
     *                  message recipient (user or group).
     * @param type
     *                  int
     *                  <br>
     *                  The type of recipient:
     *                  <p>
     *                  <li> TO_RECIPIENT
     *                  <li> CC_RECIPIENT
     *                  <li> BCC_RECIPIENT
     * @throws WTException
     * <p>
     * @see WTGroup
     */
    public void addRecipient(WTPrincipal principal, int type)
            throws WTException
    {
        // The lists are created lazily because instances read from older serialized versions may
        // lack some of them.
        if (recipients == null) {
            recipients = new Vector();
        }
        if (ccRecipients == null) {
            ccRecipients = new Vector();
        }
        if (bccRecipients == null) {
            bccRecipients = new Vector();
        }
        if (recipientLocaleList == null) {
            recipientLocaleList = new Vector();
        }

        // A user with no locale is filed under the locale of the current context. The same rule is
        // used when sending, so the user lands in that locale pass.
        Locale defaultLocale = WTContext.getContext().getLocale();
        // Any principal that is not a WTUser is cast to WTGroup and expanded to its current
        // members. Only user references are ever stored, so group membership is fixed at the time
        // of this call.
        if (principal instanceof WTUser) {
            WTPrincipalReference pref = WTPrincipalReference.newWTPrincipalReference((WTUser) principal);
            String email = ((WTUser) principal).getEMail();
            // Users whose address fails the validation expression are skipped and reported only on
            // standard output.
            if (isValidEmailAddress(email)) {
                Locale locale = ((WTUser) principal).getLocale();
                if (locale == null) {
                    locale = defaultLocale;
                }
                if (type == TO_RECIPIENT) {
                    // Duplicates are rejected per list only. The same user can be added as both TO
                    // and CC.
                    if (!recipients.contains(pref)) {
                        recipients.addElement(pref);
                       
                        // A locale is recorded only when a new recipient is actually added. The
                        // list holds each locale once, and sending makes one pass per entry.
                        if(!recipientLocaleList.contains(locale)) {
                            recipientLocaleList.addElement(locale);
                        }
                    }
                } else if (type == CC_RECIPIENT) {
                    if (!ccRecipients.contains(pref)) {
                        ccRecipients.addElement(pref);
                       
                        if(!recipientLocaleList.contains(locale)) {
                            recipientLocaleList.addElement(locale);
                        }
                    }
                } else if (type == BCC_RECIPIENT) {
                    if (!bccRecipients.contains(pref)) {
                        bccRecipients.addElement(pref);
                       
                        if(!recipientLocaleList.contains(locale)) {
                            recipientLocaleList.addElement(locale);
                        }
                    }
                }
                
            } else {
                System.out.println("Email address '" + email + "' is invalid.");
            }
        } else {
            
            Enumeration groupMembers = ((WTGroup) principal).members();
            while (groupMembers.hasMoreElements()) {
                WTUser aUser = (WTUser) groupMembers.nextElement();
     
                WTPrincipalReference pref = WTPrincipalReference.newWTPrincipalReference(aUser);
                String email = ((WTUser) pref.getPrincipal()).getEMail();
                if (isValidEmailAddress(email)) {
                    Locale locale = ((WTUser) pref.getPrincipal()).getLocale();
                if (locale == null) {
                    locale = defaultLocale;
                }
                    if (type == TO_RECIPIENT) {
                        if (!recipients.contains(pref)) {
                            recipients.addElement(pref);
                           
                           
                            if(!recipientLocaleList.contains(locale)) {
                                recipientLocaleList.addElement(locale);
                            }
                        }
                    } else if (type == CC_RECIPIENT) {
                        if (!ccRecipients.contains(pref)) {
                            ccRecipients.addElement(pref);
                           
                            if(!recipientLocaleList.contains(locale)) {
                                recipientLocaleList.addElement(locale);
                            }
                        }
                    } else if (type == BCC_RECIPIENT) {
                        if (!bccRecipients.contains(pref)) {
                            bccRecipients.addElement(pref);
                         
                            if(!recipientLocaleList.contains(locale)) {
                                recipientLocaleList.addElement(locale);
                            }
                        }
                    }
                } else {
                    System.out.println("Email address '" + email + "' is invalid.");
                }
            }
        }
    }

    /**
     * Add a recipient to the message.
     * <p>
     * 
     * @param pref
     *                  wt.org.WTPrincipalReference The
     *                  <br>
     *                  message recipient (user or group).
     * @param type
     *                  int
     *                  <br>
     *                  The type of recipient:
     *                  <p>
     *                  <li> TO_RECIPIENT
     *                  <li> CC_RECIPIENT
     *                  <li> BCC_RECIPIENT
     * @throws WTException
     * <p>
     * @see WTGroup
     */
    public void addRecipient(WTPrincipalReference pref, int type)
            throws WTException
    {

        addRecipient(pref.getPrincipal(), type);

    }

    /**
     * Retrieves the WTPrincipalReference recipient objects contained
     * in this object.
     * <p>
     * 
     * @return java.util.Enumeration The list of principal references.
     */
    public Enumeration getRecipients()
    {
        return recipients.elements();
    }

    /**
     * The cc-recipients are not returned by this method.
     * <p>
     * 
     * @return always null
     */
    public Enumeration getCcRecipients()
    {
        return null;
    }

    /**
     * The bcc-recipients are not returned by this method.
     * <p>
     * 
     * @return always null
     */
    public Enumeration getBccRecipients()
    {
        return null;
    }

    /**
     * Add a resource based text part to the message.
     * <p>
     * 
     * @param resource
     *            java.lang.String the resource bundle name
     * @param key
     *            java.lang.String the resource key
     * @param inserts
     *            java.lang.Object[] the message inserts
     * @param contentType
     *            java.lang.String the content type
     */
    public void addPart(String resource, String key, Object inserts[], String contentType)
    {
        if (parts == null) {
            parts = new Vector();
        }
        parts.addElement(new TextPart(resource, key, inserts, contentType));
    }

    /**
     * Adds a URL. When this message is sent, the recipient locale is passed
     * to the mail task as the language of the URL content.
     * <p>
     * 
     * @param url URL to add to the email message
     */
    public void addPart(URL url)
    {
        if (parts == null) {
            parts = new Vector();
        }
        parts.addElement(url);
    }

    /**
     * Add a message part to the message.
     * <p>
     * 
     * @param text
     *                  java.lang.String the text
     * @param contentType
     *                  java.lang.String the content type
     */
    public void addPart(String text, String contentType)
    {
        if (parts == null) {
            parts = new Vector();
        }
        parts.addElement(new TextPart(null, text, null, contentType));
    }

    /**
     * Adds a notification to the message part of the mail notification.
     *
     * @param notification mail notification to send.
     */
    public void addPart(Notification notification)
    {
        if (parts == null) {
            parts = new Vector();
        }
        parts.addElement(notification);
    }

    /**
     * Allows API level users of the EMailMessage class to add email address
     * directly to the email recipient list.
     * <p>
     * 
     * @param emailArr
     *                 java.lang.String[] Array of Strings, each being a valid
     *                 email address.
     */
    public void addEmailAddress(String[] emailArr)
    {
        // This replaces any earlier array. Calling it twice keeps only the second set of
        // addresses.
        emailList = emailArr;
    }

    public void addAttachments(String[] emailArr)
    {
        // This replaces any earlier array. The strings are passed unchanged as contentHolderRefs
        // to the mail task.
        attachments = emailArr;
    }

    /**
     * A bitmask specifies the types of attachments to be included in the
     * email message and whether the attachments should be sent out in a
     * single email or multiple emails with one attachment per email.
     * The supported attach type values are:
     * <br>
     * ATTACH_NO_CONTENT
     * ATTACH_PRIMARY_CONTENT
     * ATTACH_SECONDARY_CONTENT
     * ATTACH_ATTRIBUTE_CONTENT
     * ATTACH_CHUNKED
     * <p>
     */
    /*
     * The ATTACH_X_CONTENT and ATTACH_CHUNKED values are additive.
     */
    public void setAttachContentType(int i)
    {
        // The flags are OR-ed together. For example, ATTACH_PRIMARY_CONTENT | ATTACH_CHUNKED gives
        // 9, meaning primary content with one attachment per e-mail.
        attachContentType = i;
    }

    /**
     * Use this method to submit the EMailMessage object for delivery.
     * It should be called after the recipient, subject and message parts
     * has been added to the message. A call to this method will queue the
     * message for background processing (delivery). Note that this
     * method does not submit the messageimmediaely.
     * <p>
     * To submit immediately, the optional send argument
     * must be set true.
     * <p>
     * The EMailMessage is submitted as a mulipart message where
     * - the subject is sent in the message header
     * - each item of type TextPart is sent as a multipart content.
     * <p>
     * 
     * @param send
     *             boolean Set to true to submit the message immediately. Set false to
     *             queue the message for background processing.
     */
    public void send(boolean send)
            throws WTException
    {
        // Sending needs the server's mail queue and task environment, so calls made outside the
        // method server are rejected.
        if (SERVER) {
            _send(send);
        } else
            throw new UnsupportedOperationException("This operation is available only from within the server");
    }

    protected void _send(boolean send)
            throws WTException
    {
        // The expiration time is fixed when the message is first sent. Requeued copies carry the
        // same time, so retries stop once the TTL has passed.
        long expirationTime = System.currentTimeMillis() + MailQueueManager.EMAIL_QUEUE_TTL;
        if (send) {
            submitMessage(expirationTime, 0);
        } else {
            // The queue calls the static submitMessage by name with ARG_TYPES. The argument array
            // must match those types in order: the message, a Long and an Integer.
            MailQueueManager.queueMessage(EMailMessage.class.getName(), "submitMessage", ARG_TYPES, new Object[] {this, new Long(
                    expirationTime), new Integer(0) }, expirationTime, 0, null, null);
        }
    }

    /**
     * Use this method to submit the EMailMessage object with attachment(s) for
     * delivery.
     * <p>
     * The method send should be called after the attachment contents have been
     * added to the message. A call to this method will queue the message for
     * background processing (delivery). Note that this method does not submit
     * the message immediaely. To submit immediately, the optional send argument
     * must be set true.
     * <p>
     * The EMailMessage is submitted as a mulipart message where
     * the subject is sent in the message header
     * - the message parts are sent as multipart contents
     * - the attachments are sent as multipart contents
     * <p>
     * 
     * @param send
     *             boolean Set to true to submit the message immediately. Set false to
     *             queue the message for background processing.
     * @see wt.mail.MailQueueManager
     */

    public void sendWithAttachment(boolean send)
            throws WTException
    {
        if (SERVER) {
            _sendWithAttachment(send);
        } else
            throw new UnsupportedOperationException("This operation is available only from within the server");
    }

    // Reads the fields written by an older version of this class
    boolean readVersion2587670180656254834L(ObjectInput is, long versionID, boolean tolerant)
            throws IOException, ClassNotFoundException {
          boolean result = true;
          attachContentType = is.readInt();
          attachments = (String[])is.readObject();
          ObjectVector bccRecipientsV = (ObjectVector)is.readObject();
          if (bccRecipientsV != null)
            bccRecipients = (Vector)bccRecipientsV.getVector();
          ObjectVector ccRecipientsV = (ObjectVector)is.readObject();
          if (ccRecipientsV != null)
            ccRecipients = (Vector)ccRecipientsV.getVector();
          emailList = (String[])is.readObject();
          multipartSubtype = (String)is.readObject();
          originator = (WTPrincipalReference)is.readObject();
          ObjectVector partsV = (ObjectVector)is.readObject();
          if (partsV != null)
            parts = (Vector)partsV.getVector();
          ObjectVector recipientLocaleListV = (ObjectVector)is.readObject();
          if (recipientLocaleListV != null)
            recipientLocaleList = (Vector)recipientLocaleListV.getVector();
          ObjectVector recipientsV = (ObjectVector)is.readObject();
          if (recipientsV != null)
            recipients = (Vector)recipientsV.getVector();
          // This format adds retryEmailAddrs after recipients. The -8355462585073684381 and
          // -8109842924669105710 formats end without it.
          retryEmailAddrs = (String[])is.readObject();
          subjectInserts = (Object[])is.readObject();
          subjectKey = (String)is.readObject();
          subjectResource = (String)is.readObject();
          return result;
    }

    // Reads the fields written by an older version of this class
    boolean readVersion_8355462585073684381L(ObjectInput is, long versionID, boolean tolerant)
            throws IOException, ClassNotFoundException {
          boolean result = true;
          attachContentType = is.readInt();
          attachments = (String[])is.readObject();
          ObjectVector bccRecipientsV = (ObjectVector)is.readObject();
          if (bccRecipientsV != null)
            bccRecipients = (Vector)bccRecipientsV.getVector();
          ObjectVector ccRecipientsV = (ObjectVector)is.readObject();
          if (ccRecipientsV != null)
            ccRecipients = (Vector)ccRecipientsV.getVector();
          emailList = (String[])is.readObject();
          multipartSubtype = (String)is.readObject();
          originator = (WTPrincipalReference)is.readObject();
          ObjectVector partsV = (ObjectVector)is.readObject();
          if (partsV != null)
            parts = (Vector)partsV.getVector();
          ObjectVector recipientLocaleListV = (ObjectVector)is.readObject();
          if (recipientLocaleListV != null)
            recipientLocaleList = (Vector)recipientLocaleListV.getVector();
          ObjectVector recipientsV = (ObjectVector)is.readObject();
          if (recipientsV != null)
            recipients = (Vector)recipientsV.getVector();
          subjectInserts = (Object[])is.readObject();
          subjectKey = (String)is.readObject();
          subjectResource = (String)is.readObject();
          return result;
    }

    boolean readVersion_8109842924669105710L(ObjectInput is, long versionID, boolean tolerant)
            throws IOException, ClassNotFoundException {
          boolean result = true;
          attachContentType = is.readInt();
          attachments = (String[])is.readObject();
          ObjectVector bccRecipientsV = (ObjectVector)is.readObject();
          if (bccRecipientsV != null)
            bccRecipients = (Vector)bccRecipientsV.getVector();
          ObjectVector ccRecipientsV = (ObjectVector)is.readObject();
          if (ccRecipientsV != null)
            ccRecipients = (Vector)ccRecipientsV.getVector();
          emailList = (String[])is.readObject();
          multipartSubtype = (String)is.readObject();
          originator = (WTPrincipalReference)is.readObject();
          ObjectVector partsV = (ObjectVector)is.readObject();
          if (partsV != null)
            parts = (Vector)partsV.getVector();
          ObjectVector recipientLocaleListV = (ObjectVector)is.readObject();
          if (recipientLocaleListV != null)
            recipientLocaleList = (Vector)recipientLocaleListV.getVector();
          ObjectVector recipientsV = (ObjectVector)is.readObject();
          if (recipientsV != null)
            recipients = (Vector)recipientsV.getVector();
          subjectInserts = (Object[])is.readObject();
          subjectKey = (String)is.readObject();
          subjectResource = (String)is.readObject();
          return result;
    }

    // Reads the fields written by an older version of this class
    boolean readVersion7349267023584028560L(ObjectInput is, long versionID, boolean tolerant)
            throws IOException, ClassNotFoundException {
          boolean result = true;
          multipartSubtype = (String)is.readObject();
          originator = (WTPrincipalReference)is.readObject();
          // This oldest format has no CC, BCC, locale, attachment or e-mail list fields. They stay
          // null, which the lazy creation in addRecipient and the null checks in submitMessage
          // allow for.
          ObjectVector partsV = (ObjectVector)is.readObject();
          if (partsV != null)
            parts = (Vector)partsV.getVector();
          ObjectVector recipientsV = (ObjectVector)is.readObject();
          if (recipientsV != null)
            recipients = (Vector)recipientsV.getVector();
          subjectInserts = (Object[])is.readObject();
          subjectKey = (String)is.readObject();
          subjectResource = (String)is.readObject();
          return result;
    }

    /**
     * This method must stay public as the mail queue invokes it by name.
     * <p>
     * This method should never be called directly, use the mail queue.
     * <p>
     * 
     * @param mail parameter to send or queue.
     * @param expirationTime time-to-live in the queue.
     * @param backoff time to backoff in the queue.
     * @see #send(boolean)
     * <p>
     */
    public static void submitMessage(EMailMessage mail, Long expirationTime, Integer backoff)
            throws WTException
    {
        // This is the entry point for queued runs. It unboxes the arguments and runs the same
        // per-locale submission as an immediate send.
        mail.submitMessage(expirationTime.longValue(), backoff.intValue());
    }

    /**
     * Submits the message once per recipient locale and requeues the
     * recipients that could not be sent to.
     * <p>
     * 
     * @param expirationTime time-to-live in the queue.
     * @param backoff time to backoff in the queue.
     * @see #send(boolean)
     * <p>
     */
    private void submitMessage(long expirationTime, int backoff)
            throws WTException
    {
        
        
        // The retry decision is taken before the recipients are expanded. On a retry, the full
        // expanded lists are moved into the other* arrays and only the addresses named in
        // retryEmailAddrs come back as real recipients.
        boolean retry = retryEmailAddrs != null && retryEmailAddrs.length > 0;
        
        String[] sender = null;
        try {
            // Set sender
            if (originator != null && !originator.isDisabled()) {
                WTPrincipal principal = originator.getPrincipal();
                if (principal instanceof WTUser) {
                    // Find the email address for the user
                    String email = ((WTUser) principal).getEMail();
                    if (email != null && email.trim().length() > 0) {
                        sender = new String[] { email };
                    }
                } else if (principal instanceof WTGroup) {
                    // For a group originator, every enabled member with a non-blank e-mail becomes
                    // a sender, with duplicates removed in member order.
                    Enumeration members = ((WTGroup) principal).members();
                    // Get all emails from all members of the group
                    Vector vec = new Vector(20);
                    while (members.hasMoreElements()) {
                        WTUser user = (WTUser) members.nextElement();
                        if (!user.isDisabled()) {
                            String email = user.getEMail();
                            if (email != null && email.trim().length() > 0 && !vec.contains(email)) {
                                vec.addElement(email);
                            }
                        }
                    }
                    // An empty array results here when no member qualifies. No FROM parameter is
                    // then added.
                    sender = (String[]) vec.toArray(new String[vec.size()]);
                }
            }
        } catch (ObjectNoLongerExistsException e) {
            if (MAIL_LOGGER.isDebugEnabled())
                MAIL_LOGGER.debug("EMailMessage originator " + originator + " no longer exists");
        }

        // Expand the recipients
        toUsers = checkUsers(recipients);
        ccUsers = checkUsers(ccRecipients);
        bccUsers = checkUsers(bccRecipients);

        // Addresses in emailList that resolve to users become TO recipients ahead of the explicit
        // TO users. Explicit users already present are not added twice. Addresses that do not
        // resolve are kept as plain unknown addresses.
        if (emailList != null && emailList.length > 0) {
            ArrayList mailUsers = new ArrayList();
            unknownUsers = checkEmailAddresses(emailList, mailUsers);

            if (!mailUsers.isEmpty()) {
                if (toUsers != null) { // Add toUser's if don't already exist.
                    for (WTUser currentUser : toUsers) {
                        if (!mailUsers.contains(currentUser))
                            mailUsers.add(currentUser);
                    }
                }

                // toUsers is replaced only when at least one address resolved. Otherwise the
                // explicit TO users stay as they are.
                toUsers = (WTUser[]) mailUsers.toArray(new WTUser[mailUsers.size()]);
            }
        }
        
        // On a retry, the full expanded lists become the other* arrays.
        // setupRetryEmailRecipientsAndLocales then moves each matched address back into toUsers,
        // ccUsers, bccUsers or unknownUsers and nulls its slot. Whatever is left in the other*
        // arrays appears only as a header through addOtherUsersToMailHeader.
        if (retry) {
            // Set of other users not processed in the current locale.
            otherToUsers = toUsers;
            otherCcUsers = ccUsers;
            otherBccUsers = bccUsers;
            otherUnknownUsers = unknownUsers;
            
            // Reset to setup retry locales and users.
            toUsers = null;
            ccUsers = null;
            bccUsers = null;
            unknownUsers = null;
            
            // This must run after the four arrays are reset, because it assigns all four from
            // scratch and appends to recipientLocaleList.
            setupRetryEmailRecipientsAndLocales();
        }
        
        if (MAIL_LOGGER.isDebugEnabled()) {
            if (toUsers != null)
                MAIL_LOGGER.debug("EMailMessage TO recipient list size = " + toUsers.length);
            if (ccUsers != null)
                MAIL_LOGGER.debug("EMailMessage CC recipient list size = " + ccUsers.length);
            if (bccUsers != null)
                MAIL_LOGGER.debug("EMailMessage BCC recipient list size = " + bccUsers.length);
            if (unknownUsers != null) {
                for (String currentEmail : unknownUsers)
                    MAIL_LOGGER.debug("EMailMessage Unknown recipient '" + currentEmail + "'");
            }
        }
        
        // A message with no usable recipients in any list is dropped with a warning. It is neither
        // sent nor requeued.
        if ((toUsers == null || toUsers.length < 1) && (ccUsers == null || ccUsers.length < 1)
                && (bccUsers == null || bccUsers.length < 1) && (unknownUsers == null || unknownUsers.length < 1)) {
            System.out.println("EMailMessage *WARNING* a message was submitted without any valid recipients");
            return;
        }

        WTPrincipal subject = null;
        subject = SessionHelper.getPrincipal();

        // get default locale
        Locale defaultLocale = WTContext.getContext().getLocale();

        // Get recipient locales
        if (recipientLocaleList == null) {
            recipientLocaleList = new Vector();
            addUserLocales(toUsers, defaultLocale);
            addUserLocales(ccUsers, defaultLocale);
            addUserLocales(bccUsers, defaultLocale);
        }
        Enumeration e = recipientLocaleList.elements();
        Locale recipientLocale = null;
        
        // Iterate through the list of locales
        while (e.hasMoreElements()) {
            recipientLocale = (Locale) e.nextElement();
            if (MAIL_LOGGER.isDebugEnabled())
                MAIL_LOGGER.debug("EMailMessage: processing locale '" + recipientLocale + "'");
            
            // Create the mail task for the current locale.
            Task task = new Task(MAIL_TASK);

            // Execute the mail task in the recipient's locale.
            MethodContext.getContext().put("com.infoengine.locale", recipientLocale);
            IELocaleFinder.setLocale(recipientLocale);

            // With no session principal, the task runs without an explicit user name.
            if (subject != null) {
                // run the task as the session principal
                task.setUsername(subject.getName());
            }

            // Server and credentials come from MailQueueManager and are passed only when set
            // there. Otherwise the mail task uses its own defaults.
            if (MailQueueManager.MAIL_HOST != null) {
                task.addParam("MAIL_SERVER", MailQueueManager.MAIL_HOST);
            }

            if (MailQueueManager.SMTP_USERNAME != null) {
                task.addParam("USERNAME", MailQueueManager.SMTP_USERNAME);
            }

            if (MailQueueManager.SMTP_PASSWORD != null) {
                task.addParam("PASSWORD", MailQueueManager.SMTP_PASSWORD);
            }

            // The attachment mask is always passed, including 0 for no attachments.
            task.addParam("attachmentMask", attachContentType);
            // set attachments
            if (attachments != null && attachments.length > 0) {
                for (String currentAttachment : attachments) {
                    task.addParam("contentHolderRefs", currentAttachment);
                }
            }
            // set the recipient group
            task.addParam("GROUP_OUT", "recipients");
            // set the sender (may be null)
            if (sender != null) {
                // A group originator can yield several FROM values, one per member address.
                for (int i = 0; i < sender.length; i++) {
                    task.addParam("FROM", sender[i]);
                }
            }

            // set the "to" recipiens
            Vector sentRecipientAddrs = new Vector(4);
            setRecipient(task, toUsers, sentRecipientAddrs, recipientLocale, TO_RECIPIENT);
            // set the cc recipiens
            setRecipient(task, ccUsers, sentRecipientAddrs, recipientLocale, CC_RECIPIENT);
            // set the bcc recipiens
            setRecipient(task, bccUsers, sentRecipientAddrs, recipientLocale, BCC_RECIPIENT);
           
            if (unknownUsers != null) {
                // Unknown addresses have no known locale, so they are delivered only in the pass
                // whose locale equals the context default locale. In every other pass they are
                // only listed as TO headers. checkEmailAddresses makes sure the default locale is
                // in the list whenever unknown addresses exist.
                boolean defaultLocaleEqualsRecipientLocale = recipientLocale.equals(defaultLocale);
                for (String currentUser : unknownUsers) {
                    if (defaultLocaleEqualsRecipientLocale) {
                        task.addParam("TO", currentUser);
                        sentRecipientAddrs.addElement(currentUser);
                    } else {
                        task.addParam("HEADER", "to=" + currentUser);
                    }

                }
            }
                       
            // Add the users not processed in the current locale to the mail headers. 
            addOtherUsersToMailHeader(task);
                       
            // A locale with no direct recipients is skipped. This happens, for example, when all
            // of its users were filtered out as disabled or as having no e-mail. The task is built
            // but never invoked.
            if (sentRecipientAddrs.size() < 1) {
                if (MAIL_LOGGER.isDebugEnabled()) {
                    MAIL_LOGGER.debug("EMailMessage *WARNING* no recipients for locale " + recipientLocale);
                }
                continue;
            }

            String subjectText = null;
            try {
                if (subjectResource == null) {
                    if (subjectKey != null) {
                        subjectText = subjectKey;
                    }
                } else {
                    if (subjectKey != null) {
                        subjectText = WTMessage.getLocalizedMessage(subjectResource, subjectKey, subjectInserts, recipientLocale);
                    }
                }

                // An empty or blank subject is not passed, which leaves room for a template
                // notification to supply one below.
                if (subjectText != null && subjectText.trim().length() != 0) {
                    task.addParam("SUBJECT", subjectText);
                }

                // A limit of 0 or less means no limit. The check is per locale pass, not for the
                // whole message. Exceeding it does not send this pass but requeues all of its
                // addresses with status FAILED, then moves on to the next locale.
                if (MAX_RECIPIENTS > 0 && sentRecipientAddrs.size() > MAX_RECIPIENTS){
                    StringBuffer message = new StringBuffer("EMailMessage message submission failed. The number of recipeints exceeds the value for wt.mail.maxRecipients.");
                    message.append("   \nsubject: " + subjectText);
                    message.append("   \nlocale: " + recipientLocale);
                    message.append("   \nwt.mail.maxRecipients="+MAX_RECIPIENTS);
                    message.append("   \nnumber of recipients="+sentRecipientAddrs.size());
                    System.out.println(message.toString());                    if (MAIL_LOGGER.isDebugEnabled()) {
                        Enumeration x = sentRecipientAddrs.elements();
                        while (x.hasMoreElements()) {
                            System.out.println("   EMailMessage not submitted to: " + (String) x.nextElement());
                        }
                    }
                    // if recipients exceed, then requeue with FAILED status
                    requeue(sentRecipientAddrs, expirationTime, backoff, "FAILED", 
                        "EMailMessage message submission failed. The number of recipeints exceeds the value for wt.mail.maxRecipients.");
                    continue;
                }
                
                // set headers charset - always
                task.addParam("HEADERS_CHARSET", getHeadersCharset(recipientLocale));                
                
                // now determine multipart type
                if (multipartSubtype != null) {
                    task.addParam("MULTIPART_TYPE", multipartSubtype);
                }
                
                String contentCharset = getContentCharset(recipientLocale);

                // Iterate through the email parts
                Enumeration x = parts.elements();
                Vector sentNotificationObjects = new Vector();
                while (x.hasMoreElements()) {
                    Object part = x.nextElement();
                    if (part instanceof TextPart) {
                        TextPart textPart = (TextPart) part;
                        String textPartStr = null;
                        // If the key was not resource based just take the
                        // "key"
                        if (textPart.getResource() == null) {
                            textPartStr = textPart.getKey();
                        } else {
                            // The key was resource based, so get it and use it
                            // to get the text.
                            textPartStr = WTMessage.getLocalizedMessage(textPart.getResource(), textPart.getKey(), textPart.getInserts(),
                                    recipientLocale);
                        }
                        if (textPartStr != null) {
                            // Set the content attribute in the task to the text
                            // part and set its type.
                            task.addParam("CONTENT", textPartStr);
                            // The charset is added to each content type. For example, "text/html"
                            // becomes text/html; charset="ISO-8859-15" when no property overrides
                            // the default.
                            task.addParam("CONTENT_TYPE", textPart.getContentType() + "; charset=\"" + contentCharset + '"');
                        }
                    } else if (part instanceof URL) {
                        // All URL parts of this pass share one CONTENT_URL attribute on the first
                        // element of the task's form group. It is created once with trust and a
                        // caller meta value, and later URLs are appended as further values.
                        Element command = task.getFormGroup().getElementAt(0);
                        Att msgAtt = command.getAtt("CONTENT_URL");

                        if (msgAtt == null) {
                            msgAtt = new Att("CONTENT_URL");
                            msgAtt.getAtt().setMetaValue("caller", EMailMessage.class.getName());
                            command.addAtt(msgAtt);

                            Param.setTrust(msgAtt, true);
                        }

                        msgAtt.addValue(((URL) part).toString());

                        // The language uses hyphens in place of underscores. For example, the
                        // locale en_US is passed as "en-US".
                        task.addParam("CONTENT_URL_LANGUAGE",
                                recipientLocale.toString().replace('_', '-'));
                    } else if (part instanceof TemplateNotification) {
                        TemplateNotification templateNotification = (TemplateNotification) part;

                        // Template bodies are rendered per recipient locale. A null body adds no
                        // content, but the template is still counted as sent for the digest
                        // cleanup.
                        String current = templateNotification.getBody(recipientLocale);

                        //Using Vector to hold sentNotificationObjects in order to preserver order frequency in collections
                        sentNotificationObjects.addElement(templateNotification);
                        if (current != null) {

                            task.addParam("CONTENT", current);
                            task.addParam("CONTENT_TYPE", templateNotification.getContentType() + "; charset=\"" + contentCharset
                                    + '"');
                        }

                        // handle subject if it does not exist
                        if (subjectText == null || subjectText.trim().length() == 0) {
                            BasicNotificationTemplateProcessor processor = (BasicNotificationTemplateProcessor) templateNotification
                                    .getTemplateProcessor();
                            WTMessage subjectWtm = processor.getState().getSubject();
                            if (subjectWtm != null) {
                                task.addParam("SUBJECT", subjectWtm.getLocalizedMessage(recipientLocale));
                            }
                            processor.getState().setSubject(null);
                        }
                    } else if (part instanceof TemplateEmailNotification) {
                        TemplateEmailNotification templateNotification = (TemplateEmailNotification) part;

                        String current = templateNotification.getBody(recipientLocale);

                        //Using Vector to hold sentNotificationObjects in order to preserver order frequency in collections
                        sentNotificationObjects.addElement(templateNotification);
                        if (current != null) {
                            task.addParam("CONTENT", current);
                            task.addParam("CONTENT_TYPE", templateNotification.getContentType() + "; charset=\"" + contentCharset
                                    + '"');
                        }

                        // handle subject if it does not exist
                        if (subjectText == null || subjectText.trim().length() == 0 || templateNotification.getTemplateProcessor() instanceof WorkflowNotificationTemplateProcessor) {
                            BasicNotificationTemplateProcessor processor = (BasicNotificationTemplateProcessor) templateNotification
                                    .getTemplateProcessor();
                            WTMessage subjectWtm = processor.getState().getSubject();
                            if (subjectWtm != null) {
                                task.setParam("SUBJECT", subjectWtm.getLocalizedMessage(recipientLocale));
                            }
                            processor.getState().setSubject(null);
                        }
                    } else if (part instanceof Notification) {
                        Notification notification = (Notification) part;

                        // Plain notifications have no locale-aware body and are sent in the same
                        // text for every locale.
                        String current = notification.getBody();

                        if (current != null) {
                            task.addParam("CONTENT", current);
                            task.addParam("CONTENT_TYPE", notification.getContentType() + "; charset=\"" + contentCharset
                                    + '"');
                        }
                    }
                }

                if (MAIL_LOGGER.isDebugEnabled()) {
                    MAIL_LOGGER.debug("EMailMessage submit message");
                    MAIL_LOGGER.debug("EMailMessage   locale: " + recipientLocale);
                    MAIL_LOGGER.debug("EMailMessage  subject: " + subjectText);
                    if (sender != null) {
                           for (int i = 0; i < sender.length; i++)
                                  MAIL_LOGGER.debug("EMailMessage     from: " + sender[i]);
                    }
                }

                // Any failure inside the task or from the mail transport goes to the catch below,
                // which reports and requeues only this locale pass. The loop then goes on with the
                // next locale.
                task.invoke();

                // Process the results from the mail task.
                // Find out which recipient addresses have not been sent
                // the message so they can be requeued.
                Group grp = task.getGroup("recipients");
                // The group name matches the GROUP_OUT parameter set above. Its first element
                // carries the value lists "unsent", "sent" and "invalid".
                if (grp != null && grp.getElementCount() > 0) {
                    Element elem = grp.getElementAt(0);

                    Vector vec = elem.getValues("unsent");
                    if (vec != null && vec.size() > 0) {
                        // Addresses the mail task reports as unsent are requeued with backoff 0.
                        // The copy therefore starts over at offset 2, whatever backoff this run
                        // had.
                        requeue(vec, expirationTime, 0, null, null); // status is null, the default status is used
                    }

                    // Check what email addresses were successful, we need to make
                    // sure that the notification objects are updated so that they
                    // don't resend the notification to these objects

                    vec = elem.getValues("sent");
                    // Sent addresses are mapped back to users case-insensitively across TO, CC and
                    // BCC. The digest notification data for those users is then cleared, so the
                    // notifications in this message are not sent to them again. Unknown addresses
                    // have no user and are not matched here.
                    if (vec != null) {
                        Vector sentRecipients = new Vector();
                        Enumeration sentAddresses = vec.elements();
                        
                        while (sentAddresses.hasMoreElements()) {
                               // Get the current address (and check it was used in this locale)
                                String currentAddress = (String) sentAddresses.nextElement();
                                if (MAIL_LOGGER.isDebugEnabled())
                                    MAIL_LOGGER.debug("EMailMessage  sent to: " + currentAddress);
                                
                                if (toUsers != null) {
                                    for (int i = 0; i < toUsers.length; i++) {
                                        WTUser sentUser = toUsers[i];
                                        if (currentAddress.equalsIgnoreCase(sentUser.getEMail())) {
                                            sentRecipients.addElement(sentUser);
                                        }
                                    }
                                }
                                
                                if (ccUsers != null) {
                                    for (int i = 0; i < ccUsers.length; i++) {
                                        WTUser sentUser = ccUsers[i];
                                        if (currentAddress.equalsIgnoreCase(sentUser.getEMail())) {
                                            sentRecipients.addElement(sentUser);
                                        }
                                    }
                                }
                                
                                if (bccUsers != null) {
                                    for (int i = 0; i < bccUsers.length; i++) {
                                        WTUser sentUser = bccUsers[i];
                                        if (currentAddress.equalsIgnoreCase(sentUser.getEMail())) {
                                            sentRecipients.addElement(sentUser);
                                        }
                                    }
                                }
                        }
                        // sentNotificationObjects holds only template notifications, in part
                        // order, and may repeat one when it occurs twice in the parts.
                        StandardNotificationManager.removeDigestNotificationData(sentNotificationObjects, sentRecipients);
                    }
                    // Invalid addresses are only printed. They are not requeued.
                    vec = elem.getValues("invalid");
                    if (vec != null && vec.size() > 0) {
                        System.out.println("EMailMessage message not submitted to the following invalid addresses");
                        System.out.println("EMailMessage subject: " + subjectText);
                        Enumeration Invalidaddresses = vec.elements();
                        while (Invalidaddresses.hasMoreElements()) {
                            System.out.println("EMailMessage invalid address: " + Invalidaddresses.nextElement());
                        }
                    }
                }
            }catch (Exception exception) {
                Throwable throwable = exception;
                // Figure out the actual exception from the wrapped ones
                while (true) {
                    Throwable nested = null;
                    if (throwable instanceof WTException) {
                        nested = ((WTException) throwable).getNestedThrowable();
                    } else if (throwable instanceof WTRuntimeException) {
                        nested = ((WTRuntimeException) throwable).getNestedThrowable();
                    } else if (throwable instanceof IEException) {
                        nested = ((IEException) throwable).getNestedThrowable();
                    } else if (throwable instanceof SMTPSendFailedException) {
                        nested = throwable.getCause();
                    } else if (throwable instanceof InvocationTargetException) {
                        nested = ((InvocationTargetException) throwable).getTargetException();
                    }
                    if (nested == null)
                        break;
                    throwable = nested;
                }

                // Print out the message and queue the message for resending
                System.out.println("EMailMessage message submission failed");
                System.out.println("EMailMessage " + throwable.getLocalizedMessage());
                System.out.println("EMailMessage subject: " + subjectText);
                // Everything handed to the task in this locale pass is reported and requeued,
                // since it cannot be told which of those addresses the server accepted before the
                // failure.
                Enumeration x = sentRecipientAddrs.elements();
                while (x.hasMoreElements()) {
                    System.out.println("EMailMessage not submitted to: " + (String) x.nextElement());
                }
                if (MAIL_LOGGER.isDebugEnabled()) {
                    throwable.printStackTrace();
                }

                // Resend the message only if this was not an
                // unrecoverable error.

                if (throwable instanceof javax.mail.MessagingException && !(throwable instanceof SMTPSenderFailedException)) {
                    // No need to set status since this is a default case
                    requeue(sentRecipientAddrs, expirationTime, backoff, null, throwable.getLocalizedMessage());
                } else {
                    requeue(sentRecipientAddrs, expirationTime, backoff, "FAILED", throwable.getLocalizedMessage());
                }
            } // catch
        } // while

    }
    
    /**
     * Look up the headers character set in the Windchill mail properties.
     * <br>
     * The following property names are checked for a value:
     * <li><code>wt.mail.mime.charset.headers.&lt;locale&gt;</code>, dropping the
     * last part of the locale name until a value is found
     * <li><code>wt.mail.mime.charset.headers</code>
     * <li>the character set found by {@link #getCharset(Locale)}
     * <p>
     * @param locale locale for lookup
     * @return the headers character set name
     */
    private String getHeadersCharset(Locale locale) {
        
        String charset = null;

        // With a null locale the lookup skips the locale-specific keys and uses only the generic
        // property. That is done in each of the three charset lookups.
        String localeString = (locale == null) ? "" : locale.toString();

        try {
            // look for locale or language specific properties first
            if (localeString.length() > 0) {
                charset = getCharset(MIME_CHARSET_HEADERS_PROPERTY, localeString);
            }

            // finally, check the generic properties
            if (charset == null) {
                charset = properties.getProperty(MIME_CHARSET_HEADERS_PROPERTY);
            }
        } catch (Exception e) {
                e.printStackTrace();
        }
        // The chain is: headers property by locale, then the generic headers property, then the
        // general charset by locale, then the general property, then ISO-8859-15. The result is
        // therefore never null.
        if (charset == null) { // if charset not found from properties, use getCharset with locale
            charset = getCharset(locale);        	
        }

        return charset;
    }
    
    /**
     * Look up the content character set in the Windchill mail properties.
     * <br>
     * The following property names are checked for a value:
     * <li><code>wt.mail.mime.charset.content.&lt;locale&gt;</code>, dropping the
     * last part of the locale name until a value is found
     * <li><code>wt.mail.mime.charset.content</code>
     * <li>the character set found by {@link #getCharset(Locale)}
     * <p>
     * @param locale locale for lookup
     * @return the content character set name
     */
    private String getContentCharset(Locale locale) {
        
        String charset = null;

        String localeString = (locale == null) ? "" : locale.toString();

        try {
            // look for locale or language specific properties first
            if (localeString.length() > 0) {
                charset = getCharset(MIME_CHARSET_CONTENT_PROPERTY, localeString);
            }

            // finally, check the generic properties
            if (charset == null) {
                charset = properties.getProperty(MIME_CHARSET_CONTENT_PROPERTY);
            }
        } catch (Exception e) {
                e.printStackTrace();
        }
        // Same chain as for headers, using the content property names.
        if (charset == null) {
            charset = getCharset(locale);        	
        }

        return charset;
    }
    
    /**
     * Look up the character set in the Windchill mail properties.
     * <br>
     * The following property names are checked for a value:
     * <li><code>wt.mail.mime.charset.&lt;locale&gt;</code>, dropping the
     * last part of the locale name until a value is found
     * <li><code>wt.mail.mime.charset</code>
     * <li>ISO-8859-15
     * <p>
     * @param locale locale for lookup
     * @return the character set name
     */
    private String getCharset(Locale locale) {
        
        String charset = null;

        String localeString = (locale == null) ? "" : locale.toString();

        try {
            // look for locale or language specific properties first
            if (localeString.length() > 0) {
                charset = getCharset(MIME_CHARSET_PROPERTY, localeString);
            }

            // finally, check the generic properties
            if (charset == null) {
                // The generic property is used only when no locale-specific key matched.
                charset = properties.getProperty(MIME_CHARSET_PROPERTY);
            }
        } catch (Exception e) {
                e.printStackTrace();
        }
        // This is the last fallback, so both charset lookups always end with a name.
        if (charset == null) { // if charset not found from properties, use default mail charset
            charset = DEFAULT_MIME_CHARSET;        	
        }

        return charset;
    }    
    
    /**
     * Look up a locale specific property, dropping the last part of the
     * locale name until a value is found.
     * <p>
     * @param property property name without the locale suffix
     * @param localeString locale name
     * @return the property value or null
     */
    private String getCharset(String property, String localeString) {
        String charset = null;
        String prefix = property + ".";
        // The locale suffix is shortened from the last underscore until a property is found. For
        // example, for de_DE the keys tried are "prop.de_DE" and then "prop.de", and the result is
        // null if neither exists.
        while (true) {
            charset = properties.getProperty(prefix + localeString);
            if (charset == null) {
                charset = properties.getProperty(prefix + localeString);
            }
            int index;
            if (charset != null || (index = localeString.lastIndexOf('_')) < 0) {
                break;
            }
            localeString = localeString.substring(0, index);
        }
        return charset;
    }
    
    /**
    * Requeue recipients of the message. Used in case of submission failures. 
    *
    */
   private void requeue(Vector vec, long expirationTime, int backoff, String status, String errorMessage)
           throws WTException
   {
       // A null or empty address list queues nothing, so callers may pass the task's result
       // vectors without checking them first.
       if (vec == null || vec.size() < 1) {
           if (MAIL_LOGGER.isDebugEnabled())
               MAIL_LOGGER.debug("EMailMessage requeue: no retry addresses");
           return;
       }

       // The message is deep-copied by writing it out with writeExternal and reading it into a
       // fresh instance. Changing the retry list and locale list on the copy therefore leaves this
       // instance untouched while it keeps looping over its remaining locales.
       try {
           ByteArrayOutputStream bou = new ByteArrayOutputStream();
           try (ObjectOutputStream oou = new ObjectOutputStream(bou)) {
                  writeExternal(oou);
           }
           ByteArrayInputStream bin = new ByteArrayInputStream(bou.toByteArray());
           EMailMessage message;
           try (ObjectInputStream oin = new ObjectInputStream(bin)) {
                  // The copy is initialized first and then overwritten by readExternal, so any
                  // field missing from the stream keeps its initial empty vector.
                  message = newEMailMessage();
                  message.readExternal(oin);
           }

           // This is to avoid adding these twice
           message.recipientLocaleList = new Vector();
           // Set the list of email addresses that should be retried.
           message.retryEmailAddrs = (String[]) vec.toArray(new String[vec.size()]);
           
           if (MAIL_LOGGER.isDebugEnabled()) {
                for (String currentAddress : message.retryEmailAddrs) {
                    MAIL_LOGGER.debug("EMailMessage requeue: " + currentAddress);
                }
           }

           // Backoff doubles on each requeue and starts at 2 when the incoming value is zero or
           // negative. For example, backoff values 0, 2 and 4 give offsets 2, 4 and 8. The same
           // offset goes both into the queued arguments and into the queue entry, so the next run
           // doubles it again.
           int offset = (backoff <= 0) ? 2 : backoff * 2;
           MailQueueManager.queueMessage(EMailMessage.class.getName(), "submitMessage", ARG_TYPES, new Object[] {message,
                   new Long(expirationTime), new Integer(offset) }, expirationTime, offset, status, errorMessage);
       }catch (Exception e) {
           if (MAIL_LOGGER.isDebugEnabled())
               MAIL_LOGGER.debug("EMailMessage requeue failed, exception: " + e);
           // WTExceptions are rethrown as they are and anything else is wrapped, so a failed
           // requeue reaches the caller of submitMessage.
           if (e instanceof WTException) {
               throw (WTException) e;
           }
           throw new WTException(e);
       }

   }

    // This does the same as submitMessage. The attachments travel in the message fields, not
    // through a separate path.
    public static void submitMessageWithAttachment(EMailMessage mail, Long expirationTime, Integer backoff)
            throws WTException
    {
        mail.submitMessage(expirationTime.longValue(), backoff.intValue());
    }

    /**
     * This method sends the email message with attachment(s).
     * <p>
     * 
     * @param send
     *             Set to true to send the message immediately. Set false to queue the
     *             message for background processing.
     * @see #send(boolean)
     */
    protected void _sendWithAttachment(boolean send)
            throws WTException
    {
        // Attachments need no separate handling because submitMessage always passes the attachment
        // mask and references.
        this._send(send);
    }

    /**
     * Submits the message with attachment(s).
     * <p>
     * 
     * @see #sendWithAttachment(boolean)
     */
    private void submitMessageWithAttachment(long expirationTime, int backoff)
            throws WTException
    {
        this.submitMessage(expirationTime, backoff);
    }

    // Returns null only for a null vector. Disabled principals and principals that no longer exist
    // are skipped. Each remaining reference must resolve to a WTUser, since addRecipient stores
    // only user references, expanding groups into their members.
    private WTUser[] checkUsers(Vector vec)
            throws WTException
    {
        WTUser[] retval = null;
        // Test for valid recipients
        if (vec != null) {
            ArrayList temp = new ArrayList(vec.size());

            Enumeration users = vec.elements();
            while (users.hasMoreElements()) {
                WTPrincipalReference pref = (WTPrincipalReference) users.nextElement();
                try {
                    if (pref.isDisabled()) {
                        continue;
                    }
                    temp.add(pref.getPrincipal());
                } catch (ObjectNoLongerExistsException e) {
                    if (MAIL_LOGGER.isDebugEnabled())
                        MAIL_LOGGER.debug("EMailMessage recipient " + pref + " no longer exists");
                }
            }
            retval = (WTUser[]) temp.toArray(new WTUser[temp.size()]);
        }

        return retval;
    }

    // Each address resolves to at most one user through a like search, taking the first match. A
    // resolved user's locale, or the default when it has none, is added to recipientLocaleList.
    // Returns null for a null or empty input and otherwise a possibly empty array of unresolved
    // addresses.
    private String[] checkEmailAddresses(String[] emails, ArrayList mailUsers)
            throws WTException {
        String[] returnValue = null;
        // Get the default locale in case users do not specify a locale.
        Locale defaultLocale = WTContext.getContext().getLocale();

        if (emails != null && emails.length > 0) {

            // The Email address array was specified so add email Addresses to toUser's
            if (recipientLocaleList == null) {
                recipientLocaleList = new Vector();
            }

            // Add this to a list of unknown users;
            ArrayList unknownUsers = new ArrayList(emails.length);

            for (String currentEmail : emails) {
                
                // Find the WTUser matching this email address.
                   WTUser fetchedUser = fetchUserFromEmailAddress(currentEmail);
                   
                   if (fetchedUser != null) {
                       if (!mailUsers.contains(fetchedUser))
                           mailUsers.add(fetchedUser);

                    // Add locale to local list if not already in it.
                    Locale currentLocale = fetchedUser.getLocale();
                    if (currentLocale == null) {
                           currentLocale = defaultLocale;
                       }

                    if (!recipientLocaleList.contains(currentLocale)) {
                           recipientLocaleList.addElement(currentLocale);
                       }

                    if (MAIL_LOGGER.isDebugEnabled())
                        MAIL_LOGGER.debug("EMailMessage resolved '" + currentEmail + "' to '" + fetchedUser.getAuthenticationName()
                                + "' with locale '" + currentLocale + "'");
                } else {
                    unknownUsers.add(currentEmail);
                    
                    // Could not find the user, so add the default.
                    if (MAIL_LOGGER.isDebugEnabled())
                        MAIL_LOGGER.debug("EMailMessage unable to find user with e-mail '" + currentEmail + "' using default Locale '" + defaultLocale
                                + "'");
                }

            }
            
            // Unknown addresses can only be delivered in the default locale pass, so that locale
            // must be in the list.
            if (!unknownUsers.isEmpty() && !recipientLocaleList.contains(defaultLocale))
                recipientLocaleList.addElement(defaultLocale);
            
            returnValue = (String[]) unknownUsers.toArray(new String[unknownUsers.size()]);            
        }
        
        return returnValue;
    }
    
    private void setRecipient(Task task, WTUser[] users, Vector sentRecipientAddrs, Locale locale, int type)
            throws WTException
    {
        // Set the recipients of the given type
        if (users != null) {
            Locale defaultLocale = WTContext.getContext().getLocale();
            for (int i = 0; i < users.length; i++) {
                String email = users[i].getEMail();
                // Users with a null e-mail are skipped entirely. They are neither sent to nor
                // listed in a header.
                if (email != null) {
                    Locale tempLocale = users[i].getLocale();
                    if (tempLocale == null) {
                        tempLocale = defaultLocale;
                    }
                    String paramKey = null;
                    String headerKey = null;
                    if (type == TO_RECIPIENT) {
                        paramKey = "TO";
                        headerKey = "to=" + email;
                    } else if (type == CC_RECIPIENT) {
                        paramKey = "CC";
                        headerKey = "cc=" + email;
                    } else if (type == BCC_RECIPIENT) {
                        // BCC leaves headerKey null, so BCC users of other locales are never
                        // written to any header.
                        paramKey = "BCC";
                    }
                    // Each locale gets its own message. A user whose locale differs from the one
                    // being processed is not delivered to in this pass and is only listed in a
                    // header, so every copy still shows the full TO and CC audience. That user
                    // receives the message in the pass for their own locale.
                    if (locale.equals(tempLocale)) {
                        task.addParam(paramKey, email);
                        // Only addresses actually passed as TO, CC or BCC are recorded. This
                        // vector drives the recipient limit, the requeue on failure and the
                        // empty-locale skip.
                        sentRecipientAddrs.addElement(email);
                    } else {
                        // Since the current locale does not match the users locale
                        // add the email to the headers.
                        if (headerKey != null) {
                            task.addParam("HEADER", headerKey);
                        }
                    }
                }
            }
        }
    }
    
    // Adds each user's locale, or the default when it has none, to recipientLocaleList.
    private void addUserLocales(WTUser[] users, Locale defaultLocale) throws WTException
    {
        if (users != null) {
            for (WTUser user : users) {
                Locale locale = user.getLocale();
                if (locale == null) {
                    locale = defaultLocale;
                }
                if (!recipientLocaleList.contains(locale)) {
                    recipientLocaleList.addElement(locale);
                }
            }
        }
    }

    ////
    // Methods for setting up users and locales for email retry.
    ////
    private void setupRetryEmailRecipientsAndLocales() throws WTException
    {
        ArrayList newToUsers = new ArrayList();
        ArrayList newCcUsers = new ArrayList();
        ArrayList newBccUsers = new ArrayList();
        ArrayList newUnknownUsers = new ArrayList();
        Locale defaultLocale = WTContext.getContext().getLocale();
        
        for (String currentEmail : retryEmailAddrs) {
            int foundIndex = -1;
            WTUser foundUser;
            WTUser[] searchUsers = null;
            ArrayList newUsers = null;
            
            // Each retry address is searched first in TO, then CC, then BCC, and the first match
            // wins. An address that was in both TO and CC is retried only as TO.
            if (otherToUsers != null) {
                for (int i = 0; i < otherToUsers.length; i++) {
                    WTUser tempUser = otherToUsers[i];
                    if (tempUser != null && currentEmail.equalsIgnoreCase(tempUser.getEMail())) {
                          if (MAIL_LOGGER.isDebugEnabled()) {
                              MAIL_LOGGER.debug("retryEmailAddr: " + currentEmail + " matched otherToUser: " + tempUser);
                          }
                          foundIndex = i;
                          newUsers = newToUsers;
                          searchUsers = otherToUsers;
                          break;
                    }
                }
            } 
            
            if (foundIndex < 0 && otherCcUsers != null) {      
                for (int i = 0; i < otherCcUsers.length; i++) {
                    WTUser tempUser = otherCcUsers[i];
                    if (tempUser != null && currentEmail.equalsIgnoreCase(tempUser.getEMail())) {
                          if (MAIL_LOGGER.isDebugEnabled()) {
                              MAIL_LOGGER.debug("retryEmailAddr: " + currentEmail + " matched otherCcUser: " + tempUser);
                          }
                          foundIndex = i;
                          newUsers = newCcUsers;
                          searchUsers = otherCcUsers;
                          break;
                    }
                }
            } 
            
            if (foundIndex < 0 && otherBccUsers != null) {
                for (int i = 0; i < otherBccUsers.length; i++) {
                    WTUser tempUser = otherBccUsers[i];
                    if(tempUser != null && currentEmail.equalsIgnoreCase(tempUser.getEMail())) {
                        if (MAIL_LOGGER.isDebugEnabled()) {
                            MAIL_LOGGER.debug("retryEmailAddr: " + currentEmail + " matched otherBccUser: " + tempUser);
                      }
                    foundIndex = i;
                    newUsers = newBccUsers;
                    searchUsers = otherBccUsers;
                    break;
                }
            }
            }
            
            if (foundIndex >= 0) {
                foundUser = searchUsers[foundIndex];
                
                if (!newUsers.contains(foundUser))
                      newUsers.add(foundUser);
                
                // Set to null so it is not found again.
                searchUsers[foundIndex] = null;
                Locale foundLocale = foundUser.getLocale();
                if (foundLocale == null) {
                    foundLocale = defaultLocale;
                }
                if (!recipientLocaleList.contains(foundLocale)) {
                    recipientLocaleList.addElement(foundLocale);
                }
            } else {
                // Use the unknown users list
                if (otherUnknownUsers != null) {
                    for (int i = 0; i < otherUnknownUsers.length; i ++) {
                        String tempAddress = otherUnknownUsers[i];
                        if (tempAddress != null && currentEmail.equalsIgnoreCase(tempAddress)) {
                              if (MAIL_LOGGER.isDebugEnabled()) {
                                  MAIL_LOGGER.debug("retryEmailAddr: " + currentEmail + " matched otherUnknownUser: " + tempAddress);
                              }
                              if (!newUnknownUsers.contains(tempAddress)) {
                                  newUnknownUsers.add(tempAddress);
                              }
                              
                              // Null out this address.
                              otherUnknownUsers[i] = null;
                              if (!recipientLocaleList.contains(defaultLocale)) {
                                    recipientLocaleList.addElement(defaultLocale);
                              }
                              break;
                        }
                    }
                }
            }
        }
        
        // The arrays are never null after this, even when no retry address matched. In that case
        // the empty-recipient check in submitMessage returns early.
        toUsers = (WTUser[]) newToUsers.toArray(new WTUser[newToUsers.size()]);
        ccUsers = (WTUser[]) newCcUsers.toArray(new WTUser[newCcUsers.size()]);
        bccUsers = (WTUser[]) newBccUsers.toArray(new WTUser[newBccUsers.size()]);
        unknownUsers = (String[]) newUnknownUsers.toArray(new String[newUnknownUsers.size()]);
    }
    
    // Recipients still left in the other* arrays are listed only as to= or cc= headers in every
    // locale pass. BCC users are never listed. Null slots are addresses already moved back for
    // retry.
    private void addOtherUsersToMailHeader(Task sendMailTask) throws WTException {
        // Any remaining users should be added to the email header.
        if (otherToUsers != null) {
            for (WTUser currentUser : otherToUsers) {
                if (currentUser != null) {
                    String currentEmail = currentUser.getEMail();
                       
                       if (currentEmail != null)
                    sendMailTask.addParam("HEADER", "to=" + currentEmail);
                }
            }
        }
        if (otherCcUsers != null) {
            for (WTUser currentUser : otherCcUsers) {
                if (currentUser != null) {
                    String currentEmail = currentUser.getEMail();
                       
                       if (currentEmail != null)
                    sendMailTask.addParam("HEADER", "cc=" + currentEmail);
                }
            }
        }
        if (otherUnknownUsers != null) {
            for (String currentAddress : otherUnknownUsers) {
                if (currentAddress != null) {
                    sendMailTask.addParam("HEADER", "to=" + currentAddress);
                }
            }
        }
    }
    
    /**
     * Checks the validity of an email address
     * @param emailAddress an email address
     * @return true is valid, false otherwise
     */
    public static boolean isValidEmailAddress(String emailAddress) throws WTException {
        if(MAIL_LOGGER.isDebugEnabled()) {
            MAIL_LOGGER.debug("Email validation regular expression is: " + EMAIL_REGEXP);
        }

        // A null address is invalid. Any non-null address must match the whole expression.
        if(emailAddress != null) {
            return emailAddress.matches(EMAIL_REGEXP);
        } else {
            return false;
        }
    }
    
    public static WTUser fetchUserFromEmailAddress(String emailAddress) {
           WTUser fetchedUser = null;
           DirectoryContextProvider contextProvider;
        try {
        	contextProvider = OrganizationServicesHelper.manager.newDirectoryContextProvider((String[]) null, (String[]) null);

           // This performs a like serach that can be a little non-specific.
              Enumeration<WTUser> fetchedUsers = (Enumeration<WTUser>) OrganizationServicesHelper.manager.findLikeUsers("eMail", emailAddress, contextProvider);
              if (fetchedUsers != null && fetchedUsers.hasMoreElements()) {
                  fetchedUser = (WTUser) fetchedUsers.nextElement();
              }

        	} catch (WTException e) {
                if (MAIL_LOGGER.isDebugEnabled()) {
                	e.printStackTrace();
                }
                return null;
        	}
        
        return fetchedUser;
    }

    // Reads the fields written by an older version of this class
    boolean readVersion8497996368898185323L(ObjectInput is, long versionID, boolean tolerant)
            throws IOException, ClassNotFoundException {
          boolean result = true;
          attachContentType = is.readInt();
          attachments = (String[])is.readObject();
          // This older format stored the vectors directly. The later formats wrap them in
          // ObjectVector and may write null. Each read must follow the exact field order of its
          // version.
          bccRecipients = (Vector)is.readObject();
          ccRecipients = (Vector)is.readObject();
          emailList = (String[])is.readObject();
          multipartSubtype = (String)is.readObject();
          originator = (WTPrincipalReference)is.readObject();
          parts = (Vector)is.readObject();
          recipientLocaleList = (Vector)is.readObject();
          recipients = (Vector)is.readObject();
          subjectInserts = (Object[])is.readObject();
          subjectKey = (String)is.readObject();
          subjectResource = (String)is.readObject();
          return result;
    }

    @Override
    boolean readVersion_9180647176255283613L(ObjectInput is, long versionID, boolean tolerant)
            throws IOException, ClassNotFoundException {
          boolean result = true;
          attachContentType = is.readInt();
          attachments = (String[])is.readObject();
          bccRecipients = (Vector)is.readObject();
          ccRecipients = (Vector)is.readObject();
          emailList = (String[])is.readObject();
          multipartSubtype = (String)is.readObject();
          originator = (WTPrincipalReference)is.readObject();
          parts = (Vector)is.readObject();
          recipientLocaleList = (Vector)is.readObject();
          recipients = (Vector)is.readObject();
          // In this format retryEmailAddrs is read between recipients and subjectInserts.
          // Reordering any read would misassign every field after it.
          retryEmailAddrs = (String[])is.readObject();
          subjectInserts = (Object[])is.readObject();
          subjectKey = (String)is.readObject();
          subjectResource = (String)is.readObject();
          return result;
    }
}
