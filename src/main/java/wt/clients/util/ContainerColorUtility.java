package wt.clients.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.TextComponent;

public class ContainerColorUtility {

	private Container container;

	public ContainerColorUtility(Container container) {
		this.container = container;
	}

	public void colorContainer() {
		colorContainer(container);
	}

	public static void colorContainer(Container container) {
		for (Component child : container.getComponents()) {
			if (child instanceof TextComponent)
				continue;
			child.setBackground(container.getBackground());
			child.setForeground(container.getForeground());
			if (child instanceof Container)
				colorContainer((Container) child);
		}
	}
}
