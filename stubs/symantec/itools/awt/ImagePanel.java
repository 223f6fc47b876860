package symantec.itools.awt;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Toolkit;
import java.beans.PropertyVetoException;
import java.net.URL;

/**
 * Replaces the ImagePanel of the Symantec Visual Cafe runtime (symantec.itools.awt): a panel that paints the image
 * found at a URL behind its components, stretched to its size.
 */
public class ImagePanel extends Panel {

	private URL imageURL;
	private Image image;

	public void setImageURL(URL url) throws PropertyVetoException {
		imageURL = url;
		image = url == null ? null : Toolkit.getDefaultToolkit().getImage(url);
		repaint();
	}

	public void paint(Graphics g) {
		if (image != null)
			g.drawImage(image, 0, 0, getSize().width, getSize().height, this);
		super.paint(g);
	}
}
