package wt.clients.replication.unit;

import java.awt.Component;
import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;

import symantec.itools.beans.PropertyChangeSupport;

import wt.util.WTContext;

/**
 * Subclass of the NumericSpinner bean that holds a double value and
 * accepts decimal input.
 *
 */
public class	Spinner 	extends symantec.itools.awt.util.spinner.NumericSpinner {

	/**
	 * Keys on the entry field are routed through this listener; addNotify attaches it again each
	 * time the peer is created.
	 */
	protected SymKey aSymKey;

	// Fields for double-valued counter
	// Note that the value needs to be cached separately from current inherited
	// value because of rounding
	protected double d_currentDoubleValue;
	/**
	 * Tracks whether the field already holds a decimal separator, so only one is accepted; reset
	 * after a backspace removes it.
	 */
	protected boolean d_containsDecimalPoint;
	protected char d_decimalCharacter;

	// Set once the component has been added to a container
	protected boolean d_isVisible = false;

	/**
	 * No-arg constructor for Spinner
	 */
	public Spinner() {
		aSymKey = new SymKey();
		d_currentDoubleValue = 0;
		d_containsDecimalPoint = false;
		// Uses the context locale's separator, so key filtering matches what the user types (for
		// example ',' rather than '.').
		d_decimalCharacter = new DecimalFormatSymbols(WTContext.getContext().getLocale()).getDecimalSeparator();

		try
		{
			setEditable(true);
		}
		catch (java.beans.PropertyVetoException e)
		{
			System.out.println("setEditable() error in Spinner constructor! " + e);
		}
	}

	/**
	 * override addNotify() method to re-establish the key listener on the text entry field
	 */
	public void addNotify() {
		// Set before super.addNotify so caret updates made during setup see the component as
		// shown.
		d_isVisible = true;
		super.addNotify();
		// Called after super.addNotify so the text field child exists to receive the listener.
		TextField tf = getTextField();
		if (tf != null)
			tf.removeKeyListener(aSymKey);
		addKeyListener(aSymKey);
	}


	/**
	 * Gets currentDoubleValue property (double) value
	 * @see	#setCurrentDoubleValue
	 */
	public double getCurrentDoubleValue() {
		return d_currentDoubleValue;
	}

	/**
	 * Gets currentText property (java.lang.String) value
	 */
	public String getCurrentText() {
		// Formats the cached double; a trailing decimal separator typed by the user is kept so a
		// half-entered number such as "3." is not cut back to "3".
		String tempString = new String(UsageItem.getDecimalFormat().format(d_currentDoubleValue));
		if ((getEntryFieldText().length() > 0) && (new String(getEntryFieldText().substring(getEntryFieldText().length()-1)).equals(String.valueOf(d_decimalCharacter))))
			tempString += d_decimalCharacter;
		return tempString;
	}

	/**
	 * Locate and return the text field in the scroller...
	 */
	protected TextField getTextField() {
		// Returns null when no TextField child exists yet; callers only use it once d_isVisible is
		// set.
		TextField textField = null;
		Component[] components;
		components = getComponents();
		for( int i = 0; i < components.length; i++ ) {
			if( components[i] instanceof TextField ) {
				textField = (TextField)components[i];
				break;
			}
		}
		return textField;
	}

	/**
	 * Sets currentDoubleValue property (double) value
	 * @see	#getCurrentDoubleValue
	 */
	public void setCurrentDoubleValue(double newValue)
		throws java.beans.PropertyVetoException {
		// Make sure value is distinct...
		if (d_currentDoubleValue != newValue) {
			// Equal values return without a veto or event, so a repeated value never fires a
			// change.
			Double oldValue = new Double(d_currentDoubleValue);
			Double nV = new Double(newValue);
			// Check boundaries...
			if (nV > max) {
				// Bounds are inclusive: a value equal to max or min is accepted.
				throw new java.beans.PropertyVetoException
					("Entered value is greater than MAX (" + max + ")",
					new java.beans.PropertyChangeEvent(this, "CurrentDoubleValue", oldValue, nV));
			}
			if (nV < min) {
				throw new java.beans.PropertyVetoException
					("Entered value is less than MIN (" + min + ")",
					new java.beans.PropertyChangeEvent(this, "CurrentDoubleValue", oldValue, nV));
			}

			// Assign values...
			d_currentDoubleValue = newValue;
			// The text is refreshed from the double first; the inherited int is then truncated
			// toward zero, for example 2.7 gives 2 and -2.7 gives -2.
			updateText(false);

			// Assign inherited "current" int value...
			current = (int)newValue;
			// Update Increment & Decrement buttons...
			updateButtonStatus();
			// Fire a change event so that everybody knows...
			changes.firePropertyChange("increment", oldValue, nV);
			// Keep the caret at the end of the text
			TextField tf = getTextField();
			// The caret is only moved once the component has been added, since the text field may
			// not be ready before that.
			if (d_isVisible)
				tf.setCaretPosition(getEntryFieldText().length());
		}
	}

	/**
	 * Replace addKeyListener supressed by NumericSpinner
	 */
	public void addKeyListener(java.awt.event.KeyListener l) {
		// NumericSpinner does not pass key listeners on, so they are attached straight to the
		// inner text field; with no text field the listener is dropped.
		TextField textField = null;
		Component[] components;
		components = getComponents();
		for( int i = 0; i < components.length; i++ ) {
			if( components[i] instanceof TextField ) {
				textField = (TextField)components[i];
				break;
			}
		}
		if (textField != null)
			textField.addKeyListener(l);
	}

	/**
	 * Scroll up one unit
	 */
	protected void scrollUp() {
		try {
			// Past max, wrapping jumps to min; otherwise the value is clamped to max.
			setCurrentDoubleValue(d_currentDoubleValue + increment);
		}
		catch(java.beans.PropertyVetoException pve) {
			if( wrappable ) {
				try {
					setCurrentDoubleValue(min);
				}
				catch( java.beans.PropertyVetoException x ) {
					x.printStackTrace();
				}
			}
			else {
				try {
					setCurrentDoubleValue(max);
				}
				catch( java.beans.PropertyVetoException x ) {
					x.printStackTrace();
				}
			}
		}
		// Refreshes the text even when both attempts were vetoed and the value is unchanged.
		updateText(false);
	}

	/**
	 * Scroll down one unit
	 */
	protected void scrollDown() {
		try {
			// Below min, wrapping jumps to max; otherwise the value is clamped to min.
			setCurrentDoubleValue(d_currentDoubleValue - increment);
		}
		catch(java.beans.PropertyVetoException pve) {
			if( wrappable ) {
				try {
					setCurrentDoubleValue(max);
				}
				catch( java.beans.PropertyVetoException x ) {
					x.printStackTrace();
				}
			}
			else {
				try {
					setCurrentDoubleValue(min);
				}
				catch( java.beans.PropertyVetoException x ) {
					x.printStackTrace();
				}
			}
		}
		updateText(false);
	}

/**
 * Listen for events
 */
class SymKey extends java.awt.event.KeyAdapter {
	public void keyReleased(java.awt.event.KeyEvent event) {
		event.getSource();
		qtyListSpinner_keyReleased(event);
	}

	public void keyPressed(java.awt.event.KeyEvent event) {
		event.getSource();
		qtyListSpinner_keyPressed(event);
	}
}

/**
 * Only allow numeric and decimal point characters
 */
void qtyListSpinner_keyPressed(java.awt.event.KeyEvent event) {
	// Filters on key codes for digits and editing keys, but on the typed character for the
	// separator, since the separator depends on the locale.
	int anInt = event.getKeyCode();
	char aChar = event.getKeyChar();

	/*
	 * if key is not 0-9 (main or numeric keypad) nor End nor decimal point nor backspace nor tab, consume it
	 */
	if  (
			((anInt < KeyEvent.VK_0) || (anInt > KeyEvent.VK_9) || !Character.isDigit(aChar)) &&
			// Numeric keypad keys
			((anInt < KeyEvent.VK_NUMPAD0) || (anInt > KeyEvent.VK_NUMPAD9)) &&
			(anInt != KeyEvent.VK_END) &&
			(aChar != d_decimalCharacter) &&
			(anInt != KeyEvent.VK_BACK_SPACE) &&
			// So that tab works
			(anInt != KeyEvent.VK_TAB))
	{
		// Consuming the key stops the text field from inserting it.
		event.consume();
	}

	// If char = decimal point, disallow it if there's already one in the number...
	if (aChar == d_decimalCharacter) {
		// The flag is set when the key is pressed, before the text changes; keyReleased clears it
		// if a backspace removed the separator.
		if (d_containsDecimalPoint)
			// Decimal point is already present - ignore it!
			event.consume();
		else
		 	// Decimal point is not present - it will be allowed, so flag it...
			d_containsDecimalPoint = true;
	}
}

/**
 * Parse the entered text into the double value, restoring the field if it is rejected
 */
void qtyListSpinner_keyReleased(java.awt.event.KeyEvent event) {
	// If we're looking at a backspace, which might have annihilated the decimal point, re-set the flag
	if (event.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
		if ((getEntryFieldText().indexOf(d_decimalCharacter) == -1))
			d_containsDecimalPoint = false;
	}

	// Force parse to Double, which should be OK at this point...
	try {
		// Skip parsing when the field is empty
		if (getEntryFieldText().length() > 0)
			setCurrentDoubleValue((UsageItem.getDecimalFormat().parse(getEntryFieldText())).doubleValue());
	}

	// Exception == reset entry field
	catch (java.beans.PropertyVetoException pve) {
		// A rejected or unparsable entry puts back the text of the last accepted value.
		RestoreField(pve);
	}
	catch (ParseException pe) {
		RestoreField(pe);
	}
}

private void RestoreField (Exception e) {
	updateText(false);
	TextField tf = getTextField();
	// Keep the caret at the end of the text
	if (d_isVisible)
		tf.setCaretPosition(getEntryFieldText().length());
}


	/**
	 * Adds a PropertyChangeListener
	 * @see	java.beans.PropertyChangeEvent
	 */
	public synchronized void addPropertyChangeListener(java.beans.PropertyChangeListener listener)
	{
		changes.addPropertyChangeListener(listener);
	}
	/**
	 * Removes a PropertyChangeListener
	 * @see	java.beans.PropertyChangeEvent
	 */
	public synchronized void removePropertyChangeListener(java.beans.PropertyChangeListener listener)
	{
		changes.removePropertyChangeListener(listener);
	}
/**
 * Listeners added here are told of every accepted change under the name "increment".
 */
protected PropertyChangeSupport changes = new PropertyChangeSupport(this);



}
