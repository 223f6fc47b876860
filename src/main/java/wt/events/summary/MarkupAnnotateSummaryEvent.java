/*
 * Collects, for each target object, the markups or annotations contributed against it during a
 * transaction, on the single summary event instance returned by getSummaryEvent. The two-argument
 * contribute skips targets without an id and targets created in the current transaction. Otherwise
 * it passes the target to the base class and records the markup in markupOrAnnotationMap under the
 * target's id. Whether that id is already in targetIDs decides between starting a new list and
 * appending to the existing one. The one-argument and collection overloads record nothing and only
 * write a debug trace.
 */
package wt.events.summary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTObject;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.log4j.LogR;
import wt.notify.Notifiable;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.VersionControlServerHelper;

/**
 * SummaryEvent for object markup and annotation.
 */
public class MarkupAnnotateSummaryEvent extends StandardSummaryEvent implements
		Serializable {

	/** use log4j api */
	private static final Logger logger = LogR.getLogger("wt.events.summary");
	/** markups or annotations collected per target object id */
	private HashMap markupOrAnnotationMap = new HashMap();
	/** keep track of each transaction activity */
	private ArrayList transactionStack = new ArrayList();
	/** keep track of objects involved (based on oid) */
	private WTHashSet targetIDs = new WTHashSet();

	
	public HashMap getMarkupOrAnnotationMap() {
		return markupOrAnnotationMap;
	}

	public void setMarkupOrAnnotationMap(HashMap markupOrAnnotationMap) {
		this.markupOrAnnotationMap = markupOrAnnotationMap;
	}

	public ArrayList getTransactionStack() {
		return transactionStack;
	}

	public void setTransactionStack(ArrayList aList) {
		transactionStack = aList;
	}

	public WTHashSet getTargetIDs() {
		return targetIDs;
	}

	public void setTargetIDs(final WTHashSet value) {
		targetIDs = value;
	}

	/**
	 * Object constructor
	 */
	public MarkupAnnotateSummaryEvent(String event) {
		super(event);
	}

	/**
	 * Returns the Summary Event that tracks markup annotations as important
	 * events.
	 * 
	 * @exception WTException
	 */
	public static MarkupAnnotateSummaryEvent getSummaryEvent()
			throws WTException {
		return (MarkupAnnotateSummaryEvent) StandardSummaryEvent
				.getSummaryEvent(MarkupAnnotateSummaryEvent.class);
	}

	/**
	 * Adds an object to be processed to the contributor queue.
	 * 
	 * @param object the notifiable target object
	 * @param markup_or_annotation the markup or annotation
	 * @exception WTException
	 */
	public void contribute(Notifiable object, WTObject markup_or_annotation)
			throws WTException {
		// Despite its name, this is the id of the target object, not of the markup; it is the key
		// used both in targetIDs and in the map.
		ObjectIdentifier markup_or_annotation_oid = getTargetID(object);
		boolean newObject = PersistenceServerHelper
				.isPersistedInTransaction(markup_or_annotation_oid);
		if (newObject) {
			// For an iterated object, a new iteration of an older version does not count as new:
			// the result is replaced by whether its control branch was also persisted in this
			// transaction.
			if (object instanceof Iterated) {
				newObject = PersistenceServerHelper
						.isPersistedInTransaction(getTargetID(VersionControlServerHelper
								.getControlBranch((Iterated) object)));
				logger.debug("       ... notifiable object is iterated, a new object and object's control branch's object is new: "
						+ newObject);
			} else {
				logger.debug("       ... notifiable object is not iterated");
			}
		}
		WTHashSet collectedIDs = getTargetIDs();
		// Nothing is recorded when there are no collected ids, when the target has no id, or when
		// the target is new in this transaction; only the debug report runs.
		if (collectedIDs == null || markup_or_annotation_oid == null
				|| newObject) {
			printErrorDebug(this, object, collectedIDs, newObject);
		} else {
			// The membership test runs before the base contribute, so it reflects the ids gathered
			// by earlier calls.
			boolean existingObject = false;
			if (collectedIDs != null && markup_or_annotation_oid != null) {
				existingObject = collectedIDs
						.contains(markup_or_annotation_oid);
			}
			super.contribute(object, false);
			if (!existingObject) {
				WTArrayList temp = new WTArrayList();
				temp.add(markup_or_annotation);
				markupOrAnnotationMap.put(markup_or_annotation_oid, temp);
			} else {
				WTArrayList temp = (WTArrayList) (markupOrAnnotationMap
						.get(markup_or_annotation_oid));
				// Duplicates are skipped, so contributing markups A, A, B for the same
				// already-collected target leaves the list [A, B].
				if (!temp.contains(markup_or_annotation)) {
					temp.add(markup_or_annotation);
					markupOrAnnotationMap.remove(markup_or_annotation_oid);
					markupOrAnnotationMap.put(markup_or_annotation_oid, temp);
				}
			}
			logger.debug("       ...with markup_or_annotation: "
					+ markup_or_annotation);
		}
	}

	/**
	 * Not supported; this event requires additional attributes.
	 */
	public void contribute(Notifiable object) throws WTException {
		// Misuse is logged only when debug is enabled; otherwise the call does nothing at all.
		if (logger.isDebugEnabled()) {
			logger
					.debug("    *** The contribute( Notifiable object ) method signature cannot");
			logger
					.debug("        be used here because the "
							+ getClass().getSimpleName());
			logger.debug("        requires the following additional attributes:");
			logger.debug("           Attribute 1: markup_or_annotation (WTObject)");
			logger
					.debug("        Use the following stack trace to determine where the error occurred:");
			Thread.dumpStack();
		}
	}

	/**
	 * Not supported; this event has no multi-object version.
	 */
	public void contribute(WTCollection objects) throws WTException {
		// Like the single-object overload, this records nothing for any collection, empty or not.
		if (logger.isDebugEnabled()) {
			logger
					.debug("    *** The contribute( WTCollection objects ) method signature cannot");
			logger
					.debug("        be used here because the "
							+ getClass().getSimpleName());
			logger
					.debug("        does not have a multi-object version of this method.");
			logger
					.debug("        Use the following stack trace to determine where the error occurred:");
			Thread.dumpStack();
		}
	}
}
