/*
 * ConstraintException that gathers several ConstraintExceptions into one. All constructors pass
 * straight to the superclass. Sub-exceptions are added with addConstraintException, and the
 * localized message joins each sub-exception's localized message, each one followed by
 * LINE_SEPARATOR.
 */
package wt.epm.util;

import com.ptc.core.meta.container.common.ConstraintException;
import com.ptc.windchill.annotations.FrozenSerializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import wt.util.WTContext;

/**
  * 约束异常
  */
@FrozenSerializable
public class EPMMultiConstraintException extends ConstraintException implements Serializable {


    private static final long serialVersionUID = 2975139295669920802L;
    
    private static final String RESOURCE    = "wt.epm.util.EPMResource";
    private static final String CLASSNAME   = EPMMultiConstraintException.class.getName();

    /**
     * Stays null until the first addConstraintException; getAllConstraintExceptions then returns
     * null, and once the list exists it returns the list itself.
     */
    private List subExceptions;

    public EPMMultiConstraintException() {
        super();
    }

    public EPMMultiConstraintException(String s) {
        super(s);
    }

    public EPMMultiConstraintException(String s, String s1, Object aobj[]) {
        super(s, s1, aobj);
    }

    public EPMMultiConstraintException(Throwable throwable) {
        super(throwable);
    }

    public EPMMultiConstraintException(Throwable throwable, String s) {
        super(throwable, s);
    }

    public EPMMultiConstraintException(Throwable throwable, String s, String s1, Object aobj[]) {
        super(throwable, s, s1, aobj);
    }

    public void addConstraintException(ConstraintException constraintException) {
        // The list is created on first use with initial capacity 10.
        if (subExceptions == null) subExceptions = new ArrayList(10);
        subExceptions.add(constraintException);
    }

    public List getAllConstraintExceptions() {
        return subExceptions;
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public String getLocalizedMessage(Locale locale) {
        StringBuffer localizedBuffer = new StringBuffer(1000);
        // A null locale falls back to the locale of the current WTContext.
        if (locale == null) locale = WTContext.getContext().getLocale();
        // With no sub-exceptions the result is an empty string, even when a message was passed to
        // a constructor.
        if (subExceptions == null) return localizedBuffer.toString();
        for (Iterator i = subExceptions.iterator(); i.hasNext();) {
            ConstraintException ce = (ConstraintException) i.next();
            localizedBuffer.append(ce.getLocalizedMessage(locale));
            localizedBuffer.append(LINE_SEPARATOR);
        }
        return localizedBuffer.toString();
    }
}
