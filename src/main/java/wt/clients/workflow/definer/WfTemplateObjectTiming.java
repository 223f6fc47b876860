/*
 * Shows and edits the timing settings of a workflow template object: the deadline and
 * process-duration times, the before-deadline and after-deadline notification thresholds, the
 * overdue actions, and which roles are notified when work is overdue. The constructor lays out the
 * AWT widgets, relabels them from the DefinerRB resource bundle, and hooks one item listener to
 * all six checkboxes. initialize copies the template's values into the widgets, splitting each
 * millisecond duration into day, hour and minute fields. save parses those fields and writes the
 * durations, event flags and role membership back to the same template. Both methods consult the
 * editor given to the constructor, and save touches role membership only after initialize has
 * filled the role list.
 */
package wt.clients.workflow.definer;

import com.symantec.itools.awt.GridBagConstraintsD;

import java.awt.Checkbox;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import symantec.itools.awt.shape.HorizontalLine;

import wt.project.Role;
import wt.team.WfRoleHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.workflow.definer.WfTemplateObject;
import wt.workflow.engine.WfEventConfiguration;
import wt.workflow.engine.WfOverdueActionType;

/**
 * A single-cell GridLayout holds panel1, and all visible controls sit in nested panels inside it;
 * the fields are package-visible, so the editor and the listener class can reach them directly.
 */
public final class WfTemplateObjectTiming
		extends Panel {

private static final String versionID = "$Header: /Windchill/current/wt/clients/workflow/definer/WtTemplateObjectTiming.java 20    12/02/98 4:29p Dev $";
    /**
     * Source of the template and of the editable flag for initialize and save; the constructor
     * sets it, and it must be non-null before either method runs.
     */
    WfTemplateObjectEditor wfTemplateObjectEditor = null;
	
	/**
	 * Reads the template and its event configuration and pushes every value into the widgets. It
	 * then adjusts editability and fills or selects the role list, and finally replays the three
	 * notification handlers so that enabled states match the checkbox states just loaded. It can
	 * be called again: the role list is filled only once, but its selection is reset item by item
	 * on each call.
	 */
	public void initialize() throws WTException {
		
		WfTemplateObject wfTemplate =
			(WfTemplateObject)wfTemplateObjectEditor.getWfTemplate();
		WfEventConfiguration eventConfiguration =
			wfTemplate.getEventConfiguration();
	
		// Populate the fields for the Deadline
		populateFields(
			wfTemplate.getDuration().getTimeToElapse(),
			dueDaysField,
			dueHoursField,
			dueMinutesField);

		// . . . the fields for the Process Duration
		populateFields(
			wfTemplate.getProcessDuration().getTimeToElapse(),
			processDueDaysField,
			processDueHoursField,
			processDueMinutesField);
	
		// . . . the fields for the Before Notification Threshold
		populateFields(
			wfTemplate.getTimeToDeadline().getTimeToElapse(),
			beforeDaysField,
			beforeHoursField,
			beforeMinutesField);
	
		// . . . the fields for the After Notification Threshold
		populateFields(
			wfTemplate.getTimePastDeadline().getTimeToElapse(),
			afterDaysField,
			afterHoursField,
			afterMinutesField);

		// Set the checkbox values for the overdue actions . . .
		completeOverdueCheckbox.setState(
			eventConfiguration.isOverdueAction(
				WfOverdueActionType.COMPLETE));
		// The three action checkboxes are set straight from the configuration, so more than one
		// may end up checked here; their one-at-a-time behaviour applies only to later user
		// clicks.
		skipOverdueCheckbox.setState(
			eventConfiguration.isOverdueAction(
				WfOverdueActionType.SKIP));
		reassignOverdueCheckbox.setState(
			eventConfiguration.isOverdueAction(
				WfOverdueActionType.REASSIGN));
	
		// . . . and the notification checkboxes.
		notifyOnOverdueCheckbox.setState(
			eventConfiguration.isOverdueAction(
				WfOverdueActionType.NOTIFY));
		// These two flags are separate booleans on the configuration, not entries in the
		// overdue-action set that the NOTIFY checkbox above uses.
		notifyBeforeOverdueCheckbox.setState(
			eventConfiguration.isNotifyOnApproachingDeadline());
		notifyAfterOverdueCheckbox.setState(
			eventConfiguration.isNotifyOnPastDeadline());	
	
		// If the model isn't editable . . .
		if (!wfTemplateObjectEditor.isEditable()) {
	
			// . . disable all the fields and . . .
			dueDaysField.setEditable(false);
			// Fields are made read-only rather than disabled, so their text stays readable in
			// view-only mode.
			dueHoursField.setEditable(false);
			dueMinutesField.setEditable(false);
	
			processDueDaysField.setEditable(false);
			processDueHoursField.setEditable(false);
			processDueMinutesField.setEditable(false);
	
			// Both notification side panels and, below, the action panel are disabled as whole
			// containers rather than control by control.
			overdueSide1Panel.setEnabled(false);
			overdueSide2Panel.setEnabled(false);
	
			beforeDaysField.setEditable(false);
			beforeHoursField.setEditable(false);
			beforeMinutesField.setEditable(false);
	
			afterDaysField.setEditable(false);
			afterHoursField.setEditable(false);
			afterMinutesField.setEditable(false);	

			// The role list and the read-only text area share the same grid cell of
			// overdueSide2Panel; in view-only mode the list is hidden and the area, emptied next,
			// receives the matching role names from the selection loop below.
			overdueRoleList.setVisible(false);
	
			overdueActionPanel.setEnabled(false);
	
			// . . . substitute a text area for the list of roles.
			overdueRoleArea.setText("");
	
		} else { overdueRoleArea.setVisible(false);	}
	
		// If the list hasn't been populated . .	
		if (overdueRoleList.getItemCount() == 0)
		{
			// . . . scan the list of roles, adding the display name
			// of each selectable role to the list.
			ArrayList roleList = WfRoleHelper.getRoleList(); Role role = null;
			// Only roles whose isSelectable is true are listed, in the iteration order of
			// getRoleList. save rebuilds the same filtered sequence and pairs it with list
			// indexes, so the two filters must stay identical.
			Iterator iterator = roleList.iterator();
			while (iterator.hasNext())
			{
				role = (Role)iterator.next();
				// Entries are display names, not role objects, so later matching in initialize is
				// done by display string.
				if (role.isSelectable())
					overdueRoleList.addItem((role.getDisplay()));
			}
		}
	
		// Then set the selection bits according to the list
		// of notification roles.
		String display = null;
		// For each list entry, the template's notification roles are scanned, and the entry is
		// selected when a role's display name equals its text.
		for (int i=0; i<overdueRoleList.getItemCount(); i++)
		{
			Role role = null;
			// The enumeration is fetched afresh for every entry because an Enumeration is used up
			// after one pass; fetching it once outside the loop would let only the first entry
			// find matches.
			Enumeration overdueNotificationRoles =
				wfTemplate.getOverdueNotificationRoles();
			// Deselecting first clears any selection left over from an earlier initialize call, so
			// an entry stays selected only if the template still lists that role.
			overdueRoleList.deselect(i);
			if (overdueNotificationRoles != null)
			{
				while (overdueNotificationRoles.hasMoreElements())
				{
					role = (Role)overdueNotificationRoles.nextElement();
					display = role.getDisplay();
					// Matching is by display string, so two roles sharing a display name would
					// both mark the same entry, and in view-only mode that name would be appended
					// twice.
					if (display.equals(overdueRoleList.getItem(i)))
					{
						// When editable, the match becomes a list selection; otherwise the name is
						// written into the text area, one name per line, in list order.
						if (wfTemplateObjectEditor.isEditable())
							overdueRoleList.select(i);
						else { overdueRoleArea.append(display+"\n"); }										
					}
				}
			}
		}	

		// If notify before overdue is unselected, disable textfields
		notifyBeforeOverdueCheckbox_ItemStateChanged(null);
		// If notify after overdue is unselected, disable textfields
		notifyAfterOverdueCheckbox_ItemStateChanged(null);
		// If notify overdue role is unselected, disable list
		notifyOnOverdueCheckbox_ItemStateChanged(null);
    }
	
	/**
	 * Runs when the panel gets its native peer; the caret moves come after super.addNotify so they
	 * act on the fields' peers.
	 */
	public void addNotify()
	{
		super.addNotify();
		
		// Hack to show beginning of text in fields rather than the end.
		dueDaysField.setCaretPosition(0);
		// Each of the twelve time fields gets the same caret reset, so a long value shows its
		// leading digits instead of its tail.
		dueHoursField.setCaretPosition(0);
		dueMinutesField.setCaretPosition(0);
		processDueDaysField.setCaretPosition(0);
		processDueHoursField.setCaretPosition(0);
		processDueMinutesField.setCaretPosition(0);
		beforeDaysField.setCaretPosition(0);
		beforeHoursField.setCaretPosition(0);
		beforeMinutesField.setCaretPosition(0);
		afterDaysField.setCaretPosition(0);		
		afterHoursField.setCaretPosition(0);
		afterMinutesField.setCaretPosition(0);
	}

	/**
	 * Splits a duration in milliseconds into whole days, hours and minutes and writes each into
	 * its field, leaving a field blank when its part is zero. For example, 93,780,000 ms gives
	 * 1563 minutes, which becomes days 1, hours 2 and minutes 3. Any seconds and milliseconds are
	 * dropped by the first integer division, so 90,000 ms shows as 1 minute, and save writes 0
	 * seconds back.
	 */
	private void populateFields(
		long millis, 
		TextField daysField,
		TextField hoursField,
		TextField minutesField)
	{

		// Convert the time in milliseconds to minutes . . .
		long minutes = millis / (60 * 1000);
		
		// . . . plus the remainder for each of days and hours
		// Get the days . . . 
		long days = minutes / (24 * 60);
		// A blank field rather than "0" keeps unused parts empty; getValue treats blank as zero,
		// so the value survives a save unchanged.
		if (days == 0) { daysField.setText(""); }
		else { daysField.setText(Long.toString(days)); }
		
		// . . . and the hours, and . . .
		minutes -= days * 24 * 60;
		// minutes now holds only the remainder below one day; in the example, 1563 - 1440 = 123,
		// giving 2 hours.
		long hours = minutes / 60;
		if (hours == 0) { hoursField.setText(""); }
		else { hoursField.setText(Long.toString(hours)); }

		// . . . the minutes.
		minutes -= hours * 60;
		// After removing 2 * 60 from 123, the 3 minutes left are shown; a total of exactly 2 hours
		// leaves this field blank.
		if (minutes == 0) { minutesField.setText(""); }
		else { minutesField.setText(Long.toString(minutes)); }
	}

	/**
	 * Writes the widget values back to the template in a fixed order: deadline, process duration,
	 * before threshold, after threshold, the action and notification flags, then the notification
	 * roles. Each group is parsed just before it is stored, so if getValue throws on a later
	 * field, the groups above it have already been written.
	 */
	void save() throws WTException {
	
		WfTemplateObject wfTemplate =
			(WfTemplateObject)wfTemplateObjectEditor.getWfTemplate();
		WfEventConfiguration eventConfiguration =
			wfTemplate.getEventConfiguration();
	
		// Get the Deadline field values . . .
		int days = getValue(dueDaysField);
		// All three parts are parsed before the duration is set, so a bad entry in this group
		// leaves this duration untouched.
		int hours = getValue(dueHoursField);
		int minutes = getValue(dueMinutesField);
	
		// . . . and set the deadline.
		wfTemplate.getDuration().setTimeToElapse(days, hours, minutes, 0);
	
		// Get the Process Duration field values . . .
		days = getValue(processDueDaysField);
		// Same parsing for the process-duration row; the seconds argument passed below is always
		// 0.
		hours = getValue(processDueHoursField);
		minutes = getValue(processDueMinutesField);
	
		// . . . and set the deadline.
		wfTemplate.getProcessDuration().setTimeToElapse(days, hours, minutes, 0);
	
		// Get the Before Notification Threshold field values . . .
		days = getValue(beforeDaysField);
		// Thresholds are saved whether or not their notification checkbox is on; disabling the
		// fields does not clear their text.
		hours = getValue(beforeHoursField);
		minutes = getValue(beforeMinutesField);
	
		// . . . and set the threshold.
		wfTemplate.getTimeToDeadline().setTimeToElapse(days, hours, minutes, 0);
	
		// Get the After Notification Threshold field values . . .
		days = getValue(afterDaysField);
		// After-deadline threshold, parsed and stored the same way as the before threshold.
		hours = getValue(afterHoursField);
		minutes = getValue(afterMinutesField);
	
		// . . . and set the threshold.
		wfTemplate.getTimePastDeadline().setTimeToElapse(days, hours, minutes, 0);
	
		// Set the checkbox values for the overdue actions . . .
		eventConfiguration.setOverdueAction(
			WfOverdueActionType.COMPLETE, completeOverdueCheckbox.getState());
		// The configuration receives whatever the checkboxes show, so several actions stay set
		// only if initialize loaded them that way and the user never clicked one.
		eventConfiguration.setOverdueAction(
			WfOverdueActionType.SKIP, skipOverdueCheckbox.getState());
		eventConfiguration.setOverdueAction(
			WfOverdueActionType.REASSIGN, reassignOverdueCheckbox.getState());
	
		// . . . and the notification checkboxes.
		eventConfiguration.setOverdueAction(
			WfOverdueActionType.NOTIFY,  notifyOnOverdueCheckbox.getState());
		// These two flags are saved independently of the NOTIFY overdue action above.
		eventConfiguration.setNotifyOnApproachingDeadline(
			notifyBeforeOverdueCheckbox.getState());
		eventConfiguration.setNotifyOnPastDeadline(
			notifyAfterOverdueCheckbox.getState());
			
		// Initialize vector of selectable roles.
		Vector selectableRoles = new Vector();
		// Rebuilds the filtered role sequence that initialize used to fill the list. Index i here
		// must name the role shown at list index i, which holds only while getRoleList returns the
		// same roles in the same order.
		ArrayList roleList = WfRoleHelper.getRoleList();
		Iterator iterator = roleList.iterator();
		Role role = null;
		while (iterator.hasNext())
		{
			role = (Role)iterator.next();
			// The same isSelectable filter as in initialize; any difference would shift indexes
			// and attach the wrong roles.
			if (role.isSelectable()) {
				selectableRoles.addElement(role);
			}
		}
	
		// If the list has been populated . . .
		if (overdueRoleList.getItemCount() > 0) {
			// . . . is the role selected in the list?
			for (int i=0; i<overdueRoleList.getItemCount(); i++)
			{
				// Every listed role is either added or removed, so the template's notification set
				// for selectable roles ends up matching the list exactly. If the list was never
				// filled, the guard above skips this and the template's roles stay as they were.
				if (overdueRoleList.isIndexSelected(i))
					wfTemplate.addOverdueNotificationRole((Role)
						selectableRoles.elementAt(i));
				else
					wfTemplate.removeOverdueNotificationRole((Role)
						selectableRoles.elementAt(i));
			}
		}
	}

	/**
	 * Parses one field as a non-negative int. Blank or whitespace-only text yields 0, and
	 * surrounding spaces are ignored, so " 12 " gives 12. Negative values such as "-3" raise a
	 * WTException built from bundle key "382". Non-numeric text such as "abc", or a number beyond
	 * int range, raises one built from key "116".
	 */
	private int getValue(TextField field) throws WTException {

		// Convert the text, if any, to an integer . . .
		int value = 0;
		// The message arguments array holds a single null element; both exceptions below share it.
		Object[] args = { null }; // no args.
		
		// The negative-value WTException is thrown inside this try but is not a
		// NumberFormatException, so it passes through the catch unchanged to the caller.
		try {

			String text = field.getText();
			// The trimmed text is used both for the emptiness test and for parsing.
			if (text.trim().length() != 0)
			{
				value = Integer.parseInt(text.trim());
				if (value < 0) throw new WTException(
					null,
					"wt.clients.workflow.definer.DefinerRB",
					"382",
					args);
			}
		}

		// . . . and complain if it's not numeric.
		catch (NumberFormatException nfe) {
			throw new WTException(
				null,
				"wt.clients.workflow.definer.DefinerRB",
				"116",
				args);
		}

		// Reached only for blank input (0) or a parsed value of 0 or more.
		return value;
	}

	/**
	 * Only save writes to the template in this class, so cancelling has nothing here to undo.
	 */
	void cancel() throws WTException 
	{
	}

/**
 * Builds the whole widget tree, then replaces the built-in label texts with strings from DefinerRB
 * for the current context's locale, and registers the shared item listener. The editor is stored
 * first because nothing here reads the template; initialize does that later.
 */
WfTemplateObjectTiming(
	WfTemplateObjectEditor wfTemplateObjectEditor) {
	this.wfTemplateObjectEditor = wfTemplateObjectEditor;
	//{{INIT_CONTROLS
	setLayout(new GridLayout(1,1,0,0));
	// The fixed sizes and setBounds calls give initial geometry; the GridLayout and GridBagLayout
	// managers recompute positions when the panel is laid out.
	setSize(784,437);
	panel1.setLayout(new GridBagLayout());
	add(panel1);
	panel1.setBounds(0,0,784,437);
	dueLabel.setText("xSet deadline to");
	dueLabel.setAlignment(Label.RIGHT);
	// Row 0 of panel1 holds the deadline row: label, three field and unit pairs, then a trailing
	// label in column 7. Row 1 repeats columns 1 to 7 for the process duration, sharing the
	// deadline label in column 0.
	panel1.add(dueLabel, new GridBagConstraintsD(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 5), 0, 0));
	dueLabel.setBounds(0,10,101,23);
	panel1.add(dueDaysField, new GridBagConstraintsD(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
	dueDaysField.setBounds(106,10,44,23);
	dueDaysLabel.setText("xdays,");
	dueDaysLabel.setAlignment(Label.CENTER);
	panel1.add(dueDaysLabel, new GridBagConstraintsD(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
	dueDaysLabel.setBounds(150,10,48,23);
	panel1.add(dueHoursField, new GridBagConstraintsD(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
	dueHoursField.setBounds(198,10,44,23);
	dueHoursLabel.setText("xhours, and");
	dueHoursLabel.setAlignment(Label.CENTER);
	panel1.add(dueHoursLabel, new GridBagConstraintsD(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
	dueHoursLabel.setBounds(242,10,78,23);
	panel1.add(dueMinutesField, new GridBagConstraintsD(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
	dueMinutesField.setBounds(320,10,44,23);
	dueMinutesLabel.setText("xminutes");
	dueMinutesLabel.setAlignment(Label.CENTER);
	panel1.add(dueMinutesLabel, new GridBagConstraintsD(6, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
	dueMinutesLabel.setBounds(364,10,64,23);
	dueFromLabel.setText("xfrom the start of the activity, or");
	panel1.add(dueFromLabel, new GridBagConstraintsD(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
	dueFromLabel.setBounds(428,10,179,23);
	panel1.add(processDueDaysField, new GridBagConstraintsD(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
	processDueDaysField.setBounds(106,38,44,23);
	processDueDaysLabel.setText("xdays,");
	processDueDaysLabel.setAlignment(Label.CENTER);
	panel1.add(processDueDaysLabel, new GridBagConstraintsD(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
	processDueDaysLabel.setBounds(150,38,48,23);
	panel1.add(processDueHoursField, new GridBagConstraintsD(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
	processDueHoursField.setBounds(198,38,44,23);
	processDueHoursLabel.setText("xhours, and");
	processDueHoursLabel.setAlignment(Label.CENTER);
	panel1.add(processDueHoursLabel, new GridBagConstraintsD(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
	processDueHoursLabel.setBounds(242,38,78,23);
	panel1.add(processDueMinutesField, new GridBagConstraintsD(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
	processDueMinutesField.setBounds(3200,38,44,23);
	processDueMinutesLabel.setText("xminutes");
	processDueMinutesLabel.setAlignment(Label.CENTER);
	panel1.add(processDueMinutesLabel, new GridBagConstraintsD(6, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
	processDueMinutesLabel.setBounds(364,38,64,23);
	processDueFromLabel.setText("xfrom the start of the parent process.");
	panel1.add(processDueFromLabel, new GridBagConstraintsD(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
	processDueFromLabel.setBounds(4288,38,213,23);
	overdueActionLabelPanel.setLayout(new GridBagLayout());
	// The section header panels span all 8 columns and take horizontal weight 1.0, so their
	// horizontal lines stretch to the panel width.
	panel1.add(overdueActionLabelPanel, new GridBagConstraintsD(0, 5, 8, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0));
	overdueActionLabelPanel.setBounds(0,66,784,23);
	overdueActionsLabel.setText("xOverdue Actions");
	overdueActionsLabel.setAlignment(Label.RIGHT);
	overdueActionLabelPanel.add(overdueActionsLabel, new GridBagConstraintsD(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	overdueActionsLabel.setBounds(0,0,108,23);
	try {
		// setBevelStyle can throw PropertyVetoException; it is swallowed, so if vetoed the line
		// keeps whatever style it already had.
		horizontalLine1.setBevelStyle(HorizontalLine.BEVEL_LOWERED);
	} catch (PropertyVetoException e) {
	}
	overdueActionLabelPanel.add(horizontalLine1, new GridBagConstraintsD(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 10), 0, 0));
	horizontalLine1.setBounds(113,10,661,2);
	overdueActionPanel.setLayout(new FlowLayout(FlowLayout.LEFT,5,5));
	// The action checkboxes flow left to right with a 35-pixel left inset; their visual order
	// (skip, complete, reassign) differs from the order used in initialize and save.
	panel1.add(overdueActionPanel, new GridBagConstraintsD(0, 6, 8, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 35, 0, 10), 0, 0));
	overdueActionPanel.setBounds(35,94,739,33);
	skipOverdueCheckbox.setLabel("xSkip");
	overdueActionPanel.add(skipOverdueCheckbox);
	skipOverdueCheckbox.setBounds(5,5,59,23);
	completeOverdueCheckbox.setLabel("xMark complete");
	overdueActionPanel.add(completeOverdueCheckbox);
	completeOverdueCheckbox.setBounds(69,5,115,23);
	reassignOverdueCheckbox.setLabel("xReassign to the responsible role");
	overdueActionPanel.add(reassignOverdueCheckbox);
	reassignOverdueCheckbox.setBounds(189,5,215,23);
	overdueNotifyLabelPanel.setLayout(new GridBagLayout());
	panel1.add(overdueNotifyLabelPanel, new GridBagConstraintsD(0, 7, 8, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0));
	overdueNotifyLabelPanel.setBounds(0,132,784,23);
	overdueNotificationsLabel.setText("xOverdue Notifications");
	overdueNotificationsLabel.setAlignment(Label.RIGHT);
	overdueNotifyLabelPanel.add(overdueNotificationsLabel, new GridBagConstraintsD(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	overdueNotificationsLabel.setBounds(0,0,136,23);
	try {
		horizontalLine2.setBevelStyle(HorizontalLine.BEVEL_LOWERED);
	} catch (PropertyVetoException e) {
	}
	overdueNotifyLabelPanel.add(horizontalLine2, new GridBagConstraintsD(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 10), 0, 0));
	horizontalLine2.setBounds(141,10,633,2);
	overdueNotifyPanel.setLayout(new GridBagLayout());
	// overdueNotifyPanel is the only child of panel1 with vertical weight, so it absorbs any extra
	// height, which mostly goes to the role list.
	panel1.add(overdueNotifyPanel, new GridBagConstraintsD(0, 8, 8, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 10, 0), 0, 0));
	overdueNotifyPanel.setBounds(0,160,784,267);
	overdueSide1Panel.setLayout(new GridBagLayout());
	// overdueSide1Panel, with the before and after thresholds, sits in column 1, and
	// overdueSide2Panel, with the role list, in column 0, so the roles appear to the left of the
	// thresholds.
	overdueNotifyPanel.add(overdueSide1Panel, new GridBagConstraintsD(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	overdueSide1Panel.setBounds(377,0,407,122);
	notifyBeforeOverdueCheckbox.setLabel("xNotify the responsible role:");
	overdueSide1Panel.add(notifyBeforeOverdueCheckbox, new GridBagConstraintsD(0, 3, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
	notifyBeforeOverdueCheckbox.setBounds(5,0,181,23);
	overdueBeforePanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
	overdueSide1Panel.add(overdueBeforePanel, new GridBagConstraintsD(0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 20, 0, 0), 0, 0));
	overdueBeforePanel.setBounds(20,28,262,23);
	overdueBeforePanel.add(beforeDaysField);
	beforeDaysField.setBounds(0,0,44,23);
	beforeDaysLabel.setText("xdays,");
	beforeDaysLabel.setAlignment(Label.CENTER);
	overdueBeforePanel.add(beforeDaysLabel);
	beforeDaysLabel.setBounds(44,0,48,23);
	overdueBeforePanel.add(beforeHoursField);
	beforeHoursField.setBounds(92,0,44,23);
	beforeHoursLabel.setText("xhours, and");
	beforeHoursLabel.setAlignment(Label.CENTER);
	overdueBeforePanel.add(beforeHoursLabel);
	beforeHoursLabel.setBounds(136,0,78,23);
	overdueBeforePanel.add(beforeMinutesField);
	beforeMinutesField.setBounds(214,0,44,23);
	beforeMinutesLabel.setText("xminutes");
	beforeMinutesLabel.setAlignment(Label.CENTER);
	overdueBeforePanel.add(beforeMinutesLabel);
	beforeMinutesLabel.setBounds(258,0,64,23);
	notifyBeforeOverdueLabel.setText("xbefore the deadline");
	overdueSide1Panel.add(notifyBeforeOverdueLabel, new GridBagConstraintsD(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
	notifyBeforeOverdueLabel.setBounds(342,28,125,23);
	notifyAfterOverdueCheckbox.setLabel("xNotify the responsible role:");
	// The 20-pixel top inset separates the after-deadline group from the before-deadline group
	// above it.
	overdueSide1Panel.add(notifyAfterOverdueCheckbox, new GridBagConstraintsD(0, 7, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(20, 5, 0, 0), 0, 0));
	notifyAfterOverdueCheckbox.setBounds(5,71,181,23);
	overdueAfterPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
	overdueSide1Panel.add(overdueAfterPanel, new GridBagConstraintsD(0, 9, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 20, 0, 0), 0, 0));
	overdueAfterPanel.setBounds(20,99,262,23);
	overdueAfterPanel.add(afterDaysField);
	afterDaysField.setBounds(0,0,44,23);
	afterDaysLabel.setText("xdays,");
	afterDaysLabel.setAlignment(Label.CENTER);
	overdueAfterPanel.add(afterDaysLabel);
	afterDaysLabel.setBounds(44,0,48,23);
	overdueAfterPanel.add(afterHoursField);
	afterHoursField.setBounds(92,0,44,23);
	afterHoursLabel.setText("xhours, and");
	afterHoursLabel.setAlignment(Label.CENTER);
	overdueAfterPanel.add(afterHoursLabel);
	afterHoursLabel.setBounds(136,0,78,23);
	overdueAfterPanel.add(afterMinutesField);
	afterMinutesField.setBounds(214,0,44,23);
	afterMinutesLabel.setText("xminutes");
	afterMinutesLabel.setAlignment(Label.CENTER);
	overdueAfterPanel.add(afterMinutesLabel);
	afterMinutesLabel.setBounds(258,0,64,23);
	notifyAfterOverdueLabel.setText("xafter the deadline");
	overdueSide1Panel.add(notifyAfterOverdueLabel, new GridBagConstraintsD(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
	notifyAfterOverdueLabel.setBounds(342,99,114,23);
	overdueSide2Panel.setLayout(new GridBagLayout());
	overdueNotifyPanel.add(overdueSide2Panel, new GridBagConstraintsD(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
	overdueSide2Panel.setBounds(0,0,377,267);
	notifyOnOverdueCheckbox.setLabel("xNotify the selected roles:");
	overdueSide2Panel.add(notifyOnOverdueCheckbox, new GridBagConstraintsD(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 40, 0, 0), 0, 0));
	notifyOnOverdueCheckbox.setBounds(40,0,169,23);
	// Multiple mode lets any number of roles be selected; save reads each index's selected state
	// separately.
	overdueRoleList.setMultipleMode(true);
	overdueSide2Panel.add(overdueRoleList, new GridBagConstraintsD(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 60, 0, 10), 0, 0));
	overdueRoleList.setBounds(60,28,307,239);
	overdueRoleArea.setEditable(false);
	// overdueRoleArea is added to the same cell and constraints as overdueRoleList; initialize
	// hides one of the two so only one is ever visible.
	overdueSide2Panel.add(overdueRoleArea, new GridBagConstraintsD(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 60, 0, 10), 0, 0));
	overdueRoleArea.setBounds(60,28,307,239);
	//}}
	
    // Internationalize
    ResourceBundle definerRB = ResourceBundle.getBundle(
		"wt.clients.workflow.definer.DefinerRB",
		WTContext.getContext().getLocale());
    // These bundle lookups overwrite the texts set in the layout block above; a missing key throws
    // MissingResourceException from the constructor.
    dueLabel.setText(definerRB.getString("168")); 
    dueFromLabel.setText(definerRB.getString("169")); 
    processDueFromLabel.setText(definerRB.getString("170"));
    // One bundle string per unit is shared by the deadline and process-duration rows, and the same
    // keys 171 to 173 are read again below for the threshold rows.
    String s = definerRB.getString("171");
    dueDaysLabel.setText(s);
    processDueDaysLabel.setText(s);
    s = definerRB.getString("172");
    dueHoursLabel.setText(s);
    processDueHoursLabel.setText(s);
    s = definerRB.getString("173");
    dueMinutesLabel.setText(s);
    processDueMinutesLabel.setText(s);
	
	// One listener instance serves all six checkboxes and dispatches on the event source.
	SymItem lSymItem = new SymItem();
    completeOverdueCheckbox.addItemListener(lSymItem);
    skipOverdueCheckbox.addItemListener(lSymItem);
    reassignOverdueCheckbox.addItemListener(lSymItem);
    notifyBeforeOverdueCheckbox.addItemListener(lSymItem);
    notifyAfterOverdueCheckbox.addItemListener(lSymItem);
    notifyOnOverdueCheckbox.addItemListener(lSymItem);
    
    overdueActionsLabel.setText(definerRB.getString("184"));
    completeOverdueCheckbox.setLabel(definerRB.getString("185"));
    skipOverdueCheckbox.setLabel(definerRB.getString("186"));
    reassignOverdueCheckbox.setLabel(definerRB.getString("187"));
    overdueNotificationsLabel.setText(definerRB.getString("212"));
    notifyOnOverdueCheckbox.setLabel(definerRB.getString("190"));
    // Both notify checkboxes use key 188 for their label; they are told apart by the labels after
    // them, keys 189 and 228.
    notifyBeforeOverdueCheckbox.setLabel(definerRB.getString("188"));
    notifyBeforeOverdueLabel.setText(definerRB.getString("189"));
    beforeDaysLabel.setText(definerRB.getString("171"));
    beforeHoursLabel.setText(definerRB.getString("172"));
    beforeMinutesLabel.setText(definerRB.getString("173"));
    notifyAfterOverdueCheckbox.setLabel(definerRB.getString("188"));
    notifyAfterOverdueLabel.setText(definerRB.getString("228"));
    afterDaysLabel.setText(definerRB.getString("171"));
    afterHoursLabel.setText(definerRB.getString("172"));
    afterMinutesLabel.setText(definerRB.getString("173"));
}
//{{DECLARE_CONTROLS
Panel panel1 = new Panel();
/**
 * Fields below are created at construction, before the constructor body runs, so the layout code
 * can use them directly.
 */
Label dueLabel = new Label();
/**
 * Each time field is sized for 4 columns; the width does not limit how many digits can be typed.
 */
TextField dueDaysField = new TextField(4);
Label dueDaysLabel = new Label();
TextField dueHoursField = new TextField(4);
Label dueHoursLabel = new Label();
TextField dueMinutesField = new TextField(4);
Label dueMinutesLabel = new Label();
Label dueFromLabel = new Label();
TextField processDueDaysField = new TextField(4);
Label processDueDaysLabel = new Label();
TextField processDueHoursField = new TextField(4);
Label processDueHoursLabel = new Label();
TextField processDueMinutesField = new TextField(4);
Label processDueMinutesLabel = new Label();
Label processDueFromLabel = new Label();
Panel overdueActionLabelPanel = new Panel();
Label overdueActionsLabel = new Label();
HorizontalLine horizontalLine1 = new HorizontalLine();
Panel overdueActionPanel = new Panel();
Checkbox skipOverdueCheckbox = new Checkbox();
Checkbox completeOverdueCheckbox = new Checkbox();
Checkbox reassignOverdueCheckbox = new Checkbox();
Panel overdueNotifyLabelPanel = new Panel();
Label overdueNotificationsLabel = new Label();
HorizontalLine horizontalLine2 = new HorizontalLine();
Panel overdueNotifyPanel = new Panel();
Panel overdueSide1Panel = new Panel();
Checkbox notifyBeforeOverdueCheckbox = new Checkbox();
Panel overdueBeforePanel = new Panel();
TextField beforeDaysField = new TextField(4);
Label beforeDaysLabel = new Label();
TextField beforeHoursField = new TextField(4);
Label beforeHoursLabel = new Label();
TextField beforeMinutesField = new TextField(4);
Label beforeMinutesLabel = new Label();
Label notifyBeforeOverdueLabel = new Label();
Checkbox notifyAfterOverdueCheckbox = new Checkbox();
Panel overdueAfterPanel = new Panel();
TextField afterDaysField = new TextField(4);
Label afterDaysLabel = new Label();
TextField afterHoursField = new TextField(4);
Label afterHoursLabel = new Label();
TextField afterMinutesField = new TextField(4);
Label afterMinutesLabel = new Label();
Label notifyAfterOverdueLabel = new Label();
Panel overdueSide2Panel = new Panel();
Checkbox notifyOnOverdueCheckbox = new Checkbox();
/**
 * A 4-row list; multiple selection is switched on in the constructor.
 */
List overdueRoleList = new List(4);
/**
 * Read-only text area used in view-only mode to list the selected notification roles.
 */
TextArea overdueRoleArea = new TextArea(4,5);
//}}

class SymItem implements ItemListener
{
	/**
	 * Compares the source by identity against each checkbox and forwards to its handler; events
	 * from any other source are ignored.
	 */
	public void itemStateChanged(ItemEvent event)
	{
		Object object = event.getSource();
		if (object == completeOverdueCheckbox)
			completeOverdueCheckbox_ItemStateChanged(event);
		else if (object == skipOverdueCheckbox)
			skipOverdueCheckbox_ItemStateChanged(event);
		else if (object == reassignOverdueCheckbox)
			reassignOverdueCheckbox_ItemStateChanged(event);
		else if (object == notifyBeforeOverdueCheckbox)
			notifyBeforeOverdueCheckbox_ItemStateChanged(event);
		else if (object == notifyAfterOverdueCheckbox)
			notifyAfterOverdueCheckbox_ItemStateChanged(event);
		else if (object == notifyOnOverdueCheckbox)
			notifyOnOverdueCheckbox_ItemStateChanged(event);
	}
}

/**
 * Checking or unchecking Complete clears Skip and Reassign, so user clicks leave at most one
 * overdue action checked. Checkbox.setState does not fire item events, so these calls do not
 * re-enter the listener.
 */
void completeOverdueCheckbox_ItemStateChanged(ItemEvent event)
{
	skipOverdueCheckbox.setState(false);
	reassignOverdueCheckbox.setState(false);
}

/**
 * Any change to Skip clears the other two actions.
 */
void skipOverdueCheckbox_ItemStateChanged(ItemEvent event)
{
	completeOverdueCheckbox.setState(false);
	reassignOverdueCheckbox.setState(false);
}

/**
 * Any change to Reassign clears Complete and Skip.
 */
void reassignOverdueCheckbox_ItemStateChanged(ItemEvent event)
{
	completeOverdueCheckbox.setState(false);
	skipOverdueCheckbox.setState(false);
}

/**
 * Enables the before-deadline fields and labels only while their checkbox is on. The event
 * argument is unused, which is why initialize can call this with null to sync enabled states after
 * loading.
 */
void notifyBeforeOverdueCheckbox_ItemStateChanged(ItemEvent event)
{
	if (notifyBeforeOverdueCheckbox.getState())
	{
		// The trailing "before the deadline" label is toggled with the fields, so the whole row
		// greys out together.
		beforeDaysField.setEnabled(true);
		beforeDaysLabel.setEnabled(true);
		beforeHoursField.setEnabled(true);
		beforeHoursLabel.setEnabled(true);
		beforeMinutesField.setEnabled(true);
		beforeMinutesLabel.setEnabled(true);
		notifyBeforeOverdueLabel.setEnabled(true);
	} else
	{
		beforeDaysField.setEnabled(false);
		beforeDaysLabel.setEnabled(false);
		beforeHoursField.setEnabled(false);
		beforeHoursLabel.setEnabled(false);
		beforeMinutesField.setEnabled(false);
		beforeMinutesLabel.setEnabled(false);
		notifyBeforeOverdueLabel.setEnabled(false);
	}
}

/**
 * Same enabling rule for the after-deadline threshold row, also called with null from initialize.
 */
void notifyAfterOverdueCheckbox_ItemStateChanged(ItemEvent event)
{
	if (notifyAfterOverdueCheckbox.getState())
	{
		afterDaysField.setEnabled(true);
		afterDaysLabel.setEnabled(true);
		afterHoursField.setEnabled(true);
		afterHoursLabel.setEnabled(true);
		afterMinutesField.setEnabled(true);
		afterMinutesLabel.setEnabled(true);
		notifyAfterOverdueLabel.setEnabled(true);
	} else
	{
		afterDaysField.setEnabled(false);
		afterDaysLabel.setEnabled(false);
		afterHoursField.setEnabled(false);
		afterHoursLabel.setEnabled(false);
		afterMinutesField.setEnabled(false);
		afterMinutesLabel.setEnabled(false);
		notifyAfterOverdueLabel.setEnabled(false);
	}
}

/**
 * Enables the role list only while notifying selected roles is on. Selections are kept when it is
 * disabled, so save still adds or removes roles from the greyed-out list.
 */
void notifyOnOverdueCheckbox_ItemStateChanged(ItemEvent event)
{
	if (notifyOnOverdueCheckbox.getState())
	{
		// The foreground colour is set explicitly alongside the enabled state, black when enabled.
		overdueRoleList.setEnabled(true);
		overdueRoleList.setForeground(Color.BLACK);
	} else
	{
		// Gray text marks the disabled list.
		overdueRoleList.setEnabled(false);
		overdueRoleList.setForeground(Color.GRAY);
	}	
}

}
