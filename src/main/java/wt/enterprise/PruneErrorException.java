package wt.enterprise;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import wt.util.LocalizableMessage;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

/**
 * PruneErrorException carries the PruneErrorElements of errors that occurred during pruning.
 */
public class PruneErrorException extends WTException implements Serializable {

    private static final long serialVersionUID = 8949398563353218560L;

    private final List<PruneErrorElement> errorElements;

    /**
     * This constructor creates a Throwable containing each of the PruneErrorElements in the specified collection.
     *
     * @param errorElements A non-null collection of PruneErrorElements
     */
    public PruneErrorException(Collection<PruneErrorElement> errorElements) {
        super();
        // Copied into a new list, so later changes to the caller's collection do not affect this
        // exception.
        this.errorElements = new ArrayList<PruneErrorElement>(errorElements);
    }

    /**
     * This constructor creates a Throwable containing each of the PruneErrorElements in the specified array.
     *
     * @param errorElements A non-null array of PruneErrorElements
     */
    public PruneErrorException(PruneErrorElement[] errorElements) {
        super();
        this.errorElements = new ArrayList<PruneErrorElement>(errorElements.length);
        this.errorElements.addAll(Arrays.asList(errorElements));
    }

    /**
     * This constructor processes the Throwable based on its type. If impl is not a WTException or a WTPropertyVetoException, a
     * new PruneErrorElement will be created with the impl.toString() string as the diagnostics String.
     *
     * @param impl - A Throwable
     */
    public PruneErrorException(Throwable impl) {
        super(impl);

        this.errorElements = new ArrayList<PruneErrorElement>();

        // WTException and WTPropertyVetoException carry their own messages through the cause, so
        // only other throwables get an element built from toString().
        if (!(impl instanceof WTException) && !(impl instanceof WTPropertyVetoException)) {
            this.errorElements.add(new PruneErrorElement(impl.toString()));
        }
    }

    /**
     * This constructor creates a PruneErrorElement encapsulating the given diagnostics string.
     *
     * @param diagnostics A diagnostics String
     */
    public PruneErrorException(String diagnostics) {
        super();
        this.errorElements = new ArrayList<PruneErrorElement>(1);
        this.errorElements.add(new PruneErrorElement(diagnostics));
    }

    /**
     * This method returns the array of PruneErrorElement's.
     *
     * @return array of PruneErrorElement's
     */
    public PruneErrorElement[] getErrorElements() {
        // Returns a new array each call. Changing the array does not change this exception's
        // elements.
        return errorElements.toArray(new PruneErrorElement[0]);
    }

    /**
     * This method allows you to add PruneErrorElement's to the PruneErrorException.
     *
     * @param errorElement PruneErrorElement to add.
     */
    public void addErrorElement(PruneErrorElement errorElement) {
        this.errorElements.add(errorElement);
    }

    /**
     * Returns the localized Error messages. Since errors can only be PruneErrorElements, The list of messages contained within
     * each Error in the ErrorElement will be returned with each message separated by a line separator.
     *
     * @return String the list of localized Error messages contained in this WTException
     */
    @Override
    public String getAdditionalMessages() {
        return getAdditionalMessages(null);
    }

    @Override
    public String getAdditionalMessages(Locale locale) {

        // Falls back to the context locale. If that lookup fails, locale stays null and is passed
        // on as null.
        if (locale == null) {
            try {
                locale = WTContext.getContext().getLocale();
            } catch (Throwable t) {
            }

        }

        String retval = null;

        if (errorElements != null) {
            // The capacity is only a guess of about 100 characters per element, for example 300
            // for three elements.
            StringBuffer buf = new StringBuffer(errorElements.size() * 100);
            int i = 0;
            for (PruneErrorElement errorElement : errorElements) {
                // A separator is written between elements even when an element has no message, so
                // such an element leaves an empty line.
                if (i > 0) {
                    buf.append(LINE_SEPARATOR);
                }
                LocalizableMessage more = errorElement.getMessage();
                if (more != null) {
                    buf.append(more.getLocalizedMessage(locale));
                }
                i++;
            }
            // The superclass messages come after the element messages, separated from them only
            // when at least one element was seen.
            String sup = super.getAdditionalMessages(locale);
            if (sup != null) {
                if (i > 0) {
                    buf.append(LINE_SEPARATOR);
                }
                buf.append(sup);
            }
            retval = buf.toString();
        } else {
            retval = super.getAdditionalMessages(locale);
        }

        return retval;
    }

}
