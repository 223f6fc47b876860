package symantec.itools.awt.shape;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.beans.PropertyVetoException;

/**
 * Replaces the HorizontalLine of the Symantec Visual Cafe runtime (symantec.itools.awt.shape): a separator line
 * drawn across the component's width, lowered, raised or flat.
 */
public class HorizontalLine extends Component {

	public static final int BEVEL_LOWERED = 0;
	public static final int BEVEL_RAISED = 1;
	public static final int BEVEL_LINE = 2;
	public static final int BEVEL_NONE = 3;

	private int bevelStyle = BEVEL_LOWERED;

	public void setBevelStyle(int style) throws PropertyVetoException {
		bevelStyle = style;
		repaint();
	}

	public int getBevelStyle() {
		return bevelStyle;
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(10, 2);
	}

	@Override
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	@Override
	public void paint(Graphics g) {
		int w = getSize().width;
		int y = (getSize().height - 2) / 2;
		Color bg = getBackground() == null ? Color.lightGray : getBackground();
		switch (bevelStyle) {
		case BEVEL_NONE:
			return;
		case BEVEL_LINE:
			g.setColor(getForeground() == null ? Color.black : getForeground());
			g.drawLine(0, y, w - 1, y);
			return;
		default:
			Color dark = bg.darker();
			Color light = bg.brighter();
			g.setColor(bevelStyle == BEVEL_RAISED ? light : dark);
			g.drawLine(0, y, w - 1, y);
			g.setColor(bevelStyle == BEVEL_RAISED ? dark : light);
			g.drawLine(0, y + 1, w - 1, y + 1);
		}
	}
}
