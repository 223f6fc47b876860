package symantec.itools.awt;

import java.awt.Graphics;
import java.awt.Panel;

/**
 * Replaces the TreeView of the Symantec Visual Cafe runtime (symantec.itools.awt): a panel that draws its tree in
 * redraw, which paint calls; isSun1_1 tells it whether the running JVM is one it supports.
 */
public class TreeView extends Panel {

	protected boolean isSun1_1;

	public void paint(Graphics g) {
		redraw(g);
	}

	public void redraw(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
	}
}
