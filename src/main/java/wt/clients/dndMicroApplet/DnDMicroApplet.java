package wt.clients.dndMicroApplet;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.net.MalformedURLException;
import java.net.URL;

import wt.clients.util.WTJSObject;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public class DnDMicroApplet extends Applet {

	DragListener dragListener;
	private Image dragImage;

	public void init() {
		try {
			String imageName = getParameter("dragImage");
			dragImage = imageName == null ? null : getImage(new URL(getCodeBase(), imageName));
			String url = getParameter("url");
			URL urlDragSource = url == null ? null : new URL(getDocumentBase(), url);
			String hasStringDataFunc = getParameter("hasStringDataFunc");
			dragListener = new DragListener(this, dragImage, urlDragSource, getParameter("fileName"), getParameter("string"),
					"true".equalsIgnoreCase(getParameter("downloadOnDrag")), hasStringDataFunc, getParameter("getStringDataFunc"),
					getParameter("id"));
		}
		catch (MalformedURLException e) {
			throw new WTRuntimeException(e);
		}
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY, dragListener);
	}

	public void paint(Graphics g) {
		if (dragImage != null)
			g.drawImage(dragImage, 0, 0, getSize().width, getSize().height, this);
	}

	Object callJavaScriptFunction(String function, String[] args, boolean ignoreResult) {
		try {
			if (ignoreResult) {
				WTJSObject.callWithoutReturnValue(this, function, args);
				return null;
			}
			return WTJSObject.getWindow(this).call(function, args);
		}
		catch (WTException e) {
			throw new WTRuntimeException(e);
		}
	}
}
