/*
 * Displays, in an AWT dialog, the iterations that IterationHistoryTaskLogic returns for one
 * Iterated item, with one row per entry showing iteration, last-modified date, creator and create
 * date, plus the note of the selected row. Callers construct the dialog with its owner frame,
 * optionally set a parent applet, then call setReviseItem, which fills the list and selects row 0.
 * Selection changes drive the comments area and decide which of View and Compare is enabled. View
 * hands the chosen iteration to a TaskDelegate, while Compare opens a gateway URL carrying the
 * references of all selected rows in a new browser window. Rows are mapped back to objects by
 * matching the first and create-date cell texts against iterationEntries and using the matching
 * index into iterations. Event handlers set or clear the WTContext around their work, and
 * getContext resolves locale and applet services from the captured thread group, the parent applet
 * or the current context, in that order.
 */
package wt.clients.vc;

import com.symantec.itools.awt.GridBagConstraintsD;

import java.applet.Applet;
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
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import wt.access.NotAuthorizedException;
import wt.clients.beans.WTTextArea;
import wt.clients.doc.MessageDialogLauncher;
import wt.clients.util.ContainerUtility;
import wt.clients.util.RefreshEvent;
import wt.clients.util.RefreshService;
import wt.clients.util.TaskDelegate;
import wt.clients.util.TaskDelegateException;
import wt.clients.util.TaskDelegateFactory;
import wt.clients.util.WTMultiList;
import wt.fc.ObjectNoLongerExistsException;
import wt.folder.CabinetBased;
import wt.folder.Folder;
import wt.help.HelpContext;
import wt.help.HelpSystem;
import wt.help.NFHelpContext;
import wt.help.NFHelpSystem;
import wt.identity.IdentityFactory;
import wt.lifecycle.LifeCycleTemplate;
import wt.util.LocalizableMessage;
import wt.util.SerialEnumeration;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.vc.Iterated;
import wt.vc.VersionControlException;
import wt.vc.VersionControlHelper;
import wt.workflow.definer.WfProcessTemplate;

public class IterationHistoryDialog extends java.awt.Dialog {

    // true if the verbose property is set
    private static boolean VERBOSE = false;

    // read the verbose flag from the local properties
    static {
        // Reads wt.clients.vc.verbose from the local properties with false as the default; any
        // failure is printed and rethrown as ExceptionInInitializerError, so the class cannot load
        // and no dialog can be built.
        try {
            VERBOSE =
                WTProperties.getLocalProperties().
                    getProperty("wt.clients." +
                                               "vc.verbose",
                                               false);
        } catch (Exception ex) {
            Object[] msgArgs =
                new Object[] { IterationHistoryDialog.class.getName() };
            String errMsg =
                WTMessage.getLocalizedMessage("wt.clients.vc.VcRB", VcRB.UNABLE_TO_INITIALIZE_CLASS,
                                              msgArgs);
            ex.printStackTrace(System.err);
            throw new ExceptionInInitializerError(ex);
        }
    }
    /**
     * Chooses the help topic in helpButton_Action; setReviseItem sets it to true when the item is
     * a WfProcessTemplate.
     */
    private boolean checkWorkflow = false;
    
    // folders for the objects
    Folder selectedFolder = null;

    // the main frame is used as a parent for the Dialog
    Frame parentFrame = null;

    // set of iterations we are working with
    private SerialEnumeration iterations = null;

    // entries describing the iterations
    private Vector iterationEntries = new Vector();

    /** constants for the column setup of the multilist */
    private static int VERSION_COLUMN=0;
    private static int LASTMODIFIEDDATE_COLUMN=1;
    private static int CREATEDBY_COLUMN=2;
    private static int CREATEDATE_COLUMN=3;
    /**
     * Trailing column with an empty heading and a width of "0" in the constructor's sizes, so it
     * takes no visible space; COLUMN_COUNT must stay one more than the highest index because
     * localize sizes its heading array with it.
     */
    private static int DUMMY_COLUMN=4;
    private static int COLUMN_COUNT=5;

    /**
     * Pixel offset added to both parent-frame coordinates by setStaggered.
     */
    private static int LOCATION_SHIFT = 75;
    /**
     * Item whose history is shown; setReviseItem sets it and getReviseItem returns it.
     */
    private Iterated reviseItem=null;
    Applet parentApplet = null;
    /**
     * Thread group captured at construction; getContext prefers it, and helpButton_Action installs
     * it while help is shown.
     */
    private ThreadGroup contextGroup = null;


    /**
     * Static, so it is shared by all instances and loaded only by the first localize call; its
     * locale is therefore the one from the first dialog's context.
     */
    private static ResourceBundle resources = null;
   private static String RESOURCES =
        "wt.clients.vc.VcRB";

    /** get (and initialize on demand) the resource bundle associated with this
     * class for later retrieval of localized message text.
     */
    private void initResources() {
        try {
            resources = ResourceBundle.getBundle(RESOURCES,
                                                 getContext().getLocale());
        } catch (MissingResourceException mre) {
            // Reports a missing bundle in a modal message dialog; the cast relies on the parent
            // being the Frame passed to the constructor.
            MessageDialogLauncher.launchMessageDialog((Frame)this.getParent(),
               "",true, (Exception)mre);
       }
    }
     
     /** translate all 'string constants' in the constructed screen. The string
      *  constants are expected to be delivered via the resource bundle associated
      *  with this class.
      */
     private void localize() {
         try {
                
             if (resources == null) {
                 initResources();
             }
             // Replaces the English defaults set in the constructor with bundle texts; a key
             // missing from the bundle stops the method at that point, so later labels and
             // headings stay in English.
             iterationHistoryLabel.setText(resources.getString("iterationHistoryOf"));
             commentsLabel.setText(resources.getString("commentLabel"));
             viewButton.setLabel(resources.getString("viewButton"));
             closeButton.setLabel(resources.getString("closeButton"));
             helpButton.setLabel(resources.getString("helpButton"));
             compareButton.setLabel(resources.getString("24"));
             // Headings are rebuilt as a complete array indexed by the column constants, and the
             // hidden last column keeps an empty heading.
             String sColTitles[] = new String[COLUMN_COUNT];
             sColTitles[VERSION_COLUMN] = resources.getString("Iteration");
             sColTitles[LASTMODIFIEDDATE_COLUMN] = resources.getString(
                     "Last Modified Date");
             sColTitles[CREATEDBY_COLUMN] = resources.getString("Created By");
             sColTitles[CREATEDATE_COLUMN] = resources.getString("Create Date");
             sColTitles[DUMMY_COLUMN] = "";
             iterationMultiList.setHeadings(sColTitles);
             
         } catch (java.beans.PropertyVetoException e) {
             MessageDialogLauncher.launchMessageDialog((Frame)this.getParent(),
                "",true, (Exception)e);
             e.printStackTrace();
         } catch (MissingResourceException mre) {
             MessageDialogLauncher.launchMessageDialog((Frame)this.getParent(),
                "",true, (Exception)mre);
             mre.printStackTrace();
         }
     }
     /** Overriding addNotify to resize the component once the peers are
      *  available. According to Java, at that time the insets are known and can
      *  be used to set the size correctly.
      *
    */
    boolean fComponentsAdjusted = false;
    /**
     * Once peers exist, grows the window by its insets and shifts each child by the left and top
     * insets. For example, a 700 x 473 size with insets of 4, 4, 23 and 4 becomes 708 x 500.
     * fComponentsAdjusted limits this to the first addNotify, so recreating peers does not grow
     * the window again.
     */
    public void addNotify() {
        // Record the size of the window prior to  
        // calling parent's addNotify.
        Dimension size = getSize();

        super.addNotify();

        // Later calls still create peers through super.addNotify but skip the resize and the
        // shift.
        if (fComponentsAdjusted)
            return;

        // Adjust components according to the insets
        setSize(getInsets().left + getInsets().right + size.width,
                  getInsets().top + getInsets().bottom + size.height);
        Component components[] = getComponents();
        for (int i = 0; i < components.length; i++) {
            Point p = components[i].getLocation();
            p.translate(getInsets().left, getInsets().top);
            components[i].setLocation(p);
        }
        fComponentsAdjusted = true;
    }

    /** always invoke this to close the custom information dialog. */
    public void dispose() {
        // Turns off input methods for this dialog through ContainerUtility before the window's
        // resources are released.
        ContainerUtility.enableInputMethods(this, false);
        super.dispose();
    }

    /**
     * Builds the whole layout with English defaults, wires the listeners, then localizes and
     * packs; the list stays empty until setReviseItem is called. The context thread group is
     * captured here, while the creating caller's context is current.
     */
    public IterationHistoryDialog(Frame parent, boolean modal) {
        super(parent, modal);
        setParentFrame(parent);
        contextGroup = WTContext.getContext().getThreadGroup();
        
        // A single-cell grid makes iterationHistoryPanel fill the whole dialog.
        setLayout(new GridLayout(1, 1, 0, 0));
        setFont(new Font("Dialog", Font.PLAIN, 11));
        setVisible(false);
        setSize(700, 473);
        
        iterationHistoryPanel = new Panel();
        new GridBagLayout();
        iterationHistoryPanel.setLayout(new GridBagLayout());
        iterationHistoryPanel.setBounds(0, 0, 700, 473);
        iterationHistoryLabel.setText("Iteration History of");
        iterationHistoryPanel.setBackground(java.awt.Color.lightGray);
        add(iterationHistoryPanel);
        iterationHistoryLabel = new Label("Iteration History of");
        iterationHistoryLabel.setBounds(10, 15, 102, 22);
        iterationHistoryLabel.setFont(new Font("Dialog", Font.PLAIN, 11));
        
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridwidth = 4;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(0,10,0,0);
        ((GridBagLayout)iterationHistoryPanel.getLayout()).
            setConstraints(iterationHistoryLabel, gbc);
        
        iterationHistoryPanel.add(iterationHistoryLabel,
				     new GridBagConstraintsD(0, 0, 10, 1, 0.0,
				       0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(15, 10, 0, 15), 0, 0));
        multiListPanel.setLayout(new GridBagLayout());
        // The list panel gets weighty 3.0 against 0.5 for the separator row and 0 for the others,
        // so it takes most of any extra height when the dialog grows.
        iterationHistoryPanel.add(multiListPanel,
				     new GridBagConstraintsD(0, 1, 10, 2, 1.0,
				       3.0, GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 10, 0, 15), 0, 0));
        multiListPanel.setBounds(10, 37, 674, 279);
        
        try
        {
        	// A vetoed property change leaves the list's default in place; the same applies to the
        	// other empty catches below.
        	iterationMultiList.setHeadingFont(new Font("Dialog",
					     Font.PLAIN, 11));
        }
        catch (java.beans.PropertyVetoException pve)
        {
        }
        try
        {
        	// Multiple selection lets several rows be chosen, which Compare needs; with exactly
        	// one row selected, only View is enabled.
        	iterationMultiList.setMultipleMode(true);	
        }
        catch (java.beans.PropertyVetoException pve)
        {
        }
        try
        {
            // Widths for the five columns in column-constant order; the final "0" hides the empty
            // trailing column.
            String sColumnSizes[]={"200","250","225","250","0"};
            iterationMultiList.setColumnSizes(sColumnSizes);
        }
        catch (java.beans.PropertyVetoException pve)
        {
        }
        
        try
        {
        	iterationMultiList.setCellFont(new Font("Dialog",
					    Font.PLAIN, 11));
        }
        catch (java.beans.PropertyVetoException pve)
        {
        }
        try
        {
        	// English headings, which localize replaces when the bundle supplies them.
        	String sColumns[]={"Iteration","Last Modified Date","Created By",
        	  "Create Date",""};
        	iterationMultiList.setHeadings(sColumns);
        }
        catch (java.beans.PropertyVetoException pve)
        {
        }
        multiListPanel.add(iterationMultiList,
			    new GridBagConstraintsD(0, 1, 9, 2, 5.0, 1.0,
			      GridBagConstraints.NORTH, GridBagConstraints.BOTH, new Insets(0, 0, 0, 10), 0, 0));
        iterationMultiList.setBackground(java.awt.Color.white);
        iterationMultiList.setBounds(0, 0, 607, 279);
        // Two rows with a 2-pixel gap stack View above Compare, to the right of the list.
        buttonPanel.setLayout(new GridLayout(2, 1, 0, 2));
        multiListPanel.add(buttonPanel,
			    new GridBagConstraintsD(9, 1, 1, 1, 0.0, 0.0,
			      GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        buttonPanel.setBounds(617, 0, 57, 46);
        viewButton.setLabel("View");
        buttonPanel.add(viewButton);
        viewButton.setBounds(0, 0, 57, 22);
        compareButton.setLabel("Compare");
        buttonPanel.add(compareButton);
        compareButton.setBounds(0, 24, 57, 22);
        commentsLabel.setText("Comments");
        iterationHistoryPanel.add(commentsLabel,
				     new GridBagConstraintsD(0, 3, 1, 1, 0.0,
				       0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets(10, 10, 0, 0), 0, 0));
        commentsLabel.setFont(new Font("Dialog", Font.PLAIN, 11));
        commentsLabel.setBounds(10, 326, 337, 22);
        
        // Read-only four-row area that showComments fills with the selected iteration's note.
        commentsTextArea.setRows(4);
        commentsTextArea.setColumns(65);
        commentsTextArea.setEditable(false);
        commentsTextArea.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
        iterationHistoryPanel.add(commentsTextArea,
				     new GridBagConstraintsD(0, 4, 4, 1, 0.5, 0.0,
				       GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 10, 10, 10), 0, 0));
        commentsTextArea.setFont(new Font("Dialog", Font.PLAIN, 11));
        commentsTextArea.setBounds(10, 348, 327, 60);
        
        try
        {
        	horizontalLine1.setBevelStyle(symantec.itools.awt.shape.HorizontalLine.BEVEL_LOWERED);
        } catch(java.beans.PropertyVetoException e)
        {
        }
        iterationHistoryPanel.add(horizontalLine1,
				     new GridBagConstraintsD(0, 7, 10, 1, 1.0,
				       0.5, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 5, 15), 0, 0));
        horizontalLine1.setBounds(10, 433, 674, 2);
        
        GridBagConstraints gbc1 = new GridBagConstraints();
        gbc1.gridx = 0;
        gbc1.gridy = 1;
        gbc1.gridwidth = 6;
        gbc1.gridheight =2;
        gbc1.weightx = 1.0;
        gbc1.weighty = 10;
        gbc1.fill = GridBagConstraints.BOTH;
        gbc1.insets = new Insets(0,10,0,10);
        ((GridBagLayout)iterationHistoryPanel.getLayout()).
            setConstraints(iterationMultiList, gbc1);
        

        GridBagConstraints gbc2 = new GridBagConstraints();
        gbc2.gridx = 0;
        gbc2.gridy = 3;
        gbc2.anchor = GridBagConstraints.NORTH;
        gbc2.fill = GridBagConstraints.NONE;
        gbc2.insets = new Insets(10,10,0,0);
        ((GridBagLayout)iterationHistoryPanel.getLayout()).
            setConstraints(commentsLabel, gbc2);

        GridBagConstraints gbc3 = new GridBagConstraints();
        gbc3.gridx = 0;
        gbc3.gridy = 4;
        gbc3.gridwidth = 4;
        gbc3.weightx = 0.5;
        gbc3.anchor = GridBagConstraints.WEST;
        gbc3.fill = GridBagConstraints.BOTH;
        gbc3.insets = new Insets(0,10,10,10);
        ((GridBagLayout)iterationHistoryPanel.getLayout()).
            setConstraints(commentsTextArea, gbc3);

                
        globalButtonPanel = new Panel();
        // Close and Help sit side by side with an 8-pixel gap; because rows is fixed at 1,
        // GridLayout adds a second column for the second button.
        globalButtonPanel.setLayout(new GridLayout(1, 1, 8, 0));
        globalButtonPanel.setBounds(594, 440, 90, 22);
        closeButton.setLabel("Close");
        globalButtonPanel.add(closeButton);
        closeButton.setBounds(0, 0, 41, 22);
        helpButton.setLabel("Help");
        globalButtonPanel.add(helpButton);
        helpButton.setBounds(49, 0, 41, 22);
        
        GridBagConstraints gbc4 = new GridBagConstraints();
        gbc4.gridx = 1;
        gbc4.gridy = 5;
        gbc4.gridwidth = 6;        
        gbc4.anchor = GridBagConstraints.EAST;
        gbc4.fill = GridBagConstraints.NONE;
        gbc4.insets = new Insets(0,0,5,10);
        ((GridBagLayout)iterationHistoryPanel.getLayout()).
            setConstraints(globalButtonPanel, gbc4);
        
        // Row 8 in the southeast corner, below the separator at row 7.
        iterationHistoryPanel.add(globalButtonPanel,
				     new GridBagConstraintsD(0, 8, 10, 1, 0.0,
				       0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 10, 15), 0, 0));
        // Placeholder title; the three-argument constructor replaces it.
        setTitle("Dialog1");
        
        // The list gets an item listener for selection changes and also an action listener, so an
        // action event from the list opens the row as View does.
        addWindowListener(new SymWindow());
        SymAction lSymAction = new SymAction();
        viewButton.addActionListener(lSymAction);
        closeButton.addActionListener(lSymAction);
        helpButton.addActionListener(lSymAction);
        SymItem lSymItem = new SymItem();
        iterationMultiList.addItemListener(lSymItem);
        compareButton.addActionListener(lSymAction);
        iterationMultiList.addActionListener(lSymAction);
        viewButton.setBackground(java.awt.Color.lightGray);
        compareButton.setBackground(java.awt.Color.lightGray);
        closeButton.setBackground(java.awt.Color.lightGray);
        helpButton.setBackground(java.awt.Color.lightGray);


        // localize runs after all components exist and before pack, so the packed layout uses the
        // final label texts; pack takes its 700 x 475 size from getPreferredSize.
        localize();
        this.pack();
    }

    /**
     * Same as the two-argument constructor, then replaces the placeholder title.
     */
    public IterationHistoryDialog(Frame parent, String title, boolean modal) {
	this(parent, modal);
	setTitle(title);
    }

    public void setVisible(boolean b) {
        super.setVisible(b);
    }

    /** positions the dialog staggered relative to its parent frame before
        showing it.
    */
    public void show() {
        // Staggering runs on each show, so the dialog is repositioned relative to the parent frame
        // every time it appears.
        setStaggered();
        super.show();
    }

    Panel iterationHistoryPanel = new Panel();
    Label iterationHistoryLabel = new Label();
    Panel multiListPanel = new Panel();
    WTMultiList iterationMultiList = new WTMultiList();
    Panel buttonPanel = new Panel();
    java.awt.Button viewButton = new java.awt.Button();
    java.awt.Button compareButton = new java.awt.Button();
    Label commentsLabel = new Label();
    WTTextArea commentsTextArea = new WTTextArea();
    symantec.itools.awt.shape.HorizontalLine horizontalLine1 = new symantec.itools.awt.shape.HorizontalLine();
    Panel globalButtonPanel = new Panel();
    java.awt.Button closeButton = new java.awt.Button();
    java.awt.Button helpButton = new java.awt.Button();

    class SymWindow extends java.awt.event.WindowAdapter
    {
	    public void windowClosing(java.awt.event.WindowEvent event)
	    {
	        Object object = event.getSource();
	        // Closing through the window frame only hides the dialog, as Close does; disposing it
	        // remains the caller's job.
	        if (object == IterationHistoryDialog.this)
	    	    Dialog1_WindowClosing(event);

	    }

    }
    void Dialog1_WindowClosing(java.awt.event.WindowEvent event)
    {
        setVisible(false);
    }

    class SymAction implements java.awt.event.ActionListener
    {
        public void actionPerformed(java.awt.event.ActionEvent event)
        {
	    Object object = event.getSource();
	    // Dispatches by event source; an action from the list itself is treated as a View request.
	    if (object == viewButton)
	        viewButton_Action(event);
	    else if (object == closeButton)
	        closeButton_Action(event);
	    else if (object == helpButton)
	        helpButton_Action(event);
	    else if (object == compareButton)
	        compareButton_ActionPerformed(event);
	    else if (object == iterationMultiList){
                viewButton_Action(event);
	    }
        }
    }

    void viewButton_Action(java.awt.event.ActionEvent event)
    {
        try        
        {
            // The dialog is the current WTContext only while viewing, and the finally block clears
            // it even when viewing throws.
            WTContext.setContext(this);

            // sets the cursor to a waiting cursor
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // view the selected object
            viewObject();

            // sets the cursor back to the default cursor
            setCursor(Cursor.getDefaultCursor());
        }
        finally
        {
            WTContext.setContext(null);
        }

    }

    /**
     * Performs logic for viewing the selected object.  Taskdelegate is
     * instantiated and launched.
     */
    protected void viewObject()
    {
	// Null when no row is selected, and then nothing happens; a null delegate from the factory
	// also ends the method silently.
	CabinetBased obj = getSelectedObject();

	if (obj != null){
            TaskDelegate tskDel = TaskDelegateFactory.instantiateTaskDelegate(obj);

            if (tskDel != null) {
                tskDel.setParentApplet(getParentApplet());
                tskDel.setParentFrame(getParentFrame());
                tskDel.setObject(obj);
                // Each failure is shown in a modal message dialog and printed, and the history
                // dialog stays open.
                try {
                    tskDel.launchViewTask();
                }catch (TaskDelegateException te){
                    MessageDialogLauncher.launchMessageDialog((Frame)this.getParent(),
                       "",true, (Exception)te);
                    te.printStackTrace();
                }catch (ObjectNoLongerExistsException onlee){
                    MessageDialogLauncher.launchMessageDialog((Frame)this.getParent(),
                       "",true, (Exception)onlee);
                    onlee.printStackTrace();
                }catch (NotAuthorizedException na){
                    MessageDialogLauncher.launchMessageDialog((Frame)this.getParent(),
                       "",true, (Exception)na);
                    na.printStackTrace();
                }catch (WTException wte){
                    MessageDialogLauncher.launchMessageDialog((Frame)this.getParent(),
                       "",true, (Exception)wte);
                    wte.printStackTrace();
                }
            }
	}
    }

    /**
     * Returns the selected iteration as a cabinet based object.  Item could
     * be a document, part or workflow.
     */
    protected CabinetBased getSelectedObject() {
	// The cast requires the selected iteration to be CabinetBased; any other Iterated type raises
	// ClassCastException here.
	if (VERBOSE) System.out.println("Entering getSelectedObject()...");
	CabinetBased obj = null;
        obj = (CabinetBased) getSelectedIteration();

	if (VERBOSE) System.out.println(" iteration -> " + obj);
	return  obj;
    }

    /**
     * Returns array of selected Iterated objects
     *
     * @return      Iterated []
     */
    protected Iterated[] getSelectedIterations()
    {
	// Maps each selected row back to its object, in the order getSelectedRows returns them;
	// negative indexes are skipped, so the array can be shorter than the selection.
	int [] selectedIndices = iterationMultiList.getSelectedRows();
        Iterated iteration = null;
        IterationListEntry ile = null;
        int iteration_index=0;

        Vector vec = new Vector();
        for (int i=0; i<selectedIndices.length; i++){

           int selectedIndex = selectedIndices[i];

           IterationListEntry selectedEntry = null;

           if (selectedIndex >= 0)
           {

               // A row is identified by its first-cell text plus its create date, compared with
               // each entry's name and create date; the first entry that matches wins.
               String selectedID = iterationMultiList.getCellText(selectedIndex, VERSION_COLUMN);
               String selectedDate = iterationMultiList.getCellText(selectedIndex, CREATEDATE_COLUMN);
               for (int j=0; j < iterationEntries.size(); j++){
                   ile = (IterationListEntry) iterationEntries.elementAt(j);
                   if (VERBOSE)
                   {
                       System.out.println("    i -> " + j);
                       System.out.println("    ile.getName() -> " + ile.getName());
                   }
                   if ( selectedID.equals(ile.getName()) &&
    				(selectedDate.equals(ile.getCreateDate()))) {
                       iteration_index = j;
                       break;
                   }
               }
               iteration = (Iterated) iterations.elementAt(selectedIndex);

               iteration = (Iterated) iterations.elementAt(iteration_index);
               // The matching entry's index is used directly as the index into iterations, the
               // enumeration from which setReviseItem built iterationEntries.
               vec.addElement( (Iterated) iterations.elementAt(iteration_index) );
           }
       }


       // copyInto fills a typed array of exactly the collected size; with no selection the result
       // is an empty array, not null.
       Iterated[] retval = new Iterated[ vec.size() ];
       vec.copyInto(retval);
       return retval;
    }

    /**
     * Returns selected Iterated objects
     *
     * @return      Iterated
     */
    protected Iterated getSelectedIteration()
    {
	// Uses the single selected row; -1, meaning no selection, returns null without touching
	// iterations.
	int selectedIndex = iterationMultiList.getSelectedRow();
	Iterated iteration = null;
	IterationListEntry ile = null;
        // Starts at the row index, so if no entry matches, the row's own position picks the
        // iteration.
        int iteration_index=selectedIndex;

	IterationListEntry selectedEntry = null;

	if (selectedIndex >= 0)
	{

            String selectedID = iterationMultiList.getCellText(selectedIndex, VERSION_COLUMN);
            String selectedDate = iterationMultiList.getCellText(selectedIndex, CREATEDATE_COLUMN);
            if (VERBOSE) {
                System.out.println("getSelectedIteration()");
                System.out.println("  selectedRow -> " + selectedIndex);
                System.out.println("  selectedID -> " + selectedID);
            }
            for (int i=0; i < iterationEntries.size(); i++){
                ile = (IterationListEntry) iterationEntries.elementAt(i);
                if (VERBOSE)
                {
                    System.out.println("    i -> " + i);
                    System.out.println("    ile.getName() -> " + ile.getName());
                }
                // For example, if row 2 shows the name and create date of entry 0, index 0 is
                // chosen and iterations.elementAt(0) is returned.
                if ( selectedID.equals(ile.getName()) &&
     				(selectedDate.equals(ile.getCreateDate()))) {
                    iteration_index = i;
                    break;
                }
            }
            if (VERBOSE){
	        System.out.println("  selectedRow -> " + iteration_index);
            }

            iteration = (Iterated) iterations.elementAt(iteration_index);
	}
	return iteration;
    }

    void closeButton_Action(java.awt.event.ActionEvent event)
    {
        try        
        {
	   // Close only hides the dialog; the context is set and cleared as in the other handlers.
	   WTContext.setContext(this);

            setVisible(false);
        }
        finally
        {
            WTContext.setContext(null);
        }
    }

    /**
     * Returns parent applet
     *
     * @return      Applet
     */
    public Applet getParentApplet() {
	return parentApplet;
    }

    /**
     * Sets parent applet
     *
     * @param       la_apl
     */
    public void setParentApplet(Applet la_apl) {
	// Optional; getContext falls back to it when no thread group was captured, and viewObject
	// passes it to task delegates.
	parentApplet = la_apl;
    }

    /**
     * Sets parent frame
     *
     * @param       la_f
     */
    void setParentFrame(Frame la_f) {
	if (VERBOSE) System.out.println("Entering setParentFrame() with parent -> " + la_f);
	// Called from the constructor with the owner frame; setStaggered and viewObject read it.
	parentFrame = la_f;
    }

    /**
     * Returns parent frame
     *
     * @return      Frame
     */
    Frame getParentFrame() {
	return parentFrame;
    }

    /**
     * Must be called before the dialog shows any data. It sets the header text, sets
     * checkWorkflow, fetches the iterations and adds one row per entry, selecting row 0 when any
     * exist.
     */
    public void setReviseItem(Iterated anIterated){
       reviseItem=anIterated;

       // update label
       String iterName = "";
       String iterComments = "";
       String iterAttrs = "";
        
       // A null display identity leaves the name empty, so the header is formatted with an empty
       // argument.
       LocalizableMessage localizableMessage = IdentityFactory.getDisplayIdentity(reviseItem);
       if(null != localizableMessage) {
           iterName = localizableMessage.getLocalizedMessage(getContext().getLocale());
       }
        
       String identity = iterName; 

       Object[] msgArgs = new Object[] {identity};
       // Bundle message "30" supplies the header pattern, with the identity as its only argument.
       String msgText = WTMessage.getLocalizedMessage(RESOURCES, "30", msgArgs);
       iterationHistoryLabel.setText(msgText);
       
      // The flag follows the item most recently set on this dialog.
      checkWorkflow = anIterated instanceof WfProcessTemplate;
       
       
       // and fill list
       iterations = IterationHistoryTaskLogic.getIterations( reviseItem );

       // The entries are built from the fetched iterations; the row lookups later use an entry's
       // index straight into iterations.
       iterationEntries = IterationHistoryTaskLogic.populate(iterations);

       for( int i=0; i<iterationEntries.size(); i++)
       {
           IterationListEntry ile=(IterationListEntry)iterationEntries.elementAt(i);

           // Row i is written from entry i; only the first column carries an icon.
           iterationMultiList.addCell(i,VERSION_COLUMN, ile.getIteration(), ile.getIcon());
           iterationMultiList.addTextCell(i,LASTMODIFIEDDATE_COLUMN,ile.getLastModifiedDate());
           iterationMultiList.addTextCell(i,CREATEDBY_COLUMN,ile.getCreatedBy());
           iterationMultiList.addTextCell(i,CREATEDATE_COLUMN,ile.getCreateDate());
       }
       // An empty history disables View; otherwise row 0 is selected and View is enabled.
       if ( iterationMultiList.getNumberOfRows() == 0 )
       {
	    setButtonsEnabled(false);
	    
       }
       else
       {
           iterationMultiList.setSelectedRow(0);
           setButtonsEnabled(true);
	    
       }
         
    }

    public Iterated getReviseItem(){
	return reviseItem;
    }

    /**
     * Dispatches a new refresh event
     */
    private void dispatchRefresh (int refreshMode, Object object){
	// A null object sends nothing; otherwise a RefreshEvent with this dialog as source goes to the
	// shared RefreshService.
	if (object != null){
            RefreshEvent refEvent = new RefreshEvent(this, refreshMode, object);
            RefreshService.getRefreshService().dispatchRefresh(refEvent);
	}
    }

    /**
     * enables/disables the view button depending on whether or not
     * there are any items to view in the containers
     */
    private void setButtonsEnabled(boolean canEnable) {
	// Only View is toggled here; Compare's state is set by the selection handler.
	viewButton.setEnabled(canEnable);
    }
    //end setButtonsEnabled

    private void enableActions(boolean canEnable)
    {
	viewButton.setEnabled(canEnable);
	closeButton.setEnabled(canEnable);
	helpButton.setEnabled(canEnable);
    }

    void helpButton_Action(ActionEvent event)
    {
        try        
        {
            // Help runs under the thread group captured at construction, and the finally block
            // clears it.
            WTContext.setContextGroup(contextGroup);

            //-- get the help system
            HelpSystem helpSystem = getHelpSystem();
            // If the help system could not be built, the button does nothing.
            if (helpSystem == null)
                return;
            // checkWorkflow is kept between Help presses, so every press on a workflow
            // template shows the "IterationHistory" topic.
            if( checkWorkflow ){
                helpSystem.showHelp("IterationHistory");
            }
            else
                helpSystem.showHelp("IterationHistoryLC");
        }
        finally
        {
            WTContext.setContextGroup(null);
        }
    }
        
    /** support for notifying the help system of a user's request for help. */
    HelpContext helpContext = null;
    void initializeHelp() {

        try {
            // Binds this dialog to the IterationHistory topic; a failure is only printed and
            // leaves helpContext null.
            helpContext =
                new NFHelpContext(this, getHelpSystem(), "IterationHistory");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** initialize the help system to accept help requests.
     *
     */
    private void initHelpSystem() {
        try
        {
            // Built once and also stored in the context under "HelpSystem"; a failure is printed
            // and leaves helpSystem null, so the next getHelpSystem call tries again.
            if (helpSystem == null){
                //-- get the help system
                helpSystem = new NFHelpSystem( "vc",
                                             getContext().getAppletContext(),
                                             getContext().getCodeBase(),    
                                             "OnlineHelp",
                                             ResourceBundle.getBundle("wt.clients.vc.VcHelpRB") );
                
                getContext().put("HelpSystem", helpSystem);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** return the currently enabled HelpSystem retained in this object's state.
     *
     * @return HelpSystem an implementation of HelpSystem to be used for showing help.
     */
    HelpSystem helpSystem = null;

    public HelpSystem getHelpSystem() {
        // Initializes the help system lazily on first request and may still return null.
        if (helpSystem == null) {
            initHelpSystem();
        }
        return helpSystem;
    }

    /**-------------------------------------------
      * displays comments for currently selected
      * iteration
      *------------------------------------------
      */
    protected void showComments() {
	if (VERBOSE) System.out.println("Entering showComments()...");
	String note = null;
          try{

	     // The selected iteration is looked up again for each use; with no selection the area is
	     // cleared to an empty string.
	     if (null == getSelectedIteration()){
                 if (VERBOSE) System.out.println("  null iteration!");
	         note = "";
             }else{
                 note = VersionControlHelper.getNote(getSelectedIteration());
	         if (VERBOSE) System.out.println("  " + getSelectedIteration() + " note -> " + note);

	         // if the comment is null or empty, use the localized default text
                 if(null == note){
                    String errorMsg = null;
                    errorMsg = WTMessage.getLocalizedMessage(RESOURCES,
                                       "10", null, getContext().getLocale());
                    note = errorMsg;
                 }else if (note.equals("")){
                    String errorMsg = null;
                    errorMsg = WTMessage.getLocalizedMessage(RESOURCES,
                                       "10", null, getContext().getLocale());
                    note = errorMsg;
	        }
            }
         }catch(VersionControlException e){
	    MessageDialogLauncher.launchMessageDialog((Frame)this.getParent(),
                       "",true, (Exception)e);
         }

         commentsTextArea.setText(note);
    }

    class SymItem implements ItemListener {

	    public void itemStateChanged(ItemEvent event) {
	    	Object object = event.getSource();
	    	// Forwards only item events whose source is the iteration list.
	    	if (object == iterationMultiList)
	    	    iterationMultiList_itemStateChanged(event);
	    }

        }
        /**
         * Runs on each selection change. It refreshes the comment area, then sets the buttons by
         * selection count: one row enables View only, several rows enable Compare only, and none
         * disables both.
         */
        void iterationMultiList_itemStateChanged(ItemEvent event)
        {
    	    if (VERBOSE) System.out.println("Entering iterationMultiList_itemStateChanged...");

            try        
            {
	   	WTContext.setContext(this);
    	        showComments();
                
    	        int count = iterationMultiList.getSelectedRows().length;
                Iterated[]  it = getSelectedIterations();
                if (count == 1) {
                    viewButton.setEnabled(true);
    		    compareButton.setEnabled(false);
                } else if (count > 1) {
                    viewButton.setEnabled(false);
    		    compareButton.setEnabled(true);
                } else if (count == 0) {
                    viewButton.setEnabled(false);
    		    compareButton.setEnabled(false);
                }

                // Compare is hidden when the first selected object is a LifeCycleTemplate or
                // WfProcessTemplate; with nothing selected, its visibility stays as it was.
                if (it.length > 0) {
                    if ( (it[0] instanceof LifeCycleTemplate) || (it[0] instanceof WfProcessTemplate)){
                        compareButton.setVisible(false);
                    }else{
                        compareButton.setVisible(true);
                    }
                }
            }
            finally
            {
                WTContext.setContext(null);
            }
        }

    // returns location for the Web gateway which can be used to reach this
    // service
    //
    public String getHttpgwURLString() throws WTException, IOException {
	
	// Reads the authenticated gateway base from the applet properties; there is no default, so an
	// absent property ends in a WTException.
	WTProperties props = WTProperties.getAppletProperties();
	String prop = props.getProperty("wt.httpgw.url.authenticated");

	if (prop != null) {
	    return prop;
	}

	throw new WTException("resource not found - wt.httpgw.url.authenticated");    
    } 

    void compareButton_ActionPerformed(java.awt.event.ActionEvent event)
    {
        try{

           
            Iterated[] allIts = getSelectedIterations();
            // Throws WTException when wt.httpgw.url.authenticated is absent from the applet
            // properties. The catch below then reports the error, and no page is opened.
            String url_base = getHttpgwURLString() + "/wt.enterprise.URLProcessor/URLTemplateAction";

            // For example, two selected iterations give the base plus "?action=CompareObjs&oid0="
            // and the first reference, then "&oid1=" and the second reference.
            String qry_string = url_base + "?action=CompareObjs";

            for (int i=0; i < allIts.length; i++){
                 String refstr = IterationHistoryTaskLogic.getReferenceString(allIts[i]);
                 qry_string = qry_string + "&oid" + i + "=" + refstr;
            }

	    // A malformed result raises MalformedURLException, which the catch below reports like any
	    // other failure.
	    URL _targeturl = new URL(qry_string);
	    System.out.println("URL string = " + _targeturl);


    	    // Opens the comparison in a new browser window through the applet context.
    	    getContext().showDocument(_targeturl, "_blank");
        
        }catch (Exception e){
            MessageDialogLauncher.launchMessageDialog((Frame)this.getParent(),
               "",true, e);
            e.printStackTrace();
        }
    }

    /**
	 * Moves dialog in staggered manner
	 */
    private void setStaggered() {
	// Keeps a 200-pixel margin from the right and bottom screen edges. On a 1280 x 1024 screen the
	// limits are 1080 and 824, so a parent at (100, 50) places the dialog at (175, 125), while a
	// parent at (1050, 50) gives 1125 > 1080 and the dialog takes the parent's own position.
	Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
	int screenWidthLimit = size.width - 200;

	int screenHeightLimit = size.height - 200;

	// getLocationOnScreen needs the parent frame to be showing; otherwise AWT throws
	// IllegalComponentStateException.
	Point p = getParentFrame().getLocationOnScreen();
	if(p == null)
	    p = new Point(0, 0);

	Point location = new Point(p.x + LOCATION_SHIFT, p.y + LOCATION_SHIFT);

	if ((p.x + LOCATION_SHIFT > screenWidthLimit)||
	    (p.y + LOCATION_SHIFT > screenHeightLimit)){
	    location = p;
	}
	setLocation(location);
    }

   private WTContext getContext() {
        WTContext context = null;
        // The captured thread group is tried first, then the parent applet; the current context is
        // the fallback when neither yields one.
        if(null != contextGroup ) {
            context = WTContext.getContext(contextGroup);
        }
        else if(null != parentApplet) {
            context = WTContext.getContext(parentApplet);
        }

        if(null == context) {
            context = WTContext.getContext();
        }
        return context;
    }

   /**
    * Fixed at 700 x 475; getPreferredSize returns the same, so pack sizes the dialog to exactly
    * this.
    */
   public Dimension getMinimumSize() { 
	return new Dimension(700, 475);
   } 

   public Dimension getPreferredSize() {
	return getMinimumSize();
   }

  

  private Object lockStr = "IterationHistoryDialogLock";

  private boolean inDescendent = false;

}
