package wt.enterprise;

import java.io.Serializable;
import java.sql.Timestamp;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import wt.conflict.InfoElement;
import wt.conflict.MesgCategory;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/**
 * The PruneErrorElement is used to encapsulate information about an error that
 * occured while performing pruning.
 *
 * @see PruneErrorException
 *
 */
public class PruneErrorElement extends InfoElement implements Serializable {

    private static Log log = LogFactory.getLog(PruneErrorElement.class);

    /**
     * Creates an error element from a localized message and the affected objects.
     */
    public PruneErrorElement(WTMessage message, WTCollection objectCollection) {
        // Chaining to this() fixes the ERROR category and the time stamp before the message and
        // objects are set.
        this();
        initialize(message, null, objectCollection);
    }

    /**
     * Creates an error element from a localized message.
     */
    public PruneErrorElement(WTMessage message) {
        this();
        initialize(message, null, null);
    }

    /**
     * Creates an error element from a plain message string and the affected objects.
     */
    public PruneErrorElement(String msgString, WTCollection objectCollection) {
        this();
        initialize(null, msgString, objectCollection);
    }

    /**
     * Creates an error element from a plain message string.
     */
    public PruneErrorElement(String msgString) {
        this();
        initialize(null, msgString, null);
    }

    /**
     * Sets the error category and the current time.
     */
    private PruneErrorElement() {
        try {
            // Goes through super because this class's own setCategory always throws.
            super.setCategory(MesgCategory.ERROR);
            this.setConflictTime(new Timestamp(System.currentTimeMillis()));
        } catch (WTPropertyVetoException e) {
            // this shouldn't happen
            log.debug("Application is ignoring this Exception", e);
        }
    }

    /**
     * Exactly one of message and msgString is non-null for each public constructor.
     */
    private void initialize(WTMessage message, String msgString, WTCollection objectCollection) {
        try {
            if (message != null) {
                this.setMessage(message);
            }
            if (msgString != null) {
                this.setMsgString(msgString);
            }
            // A null collection is stored as the shared empty collection, so readers never see a
            // null collection from these constructors.
            if (objectCollection != null) {
                this.setObjectCollection(objectCollection);
            } else {
                setObjectCollection(CollectionsHelper.EMPTY_COLLECTION);
            }
        } catch (WTPropertyVetoException e) {
            // this shouldn't happen
            log.debug("Application is ignoring this Exception", e);
        }
    }

    @Override
    public String toString() {
        return "ErrorElements:" + super.toString();
    }

    /**
     * The category of an error element is always MesgCategory.ERROR and cannot be changed.
     *
     * @param category
     *            ignored
     * @exception UnsupportedOperationException
     *                is always thrown
     */
    @Override
    public void setCategory(MesgCategory category) throws WTPropertyVetoException {
        // Keeps every instance in the ERROR category that the private constructor sets.
        throw new UnsupportedOperationException("set setCategory is unsupported for PruneErrorElement");
    }
}
