package wt.clients.util.http;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Panel;
import java.awt.TextField;
import java.io.File;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import wt.clients.util.FileLocator;
import wt.clients.util.ReferenceHolder;
import wt.content.ApplicationData;
import wt.content.ChecksumHelper;
import wt.content.ContentHelper;
import wt.content.ContentItem;
import wt.content.ContentRoleType;
import wt.content.FormatContentHolder;
import wt.fc.PersistenceHelper;
import wt.fc.Persistable;
import wt.httpgw.GatewayURL;
import wt.log4j.LogR;
import wt.util.WTException;

public class HTTPUploadDownloadPanel extends Panel {

	private static final Logger logger = LogR.getLogger(HTTPUploadDownloadPanel.class.getName());

	private static final String RESOURCE = "wt.clients.util.http.HTTPUtilRB";

	public static final int UPLOAD = 1;
	public static final int DOWNLOAD = 2;
	public static final int TARGET_TYPE_FILE = 1;
	public static final int TARGET_TYPE_URL = 2;

	private final HTTPUploadDownload uploadDownload = new HTTPUploadDownload();
	private final TextField targetField = new TextField();
	private final Button chooseButton = new Button();
	private final Button getButton = new Button();
	private final Checkbox debugBox = new Checkbox();

	private Applet applet;
	private ReferenceHolder documentHandle;
	private int mode = UPLOAD;
	private int targetType = TARGET_TYPE_FILE;
	private boolean removable;
	private boolean embeddedApplet;
	private boolean debug;
	private boolean dirty;
	private String savedTarget = "";

	public HTTPUploadDownloadPanel() {
		chooseButton.addActionListener(e -> chooseFileOrURL());
		getButton.addActionListener(e -> performOperation(true));
		debugBox.addItemListener(e -> setDebug(debugBox.getState()));
		debugBox.setVisible(false);
		add(targetField);
		add(chooseButton);
		add(getButton);
		add(debugBox);
	}

	public void init(Applet applet) {
		this.applet = applet;
		ResourceBundle rb = ResourceBundle.getBundle(RESOURCE, applet.getLocale());
		chooseButton.setLabel(rb.getString("chooseFileOrURLButton"));
		getButton.setLabel(rb.getString("getButton"));
		debugBox.setLabel(rb.getString("debugCheckbox"));
		targetField.setBounds(10, 10, 400, 24);
		chooseButton.setBounds(420, 10, 90, 24);
		getButton.setBounds(520, 10, 60, 24);
		debugBox.setBounds(10, 40, 120, 24);
		targetField.addTextListener(e -> markDirty(targetField.getText()));
	}

	public void setDebugOption(boolean option) {
		debugBox.setVisible(option);
		debugBox.setState(debug);
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
		debugBox.setState(debug);
	}

	private void trace(String s) {
		if (debug) {
			System.out.println("HTTPUploadDownloadPanel: " + s);
		}
	}

	public String getHostURL() {
		return uploadDownload.getHostURL(0);
	}

	public boolean setHostURL(String url) {
		try {
			return uploadDownload.setHostURL(url, 0);
		} catch (MalformedURLException e) {
			logger.debug("host URL " + url, e);
			return false;
		}
	}

	public int getTargetType() {
		return targetType;
	}

	public void setTargetType(int targetType) {
		this.targetType = targetType;
	}

	public String getTarget() {
		return targetField.getText();
	}

	public void setTarget(String target) {
		targetField.setText(target == null ? "" : target.trim());
		markDirty(targetField.getText());
	}

	private void markDirty(String target) {
		dirty = target.length() > 0 && !target.equals(savedTarget);
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public boolean isRemovable() {
		return removable;
	}

	public void setRemovable(boolean removable) {
		this.removable = removable;
	}

	public String getDefaultFilename() {
		return uploadDownload.getDefaultFilename();
	}

	public void setDefaultFilename(String defaultFile) {
		uploadDownload.setDefaultFilename(defaultFile);
	}

	public boolean getGlobalOverwriteWarning() {
		return uploadDownload.getGlobalOverwriteWarning();
	}

	public void setGlobalOverwriteWarning(boolean globalWarn) {
		uploadDownload.setGlobalOverwriteWarning(globalWarn);
	}

	public boolean isValidTarget() {
		return isValidTarget(getTarget());
	}

	public boolean isValidTarget(String target) {
		if (target == null || target.trim().length() == 0) {
			return false;
		}
		if (targetType == TARGET_TYPE_URL) {
			try {
				new URL(target.trim());
				return true;
			} catch (MalformedURLException e) {
				return false;
			}
		}
		File file = new File(target.trim());
		if (mode == UPLOAD) {
			return file.isFile() && file.canRead();
		}
		File dir = file.getAbsoluteFile().getParentFile();
		return !file.isDirectory() && dir != null && dir.isDirectory();
	}

	/**
	 * The target file's checksum against the checksum of the held document's primary content.
	 */
	public boolean checksumsMatch() {
		if (targetType != TARGET_TYPE_FILE || !isValidTarget()) {
			return false;
		}
		ApplicationData primary = getPrimary();
		if (primary == null) {
			return false;
		}
		try {
			return ChecksumHelper.getChecksum(getTarget()) == primary.getChecksum();
		} catch (FileNotFoundException e) {
			return false;
		}
	}

	private ApplicationData getPrimary() {
		Object holder = (documentHandle == null) ? null : documentHandle.getObject();
		if (!(holder instanceof FormatContentHolder) || !PersistenceHelper.isPersistent((Persistable) holder)) {
			return null;
		}
		try {
			FormatContentHolder contents = (FormatContentHolder) ContentHelper.service.getContents((FormatContentHolder) holder);
			ContentItem primary = ContentHelper.getPrimary(contents);
			return (primary instanceof ApplicationData) ? (ApplicationData) primary : null;
		} catch (WTException | java.beans.PropertyVetoException e) {
			logger.debug("primary content of " + holder, e);
			return null;
		}
	}

	public void setEmbeddedApplet(boolean embedded) {
		this.embeddedApplet = embedded;
	}

	public boolean isEmbeddedApplet() {
		return embeddedApplet;
	}

	public void setDocumentHandle(ReferenceHolder handle) {
		this.documentHandle = handle;
	}

	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Uploads the target file as the primary content of the held document.
	 */
	public boolean save() {
		Object holder = (documentHandle == null) ? null : documentHandle.getObject();
		if (!(holder instanceof FormatContentHolder) || !PersistenceHelper.isPersistent((Persistable) holder)
				|| targetType != TARGET_TYPE_FILE || !isValidTarget()) {
			return false;
		}
		String oid = PersistenceHelper.getObjectIdentifier((Persistable) holder).getStringValue();
		String target = getTarget();
		trace("save " + target + " to " + oid);
		uploadDownload.clear();
		try {
			uploadDownload.setUploadURL(GatewayURL.buildAuthenticatedURL("wt.content.ContentHttp", "saveContent", oid).toString());
		} catch (WTException | MalformedURLException e) {
			logger.error("upload URL for " + oid, e);
			return false;
		}
		uploadDownload.addPostParameter("oid", oid);
		uploadDownload.setName("primary", 0);
		uploadDownload.addPostParameter("roleName", ContentRoleType.PRIMARY.toString(), 0);
		uploadDownload.setPath(target, 0);
		uploadDownload.performUpload(false);
		if (uploadDownload.getOperationStatus() != HTTPUploadDownload.OPERATION_COMPLETE) {
			return false;
		}
		savedTarget = target;
		dirty = false;
		if (removable) {
			new File(target).delete();
		}
		return true;
	}

	public void performOperation() {
		performOperation(false);
	}

	/**
	 * Uploads the target as the document's primary content, or downloads the host URL to the target.
	 */
	public void performOperation(boolean startNewThread) {
		if (mode == UPLOAD) {
			if (startNewThread) {
				new Thread(this::save, "HTTPUploadDownloadPanel").start();
			} else {
				save();
			}
			return;
		}
		uploadDownload.setPath(getTarget(), 0);
		uploadDownload.performDownload(startNewThread);
	}

	public boolean cancelOperation() {
		return uploadDownload.cancelOperation();
	}

	public int getOperationStatus() {
		return uploadDownload.getOperationStatus();
	}

	public String getOperationStatusMessage() {
		return uploadDownload.getOperationStatusMessage();
	}

	public int getOperationFailureCode() {
		return uploadDownload.getOperationFailureCode();
	}

	public int getHTTPResponseCode() {
		return uploadDownload.getHTTPResponseCode();
	}

	public boolean clear() {
		if (!uploadDownload.clear()) {
			return false;
		}
		savedTarget = "";
		setTarget("");
		return true;
	}

	public void addHTTPUploadDownloadListener(HTTPUploadDownloadListener listener) {
		uploadDownload.addHTTPUploadDownloadListener(listener);
	}

	public void removeHTTPUploadDownloadListener(HTTPUploadDownloadListener listener) {
		uploadDownload.removeHTTPUploadDownloadListener(listener);
	}

	public void setChooseFileOrURLVisible(boolean visible) {
		chooseButton.setVisible(visible);
	}

	public void setGetButtonVisible(boolean visible) {
		getButton.setVisible(visible);
	}

	public HTTPUploadDownload getUploadDownload() {
		return uploadDownload;
	}

	private void chooseFileOrURL() {
		if (targetType == TARGET_TYPE_URL) {
			targetField.requestFocus();
			return;
		}
		Component c = embeddedApplet && applet != null ? applet : this;
		while (c != null && !(c instanceof Frame)) {
			c = c.getParent();
		}
		FileDialog dialog = new FileDialog((Frame) c, chooseButton.getLabel(), mode == UPLOAD ? FileDialog.LOAD : FileDialog.SAVE);
		String target = getTarget();
		dialog.setDirectory(target.length() > 0 ? FileLocator.parseDirectory(target) : FileLocator.getLastPath());
		dialog.setFile(target.length() > 0 ? FileLocator.parseFilename(target) : getDefaultFilename());
		dialog.setVisible(true);
		if (dialog.getFile() != null) {
			setTarget(dialog.getDirectory() + dialog.getFile());
		}
	}
}
