/*
 * Prints small HTML or text fragments for forum notification templates. Each public method taking
 * Properties, Locale and OutputStream reads the object from getTarget, checks whether it is a
 * DiscussionTopic or a DiscussionPosting, and writes a localized label, a title, a message body,
 * an owner email link or a forum link. The forum links find the parent forum through ForumHelper,
 * read its subject and build a NetmarketsHref while access enforcement is switched off, restoring
 * the earlier setting in a finally block. For serialization, the class writes its own version uid
 * ahead of the superclass state, and on reading it picks a reader by that uid.
 */
package wt.workflow.forum;

import com.ptc.windchill.classproxy.NmClassProxy;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import wt.facade.netmarkets.NetmarketsCommand;
import wt.facade.netmarkets.NetmarketsHref;
import wt.facade.netmarkets.NetmarketsType;
import wt.fc.EvolvableHelper;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.inf.container.WTContainer;
import wt.inf.library.WTLibrary;
import wt.log4j.LogR;
import wt.notify.templateProcessor.BasicNotificationTemplateProcessor;
import wt.org.WTPrincipalReference;
import wt.pdmlink.PDMLinkProduct;
import wt.pds.PDSObjectInput;
import wt.projmgmt.admin.Project2;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

/**
 * Every template method writes to a PrintWriter from the superclass's getPrintWriter for the given
 * stream and locale, and flushes it before returning on most paths.
 */
public class ForumNotificationProcessor extends BasicNotificationTemplateProcessor
        implements Externalizable {

    private static final String RESOURCE = "wt.workflow.forum.forumResource";
    private static final String CLASSNAME =
        ForumNotificationProcessor.class.getName();

    static final long serialVersionUID = 1;
    /**
     * writeExternal puts this value first in the stream, and readVersion compares the stream's
     * first long against it to choose the current-format reader.
     */
    public static final long EXTERNALIZATION_VERSION_UID =
        4499440132877204671L;

    /**
     * When readOldVersion meets this uid it returns true without reading anything more.
     */
    protected static final long OLD_FORMAT_VERSION_UID = 4405397063396909485L;

    public static final String POST_ACTION = "DiscussionPost";
    public static final String REPLY_AND_POST_ACTION = "ReplyAndPost";
    /**
     * PROJECT_QUERY_ATTRIBUTE, SUBJECT_QUERY_ATTRIBUTE and TARGET_QUERY_ATTRIBUTE are keys in the
     * parameter map of the reply link that replyLink builds.
     */
    public static final String PROJECT_QUERY_ATTRIBUTE = "proj";
    public static final String SUBJECT_QUERY_ATTRIBUTE = "sub";

    public static final String TARGET_QUERY_ATTRIBUTE = "target";
    public static final String TARGET_TYPE_QUERY_ATTRIBUTE = "targetType";

    private static final Logger logger;

    /**
     * Read once at class load from the local properties, defaulting to false; while false,
     * replyLink writes nothing for a DiscussionPosting.
     */
    private static final boolean TREEVIEWANDREPLYPOSTINGENABLED;

    static {
        try {
            logger = LogR.getLogger(ForumNotificationProcessor.class.getName());
            TREEVIEWANDREPLYPOSTINGENABLED = WTProperties.getLocalProperties().getProperty(
            		"wt.workflow.forum.TreeViewAndReplyPosting.enabled", false);
        } catch (Exception e) {
            // A failure here aborts class initialization, so any later use of the class in the
            // same JVM fails with NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    /*
     * Externalizable implementation *****************************
     */

    public void writeExternal( ObjectOutput out ) throws IOException {
        // The uid has to come before the superclass state, because readExternal reads it first to
        // decide how to parse the rest.
        out.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(out);
    }

    public void readExternal( java.io.ObjectInput in )
        throws java.io.IOException, ClassNotFoundException {
        // throwError is false, so an unrecognised leading uid is handed to the superclass reader
        // instead of failing at once.
        readVersion(this, in, in.readLong(), false, false);
    }

    /*
     * Versioned Readers
     */

    protected boolean readVersion( ForumNotificationProcessor fnp,
                                   ObjectInput in, long uid,
                                   boolean calledFromSub, boolean throwError)
        throws IOException, ClassNotFoundException {

        // In the current format, everything after the uid is plain superclass state.
        if (uid == EXTERNALIZATION_VERSION_UID) {
            return readVersion4499440132877204671L(in, uid, throwError);
        } else {
            boolean retVal = readOldVersion(in, uid, calledFromSub, throwError);
            // An older format that came from persistent storage is flagged so that the blob is
            // rewritten, and the next write stores it with the current uid.
            if (in instanceof PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return retVal;
        }
    }

    private boolean readOldVersion(ObjectInput in, long uid,
                                   boolean calledFromSub,
                                   boolean throwError) throws IOException,
        ClassNotFoundException {

        boolean retVal = true;
        // A stream carrying OLD_FORMAT_VERSION_UID skips this block entirely; any other unknown
        // uid either fails or is treated as the start of the superclass's own versioned data.
        if (uid != OLD_FORMAT_VERSION_UID) {
            if (throwError) {
                throw new InvalidClassException(CLASSNAME,
                    "Local class not compatible:" +
                    " stream classdesc " + "externalizationVersionUID=" + uid +
                    " local class " + "externalizationVersionUID=" +
                    EXTERNALIZATION_VERSION_UID);
            } else {
                retVal = super.readVersion(this, in, uid, false, false);

                // After the superclass has read its part, and unless this is a nested call or the
                // uid is that one excluded value, a second uid for this class's section follows.
                // It is dispatched with throwError true, so a value matching neither known uid
                // raises InvalidClassException instead of being passed on again.
                if (retVal && !calledFromSub &&
                    uid != 6938485487694863464L) {
                    //read next uid
                    uid = in.readLong();
                    this.readVersion(this, in, uid, false, true);
                }
            }
        }

        return retVal;
    }

    private boolean readVersion4499440132877204671L(ObjectInput in, long uid,
                                                    boolean calledFromSub)
        throws IOException, ClassNotFoundException {

        // Superclass state is read only when the flag is false; with true, the call consumes
        // nothing after the uid.
        if (!calledFromSub)
            super.readExternal(in);

        return true;
    }

    /**
     * Writes the target's title, escaped for HTML: the name for a topic, the subject for a
     * posting.
     */
    public void target(Properties properties, Locale locale,
                       OutputStream outputStream) throws WTException {

        PrintWriter pw = getPrintWriter(outputStream, locale);
        WTObject target = (WTObject)getTarget();

        Discussion objDisc = null;
        String TargetName = " ";

        // A null target skips this block and prints the initial single space.
        if (target != null) {

            if (target instanceof Discussion) {
                objDisc = (Discussion)target;

                // A Discussion that is neither a topic nor a posting keeps the single space as its
                // name.
                if (objDisc instanceof DiscussionTopic)
                    TargetName = ((DiscussionTopic)objDisc).getName();
                else if (objDisc instanceof DiscussionPosting)
                    TargetName = ((DiscussionPosting)objDisc).getSubject();
            } else {
                // A target that is not a Discussion gets one space and an early return, so no
                // escaping is done.
                pw.println(" ");
                pw.flush();
                return;
            }

        }

        pw.println(escapeHtml(TargetName));
        pw.flush();

    }

    /**
     * Null gives null, which println writes as "null". For example, a<b & "c" becomes a&lt;b &amp;
     * &quot;c&quot;. The capacity is only an initial size, since escaping lengthens the text.
     */
    private static String escapeHtml(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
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
     * Prints the text under key "97" for a DiscussionTopic and under key "72" for every other
     * case, including a null or non-Discussion target, because objDisc stays null and fails the
     * instanceof test.
     */
    public void getNewLabel(Properties properties, Locale locale,
                            OutputStream outputStream) throws WTException {

        PrintWriter pw = getPrintWriter(outputStream, locale);
        WTObject target = (WTObject)getTarget();
        Discussion objDisc = null;

        // The bundle is loaded for the caller's locale; a missing bundle or key throws the
        // unchecked MissingResourceException out of this method.
        ResourceBundle forumResource =
            ResourceBundle.getBundle(RESOURCE, locale);


        if (target instanceof Discussion)
            objDisc = (Discussion)target;

        if (objDisc instanceof DiscussionTopic)
            pw.println(forumResource.getString("97"));
        else
            pw.println(forumResource.getString("72"));

        pw.flush();

    }

    /**
     * Prints the anchor built by getForumURL for the forum that holds the target, or nothing when
     * the target is null.
     */
    public void netmarketsParentObjectLink(Properties properties, Locale locale,
                                           OutputStream outputStream) throws WTException {

        PrintWriter pw = getPrintWriter(outputStream, locale);
        StringBuffer returnString = new StringBuffer();
        WTObject target = (WTObject)getTarget();

        if (target == null) {
            pw.flush();
            return;
        }

        // The cast assumes the target is a Discussion; any other type ends in a
        // ClassCastException.
        Discussion obDisc = (Discussion)target;


        // findForum resolves the enclosing forum, and its result is cast to DiscussionForum for
        // getForumURL.
        DiscussionForum parentForum = (DiscussionForum)ForumHelper.service.findForum(obDisc);

        String objectName = parentForum.getDisplayIdentity().getLocalizedMessage(locale);

        returnString.append(getForumURL(parentForum, locale));

        pw.print(returnString.toString());

        pw.flush();


    }

    /**
     * Writes one two-cell table row, a bold localized label and the posting text, so the template
     * must supply the enclosing table; for a null or non-posting target it returns without writing
     * anything.
     */
    public void discussionBody(Properties properties, Locale locale,
                               OutputStream outputStream) throws WTException {

        PrintWriter pw = getPrintWriter(outputStream, locale);
        WTObject target = (WTObject)getTarget();
        DiscussionPosting posting = null;

        if (target == null)
            return;

        if (target instanceof DiscussionPosting)
            posting = (DiscussionPosting)target;


        if (posting == null)
            return;


        pw.println("<tr><td align=\"right\" valign=\"top\"><b>");
        pw.println(WTMessage.getLocalizedMessage(RESOURCE, "75", null,
                                                 locale));
        pw.println("</b></font></td>");
        pw.println("<td align=\"left\" valign=\"top\">");
        // The posting text goes through NmClassProxy.formatAsHTML instead of being printed raw.
        pw.println(NmClassProxy.formatAsHTML(posting.getMessage()));
        pw.println("</td></tr>");

        pw.flush();

    }


    /**
     * Prints a link built by the superclass's getPrincipalEmailLink from the owner's unique
     * display identifier and email address.
     */
    public void objectOwnerLink(Properties properties, Locale locale,
                                OutputStream outputStream) throws WTException {

        PrintWriter pw = getPrintWriter(outputStream, locale);
        WTObject target = (WTObject)getTarget();
        Discussion objDisc = null;

        if (target == null)
            return;

        // The cast needs the target to be a Discussion, since getOwnership is taken from that
        // type.
        objDisc = (Discussion)target;

        if (objDisc == null)
            return;

        WTPrincipalReference ownerRef = objDisc.getOwnership().getOwner();

        String linkStr = getPrincipalEmailLink(ownerRef.getUniqueDisplayIdentifier(), ownerRef.getEMail());

        pw.println(linkStr);

        pw.flush();

    }

    /**
     * Prints the message under key "67" for a topic or "48" for a posting; for any other non-null
     * target it only flushes, and for null it returns at once.
     */
    public void getEmailHeader(Properties properties, Locale locale,
                               OutputStream outputStream) throws WTException {

        PrintWriter pw = getPrintWriter(outputStream, locale);
        WTObject target = (WTObject)getTarget();

        if (target == null)
            return;

        String msgArgs[] = {};



        if (target instanceof DiscussionTopic)
            pw.println(WTMessage.getLocalizedMessage(RESOURCE,
                                                     "67", msgArgs,
                                                     locale));
        else if (target instanceof DiscussionPosting)
            pw.println(WTMessage.getLocalizedMessage(RESOURCE,
                                                     "48", msgArgs,
                                                     locale));

        pw.flush();

    }

    /**
     * Writes an anchor that opens the forum view with parameters that point back at the target,
     * for replying from an email.
     */
    public void replyLink(Properties properties, Locale locale,
                          OutputStream outputStream) throws WTException {

    	final boolean blnDebugEnabled = logger.isDebugEnabled();
    	if (blnDebugEnabled){
    		logger.debug("ForumNotificationProcessor.replyLink () IN");
    	}

        PrintWriter pw = getPrintWriter(outputStream, locale);
        WTObject target = (WTObject)getTarget();


	if (blnDebugEnabled){
    		logger.debug("::: Is Comment = " +(target instanceof DiscussionPosting) + "\t TREEVIEWANDREPLYPOSTINGENABLED = "+TREEVIEWANDREPLYPOSTINGENABLED);
    	}
        // Proceeds for any Discussion except a posting while the tree-view flag is off. Example: a
        // topic always gets a link; a posting gets one only when the property is true; a null
        // target writes nothing.
        if (target instanceof Discussion && !((target instanceof DiscussionPosting) && !TREEVIEWANDREPLYPOSTINGENABLED)) {
            String msgArgs[] = {};

            String replyStr = "";
            // The link text uses the same keys as getEmailHeader: "67" for a topic, "48"
            // otherwise.
            if (target instanceof DiscussionTopic)
                replyStr = WTMessage.getLocalizedMessage(RESOURCE,
                                                         "67", msgArgs,
                                                         locale);
            else
                replyStr = WTMessage.getLocalizedMessage(RESOURCE,
                                                         "48", msgArgs,
                                                         locale);

            StringBuffer replyLinkBuff = new StringBuffer();



            // setAccessEnforced returns the previous setting, which the finally block restores so
            // the session never stays unenforced, even after an exception.
            boolean enf = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                Discussion objDisc = (Discussion)target;

                DiscussionForum parentForum = (DiscussionForum)ForumHelper.service.findForum(objDisc);

                SubjectOfForum sub = parentForum.getSubject();

                ReferenceFactory rf = new ReferenceFactory();
                String subProjRef = rf.getReferenceString(sub);
                // A project, product or library subject gets a project view_forum href with the
                // extra proj parameter; any other subject gets a forum discuss href.
                boolean subjectIsProject =
                    ((sub instanceof Project2) || (sub instanceof PDMLinkProduct) ||
                     (sub instanceof WTLibrary)) ? true : false;

                String targetRef = rf.getReferenceString(target);

                // Both sub and oid carry the subject's reference string, target carries the
                // topic's or posting's reference, and emailReply is the string "true".
                HashMap params = new HashMap();
                params.put(ForumNotificationProcessor.SUBJECT_QUERY_ATTRIBUTE,
                           subProjRef);

                params.put("oid",
                           subProjRef);

                params.put(ForumNotificationProcessor.TARGET_QUERY_ATTRIBUTE,
                           targetRef);

                params.put("emailReply", Boolean.TRUE.toString());

                NetmarketsHref nmHref = null;

                if (subjectIsProject) {
                    nmHref =
                        new NetmarketsHref(NetmarketsType.project,
                                           NetmarketsCommand.view_forum, sub);

                    params.put(ForumNotificationProcessor.PROJECT_QUERY_ATTRIBUTE,
                               subProjRef);
                    nmHref.setParams(params);


                } else {
                    nmHref =
                            new NetmarketsHref(NetmarketsType.forum, NetmarketsCommand.discuss,
                                               sub);
                    nmHref.setParams(params);

                }


                String linkHref = nmHref.getHref();
                // The href is placed into the anchor as NetmarketsHref returns it, and the link
                // opens in a window named newwindow.
                replyLinkBuff.append("<A id=\"FNProcessor04\" HREF=\"").append(linkHref).append("\" target=\"newwindow\">").append(replyStr).append("</A>");


                pw.print(replyLinkBuff.toString());

                pw.flush();

            } catch (Exception wte) {
            	// Any failure is logged and rethrown wrapped in WTException, so the caller sees
            	// one exception type, and access is still restored by the finally block.
            	logger.debug("Error occurred in ForumNotificationProcessor.replyLink..");
                logger.error(wte.getMessage());
                throw new WTException(wte);
            } finally {

                SessionServerHelper.manager.setAccessEnforced(enf);
            }

            if (blnDebugEnabled){
            	logger.debug("ForumNotificationProcessor.replyLink() OUT");
            }

        }

    }

    /**
     * Follows getParent links until one is null and returns the last non-null object cast to
     * DiscussionForum. Example: posting, then topic, then forum, then null returns the forum; the
     * root must really be a forum or the cast fails.
     */
    private DiscussionForum getParent(WTObject target) throws WTException {
        WTObject tmpObject = target;
        Discussion objDisc = (Discussion)tmpObject;

        while (true) {
            tmpObject = objDisc;
            objDisc = (Discussion)objDisc.getParent();
            if (objDisc == null)
                break;
        }

        return (DiscussionForum)tmpObject;
    }

    /**
     * Delegates straight to getForumURL with the same arguments.
     */
    private String getForumLink(DiscussionForum parentForum,
                                Locale locale) throws WTException {

        return getForumURL(parentForum, locale);

    }

    /**
     * Returns an HTML anchor to the forum's subject, an empty string when the subject is null, or
     * null when the href comes back null.
     */
    private String getForumURL(DiscussionForum parentForum,
                               Locale locale) throws WTException {

        String forumLink = "";


        boolean enf = SessionServerHelper.manager.setAccessEnforced(false);
        try {




            SubjectOfForum sub = parentForum.getSubject();

            if (sub != null) {
                NetmarketsHref nmHref = null;
                // Here the test is WTContainer, which is broader than the project, product and
                // library check in replyLink.
                if (sub instanceof WTContainer) {
                    nmHref =
                            new NetmarketsHref(NetmarketsType.project, NetmarketsCommand.view_forum, sub);
                } else {

                    nmHref =
                            new NetmarketsHref(NetmarketsType.forum, NetmarketsCommand.discuss, sub);

                }
                forumLink = nmHref.getHref();

                // A null href is returned without a label.
                if (forumLink != null) {
                    String linkLabel = "";
                    if (sub instanceof Project2) {

                        // The label key depends only on whether the pseudo type equals 1: "99"
                        // when it does, "99_prg" otherwise.
                        if (((Project2)sub).getPseudoType() == 1)
                            linkLabel =
                                    WTMessage.getLocalizedMessage(RESOURCE, "99",
                                                                  null, locale);
                        else
                            linkLabel =
                                    WTMessage.getLocalizedMessage(RESOURCE, "99_prg",
                                                                  null, locale);

                    } else {
                        String objectName =
                            ((WTObject)sub).getDisplayIdentity().getLocalizedMessage(locale);

                        // The subject's display name is escaped before it goes into message "100",
                        // because the result is placed inside HTML.
                        String msgArgs[] = { escapeHtml(objectName) };

                        linkLabel =
                                WTMessage.getLocalizedMessage(RESOURCE, "100",
                                                              msgArgs, locale);
                    }

                    // The href and label are joined into one anchor that replaces the bare href as
                    // the return value.
                    forumLink =
                            "<A id=\"FNProcessor05\" HREF=\"" + forumLink + "\">" + linkLabel + "</A>";

                }
            }

        } catch (Exception wte) {
            logger.debug("Error occurred in ForumNotificationProcessor.getForumURL..");
            logger.error(wte.getMessage());
            throw new WTException(wte);
        } finally {

            SessionServerHelper.manager.setAccessEnforced(enf);
        }

        return forumLink;

    }


}
