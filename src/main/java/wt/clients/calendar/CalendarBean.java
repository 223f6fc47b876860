/*
 * Displays one month as a grid of day cells under a month combo box and a year spinner. Days are
 * shaded as working or non-working from a system CalendarMonth and a user CalendarMonth, and the
 * user can click or drag to select a range of days. Changing the month or year resets the shared
 * Calendar to the first of that month, clears the selection, fetches both months from
 * CalendarService and repaints. The mouse handlers store the selected start and end as grid
 * columns and rows. paintComponent turns those cells into day numbers, clamps them to the month
 * and stores startDay and endDay, so each handler paints before firing its item event and
 * listeners then see the new range.
 */
package wt.clients.calendar;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import symantec.itools.awt.ComboBox;
import symantec.itools.awt.util.spinner.NumericSpinner;
import symantec.itools.beans.PropertyChangeSupport;
import symantec.itools.beans.VetoableChangeSupport;

import wt.calendar.CalendarMonth;
import wt.calendar.CalendarService;
import wt.clients.gui.ExceptionDialog;
import wt.org.WTPrincipalReference;
import wt.services.ServiceFactory;
import wt.util.WTContext;
import wt.util.WTException;

/*
* CalendarBean
* Represents a month view with space for the user to display information on each day or
* to pick a day
*/

public class CalendarBean extends JPanel implements ItemSelectable {

    /**
     * Holds the displayed year and month; paintComponent also moves its day of month while drawing
     * week numbers and leaves it on the first day of the last row it drew.
     */
    Calendar calendar=Calendar.getInstance();
    /**
     * Only used as a qualifier for the static DateFormatSymbols.getInstance, so its null value is
     * never dereferenced.
     */
    DateFormatSymbols dfs=null;
    /**
     * Day-of-month numbers of the selection, recomputed on every paint from the selected cells;
     * they can be zero or negative when nothing valid is selected, e.g. -7-first for a cleared
     * selection.
     */
    protected int startDay=-1;
    protected int endDay=-1;


    /**
     * Month data for the user and the system owner; either may be null, in which case paint skips
     * that layer.
     */
    CalendarMonth userCalendar=null;
    CalendarMonth systemCalendar=null;
    Font smallFont=new Font("Dialog",Font.PLAIN,9);
    Font normalFont=new Font("Dialog",Font.PLAIN,11);
    Font boldFont=new Font("Dialog",Font.BOLD,11);
    Font bigFont=new Font("Dialog",Font.BOLD,14);
    /**
     * Fill for non-working days; the user calendar's working and non-working flags override the
     * system calendar's.
     */
    Color nonWorkingColor=new Color(0xeeeeee);
    Color workingColor=Color.white;
    Color backgroundColor=Color.white;
    Color headerColor=Color.lightGray;
    /**
     * Pixel width of the left margin that holds week-of-year numbers; every grid column and mouse
     * calculation is offset by it.
     */
    private static final int WEEK_WIDTH=19;

    /**
     * Owners whose CalendarMonth the month and year handlers fetch; no user month is fetched while
     * the user owner is null.
     */
    WTPrincipalReference userCalendarOwner;
    WTPrincipalReference systemCalendarOwner;
    /**
     * The spinner's text field, found in addNotify; setBusy changes its cursor, so setBusy needs
     * addNotify to have run first.
     */
    TextField yearField =null;
    /**
     * Create a CalendarBean with the current date
     */
    public CalendarBean() {
        // Delegates to the date constructor, which builds the combo and spinner for today's month
        // and year.
        this(new Date());

        setLayout(null);
        setSize(299,249);
    }

    /**
     * Shows the wait cursor over the panel and the year field while a handler talks to the
     * calendar service, and restores the default cursor afterwards.
     */
    private void setBusy(boolean b) {
        if (b) {
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            yearField.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        else {
            setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            yearField.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }
    /**
     *  Create a CalendarBean for a specific date
     */
    public CalendarBean(Date d) {
        super();

        // Installs the null layout through the superclass because this class's setLayout ignores
        // every call; children are placed by setBounds in addNotify.
        super.setLayout(null);

        bNeedsPlatformHelp = ComboBox.needsPlatformHelp();

        // Create the combo box
        calendar.setTime(d);
        combo=new JComboBox();
        combo.setFont(bigFont);

        // Month names follow the WTContext locale; getMonths can return a thirteenth entry, so at
        // most twelve names are added and combo index i matches Calendar.MONTH value i.
        String months[]=dfs.getInstance(WTContext.getContext().getLocale()).getMonths();
        int last=months.length>12 ? 12 : months.length;

        for(int i=0;i<last;i++)
            combo.addItem(months[i]);
        add(combo);

        // Create the spinner
        sc=new NumericSpinner();
        sc.setFont(bigFont);
        add(sc);

        try {
            // The spinner limits years to 1900 through 9999 and starts on the date's year, and the
            // combo starts on its month; both are set before addNotify registers the listeners, so
            // these initial values fire no handler.
            sc.setMin(1900);
            sc.setMax(9999);
            sc.setCurrent(calendar.get(Calendar.YEAR));
            sc.setEditable(true);
            sc.setNotifyWhilePressed(false);
            combo.setSelectedIndex(calendar.get(Calendar.MONTH));
        } catch (PropertyVetoException pve){}
    }


    /**
     *  Initialize listeners
     */
    public synchronized void addNotify() {
        super.addNotify();

        // mouse, action and item are nulled by removeNotify, so each is created here only when
        // absent and a repeated addNotify does not register duplicates.
        if ( mouse == null ) {
            mouse = new Mouse();
            addMouseListener( mouse );
        }
        if ( action == null ) {
            action = new Action();
            item   = new Item();
            sc.addActionListener( action );
            // The year text field lives inside the spinner; the first TextField child gets the
            // same action listener, so pressing Enter in it changes the year.
            Component comps[]=sc.getComponents();
            for(int i=0;i<comps.length;i++) {
                if(comps[i] instanceof TextField) {
                    yearField=(TextField)comps[i];
                    yearField.addActionListener( action );
                    break;
                }
            }
            combo.addItemListener( item );

        }
        if ( mouseMotion == null ) {
            mouseMotion = new MouseMotion();
            addMouseMotionListener( mouseMotion );
        }

        // place the components
        Rectangle rb=getBounds();

        Dimension d2=sc.getPreferredSize();
        Dimension d1=combo.getPreferredSize();
        // Centers the combo, the spinner and 40 pixels of spacing over the panel, shifted right by
        // the week margin; e.g. width 299, combo 120 and spinner 60 give wid_all 220 and x1
        // 149-110+19=58.
        int wid_all=d1.width+d2.width+40;

        int x1=rb.width/2-wid_all/2+WEEK_WIDTH;
        int y1=10;
        combo.setBounds(x1,y1,d1.width,d1.height);
        combo.doLayout();

        sc.setBounds(x1+d1.width+20,y1,d2.width,d2.height);
        // The spinner is placed 20 pixels right of the combo and then sized to the combo's width
        // and height rather than its own preferred size.
        sc.setSize(combo.getWidth(),combo.getHeight());
        sc.validate();

    }


    /**
     *  Release listeners
     */
    public synchronized void removeNotify() {
        // Detaches the listeners that addNotify attached and nulls them so the next addNotify
        // attaches fresh ones.
        if ( mouse != null ) {
            removeMouseListener( mouse );
            mouse = null;
        }
        if ( action != null ) {
            sc.removeActionListener( action );
            if ( yearField != null )
                yearField.removeActionListener( action );
            combo.removeItemListener( item );
            action = null;
            item = null;
        }
        super.removeNotify();
    }

    /**
     *  Paints directly without clearing the background first; drawing
     *  goes through an offscreen buffer to avoid flicker.
     */
    public void update( Graphics g ) {
        // No background clear is needed because paintComponent fills the whole offscreen image
        // before copying it.
        paint( g );
    }


    /**
     * Offscreen buffer reused across paints and rebuilt only when the panel's size changes.
     */
    Image offscreen=null;
    Rectangle offscreensize; // Size of the offscreen Image
    Graphics offgraphics=null;
    /**
     * Command string placed in action events; set through the vetoable ActionCommand property.
     */
    String actionCommand;     // The action command to be fired with this comp.

    /**
     *  Draws the month view into the offscreen buffer and copies it to the screen
     */
    public void paintComponent(Graphics g) {
        // Row 0 holds the combo, spinner and weekday names, rows 1 to 6 hold weeks, and column
        // widths exclude the week margin; e.g. 299 by 249 pixels gives wcolumn (299-19)/7=40 and
        // wrow 249/7=35.
        Rectangle r=getBounds();
        int wcolumn=0,wrow=0;
        int firstDayOfWeek=calendar.getFirstDayOfWeek();
        FontMetrics fm=getFontMetrics(getFont());

        // Rebuilds the buffer when it is missing or resized, keeping the bounds rectangle as the
        // size to compare against.
        if(offscreen==null || r.width!=offscreensize.width ||
           r.height!=offscreensize.height) {
            offscreen=createImage(r.width,r.height);
            offscreensize=r;
            offgraphics=offscreen.getGraphics();
        }

        offgraphics.setFont(normalFont);
        wcolumn=(r.width-WEEK_WIDTH)/7;
        wrow=r.height/7;

        // x starts near the center of the first column for a three-letter label and advances one
        // column per weekday.
        int x=wcolumn/2-fm.stringWidth("Ooo")/2+WEEK_WIDTH;
        int y=wrow-2;


        offgraphics.setColor(backgroundColor);
        offgraphics.fillRect(0,0,r.width,r.height);
        offgraphics.setColor(headerColor);
        offgraphics.fillRect(WEEK_WIDTH,4,wcolumn*7+1,wrow-27);

        // Write the week days
        String dfsDays[] = dfs.getInstance(WTContext.getContext().getLocale()).getShortWeekdays();
        offgraphics.setFont(boldFont);
        // getShortWeekdays is indexed by Calendar.DAY_OF_WEEK, 1 for Sunday through 7, so index 0
        // is skipped; each label sits on a black bar, and the first and last bars are adjusted to
        // meet the grid edges.
        for(int i=1;i<dfsDays.length;i++) {
            offgraphics.setColor(Color.black);
            if(i==1)
                offgraphics.fillRect(WEEK_WIDTH,y-16,wcolumn-1,16);
            else if(i==7)
                offgraphics.fillRect(WEEK_WIDTH+(i-1)*wcolumn+1,y-16,wcolumn,16);
            else
                offgraphics.fillRect(WEEK_WIDTH+(i-1)*wcolumn+1,y-16,wcolumn-2,16);
            offgraphics.setColor(Color.white);
            // Rotates the labels to start on the locale's first weekday; with Monday (2) first,
            // column 1 shows index 2 and column 7 shows 8-7=1, Sunday.
            int dayIndex=i-1+firstDayOfWeek;
            if(dayIndex>7)
                dayIndex-=7;
            offgraphics.drawString(dfsDays[dayIndex],x,y-4);
            x+=wcolumn;
        }

        // Calculate which day of the week the first is one
        int i=1;
        // Finds the column of the 1st by reading its weekday and then restoring the current day;
        // e.g. the 1st on a Sunday (1) with Monday (2) first gives -1, wrapped to column 6.
        int today=calendar.get(calendar.DATE);

        calendar.set(calendar.DATE,1);
        int first=calendar.get(calendar.DAY_OF_WEEK)-firstDayOfWeek;
        if(first<0)
            first+=7;
        calendar.set(calendar.DATE,today);

        // today2 is the zero-based cell index of the current day; e.g. first 3 and today 10 give
        // cell 12, row 1, column 5. The -2 markers exist only before any click or month change, so
        // only the first paint selects today.
        int today2=first+today-1;
        int week=today2/7;
        if(startDaySelectedx==-2) {
            startDaySelectedy=week;
            startDaySelectedx=today2-week*7;
            endDaySelectedy=startDaySelectedy;
            endDaySelectedx=startDaySelectedx;
        }
        int month=calendar.get(calendar.MONTH)+1;
        // Converts cells back to day numbers; for row 1, column 5 and first 3 this gives
        // 7+5-3+1=10.
        startDay=startDaySelectedy*7+startDaySelectedx-first+1;
        endDay=endDaySelectedy*7+endDaySelectedx-first+1;

        offgraphics.setColor(Color.black);
        boolean bWeek=false;
        for(int j=0;j<6;j++) {
            bWeek=true;
            for(int k=0;k<7;k++) {
                // maxMonth holds the last day's cell from the previous paint. A start beyond it is
                // cleared. An end beyond it is cleared when the start is cleared, or else pulled
                // back to the last day.
                if(maxMonthy!=-1) {
                    if(maxMonthy<startDaySelectedy ||
                       maxMonthy==startDaySelectedy && maxMonthx<startDaySelectedx) {
                           startDaySelectedx=-1;
                           startDaySelectedy=-1;
                           startDay=startDaySelectedy*7+startDaySelectedx-first+1;
                       }
                    if(maxMonthy<endDaySelectedy ||
                       maxMonthy==endDaySelectedy && maxMonthx<endDaySelectedx) {
                           if(startDaySelectedx==-1 && startDaySelectedy==-1) {
                               endDaySelectedx=-1;
                               endDaySelectedy=-1;
                               endDay=endDaySelectedy*7+endDaySelectedx-first+1;
                           }
                           else {
                               endDaySelectedx=maxMonthx;
                               endDaySelectedy=maxMonthy;
                               endDay=endDaySelectedy*7+endDaySelectedx-first+1;
                           }
                       }
                }
                // Cells before the 1st stay blank, and choosing one as the start clears the whole
                // selection; i counts days and advances only on drawn cells.
                if(j==0 && k<first) {
                    if(startDaySelectedx==k && startDaySelectedy==j) {
                        startDaySelectedy=-1;
                        startDaySelectedx=-1;
                        endDaySelectedy=-1;
                        endDaySelectedx=-1;
                        startDay=startDaySelectedy*7+startDaySelectedx-first+1;
                        endDay=endDaySelectedy*7+endDaySelectedx-first+1;
                    }
                }
                else {
                    // Shading starts from the system month's non-working flag and is then
                    // overridden by any explicit working or non-working flag in the user month.
                    if(systemCalendar!=null && systemCalendar.isNonWorking(i)) {
                        offgraphics.setColor(nonWorkingColor);
                    }
                    else {
                        offgraphics.setColor(workingColor);
                    }
                    if(userCalendar!=null) {
                        if(userCalendar.isWorking(i)) {
                            offgraphics.setColor(workingColor);
                        }
                        else if(userCalendar.isNonWorking(i)) {
                            offgraphics.setColor(nonWorkingColor);
                        }
                    }
                    offgraphics.fillRect(k*wcolumn+WEEK_WIDTH,(j+1)*wrow,wcolumn,wrow);
                    offgraphics.setColor(Color.lightGray);
                    offgraphics.drawRect(k*wcolumn+WEEK_WIDTH,(j+1)*wrow,wcolumn,wrow);

                    // A range is outlined only when both ends are positive and the start is on or
                    // before the end, so a drag that ends before its start shows nothing.
                    if(startDay>0 && startDay<=i && endDay>0 && i<=endDay) {
                        offgraphics.setColor(Color.black);
                        offgraphics.drawRect(k*wcolumn+WEEK_WIDTH+1,(j+1)*wrow+1,wcolumn-2,wrow-2);
                    }

                    // The first drawn cell of each row labels its week in the left margin; setting
                    // DATE to i moves the shared calendar's day, which stays moved after paint
                    // returns.
                    if(bWeek) {
                        calendar.set(calendar.DATE,i);
                        offgraphics.setColor(Color.gray);
                        String s=Integer.toString(calendar.get(calendar.WEEK_OF_YEAR));
                        int xn=1;
                        int xy=(j+1)*wrow+wrow/2+fm.getAscent()/2;
                        offgraphics.setFont(smallFont);
                        offgraphics.drawString(s,xn,xy);
                        bWeek=false;
                    }
                    // Days the user month marks as changed get their number in bold, right-aligned
                    // 3 pixels from the cell's right edge.
                    if(userCalendar!=null && userCalendar.isChanged(i)) {
                        offgraphics.setFont(boldFont);
                    }
                    else {
                        offgraphics.setFont(normalFont);
                    }
                    offgraphics.setColor(Color.black);
                    int xi=(k+1)*wcolumn+WEEK_WIDTH-3-fm.stringWidth(Integer.toString(i));
                    int ya=(j+1)*wrow+3+fm.getHeight();

                    offgraphics.drawString(Integer.toString(i),xi,ya);

                    if(userCalendar!=null) {
                        // A delegate's display name is split on spaces; the first word, with
                        // commas turned into periods, is drawn at the bottom of the cell and the
                        // second word on the line above it. If getDisplayName throws, the name
                        // stays empty.
                        WTPrincipalReference delegate=userCalendar.getDelegate(i);

                        if(delegate!=null) {
                            String last="";
                            String first2="";
                            String f="";
                            try {
                                f=delegate.getDisplayName();
                            } catch (WTException wte) {
                                wte.printStackTrace();
                            }
                            if(f.indexOf(' ')==-1) {
                                first2=f;
                            }
                            else {
                                String f2[]=f.split(" ");
                                if(f2.length>0) {
                                    first2=f2[0].replace(',','.');
                                    if(f2.length>1) {
                                        last=f2[1];
                                    }
                                }
                            }

                            offgraphics.setFont(smallFont);
                            offgraphics.setColor(Color.gray);
                            int x2=k*wcolumn+WEEK_WIDTH+10;
                            int y2=(j+2)*wrow-5;
                            offgraphics.drawString(last,x2,y2-10);
                            offgraphics.drawString(first2,x2,y2);
                        }
                    }


                    // Stops after the month's last day and records its cell for the next paint's
                    // clamping. February ends at 29, or at 28 when isLeapYear is false, and the
                    // 30-day months are April, June, September and November.
                    if(i>=31) {
                        maxMonthx=k;maxMonthy=j;
                        g.drawImage(offscreen,0,0,this);
                        return;
                    }
                    else if(i>=30 && (month==4||month==6||month==9||month==11)) {
                        maxMonthx=k;maxMonthy=j;
                        g.drawImage(offscreen,0,0,this);
                        return;
                    }
                    else if(i>=29 && month==2) {
                        maxMonthx=k;maxMonthy=j;
                        g.drawImage(offscreen,0,0,this);
                        return;
                    }
                    else if(i>=28 && month==2 && !isLeapYear(calendar.get(calendar.YEAR))) {
                        maxMonthx=k;maxMonthy=j;
                        g.drawImage(offscreen,0,0,this);
                        return;
                    }
                    i++;
                }
            }
        }

        g.drawImage(offscreen,0,0,this);
    }

    /**
     * Fixed preferred and minimum size of 250 by 200 pixels.
     */
    public Dimension getPreferredSize(){
        return new Dimension(250,200);
    }


    public Dimension getMinimumSize(){
        return new Dimension(250,200);
    }

    /**
     *  Add a property listener to receive change events
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener l) {
        changes.addPropertyChangeListener (l);
    }
    /**
     *  Remove a listener to no longer receive events
     */
    public synchronized void  removePropertyChangeListener(PropertyChangeListener l) {
        changes.removePropertyChangeListener (l);
    }

    /**
     *  Add a listener that can stop property changes
     */
    public synchronized void addVetoableChangeListener(VetoableChangeListener l) {
        vetos.addVetoableChangeListener (l);
    }
    /**
     *  Remove a listener that can no longer stop property changes
     */
    public synchronized void removeVetoableChangeListener(VetoableChangeListener l) {
        vetos.removeVetoableChangeListener (l);
    }
    /**
     *  Set the action command
     */
    public void setActionCommand (String s) throws java.beans.PropertyVetoException {
        // save old value here
        String oldV = actionCommand;
        //
        // call vetoableChange functions
        vetos.fireVetoableChange ("ActionCommand", oldV , s);
        //
        // store value in "actionCommand"
        actionCommand = s;
        //
        // call PropertyChange functions
        changes.firePropertyChange ("ActionCommand", oldV , s);
    }
    /**
     *  Get the action command
     */
    public String getActionCommand () {
        //
        // return value of "actionCommand"
        return actionCommand;
    }


    /**
     *  Add a listener to receive action events
     */
    public synchronized void addActionListener( ActionListener lis ) {
        // AWTEventMulticaster chains listeners, so the field stays null until the first add and
        // returns to null when the last one is removed.
        actionListener = AWTEventMulticaster.add( actionListener, lis );
    }

    /**
     *  Remove a listener to no longer receive action events
     */
    public synchronized void removeActionListener( ActionListener lis ) {
        actionListener = AWTEventMulticaster.remove( actionListener, lis );
    }


    /**
     *  Send an action event object to the action listeners
     */
    public void sourceActionEvent() {
        // Fires with the current action command, which stays null unless setActionCommand was
        // called.
        if ( actionListener != null )
            actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, actionCommand) );

    }

    /**
     *  Method provided for ItemSelectable interface
     */
    public synchronized void addItemListener( ItemListener lis ) {
        itemListener = AWTEventMulticaster.add( itemListener, lis );
    }

    /**
     *  Method provided for ItemSelectable interface
     */
    public synchronized void removeItemListener( ItemListener lis ) {
        itemListener = AWTEventMulticaster.remove( itemListener, lis );
    }


    /**
     *  Send an item event object to the item listeners
     */
    public void sourceItemEvent() {
        // Reports the bean itself as the selected item; listeners read the range through
        // getStartDay, getEndDay or getSelectedObjects.
        if ( itemListener != null )
            itemListener.itemStateChanged(new ItemEvent(this,
                                                        ItemEvent.ITEM_FIRST, this, ItemEvent.SELECTED) );

    }

    /**
     *  Method provided for ItemSelectable interface
     */
    public Object[] getSelectedObjects() {
        // Returns the selected days from startDay through endDay as Integers, or null when there
        // is no valid range.
        if(startDay>0 && endDay>=startDay) {
            // Array length is the inclusive span; e.g. days 3 through 5 give three entries.
            Integer i[]=new Integer[endDay-startDay+1];
            int x=0;
            for(int j=startDay;j<=endDay;j++)
                i[x++]=new Integer(j);
            return i;
        }
        return null;
    }


    /**
     * Set the system calendar for a given month
     */
    public void setSystemCalendar(CalendarMonth c) {
        // Only stores the month; the display changes at the next paint, which the handlers trigger
        // with paintNow.
        systemCalendar=c;
    }

    /**
     * Set the system calendar owner to display a calendar
     */
    public void setSystemCalendarOwner(WTPrincipalReference owner) {
        systemCalendarOwner=owner;
    }


    /**
     * Set the user-specific calendar for a given month
     */
    public void setUserCalendar(CalendarMonth c) {
        userCalendar=c;
    }

    /**
     * Set the user-specific calendar owner to display a calendar
     */
    public void setUserCalendarOwner(WTPrincipalReference owner) {
        userCalendarOwner=owner;
    }

    /**
     * Gets the day of the month of the starting date
     */
    public int getStartDay() {
        // The value reflects the last paint, not the latest click, since only paintComponent
        // recomputes it.
        return startDay;
    }
    /**
     * Gets the day of the month of the ending date
     */
    public int getEndDay() {
        return endDay;
    }

    /**
     * Gets the year
     */
    public int getYear() {
        return calendar.get(calendar.YEAR);
    }

    /**
     * Gets the month
     */
    public int getMonth() {
        // Zero-based, as in Calendar, matching the combo index.
        return calendar.get(calendar.MONTH);
    }

    /**
     * Gets the zone offset
     */
    public int getZoneOffset() {
        // Raw zone offset in milliseconds, passed to the calendar service with the year and month.
        return calendar.get(calendar.ZONE_OFFSET);
    }


    ///////////////////////////////////////////////////////////////////
    // Mouse dragged
    class MouseMotion extends MouseMotionAdapter {
        /**
         * Dragging moves only the end cell, leaving the start set by mousePressed, and repaints
         * and notifies only when the pointer enters a different cell.
         */
        public synchronized void mouseDragged (MouseEvent e) {
            int x = e.getX();
            int y = e.getY();

            Rectangle r = getBounds();
            int wrow=r.height/7;
            int wcolumn=(r.width-WEEK_WIDTH)/7;

            // Only points inside the day grid count, right of the week margin and below the header
            // row; the column and row come from integer division by the cell size.
            if ( x >= WEEK_WIDTH && x < r.width && y>=wrow && y < r.height ) {
                int _x=(x-WEEK_WIDTH)/wcolumn;
                int _y=(y-wrow)/wrow;

                if(_x!=endDaySelectedx || _y!=endDaySelectedy) {
                    endDaySelectedx=_x;
                    endDaySelectedy=_y;

                    paintNow();
                    sourceItemEvent();
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////
    // Mouse pressed inside the control
    class Mouse extends MouseAdapter {
        /**
         * A plain press selects one cell; with Ctrl held only the end moves, extending the range
         * from the previous start.
         */
        public synchronized void mousePressed(MouseEvent e) {
            int x = e.getX();
            int y = e.getY();
            Rectangle r = getBounds();

            int wrow=r.height/7;
            int wcolumn=(r.width-WEEK_WIDTH)/7;
            if ( x >= WEEK_WIDTH && x < r.width && y>=wrow && y < r.height ) {
                endDaySelectedx=(x-WEEK_WIDTH)/wcolumn;
                endDaySelectedy=(y-wrow)/wrow;

                if(!e.isControlDown()) {
                    startDaySelectedx=endDaySelectedx;
                    startDaySelectedy=endDaySelectedy;
                }

                // Painting first recomputes startDay and endDay, so the item event's listeners see
                // the new range.
                paintNow();

                sourceItemEvent();

            }
        }
    }

    ///////////////////////////////////////////////////////////////////
    // Action event of the components
    class Action implements ActionListener {
        /**
         * Fired by the spinner and its year field; for those sources the calendar moves to the 1st
         * of the spinner's year, keeping the month.
         */
        public void actionPerformed(ActionEvent ae) {
            setBusy(true);
            Object source=ae.getSource();
            if(source instanceof ComboBox)
                calendar.set(calendar.get(calendar.YEAR),combo.getSelectedIndex(),1);
            if(source==sc || source instanceof TextField)
                calendar.set(sc.getCurrent(),calendar.get(calendar.MONTH),1);

            // Clears the selection with -1 rather than -2, so the new month starts with nothing
            // selected instead of today.
            startDaySelectedx=-1;
            startDaySelectedy=-1;
            endDaySelectedx=-1;
            endDaySelectedy=-1;

            // retrieve the user and system calendars
            try {
                // Fetches the system month and, when a user owner is set, the user month for the
                // new year and month. On an exception a dialog shows it, and any month not yet
                // fetched keeps its previous value.
                CalendarService cs=(CalendarService)ServiceFactory.getService(CalendarService.class);
                // set the system calendar
                setSystemCalendar(cs.getCalendarMonth(systemCalendarOwner,getYear(),getMonth(),getZoneOffset()));

                if(userCalendarOwner!=null)
                    setUserCalendar(cs.getCalendarMonth(userCalendarOwner,getYear(),getMonth(),getZoneOffset()));
            } catch (Exception e) {
                displayException(CalendarBean.this,e);
            }

            // Paints before firing, so listeners read the cleared selection.
            paintNow();
            sourceItemEvent();
            setBusy(false);

        }
    }

    ///////////////////////////////////////////////////////////////////
    // Item event of the components
    class Item implements ItemListener {
        /**
         * Handles combo selection changes the same way Action handles the year; a JComboBox fires
         * an item event for both the deselected and the selected month, so this runs twice per
         * change.
         */
        public void itemStateChanged(ItemEvent ie) {
            setBusy(true);
            Object source=ie.getSource();
            if(source instanceof JComboBox)
                calendar.set(calendar.get(calendar.YEAR),combo.getSelectedIndex(),1);
            if(source==sc || source instanceof TextField)
                calendar.set(sc.getCurrent(),calendar.get(calendar.MONTH),1);

            startDaySelectedx=-1;
            startDaySelectedy=-1;
            endDaySelectedx=-1;
            endDaySelectedy=-1;

            // retrieve the user and system calendars
            try {
                CalendarService cs=(CalendarService)ServiceFactory.getService(CalendarService.class);
                // set the system calendar
                setSystemCalendar(cs.getCalendarMonth(systemCalendarOwner,getYear(),getMonth(),getZoneOffset()));

                if(userCalendarOwner!=null)
                    setUserCalendar(cs.getCalendarMonth(userCalendarOwner,getYear(),getMonth(),getZoneOffset()));
            } catch (Exception e) {
                displayException(CalendarBean.this,e);
            }

            paintNow();

            sourceItemEvent();
            setBusy(false);
        }
    }

    /**
     * Ignores every layout manager so the bounds set in addNotify stay as placed.
     */
    public void setLayout(LayoutManager l) {}

    /**
     * Paints synchronously through getGraphics instead of scheduling a repaint, so startDay and
     * endDay are current before the caller fires its event.
     */
    private void paintNow() {
        Graphics g=getGraphics();
        paint(g);
        g.dispose();
    }

    /**
     * Gregorian rule: divisible by 4 but not by 100, or divisible by 400; 2000 is a leap year and
     * 1900 is not.
     */
    boolean isLeapYear(int year) {
        if((year%4==0 && year%100!=0) || year%400==0)
            return true;
        else
            return false;
    }

    /**
     * Shows the throwable in an ExceptionDialog owned by the given component.
     */
    public static void displayException(Component parent, Throwable e) {
        ExceptionDialog ed = new ExceptionDialog(parent, true, e);
        ed.setVisible(true);
    }

    // variable properties
    protected int startDaySelectedx=-2;
    /**
     * Selected start and end cells as grid column x and row y counted from 0; -2 means not yet
     * initialized, so the first paint selects today, and -1 means nothing is selected.
     */
    protected int startDaySelectedy=-2;
    protected int endDaySelectedx=-2;
    protected int endDaySelectedy=-2;

    /**
     * Cell of the month's last day as recorded by the previous paint, -1 until a paint has reached
     * it.
     */
    protected int maxMonthx=-1;
    protected int maxMonthy=-1;
    ActionListener actionListener = null;
    ItemListener itemListener = null;  // For the ItemSelectable interface
    protected JComboBox combo;
    protected boolean bNeedsPlatformHelp;
    protected NumericSpinner sc;

    // inner classes
    private Action action = null;
    /**
     * Created in addNotify; null means not attached.
     */
    private Item item = null;
    private Mouse mouse = null;
    private MouseMotion mouseMotion = null;
    /**
     * Back the ActionCommand property: vetoable listeners can reject a change before it is stored,
     * and change listeners are then told of it.
     */
    private VetoableChangeSupport vetos = new VetoableChangeSupport(this);
    private PropertyChangeSupport changes = new PropertyChangeSupport(this);

}
