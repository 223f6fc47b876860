package wt.clients.prodmgmt;

import java.awt.Component;
import java.awt.TextField;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import symantec.itools.awt.util.spinner.NumericSpinner;

import wt.util.WTContext;

/**
 * Numeric spinner that keeps and edits a non-integer (double) value.
 */
public class Spinner extends NumericSpinner
{

    protected SymKey aSymKey;
    protected double d_currentDoubleValue; //contains un-truncated value
    protected boolean d_containsDecimalPoint;
    protected char d_decimalCharacter;
    protected boolean d_isVisible = false;


    /**
    * Constructor
    */
    public Spinner()
    {
        super();
        aSymKey = new SymKey();
        d_currentDoubleValue = 0.00;
        d_containsDecimalPoint = false;
        // The separator comes from the WTContext locale, so keys are filtered against that
        // character, and getCurrentText and the lone-separator check compare against it too.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols( (WTContext.getContext()).getLocale() );
        d_decimalCharacter = dfs.getDecimalSeparator();

        try
        {
          this.setEditable( true );
        }
        catch ( PropertyVetoException ex )
        {
            System.out.println( "setEditable() error in Spinner constructor! " + ex );
        }
    }


    public void addNotify()
    {
        d_isVisible = true;

        // The listener is added after super.addNotify() so the child TextField is present to
        // receive it.
        super.addNotify();

        TextField tF = getTextField();
        if ( tF != null )
            tF.removeKeyListener(aSymKey);
        addKeyListener(aSymKey);
    }


    public double getCurrentDoubleValue() { return d_currentDoubleValue; }

/**
* Returns display value from appropriate field of visible component
*/
    public String getCurrentText()
    {
        String curTextValue = new String( UsageItem.getDecimalFormat().format( d_currentDoubleValue ) );

        // keep a trailing decimal separator that the user has just typed
        String tmp = "";
        // Only the last character is checked, so the formatted value gains a trailing separator while
        // the user is still typing a fraction, e.g. "3." stays "3." rather than "3".
        if ( getEntryFieldText().length() > 0 )
            tmp = new String( getEntryFieldText().substring( getEntryFieldText().length()-1 ) );
        if ( tmp.equals( String.valueOf( d_decimalCharacter ) ) )
            curTextValue += d_decimalCharacter;

        return curTextValue;
    }


    /**
     * Returns the first TextField child, or null when the spinner has none.
     */
    protected TextField getTextField()
    {
        TextField tF = null;
        Component[] children = this.getComponents();
        for ( int i = 0; i< children.length; i++ )
        {
            if ( children[i] instanceof TextField )
            {
                tF = (TextField)children[i];
                break;
            }
        }
        return tF;
    }


    public void setCurrentDoubleValue( double value ) throws PropertyVetoException
    {
  	    // Returning early on an equal value also skips the property change event and caret update.
  	    if ( d_currentDoubleValue == value )
          {
              return;
          }

        Double oldC = new Double( d_currentDoubleValue );
        Double newC = new Double( value );

          // Range check runs before the field is assigned, so a vetoed value leaves
          // d_currentDoubleValue and the displayed text unchanged; callers rely on the exception
          // to fall back.
          if (newC > max)
          {
        throw new PropertyVetoException( "Entered value is greater than MAX (" +
                     max + ")",
             new PropertyChangeEvent( this,"CurrentDoubleValue", oldC, newC ) );
          }
          if (newC < min)
          {
        throw new PropertyVetoException( "Entered value is less than MIN (" +
                     min + ")",
             new PropertyChangeEvent( this,"CurrentDoubleValue", oldC, newC ) );
          }

          d_currentDoubleValue = value;

        this.updateText( false );
        // The base spinner tracks an int, so the fractional part is dropped here (2.75 gives 2);
        // d_currentDoubleValue keeps the full value.
        this.current = (int)d_currentDoubleValue;
          this.updateButtonStatus();

          // if we get here, newC must be an acceptable incremental value
          changes.firePropertyChange("increment", oldC, newC);

          // preserve state of visible textField's caret
        TextField tF = this.getTextField();
        // getTextField() may return null; the caret is only touched after addNotify has marked the
        // spinner visible.
        if( d_isVisible )
            tF.setCaretPosition(getEntryFieldText().length());
    }


    /**
     * Listeners go to the first TextField child rather than the spinner; if none exists yet the
     * listener is silently dropped.
     */
    public void addKeyListener(KeyListener l)
    {
        TextField tF = null;
	    Component[] children = this.getComponents();
	    for ( int i = 0;  i < children.length;  i++ )
	    {
            if ( children[i] instanceof TextField )
	        {
                tF = (TextField)children[i];
                break;
            }
        }
        if ( tF != null )
	    {
            tF.addKeyListener(l);
        }
    }


    protected void scrollUp()
    {
        try
	    {
            // On a veto the value jumps to min when wrappable, otherwise it is pinned at max; with
            // max 10, increment 3 and value 9, a non-wrapping spinner lands on 10.
            setCurrentDoubleValue( d_currentDoubleValue + this.increment );
            }
        catch ( PropertyVetoException e )
	    {
            if ( this.wrappable )
	        {
                try
                {
                    setCurrentDoubleValue( min );
                }
                catch ( PropertyVetoException e2 )
                {
                    e2.printStackTrace();
                }
            }
            else
	        {
                try
                {
                    setCurrentDoubleValue( max );
                }
                catch ( PropertyVetoException e2 )
                {
                    e2.printStackTrace();
                }
            }
        }
        this.updateText( false );
    }


    protected void scrollDown()
    {
        try
	    {
            // Mirror of scrollUp: a value below min wraps to max, or is pinned at min when not
            // wrappable.
            setCurrentDoubleValue( d_currentDoubleValue - this.increment );
	    }
        catch ( PropertyVetoException e )
	    {
            if ( this.wrappable )
	        {
                try
                {
                    setCurrentDoubleValue( max );
                }
                catch ( PropertyVetoException e2 )
                {
                    e2.printStackTrace();
                }
            }
            else
	        {
                try
                {
                    setCurrentDoubleValue( min );
                }
                catch ( PropertyVetoException e2 )
                {
                    e2.printStackTrace();
                }
            }
    	}
    		this.updateText( false );
    }


    class SymKey extends java.awt.event.KeyAdapter
    {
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

    /**
    * Called over-and-over while key held down
    * when this method is called, field content has not been updated yet
    */
    void qtyListSpinner_keyPressed(java.awt.event.KeyEvent event)
    {
        int keyCode = event.getKeyCode();
        char kChar  = event.getKeyChar();

        // allow use of numPad, number row, End, decimal character, BkSpc, and Tab keys only
        if ( (keyCode < KeyEvent.VK_0 || keyCode > KeyEvent.VK_9 || !Character.isDigit(kChar)) &&
             (keyCode < KeyEvent.VK_NUMPAD0 || keyCode > KeyEvent.VK_NUMPAD9) &&
             (keyCode != KeyEvent.VK_END) &&
             (kChar != d_decimalCharacter) &&
             (keyCode != KeyEvent.VK_BACK_SPACE) &&
             (keyCode != KeyEvent.VK_TAB))
        {
            event.consume();
        }


        // only allow single decimalCharacter
        if (kChar == d_decimalCharacter)
        {
            // if already contains a decimalCharacter, consume event and do not forward to txtField
            if (d_containsDecimalPoint == true)
                event.consume();
            else
                d_containsDecimalPoint = true;
        }
    }

    /**
    * Parses the edited field text into the current value
    */
    void qtyListSpinner_keyReleased(java.awt.event.KeyEvent event)
    {
        // Only backspace resets the flag, so deleting the separator another way leaves further
        // separators blocked.
        if ( (event.getKeyCode() == KeyEvent.VK_BACK_SPACE) && (getEntryFieldText().indexOf(d_decimalCharacter) == -1) )
            d_containsDecimalPoint = false;

    	try
    	{
    	    if ( getEntryFieldText().length() > 0 )
            {
                DecimalFormat df = UsageItem.getDecimalFormat();
                String entryFieldText = getEntryFieldText();
                Number tmpNum;
                // A lone separator is parsed with a leading "0" so a field holding just the separator
                // reads as zero instead of failing.
                if ( entryFieldText.equals( String.valueOf( d_decimalCharacter ) ) )
                    tmpNum = df.parse( "0" + d_decimalCharacter );
                else
                    tmpNum = df.parse( entryFieldText );

                setCurrentDoubleValue(tmpNum.doubleValue());

            }
    	}
        catch( PropertyVetoException e )
    	{
            // An out-of-range or unparsable entry is replaced by the text of the last accepted
            // value, with the caret moved to its end.
            RestoreField(e);
        }
        catch (java.text.ParseException e)
    	{
            RestoreField(e);
	    }
    }


    private void RestoreField(Exception wte)
    {
	    updateText( false );
        TextField tF = this.getTextField();
	    // preserve state of visible textField's caret
    	if ( d_isVisible )
            tF.setCaretPosition(getEntryFieldText().length());
    }


    ///////PROPERTY CHANGE SUPPORT ///////
    protected symantec.itools.beans.PropertyChangeSupport changes =
        new symantec.itools.beans.PropertyChangeSupport(this);

    public synchronized void addPropertyChangeListener(java.beans.PropertyChangeListener listener)
    {
        changes.addPropertyChangeListener(listener);
    }


    public synchronized void removePropertyChangeListener
        (java.beans.PropertyChangeListener listener)
    {
        changes.removePropertyChangeListener(listener);
    }



}
