package wt.inf.team;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectIdentifier;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.httpgw.URLFactory;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.notify.templateProcessor.BasicNotificationTemplateProcessor;
import wt.org.DirectoryContextProvider;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pds.PDSObjectInput;
import wt.project.Role;
import wt.projmgmt.admin.Project2;
import wt.projmgmt.msproject.Utils;
import wt.util.HTMLEncoder;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

// Template Processor that formats the bodies of invitation notifications
//
public class InvitationTemplateProcessor extends BasicNotificationTemplateProcessor implements Externalizable {
    /**
     * Resource key for this class
     */
    private static final String RESOURCE = "wt.inf.team.teamResource";
    private static final String CLASSNAME = InvitationTemplateProcessor.class.getName();

    private String containerOwner;
    private String containerOrg;
    private String containerOwnersEmail;
    private String containerDescription;
    private String containerInviter;

    private String containerInvitersEmail;
    private String containerURL;
    private String containerName;
    private WTContainerRef containerRef;
    private String containerTeam;
    private String invitedEmail;
    private String invitationMessage;
    private String invitersOrg;

    private WTPrincipalReference inviteeRef;
    private String registrationURL;
    private String registrationLinkLabel;
    private WTPrincipalReference replacedUserRef;
    private Date containerStartDate;

    static final long serialVersionUID = 1;
    public static final long EXTERNALIZATION_VERSION_UID = 7084754681456701071L;
    protected static final long OLD_FORMAT_VERSION_UID = -232165782832540163L;

    protected static boolean VERBOSE = false;
    protected static final String REGISTRATION_URL;
    protected static final String HTML_FONT = "<font face=\"Arial, Helvetica, sans-serif\">";
    protected ContainerTeamManaged container = null;
    static String PJL_USER_ADAPTER;
    static String USER_OBJECTCLASS;
    static String EMAIL;
    static String registeredUserQuery;
    static String BaseUrl;

    /*
     * Load wt.properties settings
     */
    static {
        try {
            WTProperties wtp = WTProperties.getLocalProperties();
            VERBOSE = wtp.getProperty("wt.projmgmt.verbose",false);
            // Registration URL for the link in the invitation message; null if not set.
            REGISTRATION_URL = wtp.getProperty("com.ptc.netmarkets.register.registrationURL", (String)null);
            BaseUrl = wtp.getProperty("wt.server.codebase");
        } catch (Throwable t) {
            throw new ExceptionInInitializerError(t);
        }

    }

    /**
     * Writes the object during Externalization. This method is automatically called -- do not
     * modify.
     */
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(out);
        out.writeObject(this.containerDescription);
        out.writeObject(this.containerInviter);
        out.writeObject(this.containerInvitersEmail);
        out.writeObject(this.containerName);
        out.writeObject(this.containerOrg);
        out.writeObject(this.containerOwner);
        out.writeObject(this.containerOwnersEmail);
        out.writeObject(this.containerRef);
        out.writeObject(this.containerTeam);
        out.writeObject(this.containerURL);
        out.writeObject(this.invitationMessage);
        out.writeObject(this.invitedEmail);
        out.writeObject(this.inviteeRef);
        out.writeObject(this.invitersOrg);
        out.writeObject(this.registrationLinkLabel);
        out.writeObject(this.registrationURL);
        out.writeObject(this.replacedUserRef);
        out.writeObject(this.containerStartDate);
    }//writeExternal()


    /**
     * Reads the object during Externalization. This method is automatically called -- do not
     * modify.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        long readEVUID = in.readLong();
        readVersion(this, in, readEVUID, false, false);
    }//readExternal


    /**
     * Reads the object during Externalization. This method is automatically called -- do not
     * modify.
     */
    protected boolean readVersion(InvitationTemplateProcessor obj, ObjectInput in, long readEVUID, boolean calledByChild, boolean GUID_supplied)
            throws IOException, ClassNotFoundException {

        boolean result = true;

        if (readEVUID == EXTERNALIZATION_VERSION_UID) {
            return readVersion_7084754681456701071L(in, readEVUID, GUID_supplied);
        }
        else if (readEVUID == -5098867807723990977L) {
            result = readVersion_5098867807723990977L(in, readEVUID, GUID_supplied);
        }
        else if (readEVUID == -4679354441557780837L) {
            result = readVersion_4679354441557780837L(in, readEVUID, GUID_supplied);
        }
        else {
            result = readOldVersion(in, readEVUID, calledByChild, GUID_supplied);
        }
        
        if(in instanceof PDSObjectInput) {
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}

        return result;
    }


    /**
     * Reads the object during Externalization. This method is automatically called -- do not
     * modify.
     */
    boolean readVersion_7084754681456701071L(ObjectInput in, long readEVUID, boolean supplied)
            throws IOException, ClassNotFoundException {
        // Read Persistable versionUID
        if (!supplied) {super.readExternal(in);}

        this.containerDescription = (String) in.readObject();
        this.containerInviter = (String) in.readObject();
        this.containerInvitersEmail = (String) in.readObject();
        this.containerName = (String) in.readObject();
        this.containerOrg = (String) in.readObject();
        this.containerOwner = (String) in.readObject();
        this.containerOwnersEmail = (String) in.readObject();
        this.containerRef = (WTContainerRef) in.readObject();
        this.containerTeam = (String) in.readObject();
        this.containerURL = (String) in.readObject();
        this.invitationMessage = (String) in.readObject();
        this.invitedEmail = (String) in.readObject();
        this.inviteeRef = (WTPrincipalReference) in.readObject();
        this.invitersOrg = (String) in.readObject();
        this.registrationLinkLabel = (String) in.readObject();
        this.registrationURL = (String) in.readObject();
        this.replacedUserRef = (WTPrincipalReference) in.readObject();
        this.containerStartDate = (Date) in.readObject();
        return true;
    }


    private boolean readVersion_5098867807723990977L(ObjectInput in, long readEVUID, boolean supplied)
            throws IOException, ClassNotFoundException {
        // Read Persistable versionUID
        if (!supplied) {super.readExternal(in);}

        this.containerDescription = (String) in.readObject();
        this.containerInviter = (String) in.readObject();
        this.containerInvitersEmail = (String) in.readObject();
        this.containerName = (String) in.readObject();
        this.containerOrg = (String) in.readObject();
        this.containerOwner = (String) in.readObject();
        this.containerOwnersEmail = (String) in.readObject();
        this.containerRef = (WTContainerRef) in.readObject();
        this.containerTeam = (String) in.readObject();
        this.containerURL = (String) in.readObject();
        this.invitationMessage = (String) in.readObject();
        this.invitedEmail = (String) in.readObject();
        this.inviteeRef = (WTPrincipalReference) in.readObject();
        this.invitersOrg = (String) in.readObject();
        this.registrationLinkLabel = (String) in.readObject();
        this.registrationURL = (String) in.readObject();
        this.replacedUserRef = (WTPrincipalReference) in.readObject();
        this.containerStartDate = null;
        return true;
    }


    boolean readVersion_4679354441557780837L(ObjectInput in, long readEVUID, boolean supplied)
            throws IOException, ClassNotFoundException {
        // Read Persistable versionUID
        if (!supplied) {super.readExternal(in);}

        this.containerDescription = (String) in.readObject();
        this.containerInviter = (String) in.readObject();
        this.containerInvitersEmail = (String) in.readObject();
        this.containerName = (String) in.readObject();
        this.containerOrg = (String) in.readObject();
        this.containerOwner = (String) in.readObject();
        this.containerOwnersEmail = (String) in.readObject();
        this.containerRef = (WTContainerRef) in.readObject();
        this.containerURL = (String) in.readObject();
        this.invitationMessage = (String) in.readObject();
        this.invitedEmail = (String) in.readObject();
        this.inviteeRef = (WTPrincipalReference) in.readObject();
        this.invitersOrg = (String) in.readObject();
        this.registrationLinkLabel = (String) in.readObject();
        this.registrationURL = (String) in.readObject();
        this.replacedUserRef = (WTPrincipalReference) in.readObject();
        this.containerStartDate = null;
        return true;
    }


    // Reads the old format, or hands unknown versions to the superclass.
    //
    private boolean readOldVersion(ObjectInput in, long readEVUID, boolean calledByChild, boolean supplied)
            throws IOException, ClassNotFoundException {
        boolean result = true;
        if (readEVUID == OLD_FORMAT_VERSION_UID) {
            this.containerDescription = (String) in.readObject();
            this.containerInviter = (String) in.readObject();
            this.containerInvitersEmail = (String) in.readObject();
            this.containerName = (String) in.readObject();
            this.containerOrg = (String) in.readObject();
            this.containerOwner = (String) in.readObject();
            this.containerOwnersEmail = (String) in.readObject();
            this.containerRef = (WTContainerRef) in.readObject();
            this.containerTeam = (String) in.readObject();
            this.containerURL = (String) in.readObject();
            this.invitationMessage = (String) in.readObject();
            this.invitedEmail = (String) in.readObject();
            this.inviteeRef = (WTPrincipalReference) in.readObject();
            this.invitersOrg = (String) in.readObject();
            this.registrationLinkLabel = (String) in.readObject();
            this.registrationURL = (String) in.readObject();
            this.replacedUserRef = (WTPrincipalReference) in.readObject();
            this.containerStartDate = this.getContainer().getActualStart();
        }
        else {
            if (supplied) {
                throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc " +
                        "externalizationVersionUID=" + readEVUID +
                        " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
            }
            else {
                // For 6938485487694863464L there is nothing further to read.
                result = super.readVersion(this, in, readEVUID, false, false);
                if (result && !calledByChild && readEVUID != 6938485487694863464L) {
                    long i = in.readLong();
                    readVersion(this, in, i, false, true);
                }
            }
        }
        return result;
    }


    //  Member variable accessing methods  ----


    protected String getContainerOwner() {
        return this.containerOwner;
    }


    protected void setContainerOwner(String value) throws wt.util.WTPropertyVetoException {
        containerOwnerValidate(value);
        this.containerOwner = value;
    }


    private void containerOwnerValidate(String value) throws wt.util.WTPropertyVetoException {
        if (value == null || value.length() <= 200)
            return;
        Object args[] = {new wt.introspection.PropertyDisplayName(CLASSNAME, "containerOwner"), "200"};
        throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20",
            args, new PropertyChangeEvent(this, "containerOwner", this.containerOwner, value));
    }//containerOwnerValidate


    protected String getContainerOrg() {
        return this.containerOrg;
    }


    protected void setContainerOrg(String value) throws wt.util.WTPropertyVetoException {
        containerOrgValidate(value);
        this.containerOrg = value;
    }


    private void containerOrgValidate(String value) throws wt.util.WTPropertyVetoException {
        if (value == null || value.length() <= 200)
            return;
        Object args[] = {new wt.introspection.PropertyDisplayName(CLASSNAME, "containerOrg"), "200"};
        throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20",
            args, new PropertyChangeEvent(this, "containerOrg", this.containerOrg, value));
    }//containerOrgValidate


    protected String getContainerOwnersEmail() {
        return this.containerOwnersEmail;
    }


    protected void setContainerOwnersEmail(String value) throws wt.util.WTPropertyVetoException {
        containerOwnersEmailValidate(value);
        this.containerOwnersEmail = value;
    }


    private void containerOwnersEmailValidate(String value) throws wt.util.WTPropertyVetoException {
        if (value == null || value.length() <= 200)
            return;
        Object args[] = {new wt.introspection.PropertyDisplayName(CLASSNAME, "containerOwnersEmail"), "200"};
        throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20",
            args, new PropertyChangeEvent(this, "containerOwnersEmail", this.containerOwnersEmail, value));
    }//containerOwnersEmailValidate


    protected String getContainerDescription() {
        return this.containerDescription;
    }


    protected void setContainerDescription(String value) throws wt.util.WTPropertyVetoException {
        containerDescriptionValidate(value);
        this.containerDescription = value;
    }


    private void containerDescriptionValidate(String value) throws wt.util.WTPropertyVetoException {
        if (value == null || value.length() <= 200)
            return;
        Object args[] = {new wt.introspection.PropertyDisplayName(CLASSNAME, "containerDescription"), "200"};
        throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20",
            args, new PropertyChangeEvent(this, "containerDescription", this.containerDescription, value));
    }//containerDescriptionValidate


    protected String getContainerInviter() {
        return this.containerInviter;
    }


    protected void setContainerInviter(String value) throws wt.util.WTPropertyVetoException {
        containerInviterValidate(value);
        this.containerInviter = value;
    }


    private void containerInviterValidate(String value) throws wt.util.WTPropertyVetoException {
        if (value == null || value.length() <= 200)
            return;
        Object args[] = {new wt.introspection.PropertyDisplayName(CLASSNAME, "containerInviter"), "200"};
        throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20",
            args, new PropertyChangeEvent(this, "containerInviter", this.containerInviter, value));
    }//containerInviterValidate


    protected String getContainerInvitersEmail() {
        return this.containerInvitersEmail;
    }


    protected void setContainerInvitersEmail(String value) throws wt.util.WTPropertyVetoException {
        containerInvitersEmailValidate(value);
        this.containerInvitersEmail = value;
    }


    private void containerInvitersEmailValidate(String value) throws wt.util.WTPropertyVetoException {
        if (value == null || value.length() <= 200)
            return;
        Object args[] = {new wt.introspection.PropertyDisplayName(CLASSNAME, "containerInvitersEmail"), "200"};
        throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20",
            args, new PropertyChangeEvent(this, "containerInvitersEmail", this.containerInvitersEmail, value));
    }//containerInvitersEmailValidate


    protected String getContainerURL() {
        return this.containerURL;
    }


    protected void setContainerURL(String value) throws wt.util.WTPropertyVetoException {
        containerURLValidate(value);
        this.containerURL = value;
    }


    private void containerURLValidate(String value) throws wt.util.WTPropertyVetoException {
        if (value == null || value.length() <= 200)
            return;
        Object args[] = {new wt.introspection.PropertyDisplayName(CLASSNAME, "containerURL"), "200"};
        throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20",
            args, new PropertyChangeEvent(this, "containerURL", this.containerURL, value));
    }//containerURLValidate


    protected String getContainerName() {
        return this.containerName;
    }


    protected void setContainerName(String value) throws wt.util.WTPropertyVetoException {
        containerNameValidate(value);
        this.containerName = value;
    }


    private void containerNameValidate(String value) throws wt.util.WTPropertyVetoException {
        if (value == null || value.length() <= 200)
            return;
        Object args[] = {new wt.introspection.PropertyDisplayName(CLASSNAME, "containerName"), "200"};
        throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20",
            args, new PropertyChangeEvent(this, "containerName", this.containerName, value));
    }//containerNameValidate


    protected WTContainerRef getContainerRef() {
        return this.containerRef;
    }


    protected void setContainerRef(WTContainerRef value) throws wt.util.WTPropertyVetoException {
        containerRefValidate(value);
        this.containerRef = value;
        container = (ContainerTeamManaged) containerRef.getContainer();
    }


    private void containerRefValidate(WTContainerRef value) throws wt.util.WTPropertyVetoException {
        if (value == null || value instanceof WTContainerRef)
            return;
        Object args[] = {new wt.introspection.PropertyDisplayName(CLASSNAME, "containerRef"), "WTContainerRef"};
        throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "35",
            args, new PropertyChangeEvent(this, "containerRef", this.containerRef, value));
    }//containerRefValidate


    protected String getInvitedEmail() {
        return this.invitedEmail;
    }


    protected void setInvitedEmail(String value) throws wt.util.WTPropertyVetoException {
        invitedEmailValidate(value);
        this.invitedEmail = value;
    }


    private void invitedEmailValidate(String value) throws wt.util.WTPropertyVetoException {
        if (value == null || value.length() <= 200)
            return;
        Object args[] = {new wt.introspection.PropertyDisplayName(CLASSNAME, "invitedEmail"), "200"};
        throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20",
            args, new PropertyChangeEvent(this, "invitedEmail", this.invitedEmail, value));
    }//invitedEmailValidate


    protected String getInvitationMessage() {
        return this.invitationMessage;
    }


    protected void setInvitationMessage(String value) throws wt.util.WTPropertyVetoException {
        invitationMessageValidate(value);
        this.invitationMessage = value;
    }


    private void invitationMessageValidate(String value) throws wt.util.WTPropertyVetoException {
        if (value == null || value.length() <= 4000)
            return;
        Object args[] = { new wt.introspection.PropertyDisplayName(CLASSNAME, "invitationMessage"), "4000"};
        throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20",
            args, new PropertyChangeEvent(this, "invitationMessage", this.invitationMessage, value));
    }//invitationMessageValidate


    protected String getInvitersOrg() {
        return this.invitersOrg;
    }


    protected void setInvitersOrg(String value) throws wt.util.WTPropertyVetoException {
        invitersOrgValidate(value);
        this.invitersOrg = value;
    }


    private void invitersOrgValidate(String value) throws wt.util.WTPropertyVetoException {
        if (value == null || value.length() <= 200)
            return;
        Object args[] = {new wt.introspection.PropertyDisplayName(CLASSNAME, "invitersOrg"), "200"};
        throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20",
            args, new PropertyChangeEvent(this, "invitersOrg", this.invitersOrg, value));
    }//invitersOrgValidate


    protected WTPrincipalReference getInviteeRef() {
        return this.inviteeRef;
    }


    protected void setInviteeRef(WTPrincipalReference value) throws wt.util.WTPropertyVetoException {
        inviteeRefValidate(value);
        this.inviteeRef = value;
    }


    private void inviteeRefValidate(WTPrincipalReference value) throws wt.util.WTPropertyVetoException {
        if (value == null || value instanceof WTPrincipalReference)
            return;
        Object args[] = {new wt.introspection.PropertyDisplayName(CLASSNAME, "inviteeRef"), "WTPrincipalReference"};
        throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "35",
            args, new PropertyChangeEvent(this, "inviteeRef", this.inviteeRef, value));
    }//inviteeRefValidate


    protected String getRegistrationURL() {
        return this.registrationURL;
    }


    protected void setRegistrationURL(String value) throws wt.util.WTPropertyVetoException {
        registrationURLValidate(value);
        this.registrationURL = value;
    }


    private void registrationURLValidate(String value) throws wt.util.WTPropertyVetoException {
        if (value == null || value.length() <= 200)
            return;
        Object args[] = {new wt.introspection.PropertyDisplayName(CLASSNAME, "registrationURL"), "200"};
        throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20",
            args, new PropertyChangeEvent(this, "registrationURL", this.registrationURL, value));
    }//registrationURLValidate


    protected String getRegistrationLinkLabel() {
        return this.registrationLinkLabel;
    }


    protected void setRegistrationLinkLabel(String value) throws wt.util.WTPropertyVetoException {
        registrationLinkLabelValidate(value);
        this.registrationLinkLabel = value;
    }


    private void registrationLinkLabelValidate(String value) throws wt.util.WTPropertyVetoException {
        if (value == null || value.length() <= 200)
            return;
        Object args[] = {new wt.introspection.PropertyDisplayName(CLASSNAME, "registrationLinkLabel"), "200"};
        throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20",
            args, new PropertyChangeEvent(this, "registrationLinkLabel", this.registrationLinkLabel, value));
    }//registrationLinkLabelValidate


    protected WTPrincipalReference getReplacedUserRef() {
        return this.replacedUserRef;
    }


    protected void setReplacedUserRef(WTPrincipalReference value) throws wt.util.WTPropertyVetoException {
        replacedUserRefValidate(value);
        this.replacedUserRef = value;
    }


    protected void setContainerStartDate(Date value) {
        this.containerStartDate = value;
    }


    private void replacedUserRefValidate(WTPrincipalReference value) throws wt.util.WTPropertyVetoException {
        if (value == null || value instanceof WTPrincipalReference)
            return;
        Object args[] = {new wt.introspection.PropertyDisplayName(CLASSNAME, "replacedUserRef"), "WTPrincipalReference"};
        throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "35",
            args, new PropertyChangeEvent(this, "replacedUserRef", this.replacedUserRef, value));
    }//replacedUserRefValidate

    protected String getContainerTeam() {
        return this.containerTeam;
    }


    protected void setContainerTeam(String value) throws wt.util.WTPropertyVetoException {
        containerTeamValidate(value);
        this.containerTeam = value;
    }

    private void containerTeamValidate(String value) throws wt.util.WTPropertyVetoException {
        if (value == null || value.length() <= 200)
            return;
        Object args[] = {new wt.introspection.PropertyDisplayName(CLASSNAME, "containerTeam"), "200"};
        throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", "20",
                args, new PropertyChangeEvent(this, "containerTeam", this.containerTeam, value));
    }//containerTeamValidate

    /**
     * Get the container owner's fullname.
     *
     * @param localProps The application-specific properties file for this object.
     * @param locale     The locale to use when generating the data.
     * @param stream     The output stream to return data to.
     */
    public void getContainerOwner(Properties localProps, Locale locale, OutputStream stream) throws WTException {
        try {
            PrintWriter out = getPrintWriter(stream, locale);
            if (this.containerOwner == null || this.containerOwner.trim().equals("")) {
                out.println(WTMessage.getLocalizedMessage(RESOURCE, "31", null, locale));
            }
            else {
                out.println(this.containerOwner);
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new WTException(e, "Failure writing data to output stream.");
        }
    }


    /**
     * Get the i18n container owner label for the container type.
     *
     * @param localProps The application-specific properties file for this object.
     * @param locale     The locale to use when generating the data.
     * @param stream     The output stream to return data to.
     */
    public void getContainerOwnerLabel(Properties localProps, Locale locale, OutputStream stream)
            throws WTException {
        try {
            PrintWriter out = getPrintWriter(stream, locale);
            out.println(WTMessage.getLocalizedMessage(RESOURCE, "42", new String[]{this.getContainerType(locale)}, locale));
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new WTException(e, "Failure writing data to output stream.");
        }
    }


    /**
     * Get the email address of the container's owner.
     *
     * @param localProps The application-specific properties file for this object.
     * @param locale     The locale to use when generating the data.
     * @param stream     The output stream to return data to.
     */
    public void getContainerOwnersEmail(Properties localProps, Locale locale, OutputStream stream)
            throws WTException {
        try {
            PrintWriter out = getPrintWriter(stream, locale);
            out.println(this.containerOwnersEmail);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new WTException(e, "Failure writing data to output stream.");
        }
    }
    
    
    /**
     * Get the name of the container's owner organization.
     *
     * @param localProps The application-specific properties file for this object.
     * @param locale     The locale to use when generating the data.
     * @param stream     The output stream to return data to.
     */
    public void getContainerOrg(Properties localProps, Locale locale, OutputStream stream)
            throws WTException {
        try {
            PrintWriter out = getPrintWriter(stream, locale);
            if (this.getContainerOrg() == null) {
            	out.println(WTMessage.getLocalizedMessage(RESOURCE, "31", null, locale));
            }
            else {
                out.println(this.getContainerOrg());
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new WTException(e, "Failure writing data to output stream.");
        }
    }
    
    

    /**
     * Get the container owner's name, with a "mailto:" so that it can be selected to identify it.
     *
     * @param localProps The application-specific properties file for this object.
     * @param locale     The locale to use when generating the data.
     * @param stream     The output stream to return data to.
     */
    public void getContainerOwnerWithMailto(Properties localProps, Locale locale, OutputStream stream)
            throws WTException {
        try {
            PrintWriter out = getPrintWriter(stream, locale);
            if (this.containerOwner == null || this.containerOwner.trim().equals("")) {
                out.println(WTMessage.getLocalizedMessage(RESOURCE, "31", null, locale));
            }
            else {
                out.println("<a href=\"" + "mailto:" + encodeForHTML(getContainerOwnersEmail()) + "\">");
                out.println(encodeForHTML(this.containerOwner) + "</a>");
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new WTException(e, "Failure writing data to output stream.");
        }
    }


    /**
     * Get the i18n container description localized string
     *
     * @param localProps The application-specific properties file for this object.
     * @param locale     The locale to use when generating the data.
     * @param stream     The output stream to return data to.
     */
    public void getContainerDescriptionLabel(Properties localProps, Locale locale, OutputStream stream)
            throws WTException {
        try {
            PrintWriter out = getPrintWriter(stream, locale);
            out.println(WTMessage.getLocalizedMessage(RESOURCE, "46",
                    new String[]{this.getContainerType(locale)}, locale));
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new WTException(e, "Failure writing data to output stream.");
        }
    }


    /**
     * Get the container description associated with this invitation.
     *
     * @param localProps The application-specific properties file for this object.
     * @param locale     The locale to use when generating the data.
     * @param stream     The output stream to return data to.
     */
    public void getContainerDescription(Properties localProps, Locale locale,
                                        java.io.OutputStream stream) throws WTException {
        try {
            PrintWriter out = getPrintWriter(stream, locale);
            if (getContainer().getDescription() != null) {
                out.println(formatAsHTML(getContainer().getDescription()));
            }
            else {
                out.println(WTMessage.getLocalizedMessage(RESOURCE, "31", null, locale));
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new WTException(e, "Failure writing data to output stream.");
        }
    }


    /**
     * Get the scheduled finish date for this container.
     *
     * @param localProps The application-specific properties file for this object.
     * @param locale     The locale to use when generating the data.
     * @param stream     The output stream to return data to.
     */
    public void getContainerEndDate(Properties localProps, Locale locale, OutputStream stream) throws WTException {
        Timestamp endDate = null;
        try {
            PrintWriter out = getPrintWriter(stream, locale);
            String dateString = null;
            ContainerTeamManaged cont = getContainer();
            if (cont instanceof Project2)
                endDate = Utils.getPlannedFinish(((Project2) cont).getProjectPlan());

            if (endDate == null) {
                dateString = WTMessage.getLocalizedMessage(RESOURCE, "31", null, locale);
            }
            else {
                String df = WTMessage.getLocalizedMessage(RESOURCE, "32", null, locale);
                SimpleDateFormat d = new SimpleDateFormat(df, locale);
                d.setTimeZone(WTContext.getContext().getTimeZone());
                dateString = d.format(endDate);
            }
            out.println(dateString);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new WTException(e, "Failure writing data to output stream.");
        }
    }


    /**
     * Get the i18n container parent localized type
     *
     * @param localProps The application-specific properties file for this object.
     * @param locale     The locale to use when generating the data.
     * @param stream     The output stream to return data to.
     */
    public void getContainerHostLabel(Properties localProps, Locale locale, OutputStream stream)
            throws WTException {
        try {
            PrintWriter out = getPrintWriter(stream, locale);
            ContainerTeamManaged cont = getContainer();
            WTContainer parentContainer = (WTContainer) WTContainerRef.newWTContainerRef(cont).getParentRef().getObject();
            String parentLocalizedType = parentContainer.getDisplayType().getLocalizedMessage(locale);
            out.println(WTMessage.getLocalizedMessage(RESOURCE, "44", new String[]{parentLocalizedType}, locale));
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new WTException(e, "Failure writing data to output stream.");
        }
    }


    /**
     * Get the string "<inviter_name> has invited you to join the container's name".
     *
     * @param localProps The application-specific properties file for this object.
     * @param locale     The locale to use when generating the data.
     * @param stream     The output stream to return data to.
     */
    public void getContainerInvite(Properties localProps, Locale locale,
                                   java.io.OutputStream stream) throws WTException {
        try {
            PrintWriter out = getPrintWriter(stream, locale);
            String inviterName = getContainerInviterWithMailto(locale);
            String containerType = getContainerType(locale).toLowerCase();
            
            String url = "";
        	url = "<a href=\"" + encodeForHTML(getValidContainerURL()) + "\">" + encodeForHTML(getContainerName()) + "</a>";
            
            out.println(WTMessage.getLocalizedMessage(RESOURCE, "33",
                    new String[]{inviterName, containerType, url}, locale));
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new WTException(e, "Failure writing data to output stream.");
        }
    }

    /**
     * Get the string "<inviter_name> has invited you to handle tasks of <Replaced User> in the container's name".
     *
     * @param localProps The application-specific properties file for this object.
     * @param locale     The locale to use when generating the data.
     * @param stream     The output stream to return data to.
     */
    public void getContainerInvite_replaceUser(Properties localProps, Locale locale,
            java.io.OutputStream stream) throws WTException {
		try {
			PrintWriter out = getPrintWriter(stream, locale);
			String inviterName = this.getContainerInviterWithMailto(locale);
			String replacedUserName = ((WTUser)replacedUserRef.getPrincipal()).getFullName();
			String containerType = getContainerType(locale).toLowerCase();
			
			 String url = "";
        	 url = "<a href=\"" + encodeForHTML(getValidContainerURL()) + "\">" + encodeForHTML(getContainerName()) + "</a>";
        	
        	out.println(WTMessage.getLocalizedMessage(RESOURCE, "47",
                    new String[]{inviterName, encodeForHTML(replacedUserName), containerType, url, null } , locale));
            
            out.flush();
        
		} catch (Exception e) {
			e.printStackTrace();
			throw new WTException(e, "Failure writing data to output stream.");
		}
	}

    /**
     * Get the string inviting the user to join the shared team.
     *
     * @param localProps The application-specific properties file for this object.
     * @param locale     The locale to use when generating the data.
     * @param stream     The output stream to return data to.
     */
    public void getSharedTeamInvite(Properties localProps, Locale locale,
                                   java.io.OutputStream stream) throws WTException {
        try {
            PrintWriter out = getPrintWriter(stream, locale);
            ContainerTeamManaged container = getContainer();
            ContainerTeam ct = ContainerTeamHelper.service.getContainerTeam(container, true);
            String teamName = "<a href=\"" + BaseUrl;
            if(ct != null){
              Long teamId = ct.getPersistInfo().getObjectIdentifier().getId();
              Long orgId = ct.getContainer().getPersistInfo().getObjectIdentifier().getId();
              teamName += "/app/#ptc1/sharedTeam/show_team_uses?oid=OR%3A"+ ContainerTeam.class.getName() + "%3A"+ teamId + "&context=";
              teamName += "comp%24principalAdmin%24OR%3A"+ OrgContainer.class.getName() + "%3A" + orgId + "%24OR%3A";
              teamName += ContainerTeam.class.getName() + "%3A"+ teamId + "%21*&tableID=principalAdmin.org.listOrgTeams&u8=1";
            }
            teamName += "\">"+encodeForHTML(getContainerTeam())+"</a>";
            String inviterName = getContainerInviterWithMailto(locale);
            out.println(WTMessage.getLocalizedMessage(RESOURCE, "79", new String[]{inviterName,teamName}, locale));
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new WTException(e, "Failure writing data to output stream.");
        }
    }
    /**
     * Get the string inviting the user to handle tasks of <Replaced User> in the shared team.
     *
     * @param localProps The application-specific properties file for this object.
     * @param locale     The locale to use when generating the data.
     * @param stream     The output stream to return data to.
     */
    public void getSharedTeamInviteReplaceUser(Properties localProps, Locale locale,
            java.io.OutputStream stream) throws WTException {
        try {
            PrintWriter out = getPrintWriter(stream, locale);
            ContainerTeamManaged container = getContainer();
            ContainerTeam ct = ContainerTeamHelper.service.getContainerTeam(container, true);
            String teamName = "<a href=\"" + BaseUrl;
            if(ct != null){
              Long teamId = ct.getPersistInfo().getObjectIdentifier().getId();
              Long orgId = ct.getContainer().getPersistInfo().getObjectIdentifier().getId();
              teamName += "/app/#ptc1/sharedTeam/show_team_uses?oid=OR%3A"+ ContainerTeam.class.getName() + "%3A"+ teamId + "&context=";
              teamName += "comp%24principalAdmin%24OR%3A"+ OrgContainer.class.getName() + "%3A" + orgId + "%24OR%3A";
              teamName += ContainerTeam.class.getName() + "%3A"+ teamId + "%21*&tableID=principalAdmin.org.listOrgTeams&u8=1";
            }
            teamName += "\">"+encodeForHTML(getContainerTeam())+"</a>";
            String inviterName = getContainerInviterWithMailto(locale);
            String replacedUserName = ((WTUser)replacedUserRef.getPrincipal()).getFullName();
            out.println(WTMessage.getLocalizedMessage(RESOURCE, "82", new String[]{inviterName,encodeForHTML(replacedUserName),teamName }, locale));
            
            out.flush();
        
        } catch (Exception e) {
            e.printStackTrace();
            throw new WTException(e, "Failure writing data to output stream.");
        }
    }
  
    
    /**
     * Get the name of the person who issued the invitation.
     *
     * @param localProps The application-specific properties file for this object.
     * @param locale     The locale to use when generating the data.
     * @param stream     The output stream to return data to.
     */
    public void getContainerInviter(Properties localProps, Locale locale, OutputStream stream) throws WTException {
        try {
            PrintWriter out = getPrintWriter(stream, locale);
            if (this.containerInviter == null || this.containerInviter.trim().equals("")) {
                out.println(WTMessage.getLocalizedMessage(RESOURCE, "31", null, locale));
            }
            else {
                out.println(this.containerInviter);
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new WTException(e, "Failure writing data to output stream.");
        }
    }


    /**
     * Get the email address of the person who issued the invitation.
     *
     * @param localProps The application-specific properties file for this object.
     * @param locale     The locale to use when generating the data.
     * @param stream     The output stream to return data to.
     */
    public void getContainerInvitersEmail(Properties localProps, Locale locale,
                                          OutputStream stream) throws WTException {
        try {
            PrintWriter out = getPrintWriter(stream, locale);
            out.println(this.containerInvitersEmail);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new WTException(e, "Failure writing data to output stream.");
        }
    }


    /**
     * Get the container inviter's name, with a "mailto:" so that it can be selected to identify it.
     *
     * @param localProps The application-specific properties file for this object.
     * @param locale     The locale to use when generating the data.
     * @param stream     The output stream to return data to.
     */
    public void getContainerInviterWithMailto(Properties localProps, Locale locale,
                                              java.io.OutputStream stream) throws WTException {
        try {
            PrintWriter out = getPrintWriter(stream, locale);
            if (this.containerInviter == null || this.containerInviter.trim().equals("")) {
                out.println(WTMessage.getLocalizedMessage(RESOURCE, "31", null, locale));
            }
            else {
                out.println("<a href=\"" + "mailto:" + encodeForHTML(getContainerInvitersEmail()) + "\">");
                out.println(encodeForHTML(this.containerInviter) + "</a>");
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new WTException(e, "Failure writing data to output stream.");
        }
    }


    /**
     * Get the container name.
     *
     * @param localProps The application-specific properties file for this object.
     * @param locale     The locale to use when generating the data.
     * @param stream     The output stream to return data to.
     */
    @Override
    public void getContainerName(Properties localProps, Locale locale, OutputStream stream) throws WTException {
        try {
            PrintWriter out = getPrintWriter(stream, locale);
            out.println(getContainer().getName());
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new WTException(e, "Failure writing data to output stream.");
        }
    }

    /**
     * Get the container name label for template.
     *
     * @param localProps The application-specific properties file for this object.
     * @param locale     The locale to use when generating the data.
     * @param stream     The output stream to return data to.
     */
    public void getContainerNameLabel(Properties localProps, Locale locale, OutputStream stream)
            throws WTException {
        try {
            PrintWriter out = getPrintWriter(stream, locale);
            out.println(WTMessage.getLocalizedMessage(RESOURCE, "40",
                    new String[]{this.getContainerType(locale)}, locale));
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new WTException(e, "Failure writing data to output stream.");
        }
    }


    /**
     * Print the container's current state.
     *
     * @param localProps The application-specific properties file for this object.
     * @param locale     The locale to use when generating the data.
     * @param stream     The output stream to return data to.
     */
    public void getContainerPercentComplete(Properties localProps, Locale locale,
                                            OutputStream stream) throws WTException {
        try {
            PrintWriter out = getPrintWriter(stream, locale);
            out.println(this.getContainer().getCtmState());
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new WTException(e, "Failure writing data to output stream.");
        }
    }


    /**
     * Get the scheduled start date for this container.
     *
     * @param localProps The application-specific properties file for this object.
     * @param locale     The locale to use when generating the data.
     * @param stream     The output stream to return data to.
     */
    public void getContainerStartDate(Properties localProps, Locale locale,
                                      OutputStream stream) throws WTException {
        try {
            PrintWriter out = getPrintWriter(stream, locale);

            String dateString = null;
            // If no start date, then attempt to retrieve it from the container.
            if (this.containerStartDate == null) {
                ContainerTeamManaged ctm = getContainer();
                if (ctm != null) {
                    this.containerStartDate = ctm.getActualStart();
                }
            }
            if (this.containerStartDate == null) {
                dateString = WTMessage.getLocalizedMessage(RESOURCE, "31", null, locale);
            }
            else {
                String df = WTMessage.getLocalizedMessage(RESOURCE, "32", null, locale);
                SimpleDateFormat d = new SimpleDateFormat(df, locale);
                d.setTimeZone(WTContext.getContext().getTimeZone());
                dateString = d.format(this.containerStartDate);
            }
            out.println(dateString);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new WTException(e, "Failure writing data to output stream.");
        }
    }


    /**
     * Get the string with the container URL.
     *
     * @param localProps The application-specific properties file for this object.
     * @param locale     The locale to use when generating the data.
     * @param stream     The output stream to return data to.
     */
    public void getContainerURL(Properties localProps, Locale locale, OutputStream stream) throws WTException {
        try {
            PrintWriter out = getPrintWriter(stream, locale);
            out.println(getValidContainerURL());
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new WTException(e, "Failure writing data to output stream.");
        }
    }


    /**
     * Get the invitation message, along with appropriate HTML surrounding text.
     *
     * @param localProps The application-specific properties file for this object.
     * @param locale     The locale to use when generating the data.
     * @param stream     The output stream to return data to.
     */
    public void getInvitationMessage(Properties localProps, Locale locale, OutputStream stream) throws WTException {
        try {
            PrintWriter out = getPrintWriter(stream, locale);
            if (this.invitationMessage != null && this.invitationMessage.length() > 0) {
                out.println("<hr size=\"1\" color=\"#40637A\">");
                out.println(formatAsHTML(this.invitationMessage));
                out.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new WTException(e, "Failure writing data to output stream.");
        }
    }

    public void getInviteJoinMessage(Properties localProps, Locale locale, OutputStream stream) throws WTException {
        try {
            PrintWriter out = getPrintWriter(stream, locale);
            out.println(WTMessage.getLocalizedMessage(RESOURCE, "38", new String[]{this.getContainerType(locale)}, locale));
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new WTException(e, "Failure writing data to output stream.");
        }
    }

    /**
     * Get the inviter's organization.
     *
     * @param localProps The application-specific properties file for this object.
     * @param locale     The locale to use when generating the data.
     * @param stream     The output stream to return data to.
     */
    public void getInvitersOrg(Properties localProps, Locale locale,
                               OutputStream stream) throws WTException {
        try {
            PrintWriter out = getPrintWriter(stream, locale);
            out.println(this.invitersOrg);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new WTException(e, "Failure writing data to output stream.");
        }
    }


    /**
     * Get the string indicating that the user should register (create an account)
     * so that they can access the container.
     *
     * @param localProps The application-specific properties file for this object.
     * @param locale     The locale to use when generating the data.
     * @param stream     The output stream to return data to.
     */
    public void getRegisteredInfo(Properties localProps, Locale locale,
                                  OutputStream stream) throws WTException {
        try {
            if (!this.isRegisteredUser(this.invitedEmail)) {
                String url = getValidRegistrationURL();
                Object[] args = new Object[2];
                args[0] = "<a href=" + url + ">";
                args[1] = "</a>";
                String m3 = WTMessage.getLocalizedMessage(RESOURCE, "34", args, locale);

                PrintWriter out = getPrintWriter(stream, locale);
                out.println("<tr><td>" + HTML_FONT);
                out.println(m3);
                out.println("</font></td>");
                out.println("<td align=\"right\">" + HTML_FONT);
                out.println("<b><a href=" + url + ">" +
                        WTMessage.getLocalizedMessage(RESOURCE, "35", null, locale) + "</a></b></font></td></tr>");
                out.println("<tr><td colspan=\"2\"><hr size=\"1\" color=\"#40637A\"></td></tr>");
                out.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new WTException(e, "Failure writing data to output stream.");
        }
    }


    /**
     * Get the registration link label.
     *
     * @param localProps The application-specific properties file for this object.
     * @param locale     The locale to use when generating the data.
     * @param stream     The output stream to return data to.
     */
    public void getRegistrationLinkLabel(Properties localProps, Locale locale,
                                         OutputStream stream) throws WTException {
        try {
            PrintWriter out = getPrintWriter(stream, locale);
            out.println(this.registrationLinkLabel);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new WTException(e, "Failure writing data to output stream.");
        }
    }


    /**
     * Get the string with the registration URL.
     *
     * @param localProps The application-specific properties file for this object.
     * @param locale     The locale to use when generating the data.
     * @param stream     The output stream to return data to.
     */
    public void getRegistrationURL(Properties localProps, Locale locale,
                                   OutputStream stream) throws WTException {
        try {
            PrintWriter out = getPrintWriter(stream, locale);
            out.println(getValidRegistrationURL());
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new WTException(e, "Failure writing data to output stream.");
        }
    }


    /**
     * Handles an HTTP request; does nothing.
     *
     * @param req      The HTTP request associated with this content request.
     * @param response The HTTP response to handle this request with.
     */
    public void handleRequest(HTTPRequest req, HTTPResponse response) throws WTException {
    }


    /**
     * Get the string with the roles that the invitee will now have.
     *
     * @param localProps The application-specific properties file for this object.
     * @param locale     The locale to use when generating the data.
     * @param stream     The output stream to return data to.
     */
    public void getRoleString(Properties localProps, Locale locale, OutputStream stream) throws WTException {
        try {
            PrintWriter out = getPrintWriter(stream, locale);
            Enumeration roles = findRoles(getContainer(), (WTUser) this.inviteeRef.getPrincipal());

            // Collect the role display names before printing them.
            java.util.ArrayList al = new java.util.ArrayList(10);
            while (roles.hasMoreElements()) {
                Role r = (Role) roles.nextElement();
                al.add(r.getDisplay(locale));
            }

            if (al.size() > 0) {
                if (al.size() == 1) {
                    out.println(al.get(0));
                }
                else {
                    int i = 0;
                    for (; i < al.size() - 1; i++) {
                        out.println(al.get(i));
                        out.println("<br>");
                    }
                    out.println(al.get(i));
                }
            }
            else {
                out.println(WTMessage.getLocalizedMessage(RESOURCE, "31", null, locale));
            }
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            throw new WTException(e, "Failure writing data to output stream.");
        }
    }


    /**
     * Formats the text, supplied as an argument, to HTML for use in displaying in mail message.
     */
    private String formatAsHTML(String s) {
        boolean encodeParagraphs = true; // encode paragraphs too?
        return HTMLEncoder.
                encodeAndFormatForHTMLContent(s, Boolean.valueOf(encodeParagraphs));
    }


    /**
     * Escapes the HTML special characters of a plain-text value for use in element content or attributes.
     */
    private static String encodeForHTML(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }


    /**
     * Returns a boolean value indicating whether the passed in string is the e-mail
     * address of a registered user of the Windchill system.
     *
     * @param checkThis The e-mail address to check
     * @return true is the e-mail address represents a registered user, false otherwise.
     * @exception WTException When the lookup fails.
     */
    private boolean isRegisteredUser(String checkThis) throws WTException {
        if (checkThis == null) {
            return false;
        }
        DirectoryContextProvider contextProvider = WTContainerHelper.service.getPublicContextProvider(
                WTContainerHelper.service.getExchangeContainer(), wt.org.WTUser.class);
        Enumeration orgPrincipals = OrganizationServicesHelper.manager.findLikeUsers(
                "eMail", checkThis, contextProvider);

        boolean result = false;
        if (orgPrincipals == null) {
            result = false;
        }
        else {
            result = orgPrincipals.hasMoreElements();
        }
        return result;
    }


    /**
     * For a given container and WTUser, find all the roles that match
     * the user's roles in the team.
     *
     * @param theContainer The container in which to search the membership.
     * @param theUser      The user for which you should find all the roles.
     */
    private Enumeration findRoles(ContainerTeamManaged theContainer, WTUser theUser) throws WTException {
        ContainerTeam wcaTeam = ContainerTeamHelper.service.getContainerTeam(theContainer);
        Map roleMap = wcaTeam.getAllMembers();
        Vector roleVec = new Vector();
        WTPrincipalReference uRef = null;

        Object[] keys = roleMap.keySet().toArray();
        // Determine if references in the team are direct references to users or to a
        // group of which the user is a member.
        //
        WTPrincipalReference inv = WTPrincipalReference.newWTPrincipalReference(theUser);
        for (int i = 0; i < keys.length; i++) {
            uRef = (WTPrincipalReference) keys[i];
            if (uRef.equals(inv) ||
                    (WTGroup.class.isAssignableFrom(uRef.getReferencedClass())) &&
                            (OrganizationServicesHelper.manager.isMember(uRef, theUser))) { // user is in a group
                ArrayList rArray = (ArrayList) roleMap.get(uRef);
                for (int j = 0; j < rArray.size(); j++) {
                    if (!roleVec.contains(rArray.get(j))) {
                        roleVec.add(rArray.get(j));
                    }
                }
            }
        }
        return roleVec.elements();
    }


    /**
     * Get the i18n container type localized string
     *
     * @param locale The locale to use when generating the data.
     */
    private String getContainerType(Locale locale) {
        ClassInfo cinfo = null;

        try {
            cinfo = WTIntrospector.getClassInfo(getContainer().getClass());
        } catch (WTIntrospectionException wte) {
            wte.printStackTrace();
            return getContainer().getClass().getName();
        } catch (WTException pe) {
            pe.printStackTrace();
        }

        if (getContainer() instanceof Project2 &&
                ((Project2) getContainer()).getPseudoType() == 2) {
            return WTMessage.getLocalizedMessage(RESOURCE, "78", null, locale);
        }
        return cinfo.getDisplayName(locale);
    }


    /**
     * Gets the URL of the container in this invitation.
     */
    private String getQualifiedContainerURL() throws WTException, java.io.IOException {

        HashMap params = new HashMap();
        ObjectIdentifier oid = this.getContainer().getPersistInfo().getObjectIdentifier();
        
        String baseURL = BaseUrl;
        if (this.getContainer() instanceof Project2) {
            baseURL += "/app/#ptc1/project/details";
            params.put("oid", "OR:" + oid.toString());
        }
        URLFactory basefactory = new URLFactory();

        return basefactory.getURL(basefactory.getHREF(baseURL, params)).toExternalForm();
    }


    private String getContainerInviterWithMailto(Locale locale) throws WTException {
        String result;
        if (this.containerInviter == null || this.containerInviter.trim().equals("")) {
            result = WTMessage.getLocalizedMessage(RESOURCE, "31", null, locale);
        }
        else {
            result = "<a href=\"" + "mailto:" + encodeForHTML(this.getContainerInvitersEmail()) + "\">" +
                    encodeForHTML(this.containerInviter) + "</a>";
        }
        return result;
    }


    private String getValidContainerURL() throws WTException, java.io.IOException {
        if (containerURL == null) {
            return getQualifiedContainerURL();
        }
        else {
            return containerURL;
        }
    }


    /** Gets a valid registration URL. The value set by the setRegistrationURL method
     *  takes precedence as a valid registration URL. If that is null, the value set for
     *  the property "com.ptc.netmarkets.register.registrationURL" in wt.properties is
     *  checked next and used as a valid registration URL if it is not null. If this property
     *  is also null, a URL built from the server codebase is returned.
     * @return A valid registration URL.
     */
    protected String getValidRegistrationURL() throws WTException {
        String ret;
        if (this.registrationURL != null) {
            ret = this.registrationURL;
        }
        else if (REGISTRATION_URL != null) {
            ret = REGISTRATION_URL;
        }
        else {
            HashMap params = new HashMap();
            ObjectIdentifier oid = this.getContainer().getPersistInfo().getObjectIdentifier();

            String baseURL = BaseUrl;
            if (this.getContainer() instanceof Project2) {
                baseURL += "/app/#ptc1/project/details";
                params.put("invitedEmail", this.invitedEmail);
                params.put("oid", "OR:" + oid.toString());
            }
            URLFactory basefactory = new URLFactory();

            ret = basefactory.getURL(basefactory.getHREF(baseURL, params)).toExternalForm();
        }

        return ret;

    }


    public ContainerTeamManaged getContainer() {
        if (container == null) {
            return (ContainerTeamManaged) containerRef.getContainer();
        }
        return container;
    }

}
