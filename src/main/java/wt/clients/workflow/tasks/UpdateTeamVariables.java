/*
 * An applet that shows the team-valued variables of a workflow activity's context and lets the
 * user change and save them. init builds a title, a scrolling grid panel and a button row with a
 * status bar, then calls localize and initialize. initialize resolves the work item named by the
 * "oid" parameter and its activity. For each template variable whose class is a Team type, it adds
 * a label and a JITProjectPanel row, storing the panel in teams under the variable name. Save
 * writes each selection back into the activity context and persists the activity, Reset rebuilds
 * the rows from the stored context, and Help opens online help.
 */
package wt.clients.workflow.tasks;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyVetoException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;

import symantec.itools.awt.StatusBar;
import symantec.itools.awt.shape.HorizontalLine;

import wt.clients.beans.lifecycle.JITProjectPanel;
import wt.clients.gui.MessageDialog;
import wt.clients.util.ContainerColorUtility;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.help.HelpContext;
import wt.help.HelpSystem;
import wt.help.NFHelpSystem;
import wt.team.Team;
import wt.team.TeamTemplate;
import wt.util.WTContext;
import wt.workflow.definer.WfAssignedActivityTemplate;
import wt.workflow.definer.WfVariableInfo;
import wt.workflow.engine.ProcessData;
import wt.workflow.engine.WfActivity;
import wt.workflow.engine.WfProcess;
import wt.workflow.work.WorkItem;

public class UpdateTeamVariables extends Applet {
    private static final String RESOURCE = "wt.clients.workflow.tasks.TasksRB";
    private HelpSystem helpSystem;
    private HelpContext helpContext;
    private static final String    HELP_RESOURCE		  = "wt.clients.workflow.tasks.TasksHelpRB";
    private static final String    LC_HELP_RESOURCE           = "wt.clients.lifecycle.select.SelectHelpRB";
    /**
     * Resolved from the "oid" applet parameter in initialize; its source object becomes
     * myActivity, whose context is read and saved.
     */
    public WorkItem myWorkItem;
    public WfActivity myActivity;
    public WfProcess myProcess;
    /**
     * Maps each team variable name to its selector panel; initialize replaces it with a new table
     * on every call, and save iterates its keys.
     */
    Hashtable teams;
    /**
     * Captured in init and installed as the WTContext group only for the duration of initialize.
     */
    ThreadGroup myThreadGroup = null; 
    /**
     * Set by localize; labels, status texts and the help error message all read it, so localize
     * has to run before any of them.
     */
    ResourceBundle rb = null; 
    /**
     * Static, so init, start, stop and destroy of every instance of this applet in the same VM are
     * serialized on one lock around their WTContext calls.
     */
    private static Object initSync = new Object();
    Label  updateTeamVarLabel;
    ScrollPane scrollPane;
    Panel  panel;
    Panel  buttonPanel;
    Button saveButton;
    Button resetButton;
    Button helpButton;
    StatusBar statusBar;

    @Override
    public void start()  {
        synchronized ( initSync ) {
            WTContext.getContext().start();
            super.start();
        }
    }

    @Override
    public void stop() {
        synchronized ( initSync ) {
            WTContext.getContext().stop();
            super.stop();
        }
    }

    @Override
    public void destroy() {
        synchronized ( initSync ) {
            // Passes this applet so the context tied to it is released before the AWT applet is
            // destroyed.
            WTContext.getContext().destroy(this);
            super.destroy();
        }
    }

    @Override
    public void init()      {
        synchronized ( initSync ) {
            // WTContext.init must run before any getContext call, which is why it opens the locked
            // block.
            WTContext.init(this);
            WTContext.getContext();

            //{{INIT_CONTROLS
            setLayout(new java.awt.BorderLayout(5,5));
            setSize(488,485);
            setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
            setBackground(new java.awt.Color(12632256));

            updateTeamVarLabel = new java.awt.Label("Update Team Variables");
            updateTeamVarLabel.setBounds(0, 0, 488, 22);
            this.add("North", updateTeamVarLabel);

            scrollPane = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
            scrollPane.setBounds(0, 0, 488, 408);
            this.add("Center", scrollPane);

            panel = new Panel();
            GridBagLayout c = new GridBagLayout();
            panel.setLayout(c);
            panel.setBounds(0, 0, 484, 404);
            // Grid that initialize fills: column 0 holds variable labels and columns 1 to 2 hold
            // the team selectors, one row per team variable.
            scrollPane.add(panel);

            buttonPanel = new Panel();
            GridBagLayout g = new GridBagLayout();
            buttonPanel.setLayout(g);
            buttonPanel.setBounds(0, 413, 488, 72);
            this.add("South", buttonPanel);

            saveButton = new java.awt.Button();
            saveButton.setLabel("Save");
            saveButton.setBounds(327, 5, 49, 22);

            GridBagConstraints gbc1 = new GridBagConstraints();
            gbc1.gridx = 0;
            gbc1.gridy = 0;
            // Only the save button has weightx 1, so its cell takes the spare width and, anchored
            // NORTHEAST, pushes the three buttons to the right edge.
            gbc1.weightx = 1;
            gbc1.anchor = GridBagConstraints.NORTHEAST;
            gbc1.fill = GridBagConstraints.NONE;
            gbc1.insets = new Insets(5,0,5,0);
            gbc1.ipadx = 10;
            ((GridBagLayout)buttonPanel.getLayout()).setConstraints(saveButton, gbc1);
            buttonPanel.add(saveButton);

            resetButton = new java.awt.Button();
            resetButton.setLabel("Reset");
            resetButton.setBounds(381, 5, 52, 22);
            resetButton.setBackground(new java.awt.Color(12632256));

            GridBagConstraints gbc2 = new GridBagConstraints();
            gbc2.gridx = 1;
            gbc2.gridy = 0;
            gbc2.anchor = GridBagConstraints.NORTHEAST;
            gbc2.fill = GridBagConstraints.NONE;
            gbc2.insets = new Insets(5,5,5,0);
            gbc2.ipadx = 10;
            ((GridBagLayout)buttonPanel.getLayout()).setConstraints(resetButton, gbc2);
            buttonPanel.add(resetButton);

            helpButton = new java.awt.Button();
            helpButton.setLabel("Help");
            helpButton.setBounds(438, 5, 45, 22);

            GridBagConstraints gbc3 = new GridBagConstraints();
            gbc3.gridx = 2;
            gbc3.gridy = 0;
            gbc3.anchor = GridBagConstraints.NORTHWEST;
            gbc3.fill = GridBagConstraints.NONE;
            gbc3.insets = new Insets(5,5,5,5);
            gbc3.ipadx = 10;
            ((GridBagLayout)buttonPanel.getLayout()).setConstraints(helpButton, gbc3);
            buttonPanel.add(helpButton);

            statusBar = new symantec.itools.awt.StatusBar();
            try {
                statusBar.setBevelStyle(0);
            } catch (PropertyVetoException e) {};
            statusBar.setBounds(0, 32, 488, 40);

            GridBagConstraints gbc4 = new GridBagConstraints();
            gbc4.gridx = 0;
            gbc4.gridy = 1;
            // Second row of the button panel; spanning all three button columns and filling
            // horizontally lets the status bar run the full width.
            gbc4.gridwidth = 3;
            gbc4.fill = GridBagConstraints.HORIZONTAL;
            gbc4.insets = new Insets(0,0,0,0);
            ((GridBagLayout)buttonPanel.getLayout()).setConstraints(statusBar, gbc4);
            buttonPanel.add(statusBar);

            //}}
            //{{REGISTER_LISTENERS
            localize();
            
            // The thread group is read here so initialize can install it while it resolves server
            // objects.
            myThreadGroup = WTContext.getContext().getThreadGroup();
            initialize();
            // Runs after initialize so the dynamically created rows are coloured too.
            ContainerColorUtility.colorContainer(this);

			try {
				WTContext context2 = WTContext.getContext(myThreadGroup);
				// If this fails, only a message is printed and helpSystem stays unset; a later
				// help click then reaches the catch in helpButton_ActionPerformed.
				helpSystem = new NFHelpSystem("Tasks",context2.getAppletContext(),context2.getCodeBase(), "OnlineHelp", java.util.ResourceBundle.getBundle(HELP_RESOURCE, WTContext.getContext().getLocale()));
			} catch (Exception e) {
				System.out.println(rb.getString("2")+e.getLocalizedMessage());
			}

            // A single SymAction instance serves all three buttons and dispatches on the event
            // source.
            SymAction lSymAction = new SymAction();
            saveButton.addActionListener(lSymAction);
            SymItem lSymItem = new SymItem();
            resetButton.addActionListener(lSymAction);


            helpButton.addActionListener(lSymAction);
            //}}
        }
    }


    void initialize() {

        try {

            // Makes WTContext lookups in this thread resolve to the applet's context; the finally
            // block clears it again, even when loading fails.
            WTContext.setContextGroup(myThreadGroup); 

            String myWorkItemOid = getParameter("oid");
            ReferenceFactory rf = new ReferenceFactory();
            // Turns the reference string into the persisted work item; a bad or missing oid throws
            // and ends in the error dialog below.
            myWorkItem = (WorkItem) rf.getReference(myWorkItemOid).getObject();
            myActivity = (WfActivity) myWorkItem.getSource().getObject();
            teams = new Hashtable();

            ProcessData context = myActivity.getContext();

            WfAssignedActivityTemplate at = (WfAssignedActivityTemplate) myActivity.getTemplateReference().getObject();               

            // The activity template's context signature lists the variables; only those whose
            // declared class is Team or a subclass get a row.
            WfVariableInfo[] variables = at.getContextSignature().getVariableList();
            int oom = variables.length;
            // Next free grid row; for variables [a: String, b: Team, c: Team], b lands on row 0
            // and c on row 1, and count ends at 2.
            int count = 0;
            for (int i=0; i< variables.length; i++) {
                String name = variables[i].getName();
                if (Team.class.isAssignableFrom(variables[i].getVariableClass())) {
                    createLabel(variables[i].getName(), count);
                    JITProjectPanel jpp = createTeamSelector((Team) context.getValue(name), count);
                    if (context.getValue(name) != null) {
                        jpp.setSelectedTeamTemplate(((TeamTemplate)context.getValue(name)).getName());
                    }
                    teams.put(variables[i].getName(), jpp);
                    count++;
                }
            }

            createFinishLine();
            // With no team variables there is nothing to save, so the button is disabled.
            saveButton.setEnabled(( (count > 0) ? true : false));

     }
    catch (Exception e) {
                e.printStackTrace();
                // Any failure while loading is printed and shown in a modal dialog parented to the
                // applet's container.
                MessageDialog errorDlg = new MessageDialog((Frame)getParent(), true, e.getLocalizedMessage()); 
                errorDlg.setVisible(true);
    } finally {
	    WTContext.setContextGroup(null); 
    }


    }

    /**
     * Adds the caption for one team variable in column 0 of the given grid row, built from the
     * variable name plus the bundle's key "8" text.
     */
    private void createLabel(String text, int index){
        Label label1 = new java.awt.Label(text+rb.getString("8"));
        label1.setBounds(231, 47, 32, 23);
        
        GridBagConstraints gbc1 = new GridBagConstraints();
        gbc1.gridx = 0;
        gbc1.gridy = index;
        gbc1.anchor = GridBagConstraints.NORTHWEST;
        gbc1.fill = GridBagConstraints.NONE;
        gbc1.insets = new Insets(5,5,0,0);
        ((GridBagLayout)panel.getLayout()).setConstraints(label1, gbc1);
        panel.add(label1);
    }

    /**
     * Builds a selector in CREATE_MODE at column 1 of the given row, spanning two columns, and
     * returns it so the caller can preselect a template and register it in teams.
     */
    private JITProjectPanel createTeamSelector(Team value, int index) throws Exception {
            JITProjectPanel temp = new JITProjectPanel();
            temp.setMode(JITProjectPanel.CREATE_MODE);
            temp.setParentApplet(this);
            temp.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 11));
            
            GridBagConstraints gbc2 = new GridBagConstraints();
            gbc2.gridx = 1;
            gbc2.gridy = index;
            gbc2.gridwidth = 2;
            gbc2.weightx = 1.0;
            gbc2.weighty = 0;
            gbc2.anchor = GridBagConstraints.NORTHWEST;
            gbc2.fill = GridBagConstraints.NONE;
            gbc2.insets = new Insets(5,5,0,5);
            ((GridBagLayout)panel.getLayout()).setConstraints(temp, gbc2);
            panel.add(temp);
            return temp;
    }

    /**
     * With no gridy set, the GridBagConstraints default places the line in a row of its own below
     * the team rows. weighty 1 lets it take the spare vertical space, keeping the rows at the top.
     */
    private void createFinishLine() {
        HorizontalLine row1 = new symantec.itools.awt.shape.HorizontalLine();
        row1.setBounds(12, 122, 300, 2);
        row1.setForeground(Color.lightGray);
        try {
            row1.setBevelStyle(HorizontalLine.BEVEL_LOWERED);
        } catch (PropertyVetoException e) {};

        GridBagConstraints gbc1 = new GridBagConstraints();
        gbc1.gridx = 0;
        gbc1.gridwidth = 3;
        gbc1.weighty = 1;
        gbc1.weightx = 1;
        gbc1.fill = GridBagConstraints.HORIZONTAL;
        gbc1.insets = new Insets(5,5,5,5);
        ((GridBagLayout)panel.getLayout()).setConstraints(row1, gbc1);
        panel.add(row1);

        // Shrinks the scroll pane to just below the line when the line sits above the pane's
        // current bottom; for a line at y 100 and a pane 408 high, the height becomes 120.
        if( row1.getLocation().y < scrollPane.getSize().height) {
            scrollPane.setSize(new Dimension(scrollPane.getSize().width, row1.getLocation().y + 20));
         }

    }

    /**
     * Walks up the parent chain to the root component and returns it only if that root is a Frame,
     * otherwise null.
     */
    private Frame getTopLevelParent(Component c) {
      Component w = c;
      while (w.getParent() != null)
        w = w.getParent();
     if (w instanceof Frame)
        return (Frame) w;
      else
        return null;
   }

    
    class SymAction implements java.awt.event.ActionListener {
        public void actionPerformed(java.awt.event.ActionEvent event)   {
            Object object = event.getSource();
            if (object == saveButton)
                saveButton_ActionPerformed(event);
            else if (object == resetButton)
                resetButton_ActionPerformed(event);
            else if (object == helpButton)
                helpButton_ActionPerformed(event);
        }
    }
    
    /**
     * For each registered variable, the panel's selected template reference is resolved to a
     * TeamTemplate. A null is stored when nothing is selected, which clears that variable. All
     * values go into one context object, which is put back on the activity and saved in one call.
     */
    void saveButton_ActionPerformed(java.awt.event.ActionEvent event) {

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            statusBar.setStatusText(rb.getString("14"));
            ProcessData context = myActivity.getContext();
            Enumeration e = teams.keys();
            while(e.hasMoreElements()) {
                String varName = (String) e.nextElement();
                TeamTemplate teamTemplate = null;
                if (((JITProjectPanel)teams.get(varName)).getSelectedTeamTemplate() != null)
                    teamTemplate = (TeamTemplate) ((JITProjectPanel)teams.get(varName)).getSelectedTeamTemplate().getObject();
                context.setValue(varName, teamTemplate);
            }
            // Setting the context once, after the loop, means a single save persists every changed
            // variable.
            myActivity.setContext(context);
            PersistenceHelper.manager.save(myActivity);
            statusBar.setStatusText(rb.getString("21"));
        } catch (Exception e) {
                    statusBar.clear();
                    e.printStackTrace();
                    MessageDialog errorDlg = new MessageDialog((Frame)getParent(), true, e.getLocalizedMessage()); 
                    errorDlg.setVisible(true);
        } finally {
            // Runs on success and failure alike, so the wait cursor never stays on after an error.
            panel.setEnabled(true);
            setCursor(Cursor.getDefaultCursor());

        }         
    }
        
    class SymItem implements java.awt.event.ItemListener {
        public void itemStateChanged(java.awt.event.ItemEvent event)   {
            Object object = event.getSource();
        }
    }
    
    void resetButton_ActionPerformed(java.awt.event.ActionEvent event) {
        // Clearing the grid first avoids duplicate rows, since initialize adds a fresh label and
        // selector for every team variable.
        panel.removeAll();
        // Reloads the work item and activity from the server, so the rows reflect the stored
        // context and discard unsaved selections.
        initialize();
        // New rows were added to an already shown container and need a layout pass before they
        // appear.
        panel.validate();
        try { statusBar.setStatusText(rb.getString("22")); } catch (PropertyVetoException e) {};
    }
    /**
     * Localize the applet.
     */
    protected void localize() {

        try {
            String myResource = "wt.clients.workflow.tasks.TasksRB";
            ResourceBundle res = ResourceBundle.getBundle(myResource, 
                WTContext.getContext().getLocale());
            rb = res;
            updateTeamVarLabel.setText(res.getString("20"));      
            saveButton.setLabel(res.getString("4"));
            resetButton.setLabel(res.getString("5"));
            helpButton.setLabel(res.getString("6"));
        }
        catch (Exception ex) {
      MessageDialog errorDlg = new MessageDialog((Frame)getParent(), true, ex.getLocalizedMessage());
      errorDlg.setVisible(true);
    }
  }
    

    

    /**
     * Opens the "WfTasks" topic; any failure, including an unset help system, is printed and
     * reported in a modal dialog.
     */
    void helpButton_ActionPerformed(java.awt.event.ActionEvent event) {
		try {
	    	helpSystem.showHelp("WfTasks");		
		} catch (Exception e) {
			e.printStackTrace();
			MessageDialog errorDlg = new MessageDialog((Frame)getParent(), true, e.getLocalizedMessage());
			errorDlg.setVisible(true);
	    }
	}

}
