package symantec.itools.awt;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.List;

/**
 * Replaces the WrappingLabel of the Symantec Visual Cafe runtime (symantec.itools.awt): a label whose text is broken
 * into lines at word boundaries to fit the component's width.
 */
public class WrappingLabel extends Canvas {

	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_CENTERED = 1;
	public static final int ALIGN_RIGHT = 2;

	private String text = "";
	private int alignment = ALIGN_LEFT;

	public WrappingLabel() {
	}

	public WrappingLabel(String text) {
		this.text = text == null ? "" : text;
	}

	public WrappingLabel(String text, int alignment) {
		this(text);
		this.alignment = alignment;
	}

	public void setText(String text) throws PropertyVetoException {
		this.text = text == null ? "" : text;
		invalidate();
		repaint();
	}

	public String getText() {
		return text;
	}

	public void setAlignStyle(int alignment) throws PropertyVetoException {
		this.alignment = alignment;
		repaint();
	}

	public int getAlignStyle() {
		return alignment;
	}

	private List<String> lines(FontMetrics fm, int width) {
		List<String> out = new ArrayList<>();
		for (String para : text.split("\n", -1)) {
			StringBuilder line = new StringBuilder();
			for (String word : para.split(" ")) {
				String next = line.length() == 0 ? word : line + " " + word;
				if (line.length() > 0 && width > 0 && fm.stringWidth(next) > width) {
					out.add(line.toString());
					line = new StringBuilder(word);
				}
				else {
					line = new StringBuilder(next);
				}
			}
			out.add(line.toString());
		}
		return out;
	}

	@Override
	public Dimension getPreferredSize() {
		if (getFont() == null)
			return new Dimension(100, 20);
		FontMetrics fm = getFontMetrics(getFont());
		int width = getSize().width > 0 ? getSize().width : Math.max(100, fm.stringWidth(text));
		return new Dimension(width, Math.max(fm.getHeight(), lines(fm, width).size() * fm.getHeight()));
	}

	@Override
	public void paint(Graphics g) {
		FontMetrics fm = g.getFontMetrics();
		int width = getSize().width;
		int y = fm.getAscent();
		for (String line : lines(fm, width)) {
			int x = 0;
			if (alignment == ALIGN_CENTERED)
				x = (width - fm.stringWidth(line)) / 2;
			else if (alignment == ALIGN_RIGHT)
				x = width - fm.stringWidth(line);
			g.drawString(line, x, y);
			y += fm.getHeight();
		}
	}
}
