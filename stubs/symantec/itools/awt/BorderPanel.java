package symantec.itools.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;
import java.beans.PropertyVetoException;

/**
 * Replaces the BorderPanel of the Symantec Visual Cafe runtime (symantec.itools.awt): a panel framed by a bevelled
 * border that may carry a label, with padding outside and inside the frame.
 */
public class BorderPanel extends Panel {

	public static final int BEVEL_LOWERED = 0;
	public static final int BEVEL_RAISED = 1;
	public static final int BEVEL_LINE = 2;
	public static final int BEVEL_NONE = 3;
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTERED = 1;
	public static final int ALIGN_RIGHT = 2;

	private String label;
	private Color labelColor = Color.black;
	private int bevelStyle = BEVEL_LOWERED;
	private int alignStyle = ALIGN_LEFT;
	private int padTop = 2, padLeft = 2, padBottom = 2, padRight = 2;
	private int iPadTop = 2, iPadSides = 2, iPadBottom = 2;

	public BorderPanel() {
		super(null);
	}

	public BorderPanel(String label, int bevelStyle, int alignStyle) {
		this();
		this.label = label;
		this.bevelStyle = bevelStyle;
		this.alignStyle = alignStyle;
	}

	public void setLabel(String label) throws PropertyVetoException {
		this.label = label;
		invalidate();
		repaint();
	}

	public String getLabel() {
		return label;
	}

	public void setLabelColor(Color color) throws PropertyVetoException {
		labelColor = color;
		repaint();
	}

	public void setBevelStyle(int style) throws PropertyVetoException {
		bevelStyle = style;
		repaint();
	}

	public void setAlignStyle(int style) throws PropertyVetoException {
		alignStyle = style;
		repaint();
	}

	public void setPaddingTop(int pad) throws PropertyVetoException {
		padTop = pad;
		invalidate();
	}

	public void setPaddingLeft(int pad) throws PropertyVetoException {
		padLeft = pad;
		invalidate();
	}

	public void setPaddingBottom(int pad) throws PropertyVetoException {
		padBottom = pad;
		invalidate();
	}

	public void setPaddingRight(int pad) throws PropertyVetoException {
		padRight = pad;
		invalidate();
	}

	public void setIPadTop(int pad) throws PropertyVetoException {
		iPadTop = pad;
		invalidate();
	}

	public void setIPadSides(int pad) throws PropertyVetoException {
		iPadSides = pad;
		invalidate();
	}

	public void setIPadBottom(int pad) throws PropertyVetoException {
		iPadBottom = pad;
		invalidate();
	}

	private int labelHeight() {
		if (label == null || label.isEmpty() || getFont() == null)
			return 0;
		return getFontMetrics(getFont()).getHeight();
	}

	@Override
	public Insets getInsets() {
		int top = Math.max(2, labelHeight());
		return new Insets(padTop + top + iPadTop, padLeft + 2 + iPadSides, padBottom + 2 + iPadBottom,
				padRight + 2 + iPadSides);
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = getLayout() == null ? getSize() : super.getPreferredSize();
		return new Dimension(Math.max(d.width, 20), Math.max(d.height, 20));
	}

	@Override
	public void paint(Graphics g) {
		Dimension d = getSize();
		int lh = labelHeight();
		int top = padTop + lh / 2;
		int w = d.width - padLeft - padRight - 1;
		int h = d.height - top - padBottom - 1;
		Color bg = getBackground() == null ? Color.lightGray : getBackground();
		if (bevelStyle == BEVEL_LINE) {
			g.setColor(Color.black);
			g.drawRect(padLeft, top, w, h);
		}
		else if (bevelStyle != BEVEL_NONE) {
			g.setColor(bg.darker());
			g.drawRect(padLeft, top, w, h);
			g.setColor(bg.brighter());
			g.drawRect(padLeft + 1, top + 1, w, h);
			if (bevelStyle == BEVEL_RAISED) {
				g.setColor(bg.darker());
				g.drawRect(padLeft + 1, top + 1, w, h);
			}
		}
		if (lh > 0) {
			FontMetrics fm = g.getFontMetrics();
			int lw = fm.stringWidth(label) + 6;
			int x = padLeft + 8;
			if (alignStyle == ALIGN_CENTERED)
				x = (d.width - lw) / 2;
			else if (alignStyle == ALIGN_RIGHT)
				x = d.width - padRight - lw - 8;
			g.setColor(bg);
			g.fillRect(x, padTop, lw, lh);
			g.setColor(labelColor);
			g.drawString(label, x + 3, padTop + fm.getAscent());
		}
		super.paint(g);
	}
}
