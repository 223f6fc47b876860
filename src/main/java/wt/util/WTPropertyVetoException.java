package wt.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * All message state lives in the wrapped WTException, and this class forwards to it. The
 * superclass message is null in all but the first constructor.
 */
public class WTPropertyVetoException
    extends java.beans.PropertyVetoException
    implements wt.util.LocalizableMessage {

	static final private String versionID="$Header: /Windchill/current/wt/util/WTPropertyVetoException.java 7     12/11/98 11:23a dev $";
	private wt.util.WTException wte;

	public WTPropertyVetoException(String msg,
			java.beans.PropertyChangeEvent evt) {
		super(msg, evt);
		// For the plain-text constructor the message is held by both the superclass and the
		// wrapped WTException.
		wte = new wt.util.WTException(msg);
	}

public WTPropertyVetoException(String resourceBundleName,
                 String messageKey,
                 Object[] messageInserts,
                 java.beans.PropertyChangeEvent evt) {
      super(null, evt);
      wte = new wt.util.WTException(resourceBundleName, messageKey, messageInserts);
}

	public WTPropertyVetoException(Throwable nestedThrowable, String msg, java.beans.PropertyChangeEvent evt) {
		super(null, evt);
		wte = new wt.util.WTException(nestedThrowable, msg);
	}

public WTPropertyVetoException(Throwable nestedThrowable,
					String resourceBundleName,
                    		String messageKey,
                    		Object[] messageInserts,
                    		java.beans.PropertyChangeEvent evt) {
      super(null, evt);
      wte = new wt.util.WTException(nestedThrowable, resourceBundleName, messageKey, messageInserts);
}

/**
 * Gets the localized message.
 *
 * @return String
 */
public String getLocalizedMessage() {
    return wte.getLocalizedMessage();
}

/**
 * Gets the localized message for the given locale.
 *
 * @param locale
 * @return String
 */
public String getLocalizedMessage(Locale locale) {
   return wte.getLocalizedMessage(locale);
}

/**
 * Gets the localized message for the given locale.
 *
 * @param locale The locale to use
 * @param includeNested If true, include a description of any nested exceptions.
 *
 * @return The localized message.
 */
public String getLocalizedMessage(Locale locale, boolean includeNested) {
    return (wte.getLocalizedMessage(locale, includeNested));
}

/**
 * Gets the localized message.
 *
 * @param includeNested
 * @return String
 */
public String getLocalizedMessage(boolean includeNested) {
    return (wte.getLocalizedMessage(includeNested));
}

/**
 * Returns the message of the wrapped exception.
 *
 * @return The message of the wrapped exception.
 */
public String getMessage() {
    // Overridden because the superclass message is null for most constructors.
    return(wte.getMessage());
}

/**
 * Returns the nested throwable if one was provided when this exception was constructed.
 *
 * @return A java.lang.Throwable object that caused this exception to be thrown.
 */
public Throwable getNestedThrowable() {
    return(wte.getNestedThrowable());
}

/**
 * Prints the stack trace of this exception and the nested exception (if any) to the standard error.
 *
 * @see #printStackTrace(PrintStream)
 * @see #printStackTrace(PrintWriter)
 */
public void printStackTrace() {
      printStackTrace(System.err);
}

/**
 * Prints the stack trace of this exception and the nested exception (if any) to the specified print
 * stream.
 *
 * @param ps The stream on which to dump the information.
 *
 */
public void printStackTrace(PrintStream ps) {
    // If no nested throwable, just print self
    Throwable nested = getNestedThrowable();
    if (nested == null) {
        // Without a nested throwable, the standard trace of this exception alone is printed.
        super.printStackTrace(ps);
    } else {
        // prevent other writers from corrupting the printed stack trace
        synchronized (ps) {
            // if there's a nested throwable, print both exceptions
            String message = this.toString(false);
            // toString(false) leaves the nested exception out of the header, since its own stack
            // trace follows.
            ps.println(message +
                           WTException.getNestedExceptionString(message));
            ps.print('\t');
            nested.printStackTrace(ps);
        }
    }
}

/**
 * Prints the stack trace of this exception and the nested exception (if any) to the specified print
 * writer.
 *
 * @param pw The stream on which to dump the information.
 *
 * @see #printStackTrace()
 * @see #printStackTrace(PrintStream)
 */
public void printStackTrace(PrintWriter pw) {
    Throwable nested = getNestedThrowable();
    if (nested == null) {
        super.printStackTrace(pw);
    } else {
        // prevent other writers from corrupting the printed stack trace
        synchronized (pw) {
            // if there's a nested throwable, print both exceptions
            String message = this.toString(false);
            pw.println(message + WTException.getNestedExceptionString(message));
            pw.print('\t');
            nested.printStackTrace(pw);
        }
    }
}


/**
 * Gets a String representation of this exception: the fully qualified class name and the
 * property name, followed by the localized message and, if present, the nested exception.
 *
 * @return A String representation of the exception.
 *
 */
public String toString() {
    return(toString(true));
}

private String toString(boolean displayNested) {

    // Requires a non-null PropertyChangeEvent.
    String retval = this.getClass().getName() + ": " + this.getPropertyChangeEvent().getPropertyName();

    // The localized message is taken without nested text. The nested part is appended below only
    // when displayNested is true.
    String mH = this.getLocalizedMessage(false);
    if ((mH!=null) && (mH.length()!=0)) retval += "\n\t"+mH;

    if (!displayNested) return retval;

    // Catch a stack overflow
    try {
        // A VirtualMachineError while describing the nested chain, such as a stack overflow on a
        // deep chain, leaves the nested part off rather than failing toString.
        Throwable nested = getNestedThrowable();
        if(nested != null) {
            retval+= WTException.getNestedExceptionString(retval)+WTException.TOSTRING_LINE_SEPARATOR+nested.toString();
        }
    } catch (VirtualMachineError vme) {
    }
    return retval;
}
}
