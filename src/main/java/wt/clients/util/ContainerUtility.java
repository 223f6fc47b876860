package wt.clients.util;

import java.awt.Component;
import java.awt.Container;

public class ContainerUtility {

	public static void enableInputMethods(Component component, boolean enable) {
		component.enableInputMethods(enable);
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents())
				enableInputMethods(child, enable);
		}
	}
}
