package wt.clients.checker;

import java.applet.Applet;

import javax.swing.UIManager;

import wt.util.WTProperties;

public class SwingLookAndFeelSetter {

	private static final String LOOK_AND_FEEL_PROPERTY = "wt.clients.lookAndFeel";

	public static boolean setLookAndFeel() {
		return setLookAndFeel("");
	}

	public static boolean setLookAndFeel(Applet applet) {
		String name = applet == null ? null : applet.getParameter("lookAndFeel");
		return setLookAndFeel(name == null ? "" : name);
	}

	public static boolean setLookAndFeel(String lookAndFeel) {
		String name = lookAndFeel;
		if (name == null || name.isEmpty()) {
			try {
				name = WTProperties.getLocalProperties().getProperty(LOOK_AND_FEEL_PROPERTY);
			}
			catch (java.io.IOException e) {
				name = null;
			}
		}
		if (name == null || name.isEmpty())
			name = UIManager.getSystemLookAndFeelClassName();
		try {
			if (!name.equals(UIManager.getLookAndFeel() == null ? null : UIManager.getLookAndFeel().getClass().getName()))
				UIManager.setLookAndFeel(name);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
}
