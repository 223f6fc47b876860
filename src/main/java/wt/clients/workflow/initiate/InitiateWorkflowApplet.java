/*
 * Builds an AWT form for starting one workflow process from one process template, then creates,
 * fills in and starts that process. init resolves the container reference, either from applet
 * parameters (which also supply the template) or from values set beforehand through
 * setContainerOid and setTemplate, and lays out fixed fields for name, team, delay, due date,
 * priority and description. initialize then reads the template's visible variables into
 * per-variable hashtables and adds a typed input control for each one to a scrollable panel. The
 * Start button runs startWorkflow, which validates the fixed fields, copies every control's value
 * into the process data through updateWorkflowVariables and starts the process. The shared
 * errorFlag decides whether the surrounding window is closed afterwards.
 */
package wt.clients.workflow.initiate;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyVetoException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import symantec.itools.awt.shape.HorizontalLine;

import wt.clients.beans.PrincipalSelectionPanel;
import wt.clients.beans.RapidFind;
import wt.clients.beans.WTTextArea;
import wt.clients.beans.lifecycle.JITProjectPanel;
import wt.clients.gui.MessageDialog;
import wt.clients.util.ContainerColorUtility;
import wt.clients.util.EnumeratedChoice;
import wt.clients.util.WTJSObject;
import wt.clients.workflow.definer.Util;
import wt.fc.EnumeratedType;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.help.NFHelpSystem;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.method.RemoteMethodServer;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.query.DateHelper;
import wt.team.TeamTemplate;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTStandardDateFormat;
import wt.util.WTThread;
import wt.workflow.definer.WfDefinerHelper;
import wt.workflow.definer.WfProcessTemplate;
import wt.workflow.definer.WfVariableInfo;
import wt.workflow.engine.ProcessData;
import wt.workflow.engine.WfAssigneeNotification;
import wt.workflow.engine.WfDueDate;
import wt.workflow.engine.WfDuration;
import wt.workflow.engine.WfExecutionObject;
import wt.workflow.engine.WfInstruction;
import wt.workflow.engine.WfProcess;

/**
 *  Applet used to initiate workflow processes.
 *
 */
public class InitiateWorkflowApplet extends Applet
{
    /**
     * Holds the bundle that localize loads for the context locale. It is static, so every instance
     * shares it and each localize call replaces it. initialize, createLabel and the button
     * handlers all read from it, which is why init calls localize before initialize.
     */
    static ResourceBundle RB;

    /**
     * Base name of the message bundle. It is loaded into RB and is also passed to every
     * WTException thrown here, together with an InitiateRB key, so error text comes from the same
     * bundle.
     */
    private static final String RESOURCE
            = "wt.clients.workflow.initiate.InitiateRB";

    /**
     * These seven strings are the keys of the per-variable hashtables built in initialize: display
     * name, default value, type name, the input component, required flag, read-only flag and
     * internal variable name. createDynamicVariableFields and updateWorkflowVariables must use the
     * same keys.
     */
    private static String DISPLAY_NAME = "DisplayName";
    private static String VALUE = "Value";
    private static String TYPE = "Type";
    private static String CONTROL = "Control";
    private static String REQUIRED = "Required";
    private static String READONLY = "ReadOnly";
    private static String VAR_NAME = "VarName";

    /**
     * Maximum bytes per character, read in init from wt.db.maxBytesPerChar with a default of 1.
     * startWorkflow divides the byte limits of the name and description columns by it to get a
     * character limit.
     */
    private static int BYTE_SIZE;

    /**
     * Action code understood by WorkThread.run; the switch there handles no other value.
     */
    static final int LOCALIZE = 1;

    /**
     * Container that the process is created in. init resolves it, and it is handed to the team
     * panels, the principal selectors and InitiateHelper.createProcess. It stays null if
     * resolution failed and the error was only displayed.
     */
    WTContainerRef context_ref = null;
    /**
     * Thread group captured from WTContext in init. start, stop, destroy and localize look up
     * their WTContext through it, so init must run before any of them.
     */
    private ThreadGroup myThreadGroup = null;

    WfProcessTemplate myTemplate = null;
    /**
     * Null until the first Start click creates the process. If that click fails validation, the
     * next click refreshes this same process instead of creating another one.
     */
    WfProcess myProcess = null;
    /**
     * One slot per template variable, at the same index as in the template's variable list.
     * Invisible variables leave their slot null. The index also serves as the grid row of the
     * variable's label and control in variablesPanel.
     */
    Hashtable[] workFlowVariables = null;

    /**
     * Created lazily by the first Help click and reused on later clicks.
     */
    NFHelpSystem helpSystem = null;
    /**
     * Value returned by the overridden getAppletContext. It stays null unless setAppContext is
     * called, and the help system is built from it.
     */
    AppletContext appContext = null;
    URL codebase = null;
    /**
     * Window holding the applet when it is embedded. After a successful start it is disposed. When
     * it is null, a browser function is called instead to close the page.
     */
    Frame parentFrame = null;

    /**
     * Set to true by any validation or start failure in startWorkflow, updateWorkflowVariables and
     * the Start button handler. The handler's finally block reads it to decide whether to close
     * the window, then resets it to false for the next click.
     */
    boolean errorFlag = false;
    /**
     * OID of the container. It is read from the containerOid parameter or set through
     * setContainerOid, and init resolves it into context_ref.
     */
    String containerOid = null;

    /**
     *  Applet that is used if this applet is called from another applet.  It is used to determine
     *  if it has to close the parent applet.
     */
    Applet parentApplet;

    Label processNameLabel;
    Label processVariablesLabel;
    Label teamLabel;
    Label targetObjectLabel;
    Label priorityLabel;
    Label descriptionLabel;
    /**
     * Groups the Due on and Due in checkboxes so only one of them can be selected. Due on starts
     * selected.
     */
    CheckboxGroup dueDateGroup;
    Checkbox delayStartCheckbox, dueOnCheckBox, dueInCheckBox;
    TextField processNameTextField, dueDateTextField;
    TextField delayStartTextField, dueInTextField;
    Choice priorityChoice, delayUnitsChoice, dueInUnitsChoice;
    /**
     * delayPanel and dueInPanel use FlowLayout to hold a text field and a unit choice side by
     * side. variablesPanel sits inside variablesScrollPane and receives the dynamic variable
     * controls.
     */
    Panel delayPanel, dueOnPanel, dueInPanel, variablesPanel;
    ScrollPane variablesScrollPane;
    Button startWorkflowButton, helpButton;
    HorizontalLine hLine1, hLine2, hLine3;
    WTTextArea descriptionTextArea;
    /**
     * Team template chooser for the process itself. startWorkflow passes its selection to
     * createProcess. Team-template variables get their own separate panels.
     */
    JITProjectPanel teamTemplatePanel;
    /**
     * Selector whose chosen item updateWorkflowVariables stores as the primaryBusinessObject
     * variable. That variable gets no control of its own in the variables panel.
     */
    RapidFind targetObjectFinder;

    /**
     *  Create an instance of the applet based on another applet.
     *
     *  @param parent Parent applet from which this is being called.
     */
    public InitiateWorkflowApplet(Applet parent)
    {
        // Only stores the caller. When parentFrame is also set, a successful start asks this
        // parent applet's context to run editorClosedAfterInitiate in its page.
        parentApplet = parent;
    }

    /**
     *  Start the applet.
     */
    public void start()
    {
        // Starts the WTContext registered for this applet's thread group before the normal applet
        // start.
        WTContext.getContext(myThreadGroup).start();
        super.start();
    }

    /**
     *  Stop the applet.
     */
    public void stop()
    {
        // Stops this applet's WTContext before the normal applet stop.
        WTContext.getContext(myThreadGroup).stop();
        super.stop();
    }

    /**
     *  Destroy the applet.
     */
    public void destroy()
    {
        // Releases this applet's WTContext. The Start button handler also calls destroy directly
        // after a successful start, not only the browser.
        WTContext.getContext(myThreadGroup).destroy(this);
        super.destroy();
    }

    /**
     * Runs a numbered action on a WTThread bound to this applet. The only action handled is
     * LOCALIZE. Any Throwable is shown in a modal dialog instead of escaping the thread.
     */
    class WorkThread extends WTThread
    {
        int action;

        public WorkThread(int action)
        {
            // Binds the thread to the enclosing applet instance, not to the thread object.
            super(InitiateWorkflowApplet.this);
            this.action = action;
        }

        public void run()
        {
            try
            {
                // An action code with no matching case does nothing.
                switch(action)
                {
                    case LOCALIZE:
                        localize();
                        break;
                        
                }
            }
            catch(Throwable e)
            {
                // getParentFrame climbs the component tree to the nearest Frame, which becomes the
                // owner of the modal dialog.
                new MessageDialog(getParentFrame(),
                                  true,
                                  e.getLocalizedMessage()).setVisible(true);
            }

        }
    }

    /**
     *  Initialize the applet.  This method within the WTContext sets up all the the resources
     *  necessary.  It handles initializing all the data and variables for any Process.
     */
    public void init()
    {
        // WTContext.init must run first. getContext, getThreadGroup and later lookups by
        // myThreadGroup depend on the context it registers.
        WTContext.init(this);
        WTContext cleanThread = WTContext.getContext();
        // Parameters are read from the applet the context reports, a, rather than from this object
        // directly.
        Applet a = cleanThread.getApplet();

        myThreadGroup = cleanThread.getThreadGroup();

        try
        {
            /**
             *  This if statement first tries to determine whether or not the container
             *  ref. comes as a parameter.  If it does, it is used together with the
             *  selected template; otherwise the containerOid set on the applet is used.
             */
            ReferenceFactory rf = new ReferenceFactory();
            // Applet.getParameter forwards to the applet stub. An applet made with the constructor
            // and no stub, or a null a, throws NullPointerException here, which this probe turns
            // into containerOidExists false.
            boolean containerOidExists = true;
            try
            {
                a.getParameter("containerOid");
            }
            catch(java.lang.NullPointerException ex)
            {
                containerOidExists = false;
            }

            // Parameter path: the container and the template both come from applet parameters, and
            // the else branch's setter values are ignored.
            if (containerOidExists && a != null && a.getParameter("containerOid") != null)
            {
                containerOid = a.getParameter("containerOid");

                // The OID string is resolved through ReferenceFactory to the container object and
                // then wrapped as a container reference.
                context_ref = WTContainerRef.newWTContainerRef(
                        (WTContainer)rf.getReference(containerOid).getObject());

                // Get selected process template from parameters
                String templateStr = a.getParameter("selectedWfTemplatesStr");
                // The selectedWfTemplatesStr parameter is turned into a list of templates. The
                // test below throws for any size other than exactly one, for example 0 or 2, and
                // the catch at the end of this try shows that message.
                List templateSet = WfDefinerHelper.service.getSelectedTemplates(templateStr);

                if (templateSet.size() != 1 || templateSet.size() > 1)
                {
                    throw new wt.util.WTException("Please select one template at a time to initiate.");
                }
                // Because the list holds exactly one template, this loop sets that one through
                // setTemplate.
                for(Iterator ites = templateSet.iterator(); ites.hasNext(); )
                {                       
                    WfProcessTemplate pt = (WfProcessTemplate)ites.next();
                    setTemplate(pt);
                }
            }
            else
            {
                // Embedded path: the OID set earlier through setContainerOid is published in the
                // context under the key containerOid.
                cleanThread.put("containerOid", containerOid);

                // A non-empty OID is resolved as in the parameter path. A null or empty OID falls
                // back to the exchange container, and if that is also null an exception is thrown.
                if (containerOid != null && containerOid.length() > 0)
                {
                    context_ref = WTContainerRef.newWTContainerRef(
                            (WTContainer)rf.getReference(containerOid).getObject());
                }
                else
                {
                    System.out.println("In wt.clients.workflow.definer.Util.getContext for getExchangeRef");

                    context_ref = WTContainerHelper.service.getExchangeRef();
                    if ( context_ref == null )
                    {
                        throw new WTException("Workflow applet must be passed a WTContainerRef.");
                    }
                }
            }
        }
        catch(WTException e)
        {
            // Resolution errors are only displayed, so init continues building the form with
            // context_ref possibly still null.
            Util.displayException(this, e);
        }

        System.out.println("init() : " + context_ref);

        // Retrieve maximum number of bytes per character
        // To be used in limiting the name and description lengths.
        try
        {
            // Read here, before any Start click, because startWorkflow divides by this value. For
            // example, with 3 bytes per character a 200-byte column allows 200 / 3 = 66 characters
            // (integer division).
            BYTE_SIZE = WTProperties.getLocalProperties().getProperty("wt.db.maxBytesPerChar", 1);
        }
        catch(Throwable e)
        {
            Util.displayException(this, e);
        }

        // Main grid rows: 0 name, 1 team, 2 delay start, 3 line, 4 primary object, 5 line, 6 due
        // on, 7 due in, 8 priority, 10 description, 11 line, 12 variables label, 13 variables
        // scroll pane, 14 buttons. Under a layout manager, the setBounds calls below are replaced
        // when the container is laid out, so placement comes from the constraints.
        setLayout(new GridBagLayout());
        setSize(636, 600);

        setFont(new Font("Dialog", Font.PLAIN, 11));
        setBackground(new Color(12632256));
        processNameLabel = new Label("Process Name:");
        processNameLabel.setBounds(74, 10, 87, 22);
        GridBagConstraints processNameLabelGBC = new GridBagConstraints();
        processNameLabelGBC.gridx = 0;
        processNameLabelGBC.gridy = 0;
        processNameLabelGBC.anchor = GridBagConstraints.NORTHEAST;
        processNameLabelGBC.fill = GridBagConstraints.NONE;
        processNameLabelGBC.insets = new Insets(10, 5, 0, 0);
        ((GridBagLayout)this.getLayout()).setConstraints(processNameLabel, processNameLabelGBC);
        this.add(processNameLabel);

        processNameTextField = new TextField();
        processNameTextField.setBounds(166, 10, 300, 22);
        GridBagConstraints processNameTextFieldGBC = new GridBagConstraints();
        processNameTextFieldGBC.gridx = 1;
        processNameTextFieldGBC.gridy = 0;
        processNameTextFieldGBC.weightx = 1.0;
        processNameTextFieldGBC.gridwidth = 3;
        processNameTextFieldGBC.anchor = GridBagConstraints.NORTHWEST;
        processNameTextFieldGBC.fill = GridBagConstraints.NONE;
        processNameTextFieldGBC.insets = new Insets(10, 5, 0, 0);
        // With fill NONE, ipadx widens the field's minimum and preferred width by 250 pixels,
        // which keeps a long name visible.
        processNameTextFieldGBC.ipadx = 250;
        ((GridBagLayout)this.getLayout()).setConstraints(processNameTextField, processNameTextFieldGBC);
        this.add(processNameTextField);

        teamLabel = new Label("Team:");
        teamLabel.setBounds(111, 42, 50, 22);
        GridBagConstraints teamLabelGBC = new GridBagConstraints();
        teamLabelGBC.gridx = 0;
        teamLabelGBC.gridy = 1;
        teamLabelGBC.anchor = GridBagConstraints.NORTHEAST;
        teamLabelGBC.fill = GridBagConstraints.NONE;
        teamLabelGBC.insets = new Insets(10, 5, 0, 0);
        ((GridBagLayout)this.getLayout()).setConstraints(teamLabel, teamLabelGBC);
        this.add(teamLabel);

        // Built with context_ref as resolved above. It may be null if resolution failed.
        teamTemplatePanel = new JITProjectPanel(context_ref);
        teamTemplatePanel.setMode(JITProjectPanel.CREATE_MODE);
        teamTemplatePanel.setParentApplet(this);
        teamTemplatePanel.setFont(new Font("Dialog", Font.PLAIN, 11));
        GridBagConstraints teamTemplatePanel_GridBagConstraints = new GridBagConstraints();
        teamTemplatePanel_GridBagConstraints.gridx = 1;
        teamTemplatePanel_GridBagConstraints.gridy = 1;
        teamTemplatePanel_GridBagConstraints.gridwidth = 2;
        teamTemplatePanel_GridBagConstraints.weightx = 1.0;
        teamTemplatePanel_GridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        teamTemplatePanel_GridBagConstraints.fill = GridBagConstraints.NONE;
        teamTemplatePanel_GridBagConstraints.insets = new Insets(5, 5, 0, 0);
        ((GridBagLayout)this.getLayout()).setConstraints(teamTemplatePanel, teamTemplatePanel_GridBagConstraints);
        this.add(teamTemplatePanel);
        // Show the "createPanel" card of the project panel.
        ((CardLayout)(teamTemplatePanel.getLayout())).show(teamTemplatePanel, "createPanel");


        delayPanel = new Panel();
        delayPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        delayPanel.setBounds(138, 118, 153, 33);
        delayPanel.setBackground(new Color(16762880));
        GridBagConstraints delayPanelGBC = new GridBagConstraints();
        delayPanelGBC.gridx = 1;
        delayPanelGBC.gridy = 2;
        delayPanelGBC.gridwidth = 3;
        delayPanelGBC.anchor = GridBagConstraints.NORTHWEST;
        delayPanelGBC.fill = GridBagConstraints.NONE;
        delayPanelGBC.insets = new Insets(0, 0, 0, 0);
        ((GridBagLayout)this.getLayout()).setConstraints(delayPanel, delayPanelGBC);
        this.add(delayPanel);

        // Delay Start starts unchecked, so its text field and unit choice below start disabled.
        // delayStartCheckbox_ItemStateChanged switches them on and off.
        delayStartCheckbox = new Checkbox("Delay Start", false);
        delayStartCheckbox.setBounds(275, 97, 77, 22);
        delayPanel.add(delayStartCheckbox);

        delayStartTextField = new TextField();
        delayStartTextField.setBounds(166, 172, 124, 22);
        delayStartTextField.setEnabled(false);
        delayPanel.add(delayStartTextField);

        delayUnitsChoice = new Choice();
        delayUnitsChoice.setBounds(166, 199, 98, 20);
        delayUnitsChoice.setBackground(new Color(16777215));
        delayUnitsChoice.setEnabled(false);
        delayPanel.add(delayUnitsChoice);

        hLine3 = new HorizontalLine();
        hLine3.setBounds(166, 69, 425, 2);
        hLine3.setForeground(new Color(8421504));
        try
        {
            // A vetoed bevel style is ignored, and the line keeps its default style.
            hLine3.setBevelStyle(HorizontalLine.BEVEL_LOWERED);
        } catch( PropertyVetoException pve) {}
        GridBagConstraints hLine3GBC = new GridBagConstraints();
        hLine3GBC.gridx = 1;
        hLine3GBC.gridy = 3;
        hLine3GBC.gridwidth = 3;
        hLine3GBC.fill = GridBagConstraints.HORIZONTAL;
        hLine3GBC.insets = new Insets(5, 5, 3, 0);
        ((GridBagLayout)this.getLayout()).setConstraints(hLine3, hLine3GBC);
        this.add(hLine3);

        targetObjectLabel = new Label("Primary Object:");
        targetObjectLabel.setBounds(74, 82, 87, 22);
        GridBagConstraints targetObjectLabelGBC = new GridBagConstraints();
        targetObjectLabelGBC.gridx = 0;
        targetObjectLabelGBC.gridy = 4;
        targetObjectLabelGBC.anchor = GridBagConstraints.NORTHEAST;
        targetObjectLabelGBC.fill = GridBagConstraints.NONE;
        targetObjectLabelGBC.insets = new Insets(0, 5, 0, 0);
        ((GridBagLayout)this.getLayout()).setConstraints(targetObjectLabel, targetObjectLabelGBC);
        this.add(targetObjectLabel);

        targetObjectFinder = new RapidFind();
        targetObjectFinder.setForeground(new Color(0));
        targetObjectFinder.setBackground(new Color(12632256));
        GridBagConstraints targetObjectFinderGBC = new GridBagConstraints();
        targetObjectFinderGBC.gridx = 1;
        targetObjectFinderGBC.gridy = 4;
        targetObjectFinderGBC.gridwidth = 3;
        targetObjectFinderGBC.weightx = 1.0;
        targetObjectFinderGBC.anchor = GridBagConstraints.NORTHWEST;
        targetObjectFinderGBC.fill = GridBagConstraints.HORIZONTAL;
        targetObjectFinderGBC.insets = new Insets(0, 5, 0, 0);
        targetObjectFinderGBC.ipadx = 100;
        ((GridBagLayout)this.getLayout()).setConstraints(targetObjectFinder, targetObjectFinderGBC);
        this.add(targetObjectFinder);

        hLine2 = new HorizontalLine();
        hLine2.setBounds(166, 157, 425, 2);
        hLine2.setForeground(new Color(8421504));
        try
        {
            hLine2.setBevelStyle(HorizontalLine.BEVEL_LOWERED);
        } catch( PropertyVetoException pve) {}
        GridBagConstraints hLine2GBC = new GridBagConstraints();
        hLine2GBC.gridx = 1;
        hLine2GBC.gridy = 5;
        hLine2GBC.gridwidth = 3;
        hLine2GBC.fill = GridBagConstraints.BOTH;
        hLine2GBC.insets = new Insets(3, 5, 0, 0);
        ((GridBagLayout)this.getLayout()).setConstraints(hLine2, hLine2GBC);
        this.add(hLine2);

        dueDateGroup = new CheckboxGroup();
        dueOnPanel = new Panel();
        dueOnPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        dueOnPanel.setBounds(138, 118, 700, 33);
        dueOnPanel.setBackground(new Color(16762880));
        GridBagConstraints dueOnPanelGBC = new GridBagConstraints();
        dueOnPanelGBC.gridx = 2;
        dueOnPanelGBC.gridy = 6;
        dueOnPanelGBC.gridwidth = 1;
        dueOnPanelGBC.anchor = GridBagConstraints.NORTHWEST;
        dueOnPanelGBC.fill = GridBagConstraints.NONE;
        dueOnPanelGBC.insets = new Insets(0, 0, 0, 0);
        ((GridBagLayout)this.getLayout()).setConstraints(dueOnPanel, dueOnPanelGBC);
        // The Due on checkbox starts selected, so the due date field starts enabled and the Due in
        // fields start disabled. The checkbox sits in column 1 and its text field in column 2 of
        // row 6.
        dueOnCheckBox = new Checkbox("Due on", dueDateGroup, true);
        dueOnCheckBox.setBounds(72, 48, 60, 10);
        GridBagConstraints dueOnCheckBoxGBC = new GridBagConstraints();
        dueOnCheckBoxGBC.gridx = 1;
        dueOnCheckBoxGBC.gridy = 6;
        dueOnCheckBoxGBC.weightx = 0.0;
        dueOnCheckBoxGBC.anchor = GridBagConstraints.NORTHWEST;
        dueOnCheckBoxGBC.fill = GridBagConstraints.NONE;
        dueOnCheckBoxGBC.insets = new Insets(5, 5, 0, 0);
        ((GridBagLayout)this.getLayout()).setConstraints(dueOnCheckBox, dueOnCheckBoxGBC);
        this.add(dueOnCheckBox);

        dueDateTextField = new TextField();
        dueDateTextField.setBounds(166, 172, 200, 22);
        GridBagConstraints dueDateTextFieldGBC = new GridBagConstraints();
        dueDateTextFieldGBC.gridx = 2;
        dueDateTextFieldGBC.gridy = 6;
        dueDateTextFieldGBC.weightx = 1.0;
        dueDateTextFieldGBC.anchor = GridBagConstraints.NORTHWEST;
        dueDateTextFieldGBC.fill = GridBagConstraints.NONE;
        dueDateTextFieldGBC.insets = new Insets(5, 5, 0, 0);
        dueDateTextFieldGBC.ipadx = 100;
        ((GridBagLayout)this.getLayout()).setConstraints(dueDateTextField, dueDateTextFieldGBC);
        this.add(dueDateTextField);

        // Holds the Due in amount and unit at column 2 of row 7, next to the Due in checkbox in
        // column 1.
        dueInPanel = new Panel();
        dueInPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 5, 5));
        dueInPanel.setBounds(138, 118, 153, 33);
        dueInPanel.setBackground(new Color(16762880));
        GridBagConstraints dueInPanelGBC = new GridBagConstraints();
        dueInPanelGBC.gridx = 2;
        dueInPanelGBC.gridy = 7;
        dueInPanelGBC.gridwidth = 2;
        dueInPanelGBC.anchor = GridBagConstraints.NORTHWEST;
        dueInPanelGBC.fill = GridBagConstraints.NONE;
        dueInPanelGBC.insets = new Insets(0, 0, 0, 0);
        ((GridBagLayout)this.getLayout()).setConstraints(dueInPanel, dueInPanelGBC);
        this.add(dueInPanel);

        dueInCheckBox = new Checkbox("Due in", dueDateGroup, false);
        dueInCheckBox.setBounds(72, 48, 60, 10);
        GridBagConstraints dueInCheckBoxGBC = new GridBagConstraints();
        dueInCheckBoxGBC.gridx = 1;
        dueInCheckBoxGBC.gridy = 7;
        dueInCheckBoxGBC.weightx = 0.0;
        dueInCheckBoxGBC.anchor = GridBagConstraints.NORTHWEST;
        dueInCheckBoxGBC.fill = GridBagConstraints.NONE;
        dueInCheckBoxGBC.insets = new Insets(5, 5, 0, 0);
        ((GridBagLayout)this.getLayout()).setConstraints(dueInCheckBox, dueInCheckBoxGBC);
        this.add(dueInCheckBox);

        // Disabled until Due in is selected, which is handled by dueInCheckBox_ItemStateChanged.
        dueInTextField = new TextField();
        dueInTextField.setBounds(166, 172, 124, 22);
        dueInTextField.setEnabled(false);
        dueInPanel.add(dueInTextField);

        dueInUnitsChoice = new Choice();
        dueInUnitsChoice.setBounds(166, 199, 98, 20);
        dueInUnitsChoice.setBackground(new Color(16777215));
        dueInUnitsChoice.setEnabled(false);
        dueInPanel.add(dueInUnitsChoice);

        priorityLabel = new Label("Priority:");
        priorityLabel.setBounds(111, 199, 50, 22);
        GridBagConstraints priorityLabelGBC = new GridBagConstraints();
        priorityLabelGBC.gridx = 0;
        priorityLabelGBC.gridy = 8;
        priorityLabelGBC.anchor = GridBagConstraints.NORTHEAST;
        priorityLabelGBC.fill = GridBagConstraints.NONE;
        priorityLabelGBC.insets = new Insets(5, 0, 0, 0);
        ((GridBagLayout)this.getLayout()).setConstraints(priorityLabel, priorityLabelGBC);
        this.add(priorityLabel);

        // Filled with five localized entries in initialize. startWorkflow stores the selected
        // index plus one as the process priority.
        priorityChoice = new Choice();
        priorityChoice.setBounds(166, 199, 98, 20);
        priorityChoice.setBackground(new Color(16777215));
        GridBagConstraints priorityChoiceGBC = new GridBagConstraints();
        priorityChoiceGBC.gridx = 1;
        priorityChoiceGBC.gridy = 8;
        priorityChoiceGBC.gridwidth = 2;
        priorityChoiceGBC.anchor = GridBagConstraints.NORTHWEST;
        priorityChoiceGBC.fill = GridBagConstraints.NONE;
        priorityChoiceGBC.insets = new Insets(5, 5, 0, 5);
        ((GridBagLayout)this.getLayout()).setConstraints(priorityChoice, priorityChoiceGBC);
        this.add(priorityChoice);

        descriptionLabel = new Label("Description:");
        descriptionLabel.setBounds(90, 281, 71, 22);
        GridBagConstraints descriptionLabelGBC = new GridBagConstraints();
        descriptionLabelGBC.gridx = 0;
        descriptionLabelGBC.gridy = 10;
        descriptionLabelGBC.anchor = GridBagConstraints.NORTHEAST;
        descriptionLabelGBC.fill = GridBagConstraints.NONE;
        descriptionLabelGBC.insets = new Insets(5, 5, 0, 0);
        ((GridBagLayout)this.getLayout()).setConstraints(descriptionLabel, descriptionLabelGBC);
        this.add(descriptionLabel);

        // Prefilled with the template description by initialize. startWorkflow limits its length
        // using BYTE_SIZE.
        descriptionTextArea = new WTTextArea();
        descriptionTextArea.setBounds(166, 281, 465, 50);
        GridBagConstraints descriptionTextAreaGBC = new GridBagConstraints();
        descriptionTextAreaGBC.gridx = 1;
        descriptionTextAreaGBC.gridy = 10;
        descriptionTextAreaGBC.gridwidth = 3;
        descriptionTextAreaGBC.anchor = GridBagConstraints.NORTHWEST;
        descriptionTextAreaGBC.fill = GridBagConstraints.HORIZONTAL;
        descriptionTextAreaGBC.insets = new Insets(5, 5, 0, 5);
        ((GridBagLayout)this.getLayout()).setConstraints(descriptionTextArea, descriptionTextAreaGBC);
        this.add(descriptionTextArea);
        descriptionTextArea.setCursor(new Cursor(Cursor.TEXT_CURSOR));

        hLine1 = new HorizontalLine();
        hLine1.setBounds(5, 341, 626, 2);
        hLine1.setForeground(new Color(8421504));
        hLine1.setBackground(new Color(12632256));
        try
        {
            hLine1.setBevelStyle(HorizontalLine.BEVEL_LOWERED);
        } catch( PropertyVetoException pve1) {}
        try
        {
            hLine1.setBevelStyle(HorizontalLine.BEVEL_LOWERED);
        } catch( PropertyVetoException pve) {}
        GridBagConstraints hLine1GBC = new GridBagConstraints();
        hLine1GBC.gridx = 0;
        hLine1GBC.gridy = 11;
        hLine1GBC.gridwidth = 4;
        hLine1GBC.weightx = 1.0;
        hLine1GBC.fill = GridBagConstraints.HORIZONTAL;
        hLine1GBC.insets = new Insets(10, 5, 0, 5);
        ((GridBagLayout)this.getLayout()).setConstraints(hLine1, hLine1GBC);
        this.add(hLine1);

        processVariablesLabel = new Label(" Workflow Process Variables");
        processVariablesLabel.setBounds(5, 356, 156, 22);
        GridBagConstraints processVariablesLabelGBC = new GridBagConstraints();
        processVariablesLabelGBC.gridx = 0;
        processVariablesLabelGBC.gridy = 12;
        processVariablesLabelGBC.anchor = GridBagConstraints.NORTHWEST;
        processVariablesLabelGBC.fill = GridBagConstraints.NONE;
        processVariablesLabelGBC.insets = new Insets(5, 5, 0, 0);
        ((GridBagLayout)this.getLayout()).setConstraints(processVariablesLabel, processVariablesLabelGBC);
        this.add(processVariablesLabel);

        // This pane has weighty 2.0 and the button row has weighty 1.0, and no other row sets a
        // weight. Extra vertical space therefore splits 2:1, giving the variables pane two thirds
        // of it.
        variablesScrollPane = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
        variablesScrollPane.setBounds(5, 378, 626, 171);
        GridBagConstraints variablesScrollPaneGBC = new GridBagConstraints();
        variablesScrollPaneGBC.gridx = 0;
        variablesScrollPaneGBC.gridy = 13;
        variablesScrollPaneGBC.gridwidth = 4;
        variablesScrollPaneGBC.weightx = 1.0;
        variablesScrollPaneGBC.weighty = 2.0;
        variablesScrollPaneGBC.anchor = GridBagConstraints.NORTHWEST;
        variablesScrollPaneGBC.fill = GridBagConstraints.BOTH;
        variablesScrollPaneGBC.insets = new Insets(0, 5, 0, 5);
        ((GridBagLayout)this.getLayout()).setConstraints(variablesScrollPane, variablesScrollPaneGBC);
        this.add(variablesScrollPane);

        // Uses its own GridBagLayout. Labels go in column 0 and controls mostly in column 1, on
        // the row equal to the variable's index in workFlowVariables.
        variablesPanel = new Panel();
        GridBagLayout varibalesPanelGBL = new GridBagLayout();
        variablesPanel.setLayout(varibalesPanelGBL);
        variablesPanel.setBounds(0, 0, 622, 167);
        variablesScrollPane.add(variablesPanel);

        Panel buttonPanel = new Panel(new FlowLayout(5));
        GridBagConstraints buttonPanelGBC = new GridBagConstraints();
        buttonPanelGBC.gridx = 1;
        buttonPanelGBC.gridy = 14;
        buttonPanelGBC.gridwidth = 4;
        buttonPanelGBC.weighty = 1.0;
        buttonPanelGBC.anchor = GridBagConstraints.NORTHEAST;
        buttonPanelGBC.fill = GridBagConstraints.NONE;
        buttonPanelGBC.insets = new Insets(10, 5, 20, 5);
        ((GridBagLayout)this.getLayout()).setConstraints(buttonPanel, buttonPanelGBC);
        this.add(buttonPanel);

        startWorkflowButton = new Button();
        startWorkflowButton.setLabel("Start Workflow Process");
        buttonPanel.add(startWorkflowButton);

        helpButton = new Button();
        helpButton.setLabel("Help");
        buttonPanel.add(helpButton);

        // Loads RB and replaces the default English labels set above. It must come before
        // initialize, which reads RB for the choice entries and variable labels.
        localize();

        try
        {
            // If no template was set, initialize fails when it reads myTemplate. That error, like
            // any other here, is printed and shown in a dialog titled with RB key 2, and the form
            // stays up without variable controls.
            initialize();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            new MessageDialog(getTopLevelParent(this),
                    RB.getString("2"),
                    true,
                    e.getLocalizedMessage()).show();
        }
        
        // Lays out the form again now that initialize has added the dynamic controls.
        validate();

        // Listeners are attached last, after all controls and choice entries exist, so no handler
        // runs against a half-built form.
        SymAction lSymAction = new SymAction();
        startWorkflowButton.addActionListener(lSymAction);
        helpButton.addActionListener(lSymAction);

        // Adding this item listener to handle check box selections
        SymItem lSymItem = new SymItem();
        delayStartCheckbox.addItemListener(lSymItem);
        dueOnCheckBox.addItemListener(lSymItem);
        dueInCheckBox.addItemListener(lSymItem);
    }

    /**
     * Sends checkbox events to the handler that matches the source component. Events from other
     * sources are ignored.
     */
    class SymItem implements ItemListener
    {

        public void itemStateChanged( java.awt.event.ItemEvent event )
        {
            Object object = event.getSource();

            if( object == delayStartCheckbox )
                delayStartCheckbox_ItemStateChanged( event );
            else if( object == dueOnCheckBox )
                dueOnCheckBox_ItemStateChanged( event );
            else if( object == dueInCheckBox )
                dueInCheckBox_ItemStateChanged( event );
        }

    }

    /** Enables or disables the delay start text and choice fields when the
     *  check box is selected or deselected.
     */
    void delayStartCheckbox_ItemStateChanged(ItemEvent event)
    {
        // Unchecking clears the amount and resets the unit to the blank entry at index 0. Without
        // this, a later check would show stale values. The enabled state of both fields then
        // follows the checkbox.
        if (!delayStartCheckbox.getState())
        {
            delayStartTextField.setText("");
            delayUnitsChoice.select(0);
        }
        delayStartTextField.setEnabled(delayStartCheckbox.getState());
        delayUnitsChoice.setEnabled(delayStartCheckbox.getState());
    }

    /** Clears and disables the due in text field and choice and enables the
     *  due date field when the "Due on" button is selected.
     */
    void dueOnCheckBox_ItemStateChanged(ItemEvent event)
    {
        // Selecting Due on clears and disables the Due in fields, so startWorkflow, which reads
        // Due in only while its box is checked, cannot pick up a leftover amount.
        dueInTextField.setText("");
        dueInUnitsChoice.select(0);

        dueInTextField.setEnabled(false);
        dueInUnitsChoice.setEnabled(false);
        dueDateTextField.setEnabled(true);

    }

    /** Enables the due in text and choices fields and disables the due date field.
     */
    void dueInCheckBox_ItemStateChanged(ItemEvent event)
    {
        // Selecting Due in clears and disables the due date field. startWorkflow reads the due
        // date field only when Due in is not checked.
        dueInTextField.setEnabled(true);
        dueInUnitsChoice.setEnabled(true);
        dueDateTextField.setText("");
        dueDateTextField.setEnabled(false);
    }

    /** Method that populates the choice fields, loads the template's description
     *  and creates the controls for the process variables.
     */
    void initialize()
        throws Exception
    {
        // Container colors are applied before the choices and variable controls are filled in.
        ContainerColorUtility.colorContainer(this);

        // Configure priority choice
        priorityChoice.addItem(RB.getString("25"));
        priorityChoice.addItem(RB.getString("26"));
        priorityChoice.addItem(RB.getString("27"));
        priorityChoice.addItem(RB.getString("28"));
        priorityChoice.addItem(RB.getString("29"));
        priorityChoice.select(2); // Default priority index value equals 3

        // Index 0 is a blank entry meaning no unit chosen. Indexes 1 to 5 match the unit cases in
        // calculateDate, which rejects index 0 as missing input.
        delayUnitsChoice.addItem("");
        delayUnitsChoice.addItem(RB.getString("36"));
        delayUnitsChoice.addItem(RB.getString("37"));
        delayUnitsChoice.addItem(RB.getString("38"));
        delayUnitsChoice.addItem(RB.getString("39"));
        delayUnitsChoice.addItem(RB.getString("40"));
        delayUnitsChoice.select(0);

        dueInUnitsChoice.addItem("");
        dueInUnitsChoice.addItem(RB.getString("36"));
        dueInUnitsChoice.addItem(RB.getString("37"));
        dueInUnitsChoice.addItem(RB.getString("38"));
        dueInUnitsChoice.addItem(RB.getString("39"));
        dueInUnitsChoice.addItem(RB.getString("40"));
        delayUnitsChoice.select(0);

        // Load template's description
        if( myTemplate.getDescription() == null )
            descriptionTextArea.setText("");
        else
            descriptionTextArea.setText(myTemplate.getDescription());

        // Process variables
        // First Step: populate hashtable with variable information
        WfVariableInfo variables[] = myTemplate.getContextSignature().getVariableList();
        // The array is sized to all variables, including hidden ones, so that index i matches
        // variable i and the grid row used later.
        workFlowVariables = new Hashtable[variables.length];

        for (int i=0; i < variables.length; i++)
        {
            // Invisible variables get no table, which leaves their slot null. The builder and
            // reader loops both skip null slots.
            if (variables[i].isVisible())
            {
                Hashtable table = new Hashtable();
                table.put(TYPE, variables[i].getTypeName());
                table.put(VAR_NAME, variables[i].getName());
                // The display name is localized with the context locale and is shown as the label
                // and in validation messages.
                table.put(DISPLAY_NAME, variables[i].getDisplayName(WTContext.getContext().getLocale()));

                // A Hashtable rejects null values, so VALUE is stored only when a default exists.
                // Readers then get null from get(VALUE) when there is no default.
                Object value = variables[i].getDefaultValue();
                if( value != null )
                    table.put(VALUE, value);

                table.put(REQUIRED, new Boolean(variables[i].isRequired()));
                table.put(READONLY, new Boolean(variables[i].isReadOnly()));

                workFlowVariables[i] = table;
            }
        }

        // Populate dynamic controls based on the information on the hashtables
        createDynamicVariableFields();
    }

    /** Creates a label and an input control in the variables panel for each
     *  visible process variable.
     */
    private void createDynamicVariableFields()
        throws Exception
    {
        // Counts controls actually added. If none are added, for example when the only visible
        // variable is primaryBusinessObject, the variables label and scroll pane are removed from
        // the form.
        int varCount = 0;   // Count of variables created

        for (int j=0; j < workFlowVariables.length; j++)
        {
            if (workFlowVariables[j] != null)
            {
                // Check to see if this is the target object
                if (((String)workFlowVariables[j].get(VAR_NAME)).equals("primaryBusinessObject"))
                    continue;

                // Create a displayName for this variable
                createLabel((String)workFlowVariables[j].get(DISPLAY_NAME), ((Boolean)workFlowVariables[j].get(REQUIRED)).booleanValue(), 0, j);
                // Then create the control adaptable to this variable's type
                try
                {
                    // Primitive names such as boolean or int make Class.forName throw, and the
                    // catch sends them to the name comparisons below. Classes that load but are
                    // neither WTObject nor EnumeratedType, such as java.lang.String, fall through
                    // the same way.
                    Class lClass = Class.forName((String)workFlowVariables[j].get(TYPE));
                    // Process control for WTObject types
                    if (WTObject.class.isAssignableFrom(lClass))
                    {
                        // The first matching test wins. A user or group variable therefore gets
                        // principal mode 0 or 1 before the general WTPrincipal test, which would
                        // give mode 3. The same ordering decides between the team template and the
                        // generic RapidFind control.
                        if (WTUser.class.isAssignableFrom(lClass))
                            workFlowVariables[j].put(CONTROL, createPrincipalChoice(workFlowVariables[j].get(VALUE), 1, j, 0));
                        else if (WTGroup.class.isAssignableFrom(lClass))
                            workFlowVariables[j].put(CONTROL, createPrincipalChoice(workFlowVariables[j].get(VALUE), 1, j, 1));
                        else if (WTPrincipal.class.isAssignableFrom(lClass))
                            workFlowVariables[j].put(CONTROL, createPrincipalChoice(workFlowVariables[j].get(VALUE), 1, j, 3));
                        else if (TeamTemplate.class.isAssignableFrom(lClass))
                            workFlowVariables[j].put(CONTROL, createTeamTemplate(workFlowVariables[j].get(VALUE), 1, j));
                        else
                            workFlowVariables[j].put(CONTROL, createObject((String)workFlowVariables[j].get(VAR_NAME), workFlowVariables[j].get(VALUE), j));
                        // Skips the primitive chain below, which would otherwise add a second
                        // control for the same row.
                        varCount++;
                        continue;
                    }
                    else if (EnumeratedType.class.isAssignableFrom(lClass))
                    {
                        // A blank entry is allowed only when the variable is not required, so a
                        // required enumerated variable cannot be left empty.
                        workFlowVariables[j].put(CONTROL, createEnumeratedChoice(workFlowVariables[j].get(VALUE), 1, j, lClass, ((Boolean)workFlowVariables[j].get(REQUIRED)).booleanValue()));
                        varCount++;
                        continue;
                    }
                }
                catch(ClassNotFoundException e)
                {
                    // Primitive type names are handled below
                }

                // Process the control for other datatypes
                if (((String)workFlowVariables[j].get(TYPE)).equals("boolean") ||
                          ((String)workFlowVariables[j].get(TYPE)).equals("java.lang.Boolean"))
                {
                    // A boolean variable without a default starts unchecked.
                    Checkbox checkbox = createCheckbox("", Boolean.TRUE.equals(workFlowVariables[j].get(VALUE)), j);
                    // Read-only variables get a disabled control. The WTObject and enumerated
                    // branches above return before reaching these read-only checks.
                    if (((Boolean)workFlowVariables[j].get(READONLY)).booleanValue())
                         checkbox.setEnabled(false);
                    workFlowVariables[j].put(CONTROL, checkbox);
                    varCount++;
                }
                else if (((String)workFlowVariables[j].get(TYPE)).equals("java.lang.String"))
                {
                    // Strings and WfInstruction values use a multi-line text area.
                    // updateWorkflowVariables reads both back from a WTTextArea, so the control
                    // type must stay the same in both places.
                    WTTextArea control = createTextArea(workFlowVariables[j].get(VALUE), 1, j);
                    if (((Boolean)workFlowVariables[j].get(READONLY)).booleanValue())
                         control.setEnabled(false);
                    workFlowVariables[j].put(CONTROL, control);
                    varCount++;
                }
                else if (((String)workFlowVariables[j].get(TYPE)).equals("wt.workflow.engine.WfInstruction"))
                {
                    WTTextArea control = createTextArea(workFlowVariables[j].get(VALUE), 1, j);
                    if (((Boolean)workFlowVariables[j].get(READONLY)).booleanValue())
                         control.setEnabled(false);
                    workFlowVariables[j].put(CONTROL, control);
                    varCount++;
                }
                else if (((String)workFlowVariables[j].get(TYPE)).equals("java.util.Date"))
                {
                    // A Date default is shown in yyyy-MM-dd form. updateWorkflowVariables parses
                    // the text back through DateHelper with the day pattern.
                    TextField control = createTextField(workFlowVariables[j].get(VALUE) == null ? "" : WTStandardDateFormat.format((Date)workFlowVariables[j].get(VALUE), "yyyy-MM-dd"), 1, j);
                    if (((Boolean)workFlowVariables[j].get(READONLY)).booleanValue())
                         control.setEnabled(false);
                    workFlowVariables[j].put(CONTROL, control);
                    varCount++;
                }
                else if (((String)workFlowVariables[j].get(TYPE)).equals("wt.workflow.engine.WfDueDate"))
                {
                    // For a WfDueDate default, its deadline is formatted the same way as a plain
                    // date.
                    TextField control = createTextField(workFlowVariables[j].get(VALUE) == null ? "" : WTStandardDateFormat.format(((WfDueDate)workFlowVariables[j].get(VALUE)).getDeadline(), "yyyy-MM-dd"), 1, j);
                    if (((Boolean)workFlowVariables[j].get(READONLY)).booleanValue())
                         control.setEnabled(false);
                    workFlowVariables[j].put(CONTROL, control);
                    varCount++;
                }
                else
                {
                    // Every remaining type, including numbers, characters, URLs, WfDuration and
                    // WfAssigneeNotification, gets a single-line field prefilled with
                    // String.valueOf of the default.
                    TextField control = createTextField(workFlowVariables[j].get(VALUE), 1, j);
                    if (((Boolean)workFlowVariables[j].get(READONLY)).booleanValue())
                         control.setEnabled(false);
                    workFlowVariables[j].put(CONTROL, control);
                    varCount++;
                }
            }
        }

        // A finishing line is appended below the controls. With no controls, the label and pane
        // are removed and the form is laid out again to close the gap.
        if (varCount > 0)
            createFinishLine();
        else
        {
            remove(processVariablesLabel);
            remove(variablesScrollPane);
            validate();
        }
    }

    /** Method that creates label for this input control.  It also prefixes the
     *  required marker if it is a required variable.
     *
     */
    private void createLabel(String label, boolean required, int x, int y)
    {
        // Required variables get the RB key 30 prefix, and every label gets the RB key 5 suffix.
        // This matches how localize builds the required Process Name label.
        if (required)
            label = RB.getString("30") + label;
        Label labelComponent = new Label(label + RB.getString("5"));
        labelComponent.setBounds(231, 47, 32, 23);
        // Add it at the given position of the variables panel
        GridBagConstraints labelGBC = new GridBagConstraints();
        labelGBC.gridx = x;
        labelGBC.gridy = y;
        labelGBC.anchor = GridBagConstraints.NORTHWEST;
        labelGBC.fill = GridBagConstraints.NONE;
        labelGBC.insets = new Insets(5, 5, 0, 0);
        ((GridBagLayout)variablesPanel.getLayout()).setConstraints(labelComponent, labelGBC);
        variablesPanel.add(labelComponent);
    }

    /** Method that creates a text field input control using the passed in value
     *  for the text of the text field.
     *
     */
    private TextField createTextField(Object value, int x, int y)
    {
        // Fifty columns set the preferred width. A non-null default is shown through
        // String.valueOf, so for example an Integer 42 becomes "42".
        TextField fieldComponent = new TextField(50);
        if (value != null)
            fieldComponent.setText(String.valueOf(value));
        fieldComponent.setBounds(268, 47, 124, 23);
        // Add it at the given position of the variables panel
        GridBagConstraints fieldGBC = new GridBagConstraints();
        fieldGBC.gridx = x;
        fieldGBC.gridy = y;
        fieldGBC.weightx = 1.0;
        fieldGBC.anchor = GridBagConstraints.NORTHWEST;
        fieldGBC.fill = GridBagConstraints.HORIZONTAL;
        fieldGBC.insets = new Insets(5, 5, 0, 5);
        fieldGBC.ipadx = 100;
        ((GridBagLayout)variablesPanel.getLayout()).setConstraints(fieldComponent, fieldGBC);
        variablesPanel.add(fieldComponent);

        return fieldComponent;
    }

    /** Method that creates a text area input control using the passed in value
     *  for the text of the text area.
     */
    private WTTextArea createTextArea(Object value, int x, int y)
    {
        // The bounds below are replaced by the variables panel's GridBagLayout. The area's
        // placement comes from the constraints.
        WTTextArea fieldComponent = new wt.clients.beans.WTTextArea();
        if (value != null)
            fieldComponent.setText(String.valueOf(value));
        fieldComponent.setBounds(166, 226, 465, 600);
        // Add it at the given position of the variables panel
        GridBagConstraints fieldGBC = new GridBagConstraints();
        fieldGBC.gridx = x;
        fieldGBC.gridy = y;
        fieldGBC.weightx = 1.0;
        fieldGBC.anchor = GridBagConstraints.NORTHWEST;
        fieldGBC.fill = GridBagConstraints.HORIZONTAL;
        fieldGBC.insets = new Insets(5, 5, 0, 5);
        ((GridBagLayout)variablesPanel.getLayout()).setConstraints(fieldComponent, fieldGBC);
        variablesPanel.add(fieldComponent);
        fieldComponent.setCursor(new Cursor(Cursor.TEXT_CURSOR));

        return fieldComponent;
    }

    /** Method that creates a check box input control using the passed in value
     *  for the check box'es state.
     */
    private Checkbox createCheckbox(String label, boolean value, int y)
    {
        // Checkboxes always go in column 1 of row y, regardless of any x value a caller might
        // want.
        Checkbox checkboxComp = new Checkbox(label, value);
        checkboxComp.setBounds(275, 97, 77, 22);
        // Add it at the second column of the variables panel
        GridBagConstraints checkboxGBC = new GridBagConstraints();
        checkboxGBC.gridx = 1;
        checkboxGBC.gridy = y;
        checkboxGBC.anchor = GridBagConstraints.NORTHWEST;
        checkboxGBC.fill = GridBagConstraints.NONE;
        checkboxGBC.insets = new Insets(5, 5, 0, 5);
        ((GridBagLayout)variablesPanel.getLayout()).setConstraints(checkboxComp, checkboxGBC);
        variablesPanel.add(checkboxComp);

        return checkboxComp;
    }

    /** Method that creates a rapid find text for the object data types.
     *
     */
    private RapidFind createObject(String varName, Object value, int y)
    {
        // The generic WTObject control. Its selected item is read back through getSelectedItem in
        // updateWorkflowVariables.
        RapidFind rapidFind = new RapidFind();
        rapidFind.setFont(new Font("Dialog", Font.PLAIN, 11));
        GridBagConstraints rapidFindGBC = new GridBagConstraints();
        rapidFindGBC.gridx = 1;
        rapidFindGBC.gridy = y;
        rapidFindGBC.weightx = 1.0;
        rapidFindGBC.gridwidth = 2;
        rapidFindGBC.anchor = GridBagConstraints.NORTHWEST;
        rapidFindGBC.fill = GridBagConstraints.NONE;
        rapidFindGBC.insets = new Insets(5, 5, 0, 5);
        rapidFindGBC.ipadx = 150;
        ((GridBagLayout)variablesPanel.getLayout()).setConstraints(rapidFind, rapidFindGBC);
        variablesPanel.add(rapidFind);
        return rapidFind;
    }

    /** Method that creates an input choice using the PrincipalSelectionPanel class.
     *  @param value Value to be set on the choice field
     *  @param x Coordinate X for the control
     *  @param y Coordinate Y for the control
     *  @param principalMode type of participants to lookup
     */
    private PrincipalSelectionPanel createPrincipalChoice(Object value, int x, int y, int principalMode)
        throws Exception
    {
        // The container reference is set only when the new panel has none, so any reference the
        // panel already carries is kept.
        PrincipalSelectionPanel principalSelector = new PrincipalSelectionPanel();

        // Set container ref on the principal selection panel.
        if (principalSelector.getContainerRef() == null)
            principalSelector.setContainerRef(context_ref);

        // Set label mode
        principalSelector.setLabelMode(1);

        // Set principal mode
        principalSelector.setPrincipalMode(principalMode);

        principalSelector.setBounds(166, 199, 98, 20);
        // Add it at the given position of the variables panel
        GridBagConstraints presentationGBC = new GridBagConstraints();
        presentationGBC.gridx = x;
        presentationGBC.gridy = y;
        presentationGBC.anchor = GridBagConstraints.NORTHWEST;
        presentationGBC.fill = GridBagConstraints.NONE;
        presentationGBC.insets = new Insets(5, 5, 0, 5);
        presentationGBC.ipadx = 100;
        ((GridBagLayout)variablesPanel.getLayout()).setConstraints(principalSelector, presentationGBC);
        variablesPanel.add(principalSelector);

        return principalSelector;
    }

    /** Method that creates an input choice using the JITProjectPanel class.
     *  @param value Value to be set on the choice field
     *  @param x Coordinate X for the control
     *  @param y Coordinate Y for the control
     */
    private JITProjectPanel createTeamTemplate(Object value, int x, int y)
        throws Exception
    {
        // This local panel shadows the field of the same name. Each team-template variable gets
        // its own panel, separate from the process team chooser in the main form.
        JITProjectPanel teamTemplatePanel = new JITProjectPanel(context_ref);
        teamTemplatePanel.setMode(JITProjectPanel.CREATE_MODE);
        teamTemplatePanel.setFont(new Font("Dialog", Font.PLAIN, 11));
        teamTemplatePanel.setParentApplet(this);

        // Add it at the given position of the variables panel
        GridBagConstraints presentationGBC = new GridBagConstraints();
        presentationGBC.gridx = x;
        presentationGBC.gridy = y;
        presentationGBC.gridwidth = 2;
        presentationGBC.weightx = 1.0;
        presentationGBC.anchor = GridBagConstraints.NORTHWEST;
        presentationGBC.fill = GridBagConstraints.NONE;
        presentationGBC.insets = new Insets(5, 5, 0, 5);
        presentationGBC.ipadx = 150;
        ((GridBagLayout)variablesPanel.getLayout()).setConstraints(teamTemplatePanel, presentationGBC);
        variablesPanel.add(teamTemplatePanel);

        return teamTemplatePanel;
    }

    /** Method that creates a choice input box using the enumerated type
     *  of the variable.
     */
    private EnumeratedChoice createEnumeratedChoice(Object value, int x, int y, Class lClass, boolean required)
        throws Exception
    {
        EnumeratedChoice choice = new EnumeratedChoice();
        choice.setBounds(268, 47, 124, 23);
        choice.setEnumeratedTypeClass(lClass);
        // A blank entry is offered only for optional variables, so a required one has a value
        // selected.
        choice.setBlankChoiceAllowed(!required);

        if (value != null)
        {
            try
            {
                // A default stored as an EnumeratedType is selected directly. A default stored as
                // a String causes a ClassCastException, and the catch converts that string through
                // EnumeratedTypeUtil instead.
                choice.setSelectedEnumeratedType((EnumeratedType)value);
            }
            catch(Exception e)    // This will be of type ClassCastException in this case
            {
                choice.setSelectedEnumeratedType(EnumeratedTypeUtil.toEnumeratedType((String)value));
            }
        }

        // Add it at the given position of the variables panel
        GridBagConstraints fieldGBC = new GridBagConstraints();
        fieldGBC.gridx = x;
        fieldGBC.gridy = y;
        fieldGBC.weightx = 1.0;
        fieldGBC.anchor = GridBagConstraints.NORTHWEST;
        fieldGBC.fill = GridBagConstraints.NONE;
        fieldGBC.insets = new Insets(5, 5, 0, 5);
        fieldGBC.ipadx = 100;
        ((GridBagLayout)variablesPanel.getLayout()).setConstraints(choice, fieldGBC);
        variablesPanel.add(choice);

        return choice;
    }

    /** Method that creates a finishing horizontal line for the dynamic block of controls
     */
    private void createFinishLine()
    {
        // Closes the dynamic block. It has no gridy, so GridBagLayout places it below the last
        // component added, and its weighty of 1.0 takes up extra height so the rows above stay at
        // the top.
        HorizontalLine finishLine = new HorizontalLine();
        finishLine.setBounds(12, 122, 598, 2);
        finishLine.setForeground(Color.lightGray);
        try
        {
            finishLine.setBevelStyle(HorizontalLine.BEVEL_LOWERED);
        } catch( PropertyVetoException pve) {}

        GridBagConstraints finishLineGBC = new GridBagConstraints();
        finishLineGBC.gridx = 0;
        finishLineGBC.gridwidth = 2;
        finishLineGBC.weighty = 1.0;
        finishLineGBC.weightx = 1.0;
        finishLineGBC.fill = GridBagConstraints.HORIZONTAL;
        finishLineGBC.insets = new Insets(5, 5, 5, 5);
        ((GridBagLayout)variablesPanel.getLayout()).setConstraints(finishLine, finishLineGBC);
        variablesPanel.add(finishLine);
        if( finishLine.getLocation().y < variablesScrollPane.getSize().height)
            variablesScrollPane.setSize(new Dimension(variablesScrollPane.getSize().width, finishLine.getLocation().y + 20));
    }

    /**
     * Sends button clicks to the Start or Help handler by source. Other sources are ignored.
     */
    class SymAction implements ActionListener
    {
        public void actionPerformed(ActionEvent event)
        {
            Object object = event.getSource();

            if( object == startWorkflowButton )
                startWorkflowButton_ActionPerformed( event );
            else if( object == helpButton )
                helpButton_ActionPerformed( event );
        }
    }

    /**
     * Climbs the containment tree to the nearest Frame. WorkThread uses it as the owner of its
     * error dialog.
     */
    protected Frame getParentFrame()
    {
        Component parent = getParent();

        // Keep looking up the tree until we find a Frame.
        while( true )
        {
            if( parent instanceof Frame )
                return ( Frame )parent;

            parent = parent.getParent();
        }
    }

    /**
     * Climbs to the root of the containment tree. It returns that root when it is a Frame and
     * returns null otherwise, for example when the applet is not inside a Frame.
     */
    protected Frame getTopLevelParent(Component parent)
    {
        Component topParent = parent;
        Component currentParent = topParent;
        while (currentParent.getParent() != null)
        {
            currentParent = currentParent.getParent();
            topParent = currentParent;
        }

        if (topParent instanceof Frame)
            return (Frame)topParent;
        return null;
    }

    /** Copies the values entered for each process variable into the process data.
     *
     */
    private ProcessData updateWorkflowVariables(ProcessData context)
        throws WTException
    {
        // Update the process's context with actual values
        int videObject = 0;

        // The index is declared outside the try so the catch blocks can name, and in the number
        // case focus, the variable that failed.
        try
        {
        // Get data from table and place in the context object
            for (videObject=0; videObject < workFlowVariables.length; videObject++)
            {
                // Null slots are hidden variables with no control. They are skipped so their
                // values stay as they are in the context.
                if (workFlowVariables[videObject] != null)
                {
                    // Check to see if this is the target object
                    if (workFlowVariables[videObject].get(VAR_NAME).equals("primaryBusinessObject"))
                        continue;

                    // Process the variables
                    // Check to see if class exists
                    try
                    {
                        Object objectValue;
                        // The type tests here must match those in createDynamicVariableFields,
                        // because each branch casts CONTROL to the component created there. A
                        // mismatched cast ends in the generic catch below as an INVALID_DATA
                        // error.
                        Class lClass = Class.forName((String)workFlowVariables[videObject].get(TYPE));

                        // Process control for WTObject types
                        if (WTObject.class.isAssignableFrom(lClass))
                        {
                            if (WTPrincipal.class.isAssignableFrom(lClass))
                            {
                                objectValue = ((PrincipalSelectionPanel)workFlowVariables[videObject].get(CONTROL)).getSelectedParticipant();
                                context.setValue((String)workFlowVariables[videObject].get(VAR_NAME), objectValue);
                            }
                            else if (TeamTemplate.class.isAssignableFrom(lClass))
                            {
                                // No selected team template stores null. Otherwise the selected
                                // reference's object is stored.
                                objectValue = (((JITProjectPanel)workFlowVariables[videObject].get(CONTROL)).getSelectedTeamTemplate() == null) ? null : ((JITProjectPanel)workFlowVariables[videObject].get(CONTROL)).getSelectedTeamTemplate().getObject();
                                context.setValue((String)workFlowVariables[videObject].get(VAR_NAME), objectValue);
                            }
                            else
                            {
                                objectValue = ((RapidFind)workFlowVariables[videObject].get(CONTROL)).getSelectedItem();
                                context.setValue((String)workFlowVariables[videObject].get(VAR_NAME), objectValue);
                            }

                            // The required check reads the value back from the context after
                            // setting it. An empty selection in a required principal, team or
                            // object control throws MISSING_REQUIRED_VALUE with the variable's
                            // display name.
                            if (((Boolean)workFlowVariables[videObject].get(REQUIRED)).booleanValue() &&
                                context.getValue((String)workFlowVariables[videObject].get(VAR_NAME)) == null)
                            {
                                Object args[] = {workFlowVariables[videObject].get(DISPLAY_NAME)};
                                errorFlag = true;
                                throw new WTException (RESOURCE, InitiateRB.MISSING_REQUIRED_VALUE, args);
                            }
                            continue;
                        }
                        else if (EnumeratedType.class.isAssignableFrom(lClass))
                        {
                            // Stores the selected enumerated value, which may be null when the
                            // blank entry is allowed and chosen.
                            EnumeratedChoice control = ((EnumeratedChoice)workFlowVariables[videObject].get(CONTROL));
                            context.setValue((String)workFlowVariables[videObject].get(VAR_NAME), control.getSelectedEnumeratedType());
                            continue;
                        }
                    }
                    catch(ClassNotFoundException e)
                    {
                        // Primitive type names are handled below
                    }

                    // An empty text control is set to null, or rejected if the variable is required
                    if (((workFlowVariables[videObject].get(CONTROL)) instanceof java.awt.TextComponent) && (((java.awt.TextComponent)workFlowVariables[videObject].get(CONTROL)).getText().equals("")) )
                    {
                        // An empty text field or area is rejected when required and otherwise
                        // stored as null. The type-specific parsing below is therefore reached
                        // only with non-empty text.
                        if (((Boolean)workFlowVariables[videObject].get(REQUIRED)).booleanValue())
                        {
                            Object args[] = {workFlowVariables[videObject].get(DISPLAY_NAME)};
                            errorFlag = true;
                            throw new WTException (RESOURCE, InitiateRB.MISSING_REQUIRED_VALUE, args);
                        }

                        context.setValue((String)workFlowVariables[videObject].get(VAR_NAME), null);
                    }
                    else
                    {
                        try
                        {
                            // WTObject types are read from their rapid find control
                             Class cls = Class.forName((String)workFlowVariables[videObject].get(TYPE));

                             if (WTObject.class.isAssignableFrom(cls))
                             {
                                RapidFind find = (RapidFind)workFlowVariables[videObject].get(CONTROL);
                                context.setValue((String)workFlowVariables[videObject].get(VAR_NAME), find.getSelectedItem());
                                continue;
                             }
                        }
                        catch(ClassNotFoundException ce)
                        {
                        }

                        // The text of a String variable is stored as typed, and null text becomes
                        // an empty string.
                        if (workFlowVariables[videObject].get(TYPE).equals("java.lang.String"))
                        {
                            String contextValue = ((WTTextArea)workFlowVariables[videObject].get(CONTROL)).getText();
                            if (contextValue == null)
                                context.setValue((String)workFlowVariables[videObject].get(VAR_NAME), "");
                            else
                                context.setValue((String)workFlowVariables[videObject].get(VAR_NAME), contextValue);
                        }
                        else if (workFlowVariables[videObject].get(TYPE).equals("integer") ||
                                   workFlowVariables[videObject].get(TYPE).equals("int") ||
                                   workFlowVariables[videObject].get(TYPE).equals("java.lang.int") ||
                                   workFlowVariables[videObject].get(TYPE).equals("java.lang.Integer"))
                            context.setValue((String)workFlowVariables[videObject].get(VAR_NAME), new Integer(
                                           ((TextField)workFlowVariables[videObject].get(CONTROL)).getText()));
                        else if (workFlowVariables[videObject].get(TYPE).equals("double") ||
                                   workFlowVariables[videObject].get(TYPE).equals("java.lang.Double"))
                            context.setValue((String)workFlowVariables[videObject].get(VAR_NAME), Double.valueOf(
                                           ((TextField)workFlowVariables[videObject].get(CONTROL)).getText()));
                        else if (workFlowVariables[videObject].get(TYPE).equals("float") ||
                                   workFlowVariables[videObject].get(TYPE).equals("java.lang.Float"))
                            context.setValue((String)workFlowVariables[videObject].get(VAR_NAME), Float.valueOf(
                                           ((TextField)workFlowVariables[videObject].get(CONTROL)).getText()));
                        else if (workFlowVariables[videObject].get(TYPE).equals("short") ||
                                   workFlowVariables[videObject].get(TYPE).equals("java.lang.Short"))
                            context.setValue((String)workFlowVariables[videObject].get(VAR_NAME), Short.valueOf(
                                           ((TextField)workFlowVariables[videObject].get(CONTROL)).getText()));
                        else if (workFlowVariables[videObject].get(TYPE).equals("long") ||
                                   workFlowVariables[videObject].get(TYPE).equals("java.lang.Long"))
                            context.setValue((String)workFlowVariables[videObject].get(VAR_NAME), Long.valueOf(
                                           ((TextField)workFlowVariables[videObject].get(CONTROL)).getText()));
                        else if (workFlowVariables[videObject].get(TYPE).equals("java.util.Date"))
                        {
                            if (((TextField)workFlowVariables[videObject].get(CONTROL)).getText() == "")
                                    context.setValue((String)workFlowVariables[videObject].get(VAR_NAME), null);
                            else
                            {
                                // The text is parsed with the day pattern of DateHelper and stored
                                // as a Timestamp of that instant.
                                DateHelper dueDate = new DateHelper(((TextField)workFlowVariables[videObject].get(CONTROL)).getText(), "day");
                                context.setValue((String)workFlowVariables[videObject].get(VAR_NAME), new Timestamp(dueDate.getDate().getTime()));
                            }
                        }

                    // Process exceptions for Workflow objects
                        if (workFlowVariables[videObject].get(TYPE).equals("wt.workflow.engine.WfInstruction"))
                        {
                            // The WfInstruction checks start a new if chain, so every type passes
                            // through them after the chain above. A WfInstruction is built from
                            // the area's text.
                            String contextValue = ((WTTextArea)workFlowVariables[videObject].get(CONTROL)).getText();
                            if (contextValue == null)
                                context.setValue((String)workFlowVariables[videObject].get(VAR_NAME), new WfInstruction());
                            else
                                context.setValue((String)workFlowVariables[videObject].get(VAR_NAME),
                                    new WfInstruction((String)contextValue));
                        }
                        else if (workFlowVariables[videObject].get(TYPE).equals("wt.workflow.engine.WfDueDate"))
                        {
                            if (((TextField)workFlowVariables[videObject].get(CONTROL)).getText() == "")
                                    context.setValue((String)workFlowVariables[videObject].get(VAR_NAME), null);
                            else
                            {
                                // The text is parsed like a Date and wrapped as a WfDueDate built
                                // from that instant in milliseconds.
                                Date date  = new DateHelper(((TextField)workFlowVariables[videObject].get(CONTROL)).getText(), "day").getDate();
                                context.setValue((String)workFlowVariables[videObject].get(VAR_NAME),
                                        new WfDueDate(date.getTime()));
                            }
                        }
                        // The field text is passed unchanged to the WfDuration constructor.
                        if (workFlowVariables[videObject].get(TYPE).equals("wt.workflow.engine.WfDuration"))
                        {
                            if (((TextField)workFlowVariables[videObject].get(CONTROL)).getText() == "")
                                    context.setValue((String)workFlowVariables[videObject].get(VAR_NAME), null);
                            else
                            context.setValue((String)workFlowVariables[videObject].get(VAR_NAME),
                                    new WfDuration(((TextField)workFlowVariables[videObject].get(CONTROL)).getText()));
                        }
                        // The char, URL and boolean branches below hang off this else, so they are
                        // tested only when the type is not WfAssigneeNotification.
                        if (workFlowVariables[videObject].get(TYPE).equals("wt.workflow.engine.WfAssigneeNotification"))
                        {
                            if (((TextField)workFlowVariables[videObject].get(CONTROL)).getText() == "")
                                    context.setValue((String)workFlowVariables[videObject].get(VAR_NAME), null);
                            else
                            context.setValue((String)workFlowVariables[videObject].get(VAR_NAME),
                                    new WfAssigneeNotification(((TextField)workFlowVariables[videObject].get(CONTROL)).getText()));
                        }
                        else if (workFlowVariables[videObject].get(TYPE).equals("char") ||
                                   workFlowVariables[videObject].get(TYPE).equals("java.lang.Character"))
                            context.setValue((String)workFlowVariables[videObject].get(VAR_NAME), new Character(
                                           ((TextField)workFlowVariables[videObject].get(CONTROL)).getText().charAt(0)));
                        else if (workFlowVariables[videObject].get(TYPE).equals("java.net.URL"))
                        {
                            // A malformed URL raises MalformedURLException, which the catch
                            // reports with the MISSING_REQUIRED_VALUE message for this variable.
                            if( ((TextField)workFlowVariables[videObject].get(CONTROL)).getText().equals("") )
                                context.setValue((String)workFlowVariables[videObject].get(VAR_NAME), null);
                            else
                                context.setValue((String)workFlowVariables[videObject].get(VAR_NAME),
                                        new URL(((TextField)workFlowVariables[videObject].get(CONTROL)).getText()));
                        }
                    // Process the boolean data type
                        else if (workFlowVariables[videObject].get(TYPE).equals("boolean") ||
                                   workFlowVariables[videObject].get(TYPE).equals("java.lang.Boolean"))
                        {
                            // Checkboxes are not text components, so a boolean skips the
                            // empty-text check and always stores the box state.
                            Checkbox control = ((Checkbox)workFlowVariables[videObject].get(CONTROL));
                            context.setValue((String)workFlowVariables[videObject].get(VAR_NAME), new Boolean(control.getState()));
                        }
                    }
                }
            }

            // Update primary object
            context.setValue("primaryBusinessObject", targetObjectFinder.getSelectedItem());
        }
        catch(NumberFormatException nfe)
        {
            // Focus on the variable for correction and selecting all of the content
            ((Component)workFlowVariables[videObject].get(CONTROL)).requestFocus();
            ((TextComponent)workFlowVariables[videObject].get(CONTROL)).selectAll();

            // Before this, the failing field received focus and all its text was selected, so the
            // user can retype it directly. The message names the variable.
            Object args[] = {workFlowVariables[videObject].get(DISPLAY_NAME)};
            errorFlag = true;
            throw new WTException (RESOURCE, InitiateRB.MUST_BE_NUMBER, args);
        }
        catch(MalformedURLException ml)
        {
            // A malformed URL is reported with the same message as a missing required value.
            Object args[] = {workFlowVariables[videObject].get(DISPLAY_NAME)};
            errorFlag = true;
            throw new WTException (RESOURCE, InitiateRB.MISSING_REQUIRED_VALUE, args);
        }
        catch(WTPropertyVetoException wtpve)
        {
            // A veto from the process data when setting a value is reported as a missing required
            // value for the variable being processed.
            Object args[] = {workFlowVariables[videObject].get(DISPLAY_NAME)};
            errorFlag = true;
            throw new WTException (RESOURCE, InitiateRB.MISSING_REQUIRED_VALUE, args);
        }
        catch(WTException wte)
        {
            // Required-value errors thrown above are passed on unchanged, with errorFlag set so
            // the window stays open.
            errorFlag = true;
            throw wte;
        }
        catch(Exception e)
        {
            // Any other failure, such as a ClassCastException from a control cast, is printed and
            // reported as INVALID_DATA naming the current variable.
            System.out.println("Generic exception in updateWorkflowVariables: ");
            e.printStackTrace();
            Object args[] = {workFlowVariables[videObject].get(DISPLAY_NAME)};
            errorFlag = true;
            throw new WTException (RESOURCE, InitiateRB.INVALID_DATA, args);
        }

        // Returns the same ProcessData that was passed in, now filled with the form values.
        return context;
    }

    void startWorkflowButton_ActionPerformed(ActionEvent event)
    {
        // The wait cursor covers the whole start sequence. The finally block below restores it
        // whether the start succeeds or fails.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        try
        {
            startWorkflow();
        }
        catch(Exception e)
        {
            // The error is shown with RB key 16 before the message. The return still runs the
            // finally block, which sees errorFlag set, leaves the window open and then clears the
            // flag.
            new MessageDialog(getTopLevelParent(this),
                    RB.getString("2"),
                    true,
                    RB.getString("16") + e.getLocalizedMessage()).show();
            errorFlag = true;
            return;
        }
        finally
        {
            setCursor(Cursor.getDefaultCursor());
            // Success path: the applet's context is destroyed first. Then either the frame is
            // disposed and the parent applet is told through a javascript URL, or the page's
            // wfWindowClose function is called when no frame was set.
            if( !errorFlag )
            {
                destroy();

                if( parentFrame != null )
                {
                    parentFrame.dispose();

                    if( parentApplet != null )
                    {
                        System.out.println("startWorkflowButton_ActionPerformed parent applet is closing");
                        try
                        {
                            // Asks the parent applet's context to show a javascript URL that calls
                            // editorClosedAfterInitiate in the parent page.
                            parentApplet.getAppletContext().showDocument(
                                    new URL("javascript:editorClosedAfterInitiate()"));
                        }
                        catch(MalformedURLException me)
                        {
                            me.printStackTrace();
                        }
                    }
                }
                else
                {
                    try
                    {
                        // Calls the page function wfWindowClose with no arguments. A WTException
                        // is only printed.
                        WTJSObject.callWithoutReturnValue(this, "wfWindowClose", new Object[] {});
                    }
                    catch(WTException we)
                    {
                        we.printStackTrace();
                    }
                }
            }
            // Clearing the flag lets the next click start with no failure recorded.
            errorFlag = false;
        }
    }

    private void startWorkflow()
        throws Exception
    {
        System.out.println(">>>InitiateWorkflowApplet.startWorkflow: IN");
        String processName = new String();
        DateHelper dueDate = null;
        

        // The process is created before any field is validated, so a failed first click leaves a
        // created process behind. Later clicks refresh it from persistence instead of creating
        // another, which keeps retries tied to the same process.
        if (myProcess == null)
        {
            try
            {
                                
                myProcess = InitiateHelper.createProcess(myTemplate, teamTemplatePanel.getSelectedTeamTemplate(), context_ref);
            }
            catch(Exception e)
            {
                errorFlag = true;
                throw e;
            }
        }
        else
        {
            myProcess = (WfProcess)PersistenceHelper.manager.refresh(myProcess);
        }

        // Column size limits come from the UpperLimit value of the name and description property
        // descriptors of WfExecutionObject.
        ClassInfo classInfo = WTIntrospector.getClassInfo(WfExecutionObject.class);
        int upperLimit;

        // Process name
        if (processNameTextField.getText().equals(""))
        {
            // An empty name focuses the name field and throws MISSING_REQUIRED_VALUE using the
            // localized field name from RB key 6.
            processNameTextField.requestFocus();
            Object args[] = {RB.getString("6")};
            errorFlag = true;
            throw new WTException(RESOURCE, InitiateRB.MISSING_REQUIRED_VALUE, args);
        }
        // The byte limit is turned into a character limit. For example, with a limit of 60 and
        // BYTE_SIZE 2, names up to 30 characters pass and 31 characters throw
        // WORKFLOW_NAME_TOO_BIG with 30 in the message.
        upperLimit = ((Integer)classInfo.getReadPropertyDescriptor("name").getValue("UpperLimit")).intValue()/BYTE_SIZE;

        if( processNameTextField.getText().length() > upperLimit )
        {
            processNameTextField.requestFocus();
            Object args[] = {new Integer(upperLimit)};
            errorFlag = true;
            throw new WTException(RESOURCE, InitiateRB.WORKFLOW_NAME_TOO_BIG, args);
        }

        myProcess.setName(processNameTextField.getText());


        // Description
        upperLimit = ((Integer)classInfo.getReadPropertyDescriptor("description").getValue("UpperLimit")).intValue()/BYTE_SIZE;

        // The description may be empty. Only its length is checked, against the limit computed the
        // same way as for the name.
        if( descriptionTextArea.getText().length() > upperLimit )
        {
            descriptionTextArea.requestFocus();
            Object args[] = {new Integer(upperLimit)};
            errorFlag = true;
            throw new WTException(RESOURCE, InitiateRB.DESCRIPTION_TOO_BIG, args);
        }

        myProcess.setDescription(descriptionTextArea.getText());


        // Priority
        myProcess.setPriority((int)(priorityChoice.getSelectedIndex() + 1));

        // Delay Start
        if (delayStartCheckbox.getState())
        {
            // The delay amount and unit are turned into an absolute start time by calculateDate.
            // Its errors focus the delay field before being passed on.
            try
            {
                myProcess.setTimeToStart(calculateDate(delayStartTextField.getText(),
                                                          delayUnitsChoice.getSelectedIndex(),
                                                          RB.getString("33")));
            }
            catch(WTException wte)
            {
                delayStartTextField.requestFocus();
                errorFlag = true;
                throw wte;
            }
        }

    // Due Date
        Timestamp dueDateValue = null;

        // Exactly one of Due in and Due on applies, because the two boxes share dueDateGroup. Due
        // in uses calculateDate, and Due on parses the typed date.
        if (dueInCheckBox.getState())
        {
            try
            {
                dueDateValue = calculateDate(dueInTextField.getText(),
                                                    dueInUnitsChoice.getSelectedIndex(),
                                                    RB.getString("32"));
            }
            catch(WTException wte)
            {
                dueInTextField.requestFocus();
                errorFlag = true;
                throw wte;
            }
        }
        else
        {
            try
            {
                // An empty due date means no deadline, and dueDateValue stays null.
                if (!dueDateTextField.getText().equals(""))
                {
                    DateHelper dueDate2 = new DateHelper(dueDateTextField.getText(), "day");
                    dueDateValue = new Timestamp(dueDate2.getDate().getTime());
                }
            }
            catch(Exception nfe)
            {
                dueDateTextField.requestFocus();
                // Get date format for today's date
                ResourceBundle rbun = ResourceBundle.getBundle(
                        "wt.query.dateHelperResource",
                        WTContext.getContext().getLocale());
                // The first pattern of the locale's day format is used to show today's date as a
                // sample in the INVALID_DATE message.
                String[] formatter = rbun.getStringArray("day");
                Object[] args = {RB.getString("10"),
                                 WTStandardDateFormat.format(new Date(), formatter[0])};
                errorFlag = true;
                throw new WTException(RESOURCE, InitiateRB.INVALID_DATE, args);
            }
        }

        // A deadline earlier than now is rejected. For example, Due in with -2 days gives a time
        // two days back and throws PRIOR_DATE. A null deadline skips this check.
        if (dueDateValue != null && dueDateValue.before(new Timestamp(new Date().getTime())))
        {
            Object args[] = { RB.getString( "10" ) };
            errorFlag = true;
            throw new WTException( RESOURCE,
                                   InitiateRB.PRIOR_DATE,
                                   args );
        }

        // A null deadline is stored when neither due option produced a value.
        myProcess.setDeadline(dueDateValue);

        // Update the Context object with information from the displayed screen
        ProcessData myContext = updateWorkflowVariables(myProcess.getContext());

        // The process starts only after every field and variable has passed. Any exception before
        // this point leaves it unstarted and keeps the window open through errorFlag.
        InitiateHelper.startProcess(myProcess, myContext);

        // *****   Calculating the Windchill path for the home page. ***** //
        // Initialize variables
        Object homePageURL = null;

        try
        {
            // Asks the method server for the home page path. Invocation and remote failures are
            // only logged, so homePageURL stays null and the empty string is used below.
            homePageURL = RemoteMethodServer.getDefault().invoke("getHomePageURL", "com.ptc.windchill.enterprise.workflow.WorkflowCommands", null, null, null);
            System.out.println(">>>getHomePageURL :: result " + homePageURL);

        }
        catch( InvocationTargetException ie50 )
        {
            Throwable target = ie50.getTargetException();
            System.out.println("Invocation target exception: " + target);
        }
        catch( RemoteException ex50 )
        {
            System.out.println("Remote exception: " + ex50);
        }

        // Prepare results
        String homePageURLString = "";

        // Concatenation turns the returned object into its string form.
        if ( homePageURL != null )
            homePageURLString = homePageURL + "";

        // Getting the base URL that Windchill is being served from
        String baseURLstr = WTProperties.getServerCodebase().toString();
        System.out.println(">>>Base URL :: " + baseURLstr);

        // prepare result
        String pageStr = baseURLstr+homePageURLString;
        // The server codebase and the home page path are joined without a separator. If the joined
        // string is not a valid URL, this constructor throws and the button handler reports the
        // error.
        java.net.URL pageURL = new java.net.URL(pageStr);
        System.out.println(">>>Home Page URL :: " + pageStr);
        // *********************************************************** //

        setCursor(Cursor.getDefaultCursor());
        // The form is disabled and the home page is then shown in the window or frame named
        // Select.
        setEnabled(false);
        WTContext.getContext().showDocument(pageURL,"Select");

        System.out.println(">>>InitiateWorkflowApplet.startWorkflow: OUT");
    }

    private Timestamp calculateDate(String stringValue, int timeUnit, String messageValue)
        throws WTException
    {
        // Both a non-empty amount and a unit other than the blank index 0 are required. Otherwise
        // MISSING_DELAY_FIELDS is thrown with the field label given in messageValue.
        if (!stringValue.equals("") && timeUnit != 0)
        {
            Integer value = null;

            try
            {
                // Non-numeric text such as "3d" throws NUMBER_REQUIRED. Negative amounts are
                // accepted and move the time backwards.
                value = new Integer(stringValue);
            }
            catch(NumberFormatException nfe)
            {
                Object args[] = {messageValue};
                throw new WTException(RESOURCE, InitiateRB.NUMBER_REQUIRED, args);
            }
            Calendar currentTime = Calendar.getInstance();
            // MONTH is only the starting value. The switch sets the field for unit indexes 1 to 5.
            int unitIdentifier = currentTime.MONTH;

            switch (timeUnit)
            {
                case 1: // Minutes
                    unitIdentifier = currentTime.MINUTE;
                    break;

                case 2: // Hours
                    unitIdentifier = currentTime.HOUR;
                    break;

                case 3: // Days
                    unitIdentifier = currentTime.DAY_OF_MONTH;
                    break;

                case 4: // Weeks
                    unitIdentifier = currentTime.DAY_OF_MONTH;
                    // Weeks are added as days. For example, 2 weeks becomes 14 added to
                    // DAY_OF_MONTH.
                    value = new Integer(value.intValue()*7);
                    break;

                case 5: // Months
                    unitIdentifier = currentTime.MONTH;
                    break;
            }
            // Calendar.add carries overflow into larger fields. For example, 90 minutes moves the
            // hour forward by one and the minute by 30, and adding a month to the 31st of a month
            // that is followed by a 30-day month ends on the 30th.
            currentTime.add(unitIdentifier, value.intValue());
            return new Timestamp(currentTime.getTime().getTime());
        }
        else
        {
            Object args[] = {messageValue};
            throw new WTException(RESOURCE, InitiateRB.MISSING_DELAY_FIELDS, args);
        }
    }

    /**
     * Loads RB for the locale of this applet's context and relabels the fixed form. Any failure is
     * only logged, which leaves the default English labels and the previous RB in place.
     */
    private void localize()
    {
        try
        {
            RB = ResourceBundle.getBundle(RESOURCE,
                    WTContext.getContext(myThreadGroup).getLocale());

            // The process name label gets the required marker from RB key 30, just as createLabel
            // marks required variables.
            processNameLabel.setText(RB.getString("30")
                                        + RB.getString("6") + RB.getString("5"));
            teamLabel.setText(RB.getString("43") + RB.getString("5"));
            targetObjectLabel.setText(RB.getString("7") + RB.getString("5"));
            descriptionLabel.setText(RB.getString("9") + RB.getString("5"));
            dueOnCheckBox.setLabel(RB.getString("31"));
            dueInCheckBox.setLabel(RB.getString("32"));
            delayStartCheckbox.setLabel(RB.getString("33"));
            priorityLabel.setText(RB.getString("11") + RB.getString("5"));
            processVariablesLabel.setText(RB.getString("12") + RB.getString("5"));
            startWorkflowButton.setLabel(RB.getString("13"));
            helpButton.setLabel(RB.getString("14"));
        }
        catch(Exception e)
        {
            System.out.println("Localization exception: " + e.getLocalizedMessage());
        }
    }

    void helpButton_ActionPerformed(ActionEvent event)
    {
        if (helpSystem == null)
        {
            try
            {
                // The help system is created once and reused. If creation fails, the error dialog
                // is shown and no help is opened.
                helpSystem = new NFHelpSystem("Initiate", getAppletContext(), getCodeBase(),
                        "OnlineHelp",
                        ResourceBundle.getBundle(
                                "wt.clients.workflow.initiate.InitiateHelpRB",
                                WTContext.getContext().getLocale()));
            }
            catch(Exception e)
            {
                new MessageDialog( getTopLevelParent(this),
                                   true,
                                   e.getLocalizedMessage() ).setVisible( true );
                return;
            }
        }
        // Opens the help topic WfInitiate through the shared help system.
        helpSystem.showHelp("WfInitiate");
    }

    /**
     * Method for setting the containerOid.  This should be passed to the applet as a parameter
     * and just needs to be passed to the applet before it is started
     *
     * @param containerOid Sets the containerOid
     */
    public void setContainerOid(String containerOid)
    {
        // Used only when no containerOid parameter reaches init. It must be called before init,
        // which resolves the OID there.
        this.containerOid = containerOid;
    }

    /**
     * Method for setting the template.  This should be passed to the applet before it is started
     */
    public void setTemplate(WfProcessTemplate pt)
    {
        // init calls this on the parameter path. When the applet is embedded, it must be called
        // before init, because initialize reads the template's description and variables.
        myTemplate = pt;
    }


    /**
     * Returns the value set through setAppContext instead of the stub's context, so it is null
     * until that setter is called. The help system is built from it.
     */
    public AppletContext getAppletContext()
    {
        return appContext;
    }

    /**
     * Setting the applet context returned by getAppletContext.
     */
    public void setAppContext(AppletContext context)
    {
        appContext = context;
    }

    /**
     * Setting the applet codebase.
     */
    public void setCodebase(URL context)
    {
        // Stores the codebase that getCodeBase returns. The help system is built from it.
        codebase = context;
    }

    /**
     * Returns the applet code base.
     */
    public java.net.URL getCodeBase()
    {
        // Returns the stored codebase and not the stub's, so it is null until setCodebase is
        // called.
        return codebase;
    }

    /**
     * Setting the frame that contains this applet; it is disposed once the process has started.
     */
    public void setFrameParent(Frame context)
    {
        parentFrame = context;
    }
}
