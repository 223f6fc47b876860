package wt.events.summary;

import java.io.Serializable;
import java.util.ArrayList;

import wt.fc.collections.WTHashSet;
import wt.notify.Notifiable;
import wt.util.WTException;

/**
 * SummaryEvent for object import.
 */
public class ImportSummaryEvent extends StandardSummaryEvent implements
		Serializable {

	private static final String RESOURCE = "wt.events.summary.summaryResource";

	/** the CLASS name */
	private static final String CLASSNAME = ImportSummaryEvent.class.getName();

	/** keep track of each transaction activity */
	private ArrayList transactionStack = new ArrayList();

	/** keep track of objects involved (based on oid) */
	private WTHashSet targetIDs = new WTHashSet();

	/**
	 * Gets the complete call stack during a transaction.
	 */
	public ArrayList getTransactionStack() {
		return transactionStack;
	}

	/**
	 * Sets the complete call stack during a transaction.
	 */
	public void setTransactionStack(ArrayList aList) {
		transactionStack = aList;
	}

	/**
	 * Sets the ids of the objects involved.
	 */
	public void setTargetIDs(final WTHashSet value) {
		targetIDs = value;
	}

	/**
	 * Gets the ids of the objects involved.
	 */
	public WTHashSet getTargetIDs() {
		return targetIDs;
	}

	/**
	 * Constructs a new ImportSummaryEvent.
	 * 
	 * @param event
	 */
	public ImportSummaryEvent(String event) {
		super(event);
	}

	/**
	 * Returns the Summary Event that tracks object import as important events.
	 * 
	 * @exception WTException
	 */
	public static ImportSummaryEvent getSummaryEvent() throws WTException {
		return (ImportSummaryEvent) StandardSummaryEvent
				.getSummaryEvent(ImportSummaryEvent.class);
	}

	/**
	 * Adds an object to be imported to the contributor queue.
	 * 
	 * @param object
	 * @exception WTException
	 */
	public void contribute(Notifiable object) throws WTException {
		// Same call as in ExportSummaryEvent, so imported objects are queued the same way exported
		// ones are.
		super.contribute(object, false);
	}
}
