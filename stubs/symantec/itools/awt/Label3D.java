package symantec.itools.awt;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.beans.PropertyVetoException;

/**
 * Replaces the Label3D of the Symantec Visual Cafe runtime (symantec.itools.awt): a one-line label drawn inside a
 * lowered, raised or flat frame.
 */
public class Label3D extends Canvas {

	public static final int BEVEL_LOWERED = 0;
	public static final int BEVEL_RAISED = 1;
	public static final int BEVEL_LINE = 2;
	public static final int BEVEL_NONE = 3;
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTERED = 1;
	public static final int ALIGN_RIGHT = 2;

	private String text = "";
	private int bevelStyle = BEVEL_LOWERED;
	private int alignment = ALIGN_LEFT;

	public Label3D() {
	}

	public Label3D(String text) {
		this.text = text == null ? "" : text;
	}

	public void setText(String text) throws PropertyVetoException {
		this.text = text == null ? "" : text;
		invalidate();
		repaint();
	}

	public String getText() {
		return text;
	}

	public void setBevelStyle(int style) throws PropertyVetoException {
		bevelStyle = style;
		repaint();
	}

	public void setAlignment(int alignment) throws PropertyVetoException {
		this.alignment = alignment;
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		if (getFont() == null)
			return new Dimension(60, 20);
		FontMetrics fm = getFontMetrics(getFont());
		return new Dimension(fm.stringWidth(text) + 10, fm.getHeight() + 6);
	}

	@Override
	public void paint(Graphics g) {
		Dimension d = getSize();
		Color bg = getBackground() == null ? Color.lightGray : getBackground();
		if (bevelStyle == BEVEL_LINE) {
			g.setColor(Color.black);
			g.drawRect(0, 0, d.width - 1, d.height - 1);
		}
		else if (bevelStyle != BEVEL_NONE) {
			g.setColor(bg);
			g.draw3DRect(0, 0, d.width - 1, d.height - 1, bevelStyle == BEVEL_RAISED);
		}
		FontMetrics fm = g.getFontMetrics();
		int x = 5;
		if (alignment == ALIGN_CENTERED)
			x = (d.width - fm.stringWidth(text)) / 2;
		else if (alignment == ALIGN_RIGHT)
			x = d.width - fm.stringWidth(text) - 5;
		g.setColor(getForeground() == null ? Color.black : getForeground());
		g.drawString(text, x, (d.height - fm.getHeight()) / 2 + fm.getAscent());
	}
}
