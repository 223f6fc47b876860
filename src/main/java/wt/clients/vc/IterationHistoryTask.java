package wt.clients.vc;

import java.applet.Applet;
import java.awt.Container;
import java.awt.Frame;

import wt.vc.Iterated;

public class IterationHistoryTask {

	private final Applet applet;
	private final Frame parentFrame;
	private final Iterated item;

	public IterationHistoryTask(Applet applet, Frame parentFrame, Iterated item) {
		this.applet = applet;
		this.parentFrame = parentFrame;
		this.item = item;
	}

	static Frame frameOf(Applet applet, Frame parentFrame) {
		if (parentFrame != null || applet == null)
			return parentFrame;
		Container container = applet.getParent();
		while (container != null && !(container instanceof Frame))
			container = container.getParent();
		return (Frame) container;
	}

	public IterationHistoryDialog iterationHistory() {
		Frame frame = frameOf(applet, parentFrame);
		IterationHistoryDialog dialog = new IterationHistoryDialog(frame, false);
		dialog.setParentApplet(applet);
		dialog.setParentFrame(frame);
		dialog.setReviseItem(item);
		dialog.setVisible(true);
		return dialog;
	}
}
