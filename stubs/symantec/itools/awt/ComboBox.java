package symantec.itools.awt;

import java.awt.Panel;

/**
 * Replaces the ComboBox of the Symantec Visual Cafe runtime (symantec.itools.awt): only the platform check its
 * callers make; the callers draw their combo with javax.swing.JComboBox.
 */
public class ComboBox extends Panel {

	public static boolean needsPlatformHelp() {
		return System.getProperty("os.name", "").startsWith("Windows");
	}
}
