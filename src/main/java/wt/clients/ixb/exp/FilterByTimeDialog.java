/*
 * Modal dialog that lets a user build a time filter, either as an explicit from/to range typed in
 * a local date format or as a duration of hours, days or months back from now. Two radio buttons
 * switch between the modes, and their item listeners enable one group of inputs and clear the
 * other. On OK, the chosen bounds are validated and shifted by the client's GMT offset. They are
 * then encoded as "from#to#offset" and sent with the navigator id to IXBHelper.service for a
 * localized description. The result is handed to whichever owning panel the constructor received.
 * The resource bundle and font are static, so each new dialog overwrites them for all instances.
 */
package wt.clients.ixb.exp;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import wt.clients.gui.MessageDialog;
import wt.clients.ixb.IXBOptions;
import wt.clients.ixb.util.ButtonWithFixedTooltip;
import wt.clients.util.FontUtility;
import wt.help.HelpSystem;
import wt.help.NFHelpSystem;
import wt.ixb.clientAccess.IXBHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTStandardDateFormat;

/**
 *   Dialog window, which give the possibility to choice specific time interval.
 */
public class FilterByTimeDialog extends JDialog {
	/**
	 * Navigator id sent with every filter description to the server and stored in the resulting
	 * IXBSelectedNavInfo.
	 */
	String navigatorId;
    JFrame parent; //parent for this dialog
    JList addToList; //pointer to list of selected nodes, to which this dialog has to add item
    /**
     * Exactly one of genP and objP is set, depending on which constructor ran; OK uses the
     * non-null one to add the new list item.
     */
    GeneralPanel genP = null;
    ObjectExpPanel objP;
    //labels
    private JLabel fromL;
    private JLabel toL;
    private JRadioButton rTimeRange;
    private JRadioButton rPastDur;
    private JTextField fromTime;
    private JTextField toTime;
    private LimitValueTextField duration;
    private JComboBox hourDayMonthDropDown;
    /**
     * Working bounds filled in by the OK handler, either parsed from the text fields or computed
     * from the duration, then replaced by their GMT-shifted values.
     */
    private Date fromDate;
    private Date toDate;
    private ButtonWithFixedTooltip chooseFrom;
    private ButtonWithFixedTooltip chooseTo;
    private ButtonGroup gr = new ButtonGroup();
    private static final int TIME_UNIT_NUM = 3;
    /**
     * Holds hour, day and month entries in that order, with internal codes "H", "D" and "M" that
     * the OK handler matches to pick the calculation.
     */
    private TimeUnitClass[] hdmArr = new TimeUnitClass[TIME_UNIT_NUM];
    private String helpLbl; //label of 'Help' button
    private HelpSystem helpSystem;

    /**
     * Static and reassigned by each constructor from the owning panel's bundle, so a later dialog
     * changes the bundle used by an earlier one still open.
     */
    private static ResourceBundle rb;
    private static Font crossLocaleFont = null;

    // dimensions
    private static int height = 340;
    private static int width = 700;
    /**
     * Set from bundle key "309", or DEFAULT_DATE_FORMAT when that entry is empty; used both to
     * prefill the fields and to parse them, so the two always agree.
     */
    private String dtFormatForInput = null; //user's local format for data/time, which has to be used when user inputs data/time
    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm";
	private boolean isEnglishLocale = false; //the time chooser buttons are only offered for English

    //Constructor for "General Panel"
    public FilterByTimeDialog(JFrame jf, GeneralPanel gp,
                              JList list, String navId) {
	super(jf);
	// The panel and its bundle must be stored before rendering, because renderFilterByTimeDialog
	// reads rb for every label.
	genP = gp;
	rb = genP.rb;
	renderFilterByTimeDialog(jf, list, navId);
        try {
            // The frame is cast to IXBExportFrame; a different frame type throws
            // ClassCastException, which this catch reports, leaving helpSystem null so the Help
            // button does nothing.
            helpSystem = new NFHelpSystem("ExportImport", ((IXBExportFrame)jf).getContext().getAppletContext(),
                                         ((IXBExportFrame)jf).getContext().getCodeBase(),
                                          IXBOptions.HELP_TARGET,
                                          ResourceBundle.getBundle(IXBOptions.HELP_RESOURCE, WTContext.getContext().getLocale()));
        } catch (Exception ex) {
            ex.printStackTrace();
            MessageDialog md = new MessageDialog(this, true, ex.getLocalizedMessage());
            md.setVisible(true);
        }

    };//end of constructor for "General Panel"

    /**
     * Builds the whole layout and wires all listeners; it relies on rb already being set and runs
     * before the help system is created.
     */
    private void renderFilterByTimeDialog(JFrame jf, JList list, String navId) {
      navigatorId = navId;
    
    
	parent = jf;
	addToList = list;
	setModal(true);

	//initialized 'dtFormatForInput'
	isEnglishLocale = isEnglishLoclale();
	String format = rb.getString("309");
	if (format != null && !format.equals("")) {
	    dtFormatForInput = format;
	}
	else {
                dtFormatForInput = DEFAULT_DATE_FORMAT; //default set
      }
      // Bundle key "310" is only the format hint shown beside the fields, with its own fallback;
      // parsing still uses dtFormatForInput from key "309".
      String format2 = rb.getString("310");
	String label = format2;
	   if(format2 == null || format2.equals("")) {
                 label = DEFAULT_DATE_FORMAT; //default set
           }
	
	hdmArr[0] = (new TimeUnitClass(rb.getString("96"), "H"));
	hdmArr[1] = (new TimeUnitClass(rb.getString("49"), "D"));
	hdmArr[2] = (new TimeUnitClass(rb.getString("50"), "M"));

	setTitle(rb.getString("44"));
	// Centers the dialog on screen, e.g. a 1920-pixel-wide screen gives x = (1920 - 700) / 2 =
	// 610.
	setSize(width, height);
	Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
	setLocation((dim.width - width) / 2, (dim.height - height) / 2);
	this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

	JPanel jp = new JPanel();

	crossLocaleFont = FontUtility.getCrossLocaleFont(jp.getFont(), WTContext.getContext(this).getLocale());
        jp.setLayout(new BorderLayout(0, 0));
        this.getContentPane().add(jp);
        JPanel centerPanel = new JPanel();
        centerPanel.setLayout(new GridBagLayout());
        GridBagConstraints gBC = new GridBagConstraints();
        gBC.fill = GridBagConstraints.HORIZONTAL;

	// The range mode starts selected; adding both radio buttons to gr keeps the two modes mutually
	// exclusive.
	rTimeRange = new JRadioButton(rb.getString("46"), true);
	rTimeRange.setFont(crossLocaleFont);
        gr.add(rTimeRange);
        gBC.weightx = 0.5d;
        gBC.fill = GridBagConstraints.HORIZONTAL;
        gBC.ipady = 0;
        gBC.weighty = 1.0d;
        gBC.gridwidth = 1;
        gBC.gridx = 0;
        gBC.gridy = 0;
        centerPanel.add(rTimeRange, gBC);

        JPanel centerPanel2_1 = new JPanel();
        centerPanel2_1.setLayout(new FlowLayout(FlowLayout.LEFT));
        fromL = new JLabel(rb.getString("51"));
	fromL.setFont(crossLocaleFont);
        centerPanel2_1.add(fromL);
        fromTime = new JTextField(17);
	fromTime.setFont(crossLocaleFont);
        fromTime.setEditable(true);
        fromTime.setEnabled(true);
        // Both fields start with the current time in the input format, so an untouched range has
        // equal bounds and fails the later "to after from" check.
        fromTime.setText(WTStandardDateFormat.format(new Date(), dtFormatForInput));
        centerPanel2_1.add(fromTime);
        JLabel fromFormatLabel = new JLabel(label);
	fromFormatLabel.setFont(crossLocaleFont);
        centerPanel2_1.add(fromFormatLabel);
        //***** BUTTON: chooseFrom *****
	if (isEnglishLocale) {
             chooseFrom = new ButtonWithFixedTooltip(rb.getString("43"),
                                             rb.getString("58"), crossLocaleFont);
             String buttonLabel = new String(rb.getString("43"));
	    chooseFrom.setFont(crossLocaleFont);
             chooseFrom.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
		    buttonFromActionPerformed(ev);
                }
            });

             centerPanel2_1.add(chooseFrom);
	}
       // Blank labels pad the flow row so the field sits at the left of the wider grid cell.
       centerPanel2_1.add(new JLabel("          "));
       centerPanel2_1.add(new JLabel("          "));
       centerPanel2_1.add(new JLabel("          "));

       centerPanel2_1.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
       gBC.fill = GridBagConstraints.HORIZONTAL;
       gBC.weightx  = 0d;
       gBC.gridwidth = 5;
       gBC.gridx = 1;
       gBC.gridy = 1;
       centerPanel.add(centerPanel2_1, gBC);

       JPanel centerPanel2_2 = new JPanel();
       centerPanel2_2.setLayout(new FlowLayout(FlowLayout.LEFT));
       centerPanel2_2.add(new JLabel("   "));
       toL = new JLabel(rb.getString("52"));
	toL.setFont(crossLocaleFont);
       centerPanel2_2.add(toL);
       toTime = new JTextField(17);
	toTime.setFont(crossLocaleFont);
       toTime.setEditable(true);
       toTime.setEnabled(true);
       toTime.setText(WTStandardDateFormat.format(new Date(), dtFormatForInput));
       centerPanel2_2.add(toTime);
       JLabel toFormatLabel = new JLabel(label);
       toFormatLabel.setFont(crossLocaleFont);
       centerPanel2_2.add(toFormatLabel);
       //***** BUTTON: chooseTo *****
	if (isEnglishLocale) {
             chooseTo = new ButtonWithFixedTooltip(rb.getString("43"),
                                             rb.getString("59"), crossLocaleFont);
             chooseTo.setFont(crossLocaleFont);
             chooseTo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ev) {
		    buttonToActionPerformed(ev);
                }
            });
             centerPanel2_2.add(chooseTo);
	}
       centerPanel2_2.add(new JLabel("          "));
       centerPanel2_2.add(new JLabel("          "));
       centerPanel2_2.add(new JLabel("          "));

       centerPanel2_2.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
       gBC.fill = GridBagConstraints.HORIZONTAL;
       gBC.weightx  = 0d;
       gBC.gridwidth = 5;
       gBC.gridx = 1;
       gBC.gridy = 2;
       centerPanel.add(centerPanel2_2, gBC);

        rPastDur = new JRadioButton(rb.getString("47"), false);
	rPastDur.setFont(crossLocaleFont);
        gr.add(rPastDur);
        gBC.weightx = 0.5d;
        gBC.fill = GridBagConstraints.HORIZONTAL;
        gBC.gridwidth = 1;
        gBC.gridx = 0;
        gBC.gridy = 3;
        centerPanel.add(rPastDur, gBC);
        JPanel centerPanel4 = new JPanel(new FlowLayout(FlowLayout.LEFT));

	// The combo shows each TimeUnitClass through its toString, i.e. the localized label, and
	// starts on hours.
	hourDayMonthDropDown = new JComboBox(hdmArr);
        hourDayMonthDropDown.setSelectedIndex(0);

	// For English bundles the unit combo starts disabled to match the default range mode; for
	// other languages it starts enabled.
	if (isEnglishLocale) {
	    hourDayMonthDropDown.setEnabled(false);
	} else {
	    hourDayMonthDropDown.setEnabled(true);
	}

        hourDayMonthDropDown.setToolTipText(rb.getString("61"));
	hourDayMonthDropDown.setFont(crossLocaleFont);
        centerPanel4.add(hourDayMonthDropDown);
        // The duration field starts as "0" and disabled; the past-duration listener enables it and
        // the range listener clears it again.
        duration = new LimitValueTextField("0");
	duration.setColumns(8);
	duration.setToolTipText(rb.getString("62"));
	duration.setFont(crossLocaleFont);
        duration.setEnabled(false);
        centerPanel4.add(duration);

        centerPanel4.add(new JLabel("          "));
        centerPanel4.add(new JLabel("          "));
        centerPanel4.add(new JLabel("          "));

        centerPanel4.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        gBC.fill = GridBagConstraints.HORIZONTAL;
        gBC.weightx = 0d;
        gBC.gridwidth = 5;
        gBC.gridx = 1;
        gBC.gridy = 4;
        centerPanel.add(centerPanel4, gBC);

        centerPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
                                                             rb.getString("45"), TitledBorder.CENTER,
                                                             TitledBorder.TOP, crossLocaleFont));

        jp.add(centerPanel, BorderLayout.CENTER);
        JPanel southPanel = new JPanel();
	String okText = rb.getString("37");
	// OK routes to buttonOkActionPerformed, which closes the dialog only on success.
	ButtonWithFixedTooltip bOk = new ButtonWithFixedTooltip(okText,
		     rb.getString("81"), crossLocaleFont);
	bOk.setFont(crossLocaleFont);
        bOk.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent ev) {
		buttonOkActionPerformed(ev);
           }
	});

	String cancelText = rb.getString("38");
	ButtonWithFixedTooltip bCancel = new ButtonWithFixedTooltip(cancelText,
		     rb.getString("82"), crossLocaleFont);
	bCancel.setFont(crossLocaleFont);
	// Cancel just hides and disposes the dialog, adding nothing to the list.
	bCancel.addActionListener(new ActionListener() {
	     public void actionPerformed(ActionEvent ev) {
		setVisible(false);
		dispose();
	     }
	});
        helpLbl = rb.getString("72");
        ButtonWithFixedTooltip bHelp = new ButtonWithFixedTooltip(helpLbl,
                    rb.getString("76"), crossLocaleFont);
        bHelp.setFont(crossLocaleFont);
        bHelp.addActionListener(new ActionListener() {
           public void actionPerformed(ActionEvent ev) {
                      // helpSystem stays null when the constructor failed to build it, so the
                      // check keeps Help from throwing.
                      if (helpSystem != null) helpSystem.showHelp("DateModifiedContext");
           }
        });

        JPanel southPanel2 = new JPanel();
        southPanel2.setLayout(new GridLayout(1, 3, 5, 5));
        southPanel2.add(bOk);
        southPanel2.add(bCancel);
        southPanel2.add(bHelp);
        southPanel.add(southPanel2);
        jp.add(southPanel, BorderLayout.SOUTH);

        // Item listeners fire on both select and deselect, so each listener acts only when its own
        // button becomes selected.
        rTimeRange.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent ev) {
                if (rTimeRange.isSelected()) {
                    fromTime.setEnabled(true);
                    toTime.setEnabled(true);
		    if (isEnglishLocale) {
           		chooseFrom.setEnabled(true);
           	    	chooseTo.setEnabled(true);
		    }
                    // Re-selecting the range mode resets both bounds to the current time and
                    // empties the duration, discarding earlier input.
                    fromTime.setText(WTStandardDateFormat.format(new Date(), dtFormatForInput));
                    toTime.setText(WTStandardDateFormat.format(new Date(), dtFormatForInput));
                    hourDayMonthDropDown.setEnabled(false);
                    duration.setText(null);
                    duration.setEnabled(false);
                }//end if (rTimeRange.isSelected())
            }//end itemStateChanged(ItemEvent ev)
        });//end rTimeRange.addItemListener(new ItemListener() {

        rPastDur.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent ev) {
                if (rPastDur.isSelected()) {
                    // Switching to duration mode empties both date fields, so returning to range
                    // mode starts from fresh defaults.
                    fromTime.setText(null);
                    fromTime.setEnabled(false);
                    toTime.setText(null);
                    toTime.setEnabled(false);
		    if (isEnglishLocale) {
           	     	chooseFrom.setEnabled(false);
           	     	chooseTo.setEnabled(false);
		    }	
                    hourDayMonthDropDown.setEnabled(true);
                    duration.setEnabled(true);
                }//end if (rPastDur.isSelected())
            }//end itemStateChanged(ItemEvent ev)
        });//end rPastDur.addItemListener(new ItemListener() {

    }
    /**
     * Compares only the language of the bundle's locale, so any English region counts as English.
     */
    private boolean isEnglishLoclale() {
	boolean isEnglishLocale = false;

	if (rb.getLocale().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
	    	isEnglishLocale = true;
	} 
	return isEnglishLocale;
    }	

    //Constructor for "Object Panel"
    public FilterByTimeDialog(JFrame jf, ObjectExpPanel op,
                              JList list, String navId) {
	super(jf);
	objP = op;
	rb = objP.rb;
	renderFilterByTimeDialog(jf, list, navId);
        try {
            helpSystem = new NFHelpSystem("ExportImport", ((ObjectExpFrame)jf).getContext().getAppletContext(),
                                         ((ObjectExpFrame)jf).getContext().getCodeBase(),
                                          IXBOptions.HELP_TARGET,
                                          ResourceBundle.getBundle(IXBOptions.HELP_RESOURCE, WTContext.getContext().getLocale()));
        } catch (Exception ex) {
            ex.printStackTrace();
            MessageDialog md = new MessageDialog(this, true, ex.getLocalizedMessage());
            md.setVisible(true);
        }
    };//end of constructor for "Object Panel"

    public static void main(String[] args) {
	JFrame jf = new JFrame("TEST FRAME");
	jf.setSize(300, 150);
	jf.addWindowListener(new WindowAdapter() {
	    public void windowClosing(WindowEvent w) {
	        System.exit(0);
	    }
	});
	jf.setVisible(true);
	// The casts pick the "General Panel" constructor for this stand-alone launch.
	FilterByTimeDialog fbtd = new FilterByTimeDialog(jf, (GeneralPanel) null, null, (String) null);
	fbtd.setVisible(true);
    }

    /**
     * Shows a modal error with one "OK" button, parented to the owning frame rather than to this
     * dialog.
     */
    private void showErrorDialog(String title, String message) {
	String[] btn = new String[1];
	btn[0] = "OK";

	JOptionPane jop = new JOptionPane(message,
					  JOptionPane.ERROR_MESSAGE,
					  0,
					  null,
					  btn,
					  btn[0]);
	jop.setFont(crossLocaleFont);
	jop.createDialog(parent, title).show();
    }

    /**
     * Subtracts whole hours in milliseconds, e.g. 2 hours is 2 * 3,600,000 = 7,200,000 ms before
     * now.
     */
    private Date calcBackHours(long longAmnt) { //return Date on 'longAmnt' hours ago
        Date returnValue = new Date(System.currentTimeMillis() -
                                    (long) (60l * 60l *longAmnt * 1000l ));
        return (returnValue);
    }

    /**
     * A day is counted as 24 hours, e.g. 3 days becomes calcBackHours(72).
     */
    private Date calcBackDays(long longAmnt) { //return Date on 'longAmnt' days ago
                     return this.calcBackHours(24l*longAmnt);
    }

    /**
     * Steps back calendar months while keeping the time of day; the day of month is capped at 28,
     * so for example the 31st yields the 28th.
     */
    private Date calcBackMonths(long longAmnt) {//return Date on 'longAmnt' months ago
        Date returnValue = new Date(System.currentTimeMillis());
        int day = returnValue.getDate();
        int month = returnValue.getMonth();
        int year = returnValue.getYear();
        if (day > 28) day = 28;
        // The cast applies to longAmnt before dividing; e.g. 14 months gives yearDiff 1 and
        // monthDiff 2.
        int yearDiff = (int) longAmnt / 12;
        int monthDiff = (int) longAmnt % 12;
        // When the subtraction would reach zero or below, the month wraps by 12 and one more year
        // is taken off; e.g. month 3 with monthDiff 3 gives month 12 one year back, which setMonth
        // rolls into month 0 of the original year.
        if (month > monthDiff) month = month - monthDiff;
        else {
            month = month - monthDiff + 12;
            yearDiff++;
        }
        // Day, year and month are set in that order and the day is already capped at 28, so the
        // intermediate dates stay within the target month.
        returnValue.setDate(day);
        returnValue.setYear(year - yearDiff);
        returnValue.setMonth(month);
        return (returnValue);
    }
    //This method is used to convert a time to be GMT.
    private Date adjustToGMT(Date time) {
      Date returnValue = null;
      if (time != null) {
        long local = time.getTime() - getGMTOffset();
        returnValue = new Date(local);
      } else {
         returnValue = null;
      }
        return returnValue;
    }
    //This method is used to get the difference between the client time and GMT.
    private long getGMTOffset() {
      java.util.Calendar calendar = java.util.Calendar.getInstance();
      TimeZone zone = WTContext.getContext().getTimeZone();
      long localOffset = calendar.get(java.util.Calendar.ZONE_OFFSET);
      if (zone != null && zone.inDaylightTime(calendar.getTime())) {
         localOffset += zone.getDSTSavings();
      }
      return localOffset;
    }

    /**
     * Validates the active mode, builds the filter description, asks the server to localize it and
     * adds it to the owning panel's list. Every failure shows an error and returns with the dialog
     * still open.
     */
    void buttonOkActionPerformed(ActionEvent ev) {
	String errTitle = rb.getString("56");
	String errMessage = rb.getString("57");

	if (rPastDur.isSelected()) {
	    String dur = duration.getText();

	    // An empty duration is rejected the same way as non-numeric or non-positive input, all
	    // with bundle messages "56" and "57".
	    if (dur != null && !dur.equals("")) {
		long amnt = -1;

		try {
		    amnt = Long.parseLong(dur);
		} catch (NumberFormatException e) {
		    showErrorDialog(errTitle, errMessage);
		    return;
		}

		if (amnt < 1) {
		    showErrorDialog(errTitle, errMessage);
		    return;
		}
	      // The selected unit's internal code decides the start; exactly one of the three checks
	      // matches because hdmArr holds only these codes.
	      TimeUnitClass curHDM = (TimeUnitClass) hourDayMonthDropDown.getSelectedItem();
     		String internalU = curHDM.internalU;
 		if(internalU.equals("H")) fromDate = calcBackHours(amnt);
    		if(internalU.equals("D")) fromDate = calcBackDays(amnt);
     		if(internalU.equals("M")) fromDate = calcBackMonths(amnt);

	      // In duration mode the upper bound is always the current moment.
	      toDate = new Date(System.currentTimeMillis());

              //converts, the date selected to GMT started formating.
              fromDate = adjustToGMT(fromDate);
              toDate = adjustToGMT(toDate);

               // The deprecated Date getters return year minus 1900 and a zero-based month, which
               // is what this Timestamp constructor expects; seconds and nanoseconds are zeroed,
               // so bounds have minute precision.
               String techDescForFilter = getTechDescForFilter(
                               new Timestamp(fromDate.getYear(), fromDate.getMonth(), fromDate.getDate(),
                                                                fromDate.getHours(), fromDate.getMinutes(), 0, 0),
                               new Timestamp(toDate.getYear(), toDate.getMonth(), toDate.getDate(),
                                                                toDate.getHours(), toDate.getMinutes(), 0, 0)               );
               String localizedDescrForInitedFilter = null;
               try {
                 // A WTException here aborts with the server's message and nothing is added to the
                 // list.
                 localizedDescrForInitedFilter = IXBHelper.service.getLocalizedDescrForInitedFilter(this.navigatorId, techDescForFilter);
               } catch (WTException e) {
                  showErrorDialog("Error from server!!!", e.toString());
                  return;
               }
               IXBSelectedNavInfo selInfo = new IXBSelectedNavInfo(techDescForFilter,
                                                                  localizedDescrForInitedFilter,
                                                                  this.navigatorId);

               //add the filter description to the list
               if (genP != null) {
                  genP.addItemToList(addToList, selInfo);
               } else if (objP != null) {
                  objP.addItemToList(addToList, selInfo);
               }

	       // Reached only after every check and the server call have succeeded.
	       this.setVisible(false);
	       this.dispose();
	    } else {
		showErrorDialog(errTitle, errMessage);
		return;
	    }//ENDIF: (dur == null || dur.equals(""))
	} else if (rTimeRange.isSelected()) {
	    String from = fromTime.getText();
	    String to   = toTime.getText();
	    
		 // Either bound may be left blank for an open-ended range, since whitespace-only text
		 // counts as empty; both blank is rejected below.
		 if (!stringIsEmpty(from)) {
	   		 		
	   		try { 
	   			fromDate = WTStandardDateFormat.parse(from, dtFormatForInput); 
			} catch (ParseException ex2) 
			{ 
			 String tmpTitle = rb.getString("122");
			 // The parse error message ends with the expected format string so the user can see
			 // what to type.
			 JOptionPane.showMessageDialog(this, rb.getString("121") +  dtFormatForInput, tmpTitle, JOptionPane.ERROR_MESSAGE);
			 return;
			}
		} 
		else
		{
			fromDate = null; 
		}

		if (!stringIsEmpty(to)) 
		{
	   		try { 
	   			toDate = WTStandardDateFormat.parse(to, dtFormatForInput); 
	   		} 
	   		catch (ParseException ex2) 
	   		{ 
    				String tmpTitle = rb.getString("123");
    				JOptionPane.showMessageDialog(this, rb.getString("121") +  dtFormatForInput, tmpTitle, JOptionPane.ERROR_MESSAGE);
	   			return;  	
	   		}
		} 
		else 
		{
			toDate = null;
		}
	
		// At least one bound must be present; when both are, "to" must be strictly later, so equal
		// bounds are rejected with message "55".
		if ( (toDate == null) && (fromDate == null))
		{

	   		String tmpTitle = rb.getString("207");
	    		showErrorDialog(tmpTitle, tmpTitle);
	    		return;
		} 
  		else if ((toDate != null) && (fromDate != null) && (!toDate.after(fromDate))) {

	    		String tmpTitle = rb.getString("55");
	    		showErrorDialog(tmpTitle, tmpTitle);
	    		return;
		}

	    // After validation the duration inputs are locked against editing before the description
	    // is built.
	    duration.setEditable(false);
	    hourDayMonthDropDown.setEditable(false);

              //converts, the date selected to GMT started formating.
              fromDate = adjustToGMT(fromDate);
              toDate = adjustToGMT(toDate);
               // A missing bound becomes a null Timestamp, which getTechDescForFilter writes as
               // the text "null".
               String techDescForFilter = getTechDescForFilter(
                       (fromDate==null)?null:new Timestamp(fromDate.getYear(), fromDate.getMonth(), fromDate.getDate(),
                                        fromDate.getHours(), fromDate.getMinutes(), 0, 0),
                       (toDate==null)?null:new Timestamp(toDate.getYear(), toDate.getMonth(), toDate.getDate(),
                       			toDate.getHours(), toDate.getMinutes(), 0, 0)
               );
                String localizedDescrForInitedFilter = null;
                try {
                  localizedDescrForInitedFilter = IXBHelper.service.getLocalizedDescrForInitedFilter(this.navigatorId, techDescForFilter);
                } catch (WTException e) {
                  showErrorDialog("Error from server!!!", e.toString());
                  return;
                }
                IXBSelectedNavInfo selInfo = new IXBSelectedNavInfo(techDescForFilter,
                                                                  localizedDescrForInitedFilter,
                                                                  this.navigatorId);

               //add the filter description to the list
                if (genP != null) {
                   genP.addItemToList(addToList, selInfo);
                } else if (objP != null) {
                   objP.addItemToList(addToList, selInfo);
                }

	        this.setVisible(false);
	        this.dispose();
	} // ENDIF: rTimeRange.isSelected()
    }

     /**
      * Follows the same flow as buttonOkActionPerformed but always adds the result to objP, so it
      * needs the dialog to have been built with the "Object Panel" constructor.
      */
     void buttonOkActionPerformedForObjectExpPanel(ActionEvent ev) {
	String errTitle = rb.getString("56");
	String errMessage = rb.getString("57");

	if (rPastDur.isSelected()) {
	    String dur = duration.getText();

	    if (dur != null && !dur.equals("")) {
		long amnt = -1;

		try {
		    amnt = Long.parseLong(dur);
		} catch (NumberFormatException e) {
		    showErrorDialog(errTitle, errMessage);
		    return;
		}

		if (amnt < 1) {
		    showErrorDialog(errTitle, errMessage);
		    return;
		}
	      TimeUnitClass curHDM = (TimeUnitClass) hourDayMonthDropDown.getSelectedItem();
     		String internalU = curHDM.internalU;
 		if(internalU.equals("H")) fromDate = calcBackHours(amnt);
    		if(internalU.equals("D")) fromDate = calcBackDays(amnt);
     		if(internalU.equals("M")) fromDate = calcBackMonths(amnt);

	      toDate = new Date(System.currentTimeMillis());

              //converts, the date selected to GMT started formating.
              fromDate = adjustToGMT(fromDate);
              toDate = adjustToGMT(toDate);

               // Same minute-precision Timestamp conversion as in the shared OK handler.
               String techDescForFilter = getTechDescForFilter(
                               new Timestamp(fromDate.getYear(), fromDate.getMonth(), fromDate.getDate(),
                                                                fromDate.getHours(), fromDate.getMinutes(), 0, 0),
                               new Timestamp(toDate.getYear(), toDate.getMonth(), toDate.getDate(),
                                                                toDate.getHours(), toDate.getMinutes(), 0, 0)               );
               String localizedDescrForInitedFilter = null;
               try {
                 localizedDescrForInitedFilter = IXBHelper.service.getLocalizedDescrForInitedFilter(this.navigatorId, techDescForFilter);
               } catch (WTException e) {
                  showErrorDialog("Error from server!!!", e.toString());
                  return;
               }
               IXBSelectedNavInfo selInfo = new IXBSelectedNavInfo(techDescForFilter,
                                                                  localizedDescrForInitedFilter,
                                                                  this.navigatorId);

               //add the filter description to the list
               objP.addItemToList(addToList, selInfo);

	       this.setVisible(false);
	       this.dispose();
	    } else {
		showErrorDialog(errTitle, errMessage);
		return;
	    }//ENDIF: (dur == null || dur.equals(""))
	} else if (rTimeRange.isSelected()) {
	    String from = fromTime.getText();
	    String to   = toTime.getText();
	    
		 if (!stringIsEmpty(from)) {
	   		 		
	   		try { 
	   			fromDate = WTStandardDateFormat.parse(from, dtFormatForInput); 
			} catch (ParseException ex2) 
			{ 
			 String tmpTitle = rb.getString("122");
			 JOptionPane.showMessageDialog(this, rb.getString("121") +  dtFormatForInput, tmpTitle, JOptionPane.ERROR_MESSAGE);
			 return;
			}
		} 
		else
		{
			fromDate = null; 
		}

		if (!stringIsEmpty(to)) 
		{
	   		try { 
	   			toDate = WTStandardDateFormat.parse(to, dtFormatForInput); 
	   		} 
	   		catch (ParseException ex2) 
	   		{ 
    				String tmpTitle = rb.getString("123");
    				JOptionPane.showMessageDialog(this, rb.getString("121") +  dtFormatForInput, tmpTitle, JOptionPane.ERROR_MESSAGE);
	   			return;  	
	   		}
		} 
		else 
		{
			toDate = null;
		}
	
		// Same bound rules as the shared handler: at least one bound present, and "to" strictly
		// after "from" when both exist.
		if ( (toDate == null) && (fromDate == null))
		{

	   		String tmpTitle = rb.getString("207");
	    		showErrorDialog(tmpTitle, tmpTitle);
	    		return;
		} 
  		else if ((toDate != null) && (fromDate != null) && (!toDate.after(fromDate))) {

	    		String tmpTitle = rb.getString("55");
	    		showErrorDialog(tmpTitle, tmpTitle);
	    		return;
		}

	    duration.setEditable(false);
	    hourDayMonthDropDown.setEditable(false);

              //converts, the date selected to GMT started formating.
              fromDate = adjustToGMT(fromDate);
              toDate = adjustToGMT(toDate);
               String techDescForFilter = getTechDescForFilter(
                       (fromDate==null)?null:new Timestamp(fromDate.getYear(), fromDate.getMonth(), fromDate.getDate(),
                                        fromDate.getHours(), fromDate.getMinutes(), 0, 0),
                       (toDate==null)?null:new Timestamp(toDate.getYear(), toDate.getMonth(), toDate.getDate(),
                       			toDate.getHours(), toDate.getMinutes(), 0, 0)
               );
                String localizedDescrForInitedFilter = null;
                try {
                  localizedDescrForInitedFilter = IXBHelper.service.getLocalizedDescrForInitedFilter(this.navigatorId, techDescForFilter);
                } catch (WTException e) {
                  showErrorDialog("Error from server!!!", e.toString());
                  return;
                }
                IXBSelectedNavInfo selInfo = new IXBSelectedNavInfo(techDescForFilter,
                                                                  localizedDescrForInitedFilter,
                                                                  this.navigatorId);

               //add the filter description to the list
                objP.addItemToList(addToList, selInfo);

	        this.setVisible(false);
	        this.dispose();
	} // ENDIF: rTimeRange.isSelected()
    }

    void buttonFromActionPerformed(ActionEvent ev) {
    	// The chooser is given the "from" text field and the dialog's bundle.
    	new TimeChooserDialog(parent, fromTime, rb).show(true);
    }

    void buttonToActionPerformed(ActionEvent ev) {
        // The chooser is given the "to" text field and the dialog's bundle.
        new TimeChooserDialog(parent, toTime, rb).show(true);
    }

    /**
     * Encodes the filter as "from#to#offset", where each bound is Timestamp.toString() or the
     * literal "null" and the offset is the current getGMTOffset in milliseconds, e.g.
     * "null#T#3600000" for an open start.
     */
    private String getTechDescForFilter(java.sql.Timestamp fromDate, java.sql.Timestamp toDate) {
      String fromDateStr = (fromDate == null) ? "null" : fromDate.toString();
      String toDateStr = (toDate == null) ? "null" : toDate.toString();
      return fromDateStr + "#" + toDateStr + "#" + java.lang.Long.toString(getGMTOffset());
    }

    private boolean stringIsEmpty(String str) {
      // Null, empty and whitespace-only strings all count as empty.
      return str==null||str.trim().equals("") ? true:false;

    }

  /**
   * Inner, non-static text field whose document limits the duration; it uses the outer dialog's rb
   * and showErrorDialog for its warning.
   */
  class LimitValueTextField extends JTextField {

 	private static final String DURATION_LIMIT_STRING = "1000";
 	private static final int DURATION_LIMIT_VALUE = 1000;

	public LimitValueTextField(String text) {
		super(text);
	}

   	protected Document createDefaultModel() {
        	return new LimitValueDocument();
   	}//end protected Document createDefaultModel() {

    	class LimitValueDocument extends PlainDocument {

   		/**
   		 * Inserts first and then parses the whole field. If the text is not an int, such as "-"
   		 * alone, letters or a number past int range, the inserted piece is removed again. A value
   		 * above 1000 raises the error and resets the field to "1000"; for example, typing 5 after
   		 * "1000" gives 10005. The reset text parses to exactly 1000, so it does not trigger the
   		 * limit again.
   		 */
   		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
    
            		// The insert happens first, and the whole resulting text is then parsed.
            		// Non-numeric input is removed again.
            		super.insertString(offs, str, a);

			int value;
			try {
				value = Integer.parseInt(LimitValueTextField.this.getText());
			} catch (NumberFormatException e) {
				super.remove(offs, str.length());
				return;
			}
			// reset to the limit when the entered value exceeds it
			if(value > DURATION_LIMIT_VALUE ) {
        		String errTitle = rb.getString("56");
        		String errMessage = rb.getString("57");
         		showErrorDialog(errTitle, errMessage);
	            	setText(DURATION_LIMIT_STRING);
        		}
		}//end insertString()
	} //end class LimitValueDocument
  } //end class LimitValueTextField


  /**
   * Pairs a localized label for display in the combo with the internal code that the OK handlers
   * match on.
   */
  private class TimeUnitClass {
     public String showU;
     public String internalU;
     TimeUnitClass(String showU, String internalU) {
	this.showU = showU;
        this.internalU = internalU;
     }
     public String toString() {
        return (showU);
     }
  }//end private class TimeUnitClass


}//end public class FilterByTimeDialog extends JDialog
