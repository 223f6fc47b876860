package symantec.itools.multimedia;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.URL;

/**
 * Replaces the ImageViewer of the Symantec Visual Cafe runtime (symantec.itools.multimedia): a component that loads
 * an image from a URL and draws it.
 */
public class ImageViewer extends Canvas {

	private Image image;

	public ImageViewer(URL url) {
		image = getToolkit().getImage(url);
		MediaTracker tracker = new MediaTracker(this);
		tracker.addImage(image, 0);
		try {
			tracker.waitForID(0);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public Dimension getPreferredSize() {
		int w = image.getWidth(this);
		int h = image.getHeight(this);
		return new Dimension(Math.max(w, 0), Math.max(h, 0));
	}

	@Override
	public void paint(Graphics g) {
		g.drawImage(image, 0, 0, this);
	}
}
