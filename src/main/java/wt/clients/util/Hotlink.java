package wt.clients.util;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class Hotlink extends Label {

	private ActionListener actionListener;

	public Hotlink() {
		setForeground(Color.blue);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				ActionListener listener = actionListener;
				if (listener != null)
					listener.actionPerformed(new ActionEvent(Hotlink.this, ActionEvent.ACTION_PERFORMED, getText()));
			}
		});
	}

	public void setLabel(String label) {
		setText(label);
	}

	public synchronized void addActionListener(ActionListener listener) {
		actionListener = AWTEventMulticaster.add(actionListener, listener);
	}
}
