package wt.events.summary;

import java.io.Serializable;
import java.util.ArrayList;

import wt.fc.collections.WTHashSet;
import wt.notify.Notifiable;
import wt.util.WTException;

/**
 * SummaryEvent for object exports.
 */
public class ExportSummaryEvent extends StandardSummaryEvent implements
		Serializable {
	private static final String RESOURCE = "wt.events.summary.summaryResource";

	/** the CLASS name */
	private static final String CLASSNAME = ExportSummaryEvent.class.getName();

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
	 * Constructs a new ExportSummaryEvent.
	 * 
	 * @param event
	 */
	public ExportSummaryEvent(String event) {
		super(event);
	}

	/**
	 * Returns the Summary Event that tracks export as important events.
	 * 
	 * @exception WTException
	 */
	public static ExportSummaryEvent getSummaryEvent() throws WTException {
		return (ExportSummaryEvent) StandardSummaryEvent
				.getSummaryEvent(ExportSummaryEvent.class);
	}

	/**
	 * Adds an object to be exported to the contributor queue.
	 * 
	 * @param object
	 * @exception WTException
	 */
	public void contribute(Notifiable object) throws WTException {
		// The false argument is passed to the parent for every exported object; what it controls
		// is decided by StandardSummaryEvent.
		super.contribute(object, false);
	}
}
