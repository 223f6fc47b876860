package wt.clients.beans.query;

import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyVetoException;
import java.util.Vector;

import symantec.itools.awt.BorderPanel;

import wt.clients.util.WTMultiList;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;

/**
 * List of WTObject details whose first column is a WTCell carrying the object and its icon.
 * Selection changes are re-issued to this class's own listeners as one ItemEvent per affected
 * detail.
 */
public class WTList extends WTMultiList implements ItemListener {
	// Static variables..
	private final static String versionID = "$Header: /Windchill/current/wt/clients/beans/query/WTList.java 21    9/04/98 2:53p Kim $";

	// Instance variables..
	private final String defaultHeadings[] = new String[] { "Attr A", "Attr B",
			"Attr C", "Attr D" };
	private BorderPanel myPanel = null; // border panel containing list
	private WTSchema mySchema = null;

	// listener for ItemEvents
	private Vector myListener = new Vector();

	/**
	 * Details selected at the last selection event. itemStateChanged diffs against this by
	 * reference to find which details changed.
	 */
	private WTObject[] myNewObj = new WTObject[0];
	private WTObject[] myLastObj = new WTObject[0];

	/**
	 * Constructor
	 */
	public WTList() {
		this((String) null);
	}

	/**
	 * Constructor
	 */
	public WTList(String label) {
		super(10, true);
		// Uses super because addItemListener is overridden here to store outside listeners in
		// myListener. Only this instance is registered with the base list.
		super.addItemListener(this);

		myPanel = new BorderPanel(label, 1, 1);

		myPanel.add(this);

		try {
			// set up default headings
			setHeadings(defaultHeadings);
			setHeadingFont(WT.getNormalFont());
		} catch (PropertyVetoException ex) {
			ex.printStackTrace();
		}
	}

	/* Return title */
	public String getTitle() {
		return myPanel.getLabel();
	}

	/**
	 * Method sets the title of the query list.
	 */
	public void setTitle(String title) {
		try {
			myPanel.setLabel(title);
			myPanel.setLabelColor(Color.green);
		} catch (PropertyVetoException ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * This method sets the schema and resets the list layout based on the
	 * heading labels derived from the schema.
	 */
	@Override
	public void setSchema(WTSchema aSchema) {
		mySchema = aSchema;
		int totalAttrs = 0;
		int k = 0;
		try {
			// Explicit headings take precedence. The attribute-per-group layout is used only when
			// the schema defines no headings.
			int t = mySchema.totalHeadings();

			if (t == 0) {
				try {
					for (int i = 0; i < mySchema.totalGroups(); i++) {
						totalAttrs += mySchema.totalAttributes(i);
					} // end for..

					if (totalAttrs == 0) {
						setNumberOfCols(defaultHeadings.length);
						setHeadings(defaultHeadings);
					} else {
						// Columns are numbered across groups in order. With groups of 2 and 3
						// attributes, the five columns are 0-1 for group 0 and 2-4 for group 1.
						setNumberOfCols(totalAttrs);
						for (int i = 0; i < mySchema.totalGroups(); i++) {
							for (int j = 0; j < mySchema.totalAttributes(i); j++) {
								setHeading(mySchema.getAttributeName(i, j), k);
								k++;
							} // end for..
						} // end for..
					} // end if..
				} catch (PropertyVetoException ex) {
					ex.printStackTrace();
				}
			} else {

				setNumberOfCols(t);

				for (int i = 0; i < t; i++) {
					setHeading(mySchema.getHeadingName(i), i);

				} // end for..
			} // end if..
		} catch (PropertyVetoException ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * Method adds row with a column for each attribute of the current schema
	 * set.
	 */
	public WTObject addDetail(WTObject subj) {
		if (isDuplicateDetail(subj)) {
			return null;
		} // end if..

		// Add a row to the Table
		updateRow(totalDetails(), subj);

		return subj;
	}

	private void updateRow(int row, WTObject subj) {
		// Must take the same branch as setSchema, so the cells written line up with the headings
		// set there.
		int k = mySchema.totalHeadings();
		int prop = 0;

		if (k == 0) {
			prop = 0;
			for (int j = 0; j < mySchema.totalGroups(); j++) {
				for (int i = 0; i < mySchema.totalAttributes(j); i++) {
					// Only the first column gets a WTCell holding subj. getDetail reads column 0
					// to recover the object, so that column must stay a WTCell.
					if (prop == 0) { // First attr

						addCellImpl(row, prop, new WTCell(this, mySchema
								.getAttributeValue(j, i, subj),
								WT.getStandardIcon(this, subj), subj));
					} else {
						// Remaining attributes
						addTextCell(row, prop, mySchema.getAttributeValue(j, i,
								subj));
					}

					prop++;
				} // end for..
			} // end for..
		} else {
			// add image to WTCell
			addCellImpl(row, 0, new WTCell(this, mySchema.getAttributeValue(0,
					subj), WT.getStandardIcon(this, subj), subj));

			// Starts at 1 because column 0 was filled above with the WTCell.
			for (int j = 1; j < k; j++) {
				// Remaining attributes
				addTextCell(row, j, mySchema.getAttributeValue(j, subj));
			}
		} // end if..
	}

	/*
	 * Method verifies existence of object provided within current list and
	 * updates the associated information on screen. If the object does not
	 * exist then this call has no effect.
	 */
	public void updateDetail(WTObject subj) {
		int row = getDetailRow(subj);
		if (row < 0) {
			return;
		} // end if..
		updateRow(row, subj);
	}

	/* Method deletes all details on current screen */
	public void clearDetails() {
		clear();
	}

	/* Method returns the row containing detail equivalent to subj, or -1 */
	public int getDetailRow(WTObject subj) {
		int total = totalDetails();
		int row = -1;
		for (int i = 0; i < total; i++) {
			// Matches by persistence equivalence, not by reference, so another instance of the
			// same persisted object counts as a duplicate.
			if (PersistenceHelper.isEquivalent(subj, getDetail(i))) {
				row = i;
				break;
			} // end if..
		} // end for..
		return row;
	} // end method..

	/*
	 * Method verifies whether object passed to method is unique within current
	 * list or not. Returns true if subj already exists on screen.
	 */
	public boolean isDuplicateDetail(WTObject subj) {
		// search through current list for persistence id match
		// with subj

		if (getDetailRow(subj) >= 0) {
			return true;
		}

		return false;
	}

	/* Method returns detail object at row position specified by row */
	public WTObject getDetail(int row) {
		try {
			// A cast failure or a bad row is caught below and printed, and the method returns
			// null.
			WTCell cell = (WTCell) cells.elementAt(row, 0);
			if (cell == null) {
				return null;
			} else {
				return cell.getDetail();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	} // end object getDetail..

	/* Returns the detail object associated to user current highlighted row */
	public WTObject getSelectedDetail() {
		int row = getSelectedRow();
		if (row == -1) {
			return null;
		}
		return getDetail(row);
	}

	/* Returns a list of all currently selected details */
	public WTObject[] getSelectedDetails() {
		int[] rows = getSelectedRows();
		WTObject[] details = new WTObject[rows.length];

		for (int i = 0; i < rows.length; i++) {
			details[i] = getDetail(rows[i]);
		}

		return details;
	}

	/* Method returns count of all details displayed in list */
	public int totalDetails() {
		return getNumberOfRows();
	}

	/* Add listener to class */
	@Override
	public synchronized void addItemListener(ItemListener listener) {
		myListener.addElement(listener);
	}

	/* Remove listener from class */
	@Override
	public synchronized void removeItemListener(ItemListener listener) {
		myListener.removeElement(listener);
	}

	public synchronized void processEvent(ItemEvent evt) {
		for (int i = 0; i < myListener.size(); i++) {
			((ItemListener) myListener.elementAt(i)).itemStateChanged(evt);
		} // end for..
	}

	/*
	 * Forwards selection changes to the registered listeners, one event per
	 * detail that became selected or deselected.
	 */
	@Override
	public void itemStateChanged(ItemEvent evt) {
		// Both arrays are compared by reference. This works because getDetail returns the objects
		// stored in the cells.
		myNewObj = getSelectedDetails();
		boolean unique = true;

		if (evt.getStateChange() == ItemEvent.SELECTED) {
			for (int i = 0; i < myNewObj.length; i++) {
				unique = true;
				for (int j = 0; j < myLastObj.length; j++) {
					// On selection, only details that were not selected at the last event produce
					// an event, with the detail as the item.
					if (myNewObj[i] == myLastObj[j]) {
						unique = false;
					}
				}

				if (unique == true) {
					processEvent(new ItemEvent(this, evt.getID(), myNewObj[i],
							evt.getStateChange()));
				}
			} // end for..
		} else {
			// Details that were selected before and are not selected now are reported as deselected.
			// When the count did not change, the details that replaced them are kept back for the
			// select event.
			Vector kept = new Vector();
			for (int i = 0; i < myLastObj.length; i++) {
				unique = true;
				for (int j = 0; j < myNewObj.length; j++) {
					if (myLastObj[i] == myNewObj[j]) {
						unique = false;
					}
				}

				if (unique == true) {
					processEvent(new ItemEvent(this, evt.getID(),
							myLastObj[i], evt.getStateChange()));
				} else {
					kept.addElement(myLastObj[i]);
				}
			} // end for..
			if (myLastObj.length == myNewObj.length) {
				myNewObj = new WTObject[kept.size()];
				kept.copyInto(myNewObj);
			} // end if..
		} // end if..

		// Saved for the next diff. It must be updated after the events are sent, or the comparison
		// above would see no change.
		myLastObj = myNewObj;
	}
}
