package wt.clients.util;

import java.applet.Applet;
import java.awt.Frame;
import java.util.Properties;

import wt.clients.gui.OkCancelDialog;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.httpgw.GatewayURL;
import wt.util.WTException;

public class TaskDelegate {

	protected Object object;
	protected ObjectReference objReference;
	protected Applet parentApplet;
	private Frame parentFrame;

	public Object getObject() {
		return object;
	}

	public void setObject(Object object) {
		this.object = object;
		objReference = (object instanceof ObjectReference) ? (ObjectReference) object : null;
	}

	public Applet getParentApplet() {
		return parentApplet;
	}

	public void setParentApplet(Applet parentApplet) {
		this.parentApplet = parentApplet;
	}

	public Frame getParentFrame() {
		return parentFrame;
	}

	public void setParentFrame(Frame parentFrame) {
		this.parentFrame = parentFrame;
	}

	public void launchCreateTask() throws TaskDelegateException {
	}

	public void launchUpdateTask() throws WTException {
	}

	public void launchViewTask() throws WTException {
	}

	public void launchDeleteTask() throws WTException {
	}

	public void launchSaveAsTask() throws WTException {
	}

	public void displayPropertiesPage() throws WTException {
		Persistable target = (Persistable) ((objReference != null) ? objReference.getObject() : object);
		Properties props = new Properties();
		props.put("action", "ObjProps");
		props.put("oid", new ReferenceFactory().getReferenceString(target));
		parentApplet.getAppletContext().showDocument(GatewayURL.buildAuthenticatedURL("wt.enterprise.URLProcessor", "URLTemplateAction", props), "_blank");
	}

	protected boolean confirmAction(String action) {
		OkCancelDialog dialog = new OkCancelDialog(parentFrame, true, action);
		dialog.setVisible(true);
		return dialog.getAction() == OkCancelDialog.OK;
	}
}
