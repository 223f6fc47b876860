package symantec.itools.awt;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Label;
import java.beans.PropertyVetoException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Replaces the StatusBar of the Symantec Visual Cafe runtime (symantec.itools.awt): a framed one-line status text
 * with a stack of earlier texts (push/pop) and clear.
 */
public class StatusBar extends BorderPanel {

	private final Label text = new Label();
	private final Deque<String> stack = new ArrayDeque<>();

	public StatusBar() {
		setLayout(new BorderLayout());
		add(text, BorderLayout.CENTER);
	}

	public void setStatusText(String s) throws PropertyVetoException {
		show(s);
	}

	private void show(String s) {
		text.setText(s == null ? "" : s);
	}

	public String getStatusText() {
		return text.getText();
	}

	public void clear() {
		show("");
	}

	public void push(String s) {
		stack.push(getStatusText());
		show(s);
	}

	public void pop() {
		show(stack.isEmpty() ? "" : stack.pop());
	}

	@Override
	public void setFont(Font f) {
		super.setFont(f);
		text.setFont(f);
	}
}
