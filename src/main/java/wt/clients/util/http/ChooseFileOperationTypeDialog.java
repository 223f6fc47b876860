/*
 * Shows a modal AWT dialog that asks whether a downloaded file should be opened or saved to disk,
 * and reports the choice as an int code. The constructor lays out a message label, two grouped
 * radio buttons, a separator and an OK/Cancel/Help panel in a grid bag, then localize replaces the
 * English text with resource-bundle strings. Clicks and Enter presses go through two inner
 * listeners into processOkAction, processCancelAction or processHelpAction. OK and Cancel set the
 * confirmed flag and dispose the dialog, so a caller can read getFileOperationType after show
 * returns. Each handler installs the thread group captured at construction for the length of the
 * call.
 */
package wt.clients.util.http;

import com.symantec.itools.awt.GridBagConstraintsD;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

import symantec.itools.awt.LabelButton;
import symantec.itools.awt.WrappingLabel;
import symantec.itools.awt.shape.HorizontalLine;
import symantec.itools.multimedia.ImageViewer;

import wt.clients.doc.MessageDialogLauncher;
import wt.clients.util.FontUtility;
import wt.help.HelpContext;
import wt.help.HelpSystem;
import wt.help.NFHelpContext;
import wt.help.NFHelpSystem;
import wt.util.WTContext;
import wt.util.WTMessage;

public final class ChooseFileOperationTypeDialog
    extends Dialog
{
    /**
     * Static, so it is shared by every instance and loaded only once, with the locale of the first
     * dialog that calls localize; later dialogs reuse it whatever their own locale.
     */
    private static ResourceBundle resources = null;
    /**
     * Bundle base name, used both for ResourceBundle lookups and as the WTMessage source for the
     * formatted prompt.
     */
    private static String RESOURCES = "wt.clients.util.http.HTTPUtilRB";
 	/**
 	 * Created on the first help request by getHelpSystem.
 	 */
 	HelpSystem helpSystem = null; 
 	HelpContext helpContext = null; 
    /**
     * Captured from the context at construction; reinstated around each action handler and tried
     * first by getContext.
     */
    private ThreadGroup contextGroup = null;

    public ChooseFileOperationTypeDialog(Frame fileBrowserFrame, String fileName)
    {
        super(fileBrowserFrame, "Choose File Operation", true);
 	    contextGroup = WTContext.getContext().getThreadGroup();
		// Every component derives an 11-point plain font from this locale-aware base font.
		Font myFont = FontUtility.getCrossLocaleFont( getFont(), WTContext.getContext( this ).getLocale());
		if ( iconURL != null )
		{
			ImageViewer imageViewer1 = new ImageViewer(iconURL);
			add(imageViewer1);
		}

		setLayout(new GridBagLayout());
		setVisible(false);
		setSize(418,320);
		setFont(myFont.deriveFont(Font.PLAIN, 11.0f));
		setBackground(Color.lightGray);
		wrappingLabel1 = new WrappingLabel();
		wrappingLabel1.setFont(myFont.deriveFont(Font.PLAIN, 11.0f));
		try {
			// Placeholder only; localize overwrites it with the localized message that includes
			// the real file name.
			wrappingLabel1.setText("The file called < file> is going to be downloaded.  What do you want to do with the files?");
		}
		catch (PropertyVetoException e) { }
		wrappingLabel1.setBounds(30,20,368,123);
		// Field initializers have already run after super, so these are the field-initialized
		// objects, which the next block replaces with new instances.
		Group1.add(openFileRadioButton);
		openFileRadioButton.setLabel("Open File");
		openFileRadioButton.setBackground(getBackground());
		GridBagConstraints gbc_wrappingLabel1 = new GridBagConstraints();
		gbc_wrappingLabel1.gridx = 0;
		gbc_wrappingLabel1.gridy = 0;
		gbc_wrappingLabel1.gridwidth = 2;
		gbc_wrappingLabel1.gridheight = 2;
		gbc_wrappingLabel1.fill = GridBagConstraints.HORIZONTAL;
		gbc_wrappingLabel1.insets = new Insets(20, 30, 15, 20);
		((GridBagLayout)getLayout()).setConstraints(wrappingLabel1, gbc_wrappingLabel1);
		add(wrappingLabel1, new GridBagConstraintsD(0, 0, 2, 2, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(20, 30, 15, 20), 0, 0));

		// A fresh group with open selected by default, so confirming without touching the buttons
		// yields code 2.
		Group1 = new ButtonGroup();
		openFileRadioButton = new JRadioButton("Open File", true);
		openFileRadioButton.setBackground(getBackground());
	    Group1.add(openFileRadioButton);
		openFileRadioButton.setBounds(49,90,254,23);
		saveFileRadioButton.setBackground(getBackground());
	    Group1.add(saveFileRadioButton);
	    saveFileRadioButton.setLabel("Save File to Disk");
		openFileRadioButton.setFont(myFont.deriveFont(Font.PLAIN, 11.0f));
		GridBagConstraints gbc_openFileRadioButton = new GridBagConstraints();
		gbc_openFileRadioButton.gridx = 0;
		gbc_openFileRadioButton.gridy = 2;
		gbc_openFileRadioButton.gridwidth = 2;
		gbc_openFileRadioButton.anchor = GridBagConstraints.NORTHWEST;
		gbc_openFileRadioButton.fill = GridBagConstraints.NONE;
		gbc_openFileRadioButton.insets = new Insets(15, 49, 0, 0);
		// ipadx widens the button by 179 pixels beyond its preferred size so the label never
		// clips.
		gbc_openFileRadioButton.ipadx = 179;
		gbc_openFileRadioButton.ipady = 1;
		((GridBagLayout)getLayout()).setConstraints(openFileRadioButton, gbc_openFileRadioButton);
		add(openFileRadioButton, new GridBagConstraintsD(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(15, 49, 0, 0), 179, 1));
		saveFileRadioButton=new JRadioButton("Save File to Disk", false);
		saveFileRadioButton.setBackground(getBackground());
	    Group1.add(saveFileRadioButton);
	    saveFileRadioButton.setBounds(49,113,288,23);
		saveFileRadioButton.setFont(myFont.deriveFont(Font.PLAIN, 11.0f));
		GridBagConstraints gbc_saveFileRadioButton = new GridBagConstraints();
		gbc_saveFileRadioButton.gridx = 0;
		gbc_saveFileRadioButton.gridy = 3;
		gbc_saveFileRadioButton.gridwidth = 2;
		gbc_saveFileRadioButton.anchor = GridBagConstraints.NORTHWEST;
		gbc_saveFileRadioButton.fill = GridBagConstraints.NONE;
		gbc_saveFileRadioButton.insets = new Insets(0, 49, 50, 0);
		gbc_saveFileRadioButton.ipadx = 179;
		gbc_saveFileRadioButton.ipady = 1;
		((GridBagLayout)getLayout()).setConstraints(saveFileRadioButton, gbc_saveFileRadioButton);
		// The 50-pixel bottom inset separates the choices from the separator row below.
		add(saveFileRadioButton, new GridBagConstraintsD(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 49, 50, 0), 179, 1));
		horizontalLine1 = new HorizontalLine();
		try {
			horizontalLine1.setBevelStyle(HorizontalLine.BEVEL_LOWERED);
		}
		catch (PropertyVetoException e) { }
		horizontalLine1.setBounds(10,200,398,2);
		GridBagConstraints gbc_horizontalLine1 = new GridBagConstraints();
		gbc_horizontalLine1.gridx = 0;
		gbc_horizontalLine1.gridy = 4;
		gbc_horizontalLine1.gridwidth = 9;
		gbc_horizontalLine1.weightx = 1.0;
		gbc_horizontalLine1.weighty = 1.0;
		gbc_horizontalLine1.anchor = GridBagConstraints.SOUTH;
		gbc_horizontalLine1.fill = GridBagConstraints.HORIZONTAL;
		gbc_horizontalLine1.insets = new Insets(5, 10, 0, 10);
		((GridBagLayout)getLayout()).setConstraints(horizontalLine1, gbc_horizontalLine1);
		// weighty 1.0 makes this row take all extra vertical space, and the south anchor keeps the
		// line just above the button panel when the dialog grows.
		add(horizontalLine1, new GridBagConstraintsD(0, 4, 9, 1, 1.0, 1.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 10), 0, 0));

		panel1 = new Panel();
		panel1.setLayout(new GridBagLayout());
		panel1.setBounds(267,212,141,22);
		GridBagConstraints gbc_panel1 = new GridBagConstraints();
		gbc_panel1.gridx = 1;
		gbc_panel1.gridy = 6;
		gbc_panel1.weightx = 1.0;
		gbc_panel1.anchor = GridBagConstraints.EAST;
		gbc_panel1.fill = GridBagConstraints.NONE;
		gbc_panel1.insets = new Insets(10, 0, 5, 10);
		((GridBagLayout)getLayout()).setConstraints(panel1, gbc_panel1);
		// Column 1 with east anchor and weightx 1.0 keeps the button panel right-aligned.
		add(panel1, new GridBagConstraintsD(1, 6, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 0, 5, 10), 0, 0));
		okButton = new LabelButton();
		try {
			okButton.setText("OK");
		}
		catch (PropertyVetoException e) { }
		okButton.setBounds(0,0,47,22);
		okButton.setFont(myFont.deriveFont(Font.PLAIN, 11.0f));
		// OK gets 18 pixels of extra width and Help 12, so short labels still give usable buttons.
		panel1.add(okButton, new GridBagConstraintsD(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 18, 0));
		cancelButton = new LabelButton();
		try {
			cancelButton.setText("Cancel");
		}
		catch (PropertyVetoException e) { }
		cancelButton.setBounds(47,0,47,22);
		cancelButton.setFont(myFont.deriveFont(Font.PLAIN, 11.0f));
		panel1.add(cancelButton, new GridBagConstraintsD(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		helpButton = new LabelButton();
		try {
			helpButton.setText("Help");
		}
		catch (PropertyVetoException e) { }
		helpButton.setBounds(94,0,47,22);
		// Help stays hidden, but its listeners are still attached below.
		helpButton.setVisible(false);
		helpButton.setFont(myFont.deriveFont(Font.PLAIN, 11.0f));
		panel1.add(helpButton, new GridBagConstraintsD(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 12, 0));

		// Must run after every component exists, since it sets text on the buttons, the radio
		// buttons and the label.
		localize(fileName);

		// One shared listener instance dispatches by event source.
		SymAction lSymAction = new SymAction();
		okButton.addActionListener(lSymAction);
		cancelButton.addActionListener(lSymAction);
		helpButton.addActionListener(lSymAction);
		// Enter on either radio button also confirms, using whichever option is selected then.
		SymKey aSymKey = new SymKey();
		okButton.addKeyListener(aSymKey);
		cancelButton.addKeyListener(aSymKey);
		helpButton.addKeyListener(aSymKey);
		openFileRadioButton.addKeyListener(aSymKey);
		saveFileRadioButton.addKeyListener(aSymKey);

		// Closing the window disposes without setting confirmed, so getFileOperationType then
		// returns 0.
		addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                Window w = event.getWindow();
                w.dispose();
            }
        });

    }

    /**
     * On a missing bundle the error is shown in a message dialog and resources stays null.
     */
    private void initResources() {
        try {
            resources = ResourceBundle.getBundle(RESOURCES,
                                                 getContext().getLocale());
        }
        catch (MissingResourceException MRE) {
			MessageDialogLauncher.launchMessageDialog((Frame)getParent(),
					"", true, MRE);
        }
    }
    private void localize(String fileName)
    {
		try
		{
			// Lazy load happens once, because resources is static.
			if (resources == null)
				initResources();
			try {
				// A veto on button text is swallowed here so the remaining labels still get set.
				okButton.setText(resources.getString("okButton"));
				cancelButton.setText(resources.getString("cancelButton"));
			} catch (PropertyVetoException pve) {
			};
			openFileRadioButton.setLabel(resources.getString("openFileRadioButton"));
			saveFileRadioButton.setLabel(resources.getString("saveFileRadioButton"));
			setTitle(resources.getString("chooseFileOperationTitle"));
			// The file name is passed as the single argument of the localized
			// chooseFileOperationMessage.
			Object args[] = {fileName}; 
			// A missing key makes getString throw MissingResourceException, which is caught below
			// and stops the remaining assignments.
			wrappingLabel1.setText(WTMessage.getLocalizedMessage( RESOURCES, "chooseFileOperationMessage", args, getContext().getLocale()));
		}
		catch (PropertyVetoException pve)
		{
			MessageDialogLauncher.launchMessageDialog((Frame)getParent(),
					"", true, pve);
		}
		catch (MissingResourceException MRE) {
			MessageDialogLauncher.launchMessageDialog((Frame)getParent(),
					"", true, MRE);
		}
	}


    /**
     * Resolution order is the captured thread group, then the parent applet, then the default
     * context. If contextGroup is set but yields null, the applet is skipped because of the
     * else-if and the default context is used.
     */
    private WTContext getContext()
    {
    	WTContext cntxt = null;
	    if ( contextGroup != null )
	    {
	    	cntxt = WTContext.getContext(contextGroup);
	    }
	    else if ( parentApplet != null )
	    {
	    	cntxt = WTContext.getContext( parentApplet );
	    }
	    if ( cntxt == null )
	    	cntxt = WTContext.getContext();
		return cntxt;
	}

    // 2 = open the file, 1 = save it to disk, 0 = dialog was cancelled
    public int getFileOperationType()
    {
        // An unconfirmed dialog returns 0 whatever is selected; otherwise, because both buttons
        // share one group, an unselected open button means save.
        if(isConfirmed())
            if(openFileRadioButton.getModel().isSelected())
                return 2;
            else
            	return 1;
        else
            return 0;
    }

    /**
     * True only after OK or Enter on a button or radio button; Cancel and window closing leave it
     * false.
     */
    public boolean isConfirmed()
    {
        return confirmed;
    }

    /**
     * The size is read before the peer exists, then the dialog is grown by its insets and every
     * child is shifted by the left and top insets. With insets 23 top, 4 on the other sides,
     * 418x320 becomes 426x347.
     */
    public void addNotify()
    {
        Dimension d = getSize();
        super.addNotify();
        // Guards against a second adjustment when addNotify runs again on a later display, which
        // would otherwise keep growing the dialog.
        if(fComponentsAdjusted)
            return;
        setSize(insets().left + insets().right + d.width, insets().top + insets().bottom + d.height);
        Component components[] = getComponents();
        for(int i = 0; i < components.length; i++)
        {
            Point p = components[i].getLocation();
            p.translate(insets().left, insets().top);
            components[i].setLocation(p);
        }

        fComponentsAdjusted = true;
    }

    /**
     * Field initializers run before the constructor body, so the constructor can touch these
     * before reassigning some of them.
     */
    boolean fComponentsAdjusted = false;
    WrappingLabel wrappingLabel1 = new WrappingLabel();
    JRadioButton openFileRadioButton = new JRadioButton();
    ButtonGroup Group1 = new ButtonGroup();
    JRadioButton saveFileRadioButton = new JRadioButton();
    HorizontalLine horizontalLine1 = new HorizontalLine();
    Panel panel1 = new Panel();
    LabelButton okButton = new LabelButton();
    LabelButton cancelButton = new LabelButton();
    LabelButton helpButton = new LabelButton();

    class SymAction
        implements ActionListener
    {

        public void actionPerformed(ActionEvent event)
        {
            Object object = event.getSource();
            if(object == okButton)
                okButton_ActionPerformed(event);
            else
            if(object == cancelButton)
                cancelButton_ActionPerformed(event);
            else
            if(object == helpButton)
                helpButton_ActionPerformed(event);
        }

        SymAction()
        {
        }
    }
    
	void okButton_ActionPerformed(ActionEvent event) {
		processOkAction();
	}

	/**
	 * The context group is installed so code run during dispose sees this dialog's context; the
	 * finally clears it to null even if dispose throws.
	 */
	protected void processOkAction()
	{
		try {
			WTContext.setContextGroup( contextGroup );
			confirmed = true;
			dispose();
		} finally {
			WTContext.setContextGroup( null );
		}

	}


	void cancelButton_ActionPerformed(ActionEvent event) {
		processCancelAction();
	}

	/**
	 * Same context handling as processOkAction, but records a cancel.
	 */
	protected void processCancelAction()
	{
		try {
			WTContext.setContextGroup( contextGroup );		
			confirmed = false;
			dispose();
		} finally {
			WTContext.setContextGroup( null );
		}
	}

    private URL iconURL = null;
    private boolean confirmed = false;
    /**
     * Only consulted by getContext when contextGroup is null; the constructor has already
     * localized by the time setParentApplet can be called.
     */
    Applet parentApplet = null;



  	/**
  	 * Repositions only when showing, so hiding leaves the location unchanged.
  	 */
  	public void setVisible(boolean b)
    {
      if(b) 
      {
        setDialogLocation();
      }
      super.setVisible(b);
      okButton.requestFocus();
    }

	public void show()
    {
      setDialogLocation();
      super.show();
      okButton.requestFocus();
     }

    /**
     * Centers over the parent using integer division. A 400x300 parent at the origin with a
     * 426x347 dialog gives x=-13 and y=-23, and since neither is positive both fall back to 100,
     * as does an exact 0.
     */
    private void setDialogLocation()
    {
      Rectangle parentR = getParent().getBounds();
      Rectangle myR    = getBounds();

      int x = (int)parentR.x + ((int)parentR.width  - (int)myR.width)/2;
      int y = (int)parentR.y + ((int)parentR.height - (int)myR.height)/2;

      setLocation((x > 0) ? x : 100, (y > 0) ? y : 100);
    }
	public Applet getParentApplet()
	{
		return parentApplet;
	}

	public void setParentApplet( Applet applet )
	{
		parentApplet = applet;
	}

	void helpButton_ActionPerformed(ActionEvent event) {
		processHelpAction();
	}
	
	/**
	 * Opens the help topic chooseFile under this dialog's context group.
	 */
	protected void processHelpAction()
	{
		try {
			WTContext.setContextGroup( contextGroup );
			this.getHelpSystem().showHelp("chooseFile");
		} finally {
			WTContext.setContextGroup( null );
		}

	}
 	/**
 	 * Builds a help context bound to this dialog and the chooseFile topic; any failure is printed
 	 * and leaves helpContext as it was.
 	 */
 	void initializeHelp() {
 		try
	 		{
 			helpContext = new NFHelpContext(this,getHelpSystem(),"chooseFile");
	 		} catch(Exception fnf) {
 			fnf.printStackTrace();
 			}
 	}

	/**
	 * Builds the help system from the context's applet context and code base plus the help bundle,
	 * and publishes it under the HelpSystem key. Any exception is printed and leaves helpSystem
	 * null.
	 */
	private void initHelpSystem() {
        try { 
        if(helpSystem == null) {
        	helpSystem = new NFHelpSystem("chooseFile",getContext().getAppletContext(),getContext().getCodeBase(),"OnlineHelp",ResourceBundle.getBundle("wt.clients.util.http.HTTPUtilHelpRB"));
        	getContext().put("HelpSystem",helpSystem);
	        }
	    
        }
        catch(Exception e ) { 
	    e.printStackTrace();
        }
    }
 
	/**
	 * Lazily created; can still return null if creation failed.
	 */
	public HelpSystem getHelpSystem() { 

    if(helpSystem == null) { 
    	initHelpSystem();
        }
    return helpSystem;
    }
    /**
     * Reacts only to key presses on the five listed components; other sources are ignored.
     */
    class SymKey extends KeyAdapter 
	{
		public void keyPressed(KeyEvent event)
		{
			Object object = event.getSource();
			if ( object == okButton )
	 			okButton_KeyPressed(event);
			else if ( object == cancelButton )
	 			cancelButton_KeyPressed( event );
			else if ( object == helpButton )
	 			helpButton_KeyPressed( event );
			else if ( object == openFileRadioButton)
				openFileRadioButton_KeyPressed(event);
			else if ( object == saveFileRadioButton)
				saveFileRadioButton_KeyPressed(event);

		}
	}
   	 
	/**
	 * Only Enter triggers the action; other keys fall through to normal component handling.
	 */
	void okButton_KeyPressed(KeyEvent event)
	{
		if(event.getKeyCode() == KeyEvent.VK_ENTER) 
			processOkAction();
	}
	void cancelButton_KeyPressed(KeyEvent event)
	{
		if(event.getKeyCode() == KeyEvent.VK_ENTER) 
			processCancelAction();
	}
	void helpButton_KeyPressed(KeyEvent event)
	{
		if(event.getKeyCode() == KeyEvent.VK_ENTER) 
			processHelpAction();
	}
	/**
	 * Enter on a radio button confirms rather than toggling, keeping the current selection as the
	 * result.
	 */
	void openFileRadioButton_KeyPressed(KeyEvent event)
	{
		if(event.getKeyCode() == KeyEvent.VK_ENTER) 
			processOkAction();
	}
    void saveFileRadioButton_KeyPressed(KeyEvent event)
   {
    if(event.getKeyCode() == KeyEvent.VK_ENTER) 
    	processOkAction();
    }
}
