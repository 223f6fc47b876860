package wt.clients.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.TextComponent;

public class ContainerColorUtility {

	private Container container;
	private Color foreground;
	private Color background;
	private Font font;

	public ContainerColorUtility(Container container) {
		this.container = container;
	}

	public Color getForeground() {
		if (foreground == null && container.getParent() != null)
			return container.getParent().getForeground();
		return foreground;
	}

	public void setForeground(Color foreground) {
		this.foreground = foreground;
	}

	public Color getBackground() {
		if (background == null && container.getParent() != null)
			return container.getParent().getBackground();
		return background;
	}

	public void setBackground(Color background) {
		this.background = background;
	}

	public Font getFont() {
		if (font == null && container.getParent() != null)
			return container.getParent().getFont();
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public void colorContents() {
		colorContents(container);
	}

	private void colorContents(Container parent) {
		for (Component child : parent.getComponents()) {
			if (foreground != null)
				child.setForeground(foreground);
			if (background != null && !(child instanceof TextComponent))
				child.setBackground(background);
			if (font != null)
				child.setFont(font);
			if (child instanceof Container)
				colorContents((Container) child);
		}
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
