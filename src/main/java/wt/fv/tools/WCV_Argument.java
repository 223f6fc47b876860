package wt.fv.tools;

import java.io.File;
import java.util.List;

/**
 * The settings of a WContentVerify run (from its property file and arguments), shared by the
 * report writers and the mail sender of the client JVM.
 */
public class WCV_Argument {

	private static final WCV_Argument INSTANCE = new WCV_Argument();

	private static String xslFilePath;

	private File outputStorageDirectory;
	private boolean emailGroupEnabled;
	private List<String> emailGroupList;
	private boolean directEmailEnabled;
	private String directMail_subject;
	private String directMail_body;
	private String directMail_replyTo;
	private String directMail_format;
	private int directMail_limit;
	private boolean onlyReportLatest;
	private boolean fileExistOnly;

	private WCV_Argument() {
	}

	public static WCV_Argument getInstance() {
		return INSTANCE;
	}

	public static String getXslFilePath() {
		return xslFilePath;
	}

	public static void setXslFilePath(String path) {
		xslFilePath = path;
	}

	public File getOutputStorageDirectory() {
		return outputStorageDirectory;
	}

	public void setOutputStorageDirectory(File outputStorageDirectory) {
		this.outputStorageDirectory = outputStorageDirectory;
	}

	public boolean isEmailGroupEnabled() {
		return emailGroupEnabled;
	}

	public void setEmailGroupEnabled(boolean emailGroupEnabled) {
		this.emailGroupEnabled = emailGroupEnabled;
	}

	public List<String> getEmailGroupList() {
		return emailGroupList;
	}

	public void setEmailGroupList(List<String> emailGroupList) {
		this.emailGroupList = emailGroupList;
	}

	public boolean isDirectEmailEnabled() {
		return directEmailEnabled;
	}

	public void setDirectEmailEnabled(boolean directEmailEnabled) {
		this.directEmailEnabled = directEmailEnabled;
	}

	public String getDirectMail_subject() {
		return directMail_subject;
	}

	public void setDirectMail_subject(String directMail_subject) {
		this.directMail_subject = directMail_subject;
	}

	public String getDirectMail_body() {
		return directMail_body;
	}

	public void setDirectMail_body(String directMail_body) {
		this.directMail_body = directMail_body;
	}

	public String getDirectMail_replyTo() {
		return directMail_replyTo;
	}

	public void setDirectMail_replyTo(String directMail_replyTo) {
		this.directMail_replyTo = directMail_replyTo;
	}

	public String getDirectMail_format() {
		return directMail_format;
	}

	public void setDirectMail_format(String directMail_format) {
		this.directMail_format = directMail_format;
	}

	public int getDirectMail_limit() {
		return directMail_limit;
	}

	public void setDirectMail_limit(int directMail_limit) {
		this.directMail_limit = directMail_limit;
	}

	public boolean isOnlyReportLatest() {
		return onlyReportLatest;
	}

	public void setOnlyReportLatest(boolean onlyReportLatest) {
		this.onlyReportLatest = onlyReportLatest;
	}

	public boolean isFileExistOnly() {
		return fileExistOnly;
	}

	public void setFileExistOnly(boolean fileExistOnly) {
		this.fileExistOnly = fileExistOnly;
	}
}
