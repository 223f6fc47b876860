/*
 * A numeric spinner that holds its value as a long, keeps the inherited int current in step with
 * it, and filters keystrokes so that only digits, backspace and tab reach its text field. Keys
 * typed into the inner TextField go through SymKey. keyPressed consumes other keys, and
 * keyReleased parses the text and passes it to setCurrentLongValue. That method checks the value
 * against min and max and throws PropertyVetoException when it is out of range, after which
 * restoreField puts the old value back. Listeners added here are kept in the private _changes
 * support.
 */
package wt.clients.scheduler;

import java.awt.Component;
import java.awt.TextField;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;

import symantec.itools.awt.util.spinner.NumericSpinner;
import symantec.itools.beans.PropertyChangeSupport;

public class LongSpinner extends NumericSpinner  {

	/**
	 * The single listener instance, kept so that addNotify can remove and re-add this same object
	 * rather than stack copies.
	 */
	public SymKey aSymKey;
	/**
	 * Set in addNotify; caret moves are attempted only after that has run.
	 */
	protected boolean _isVisible = false;
	/**
	 * Starts at 1 to match setCurrent(1) in the constructor; setCurrentLongValue returns early
	 * when the value is equal, so no event fires for an unchanged value.
	 */
	protected long _longValue=1;
	protected PropertyChangeSupport _changes = new PropertyChangeSupport(this);

	public LongSpinner()
	{
		// Vetoes from the setup setters are swallowed; only the setEditable failure is reported.
		try {
			setWrappable(true);
		} catch (PropertyVetoException e) {
		} // end try-catch
		try {
			this.setCurrent(1);
		} catch (PropertyVetoException e) {
		} // end try-catch
		try {
			this.setMax(1000);
		} catch (PropertyVetoException e) {
		} // end try-catch
		try {
			this.setEditable(true);
		} catch (PropertyVetoException e) {
			System.out.println("setEditable() error in LongSpinner ctor!");
		} // end try-catch
		setSize(61, 20);
		// Bind key listener to the textfield in spinner
		SymKey aSymKey = new SymKey();
		this.aSymKey = aSymKey;
		// The overridden addKeyListener attaches to the inner TextField only if it exists yet,
		// which is why addNotify attaches the listener again.
		addKeyListener(aSymKey);
	}
	@Override
	public void addNotify() {
		_isVisible=true;
		super.addNotify();
		//This is to add the keylistener once again when the swing dialog/dockable etc is get hidden and shown.
		TextField tf = getTextField();
		// Removing first keeps the listener from being registered twice when the component is
		// added again after being hidden.
		if(tf != null)
			tf.removeKeyListener(aSymKey);
		this.addKeyListener(aSymKey);
	}
	public long getCurrentLongValue()
	{
		return _longValue;
	}
	public String getCurrentText()
	{
		return getEntryFieldText();
	}
	protected TextField getTextField()
	{
		TextField _tf = null;
		Component[] cmps = getComponents();
		for(int i = 0;i<cmps.length;i++)
        {
			if(cmps[i] instanceof TextField)
			{
				_tf = (TextField) cmps[i];
				break;
			}
        }//end for
		return _tf;
	}
	/**
	 * Example with min 0 and max 1000: 1001 throws a veto whose event carries old and new Long
	 * values, which restoreField reads back; 500 is stored, shown, mirrored into current, and
	 * fires a change event.
	 */
	public void setCurrentLongValue(long v) throws PropertyVetoException
	{
		if(v == _longValue)
			return;
    	Long oldv = new Long(_longValue);
    	Long newv = new Long(v);
		if(newv > max)
			throw new PropertyVetoException("Entered value is greater than MAX("+max+")",
				new PropertyChangeEvent(this, "CurrentLongValue", oldv, newv));
		if(newv < min)
			throw new PropertyVetoException("Entered value is less than MIN("+min+")" ,
				new PropertyChangeEvent(this, "CurrentLongValue", oldv, newv));
		_longValue = v;
		getTextField().setText(newv.toString());
		updateText(false);
		// current mirrors the long so that the inherited button-status logic sees the same value.
		current=(int)_longValue;
		updateButtonStatus ();
		// Listeners receive the property name "increment", not "CurrentLongValue".
		_changes.firePropertyChange("increment", oldv, newv);
		TextField _tf = getTextField();
		//set caret placement at the end of the text
		if(_isVisible)
			_tf.setCaretPosition(getEntryFieldText().length());
	}
    @Override
    public void addKeyListener(KeyListener anKeyListener)
    {
         TextField tf = getTextField();
         if(tf != null)
        	 tf.addKeyListener(anKeyListener);
    }

	/**
	 * Example with max 1000, value 1000 and increment 1: 1001 is vetoed, so the value goes to min
	 * when wrappable and stays at max otherwise.
	 */
	public void scrollUp()
	{
		// called whenever the state is incremented.
		// We would like to call the setCurrentLongValue(_longValue+increment)
		try
		{
			setCurrentLongValue(_longValue+increment);
		}catch(PropertyVetoException ex)
		{
			if(wrappable)
			{
				try
				{
					setCurrentLongValue(min);
				}catch(PropertyVetoException ex1)
				{
					ex1.printStackTrace();
				} // end try-catch
            } // end if
            else
            {
           		try
           		{
           			setCurrentLongValue(max);
           		}catch(PropertyVetoException ex1)
           		{
           			ex1.printStackTrace();
           		} // end try-catch
            } // end else
		}
		updateText(false);
	}

	/**
	 * Example with min 0, value 0 and increment 1: -1 is vetoed, so the value goes to max when
	 * wrappable and stays at min otherwise.
	 */
	public void scrollDown()
	{
		// called whenever the state is decremented.
		// We would like to call the setCurrentLongValue(_longValue-increment)
		try
		{
			setCurrentLongValue(_longValue-increment);
		}catch(PropertyVetoException ex)
		{
			if(wrappable)
			{
				try
				{
					setCurrentLongValue(max);
				}catch(PropertyVetoException ex1)
				{
					ex1.printStackTrace();
			   	} // end try-catch
			} // end if
			else                
			{
				try
				{
					setCurrentLongValue(min);
				}catch(PropertyVetoException ex1)
				{
					ex1.printStackTrace();
				} // end try-catch
			} // end else
		}
		updateText(false);
	}
	class SymKey extends KeyAdapter
	{
		@Override
		public void keyReleased(KeyEvent event)
		{
			LongSpinner.this.LongSpinner_keyReleased(event);
		}
		@Override
		public void keyPressed(KeyEvent event)
		{
			LongSpinner.this.LongSpinner_keyPressed(event);
		}
	}

	void LongSpinner_keyPressed(KeyEvent event)
	{
		if(isBadKey(event.getKeyCode()))
		{
			event.consume();
		}
	}
	/**
	 * Anything outside VK_0 to VK_9, backspace and tab counts as bad, so a minus sign or arrow key
	 * never reaches the field.
	 */
	private boolean isBadKey(int aKeycode)
	{
		if((aKeycode<KeyEvent.VK_0 ||aKeycode>KeyEvent.VK_9) &&
		(aKeycode!=KeyEvent.VK_BACK_SPACE) && (aKeycode!=KeyEvent.VK_TAB))
			return true;
		else
			return false;
	}
	void LongSpinner_keyReleased(KeyEvent event)
	{
		event.getKeyCode();
		try
		{
			// An empty field is skipped, so clearing the text leaves the stored value as it was;
			// text too long for a long raises NumberFormatException.
			if(getEntryFieldText().length()>0)
				setCurrentLongValue(Long.parseLong(getEntryFieldText()));
		}catch(NumberFormatException e)
		{
			restoreField(e);
		}catch (PropertyVetoException e)
		{
			restoreField(e);
		}
	}
	/**
	 * Only a veto rewrites the field with the old value; after a parse failure the typed text
	 * stays and only the display refresh and caret move happen.
	 */
	private void restoreField(Exception aException)
	{
		if(aException instanceof PropertyVetoException)
        {
           	Long oldv =(Long) ((PropertyVetoException)aException).getPropertyChangeEvent().getOldValue();
           	getTextField().setText(oldv.toString());
    	}//end if
        updateText(false);
        TextField _tf = getTextField();
        if(_isVisible)
        	_tf.setCaretPosition(getEntryFieldText().length());
	}
    @Override
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener) {
    	_changes.addPropertyChangeListener(listener);
    }
    @Override
    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
    	_changes.removePropertyChangeListener(listener);
	}
}
