/*
 * Builds an AWT frame for creating, viewing or updating a ScheduleItem that runs a named target
 * method on a queue. The no-argument constructor lays out the widgets and runs localize. The mode
 * constructor then stores the SchedInfo and runs the matching setup method, which copies the
 * item's timing, periodicity and first argument into the widgets. After setup, enableWidgets
 * derives every widget's enabled and editable state from the mode flags, _bImmediate, _bPeriodic
 * and _bFirstRunDone. OK writes the widgets back through SchedulingHelper.service, and Clear
 * returns the widgets to the RememberMe snapshot taken at the end of construction; each event
 * handler brackets its work with setContext(true) and setContext(false).
 */
package wt.clients.scheduler;

import com.symantec.itools.awt.GridBagConstraintsD;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import symantec.itools.awt.BorderPanel;
import symantec.itools.awt.StatusBar;

import wt.clients.filevault.AdminAddVault;
import wt.clients.gui.MessageDialog;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.fv.FvVault;
import wt.fv.master.ReplicaVault;
import wt.help.HelpContext;
import wt.help.HelpSystem;
import wt.help.NFHelpContext;
import wt.help.NFHelpSystem;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.queue.MethodArgument;
import wt.scheduler.PersistantArg;
import wt.scheduler.PrimitiveArg;
import wt.scheduler.ScheduleHistory;
import wt.scheduler.ScheduleItem;
import wt.scheduler.ScheduleMethodArg;
import wt.scheduler.SchedulingHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStandardDateFormat;

/**
 *  The time scheduling frame
 *
 */
public class GenericSchedTimeFrame extends Frame {

    /**
     * Mode codes for the three-argument constructors. Any other value shows a bundle error dialog
     * and leaves all three mode flags false, so enableWidgets then treats the frame like view
     * mode.
     */
    public static final int VIEW_MODE = 0;
    public static final int UPDATE_MODE = 1;
    public static final int CREATE_MODE = 2;

    // State Variables
    private boolean _bCreate = false;
    /**
     * Exactly one of _bView, _bUpdate and _bCreate is set by the mode constructor;
     * applyButt_ActionPerformed can later switch the frame to update mode.
     */
    private boolean _bView = false;
    private boolean _bUpdate = false;
    /**
     * Both flags mirror the loaded item rather than the live checkboxes: _bImmediate comes from
     * isImmediateMode and _bPeriodic from toBeRun == -1. setDateInfo and enableWidgets read them.
     */
    private boolean _bImmediate = false;
    private boolean _bPeriodic = false;
    /**
     * Set by IHaveRun. In update mode, true stops bTmpView from unlocking the start field and the
     * timing radios, so an item that has already run keeps its schedule.
     */
    private boolean _bFirstRunDone = false;
    private boolean _dateUpdateFlag = true;
    /**
     * Set only by the WTObject constructor; it keeps the object choice disabled even in create
     * mode, so the caller's object cannot be swapped.
     */
    private boolean _bFromApp = false;

    /**
     * Thread group of the context current at construction. setContext and getContext use it so
     * that event handlers, which run on the AWT thread, see the same WTContext.
     */
    private ThreadGroup _contextGroup = null;
    private SchedInfo _schedInfo = null;
    private TextField objectField = null;
    /**
     * Written by isArgWTObject. fillObjectChoice passes it to Class.forName when the SchedInfo has
     * no filter, so it must be non-null on that path.
     */
    private String _argClass = null;
    // class name if arg is a WTObject else null
    private int _argCount = -1;
    /**
     * Parameter types of the target method as found by isArgWTObject. createScheduleItem builds
     * one ScheduleMethodArg per entry, and leaves the argument array null when this is null.
     */
    private Class[] _args = null;
    ResourceBundle _custRB = null;
    ResourceBundle _rb = null;
    /**
     * Date pattern used both to show and to parse the start time. localize fills it during the
     * no-argument constructor; a non-null pattern given to the mode constructor replaces it
     * afterwards.
     */
    private String format = null;
    private static final String RESOURCE = "wt.clients.scheduler.genericResource";
    /**
     * Maps an object id (Long) to the WTObject loaded by fillObjectChoice.
     */
    private Hashtable _objTable = new Hashtable();
    /**
     * Holds the ids in the same order as the objectChoice items, so selected index i resolves
     * through elementAt(i) and then _objTable.
     */
    private Vector _objList = new Vector();
    /**
     * Start-time text saved when Immediate is picked and written back when On Schedule is picked;
     * setDefaultStartDate also seeds it with the current time.
     */
    private String _oldDates = null;
    /**
     * Baseline next run time for updateDateWidgets. It is captured only for periodic items, and
     * Clear resets it from the snapshot.
     */
    private Timestamp _oldNextTime = null;
    HelpSystem _helpSystem = null;
    HelpContext _helpContext = null;
    private RememberMe _recorder = null;
    /**
     * Periodicity in seconds that matches _oldNextTime; updateDateWidgets shifts the date by the
     * change from this value and then stores the new one.
     */
    private long _origFreq = 0;
    /**
     * Spinner values saved by toggleAllSpinners(false) and restored when Periodic is picked.
     */
    private SpinnerStates _spinRecord = null;
    private boolean _localObj = false;

    /**
     * Widget fields are initialized before this body runs, so they can be configured here. Each
     * component gets both GridBag constraints and absolute bounds; addNotify later shifts those
     * bounds by the frame insets.
     */
    public GenericSchedTimeFrame() {
        // setting context group for help mechanism
        this._contextGroup = (WTContext.getContext()).getThreadGroup();
        setLayout(new GridBagLayout());
        setBackground(Color.lightGray);
        setFont(new Font("Dialog", Font.PLAIN, 11));
        setSize(733,421);
        // This override of setVisible already calls enableWidgets while only the earliest widgets
        // are set up, so enableWidgets must not depend on _schedInfo.
        setVisible(false);
        objNameLab.setText("Object Name");
        add(objNameLab, new GridBagConstraintsD(0, 0, 1, 1, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(20, 5, 0, 
        0), 45, -6));
        objNameLab.setFont(new Font("Dialog", Font.PLAIN, 11));
        objNameLab.setBounds(81,20,120,16);
        add(objectChoice, new GridBagConstraintsD(1, 0, 1, 2, 0.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(15, 12, 0, 
        0), 161, 0));
        objectChoice.setFont(new Font("Dialog", Font.PLAIN, 11));
        objectChoice.setBounds(290,15,189,25);
        // The bean setters can veto with PropertyVetoException; each veto is ignored and the
        // widget keeps its default.
        try {
            statusBar1.setBevelStyle(0);
        } catch (PropertyVetoException e0) { //
        }
        try {
            statusBar1.setIPadBottom(2);
        } catch (PropertyVetoException e1) { //
        }
        add(statusBar1, new GridBagConstraintsD(0, 5, 4, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(12, 5, 2, 
        10), 0, 0));
        statusBar1.setBounds(5,379,717,40);
        panel1.setLayout(new GridLayout(1, 1, 15, 5));
        add(panel1, new GridBagConstraintsD(1, 3, 3, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 2, 0, 
        100), 44, -3));
        panel1.setBounds(280,345,442,19);
        okButt.setLabel("OK");
        panel1.add(okButt);
        okButt.setBounds(0,0,84,19);
        clearButt.setLabel("Clear");
        panel1.add(clearButt);
        clearButt.setBounds(178,0,84,19);
        cancelButt.setLabel("Cancel");
        panel1.add(cancelButt);
        cancelButt.setBounds(267,0,84,19);
        helpButt.setLabel("Help");
        panel1.add(helpButt);
        helpButt.setBounds(356,0,84,19);
        panel2.setLayout(new GridBagLayout());
        add(panel2, new GridBagConstraintsD(0, 2, 5, 1, 1.0, 1.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 0, 
        3), 0, 0));
        panel2.setBounds(10,40,719,299);
        try {
            timeBorderPanel.setLabel("Time");
        } catch (PropertyVetoException e2) { //
        }
        timeBorderPanel.setLayout(new GridBagLayout());
        panel2.add(timeBorderPanel, new GridBagConstraintsD(0, 0, 1, 1, 0.5, 0.5
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 0, 
        10), 0, 0));
        timeBorderPanel.setFont(new Font("Dialog", Font.PLAIN, 11));
        timeBorderPanel.setBounds(0,10,500,125);
        immedButt.setCheckboxGroup(Group2);
        immedButt.setLabel("Immediate");
        timeBorderPanel.add(immedButt, new GridBagConstraintsD(0, 0, 2, 1, 1.0, 
            1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(
        3, 15, 0, 0), 11, -3));
        immedButt.setBounds(15,12,246,19);
        onTimeButt.setCheckboxGroup(Group2);
        onTimeButt.setLabel("On Schedule");
        timeBorderPanel.add(onTimeButt, new GridBagConstraintsD(2, 0, 3, 1, 
            1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
            new Insets(3, 10, 0, 200), -1, -3));
        onTimeButt.setBounds(271,12,417,19);
        startLab.setText("Start Time:");
        timeBorderPanel.add(startLab, new GridBagConstraintsD(0, 1, 1, 1, 
            1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
            new Insets(15, 15, 0, 15), 15, -3));
        startLab.setBounds(15,67,116,19);
        timeBorderPanel.add(startTimeField, new GridBagConstraintsD(1, 1, 
            1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, 
            new Insets(15, 5, 0, -80), 50, 3));
        startTimeField.setBounds(151,64,110,25);
        try {
            freqPanel.setLabel("Frequency");
        } catch (PropertyVetoException e3) { //
        }
        freqPanel.setLayout(new GridBagLayout());
        panel2.add(freqPanel, new GridBagConstraintsD(0, 1, 1, 1, 1.0, 1.0
            , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 
        0, 6, 10), 0, 0));
        freqPanel.setBounds(0,154,709,139);
        onceButt.setCheckboxGroup(Group1);
        onceButt.setLabel("Once");
        freqPanel.add(onceButt, new GridBagConstraintsD(0, 0, 2, 1, 1.0, 1.0
            , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 
        15, 0, 0), 11, -3));
        onceButt.setBounds(17,8,214,19);
        periodButt.setCheckboxGroup(Group1);
        periodButt.setLabel("Periodic");
        freqPanel.add(periodButt, new GridBagConstraintsD(2, 0, 3, 1, 1.0, 
            1.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(
        3, 10, 0, 0), -1, -3));
        periodButt.setBounds(241,8,158,19);
        everyLab.setText("Every:");
        freqPanel.add(everyLab, new GridBagConstraintsD(0, 1, 1, 1, 1.0, 
            1.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(
        15, 15, 0, 0), 0, -3));
        everyLab.setBounds(17,79,69,19);
        dayLab.setText("Days");
        freqPanel.add(dayLab, new GridBagConstraintsD(3, 1, 1, 1, 1.0, 
            1.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(
        35, 9, 0, 0), 14, -3));
        dayLab.setBounds(240,79,77,19);
        hourLab.setText("Hours");
        freqPanel.add(hourLab, new GridBagConstraintsD(5, 1, 1, 2, 0.0, 
            0.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(
        35, 9, 0, 0), 14, -3));
        hourLab.setBounds(408, 79, 57, 19);
        minLab.setText("Minutes");
        freqPanel.add(minLab, new GridBagConstraintsD(8, 1, 1, 2, 1.0, 
            1.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(
        35, 9, 0, 40), 14, -3));
        minLab.setBounds(557,79,89,19);
        try {
            // The day spinner starts at 1 and allows up to 99999999; the hour spinner is capped at
            // 23 and the minute spinner at 59, and all three wrap.
            daySpin.setWrappable(true);
        } catch (PropertyVetoException e4) { //
        }
        try {
            daySpin.setCurrent(1);
        } catch (PropertyVetoException e5) { //
        }
        try {
            daySpin.setCurrentLongValue(1);
        } catch (PropertyVetoException e6) { //
        }
        try {
            daySpin.setMax(99999999);
        } catch (PropertyVetoException e7) { //
        }
        freqPanel.add(daySpin, new GridBagConstraintsD(1, 1, 1, 1, 1.0, 1.0
            , GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(
        30, 65, 0, 0), 13, 0));
        daySpin.setBounds(151,72,80,26);
        try {
            hourSpin.setWrappable(true);
        } catch (PropertyVetoException e8) { //
        }
        try {
            hourSpin.setMax(23);
        } catch (PropertyVetoException e9) { //
        }
        freqPanel.add(hourSpin, new GridBagConstraintsD(4, 1, 1, 1, 1.0, 1.0
            , GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(
        30, 2, 0, 0), 19, 0));
        hourSpin.setBounds(319,72,80,26);
        try {
            minSpin.setWrappable(true);
        } catch (PropertyVetoException e10) { //
        }
        try {
            minSpin.setMax(59);
        } catch (PropertyVetoException e11) { //
        }
        freqPanel.add(minSpin, new GridBagConstraintsD(7, 1, 1, 1, 1.0, 1.0
            , GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(
        30, 3, 0, 0), 19, 0));
        minSpin.setBounds(468,72,80,26);
        // localizeCustomerData later replaces this title with the caller bundle's
        // scheduleTimeTitle.
        setTitle("A Simple Frame");
        addWindowListener(new SymWindow());
        // One SymAction serves the four buttons and all three spinners, and one SymItem serves
        // both radio groups.
        SymAction lSymAction = new SymAction();
        cancelButt.addActionListener(lSymAction);
        SymItem lSymItem = new SymItem();
        periodButt.addItemListener(lSymItem);
        onceButt.addItemListener(lSymItem);
        clearButt.addActionListener(lSymAction);
        SymKey aSymKey = new SymKey();
        okButt.addActionListener(lSymAction);
        immedButt.addItemListener(lSymItem);
        onTimeButt.addItemListener(lSymItem);
        helpButt.addActionListener(lSymAction);
        daySpin.addActionListener(lSymAction);
        hourSpin.addActionListener(lSymAction);
        minSpin.addActionListener(lSymAction);
        // accomplish the localization
        localize();
        // setting the display location for AdminAddVault
        AdminAddVault.setDisplayLocation(this);
    }

    /**
     * Convenience constructor that builds the base frame and only sets a title; it assigns no
     * SchedInfo or mode.
     */
    private GenericSchedTimeFrame(String title) {
        this();
        setTitle(title);
    }

    /**
     * Opens the frame on a given persistent object. It delegates with a null pattern so the
     * default format stays, then selects the object by finding its id in _objList, which only
     * fillObjectChoice fills. Forcing _bCreate and _bFromApp, then calling enableWidgets again,
     * keeps the choice locked on that object.
     */
    public GenericSchedTimeFrame(int mode, SchedInfo schedInfo, 
        WTObject wtObj) {
        this(mode, schedInfo, (String) null);
        long wtId = PersistenceHelper.getObjectIdentifier(wtObj).getId();
        Long wtIdLong = new Long(wtId);
        int index = _objList.indexOf(wtIdLong);
        // The choice is disabled again right after the select so that the user cannot pick a
        // different object.
        this.objectChoice.setEnabled(true);
        this.objectChoice.select(index);
        this.objectChoice.setEnabled(false);
        _bCreate = true;
        _bFromApp = true; 
        enableWidgets();
    }

    /**
     * Order matters. this() builds the frame and localizes, and _schedInfo must be stored before
     * the setup methods and localizeCustomerData read it. The RememberMe snapshot is taken last so
     * that Clear returns to the fully initialized state.
     */
    public GenericSchedTimeFrame(int mode, SchedInfo schedInfo, 
        String pattern) {
        // create the basic framework
        this();
        // initialize info supplied by customer
        _schedInfo = schedInfo;
        if (pattern != null) {
            this.format = pattern;
        }
        // perform mode specific initialization
        switch (mode) {
        case GenericSchedTimeFrame.VIEW_MODE:
          // set Tool MODE
          _bUpdate = false;
          _bCreate = false;
          _bView = true;
          setupViewMode();
          break;
        case GenericSchedTimeFrame.UPDATE_MODE:
          // set Tool MODE
          _bView = false;
          _bCreate = false;
          _bUpdate = true;
          setupUpdateMode();
          break;
        case CREATE_MODE:
          // set creation mode;
          _bCreate = true;
          _bUpdate = false;
          _bView = false;
          setupCreateMode();
          break;
        default:
          new MessageDialog(this, true, _rb.getString("201")).show();
          break;
        }
        // _argCount is 0 when the target method takes no parameters (set by isArgWTObject) or the
        // item has no arguments (set by checkForArgs). The frame then has no object to show.
        if (this._argCount == 0) {
          if (null != objNameLab) {
              remove(objNameLab);
          }
          objNameLab = null;
          if (null != objectChoice) {
              remove(objectChoice);
              objectChoice = null;
          }
          if (null != objectField) {
              remove(objectField);
              objectField = null;
          }
        }
        // Uses the caller's bundle named by SchedInfo.getRB, so it must follow the assignment of
        // _schedInfo.
        localizeCustomerData();
        setEnabledFlag();
        initializeHelp();
        enableWidgets();
        // The snapshot must follow enableWidgets so that it records the final enabled and editable
        // states.
        _recorder = new RememberMe();
    }

    /**
     * Decides whether the item has already run. A null start date or missing item gives false, and
     * a nonzero run count gives true. Otherwise the status of the last history decides: when it
     * exists and is not READY, the result is whether the start date is before now. Example: run
     * count 0, last status not READY and a start of yesterday gives true. A query failure gives
     * false.
     */
    private boolean IHaveRun(Timestamp startDate) {
        // Check to see if this item has run before
        if (startDate == null) {
            return(false);
        } else {
            ScheduleItem item = _schedInfo.getItem();
            if (item == null) {
                return(false);
            } else {
                long val = item.getCurrentRunCount();
                if (val != 0) {
                    // This is a sufficient value to determine if I have run
                    return(true);
                } else {
                    Timestamp today = new Timestamp(System.currentTimeMillis());
                    String status = null;
                    try {
                        Enumeration histories = SchedulingHelper.service.
                            getItemHistories(item);
                        // The loop keeps only the last element's status code, so the order of the
                        // histories decides which one counts.
                        while (histories.hasMoreElements()) {
                            ScheduleHistory hist = (ScheduleHistory)histories.
                                nextElement();
                            // Get the status code of the latest ScheduleHistory
                            status = hist.getInstanceStatus().getCode();
                        }
                    } catch (WTException wte) {
                        // If an error occurs while querying the instances,
                        // just assume that I have not run.
                        return(false);
                    }
                    if (status != null && !status.equals("READY")) {
                        return(startDate.before(today));
                    } else {
                        return(false);
                    }
                }
            }
        }
    }

    private void setEnabledFlag() {
    }
    // setEnabledFlag

    private void localize() {
        // Loads the generic bundle and the default date format once, then relabels every widget. A
        // missing key shows a dialog and stops the relabeling at that key, so later widgets keep
        // their built-in English labels.
        try {
          if (_rb == null) {
              _rb = ResourceBundle.getBundle(RESOURCE, (WTContext.
              getContext()).getLocale());
          }
          // The default pattern is the first entry of the minute array in the date helper bundle.
          // During the no-argument constructor format is still null here, so this always runs
          // then.
          if (format == null) {
           format = ResourceBundle.getBundle(
               "wt.query.dateHelperResource", (WTContext.getContext()).getLocale())
           .getStringArray("minute")[0];
          }
          // setting the labels
          timeBorderPanel.setLabel(_rb.getString("107"));
          immedButt.setLabel(_rb.getString("108"));
          onTimeButt.setLabel(_rb.getString("109"));
          // The start label shows the active pattern in parentheses followed by the bundle's
          // suffix string.
          startLab.setText(_rb.getString("110")  + " "+ "(" + format + ")"
              + _rb.getString("300"));

          freqPanel.setLabel(_rb.getString("112"));
          onceButt.setLabel(_rb.getString("113"));
          periodButt.setLabel(_rb.getString("114"));
          everyLab.setText(_rb.getString("115") + _rb.getString("300"));
          dayLab.setText(_rb.getString("116"));
          hourLab.setText(_rb.getString("117"));
          minLab.setText(_rb.getString("118"));

          okButt.setLabel(_rb.getString("120"));
          clearButt.setLabel(_rb.getString("122"));
          cancelButt.setLabel(_rb.getString("100"));
          helpButt.setLabel(_rb.getString("124"));
        } catch (PropertyVetoException pve) {
          new MessageDialog(this, true, pve.getLocalizedMessage()).show();
        } catch (MissingResourceException mre) {
          new MessageDialog(this, true, mre.getLocalizedMessage()).show();
        }
    }

     /**
      * Applies caller-supplied text: the window title and the object label. The label may already
      * be null when the target has no arguments, so it is checked first.
      */
     private void localizeCustomerData() {
        try {
          if (_custRB == null) {
            _custRB = ResourceBundle.getBundle(this._schedInfo.getRB(),
                (WTContext.getContext()).getLocale());
          }

          setTitle(_custRB.getString("scheduleTimeTitle"));
          if (null != objNameLab) {
              objNameLab.setText(_custRB.getString("scheduleTimeObjectLab"));
          }

        } catch (MissingResourceException mre) {
          new MessageDialog(this, true, mre.getLocalizedMessage()).show();
        }
    }
       
    /**
     * Splits a periodicity in seconds into the three spinners. Example: 93780 s gives 1 day
     * (86400), 2 hours (7380 / 3600) and 3 minutes ((93780 - 7200 - 86400) / 60 = 180 / 60). In
     * create mode the hour spinner is forced to 0.
     */
    private void setPeriodicityWidgets(
        long secondsAmt) throws PropertyVetoException {
        long days = secondsAmt / (60 * 60 * 24);

        daySpin.setCurrentLongValue(days);
        daySpin.setCurrent((int) days);
        long hours = (secondsAmt - (days * 86400L)) / 3600L;

        if (_bCreate) {
            hourSpin.setCurrent(0);
            hourSpin.setCurrentLongValue(0L);
        } else {
          hourSpin.setCurrent((int) hours);
          hourSpin.setCurrentLongValue(hours);
        }

        // Minutes are whatever remains after whole days and whole hours are taken out, divided by
        // 60; leftover seconds are dropped.
        long minutes = (secondsAmt - (hours * 3600L)
            - (days * 3600L * 24)) / 60L;

        minSpin.setCurrentLongValue(minutes);
    } // setPeriodicityWidgets

    
    /**
     * Replaces the object choice with a text field at the same bounds. enableWidgets later
     * disables that field, because in view mode neither _bUpdate nor _bCreate is set.
     */
    private void setupViewMode() {

        if (objectField == null) {
          if (objectChoice != null) {
              Rectangle r = objectChoice.getBounds();
              remove(objectChoice);
              objectChoice = null;
              objectField = new TextField();
              objectField.setBounds(r);
              add(objectField);
          }
        }
        // Check to see if I need to display an ObjectChoice or TextField
        computeViewWidgets();
    }

    /**
     * Fills the view from the stored item, which must not be null. The argument text is shown only
     * when the first argument is not a ScheduleHistory, and the radios, _bFirstRunDone, the date
     * field and the spinners all follow the item's values.
     */
    private void computeViewWidgets() {

        if (checkForArgs()) {
          setArgField();
        }
        // Get the values out of the item
        ScheduleItem item = _schedInfo.getItem();
        _bImmediate = item.isImmediateMode();
        immedButt.setState(_bImmediate);
        onTimeButt.setState(!_bImmediate);
        // toBeRun == -1 marks a periodic item; createScheduleItem and updateScheduleItem write 1
        // for Once and -1 for Periodic.
        _bPeriodic = (item.getToBeRun() == -1) ? true : false;
        periodButt.setState(_bPeriodic);
        onceButt.setState(!_bPeriodic);
        _bFirstRunDone = IHaveRun(item.getStartDate());
        setDateInfo(item);
        try {
          setPeriodicityWidgets(item.getPeriodicity());
        } catch (PropertyVetoException pve) {
          new MessageDialog(this, true, pve.getLocalizedMessage()).show();
        }
    } // computeViewWidgets

    /**
     * Shows the item's next time except for a once-only immediate item, which gets a blank field.
     * For periodic items it also records the baseline time and frequency for updateDateWidgets.
     */
    private void setDateInfo(ScheduleItem item) {
        // The condition reduces to periodic or not immediate, so the else branch is reached only
        // by a once-only immediate item.
        if (_bPeriodic || (!_bPeriodic && !_bImmediate)) {
          setDateFields(item.getCurrentNextTime());
        } else if (!_bPeriodic && _bImmediate) {
          setDateFields(null);
        }
        if (_bPeriodic) {
            // initialize my Timestamp to compare periodicity
            _oldNextTime = item.getCurrentNextTime();
            _origFreq = item.getPeriodicity();
        }    
    }

    /**
     * Runs when a spinner fires. It acts only outside create mode, while the start field is
     * disabled and a baseline exists, and it moves the shown next time by the change in
     * periodicity. Example: a baseline of 86400 s changed to 90000 s gives a difference of 3600 s,
     * so the date moves 3,600,000 ms later. The new time and frequency become the baseline for the
     * next change.
     */
    private void updateDateWidgets() {
        // this may be getting called before we even go into update mode
        if (!_bCreate && !startTimeField.isEnabled()){
          if (_oldNextTime != null) {
            long newFreq = computePeriodicity();
            long diffVal = 0;
            if (newFreq == _origFreq) {
              return;
            }
            // else a change occured; shift the next time by the difference
            diffVal = (newFreq - _origFreq);

            long nextDate = _oldNextTime.getTime();
            // diffVal is in seconds
            nextDate = nextDate + (1000*diffVal);
            // create a new TimeStampe to hold the nextDate
            Timestamp tStamp = new Timestamp(nextDate);
            setDateFields(tStamp);
            _origFreq = newFreq;
           _oldNextTime = tStamp;
          }
        }
        return;
    }

    /**
     * A null time clears the field; otherwise the time is formatted with the active pattern.
     */
    private void setDateFields(Timestamp curTime) {
        if (curTime == null) {
            startTimeField.setText("");
            return;
        }
                
        // changing the format to a string
        String Time = WTStandardDateFormat.format(curTime, format);
        // setting the text
        startTimeField.setText(Time);
        return;
    }

    /**
     * Reads the item's stored arguments. With none, it sets _argCount to 0, removes every object
     * widget and returns false. Otherwise it records the count and returns true unless the first
     * argument is a ScheduleHistory; only args[0] is inspected.
     */
    private boolean checkForArgs() {

        ScheduleMethodArg[] args = _schedInfo.getArgs();
        if (null == args || args.length == 0) {
          _argCount = 0;
          if (null != objectChoice) {
              remove(objectChoice);
              objectChoice = null;
          }
          if (null != objectField) {
              remove(objectField);
              objectField = null;
          }
          if (null != objNameLab) {
              remove(objNameLab);
              objNameLab = null;
          }
          return(false);
        } else {
          MethodArgument methodArgument = args[0].getMethodArgument();
          Object argument = methodArgument.getObject();
          this._argCount = args.length;
          if (argument instanceof ScheduleHistory) {
              return(false);
          } else {
              return(true);
          }
        }
    }

    /**
     * Starts update mode with a text field for the object. computeUpdateWidgets may swap it back
     * to a Choice when the target's first parameter is a WTObject.
     */
    private void setupUpdateMode() {

        if (objectField == null && objectChoice != null) {
          Rectangle r = objectChoice.getBounds();
          remove(objectChoice);
          objectChoice = null;
          objectField = new TextField();
          objectField.setBounds(r);
          add(objectField);
        } else {
          objectField.setEnabled(true);
        }
        // Check to see if I need to display an ObjectChoice or TextField
        computeUpdateWidgets();
    }

    /**
     * Loads the stored item into the widgets for editing. When the first stored argument is not a
     * history and the target's first parameter is a non-history WTObject, the text field becomes a
     * Choice filled with candidate objects, and fillObjectChoice selects the current one.
     */
    private void computeUpdateWidgets() {

        if (checkForArgs() && isArgWTObject()) {
          if (objectChoice == null && objectField != null) {
              Rectangle r = objectField.getBounds();
              remove(objectField);
              objectField = null;
              objectChoice = new Choice();
              objectChoice.setBounds(r);
              add(objectChoice);
          }
          fillObjectChoice();
        }
        // Get the values out of the item
        ScheduleItem item = _schedInfo.getItem();
        // Set the _bFirstRunDone flag
        _bFirstRunDone = IHaveRun(item.getStartDate());
        _bImmediate = item.isImmediateMode();
        _bPeriodic = (item.getToBeRun() == -1) ? true : false;
        immedButt.setState(_bImmediate);
        onTimeButt.setState(!_bImmediate);
        onceButt.setState(!_bPeriodic);
        periodButt.setState(_bPeriodic);
        setDateInfo(item);
        try {
          setPeriodicityWidgets(item.getPeriodicity());
        }
        catch (PropertyVetoException pve) {
          new MessageDialog(this, true, pve.getLocalizedMessage()).show();
        }

    }

    /**
     * Shows the first stored argument as text: its display identifier when it is a WTObject,
     * otherwise its toString. objectField must already exist, which setupViewMode arranges.
     */
    private void setArgField() {

        ScheduleMethodArg[] args = _schedInfo.getArgs();
        MethodArgument methodArgument = args[0].getMethodArgument();
        Object argument = methodArgument.getObject();

        if (argument instanceof WTObject) {
          objectField.setText(((WTObject) argument).getDisplayIdentifier().
              toString());
          if (argument instanceof ReplicaVault) {
              _localObj = false;
          } else {
              _localObj = true;
          }
        } else {
          objectField.setText(argument.toString());
        }
    }

    /**
     * Prepares a new item. A WTObject parameter gets a freshly filled Choice; any other parameter
     * gets an editable text field for a literal value. A default timing of 1 selects On Schedule
     * and Periodic with an editable start time. Any other value selects Immediate and Once, sets
     * the spinners to 1 day, 0 hours and 0 minutes, then disables them.
     */
    private void setupCreateMode() {
        _bCreate = true;
        if (isArgWTObject()) {
          Rectangle r;
          if (objectChoice == null && objectField != null) {
              r = objectChoice.getBounds();
              remove(objectField);
              objectField = null;
              objectChoice = new Choice();
          } else {
              objectChoice.removeAll();
          }
          this.fillObjectChoice();
          this.objectChoice.setEnabled(true);
        } else {
          Rectangle r = new Rectangle();
          if (objectChoice != null) {
              r = objectChoice.getBounds();
              remove(objectChoice);
              objectChoice = null;
              objectField = new TextField();
              objectField.setBounds(r);
              objectField.setEnabled(true);
              add(objectField);
          }
        }
        this.setDefaultStartDate();
        
        if (1 == (_schedInfo).getDefaultTiming()) {
          onTimeButt.setState(true);
          periodButt.setState(true);
          startTimeField.setEnabled(true);
          startTimeField.setEditable(true);
        } else {
          immedButt.setState(true);
          onceButt.setState(true);
          try {
            daySpin.setCurrentLongValue(1);
            daySpin.scrollUp();
            daySpin.scrollDown();
            hourSpin.setCurrentLongValue(0);
            hourSpin.scrollUp();
            hourSpin.scrollDown();
            minSpin.setCurrentLongValue(0);
            minSpin.scrollUp();
            minSpin.scrollDown();
          }
          catch (PropertyVetoException pve) {
          }
          // Disabling saves the 1/0/0 values in _spinRecord before zeroing the spinners, so
          // picking Periodic later restores a one-day interval.
          toggleAllSpinners(false);
        }
    }

    /**
     * Formats the current time with the active pattern and always keeps it in _oldDates. It is put
     * in the field only for default timing 1, so the Immediate default starts blank.
     */
    private void setDefaultStartDate() {
        WTContext.getContext().getLocale();
        String Time = null;
        Time = WTStandardDateFormat.format(new Date(), format);
        _oldDates = Time;
        if (1 == (_schedInfo).getDefaultTiming()) {
          startTimeField.setText(Time);
        }
    }

    /**
     * Lists the candidate objects: all instances of _argClass, or the results of the caller's
     * QuerySpec filter when one is given. Each result adds its display identifier to the Choice
     * and its id to _objList and _objTable in the same order. Any exception shows a dialog and
     * keeps the entries added so far.
     */
    private void fillObjectChoice() {
        QuerySpec filter = null;
        filter = _schedInfo.getFilter();
        
        try {
          Enumeration enumeration;
          if (filter == null) {
            QuerySpec spec = new QuerySpec(Class.forName(_argClass));
            enumeration = PersistenceHelper.manager.find(spec);
          } else {
            enumeration = PersistenceHelper.manager.find(filter);
          }
          
          while (enumeration.hasMoreElements()) {
            WTObject argObject =
              (WTObject) Class.forName(_argClass).newInstance();
            argObject = (WTObject) enumeration.nextElement();
            if (argObject instanceof ReplicaVault) {
               _localObj = false;   
            } else if (argObject instanceof FvVault) {
               _localObj = true;
            }

            String displayIdentifier = (argObject.getDisplayIdentifier()).
            toString();
            objectChoice.addItem(displayIdentifier);
            long wtId = PersistenceHelper.getObjectIdentifier(argObject).
                getId();
            Long wtIdLong = new Long(wtId);
            _objList.addElement(wtIdLong);
            _objTable.put(wtIdLong, argObject);
          }

          // this will work only if we are in update mode
          if (_bUpdate) {

            ScheduleMethodArg[] args = _schedInfo.getArgs();
            MethodArgument methodArgument = args[0].getMethodArgument();
            WTObject obj = (WTObject)methodArgument.getObject();
            String ObjName = (obj.getDisplayIdentifier()).toString();
            objectChoice.select(ObjName);

          }
         
        } catch (InstantiationException ie) {
          new MessageDialog(this, true, ie.getLocalizedMessage()).show();
        }
        catch (IllegalAccessException iae) {
          new MessageDialog(this, true, iae.getLocalizedMessage()).show();
        }
        catch (ClassNotFoundException cnfe) {
          new MessageDialog(this, true, cnfe.getLocalizedMessage()).show();
        }
        catch (QueryException qe) {
          new MessageDialog(this, true, qe.getLocalizedMessage()).show();
        }
        catch (WTException wte) {
          new MessageDialog(this, true, wte.getLocalizedMessage()).show();
        }
        return;
    }

    // The below method should set the arguments
    private boolean isArgWTObject() {
        boolean boolValue = false;
        String targetMethod = this._schedInfo.getTargetMethod();
        String targetClass = targetMethod.substring(0, targetMethod.lastIndexOf("."));
        String method = targetMethod.substring(targetMethod.lastIndexOf(".") + 1);
        Method[] methods = null;
        Method m = null;

        try {
          Class takeFrom = Class.forName(targetClass);
          methods = takeFrom.getMethods();
          if (methods == null) {
              return(false);
          }
          // find one with an exact string compare
          for (int i = 0; i < methods.length; i++) {
              if (0 == (method.compareTo(methods[i].getName()))) {
                m = methods[i];
                break;
              }
          }
          if (m == null) {
              new MessageDialog(this, true, _rb.getString("203")).show();
              return(false);
          } else {
              Class[] args = m.getParameterTypes();
              if (null == args || args.length == 0) {
                _argCount = 0;
                return(false);
              } else {
                // The count and types are stored before newInstance, so they stay set even if
                // instantiation throws.
                _argCount = args.length;
                _args = args;
                Object object = args[0].newInstance();
                if (object instanceof WTObject) {
                  if (object instanceof ScheduleHistory) {
                      _argClass = null;
                      boolValue = false;
                  } else {
                      _argClass = object.getClass().getName();
                      boolValue = true;
                  }
                } else {
                  Class argClass = object.getClass();
                  _argClass = null;
                  boolValue = false;
                }
              }
            }
        } catch (InstantiationException ie) {
          new MessageDialog(this, true, ie.getLocalizedMessage()).show();
        } catch (IllegalAccessException iae) {
          new MessageDialog(this, true, iae.getLocalizedMessage()).show();
        } catch (ClassNotFoundException cnfe) {
          new MessageDialog(this, true, cnfe.getLocalizedMessage()).show();
        }
        return(boolValue);
    }

    /**
     * Computes every widget's enabled and editable state. bNorm and bNormCreate are the update and
     * create flags, and both become false when an object Choice exists but is empty. bTmpView
     * means an on-schedule item that has not run yet. Example: updating a once-only immediate item
     * gives bTmpView false, so the start field and the Periodic radio are disabled and bTemp is
     * false, which disables OK and Clear. In view mode bNorm is false, so OK, Clear and the
     * spinners are disabled.
     */
    private void enableWidgets() {
        boolean bObjEnabled = false;
        boolean bCreate = false;
        boolean bWidgetSearch = false;
        boolean bObjectField = false;

        if (objectChoice != null) {
          // A Choice counts as usable only when it has items, and it is enabled only in create
          // mode and only when no caller object was given.
          bObjectField = objectChoice.getItemCount() != 0 ? true : false;
          bWidgetSearch = true;
          objectChoice.setEnabled(_bCreate && bObjectField && !_bFromApp);
        } else if (objectField != null) {
          objectField.setEnabled(_bUpdate||_bCreate);
          objectField.setEditable(_bUpdate || _bCreate);
          bObjectField = true;
          bWidgetSearch = true;
        }

        boolean bNorm = false;
        boolean bNormCreate = false;
        bNorm = _bUpdate;
        bNormCreate = _bCreate;

        // When an object widget exists, update and create are only "normal" if the choice has
        // entries. An object text field always sets bObjectField, so only an empty choice makes
        // both flags false.
        if (bWidgetSearch) {
          bNorm = _bUpdate && bObjectField;
          bNormCreate = _bCreate && bObjectField;
        } // if bWidgetSearch

        boolean bTmpView = false;
        bTmpView = !_bImmediate && !_bFirstRunDone;
        startTimeField.setEnabled(bNormCreate && onTimeButt.getState()
            || bNorm && bTmpView && onTimeButt.getState());
        startTimeField.setEditable(bNormCreate && onTimeButt.getState()
            || bNorm && bTmpView && onTimeButt.getState());
        // Outside create mode the Immediate and On Schedule radios follow bTmpView alone, while
        // Once and Periodic also need bNorm.
        onTimeButt.setEnabled(bNormCreate ? bNormCreate :bTmpView);
        immedButt.setEnabled(bNormCreate ? bNormCreate : bTmpView);

        periodButt.setEnabled(bNormCreate ? bNormCreate : (bTmpView && bNorm));
        onceButt.setEnabled(bNormCreate ? bNormCreate : (bTmpView && bNorm));

        try {
          // The spinners open when creating with Periodic checked, or when updating an item that
          // was loaded as periodic.
          daySpin.setEnabled((bNormCreate && periodButt.getState())
              || (_bPeriodic && bNorm));
          daySpin.setEditable((bNormCreate && periodButt.getState())
              || (_bPeriodic && bNorm));
          hourSpin.setEnabled((bNormCreate && periodButt.getState())
              || (_bPeriodic && bNorm));
          hourSpin.setEditable((bNormCreate && periodButt.getState())
              || (_bPeriodic && bNorm));
          minSpin.setEnabled((bNormCreate && periodButt.getState())
              || (_bPeriodic && bNorm));
          minSpin.setEditable((bNormCreate && periodButt.getState())
              || (_bPeriodic && bNorm));
        } catch (PropertyVetoException pve) {
          pve.printStackTrace();
        }

        boolean bTemp = false;
        // OK and Clear are enabled outside create mode only in update mode and when something is
        // still editable or the item is periodic.
        bTemp = _bPeriodic || periodButt.isEnabled() || immedButt.isEnabled() 
            || startTimeField.isEditable();

        okButt.setEnabled(bNormCreate ? bNormCreate : bTemp && bNorm);
        clearButt.setEnabled(bNormCreate ? bNormCreate : bTemp && bNorm);
        this.verifySpinners();
    }

    /**
     * Refills blank spinner text. Minutes and hours become 0, and a blank day becomes 1 when
     * creating. Otherwise the day spinner gets 0 and then its previous value written back.
     */
    private void verifySpinners() {

        try {
          String text = minSpin.getCurrentText();

          if (text == null || text.compareTo("") == 0) {
              minSpin.setCurrentLongValue(0);
          }
          text = hourSpin.getCurrentText();

          if (text == null || text.compareTo("") == 0) {
              hourSpin.setCurrentLongValue(0);
          }
          text = daySpin.getCurrentText();

          if (text == null || text.compareTo("") == 0) {
              if (_bCreate) {
                daySpin.setCurrentLongValue(1);
              } else {
                long temp = daySpin.getCurrentLongValue();
                daySpin.setCurrentLongValue(0);
                daySpin.setCurrentLongValue(temp);
              }
          }
        } catch (PropertyVetoException pve) {
          pve.printStackTrace();
        }
    } // end verifySpinners

    /**
     * Every show or hide recomputes the widget states, and in view mode focus goes to Cancel, the
     * one useful button.
     */
    public void setVisible(boolean b) {
        super.setVisible(b);
        if (_bView) {
          cancelButt.requestFocus();
        }
        enableWidgets();
    }

    /**
     * Opens a bare frame with no SchedInfo or mode, showing only the localized layout.
     */
    static public void main(String args[]) {
        (new GenericSchedTimeFrame()).setVisible(true);
    }

    /**
     * After the native peer exists, the frame grows by its insets and every child moves by the
     * top-left inset, because the children were placed with absolute bounds. Example: insets of 23
     * top and 4 on each other side turn 733x421 into 741x448 and move a child at (81,20) to
     * (85,43). The flag stops a second shift when the peer is created again.
     */
    public void addNotify() {
        // Record the size of the window prior to
        // calling parents addNotify.
        Dimension size = getSize();

        super.addNotify();

        if (fComponentsAdjusted) {
          return;
        }
        // Adjust components according to the insets
        Insets insets = getInsets();
        setSize(insets.left + insets.right + size.width
            , insets.top + insets.bottom + size.height);

        Component components[] = getComponents();

        for (int i = 0; i < components.length; i++) {
          Point p = components[i].getLocation();
          p.translate(insets.left, insets.top);
          components[i].setLocation(p);
        }
        fComponentsAdjusted = true;
    }


    // Used for addNotify check.
    boolean fComponentsAdjusted = false;
    /**
     * These initializers run before the constructor body, even though they are declared after it.
     */
    Label objNameLab = new Label();
    Choice objectChoice = new Choice();
    StatusBar statusBar1 = new StatusBar();
    Panel panel1 = new Panel();
    Button okButt = new Button();
    Button clearButt = new Button();
    Button cancelButt = new Button();
    Button helpButt = new Button();
    Panel panel2 = new Panel();
    BorderPanel timeBorderPanel = new BorderPanel();
    Checkbox immedButt = new Checkbox();
    /**
     * Group2 makes Immediate and On Schedule exclusive, and Group1 does the same for Once and
     * Periodic.
     */
    CheckboxGroup Group2 = new CheckboxGroup();
    Checkbox onTimeButt = new Checkbox();
    Label startLab = new Label();
    TextField startTimeField = new TextField();
    Label dateLab = new Label();
    BorderPanel freqPanel = new BorderPanel();
    Checkbox onceButt = new Checkbox();
    CheckboxGroup Group1 = new CheckboxGroup();
    Checkbox periodButt = new Checkbox();
    Label everyLab = new Label();
    Label dayLab = new Label();
    Label hourLab = new Label();
    Label minLab = new Label();
    LongSpinner daySpin = new LongSpinner();
    LongSpinner hourSpin = new LongSpinner();
    LongSpinner minSpin = new LongSpinner();

    /**
     * Routes window closing to the frame's handler; other windows' events are ignored.
     */
    class SymWindow extends WindowAdapter {

        public void windowClosing(WindowEvent event) {
          Object object = event.getSource();
          if (object == GenericSchedTimeFrame.this) {
              GenericSchedTimeFrame_WindowClosing(event);
          }
        }
    }

    /**
     * Closing only hides the frame and stops help; nothing is saved.
     */
    void GenericSchedTimeFrame_WindowClosing(WindowEvent event) {
        try {
          setContext(true);
          this.setVisible(false);
          stopHelp();
        } finally {
          setContext(false);
        }
    }

    /**
     * Dispatches by event source. All three spinners go to daySpin_actionPerformed, because any
     * interval change may shift the shown date.
     */
    class SymAction implements ActionListener {

        public void actionPerformed(ActionEvent event) {
          Object object = event.getSource();
          if (object == cancelButt) {
              cancelButt_ActionPerformed(event);
          }
          else if (object == clearButt) {
              clearButt_ActionPerformed(event);
          }
          else if (object == okButt) {
              okButt_ActionPerformed(event);
          }
          else if (object == helpButt) {
              helpButt_ActionPerformed(event);
          } else if (object == daySpin) {
              daySpin_actionPerformed(event);
          } else if (object == hourSpin) {
              daySpin_actionPerformed(event);
          } else if (object == minSpin) {
              daySpin_actionPerformed(event);
          }
        }
    }

    /**
     * Discards the edits, stops help first and then hides the frame.
     */
    void cancelButt_ActionPerformed(ActionEvent event) {
        try {
          setContext(true);
          stopHelp();
          setVisible(false);
        } finally {
          setContext(false);
        }
    }

    /**
     * Prefers the context tied to the captured thread group and falls back to the calling thread's
     * context.
     */
    private WTContext getContext() {
        WTContext context = null;
        if (_contextGroup != null) {
            context = WTContext.getContext(_contextGroup);
        }
        if (context == null) {
            context = WTContext.getContext();
        }
        return(context);
    }

    /**
     * true installs this frame's context, by thread group when one was captured or keyed by the
     * frame otherwise; false clears it. Every handler pairs the two calls in try/finally so that a
     * failure cannot leave the context set.
     */
    private void setContext(boolean b) {
        if (b) {
          if (_contextGroup != null) {
              WTContext.setContextGroup(_contextGroup);
          } else {
              WTContext.setContext(this);
          }
        } else {
          WTContext.setContext(null);
        }
    }

    /**
     * Registers a help key for each widget under the GenericSchedTimeFrame context and mirrors
     * tool descriptions into the status bar. Any failure is shown as a dialog, which leaves
     * _helpContext null when it happens during construction.
     */
    private void initializeHelp() {
        try {
          _helpContext = new NFHelpContext(this, getHelpSystem(),
                                           "GenericSchedTimeFrame");
          _helpContext.addComponentHelp(immedButt, "Immediate");
          _helpContext.addComponentHelp(onTimeButt, "OnSchedule");
          _helpContext.addComponentHelp(startTimeField, "TimeField");
          _helpContext.addComponentHelp(onceButt, "Once");
          _helpContext.addComponentHelp(periodButt, "Periodic");
          _helpContext.addComponentHelp(daySpin, "DaySpin");
          _helpContext.addComponentHelp(dayLab, "DaySpin");
          _helpContext.addComponentHelp(hourSpin, "HourSpin");
          _helpContext.addComponentHelp(hourLab, "HourSpin");
          _helpContext.addComponentHelp(minSpin, "MinSpin");
          _helpContext.addComponentHelp(minLab, "MinSpin");
          _helpContext.addComponentHelp(okButt, "OK");
          _helpContext.addComponentHelp(clearButt, "Clear");
          _helpContext.addComponentHelp(cancelButt, "Cancel");
          _helpContext.addComponentHelp(helpButt, "Help");
          PropertyChangeListener help = newHelpListener();
          _helpContext.addPropertyChangeListener(help);
        } catch (Exception e) {
          new MessageDialog(this, true, e.toString()).show();
        }
    }

    public HelpContext getHelpContext() {
        return(_helpContext);
    }

    /**
     * Created lazily and reused, so initializeHelp and the Help button share one instance.
     */
    public HelpSystem getHelpSystem() {
        if (_helpSystem == null) {
            initHelpSystem();
        }
        return(_helpSystem);
    }

    /**
     * Builds the help system from its own bundle and the context's applet context and code base,
     * then publishes it in the context under HelpSystem.
     */
    private void initHelpSystem() {
        ResourceBundle bundle;
        try {
          if (_helpSystem == null) {
            bundle = ResourceBundle.getBundle(
              "wt.clients.scheduler.GenericSchedTimeFrameHelpRB", (
              WTContext.getContext()).getLocale());
            _helpSystem = new NFHelpSystem("scheduler",
                                           (getContext()).getAppletContext(),
              (getContext()).getCodeBase(), "OnlineHelp", bundle);
            getContext().put("HelpSystem", _helpSystem);
          }
        } catch (Exception e) {
          new MessageDialog(this, true, e.getLocalizedMessage()).show();
        }
    }

    /**
     * Only tool-description property changes are acted on: their new value becomes the status bar
     * text.
     */
    private PropertyChangeListener newHelpListener() {

        return(new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
          try {
            setContext(true);
            String propertyName = evt.getPropertyName();
            if (propertyName.equals("HelpContext.toolDescription")) {
              try {
                statusBar1.setStatusText((String) evt.getNewValue());
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          } finally {
              setContext(false);
          }
        }
      });
    }

    /**
     * _helpContext may be null when initializeHelp failed, hence the check.
     */
    private void stopHelp() {
        if (_helpContext != null) {
            _helpContext.stopIt();
        }
    }

    void helpButt_MouseReleased(MouseEvent event) {
    }

    /**
     * Dispatches checkbox state changes to the per-radio handlers by source.
     */
    class SymItem implements ItemListener {

        public void itemStateChanged(ItemEvent event) {
          Object object = event.getSource();

          if (object == periodButt) {
              periodButt_ItemStateChanged(event);
          } else if (object == onceButt) {
              onceButt_ItemStateChanged(event);
          } else if (object == immedButt) {
              immedButt_ItemStateChanged(event);
          } else if (object == onTimeButt) {
              onTimeButt_ItemStateChanged(event);
          }
        }
    }


    /**
     * false disables the spinners, saves their values and zeroes them; true enables them and
     * restores the saved values. Example: 2 days, 3 hours and 15 minutes saved on Once come back
     * when Periodic is picked. Enabling before any save leaves the current values as they are.
     */
    private void toggleAllSpinners(boolean bVal) {

       try {
         daySpin.setEnabled(bVal);
         daySpin.setEditable(bVal);

         hourSpin.setEditable(bVal);
         hourSpin.setEnabled(bVal);

         minSpin.setEditable(bVal);
         minSpin.setEnabled(bVal);
         if (!bVal) {
             if (_spinRecord == null) {
              _spinRecord = new SpinnerStates(daySpin.getCurrentLongValue(),hourSpin.getCurrentLongValue(),minSpin.getCurrentLongValue());
             } else {
                _spinRecord.update(daySpin.getCurrentLongValue(),hourSpin.getCurrentLongValue(),minSpin.getCurrentLongValue());
             }
             daySpin.setCurrentLongValue(0);
             daySpin.setCurrent(0);

             hourSpin.setCurrentLongValue(0);
             hourSpin.setCurrent(0);

             minSpin.setCurrentLongValue(0);
             minSpin.setCurrent(0);

          } else {
              // restore the values recorded when the spinners were disabled
              if (_spinRecord != null) {
                daySpin.setCurrentLongValue(_spinRecord.getDays());
                hourSpin.setCurrentLongValue(_spinRecord.getHours());
                minSpin.setCurrentLongValue(_spinRecord.getMins());
              }
          }
       } catch (PropertyVetoException e) {
         new MessageDialog(this, true, e.getLocalizedMessage()).show();

       }
    } // end toggleAllSpinners


    /**
     * Picking Once zeroes and locks the interval; the saved values return if Periodic is picked
     * again.
     */
    void onceButt_ItemStateChanged(ItemEvent event) {

       try {
         setContext(true);
         toggleAllSpinners(false);
       } finally {
         setContext(false);
       } 
    }

    /**
     * Returns the widgets to the snapshot taken at the end of construction; the mode flags and
     * _spinRecord are left as they are.
     */
    void clearButt_ActionPerformed(ActionEvent event) {

        try {
          setContext(true);
          _recorder.restore();
        } finally {
          setContext(false);
        }
    }

    class SymKey extends KeyAdapter {

        public void keyTyped(KeyEvent event) {
          Object object = event.getSource();
      } // keyTyped
    } // SymKey

    /**
     * Saves through the OK handler with a null event, which makes its finally block skip hiding
     * the frame, so the frame stays open and reloads in update mode.
     */
    void applyButt_ActionPerformed(ActionEvent event) {

        try {
          setContext(true);
          okButt_ActionPerformed(null);
          _bView = false;
          _bCreate = false;
          _bUpdate = true;
          setupUpdateMode();
        } finally {
          setContext(false);
        }
    } // applyButt_ActionPerformed

    /**
     * Creates or updates the item, then broadcasts a refresh. A caught failure shows a dialog and
     * nulls event, so the finally block leaves the frame open for correction; on success it stops
     * help and hides the frame.
     */
    void okButt_ActionPerformed(ActionEvent event) {

        try {
          setContext(true);
          this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
          if (this._bCreate) {
              createScheduleItem();
              RefreshService.getRefreshService().dispatchRefresh();
          } else {
              updateScheduleItem();
              RefreshService.getRefreshService().dispatchRefresh();
          }
        } catch (ParseException e) {
          new MessageDialog(this, true, e.getLocalizedMessage()).show();
          event = null;
        } catch (InstantiationException e) {
          new MessageDialog(this, true, e.getLocalizedMessage()).show();
          event = null;
        } catch (IllegalAccessException e) {
          new MessageDialog(this, true, e.getLocalizedMessage()).show();
          event = null;
        } catch (WTPropertyVetoException e) {
          new MessageDialog(this, true, e.getLocalizedMessage()).show();
          event = null;
        } catch (WTException e) {
          new MessageDialog(this, true, e.getLocalizedMessage()).show();
          event = null;
        } finally {
          this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
          if (event != null) {
              stopHelp();
              setVisible(false);
              setContext(false);
          }
        }
    } // end okButt_ActionPerformed

    /**
     * Copies the widgets into the stored item, which must not be null. An immediate item's next
     * time is now; otherwise it is the parsed start text. The item is then modified, refreshed and
     * wrapped in a new SchedInfo in update mode, so a later apply edits the saved copy.
     */
    private void updateScheduleItem()
    throws WTException,
        ParseException {

        ScheduleItem scheduleItem = this._schedInfo.getItem();

        if (null == scheduleItem) {
          throw new WTException(this._rb.getString("200"));
        }

        scheduleItem.setStartDate(computeStartDate());
        // 1 means run once and -1 means periodic, matching the test in computeViewWidgets.
        scheduleItem.setToBeRun(onceButt.getState() ? (long) 1 : (long) -1);
        scheduleItem.setImmediateMode(immedButt.getState());

        // check to see if we need to schedule immediate
        if (immedButt.getState()) {
          scheduleItem.setNextTime(new Timestamp(System.currentTimeMillis()));
        } else {
          java.util.Date date = WTStandardDateFormat.parse(this.startTimeField.
              getText(), this.format);
          scheduleItem.setNextTime(new Timestamp(date.getTime()));
        }

        // now check to see if this has to be run periodically or not
        if (scheduleItem.getToBeRun() != 1) {
          scheduleItem.setPeriodicity(computePeriodicity());
        }

        // update the scheduleItem
        ScheduleItem tmpItem = null;
        // The refresh reloads the item after modifyItem so that the wrapped SchedInfo holds the
        // persisted state.
        tmpItem = SchedulingHelper.service.modifyItem(scheduleItem);
        // refresh this item to recompute the nextTime
        ScheduleItem updScheduleItem =
          (ScheduleItem) PersistenceHelper.manager.refresh(tmpItem);
        // this is a cheat to go to update mode
        _schedInfo = new SchedInfo(updScheduleItem, 1
            , _schedInfo.getRB());
    } // end updateScheduleItem

    /**
     * Builds a new item from targetMethod, the queue, the timing widgets and the name and
     * description. It then makes one argument per target parameter and adds the item through the
     * scheduling service. The result is wrapped in a new SchedInfo in update mode.
     */
    private void createScheduleItem()
    throws WTException, // scheduleItem.addItem fails.
        WTPropertyVetoException, IllegalAccessException, InstantiationException, 
        ParseException {
        ScheduleItem scheduleItem = null;

        // create a newScheduleItem
        scheduleItem = ScheduleItem.newScheduleItem();

        // Prelude set the taskclazz and taskmethor
        String targetMethod = _schedInfo.getTargetMethod();
        // Split as in isArgWTObject: everything before the last dot is the class and the rest is
        // the method name.
        String methodClass = targetMethod.substring(0, targetMethod.lastIndexOf("."));
        String method = targetMethod.substring(targetMethod.lastIndexOf(".") + 1);

        // now set the value of the taskClazz
        scheduleItem.setTargetClass(methodClass);
        // now set the Value of the TaskMethod
        scheduleItem.setTargetMethod(method);
        // Set the QueueName
        scheduleItem.setQueueName(_schedInfo.getQueueName());
        // Set Start Date
        scheduleItem.setStartDate(this.computeStartDate());
        // Set the runTimes
        scheduleItem.setToBeRun(onceButt.getState() ? (long) 1 : (long) -1);
        // Set immediate mode
        scheduleItem.setImmediateMode(immedButt.getState());

        // now check to see if this has to be run periodically or not
        if (scheduleItem.getToBeRun() != 1) {
            scheduleItem.setPeriodicity(this.computePeriodicity());
        }
        // set ItemName and Description
        scheduleItem.setItemName(_schedInfo.getItemName());
        scheduleItem.setItemDescription(_schedInfo.getItemDescription());
        // And now the args

        ScheduleMethodArg[] scheduleMethodArg = null;

        if (null != this._args) {
            scheduleMethodArg = new ScheduleMethodArg[this._args.length];

            for (int index = 0; index < this._args.length; index++) {
              // A ScheduleHistory parameter carries only its class name and sequence number, not a
              // value.
              if (ScheduleHistory.class.isAssignableFrom(this._args[index])) {
                  // I am adding my Schedule History persistantArg
                  PersistantArg pArg = PersistantArg.newPersistantArg();
                  pArg.setSequenceNumber(index);
                  pArg.setClassName(this._args[index].getName());
                  scheduleMethodArg[index] = pArg;
              } else if (this._args[index].
                    newInstance() instanceof WTObject) {
                  // this is a WCObject, but now what are we going to get out
                  // here, references, so set the scheduleMethodArg
                  int i = this.objectChoice.getSelectedIndex();
                  Object objKey = _objList.elementAt(i);
                  Object objValue = _objTable.get(objKey);
                  WTObject obj = (WTObject) objValue;
                  PersistantArg pArg = PersistantArg.newPersistantArg();
                  pArg.setSequenceNumber(index);
                  ObjectReference objRef = ObjectReference.newObjectReference(
                      obj);
                  pArg.setArgRef(objRef);
                  scheduleMethodArg[index] = pArg;
              } else {
                  // In here we need to handle the Primitive Methods
                  String objValue = this.objectField.getText();
                  PrimitiveArg pArg = PrimitiveArg.newPrimitiveArg();
                  MethodArgument methodArgument = 
                            new MethodArgument(this._args[index], objValue);
                  pArg.setSequenceNumber(index);
                  pArg.setArgVal(methodArgument);
                  scheduleMethodArg[index] = pArg;
              }
            }
        }
        // Now lets add the ScheduleItem
        ScheduleItem returnVal = SchedulingHelper.service.addItem(scheduleItem,scheduleMethodArg);
        // this is a cheat to go to update mode
        _schedInfo = new SchedInfo(returnVal,1,_schedInfo.getRB());
    } // end createScheduleItem

    /**
     * Example: 1 day, 2 hours and 30 minutes give 86400 + 7200 + 1800 = 95400 s; all zeros give
     * the 30 s floor.
     */
    private long computePeriodicity() {
        // periodicity in seconds, with a 30 second minimum
        long result = ((daySpin.getCurrentLongValue()) * 24 * 60 * 60)
            + (hourSpin.getCurrentLongValue()) * 60 * 60
            + (minSpin.getCurrentLongValue()) * 60;
        if (result < 30) {
            result = 30;
        }
        return(result);
    }

    /**
     * Immediate gives a timestamp of 0. Otherwise the start text is parsed with the active pattern
     * and rejected when it is more than 60 s in the past. Example: 10:00 entered at 10:00:45
     * passes, but at 10:01:30 it is before the 10:00:30 limit and throws. An unparsable text
     * throws ParseException.
     */
    private Timestamp computeStartDate() throws ParseException, WTException {
        Timestamp Date = null;

        if (immedButt.getState()) {
          Date = new Timestamp(0L);
          // create a timestamp with value 0;
        } else {
          java.util.Date dtObj = WTStandardDateFormat.parse(this.startTimeField.
              getText(), this.format);

          Date = new Timestamp(dtObj.getTime());
          // compare the entered time with the current time in minute accuracy
          if (Date.before(new Timestamp(System.currentTimeMillis() - 60000))) {
              throw new WTException(this._rb.getString("205"));

          }
        }
        return(Date);
    }

    /**
     * True exactly when isArgWTObject last found a non-history WTObject parameter.
     */
    private boolean argIsWTObject() {
        boolean ret = false;

        if (_argClass == null) {
            ret = false;
        } else {
            ret = true;
        }
        return(ret);
    }

    /**
     * Only selection restores the spinners; deselection is handled by the Once handler.
     */
    void periodButt_ItemStateChanged(ItemEvent event) {

        try {
          setContext(true);

          if (periodButt.getState()) {
            toggleAllSpinners(true);
          }
        } finally {
          setContext(false);
        }
    }

    /**
     * Puts back the text saved when Immediate was picked, or the current time when none was saved,
     * then reruns enableWidgets so the start field unlocks.
     */
    void onTimeButt_ItemStateChanged(ItemEvent event) {

        try {
          setContext(true);
          if (_oldDates == null) {
            setDefaultStartDate();
          } else {
            startTimeField.setText(_oldDates);
          }

          enableWidgets();
        } finally {
          setContext(false);
        }
    }

    /**
     * Saves the current start text for a later switch back, blanks the field and reruns
     * enableWidgets to lock it.
     */
    void immedButt_ItemStateChanged(ItemEvent event) {

        try {
          setContext(true);

          if (_oldDates == null) {
            _oldDates = startTimeField.getText();
          } else {
            _oldDates = (startTimeField.getText());
          }
          startTimeField.setText("");
          enableWidgets();
        } finally {
          setContext(false);
        }
    }

    /**
     * Uses _helpSystem directly; getHelpSystem set it during initializeHelp.
     */
    void helpButt_ActionPerformed(ActionEvent event) {

        try {
          setContext(true);
          _helpSystem.showHelp("GenericSchedTimeFrame");
        } finally {
          setContext(false);
        }
    }

    /**
     * Shared by all three spinners; see updateDateWidgets for when the shown date moves.
     */
    void daySpin_actionPerformed(ActionEvent event) {

        try {
          setContext(true);
          updateDateWidgets();
        } finally {
          setContext(false);
        }
    }

    /**
     * Holds the spinner values saved by toggleAllSpinners; the constructor takes days, hours and
     * minutes in that order.
     */
    private class SpinnerStates {
        long _dayVal;
        long _minVal;
        long _hourVal;

        public SpinnerStates(long days,long hours, long mins) {
          _dayVal = days;
          _minVal = mins;
          _hourVal = hours;
        }

        public synchronized void setDays(long val) {
            _dayVal = val;
        }

        public long getDays() {
            return(_dayVal);
        }

        public synchronized void setMins(long val) {
            _minVal = val;
        }

        public long getMins() {
            return(_minVal);
        }

        public synchronized void setHours(long val) {
            _hourVal = val;
        }

        public long getHours() {
            return(_hourVal);
        }


        public synchronized void update(long days, long hours, long min) {
            _dayVal = days;
            _minVal = min;
            _hourVal = hours;
        }
    }

    /**
     * Snapshot of the widgets taken when constructed, written back by restore. It records either
     * the Choice or the text field, whichever exists, and the baseline next time. The enabled and
     * editable states of the day spinner stand for all three spinners.
     */
    private class RememberMe {
        String _startDate = "";
        boolean _dateEnabled = false;
        boolean _dateEditable = false;
        String _startTime = "";
        boolean _startEnabled = false;
        boolean _startEditable = false;
        boolean _immedState = false;
        boolean _onTimeState = false;
        boolean _choiceEnabled = false;
        int _choiceIndex = 0;
        String _objField = "";
        boolean _objEnabled = false;
        boolean _objEditable = false;
        boolean _enabled;
        boolean _enableOn;
        boolean _onceState = false;
        boolean _spinsEnabled = false;
        boolean _spinsEditable = false;
        boolean _periodState = false;
        long _days = 0;
        long _hours = 0;
        long _mins = 0;
        Timestamp _oldNextTimeDate = null;

        public RememberMe() {
          _startTime = startTimeField.getText();
          _startEnabled = startTimeField.isEnabled();
          _startEditable = startTimeField.isEditable();
          _immedState = immedButt.getState();
          _onTimeState = onTimeButt.getState();

          if (objectChoice != null) {
            _choiceEnabled = objectChoice.isEnabled();
            _choiceIndex = objectChoice.getSelectedIndex();
          } else if (objectField != null) {
            _objField = objectField.getText();
            _objEnabled = objectField.isEnabled();
            _objEditable = objectField.isEditable();
          }

          _onceState = onceButt.getState();
          _periodState = periodButt.getState();
          _spinsEnabled = daySpin.isEnabled();
          _spinsEditable = daySpin.isEditable();
          _mins = minSpin.getCurrentLongValue();
          _hours = hourSpin.getCurrentLongValue();
          _days = daySpin.getCurrentLongValue();
          _oldNextTimeDate = _oldNextTime;
        }

        /**
         * Writes the saved text, radio states, object widget and spinner values back. It does not
         * call enableWidgets, so the saved enabled and editable states are what remain.
         */
        public void restore() {
          startTimeField.setText(_startTime);
          startTimeField.setEnabled(_startEnabled);
          startTimeField.setEditable(_startEditable);
          immedButt.setState(_immedState);
          onTimeButt.setState(_onTimeState);

          if (objectChoice != null) {
            objectChoice.setEnabled(_choiceEnabled);
            objectChoice.select(_choiceIndex);
          } else if (objectField != null) {
            objectField.setText(_objField);
            objectField.setEnabled(_objEnabled);
            objectField.setEditable(_objEditable);
          }

          onceButt.setState(_onceState);
          periodButt.setState(_periodState);
          // Resets the updateDateWidgets baseline time to its value at snapshot time.
          _oldNextTime = _oldNextTimeDate;

          try {
            daySpin.setCurrentLongValue(_days);
            daySpin.setEditable(_spinsEditable);
            daySpin.setEnabled(_spinsEnabled);
            hourSpin.setCurrentLongValue(_hours);
            hourSpin.setEditable(_spinsEditable);
            hourSpin.setEnabled(_spinsEnabled);
            minSpin.setCurrentLongValue(_mins);
            minSpin.setEditable(_spinsEditable);
            minSpin.setEnabled(_spinsEnabled);

          }
          catch (PropertyVetoException pve) {
          }
        }
    }
}
