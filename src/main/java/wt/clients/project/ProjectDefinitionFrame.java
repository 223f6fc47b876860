/*
 * Provides an AWT dialog for creating, editing or viewing a team template, using a CProject as the
 * editing model and a RolePanel for its role mappings. The constructors lay out the controls,
 * resolve the container context and bind the CProject. Button clicks and Enter keys go through
 * SymAction and SymKey to handlers that set a wait cursor and start a WorkThread; its action code
 * picks save, OK, cancel, help, folder browse or copy-from. A save copies the validated fields
 * into the CProject. It then creates a template with every role mapping, or updates the existing
 * one by comparing the project with startingProject, a duplicate taken when the project is set or
 * last saved. setApplet supplies the help system used by the Help button and the help contexts.
 */
package wt.clients.project;

import com.symantec.itools.awt.GridBagConstraintsD;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import symantec.itools.awt.StatusBar;
import symantec.itools.awt.shape.HorizontalLine;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.clients.folder.FolderTaskLogic;
import wt.clients.gui.ExceptionDialog;
import wt.clients.gui.WTFolderBrowserDialog;
import wt.clients.util.RefreshService;
import wt.fc.IdentityCollationKeyFactory;
import wt.fc.IdentityHelper;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.fcResource;
import wt.folder.Cabinet;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.help.HelpSystem;
import wt.help.NFHelpContext;
import wt.help.NFHelpSystem;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.project.ActorRole;
import wt.project.Project;
import wt.project.Role;
import wt.team.TeamHelper;
import wt.team.TeamTemplate;
import wt.team.TeamTemplateIdentity;
import wt.team.TeamTemplateReference;
import wt.util.SortedEnumeration;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.util.WTThread;

public class ProjectDefinitionFrame extends Frame implements PropertyChangeListener {

        /**
         * Action codes handed to WorkThread; its run method switches on them to choose the handler
         * that runs off the event thread.
         */
        static final int SAVE_CPROJECT = 0;
        static final int OK_CPROJECT = 1;
        static final int CANCEL_CPROJECT = 2;
        static final int LAUNCH_HELP = 3;
        static final int BROWSE_FOLDER = 4;
        static final int COPY_FROM = 5;
        /**
         * Built only in setApplet, so it is null until then. populateProjectDetail uses that null
         * to choose between a dialog and a stack trace for errors.
         */
        private HelpSystem helpSystem;
        /**
         * Both help contexts are created in initializeHelp during the first addNotify. The main
         * context covers this frame's own controls; the role context is handed to the RolePanel.
         */
        NFHelpContext helpContextMain;
        NFHelpContext helpContextRole;
        private static String RBNAME = "wt.clients.project.ProjectRB";
        private ResourceBundle rb;
        private static String HELPRBNAME = "wt.clients.project.ProjectHelpRB";
        private ResourceBundle rbHelp;
        private static String HELPSYSTEM_HELP_FRAME = "OnlineHelp";
        /**
         * Set once, by the first populateProjectDetail call, to the template's location (null when
         * there is no template). It is set to "/System" whenever the System cabinet lookup fails.
         */
        private String origFolder = "";
        /**
         * Guards origFolder so that only the first populateProjectDetail call records it.
         */
        private boolean origFolderVarSet = false;
        /**
         * Set by setApplet; each WorkThread passes it to the WTThread constructor.
         */
        Applet applet = null;
        /**
         * Baseline copy of the project, taken in setCurrentCProject and again after each
         * successful Save. The update path of saveTeamTemplate compares the edited project with it
         * to find added and removed mappings.
         */
        private Project startingProject = null;
        /**
         * Null means no template exists yet, so setUpdateMode sets createMode and a save takes the
         * create path. It is set by the template constructor or by createTeamTemplate during the
         * first save.
         */
        private TeamTemplateReference teamTemplateReference = null;
        /**
         * Set when a mapping change fails during a save, so the save reports failure.
         */
        private boolean mappingFailed = false;
        /**
         * Container reference resolved lazily by initializeContext. It scopes the duplicate-name
         * lookup, cabinet lists and folder lookups, and decides whether the location row is laid
         * out.
         */
        WTContainerRef context = null;

    /**
     * Replaces the X-wrapped placeholder texts set in the constructor with bundle strings; it runs
     * from setApplet, so labels keep their placeholders until then. A missing key throws from
     * getString, which skips the remaining labels and shows the error in a dialog.
     */
    private void localize() {
        try {
            buttonOK.setLabel(rb.getString("20"));
            buttonCancel.setLabel(rb.getString("21"));
            buttonSave.setLabel(rb.getString("22"));
            buttonHelp.setLabel(rb.getString("23"));
            buttonLocation.setLabel(rb.getString("24"));
            copyFrom.setLabel(rb.getString("42"));
            labelProjectName.setText(rb.getString("74"));
            enabled.setLabel(rb.getString("32"));
            labelLocation.setText(rb.getString("57"));
            labelDescriptionLeft.setText(rb.getString("58"));
        } catch (Exception e) {
            new ExceptionDialog(this, true, e).setVisible(true);
        }
    }
    /**
     * Builds the whole layout on one GridBag panel: row 0 name, copy and enabled; row 1 location;
     * row 2 description; row 4 separator; row 5 role panel; row 6 buttons; row 7 status bar. Event
     * listeners are attached only after every component exists.
     */
    public ProjectDefinitionFrame() {
       // The frame's single GridLayout cell holds panelProjectDetail, so that panel always fills
       // the frame.
       setLayout(new GridLayout(1, 1, 0, 0));
        setName("ProjectDefinitionFrame");
        setVisible(false);
        setSize(550, 362);
        setBackground(Color.lightGray);
        setFont(new Font("Dialog", Font.PLAIN, 11));
        // Replaces the panel created by the field initializer; all child components go into this
        // new instance.
        this.panelProjectDetail = new Panel();
        GridBagLayout layout = new GridBagLayout();
        this.panelProjectDetail.setLayout(new GridBagLayout());
        this.panelProjectDetail.setBounds(0, 0, 511, 362);
        // X-wrapped texts are placeholders that localize overwrites once setApplet runs.
        this.labelProjectName.setText("X*Project Name:X");
        this.labelProjectName.setName("labelProjectName");
        this.labelProjectName.setAlignment(Label.RIGHT);
        this.panelProjectDetail.add(this.labelProjectName, new GridBagConstraintsD(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(15, 15, 2, 3), 0, 0));
        this.labelProjectName.setBounds(15, 15, 98, 22);
        this.panelProjectDetail.add(this.textProject, new GridBagConstraintsD(1, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 15), 0, 0));
        this.textProject.setBounds(116, 8, 196, 22);
        this.textProject.setName("textProject");
        add(this.panelProjectDetail);
        this.copyFrom.setLabel("XCopy from...X");
        this.copyFrom.setName("copyFrom");
        this.panelProjectDetail.add(this.copyFrom, new GridBagConstraintsD(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(15, 0, 0, 0), 0, 0));
        this.copyFrom.setBounds(327, 15, 87, 22);
        this.enabled.setLabel("XEnabledX");
        this.enabled.setName("enabled");
        this.panelProjectDetail.add(this.enabled, new GridBagConstraintsD(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(15, 15, 0, 0), 0, 0));
        this.enabled.setBounds(440, 15, 82, 22);
                // textLocation is created whether or not the location row is shown, because
                // populateProjectDetail writes it and the save and validation paths read it in
                // both cases.
                this.textLocation = new TextField(25);
        // If context resolution fails, the error is shown and context stays null, so the location
        // row below is skipped.
        try {
        // A failure here is shown and leaves context null; the location row is then left out.
        if (context == null) initializeContext();
        } catch (WTException wte) {
        new ExceptionDialog(this, true, wte).setVisible(true);
        }
        // The location label, field and Browse button are added only for a classic container;
        // otherwise the location keeps whatever populateProjectDetail writes into the hidden
        // field.
        if (this.context != null && WTContainerHelper.isClassicContainer((WTContainer) this.context.getObject())) {
                this.labelLocation.setText("X*Location:X");
                this.labelLocation.setAlignment(Label.RIGHT);
                this.panelProjectDetail.add(this.labelLocation, new GridBagConstraintsD(   0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 15, 2, 3), 0, 0));
                this.labelLocation.setBounds(37, 41, 76, 22);
        // Reapplies textProject's cell (column 1, row 0, two columns wide, horizontal fill)
        // through the layout's setConstraints, which replaces the constraints recorded when it was
        // added.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(2, 0, 2, 15);
        ((GridBagLayout)this.panelProjectDetail.getLayout()).setConstraints(this.textProject, gbc);
                this.textLocation.setBounds(116, 41, 206, 22);
                this.textLocation.setName("textLocation");
                this.buttonLocation.setLabel("XBrowse...X");
                this.buttonLocation.setName("buttonLocation");
                this.panelProjectDetail.add(this.buttonLocation, new GridBagConstraintsD(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(   0, 0, 0, 0), 0, 0));
                this.buttonLocation.setBounds(332, 41, 76, 22);
        // These constraints are superseded by the add call below: adding with constraints records
        // them again, so weightx 1.0 and a right inset of 5 are what take effect.
        GridBagConstraints gbc1 = new GridBagConstraints();
        gbc1.gridx = 1;
        gbc1.gridy = 1;
        gbc1.gridwidth = 2;
        gbc1.anchor = GridBagConstraints.WEST;
        gbc1.fill = GridBagConstraints.HORIZONTAL;
        gbc1.insets = new Insets(2, 0, 2, 15);
        ((GridBagLayout)this.panelProjectDetail.getLayout()).setConstraints(this.textLocation, gbc1);
                this.panelProjectDetail.add(this.textLocation, new GridBagConstraintsD(1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(   2, 0, 2, 5), 0, 0));
        }
        this.labelDescriptionLeft.setText("XDescription:X");
        this.labelDescriptionLeft.setName("labelDescriptionLeft");
        this.labelDescriptionLeft.setAlignment(Label.RIGHT);
        this.panelProjectDetail.add(this.labelDescriptionLeft, new GridBagConstraintsD(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(2, 15, 2, 3), 0, 0));
        this.labelDescriptionLeft.setBounds(28, 67, 85, 22);
        // Stores a column 3, row 1 cell for buttonLocation even when the location row was skipped.
        // GridBagLayout keeps constraints per component, so they matter only if the button is in
        // the panel.
        GridBagConstraints gbc2 = new GridBagConstraints();
        gbc2.gridx = 3;
        gbc2.gridy = 1;
        gbc2.fill = GridBagConstraints.NONE;
        gbc2.insets = new Insets(0, 0, 0, 0);
        ((GridBagLayout)this.panelProjectDetail.getLayout()).setConstraints(this.buttonLocation, gbc2);
        // The description spans columns 1 to 4, reaching under the copy button and the Enabled
        // checkbox on row 0.
        this.textDescription = new TextField();
        this.textDescription.setName("textDescription");
        this.textDescription.setBounds(116, 67, 380, 22);
        this.panelCenter.setLayout(new BorderLayout(0, 0));
        GridBagConstraints gbc3 = new GridBagConstraints();
        gbc3.gridx = 1;
        gbc3.gridy = 2;
        gbc3.gridwidth = 4;
        gbc3.anchor = GridBagConstraints.WEST;
        gbc3.fill = GridBagConstraints.HORIZONTAL;
        gbc3.insets = new Insets(2, 0, 2, 15);
        ((GridBagLayout)this.panelProjectDetail.getLayout()).setConstraints(this.textDescription, gbc3);
        this.panelProjectDetail.add(this.textDescription, new GridBagConstraintsD(1, 2, 4, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 15), 0, 0));
        // Row 5 has weight 1 both ways and fills BOTH, so all spare height and width go to
        // panelCenter and the RolePanel it holds.
        GridBagConstraints gbc4 = new GridBagConstraints();
        gbc4.gridx = 0;
        gbc4.gridy = 5;
        gbc4.gridwidth = 5;
        gbc4.weightx = 1;
        gbc4.weighty = 1;
        gbc4.fill = GridBagConstraints.BOTH;
        gbc4.insets = new Insets(0, 0, 10, 0);
        ((GridBagLayout)this.panelProjectDetail.getLayout()).setConstraints(this.panelCenter, gbc4);
        this.panelProjectDetail.add(this.panelCenter, new GridBagConstraintsD(0, 5, 5, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 10, 0), 0, 0));
        this.panelCenter.setBounds(0, 97, 511, 183);
        // A veto from setBevelStyle is ignored below and leaves the line's default bevel.
        this.horizontalLine1 = new HorizontalLine();
        try {
            this.horizontalLine1.setBevelStyle(HorizontalLine.BEVEL_LOWERED);
        } catch (PropertyVetoException e) {}
        this.horizontalLine1.setBounds(10, 93, 491, 2);
        GridBagConstraints gbc5 = new GridBagConstraints();
        gbc5.gridx = 0;
        gbc5.gridy = 4;
        gbc5.gridwidth = 5;
        gbc5.weightx = 1;
        gbc5.fill = GridBagConstraints.BOTH;
        gbc5.insets = new Insets(2, 10, 2, 10);
        ((GridBagLayout)this.panelProjectDetail.getLayout()).setConstraints(this.horizontalLine1, gbc5);
        this.panelProjectDetail.add(this.horizontalLine1, new GridBagConstraintsD(0, 4, 5, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(   2, 10, 2, 10), 0, 0));
        // panelSouth is anchored east with no fill, so the button row keeps its preferred width at
        // the right edge.
        this.panelSouth = new Panel();
        // The RIGHT alignment keeps the button row against the right edge.
        this.panelSouth.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
        this.panelSouth.setBounds(104, 290, 407, 32);
        GridBagConstraints gbc6 = new GridBagConstraints();
        gbc6.gridx = 0;
        gbc6.gridy = 6;
        gbc6.gridwidth = 5;
        gbc6.anchor = GridBagConstraints.EAST;
        gbc6.fill = GridBagConstraints.NONE;
        gbc6.insets = new Insets(0, 0, 0, 0);
        ((GridBagLayout)this.panelProjectDetail.getLayout()).setConstraints(this.panelSouth, gbc6);
        this.panelProjectDetail.add(this.panelSouth, new GridBagConstraintsD(0, 6, 5, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.panelButtons = new Panel();
        // With rows fixed at 1, GridLayout ignores the column count and makes one equal-width
        // column per button, here four with a 7-pixel gap.
        this.panelButtons.setLayout(new GridLayout(1, 1, 7, 0));
        this.panelButtons.setBounds(5, 5, 397, 22);
        this.panelSouth.add(this.panelButtons);
        this.buttonOK = new Button();
        this.buttonOK.setName("buttonOK");
        this.buttonOK.setLabel("XOKX");
        this.buttonOK.setBounds(0, 0, 94, 22);
        this.panelButtons.add(this.buttonOK);
        this.buttonSave = new Button();
        this.buttonSave.setLabel("XSaveX");
        this.buttonSave.setBounds(101, 0, 94, 22);
        this.buttonSave.setName("buttonSave");
        this.panelButtons.add(this.buttonSave);
        this.buttonCancel = new Button();
        this.buttonCancel.setLabel("X      Cancel     X");
        this.buttonCancel.setBounds(202, 0, 94, 22);
        this.buttonCancel.setName("buttonCancel");
        this.panelButtons.add(this.buttonCancel);
        this.buttonHelp = new Button();
        this.buttonHelp.setLabel("XHelpX");
        this.buttonHelp.setBounds(303, 0, 94, 22);
        this.buttonHelp.setName("buttonHelp");
        this.panelButtons.add(this.buttonHelp);
        // Each padding or bevel setter that is vetoed is skipped without effect. The bar later
        // shows help tool descriptions forwarded by propertyChange.
        this.statusBar = new StatusBar();
        try {
            this.statusBar.setBevelStyle(0);
        } catch (PropertyVetoException e) {}
        try {
            this.statusBar.setIPadBottom(2);
        } catch (PropertyVetoException e) {}
        try {
            this.statusBar.setIPadSides(10);
        } catch (PropertyVetoException e) {}
        try {
            this.statusBar.setPaddingRight(5);
        } catch (PropertyVetoException e) {}
        try {
            this.statusBar.setPaddingTop(15);
        } catch (PropertyVetoException e) {}
        this.statusBar.setBounds(0, 322, 511, 40);
        GridBagConstraints gbc7 = new GridBagConstraints();
        gbc7.gridx = 0;
        gbc7.gridy = 7;
        gbc7.gridwidth = 6;
        gbc7.gridheight = 2;
        gbc7.anchor = GridBagConstraints.SOUTH;
        gbc7.fill = GridBagConstraints.HORIZONTAL;
        gbc7.insets = new Insets(0, 0, 0, 0);
        ((GridBagLayout)this.panelProjectDetail.getLayout()).setConstraints(this.statusBar, gbc7);
        this.panelProjectDetail.add(this.statusBar, new GridBagConstraintsD(0, 7, 6, 2, 0.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Placeholder title; populateProjectDetail replaces it according to updateMode and
        // createMode.
        setTitle("Untitled");
        // The RolePanel fills panelCenter; the constructors and setCurrentCProject bind it to the
        // CProject and the container.
        this.panelRolePanel = new RolePanel();
        this.panelCenter.add("Center", this.panelRolePanel);
        // Loaded through the getLocale override, so labels follow the WTContext locale; the help
        // bundle uses the default locale.
        this.rb = ResourceBundle.getBundle(RBNAME, getLocale());
        this.rbHelp = ResourceBundle.getBundle(HELPRBNAME);
        // SymAction is registered on the five buttons and on copyFrom; SymKey only on the five
        // buttons.
        addWindowListener(new SymWindow());
        SymAction symAction = new SymAction();
        this.buttonCancel.addActionListener(symAction);
        this.buttonOK.addActionListener(symAction);
        this.buttonSave.addActionListener(symAction);
        this.buttonHelp.addActionListener(symAction);
        this.buttonLocation.addActionListener(symAction);
        SymKey symKey = new SymKey();
        this.buttonOK.addKeyListener(symKey);
        this.buttonSave.addKeyListener(symKey);
        this.buttonCancel.addKeyListener(symKey);
        this.buttonHelp.addKeyListener(symKey);
        this.buttonLocation.addKeyListener(symKey);
        this.copyFrom.addActionListener(symAction);
    }
        /**
         * No template reference is set, so the frame starts in create mode. setCurrentCProject
         * runs setUpdateMode and populateProjectDetail before the role panel gets its context
         * here. The context comes from initializeContext, which does nothing if the no-argument
         * constructor already resolved it.
         */
        public ProjectDefinitionFrame(CProject pCProject) {
                this();
                setCurrentCProject(pCProject);
                this.panelRolePanel.setCRoleHolder(pCProject);
        try {
               initializeContext();
                } catch (WTException wte) {
         new ExceptionDialog(this, true, wte).setVisible(true);
                }
                this.panelRolePanel.setContext(this.context);
        }
        /**
         * The role panel's context comes from the template's own container rather than from
         * initializeContext. teamTemplateReference is assigned after setCurrentCProject, so the
         * populate run inside it still used create mode. A later setUpdateMode call recomputes
         * createMode and refills the fields from the template.
         */
        public ProjectDefinitionFrame(CProject pCProject, TeamTemplateReference teamTemplateRef) {
                this();
                setCurrentCProject(pCProject);
                this.panelRolePanel.setCRoleHolder(pCProject);
                this.panelRolePanel.setContext(((TeamTemplate)teamTemplateRef.getObject()).getContainerReference());
                this.teamTemplateReference = teamTemplateRef;
        }
        public synchronized void show() {
                // Every show call moves the frame back to 50,50. That includes the show calls in
                // saveTeamTemplate and throwException that raise the frame after an error dialog.
                setLocation(50, 50);
                super.show();
        }
        /**
         * The size is read before super.addNotify because frame insets are known only once the
         * peer exists. On the first call, the frame grows by its insets so the content keeps its
         * 550 by 362 area, and each child is shifted by the top-left insets.
         */
        public void addNotify() {
                Dimension size = getSize();
                super.addNotify();
                if (this.fComponentsAdjusted)
                        return;
                setSize(getInsets().left + getInsets().right + size.width,
                                getInsets().top + getInsets().bottom + size.height);
                Component[] components = getComponents();
                for (int i = 0; i < components.length; i++) {
                        Point point = components[i].getLocation();
                        point.translate(getInsets().left, getInsets().top);
                        components[i].setLocation(point);
                }
                // Setting the flag stops later addNotify calls from growing the frame again or
                // building duplicate help contexts.
                this.fComponentsAdjusted = true;
                initializeHelp();
        }
        boolean fComponentsAdjusted = false;
    Panel panelProjectDetail = new Panel();
    Label labelProjectName = new Label();
    TextField textProject = new TextField(25);
    Button copyFrom = new Button();
    Checkbox enabled = new Checkbox();
    Label labelLocation = new Label();
    Button buttonLocation = new Button();
    TextField textLocation = new TextField(25);
    Label labelDescriptionLeft = new Label();
    TextField textDescription = new TextField();
    Panel panelCenter = new Panel();
    HorizontalLine horizontalLine1 = new HorizontalLine();
    Panel panelSouth = new Panel();
    Panel panelButtons = new Panel();
    Button buttonOK = new Button();
    Button buttonSave = new Button();
    Button buttonCancel = new Button();
    Button buttonHelp = new Button();
    StatusBar statusBar = new StatusBar();

        /**
         * Runs one handler per thread, chosen by the action code. Any Throwable, including runtime
         * errors from the handlers, is shown in an ExceptionDialog instead of ending silently.
         */
        class WorkThread extends WTThread {
                public WorkThread(int DO_THIS) {
                        super(ProjectDefinitionFrame.this.getApplet());
                        action = DO_THIS;
                }
                public void run() {
                        try {
                                switch (action) {
                                case SAVE_CPROJECT:
                                        saveCProject();
                                        break;
                                case OK_CPROJECT:
                                        // okCProject returns true when the save succeeded or the
                                        // frame is view-only, and only then is the frame closed.
                                        if (okCProject())
                                                cancelCProject();
                                        break;
                                case CANCEL_CPROJECT:
                                        cancelCProject();
                                        break;
                                case LAUNCH_HELP:
                                        launchHelp();
                                        break;
                                case BROWSE_FOLDER:
                                        browseFolder();
                                        break;
                                case COPY_FROM:
                        copyFrom();
                                default:
                                }
                        } catch (Throwable throwable) {
                          new ExceptionDialog(ProjectDefinitionFrame.this, true, throwable).setVisible(true);
                        }
                }
                int action;
        }
    /**
     * updateMode false makes the frame view-only. createMode stays true while
     * teamTemplateReference is null and is recomputed in setUpdateMode.
     */
    protected boolean updateMode = true;
    protected boolean createMode = true;
    /**
     * The editing model whose Project object is read and changed by obtainProperties, the save
     * paths and copyFrom.
     */
    RolePanel panelRolePanel;
        CProject currentCProject;
        /**
         * Runs the Save button's work. After a successful save it takes a new baseline and calls
         * setUpdateMode(true); the template reference now exists, so this switches the title and
         * controls to edit mode.
         */
        private void saveCProject() {
                setEnabled(false);
                try {
                        if (obtainProperties())
                      if (saveTeamTemplate()) {
                                // A new baseline is needed so the next save adds or removes only
                                // mappings changed after this one; the old baseline would make it
                                // repeat this save's additions.
                                startingProject = (Project)((Project)currentCProject.getProjectObject()).duplicate();
                                setUpdateMode(true);
                      }
                } catch (WTException wtexception) {
                        new ExceptionDialog(this, true, wtexception).setVisible(true);
                } catch (PropertyVetoException propertyvetoexception) {
                        new ExceptionDialog(this, true, propertyvetoexception).setVisible(true);
                } finally {
                        // Save was disabled by buttonSave_Action. It comes back on only in update
                        // mode, whether the save succeeded or failed.
                        setEnabled(true);
                        buttonSave.setEnabled(updateMode);
                        setCursor(Cursor.getDefaultCursor());
                }
        }
        /**
         * Returns false when the name is a duplicate, the container cannot be set, CREATE access
         * is denied, an update is vetoed or a mapping change fails; each case has already shown
         * its own dialog. The Transaction created
         * below is never begun or committed.
         */
        private boolean saveTeamTemplate() throws WTException  {

      // Context is needed for the name lookup, the container of the new template and the folder
      // assignment.
      if (context == null) initializeContext();

      // Cleared so that a mapping failure from an earlier save does not fail this one.
      mappingFailed = false;
      Project project = (Project) currentCProject.getProjectObject();
      TeamTemplate teamtemplate = null;
      // This enumeration is read only once, by whichever branch runs below.
      Enumeration rolesEnumer = project.getRoles();
      Enumeration principalsEnumer = null;
      Enumeration actorRolesEnumer = null;
      Transaction transaction = new Transaction();
      project.getRoles();

      // Create path: taken when no template reference exists yet.
      if (teamTemplateReference == null) {
        // A template with the same name only blocks the save when templateInContext shows it lives
        // in this same container.
        teamtemplate = TeamHelper.service.getTeamTemplate(context, currentCProject.getName());
        if(teamtemplate != null && templateInContext(teamtemplate)) {
          // the name is already in use
          ResourceBundle rb1 = ResourceBundle.getBundle("wt.fc.fcResource");
            Object[] objParams = new Object[1];
            objParams[0] = currentCProject.getName();
            WTException wte = new WTException("wt.fc.fcResource", fcResource.ALREADY_EXISTS, objParams);
            new ExceptionDialog(this, true, wte).setVisible(true);

      show();
      return false;
      }
      else {
            // This unsaved template only serves the CREATE access check: it gets the container and
            // the typed location so the check applies where the template would go. The real
            // template comes from createTeamTemplate.
            teamtemplate = TeamTemplate.newTeamTemplate();
            try {
              teamtemplate.setContainerReference(context);
            }
            catch (WTPropertyVetoException wtpe) {
          new ExceptionDialog(this, true, wtpe).setVisible(true);

        show();
        return false;
          }
    FolderHelper.assignLocation(teamtemplate, this.textLocation.getText(), context);
    AccessPermission perm = AccessPermission.CREATE;
    if(!AccessControlHelper.manager.hasAccess(teamtemplate,perm)) {
      ResourceBundle rb1 = ResourceBundle.getBundle("wt.access.accessResource");
      Object[] objParams = new Object[0];
      WTException wte = new WTException("wt.clients.project.ProjectRB", "66", objParams);
      // An access event is emitted with the same message as the dialog before the dialog is shown.
      AccessControlHelper.manager.emitAccessEvent("NOT_AUTHORIZED", teamtemplate, AccessPermission.CREATE, new WTMessage("wt.clients.project.ProjectRB", "66", objParams));
            new ExceptionDialog(this, true, wte).setVisible(true);
      show();
      return false;
          }
    else {
      // The returned reference replaces null, so every later save of this frame takes the update
      // path.
      teamTemplateReference = TeamHelper.service.createTeamTemplate(context, currentCProject.getName(), this.textLocation.getText(), currentCProject.getDescription(), null, currentCProject.isEnabled());
            }
        }

        // Every role of the project gets all its principal and actor-role mappings added to the
        // new template.
        teamtemplate = (TeamTemplate)teamTemplateReference.getObject();
        for (; rolesEnumer.hasMoreElements();) {
          Role role = (Role) rolesEnumer.nextElement();
          principalsEnumer = project.getPrincipals(role);
          actorRolesEnumer = project.getActorRoleTarget(role);
          // Tested before addMappingsToTeamTemplate consumes the enumerations; after that both
          // would look empty.
          boolean unmapped = !principalsEnumer.hasMoreElements() && !actorRolesEnumer.hasMoreElements();
          // Example: a role with principals P1 and P2 and no actor roles gets two principal
          // mappings. A role with neither gets only the null principal below, which keeps it in
          // the template.
          addMappingsToTeamTemplate(role, principalsEnumer, actorRolesEnumer);
          // Make sure there is at least one ROLE mapping to each main role
          if (unmapped)
            teamtemplate.addPrincipal(role, null);
        }
        // Dispatch refresh event on TeamTemplate
        RefreshService.getRefreshService().dispatchRefresh((TeamTemplate)teamTemplateReference.getObject(),0, (TeamTemplate)teamTemplateReference.getObject());

      // Separate refresh events are sent for the template object and for its reference.
      RefreshService.getRefreshService().dispatchRefresh(teamTemplateReference,0 , teamTemplateReference);
      }

      else {
        // updating a TeamTemplate
        teamtemplate = (TeamTemplate)teamTemplateReference.getObject();
        try {
      // Refreshes from the database so the comparisons below use the persisted name, location,
      // description and enabled state.
      teamtemplate = (TeamTemplate) PersistenceHelper.manager.refresh(teamtemplate);

      boolean modifiedTemplate = false; // Boolean to keep track of whether to
                      //call PersistenceHelper.save() at
                      // the end of this try block
      if (!teamtemplate.getName().equals(project.getName())) {
        // The refresh with type 2 is sent on the template as it was before the rename;
        // changeIdentity then returns the renamed template.
        RefreshService.getRefreshService().dispatchRefresh((TeamTemplate)teamtemplate,2, (TeamTemplate)teamtemplate);
        TeamTemplateIdentity tti = TeamTemplateIdentity.newTeamTemplateIdentity(project.getName());
        teamtemplate = (TeamTemplate) IdentityHelper.service.changeIdentity(teamtemplate, tti);
      }

      // A location change goes through setTeamTemplateLocation, and its returned template replaces
      // the local one.
      if (!teamtemplate.getLocation().equals(this.textLocation.getText()))
        teamtemplate = (TeamTemplate) teamtemplate.setTeamTemplateLocation(this.textLocation.getText());

      if (teamtemplate.getDescription() != project.getDescription()) {
        teamtemplate.setDescription(project.getDescription());
        modifiedTemplate = true;
      }

      // Description and enabled changes only set the flag, so both are written by one save call
      // below.
      if (teamtemplate.isEnabled() != project.isEnabled()) {
        teamtemplate.setEnabled(project.isEnabled());
        modifiedTemplate = true;
      }
            
      if (modifiedTemplate) 
        teamtemplate = (TeamTemplate) PersistenceHelper.manager.save(teamtemplate);

      // This list is meant to hold baseline roles that no longer exist, to be deleted at the end.
      // It starts with every role of the baseline project.
      Vector modifiedRoles = new Vector();
      // Example: baseline roles A and B, current roles B and C. B is removed from the list in the
      // loop, C is not in it, so only A remains and is deleted afterwards.
      Enumeration startingRolesEnumer = startingProject.getRoles();
      while (startingRolesEnumer.hasMoreElements())
        modifiedRoles.addElement(startingRolesEnumer.nextElement());
      // For each current role, the principal and actor-role lists are compared with the baseline.
      // Mappings only in the current project are added and those only in the baseline are removed.
      for (; rolesEnumer.hasMoreElements();) {
        boolean modifiedRole    = false;
        Vector modifiedPrincipals = new Vector();
        Vector modifiedActorRoles = new Vector();
        Role role    = (Role) rolesEnumer.nextElement();
        if (modifiedRoles.contains(role)) {
          modifiedRoles.removeElement(role);
          modifiedRole = true;
        }
        // deletedPrincipals starts with every baseline principal for the role, and each one still
        // present is taken out. Example: baseline P1 and P2, current P2 and P3, so P1 is removed
        // and P3 is added.
        principalsEnumer = startingProject.getPrincipals(role);
        Vector deletedPrincipals = new Vector();
        for (; principalsEnumer.hasMoreElements();) {
          WTPrincipalReference wtprincipalreference = (WTPrincipalReference) principalsEnumer.nextElement();
          deletedPrincipals.addElement((WTPrincipal) wtprincipalreference.getObject());
        }
        // Removed entries are principal objects while added entries stay references, matching what
        // removeMappingsToTeamTemplate and addMappingsToTeamTemplate read.
        principalsEnumer = project.getPrincipals(role);
        for(;principalsEnumer.hasMoreElements();) {
          WTPrincipalReference wtprincipalreference = (WTPrincipalReference) principalsEnumer.nextElement();
          if (deletedPrincipals.contains((WTPrincipal) wtprincipalreference.getObject())) {
            deletedPrincipals.removeElement((WTPrincipal) wtprincipalreference.getObject());
          } else {
            modifiedPrincipals.addElement(wtprincipalreference);
            modifiedRole = true;
          }
        }
        // Actor roles use the same baseline-minus-current comparison as principals, comparing
        // ActorRole values directly.
        actorRolesEnumer = startingProject.getActorRoleTarget(role);
        Vector deletedActorRoles = new Vector();
        for (; actorRolesEnumer.hasMoreElements();) {
          ActorRole actorrole = (ActorRole) actorRolesEnumer.nextElement();
          deletedActorRoles.addElement(actorrole);
        }
        actorRolesEnumer = project.getActorRoleTarget(role);
        for(;actorRolesEnumer.hasMoreElements();) {
          ActorRole actorrole = (ActorRole) actorRolesEnumer.nextElement();
          if(deletedActorRoles.contains(actorrole)) {
            deletedActorRoles.removeElement(actorrole);
          } else {
            modifiedActorRoles.addElement(actorrole);
            modifiedRole  = true;
          }
        }
        // Additions run before removals. Example: replacing P1 with P2 adds P2 first, so the role
        // still has a mapping when P1 is deleted.
        addMappingsToTeamTemplate(role, modifiedPrincipals.elements(), modifiedActorRoles.elements());
        removeMappingsToTeamTemplate(role, deletedPrincipals.elements(), deletedActorRoles.elements());
      }

            // Roles left in modifiedRoles exist in the baseline but not in the edited project, so
            // they are deleted from the template.
            for (Enumeration disabledRoles=modifiedRoles.elements(); disabledRoles.hasMoreElements();) {
                TeamHelper.service.deleteRole((Role) disabledRoles.nextElement(), (TeamTemplate) teamTemplateReference.getObject());
            }

      // The reference is rebuilt from the template after any rename, move or save, so later calls
      // read the updated object.
      teamTemplateReference = TeamTemplateReference.newTeamTemplateReference(teamtemplate);
      RefreshService.getRefreshService().dispatchRefresh(teamtemplate, 1, teamtemplate);

          } catch(WTPropertyVetoException wtpve) {
            // A veto during the update is shown, and the method returns false.
            new ExceptionDialog(this, true, wtpve).setVisible(true);
            return false;
          }
        }
    // Reports false when any mapping add or remove failed. The duplicate-name, container, access
    // and veto cases have already returned false.
    return !mappingFailed;
  }
  /**
   * Adds each principal and actor role as a mapping for the role. A WTException stops the
   * remaining adds, is shown in a dialog and makes the save report failure.
   */
  private void addMappingsToTeamTemplate(Role role, Enumeration principalsEnumer, Enumeration actorRolesEnumer) {

    // The template is read from the current reference on every call, so it reflects whatever the
    // save path last assigned.
    TeamTemplate teamtemplate = (TeamTemplate) teamTemplateReference.getObject();
    WTPrincipalReference wtprincipalreference;
    try {
      while (principalsEnumer.hasMoreElements()) {
        wtprincipalreference = (WTPrincipalReference) principalsEnumer.nextElement();
        TeamHelper.service.addRolePrincipalMap(role, (WTPrincipal) wtprincipalreference.getObject(), teamtemplate);
      }
      // Actor roles are added only after every principal succeeded; an exception while adding
      // principals skips them.
      while (actorRolesEnumer.hasMoreElements())
        TeamHelper.service.addRoleActorRoleMap(role, (ActorRole) actorRolesEnumer.nextElement(), teamtemplate);

    }
    catch(WTException wte) {
      mappingFailed = true;
      new ExceptionDialog(this, true, wte).setVisible(true);
    }
  }
  /**
   * Deletes each listed principal and actor-role mapping for the role. The principal enumeration
   * must yield WTPrincipal objects, not references. Failures are handled as in
   * addMappingsToTeamTemplate.
   */
  private void removeMappingsToTeamTemplate(Role role, Enumeration principalsEnumer, Enumeration actorRolesEnumer) {

    TeamTemplate teamtemplate = (TeamTemplate) teamTemplateReference.getObject();
    try {
      while (principalsEnumer.hasMoreElements())
        TeamHelper.service.deleteRolePrincipalMap(role, (WTPrincipal) principalsEnumer.nextElement(), teamtemplate);
      while (actorRolesEnumer.hasMoreElements())
        TeamHelper.service.deleteRoleActorRoleMap(role, (ActorRole) actorRolesEnumer.nextElement(), teamtemplate);
            // If the deletions left the role absent from the template's roles, a null principal
            // mapping is added so the role stays.
            if (!teamtemplate.getRoles().contains(role)) // add null direct mapping
            teamtemplate.addPrincipal(role, null);

    }
    catch(WTException wte) {
      mappingFailed = true;
      new ExceptionDialog(this, true, wte).setVisible(true);
    }
  }
        /**
         * Handles OK and the Yes answer of the close prompt. View-only frames are disposed and
         * return true. Otherwise the fields are validated and saved, and true is returned only
         * when saveTeamTemplate succeeded; exceptions are shown and give false.
         */
        private boolean okCProject(){
                setEnabled(false);
                try {
                        if (updateMode == false) {
                                cancelCProject();
                                return true;
                        }
                        if (obtainProperties())
                                return saveTeamTemplate();
                        return false;
                } catch (WTException wtexception) {
                        new ExceptionDialog(this, true, wtexception).setVisible(true);
                } catch (PropertyVetoException propertyvetoexception) {
                        new ExceptionDialog(this, true, propertyvetoexception).setVisible(true);
                } finally {
                        setEnabled(true);
                        setCursor(Cursor.getDefaultCursor());
                }
                return false;
        }
        /**
         * Lets the user pick a folder from cabinets with MODIFY access and writes its path into
         * the location field, marking the project modified. The frame and the Browse button,
         * disabled before this runs, are re-enabled on both the normal and the WTException path.
         */
        protected void browseFolder()  throws WTException {

                setEnabled(false);

                WTFolderBrowserDialog folderBrowserDialog = new WTFolderBrowserDialog(this, true);

                         try {

                                // The browser opens at the currently typed folder only when the
                                // field holds non-blank text.
                                if (textLocation != null && textLocation.getText().trim().length() > 0) {
                                                folderBrowserDialog.setStartingFolder(FolderTaskLogic.getFolder(textLocation.getText()));
                                        }

                                folderBrowserDialog.setInitializeCabinets(false);
                                
                // setInitializeCabinets(false) above means the dialog uses this explicit list,
                // limited to cabinets the user may modify in this context.
                folderBrowserDialog.setCabinets(findCabinets(AccessPermission.MODIFY));

                folderBrowserDialog.addAllowedClass(Folder.class);

                                folderBrowserDialog.show();

                                // A null entry means nothing was chosen, and the location and
                                // modified flag stay unchanged.
                                Folder pfolder = (Folder) folderBrowserDialog.getFolderEntry();
                if (pfolder != null) {
                  this.textLocation.setText(pfolder.getFolderPath());
                  currentCProject.setModified(true);
                }

                                setEnabled(true);
                buttonLocation.setEnabled(true);
                                setCursor(Cursor.getDefaultCursor());
                                toFront();

                         } catch (WTException e) {
                                 new ExceptionDialog(this, true, e).setVisible(true);
                         setEnabled(true);
                   buttonLocation.setEnabled(true);
                         setCursor(Cursor.getDefaultCursor());
                         toFront();
                         }

    }

    /**
     * Lets the user pick a team template from cabinets with READ access. It builds a new Project
     * with each of that template's roles, principals and actor roles, makes it the current
     * CProject, and fills the name, location and description from the template. Choosing nothing
     * only restores the cursor.
     */
    protected void copyFrom()  throws WTException {
         setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                WTFolderBrowserDialog folderBrowserDialog = new WTFolderBrowserDialog(this, true);
                folderBrowserDialog.setCabinets(findCabinets(AccessPermission.READ));
                folderBrowserDialog.addAllowedClass(TeamTemplate.class);
                folderBrowserDialog.show();
                TeamTemplate teamtemplate = (TeamTemplate) folderBrowserDialog.getFolderEntry();
                if (teamtemplate == null)
                  setCursor(Cursor.getDefaultCursor());
                else {
                  Project project = Project.newProject();
                  CProject cproject = new CProject();
          if (teamtemplate != null) {
                    if (project != null) {
                      cproject = new CProject(project);
                      // The name becomes a localized prefix from the team bundle followed by the
                      // source template's name, so it differs from the source's name.
                      textProject.setText(WTMessage.getLocalizedMessage("wt.team.teamResource", "21", null) + " " +  teamtemplate.getName());
                      textLocation.setText(teamtemplate.getLocation());
                      textDescription.setText(teamtemplate.getDescription());
                      enabled.setEnabled(teamtemplate.isEnabled());
                    }
          Enumeration rolesEnum = ((teamtemplate.getRoles()).elements());
          for (; rolesEnum.hasMoreElements() ;) {
              // Each role first gets a null principal, so roles without any principal or actor
              // mapping still carry over. A null entry from the template is copied as another null
              // principal.
              Role role=(Role) rolesEnum.nextElement();
              // Add role
              project.addPrincipal(role, null);
              Enumeration en = teamtemplate.getPrincipalTarget(role);
              for(;en.hasMoreElements();) {
                  WTPrincipalReference wtprincipalreference = (WTPrincipalReference) en.nextElement();
                  if(wtprincipalreference != null)
                    project.addPrincipal(role, (WTPrincipal) wtprincipalreference.getObject());
                  else
                    project.addPrincipal(role, null);
              }
                        en = teamtemplate.getActorRoleTarget(role);
              for(;en.hasMoreElements();) {
                  ActorRole actorRole = (ActorRole) en.nextElement();
                  project.addActorRole(role, actorRole);
              }
                  }
          }
                  // setCurrentCProject takes a new baseline from this project and repopulates.
                  // With no template reference, populateProjectDetail resets the location to the
                  // System cabinet path, which the next line overrides.
                  setCurrentCProject(cproject);
                  textLocation.setText(teamtemplate.getLocation());
                  panelRolePanel.setCRoleHolder(currentCProject);
          }
          setCursor(Cursor.getDefaultCursor());
        }

        /**
         * Finds the Cabinets which the user has the specified access to,
         * sorted by identity, for populating the folder browser dialog.
         */
        private Cabinet[] findCabinets (AccessPermission accessPermission) throws WTException {
          if (this.context == null)
            initializeContext();
          // When the query returns null, the result is a one-element array whose only entry is
          // null.
          Cabinet cabinets[] = new Cabinet[1];
          SortedEnumeration sortedenumeration = null;

          QueryResult queryresult = FolderHelper.service.findCabinets(accessPermission, true, this.context);
          if (queryresult != null) {
            sortedenumeration = new SortedEnumeration(queryresult.getEnumeration(), new IdentityCollationKeyFactory());
          }

          // The array is sized from the sorted enumeration and filled in its collation order of
          // cabinet identities.
          if (sortedenumeration != null) {
            int i = 0;
            cabinets = new Cabinet[sortedenumeration.size()];
            while (sortedenumeration.hasMoreElements())
              cabinets[i++] = (Cabinet) sortedenumeration.nextElement();
          }
          return cabinets;
        }

        /**
         * Validates name, then location, then description. The first failure shows a dialog and
         * returns false with nothing copied into the CProject. Location is never copied here; the
         * save path reads textLocation directly.
         */
        boolean obtainProperties() throws WTException, PropertyVetoException {
                String name = this.textProject.getText();
          if(!nameValidate(name))
            return false;
          if(! locationValidate(this.textLocation.getText()))
            return false;
          if(! descriptionValidate(this.textDescription.getText()))
            return false;
          // The identity is changed only when the typed name differs, so an unchanged name causes
          // no identity update.
          if(!name.equals(currentCProject.getName()))
                currentCProject.setCProjectIdentity(name);
                // Enabled state and description are copied on every successful validation, changed
                // or not.
                currentCProject.setEnabled(this.enabled.getState());
                currentCProject.setDescription(this.textDescription.getText());
                return true;
        }
        /**
         * The frame is disabled before dispose so no further input reaches it.
         */
        private void cancelCProject() {
                setEnabled(false);
                dispose();
        }
        /**
         * Opens the fixed help topic; the Help button is disabled until showHelp returns.
         */
        private void launchHelp() {
                buttonHelp.setEnabled(false);
                helpSystem.showHelp("ProjectAdminHelp");
                buttonHelp.setEnabled(true);
                setCursor(Cursor.getDefaultCursor());
        }
        /**
         * createMode follows from whether a template reference exists. The copy button is enabled
         * only when creating in update mode. The other editable controls and Save follow
         * updateMode, and the fields and title are then refilled.
         */
        public void setUpdateMode(boolean updateMode) {
                this.updateMode = updateMode;
        if (teamTemplateReference == null)
          createMode = true;
        else
          createMode = false;
    this.textLocation.setEditable(this.updateMode);
    if(createMode)
      this.copyFrom.setEnabled(this.updateMode);
    else
      this.copyFrom.setEnabled(false);
                this.enabled.setEnabled(this.updateMode);
                this.textDescription.setEditable(this.updateMode);
                this.buttonSave.setEnabled(this.updateMode);
        this.buttonLocation.setEnabled(this.updateMode);
        this.panelRolePanel.setUpdateMode(this.updateMode);
        populateProjectDetail();
        }
        /**
         * Chooses the title by mode: key 35 for creating, 34 for editing, 33 for view-only. With a
         * template, name, enabled state and description come from the CProject and location from
         * the refreshed template. Without one, Enabled is checked and location is the System
         * cabinet's path.
         */
        public void populateProjectDetail() {
          String name = "";
          try {
        name = currentCProject.getName();
          } catch (WTException wte) {
        new ExceptionDialog(this, true, wte).setVisible(true);
          }
    if (updateMode) {
      if (createMode)
        setTitle(rb.getString("35"));
      else
        setTitle(rb.getString("34"));
    }
    else
      setTitle(rb.getString("33"));
    try {
      String tmpLocation = null;
      // The template is refreshed from the database so the shown location is its current persisted
      // value.
      if (this.teamTemplateReference != null) {
        TeamTemplate teamtemplate = (TeamTemplate) this.teamTemplateReference.getObject();
        teamtemplate = (TeamTemplate) PersistenceHelper.manager.refresh(teamtemplate);
        if(teamtemplate != null) {
          this.textProject.setText(currentCProject.getName());
          this.enabled.setState(currentCProject.isEnabled());
          this.textDescription.setText(currentCProject.getDescription());
          tmpLocation = teamtemplate.getLocation();
        }
      }
      else
        this.enabled.setState(true);
      // If the System cabinet lookup fails, the location field keeps its previous text.
      try {
            if (tmpLocation == null)
                      this.textLocation.setText((FolderHelper.service.getCabinet("System", this.context)).getFolderPath());
            else
                      this.textLocation.setText(tmpLocation);
      } catch(WTException wtexception1) {
        origFolder = "/System";
      }
      // Only the first call records origFolder; later calls keep that first value.
      if(!origFolderVarSet) {
                origFolder = tmpLocation;
                origFolderVarSet = true;
      }

    }
    catch(WTException wte) {
      // helpSystem is null until setApplet runs, for example while a constructor calls
      // setCurrentCProject. Errors at that stage go to the stack trace instead of a dialog.
      if (helpSystem != null)
        new ExceptionDialog(ProjectDefinitionFrame.this, true, wte).setVisible(true);
      else
        wte.printStackTrace();
    }
    }
        /**
         * Binds the project to the role panel, takes the baseline duplicate used by the update
         * save path, then reruns setUpdateMode with the current mode to refresh controls. If
         * duplication fails, startingProject keeps its earlier value.
         */
        public void setCurrentCProject(CProject cproject) {
                currentCProject = cproject;
                panelRolePanel.setCRoleHolder(currentCProject);
        try {
            startingProject = (Project) ((Project) currentCProject.getProjectObject()).duplicate();
        } catch(WTException wteexception) {
            wteexception.printStackTrace();
        }
                setUpdateMode(updateMode);
        }
        public void setApplet(Applet applet) {
                this.applet = applet;
                panelRolePanel.setApplet(applet);
                try {
              // The help system is built from the applet's context and code base, so the applet
              // must be non-null. A veto is shown in a dialog, and the labels are localized
              // afterwards either way.
              helpSystem = new NFHelpSystem("ProjectAdmin", applet.getAppletContext(), applet.getCodeBase(), HELPSYSTEM_HELP_FRAME, rbHelp);
                } catch (PropertyVetoException e) {
                        new ExceptionDialog(this, true, e).setVisible(true);
                }
                localize();
        }
        public Applet getApplet() {
                return applet;
        }
        /**
         * Creates the help contexts on the detail panel and registers this frame for their
         * property changes, so tool descriptions reach the status bar. Each of this frame's
         * controls is registered under a key equal to its component name.
         */
        void initializeHelp() {
          try {
            this.helpContextMain = new NFHelpContext(this.panelProjectDetail, this.helpSystem, "main");
            this.helpContextRole = new NFHelpContext(this.panelProjectDetail, this.helpSystem, "role");
            this.panelRolePanel.setHelpContext(this.helpContextRole);
            this.helpContextMain.addPropertyChangeListener(this);
            this.helpContextRole.addPropertyChangeListener(this);
            this.helpContextMain.addComponentHelp(this.buttonOK, "buttonOK");
            this.helpContextMain.addComponentHelp(this.buttonCancel, "buttonCancel");
            this.helpContextMain.addComponentHelp(this.buttonSave, "buttonSave");
            this.helpContextMain.addComponentHelp(this.buttonHelp, "buttonHelp");
            this.helpContextMain.addComponentHelp(this.buttonLocation, "buttonLocation");
            this.helpContextMain.addComponentHelp(this.textDescription, "textDescription");
            this.helpContextMain.addComponentHelp(this.textLocation, "textLocation");
            this.helpContextMain.addComponentHelp(this.textProject, "textProject");
            this.helpContextMain.addComponentHelp(this.enabled, "enabled");
            this.helpContextMain.addComponentHelp(this.copyFrom, "copyFrom");
          }
          catch (PropertyVetoException e) {
            new ExceptionDialog(this, true, e).setVisible(true);
          }
        }
        /**
         * Only the tool-description property is shown; the new value is cast to String, and a
         * failing cast or status update is shown in a dialog.
         */
        public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equals("HelpContext.toolDescription"))
                try {
                  this.statusBar.setStatusText((String)evt.getNewValue());
                } catch(Exception e) {
                        new ExceptionDialog(this, true, e).setVisible(true);
                }
        }
        /**
         * On close, asks Yes, No or Cancel. Yes saves through okCProject and closes only if that
         * returns true; No closes without saving; Cancel or dismissing the prompt keeps the frame
         * open.
         */
        class SymWindow extends WindowAdapter {
                public void windowClosing(WindowEvent windowevent) {
                        Object obj = windowevent.getSource();
                        if (obj == ProjectDefinitionFrame.this)
                                ProjectDefinitionFrame.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                // The prompt message takes the name currently typed in the field, not the saved
                // name.
                rb = ResourceBundle.getBundle(RBNAME, getLocale());
                String title = rb.getString("68");
                Object[] objParams = {textProject.getText()};
                String message = WTMessage.getLocalizedMessage(RBNAME, "67", objParams);
                // UIManager.put changes the option-pane button texts in the shared UI defaults, so
                // later JOptionPane dialogs also use these labels.
                UIManager.put("OptionPane.yesButtonText", rb.getString("80"));
                UIManager.put("OptionPane.noButtonText", rb.getString("81"));
                UIManager.put("OptionPane.cancelButtonText", rb.getString("21"));
                int answer = JOptionPane.showConfirmDialog(getParent(), message, title, JOptionPane.YES_NO_CANCEL_OPTION);
                // Unlike the OK button, this path runs okCProject on the event thread, not in a
                // WorkThread.
                if(answer == JOptionPane.YES_OPTION) {
                  if(okCProject())
                    Frame1_WindowClosing(windowevent);
                }
                else if (answer == JOptionPane.NO_OPTION)
                    Frame1_WindowClosing(windowevent);
                }
        }
        /**
         * Disposal goes through a WorkThread with the cancel action, the same route as the Cancel
         * button.
         */
        void Frame1_WindowClosing(WindowEvent windowevent) {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                (new WorkThread(CANCEL_CPROJECT)).start();
        }
        /**
         * Routes each click by comparing the event source with the frame's own components.
         */
        class SymAction implements ActionListener {
                public void actionPerformed(ActionEvent actionevent) {
                        Object obj = actionevent.getSource();
                        if (obj == buttonCancel)
                                buttonCancel_Action(actionevent);
                        else if (obj == buttonOK)
                                buttonOK_Action(actionevent);
                        else if (obj == buttonSave)
                                buttonSave_Action(actionevent);
                        else if (obj == buttonHelp)
                                buttonHelp_ActionPerformed(actionevent);
                        else if (obj == buttonLocation)
                                buttonLocation_Action(actionevent);
                        else if (obj == copyFrom)
                            copyFrom_Action(actionevent);
                }
        }
        /**
         * Each button handler sets the wait cursor and starts one WorkThread. The handler it runs
         * restores the cursor or disposes the frame.
         */
        void buttonCancel_Action(ActionEvent actionevent) {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                (new WorkThread(CANCEL_CPROJECT)).start();
        }
        void buttonOK_Action(ActionEvent actionevent) {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                (new WorkThread(OK_CPROJECT)).start();
        }
        /**
         * The enabled check and the immediate disable stop a second click or Enter from starting
         * another save before the first finishes; saveCProject re-enables the button.
         */
        void buttonSave_Action(ActionEvent actionevent) {
                if (!buttonSave.isEnabled())
                        return;
                buttonSave.setEnabled(false);
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                (new WorkThread(SAVE_CPROJECT)).start();
        }
        void buttonHelp_ActionPerformed(ActionEvent actionevent) {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                (new WorkThread(LAUNCH_HELP)).start();
        }
    /**
     * The Browse button stays disabled until browseFolder re-enables it.
     */
    void buttonLocation_Action(ActionEvent actionevent) {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                buttonLocation.setEnabled(false);
                (new WorkThread(BROWSE_FOLDER)).start();
    }
        /**
         * Enter on a focused button triggers the same handler as a click; other keys are ignored.
         */
        class SymKey extends KeyAdapter {
                public void keyPressed(KeyEvent keyevent) {
                        Object obj = keyevent.getSource();
                        if (obj == buttonOK)
                                buttonOK_KeyPress(keyevent);
                        else if (obj == buttonSave)
                                buttonSave_KeyPress(keyevent);
                        else if (obj == buttonHelp)
                                buttonHelp_KeyPress(keyevent);
                        else if (obj == buttonCancel)
                                buttonCancel_KeyPress(keyevent);
                        else if (obj == buttonLocation)
                                buttonLocation_KeyPress(keyevent);
                }
        }
        /**
         * The handlers never read their event argument, so passing null is accepted.
         */
        void buttonOK_KeyPress(KeyEvent keyevent) {
                if (keyevent.getKeyCode() == KeyEvent.VK_ENTER)
                        buttonOK_Action(null);
        }
        void buttonSave_KeyPress(KeyEvent keyevent) {
                if (keyevent.getKeyCode() == KeyEvent.VK_ENTER)
                        buttonSave_Action(null);
        }
        void buttonCancel_KeyPress(KeyEvent keyevent) {
                if (keyevent.getKeyCode() == KeyEvent.VK_ENTER)
                        buttonCancel_Action(null);
        }
        void buttonHelp_KeyPress(KeyEvent keyevent) {
                if (keyevent.getKeyCode() == KeyEvent.VK_ENTER)
                        buttonHelp_ActionPerformed(null);
        }
    void buttonLocation_KeyPress(KeyEvent keyevent) {
        if (keyevent.getKeyCode() == KeyEvent.VK_ENTER)
            buttonLocation_Action(null);
    }
        void copyFrom_KeyPress(KeyEvent keyevent) {
        if (keyevent.getKeyCode() == KeyEvent.VK_ENTER)
            copyFrom_Action(null);
    }
        void copyFrom_Action(ActionEvent actionevent) {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                (new WorkThread(COPY_FROM)).start();
        }
        /**
         * Returns the WTContext locale instead of the component's own, which governs the bundle
         * loaded for labels and the close prompt.
         */
        public Locale getLocale() {
                return WTContext.getContext().getLocale();
        }
    /**
     * True when the template's container reference equals this frame's context, or when both are
     * null. Example: a null context with a template that has a container gives false.
     */
    private boolean templateInContext(TeamTemplate teamtemplate) {
        if (this.context != null)
          return this.context.equals(teamtemplate.getContainerReference());
        else if (teamtemplate.getContainerReference() != null)
          return false;
            else
          return true;
    }
    /**
     * Looks up the typed path in the context. Any folder passes except a personal cabinet, and so
     * does a path that resolves to null, since instanceof is then false.
     */
    private boolean locationValidate(String location) throws WTException, WTPropertyVetoException {
      if(this.context == null)
        initializeContext();
      Folder folder = FolderHelper.service.getFolder(this.textLocation.getText(), this.context);

      // A project may not be saved in a personal cabinet.
      if(!(folder instanceof Cabinet && ((Cabinet)folder).isPersonalCabinet())) 
        return true;
      throwException("wt.team.teamResource", "5");
      return false;
    }
    /**
     * Rejects a null or blank name with message 62, and a name failing checkStoredLength against
     * 128 with message 72. Each rejection shows its dialog and returns false.
     */
    private boolean nameValidate(String name) {
      if(name == null || name.trim().length() == 0) {
        throwException("wt.clients.project.ProjectRB", "62");
        return false;
      }
      else if (name != null && !PersistenceHelper.checkStoredLength(name, 128)) {
        throwException("wt.clients.project.ProjectRB","72");
        return false;
      }
      return true;
    }
    /**
     * A null description passes; only one failing checkStoredLength against 1000 is rejected, with
     * message 73.
     */
    private boolean descriptionValidate(String description) {
      if(description != null && !PersistenceHelper.checkStoredLength(description, 1000)) {
        throwException("wt.clients.project.ProjectRB","73");
        return false;
      }
      return true;
    }
    /**
     * Nothing is thrown: the message is wrapped in a WTException only to show it in a dialog. show
     * then brings the frame back to the front at its fixed position.
     */
    private void throwException(String bundleName, String messageKey) {

      Object[] objParams = new Object[0];
      WTException wte = new WTException(bundleName, messageKey, objParams);
      new ExceptionDialog(ProjectDefinitionFrame.this, true, wte).setVisible(true);
      show();
    }

    /**
     * Does nothing once a context is set. Otherwise it resolves the containerOid first as a
     * parameter and then from the context map, and turns a non-empty id into a container
     * reference. Without an id it uses the classic container and throws if that is null.
     */
    private void initializeContext() throws WTException {
      if (this.context == null) {
        WTContext currentContext = WTContext.getContext(this);
        String oid = null;

        try
        {
          // A NullPointerException from getParameter is treated as no parameter, so the lookup
          // falls back to the context map in the finally block.
          oid = currentContext.getParameter("containerOid");
        }
        catch (NullPointerException e)
        {
          oid = null;
        }
        finally
        {
          if (oid == null)
            oid = (String)currentContext.get("containerOid");
        }

        // An empty id string counts as missing and leads to the classic container.
        if (oid != null && oid.length() > 0) {
          ReferenceFactory referencefactory = new ReferenceFactory();
          this.context = WTContainerRef.newWTContainerRef((WTContainer) referencefactory.getReference(oid).getObject());
        }
        else {
                        this.context = WTContainerHelper.service.getClassicRef();
          if(this.context == null) {
            throw new WTException("Team applet must be passed a WTContainerRef.");
          }
        }
      }
    }
}
