package wt.clients.beans.query;

import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.MediaTracker;

import wt.clients.gui.MessageDialog;
import wt.clients.util.IconCache;
import wt.fc.WTObject;

public final class WT {

	private static final Font NORMAL_FONT = new Font("Dialog", Font.PLAIN, 11);

	private static IconCache iconCache;

	private WT() {
	}

	public static Font getNormalFont() {
		return NORMAL_FONT;
	}

	public static Image getStandardIcon(Component component, WTObject object) {
		try {
			Image icon = getIconCache().getStandardIcon(object);
			if (icon != null) {
				MediaTracker tracker = new MediaTracker(component);
				tracker.addImage(icon, 0);
				tracker.waitForID(0);
			}
			return icon;
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void showMessageDialog(Component parent, boolean modal, String message) {
		new MessageDialog(parent, modal, message).setVisible(true);
	}

	private static synchronized IconCache getIconCache() throws Exception {
		if (iconCache == null)
			iconCache = new IconCache();
		return iconCache;
	}
}
