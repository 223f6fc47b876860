/*
 * A numeric spinner that holds its own int value and keeps the inherited `current` field, the
 * arrow-button state and the entry text in step with it. Values arrive from the scroll buttons,
 * where scrollUp and scrollDown step by `increment` and wrap or clamp when a step is vetoed, or
 * from typing. For typed input, a key listener drops non-digit keys on press and parses the
 * locale-formatted text on release. Every change passes through setCurrentIntegerValue, which
 * checks the range, refreshes the display and notifies property listeners. Caret placement waits
 * until addNotify has run.
 */
package wt.clients.prodmgmt;

import java.awt.Component;
import java.awt.TextField;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.text.NumberFormat;
import java.text.ParseException;

import symantec.itools.awt.util.spinner.NumericSpinner;
import symantec.itools.beans.PropertyChangeSupport;

import wt.util.WTContext;

public class IntegerSpinner extends NumericSpinner
{
        /**
         * One shared instance is kept so that addNotify can remove the same listener it later
         * re-adds.
         */
        protected SymKey aSymKey;
        /**
         * The value the spinner reports; it starts at 0 and is copied into the inherited `current`
         * field on every accepted change.
         */
        protected int d_currentIntegerValue;
        /**
         * Becomes true in addNotify; until then, value changes and field restores skip moving the
         * caret.
         */
        protected boolean d_isVisible = false;

        public IntegerSpinner()
        {
                super();
                aSymKey = new SymKey();
                d_currentIntegerValue = 0;

                try
                {
                        // A veto here is only printed, so the spinner is still built.
                        setEditable( true );
                }
                catch ( java.beans.PropertyVetoException propertyvetoexception )
                {
                        System.out.println( "setEditable() error in IntegerSpinner constructor! " + propertyvetoexception );
                }
        }

        public void addNotify()
        {
                d_isVisible = true;
                super.addNotify();
                TextField _entryField = getTextField();
                // Removing first and then re-adding keeps repeated addNotify calls from
                // registering the key filter twice on the text field.
                if ( _entryField != null )
                        _entryField.removeKeyListener(aSymKey);
                addKeyListener(aSymKey);
        }

        public int getCurrentIntegerValue()
        {
                return d_currentIntegerValue;
        }

        public String getCurrentText()
        {
                // Formats with the context locale. For example, 12345 under a US locale gives
                // "12,345", which is the same form the release handler parses back.
                NumberFormat _numberFormat = NumberFormat.getInstance( WTContext.getContext().getLocale() );
                String _tempString = _numberFormat.format( (long) d_currentIntegerValue );
                return _tempString;
        }

        protected TextField getTextField()
        {
                TextField _entryField = null;

                // Returns the first TextField child, or null if the spinner has none.
                Component _components[] = getComponents();
                for ( int _i = 0; _i < _components.length; _i++ )
                        if( _components[_i] instanceof TextField )
                        {
                                _entryField = (TextField) _components[_i];
                                break;
                        }

                return _entryField;
        }

        public void setCurrentIntegerValue( int value ) throws PropertyVetoException
        {
                // Setting the current value again does nothing: no range check, no text update and
                // no event.
                if( d_currentIntegerValue != value )
                {
                        Integer _currentIntegerValue = new Integer(d_currentIntegerValue);
                        Integer _newIntegerValue = new Integer(value);

                        // Both bounds are inclusive. For example, with max 10, a value of 11 is
                        // vetoed and nothing is changed, while 10 is accepted.
                        if((_newIntegerValue).intValue() > this.max)
                                throw new PropertyVetoException( "Entered value is greater than MAX (" + this.max + ")",
                                        new PropertyChangeEvent( this, "CurrentIntegerValue", _currentIntegerValue, _newIntegerValue ) );

                        if (_newIntegerValue.intValue() < this.min)
                                throw new PropertyVetoException( "Entered value is less than MIN (" + this.min + ")",
                                        new PropertyChangeEvent( this, "CurrentIntegerValue", _currentIntegerValue, _newIntegerValue ) );

                        // The order matters: the stored value is set first so that updateText, the
                        // `current` copy and the button state all read the new number before
                        // listeners are told.
                        d_currentIntegerValue =  value;
                        updateText( false );
                        current = d_currentIntegerValue;
                        updateButtonStatus();
                        // Listeners receive the old and new Integer under the property name
                        // "increment", not the "CurrentIntegerValue" name used in veto events.
                        changes.firePropertyChange( "increment", _currentIntegerValue, _newIntegerValue );
                        TextField _entryField = getTextField();
                        if( d_isVisible )
                                _entryField.setCaretPosition( getEntryFieldText().length() );
                }
        }

        /**
         * If no TextField child exists, the listener is dropped and nothing is registered.
         */
        public void addKeyListener( KeyListener l )
        {
                TextField _entryField = null;
                Component _components[] = getComponents();

/* BEGIN RATIONALE ------------------------------------------------------------------------------------------
The listener is added to the spinner's TextField, which is located with the getComponents() method.
------------------------------------------------------------------------------------------ END RATIONALE */
                for (int _i = 0; _i < _components.length; _i++)
                        if (_components[_i] instanceof TextField)
                        {
                                _entryField = (TextField)_components[_i];
                                break;
                        }

                if(_entryField != null)
                        _entryField.addKeyListener(l);
        }

/* BEGIN RATIONALE ----------------------------------------------------------------------------------------------
The following methods override the NumericSpinner's scrollUp() and scrollDown(). They move the value by the
increment; when the new value is vetoed they wrap or clamp to min/max depending on the 'wrappable' flag.
---------------------------------------------------------------------------------------------- END RATIONALE */

        protected void scrollUp()
        {
            try
            {
               // For example, with min 0, max 10, increment 3 and a value of 9, the step to 12 is
               // vetoed. A wrappable spinner then goes to 0, and any other spinner goes to 10.
               setCurrentIntegerValue( d_currentIntegerValue + increment );
            }
            catch( PropertyVetoException vetoexception )
            {
                if( wrappable ){

                        // Wrap around to the minimum
                        try{
                                setCurrentIntegerValue(min);
                                } catch (PropertyVetoException e1) {e1.printStackTrace();}
                }else{
                        // Clamp to the maximum
                        try{
                                setCurrentIntegerValue(max);
                                } catch (PropertyVetoException e1) {e1.printStackTrace();}
                }

            }
            // Runs whichever branch was taken, so the text always shows the stored value
            // afterwards.
            updateText( false );
        }

        protected void scrollDown()
        {
            try
            {
                // For example, with min 0, max 10, increment 3 and a value of 1, the step to -2 is
                // vetoed. A wrappable spinner then goes to 10, and any other spinner goes to 0.
                setCurrentIntegerValue( d_currentIntegerValue - increment );
            }
            catch( PropertyVetoException _propertyvetoexception )
            {
                if( wrappable ){

                        // Wrap around to the maximum
                        try{
                                setCurrentIntegerValue(max);
                                } catch (PropertyVetoException e1) {e1.printStackTrace();}

                }else{

                        // Clamp to the minimum
                        try{
                                setCurrentIntegerValue(min);
                                } catch (PropertyVetoException e1) {e1.printStackTrace();}
                }

            }
            updateText( false );
        }

/* BEGIN RATIONALE ------------------------------------------------------------------------------------------
 A simple KeyListener so that the only keys accepted in the IntegerSpinner's TextField are digits,
 numeric keypad digits, End, Backspace and Tab. The text is parsed into the value on keyReleased().
------------------------------------------------------------------------------------------ END RATIONALE */

        class SymKey extends java.awt.event.KeyAdapter {
                public void keyReleased(java.awt.event.KeyEvent event)
                {
                        event.getSource();
                        qtyListSpinner_keyReleased(event);
                }

                public void keyPressed(java.awt.event.KeyEvent event)
                {
                        event.getSource();
                        qtyListSpinner_keyPressed(event);
                }
        }

        void qtyListSpinner_keyPressed(java.awt.event.KeyEvent event)
        {
            int code = event.getKeyCode();

            // Allowed keys are a top-row digit whose character is a digit, a numpad digit, End,
            // Backspace and Tab. Any other key is consumed, so a minus sign, Delete, the arrow
            // keys and grouping separators never reach the field.
            if( ((code < KeyEvent.VK_0) || (code > KeyEvent.VK_9) || !Character.isDigit(event.getKeyChar()))    // not a digit?
                && ( !((code >= KeyEvent.VK_NUMPAD0) && (code <= KeyEvent.VK_NUMPAD9))) // not a special numpad digit
                && !(code == KeyEvent.VK_END) // not End
                && ! (code == KeyEvent.VK_BACK_SPACE) // not a backspace
                && ! (code == KeyEvent.VK_TAB)
                ) {
                    event.consume();
                    return;
            }
        }

    void qtyListSpinner_keyReleased(java.awt.event.KeyEvent event)
    {
        // Parse and veto failures are handled by restoring the field
        try{
            // An empty field is skipped, so clearing the text leaves the stored value unchanged
            // and does not restore the text.
            if(getEntryFieldText().length() > 0) {// Checks for an empty field
                NumberFormat numberFormat = NumberFormat.getInstance( WTContext.getContext().getLocale() );
                // NumberFormat parses the longest valid prefix and intValue truncates any
                // fraction. For example, "12,345" under a US locale gives 12345.
                int i = numberFormat.parse(getEntryFieldText()).intValue(); // may get ParseException
                // An out-of-range number is vetoed here and sent to RestoreField. A number equal
                // to the current value changes nothing.
                setCurrentIntegerValue( i );    // may get VetoException
                }
        }catch ( ParseException e ){ RestoreField(e);
        }catch( PropertyVetoException e){ RestoreField(e); }
   }

        private void RestoreField(Exception e){
        // Restore the field text to the internal value
        updateText(false);
        // After the text is rewritten from the stored value, the caret is moved to its end, but
        // only once addNotify has run.
        TextField _entryField = getTextField();
        if( d_isVisible )
            _entryField.setCaretPosition( getEntryFieldText().length() );
        System.out.println( "PropertyVetoException in IntegerSpinner::qtyListSpinner_keyReleased()" );
        e.printStackTrace();

        }

    protected PropertyChangeSupport changes;

    {
        // The instance initializer runs after super() and before the constructor body, so
        // `changes` already exists when setCurrentIntegerValue can first fire an event.
        changes = new PropertyChangeSupport( this );
    }
    /**
     * Listeners registered here are the ones notified by the "increment" events fired in
     * setCurrentIntegerValue.
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener listener)
    {
        changes.addPropertyChangeListener(listener);
    }
    public synchronized void removePropertyChangeListener(PropertyChangeListener listener)
    {
        changes.removePropertyChangeListener(listener);
    }

}
