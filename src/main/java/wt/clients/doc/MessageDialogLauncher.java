package wt.clients.doc;

import java.awt.Frame;

import wt.clients.gui.MessageDialog;

public class MessageDialogLauncher {

	public static void launchMessageDialog(Frame frame, String title, boolean modal, Exception e) {
		launchMessageDialog(frame, title, e.getLocalizedMessage(), modal, e);
	}

	public static void launchMessageDialog(Frame frame, String title, String message, boolean modal, Exception e) {
		MessageDialog dialog = new MessageDialog(frame, title, modal, message == null ? e.toString() : message);
		dialog.setVisible(true);
	}
}
