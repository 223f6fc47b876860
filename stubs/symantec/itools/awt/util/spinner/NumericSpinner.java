package symantec.itools.awt.util.spinner;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;

import javax.swing.Timer;

/**
 * Replaces the NumericSpinner of the Symantec Visual Cafe runtime (symantec.itools.awt.util.spinner): an entry field
 * holding an integer between min and max with up and down buttons that step it by increment, wrapping at the ends
 * when wrappable; action listeners are told of each step.
 */
public class NumericSpinner extends Panel {

	protected int min = 0;
	protected int max = 10;
	protected int increment = 1;
	protected int current = 0;
	protected boolean wrappable = false;
	protected boolean notifyWhilePressed = false;

	protected TextField textFld = new TextField(4);
	protected Button upButton = new Button("+");
	protected Button downButton = new Button("-");

	private ActionListener actionListener;
	private final Timer repeat = new Timer(100, e -> step());
	private boolean stepUp;

	public NumericSpinner() {
		super(new BorderLayout());
		textFld.setEditable(false);
		add(textFld, BorderLayout.CENTER);
		Panel buttons = new Panel(new GridLayout(2, 1));
		buttons.add(upButton);
		buttons.add(downButton);
		add(buttons, BorderLayout.EAST);
		repeat.setInitialDelay(400);
		MouseAdapter press = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				stepUp = e.getSource() == upButton;
				step();
				if (notifyWhilePressed)
					repeat.start();
			}

			public void mouseReleased(MouseEvent e) {
				repeat.stop();
			}
		};
		upButton.addMouseListener(press);
		downButton.addMouseListener(press);
		updateText(true);
	}

	private void step() {
		if (stepUp && (upButton.isEnabled()))
			scrollUp();
		else if (!stepUp && downButton.isEnabled())
			scrollDown();
		else
			return;
		if (actionListener != null)
			actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Spin"));
	}

	protected void scrollUp() {
		if (current + increment <= max)
			current += increment;
		else if (wrappable)
			current = min;
		updateText(false);
	}

	protected void scrollDown() {
		if (current - increment >= min)
			current -= increment;
		else if (wrappable)
			current = max;
		updateText(false);
	}

	protected void updateText(boolean force) {
		String text = getCurrentText();
		if (force || !text.equals(textFld.getText()))
			textFld.setText(text);
		updateButtonStatus();
	}

	protected void updateButtonStatus() {
		upButton.setEnabled(wrappable || current < max);
		downButton.setEnabled(wrappable || current > min);
	}

	public String getCurrentText() {
		return Integer.toString(current);
	}

	protected String getEntryFieldText() {
		return textFld.getText();
	}

	public void setDelay(int delay) throws PropertyVetoException {
		repeat.setDelay(delay);
	}

	public void setCurrent(int value) throws PropertyVetoException {
		if (value < min || value > max)
			throw new PropertyVetoException("Value out of range " + min + ".." + max,
					new PropertyChangeEvent(this, "current", current, value));
		current = value;
		updateText(false);
	}

	public int getCurrent() {
		return current;
	}

	public void setMin(int value) throws PropertyVetoException {
		min = value;
		if (current < min)
			current = min;
		updateText(false);
	}

	public int getMin() {
		return min;
	}

	public void setMax(int value) throws PropertyVetoException {
		max = value;
		if (current > max)
			current = max;
		updateText(false);
	}

	public int getMax() {
		return max;
	}

	public void setIncrement(int value) throws PropertyVetoException {
		increment = value;
	}

	public void setWrappable(boolean value) throws PropertyVetoException {
		wrappable = value;
		updateButtonStatus();
	}

	public void setEditable(boolean value) throws PropertyVetoException {
		textFld.setEditable(value);
	}

	public boolean isEditable() {
		return textFld.isEditable();
	}

	public void setNotifyWhilePressed(boolean value) throws PropertyVetoException {
		notifyWhilePressed = value;
	}

	public synchronized void addActionListener(ActionListener l) {
		actionListener = java.awt.AWTEventMulticaster.add(actionListener, l);
	}

	public synchronized void removeActionListener(ActionListener l) {
		actionListener = java.awt.AWTEventMulticaster.remove(actionListener, l);
	}
}
