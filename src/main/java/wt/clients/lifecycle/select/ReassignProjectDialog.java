/*
 * Builds and runs an AWT dialog in which the user picks a project for a life-cycle-managed object
 * and assigns it. The two-argument constructor first runs the layout constructor, which creates
 * the components, localizes their labels into the static bundle RB and sets up online help. It
 * then reloads the object, requires MODIFY permission and calls initialize to fill the label and
 * the ProjectPanel. OK disables the controls, calls projectPanel1.assign() and disposes the
 * dialog. Cancel and the window's close box only dispose it, and Help opens the page
 * "AssignLifeCycleHelp".
 */
package wt.clients.lifecycle.select;

import com.symantec.itools.awt.GridBagConstraintsD;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

import symantec.itools.awt.shape.HorizontalLine;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.clients.beans.lifecycle.ProjectPanel;
import wt.clients.gui.MessageDialog;
import wt.fc.PersistenceHelper;
import wt.fc.WTObject;
import wt.help.HelpContext;
import wt.help.HelpSystem;
import wt.help.NFHelpSystem;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.LifeCycleTemplateReference;
import wt.util.WTContext;
import wt.util.WTException;

public class ReassignProjectDialog extends Dialog {

    // constants
    protected static final int INIT_TEMPLATES = 0;

    // instance var
    // template list
    protected Hashtable templates;
    // current template
    protected LifeCycleTemplateReference myTemplate = null;
    // current object
    private LifeCycleManaged myObject;

    /**
     * Static, so it is shared by every instance and reassigned each time localize succeeds. The
     * help error paths read keys "2" and "12" from it.
     */
    static ResourceBundle RB = null; // localized messages

    /**
     * Base name of the bundle that localize loads for the dialog's own locale.
     */
    private static final String RESOURCE = 
       "wt.clients.lifecycle.select.SelectRB";


    /**   Help system  object **/
    private HelpSystem helpSystem;
    /**   Help context         **/
    private HelpContext helpContext;
    private static final String HELP_RESOURCE = 
       "wt.clients.lifecycle.select.SelectHelpRB";




    /**
     * Builds the layout only and never sets myObject, so the dialog stays empty until initialize
     * runs. The two-argument constructor does that after calling this one.
     */
    public ReassignProjectDialog(Frame parent, boolean modal)
    {
        super(parent, modal);
		setLayout(new GridBagLayout());	      
        setVisible(false);
        // This 370x141 size is the client area; addNotify later enlarges the window by its frame
        // insets.
        setSize(370, 141);
        setFont(new Font("Dialog", Font.PLAIN, 11));
        setBackground(Color.lightGray);
        reassignPanel = new Panel();
        reassignPanel.setLayout(new GridBagLayout());	      
        reassignPanel.setBounds(0,0,370,141);
        // Placeholder text that gives the label a wide preferred size. initialize replaces it when
        // the object is a WTObject.
        typeIDLabel.setText("objectTypeAndIDxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        reassignPanel.add(typeIDLabel, new 
GridBagConstraintsD(0,0,4,1,0.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.NONE, new Insets(0,15,15,0), 0, 0));
        typeIDLabel.setBounds(15,0,355,22);

        GridBagConstraints dialogPanelConstraints = 
new GridBagConstraints();
        dialogPanelConstraints.gridx = 0;
        dialogPanelConstraints.gridy = 0;
        dialogPanelConstraints.weightx = 1.0;
        dialogPanelConstraints.weighty = 1.0;
       
dialogPanelConstraints.fill = GridBagConstraints.BOTH;
       dialogPanelConstraints.insets = new Insets(0, 0, 0, 0);
        ((GridBagLayout)getLayout()).setConstraints(reassignPanel, 
dialogPanelConstraints);
        // The constraints passed to add are applied after the setConstraints call above, so these
        // are the ones the layout keeps. The same holds for the project panel and the button panel
        // below.
        add(reassignPanel, new 
GridBagConstraintsD(0,0,1,1,1.0,1.0,GridBagConstraints.SOUTH,GridBagConstraints.BOTH, new Insets(0,0,0,0), 0, 0));
        projectPanel1 = new ProjectPanel();
        projectPanel1.setMode(ProjectPanel.REASSIGN_MODE);
        projectPanel1.setBounds(0,37,360,25);

		

		// A vetoed bevel change is ignored, so construction goes on with the line's existing
		// style.
		try { 	
			horizontalLine1.setBevelStyle(HorizontalLine.BEVEL_LOWERED);
		}
		catch(PropertyVetoException e){} 
        reassignPanel.add(horizontalLine1, new 
GridBagConstraintsD(0,2,3,1,1.0,1.0,GridBagConstraints.SOUTH,GridBagConstraints.HORIZONTAL, new Insets(0,10,0,10), 0, 0));
        horizontalLine1.setBounds(10,103,350,2);

        projectPanel1.setFont(new Font("Dialog", Font.PLAIN, 11));
        projectPanel1.setForeground(Color.black);
        projectPanel1.setBackground(Color.lightGray);	
        GridBagConstraints projectPanelConstraints = new 
GridBagConstraints();
        projectPanelConstraints.gridx = 0;
        projectPanelConstraints.gridy = 1;
        projectPanelConstraints.gridwidth = 4;
        projectPanelConstraints.weightx = 1;
     
projectPanelConstraints.anchor = GridBagConstraints.NORTHWEST;
        projectPanelConstraints.fill = GridBagConstraints.HORIZONTAL;
        projectPanelConstraints.insets = new Insets(0, 0, 0, 10);
        ((GridBagLayout)reassignPanel.getLayout()).setConstraints(projectPanel1, 
projectPanelConstraints);
        reassignPanel.add(projectPanel1, new 
GridBagConstraintsD(0,1,4,1,1.0,0.0,GridBagConstraints.NORTHWEST,GridBagConstraints.HORIZONTAL, new Insets(0,0,0,10), 0, 0));
        panButtons = new Panel();
        // One row with room for five cells and 10-pixel gaps, though only three buttons are added.
        panButtons.setLayout(new GridLayout(1,5,10,0));
        panButtons.setBounds(189,109,161,22);
        panButtons.setFont(new Font("Dialog", Font.PLAIN, 11));
        GridBagConstraints buttonsConstraints = new GridBagConstraints();
        buttonsConstraints.gridx = 2;
        buttonsConstraints.gridy = 2;
        buttonsConstraints.gridwidth = 4;
        buttonsConstraints.anchor = GridBagConstraints.EAST;
        buttonsConstraints.fill = GridBagConstraints.NONE;
        buttonsConstraints.insets = new Insets(20, 0, 5, 10);
        ((GridBagLayout)reassignPanel.getLayout()).setConstraints(panButtons, 
buttonsConstraints);
        reassignPanel.add(panButtons, new 
GridBagConstraintsD(2,3,4,1,0.0,0.0,GridBagConstraints.SOUTHEAST,GridBagConstraints.NONE, new Insets(5,0,10,20), 0, 0));
        btnOK = new Button();
        // These English labels stay only if localize cannot load the bundle.
        btnOK.setLabel("OK");
        btnOK.setBounds(0,0,47,22);
        panButtons.add(btnOK);
        btnCancel = new Button();
        btnCancel.setLabel("Cancel");
        btnCancel.setBounds(57,0,47,22);
        panButtons.add(btnCancel);
        btnHelp = new Button();
        btnHelp.setLabel("Help");
        btnHelp.setBounds(114,0,47,22);
        panButtons.add(btnHelp);
        GridBagConstraints labelConstraints = new GridBagConstraints();
        labelConstraints.gridx = 0;
        labelConstraints.gridy = 0;
        labelConstraints.gridwidth = 4;
        labelConstraints.anchor = GridBagConstraints.NORTHWEST;
        labelConstraints.fill = GridBagConstraints.NONE;
        labelConstraints.insets = new Insets(0, 15, 15, 0);
        ((GridBagLayout)reassignPanel.getLayout()).setConstraints(typeIDLabel, 
labelConstraints);
        setTitle("ReassignTemplateDialog");
        // Runs before the help setup because that setup's catch block reads RB.
        localize();
        // create and initialize the module-specific help system
        try {
            WTContext context = WTContext.getContext();
            // Help is built from the current applet context and code base. The page names come
            // from the SelectHelpRB bundle.
            helpSystem = new NFHelpSystem("AssignLifeCycle",
                         context.getAppletContext(),
                         context.getCodeBase(),
                         "OnlineHelp",
                         ResourceBundle.getBundle(HELP_RESOURCE));

        } catch( Exception exception ) {
            // On failure the error goes to the console and helpSystem stays unset. The dialog
            // still opens.
            System.out.println(RB.getString("2")
+exception.getLocalizedMessage());
        }

       // One listener is shared by all three buttons and dispatches on the event source.
       SymAction lSymAction = new SymAction();
        btnCancel.addActionListener(lSymAction);
        btnOK.addActionListener(lSymAction);
        btnHelp.addActionListener(lSymAction);
		// Add the window listener
		addWindowListener(new SymWindow());
    }

	/**
	 * Field initializers run right after the superclass constructor and before the rest of the
	 * constructor body. That is why typeIDLabel already exists when the body sets its text.
	 * Several of these instances are then replaced in the body.
	 */
	Panel reassignPanel = new Panel();
    Label typeIDLabel = new Label();
	ProjectPanel projectPanel1 = new ProjectPanel();
	HorizontalLine horizontalLine1 = new HorizontalLine();
	Panel panButtons = new Panel();
	Button btnOK = new Button();
	Button btnCancel= new Button();
	Button btnHelp= new Button();
    /**
     * Basic constructor- creates a new dialog for Reassign Template 
dialog
     * @param parent The parent frame
     * @param object The object for which the Reassign Template dialog is 
launched
     */
    public ReassignProjectDialog(Frame parent,
                           LifeCycleManaged object)
          throws WTException
    {
        // Always builds a modeless dialog.
        this(parent, false);
        // Reloads the object before it is shown. The access check below tests the object as passed
        // and throws WTException without MODIFY, so initialize is then never reached.
        myObject = 
(LifeCycleManaged)PersistenceHelper.manager.refresh(object);
        AccessControlHelper.manager.checkAccess(object, 
AccessPermission.MODIFY);
        initialize();
    }

  
    /**
     * Frame insets are known only once the peer exists, so the window is grown by them and each
     * direct child is shifted by the left and top insets. Example: with insets of 4 on the left,
     * right and bottom and 23 on top, 370x141 becomes 378x168 and a child at (0,0) moves to
     * (4,23).
     */
    public void addNotify()
    {
        // Record the size of the window prior to calling parents addNotify.
        Dimension d = getSize();

        super.addNotify();

        // The flag keeps a second addNotify, for example when the dialog is shown again after
        // dispose, from growing the window and shifting the children twice.
        if (fComponentsAdjusted){
            return;
		}
        // Adjust components according to the insets
        setSize(getInsets().left + getInsets().right + d.width,
              getInsets().top + getInsets().bottom + d.height);
        Component components[] = getComponents();
        for (int i = 0; i < components.length; i++){
            Point p = components[i].getLocation();
            p.translate(getInsets().left, getInsets().top);
            components[i].setLocation(p);
        }
        fComponentsAdjusted = true;
    }
    boolean fComponentsAdjusted = false;


    // enables or disables the label, the buttons and the project panel
    private void enableActions(boolean enable)
    {
        typeIDLabel.setEnabled(enable);
        btnOK.setEnabled(enable);
        btnCancel.setEnabled(enable);
        btnHelp.setEnabled(enable);
		projectPanel1.setEnabled(enable);
	}

	class SymAction implements ActionListener {
       
public void actionPerformed(ActionEvent event)
        {
            Object object = event.getSource();
            if ( object == btnCancel )
                btnCancel_Action(event);
            else if ( object == btnOK )
                btnOK_Action(event);
			else if ( object == btnHelp )
                btnHelp_Action(event);
        }
    }


    /** Method to initialize the label and panel data.
     */
    void initialize( )
    {
        // An object that is not a WTObject keeps the placeholder label text.
        if (myObject instanceof WTObject) {
            WTObject obj = (WTObject)myObject;
            Locale locale = 
WTContext.getContext().getLocale();
            typeIDLabel.setText(
               
obj.getDisplayIdentity().getLocalizedMessage(locale));
        }
        projectPanel1.setObject(myObject);
        btnOK.setEnabled(true);
    }


    /**
     * Centers the dialog over its parent and shows it
     */
    public void show()
    {
        // Centers the dialog over the parent's screen position. Example: a parent at (100,50)
        // sized 800x600 with a 378x168 dialog gives (100+422/2, 50+432/2) = (311,266).
        // getLocationOnScreen needs the parent to be showing.
        synchronized(this){
            Component parent = getParent();
            Point pp = parent.getLocationOnScreen();
            Rectangle pr = parent.getBounds();
            Rectangle r = getBounds();
                setLocation(pp.x+(pr.width -  r.width)/2,
                      pp.y+(pr.height - r.height)/2);
        }
        super.show();
    }

     /**
     * For finding the top level parent of this dialog
     */
    private Frame getTopLevelParent(Component component)
    {
        Component c = component;
        while( !(c instanceof Frame) && (c.getParent() != null) )
        {
            c = c.getParent();
        }
        if( c instanceof Frame )
        {
            return (Frame)c;
        }
        else
        {
            return null;
        }
    }

    /**
     * Disposes the dialog on cancel button press
     */
    void btnCancel_Action(ActionEvent event)
    {
        dispose();
    }

    /**
     * Assigns the project chosen in the project panel and closes the dialog
     */
    void btnOK_Action(ActionEvent event)
    {
        // The controls are disabled before assign runs so they cannot be clicked again meanwhile.
        // The dialog is disposed once assign returns.
        enableActions(false);
		projectPanel1.assign();
        dispose();
    }

    /**
     * performs the module-specific help event.
     */
    void btnHelp_Action(ActionEvent event)
    {
       try {
            helpSystem.showHelp("AssignLifeCycleHelp");
        }
        catch( Exception e )
        {
            e.printStackTrace();
            // Builds the error text from message key "2" plus the exception text, and titles the
            // modal error box with key "12".
            String msg = RB.getString("2")
+e.getLocalizedMessage();
            (new MessageDialog(getTopLevelParent(this), 
RB.getString("12"), true,msg)).show();
        }
        	
    }


     /**
     * localizes the GUI.
     */
    private void localize()
    {
       try {
                // Loads the bundle for the dialog's locale. If loading fails, the message is
                // printed and the English labels stay in place.
                RB = 
ResourceBundle.getBundle(RESOURCE, getLocale() );
                setTitle(RB.getString("17"));
                btnOK.setLabel(RB.getString("6"));
                btnCancel.setLabel(RB.getString("8"));
                btnHelp.setLabel(RB.getString("10"));
        } catch( Exception  exception ) {
                System.out.println(exception.getLocalizedMessage());
        }
    }			

	class SymWindow extends WindowAdapter {
        
public void windowClosing(WindowEvent event)
        {
            Object object = event.getSource();
            // Handles only close events whose source is this dialog.
            if ( object == ReassignProjectDialog.this )
                ReassignProjectDialog_WindowClosing(event);
        }
    }

    void ReassignProjectDialog_WindowClosing(WindowEvent event)
    {
         dispose();
    }

}
