package wt.fv.tools;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.services.LightweightServiceHelper;
import wt.util.WTException;

/**
 * Mails the findings of WContentVerify: to each user who last modified an affected business object
 * (direct mail, with the settings of the DIRECT_EMAIL properties) and the summary to the users and
 * groups of EMAIL_GROUP.list. Mails are sent by the method server from the reply-to user (the
 * session user when none is set).
 */
public class NotificationMailSender implements RemoteAccess {

	private static final String CLASSNAME = NotificationMailSender.class.getName();
	private static final Class[] SEND_TYPES = {ArrayList.class, WTUser.class, String.class, String.class, String.class};
	private static Logger logger = LogR.getLogger("wt.fv.tools");

	private WCV_Argument cmdLineArgs = WCV_Argument.getInstance();
	private String replyTo;

	public NotificationMailSender(String replyTo) {
		this.replyTo = replyTo;
	}

	public void sendDirectEmail(WTUser user, List userInfos, String format) throws WTException {
		boolean html = "html".equals(format);
		StringBuilder body = new StringBuilder();
		if (cmdLineArgs.getDirectMail_body() != null)
			body.append(cmdLineArgs.getDirectMail_body());
		body.append(html ? "<ul>" : "\n");
		for (Iterator it = userInfos.iterator(); it.hasNext();) {
			WCV_Info info = (WCV_Info) it.next();
			String line = describe(info);
			body.append(html ? "<li>" + line + "</li>" : "  " + line + "\n");
		}
		if (html)
			body.append("</ul>");
		ArrayList<WTUser> recipients = new ArrayList<WTUser>();
		recipients.add(user);
		send(recipients, cmdLineArgs.getDirectMail_subject(), body.toString(), format);
	}

	public void sendSummaryEmail(WCV_ReportSummary summary, String xslFile, boolean html) throws WTException {
		String nl = html ? "<br>\n" : "\n";
		StringBuilder body = new StringBuilder();
		body.append("Content verification summary").append(nl);
		body.append("Link errors: ").append(summary.getTotalLinkMissing()).append(nl);
		body.append("Missing files: ").append(summary.getTotalFilesMissing()).append(nl);
		body.append("File size mismatch: ").append(summary.getTotalFilesWrongSize()).append(nl);
		body.append("CheckSum mismatch: ").append(summary.getTotalFilesCorrupt()).append(nl);
		body.append("Missing business objects: ").append(summary.getTotalDocsMissing()).append(nl);
		body.append("Affected documents: ").append(summary.getTotalAffectedDocs()).append(nl);
		ArrayList recipients = (ArrayList) LightweightServiceHelper.invoke("_server_getRecipients", CLASSNAME,
				new Class[] {ArrayList.class}, new Object[] {new ArrayList<String>(cmdLineArgs.getEmailGroupList())});
		if (recipients.isEmpty()) {
			logger.info("No recipients for the summary mail");
			return;
		}
		send(recipients, "Windchill Content Check Summary", body.toString(), html ? "html" : "text");
	}

	private void send(ArrayList recipients, String subject, String body, String format) throws WTException {
		WTUser originator = null;
		if (replyTo != null && !replyTo.equals(""))
			originator = (WTUser) LightweightServiceHelper.invoke("_server_getUser", CLASSNAME, new Class[] {String.class},
					new Object[] {replyTo});
		LightweightServiceHelper.invoke("_server_sendMessage", WContentVerify.class.getName(), SEND_TYPES,
				new Object[] {recipients, originator, subject, body, format});
	}

	private static String describe(WCV_Info info) {
		WCV_DocInfo doc = info.getDocInfo();
		StringBuilder line = new StringBuilder();
		line.append(doc.getDocNumber()).append(" ").append(doc.getDocName());
		if (doc.isDocumentVersioned())
			line.append(" ").append(doc.getDocVersion());
		if (doc.isDocumentIterated())
			line.append(".").append(doc.getDocIteration());
		if (info.getContentInfo() != null)
			line.append(": ").append(info.getContentInfo().getBusinessFileName());
		if (info.getStatusString() != null)
			line.append(" (").append(info.getStatusString()).append(")");
		return line.toString();
	}

	public static WTUser _server_getUser(String name) throws WTException {
		WContentVerify._server_checkAdminUser();
		WTUser user = OrganizationServicesHelper.manager.getUser(name);
		if (user == null)
			throw new WTException("User [" + name + "] cannot be found.");
		return user;
	}

	/**
	 * The users named, and the members of the groups named; names of neither are logged and
	 * skipped.
	 */
	public static ArrayList<WTUser> _server_getRecipients(ArrayList<String> names) throws WTException {
		WContentVerify._server_checkAdminUser();
		ArrayList<WTUser> users = new ArrayList<WTUser>();
		for (String name : names) {
			WTUser user = OrganizationServicesHelper.manager.getUser(name);
			if (user != null) {
				if (!users.contains(user))
					users.add(user);
				continue;
			}
			WTGroup group = OrganizationServicesHelper.manager.getGroup(name);
			if (group == null) {
				logger.warn("No user or group named [" + name + "]");
				continue;
			}
			for (Enumeration members = OrganizationServicesHelper.manager.members(group, true); members.hasMoreElements();) {
				WTPrincipal member = (WTPrincipal) members.nextElement();
				if (member instanceof WTUser && !users.contains(member))
					users.add((WTUser) member);
			}
		}
		return users;
	}
}
