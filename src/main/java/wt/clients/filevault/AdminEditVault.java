/*
 * Provides the window for editing one existing file vault: its name, vault type, read-only and
 * automatic folder creation flags, its default target flag and the order of its folders. The
 * public constructor builds and localizes the components, then initVaultInfo loads the vault from
 * FvMountInfoMaster, snapshots its starting flags and fills the folder list. The move buttons only
 * change the in-memory table _seqObjIDMap, which pairs each sequence position with a folder object
 * id, together with the visible rows; nothing is sent until OK. okButtActionPerformed compares the
 * form with the vault, checks the default target rules, writes the folder order and the attributes
 * through _master, and dispatches a refresh. Event handlers wrap their work in setContext(true)
 * and setContext(false) so each runs under the frame's WTContext.
 */
package wt.clients.filevault;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import symantec.itools.awt.MultiList;
import symantec.itools.awt.StatusBar;

import wt.clients.checker.SwingLookAndFeelSetter;
import wt.clients.gui.OkCancelDialog;
import wt.clients.scheduler.RefreshService;
import wt.clients.util.FontUtility;
import wt.fc.PersistenceHelper;
import wt.fv.FileFolder;
import wt.fv.FvFolder;
import wt.fv.FvHelper;
import wt.fv.FvVault;
import wt.fv.Vault;
import wt.fv.master.ReplicaVault;
import wt.fv.uploadtocache.StandardUploadToCacheService;
import wt.help.HelpContext;
import wt.help.HelpSystem;
import wt.help.NFHelpContext;
import wt.help.NFHelpSystem;
import wt.intersvrcom.Site;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTThread;

/**
 * Frame that edits a single vault. Each instance is bound to one vault id given at construction
 * and is hidden, not disposed, when OK, Cancel or the close box ends the edit.
 */
public
class AdminEditVault extends JFrame{

    private static final long serialVersionUID = 1L;

    /**
     * Thread group of the WTContext that was current when the frame was built; setContext,
     * getContext and WaitForShow all reuse it so later work sees that same context.
     */
    private ThreadGroup _contextGroup = null;

    private HelpSystem _helpSystem = null;
    private HelpContext _helpContext = null;

    /**
     * Source of the vault, its folders and site, and the target of every update this frame sends.
     */
    private FvMountInfoMaster _master;
    /**
     * Vault name as loaded; okButtActionPerformed compares the trimmed field text with it to
     * detect a rename and writes it back onto _vault before updating.
     */
    private String _vaultOrigName;
    /**
     * Folders of the vault in ascending sequence order, as rebuilt by initFolders; its size gives
     * the number of rows in _seqObjIDMap.
     */
    private Vector _folders = new Vector();
    private Vault _vault;
    /**
     * One row per folder: column 0 holds the 1-based sequence position and column 1 the folder's
     * persistence object id. Moves swap only column 1, so positions stay fixed while folders trade
     * places.
     */
    private long[][] _seqObjIDMap;
    /**
     * Maps a folder object id, boxed as Long, to its FileFolder so ids taken from _seqObjIDMap can
     * be turned back into folders.
     */
    private Hashtable _folderHash = new Hashtable();
    /**
     * Set by swapObjectReferences on any move; when true at OK the new folder order is sent, after
     * which the flag is cleared and the folders reloaded.
     */
    private boolean _reordered = false;
    /**
     * Set when an update at OK fails, so Cancel or closing the window still dispatches a refresh.
     */
    private boolean _vaultIsDirty = false;
    /**
     * Like _vaultIsDirty, makes Cancel and window closing dispatch a refresh.
     */
    private boolean _folderRemoved = false;
    /**
     * Number of completed OK updates; okButtActionPerformed does its work only while this is 0.
     */
    private int _actionCount = 0;
    
    /* time in milliseconds to give code a few ticks
     * to complete load before trying to do things
     * to the component */
    private static final int TIME_OUT = 500;
    /**
     * Message bundle for this frame's locale, loaded by localize; okButtActionPerformed and the
     * default target handlers read their prompts and vault type names from it.
     */
    private ResourceBundle _rb = null;
    /**
     * Static and so shared by every instance; each new frame replaces it with the font for its own
     * locale.
     */
    private static Font crossLocaleFont = null;
    /**
     * Flags of the vault as loaded by initVaultInfo. okButtActionPerformed tests initiallyForCache
     * and initiallyForReadOnly to tell which flags are being newly turned on, and enableButtons
     * stops at once while initiallyAutoCreateFolder is true.
     */
    private boolean initiallyForCache;
    private boolean initiallyForReadOnly;
    private boolean initiallyForSysRepl;
    private boolean initiallyAutoCreateFolder;
    /**
     * Set once the user confirms replacing another vault as default target (per site, or system
     * wide for the second flag); OK then clears that other vault's flag before saving this one.
     */
    private boolean unsetOtherVault = false;
    private boolean unsetOtherSysTargetVault = false;

    /**
     * Read once from the server property wt.fv.useVaultsForAllContent; when true, OK also checks
     * the system wide default target rule for vault types other than the one that yields
     * nwSelVltType 0.
     */
    private static boolean CHECK_SYS_TARGET = false;

    private static final String RESOURCES =
            "wt.clients.filevault.filevaultResource";
    static {
        // Any failure to read the server properties, including one that is not a WTException,
        // falls back to false so the class can still load.
        try {
            CHECK_SYS_TARGET = WTProperties.getServerProperties().
                    getProperty("wt.fv.useVaultsForAllContent", false);
        }
        catch (Throwable t) {
            CHECK_SYS_TARGET = false;
            t.printStackTrace();
        }
    }

    /**
     * Builds the components through the private constructor, then loads the vault data and help.
     * initVaultInfo must follow that constructor because it fills the combo box and check boxes
     * that initComponents creates.
     */
    public
    AdminEditVault (String title_p, FvMountInfoMaster master_p, Long vaultID_p) {
        this(master_p, vaultID_p);
        _folderRemoved = false;
        _master = master_p;
        initVaultInfo(vaultID_p);
        initializeHelp();
        // Brings the frame to the front after a short delay, giving the window time to finish
        // showing first.
        WaitForShow waiter = new WaitForShow(_contextGroup);
        waiter.start();
    }

    /**
     * Thread that waits TIME_OUT milliseconds and then calls toFront on the enclosing frame; it is
     * created in the saved context group so it runs under the same WTContext.
     */
    class WaitForShow extends WTThread {
        public
        WaitForShow (ThreadGroup tg_p) {
            super(tg_p, "AdminEditVault.WaitForShow");
        }
        public
        void run () {
            try {
                // An interrupted sleep is ignored, and the frame is still brought to the front.
                sleep(TIME_OUT);
            }
            catch (InterruptedException ex) {}
            toFront();
        }
    }

    /**
     * Sets up the context group, font and look and feel, then builds and localizes the components.
     * localize runs after initComponents because it retitles and refonts the components that
     * method creates.
     */
    private
    AdminEditVault (FvMountInfoMaster master_p, Long vaultID_p) {
        // Captured before any component exists, so every later handler can restore the context
        // this frame was opened in.
        _contextGroup = WTContext.getContext().getThreadGroup();
        crossLocaleFont = FontUtility.getCrossLocaleFont(
            new Font("Dialog", Font.PLAIN, 11), 
            WTContext.getContext( this ).getLocale()
        );
        setFont(crossLocaleFont);

        // Set the Swing look and feel
        SwingLookAndFeelSetter.setLookAndFeel();

        _master = master_p;
        // True for a vault that is an FvVault; initComponents lays out the automatic cleanup check
        // box only when this is false.
        boolean wcManagedVault = _master.getVault(vaultID_p) instanceof FvVault;
        initComponents( wcManagedVault );
        localize();
    }

    /**
     * Used for vaults that are not FvVault: hides the system target check box, clearing it if set,
     * and shows and enables the per-site target check box in its place.
     */
    private
    void deselectAndRemoveDefSysTargetCheck () {
        if ( defSysTargetCheck.isSelected() ) {
            defSysTargetCheck.setSelected(false);
        }
        defSysTargetCheck.setVisible(false);
        defTargetForSiteCheck.setVisible(true);
        defTargetForSiteCheck.setEnabled(true);
    }

    /**
     * Used for FvVault vaults: hides the per-site target check box, clearing it if set, and shows
     * the system target check box. Only one of the two is ever visible after initVaultInfo.
     */
    private
    void deselectAndRemoveDefSiteTargetCheck () {
        if ( defTargetForSiteCheck.isSelected() ) {
            defTargetForSiteCheck.setSelected(false);
        }
        defTargetForSiteCheck.setVisible(false);
        defSysTargetCheck.setVisible(true);
    }

    /**
     * Creates every component and wires its listener before laying them out in grid bags. The
     * cleanup check box is always created, so localize and initializeHelp can use it, but it is
     * added to the panel only when forSiteVault is false. Each text set here is replaced by
     * localize.
     */
    private
    void initComponents (boolean forSiteVault) {

        this.buttonGroup1 = new ButtonGroup();
        this.buttonGroup2 = new ButtonGroup();
        this.scrollPane = new JScrollPane();
        this.containerPanel = new JPanel();
        this.vaultNameLab = new JLabel();
        this.vaultNameField = new JTextField();
        this.vaultTypePanel = new JPanel();
        this.statusBar1 = new StatusBar();
        this.folderMultiList = new MultiList();
        this.defTargetForSiteCheck = new JCheckBox();
        this.defSysTargetCheck = new JCheckBox();
        this.readOnlyCheck = new JCheckBox();
        this.autoCreateCheck = new JCheckBox();
        this.includeForAutoVaultCleanup = new JCheckBox();
        this.vaultTypeLabel = new JLabel();
        this.vaultTypeChoice = new JComboBox();
        this.multiListPanel = new JPanel();
        this.topButton = new JButton();
        this.upButton = new JButton();
        this.downButton = new JButton();
        this.bottomButton = new JButton();
        this.showWritableRadio = new JRadioButton();
        this.showAllRadio = new JRadioButton();
        this.buttonPanel = new JPanel();
        this.okButt = new JButton();
        this.cancelButt = new JButton();
        this.helpButt = new JButton();
        this.statusBarPanel = new JPanel();
        GridBagConstraints tempConstraints;


        this.getContentPane().setLayout(new GridBagLayout());


        // The close box does nothing by itself; formWindowClosing stops help, refreshes when
        // needed and hides the frame.
        this.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        this.setTitle("Update Vault");
        this.setBackground(Color.lightGray);

        this.addWindowListener(new WindowAdapter() {
            public
            void windowClosing (WindowEvent evt) {
                formWindowClosing(evt);
            }
          });


        this.scrollPane.setBackground(Color.lightGray);

        this.scrollPane.setMinimumSize(new Dimension(570, 470));
        this.scrollPane.setPreferredSize(new Dimension(570, 470));

        this.containerPanel.setLayout(new GridBagLayout());

        this.containerPanel.setBackground(Color.lightGray);

        this.containerPanel.setMinimumSize(new Dimension(0, 425));
        this.containerPanel.setPreferredSize(new Dimension(560, 425));
        this.containerPanel.setRequestFocusEnabled(false);

        this.vaultNameLab.setBackground(Color.lightGray);
        
        this.vaultNameLab.setFont(crossLocaleFont);
        this.vaultNameLab.setText("Name:");
        tempConstraints = new GridBagConstraints();
        tempConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        this.containerPanel.add(this.vaultNameLab, tempConstraints);


        this.vaultNameField.setMinimumSize(new Dimension(280, 20));
        this.vaultNameField.setPreferredSize(new Dimension(300, 20));
        this.vaultNameField.addActionListener(new ActionListener() {
            public
            void actionPerformed (ActionEvent evt) {
                vaultNameFieldActionPerformed(evt);
            }

          });

        tempConstraints = new GridBagConstraints();
        tempConstraints.gridx = 1;
        tempConstraints.gridy = 0;
        tempConstraints.insets = new Insets(0, 10, 0, 0);
        tempConstraints.fill = GridBagConstraints.HORIZONTAL;
        tempConstraints.anchor = GridBagConstraints.WEST;
        this.containerPanel.add(this.vaultNameField, tempConstraints);


        this.vaultTypeLabel.setText("Vault type:");
        tempConstraints = new GridBagConstraints();
        tempConstraints.gridx = 0;
        tempConstraints.gridy = 1;
        tempConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        tempConstraints.insets = new Insets(10, 00, 0, 0);
        this.containerPanel.add(this.vaultTypeLabel, tempConstraints);


        this.vaultTypePanel.setLayout(new GridBagLayout());

        this.vaultTypePanel.setBackground(Color.lightGray);

        tempConstraints = new GridBagConstraints();
        tempConstraints.gridx = 1;
        tempConstraints.gridy = 1;
        tempConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        tempConstraints.insets = new Insets(10, 10, 0, 0);
        this.containerPanel.add(this.vaultTypePanel, tempConstraints);


        this.vaultTypeChoice.setMaximumSize(new Dimension(300, 20));
        this.vaultTypeChoice.setPreferredSize(new Dimension(280, 20));
        this.vaultTypeChoice.setLightWeightPopupEnabled(true);
        tempConstraints = new GridBagConstraints();
        tempConstraints.gridx = 0;
        tempConstraints.gridy = 0;
        tempConstraints.anchor = GridBagConstraints.WEST;
        this.vaultTypePanel.add(this.vaultTypeChoice, tempConstraints);


        this.autoCreateCheck.setBackground(Color.lightGray);

        this.autoCreateCheck.setText("Automatic folder creation");
        this.autoCreateCheck.setEnabled(false);
        this.autoCreateCheck.addActionListener(new ActionListener() {
            public
            void actionPerformed (ActionEvent evt){
                autoCreateCheckActionPerformed(evt);
            }
          });
        tempConstraints = new GridBagConstraints();
        tempConstraints.gridx = 0;
        tempConstraints.gridy = 2;
        tempConstraints.anchor = GridBagConstraints.WEST;
        this.vaultTypePanel.add(this.autoCreateCheck, tempConstraints);
        // Placed only for vaults that are not FvVault, the only kind whose auto cleanup flag
        // okButtActionPerformed compares and initVaultInfo loads.
        if (false == forSiteVault) {
            this.includeForAutoVaultCleanup.setBackground(Color.lightGray);
            this.includeForAutoVaultCleanup.setText("Automatic cleanup of older content");
            this.includeForAutoVaultCleanup.setEnabled(true);
            this.includeForAutoVaultCleanup.addActionListener(new ActionListener() {
                public
                void actionPerformed (ActionEvent evt){
                    autoCreateCheckActionPerformed(evt);
                }
            });
            tempConstraints = new GridBagConstraints();
            tempConstraints.gridx = 0;
            tempConstraints.gridy = 4;
            tempConstraints.anchor = GridBagConstraints.WEST;
            this.vaultTypePanel.add(this.includeForAutoVaultCleanup, tempConstraints);
        }

        // The type panel places its check boxes on even grid rows (2, 4, 6, 8, 10), so a box left
        // out, such as the cleanup one, leaves no row used by another.
        this.defTargetForSiteCheck.setBackground(Color.lightGray);

        this.defTargetForSiteCheck.setText("Default target for site");
        this.defTargetForSiteCheck.addActionListener(new ActionListener() {
            public
            void actionPerformed (ActionEvent evt) {
                defTargetForSiteCheckActionPerformed(evt);
            }
          });
        tempConstraints = new GridBagConstraints();
        tempConstraints.gridx = 0;
        tempConstraints.gridy = 6;
        tempConstraints.anchor = GridBagConstraints.WEST;
        this.vaultTypePanel.add(this.defTargetForSiteCheck, tempConstraints);


        this.defSysTargetCheck.setBackground(Color.lightGray);

        this.defSysTargetCheck.setText("Default system target");
        this.defSysTargetCheck.addActionListener(new ActionListener() {
            public
            void actionPerformed (ActionEvent evt) {
                defSysTargetCheckActionPerformed(evt);
            }
        });
        tempConstraints = new GridBagConstraints();
        tempConstraints.gridx = 0;
        tempConstraints.gridy = 8;
        tempConstraints.anchor = GridBagConstraints.WEST;
        this.vaultTypePanel.add(this.defSysTargetCheck, tempConstraints);


        this.readOnlyCheck.setBackground(Color.lightGray);

        this.readOnlyCheck.setText("Read Only");
        tempConstraints = new GridBagConstraints();
        tempConstraints.gridx = 0;
        tempConstraints.gridy = 10;
        tempConstraints.anchor = GridBagConstraints.WEST;
        this.vaultTypePanel.add(this.readOnlyCheck, tempConstraints);


        this.multiListPanel.setLayout(new GridBagLayout());

        this.multiListPanel.setBackground(Color.lightGray);

        this.multiListPanel.setBorder(BorderFactory.createTitledBorder(
            BorderFactory.createTitledBorder(BorderFactory.
                createEtchedBorder(), "Folders")));
        this.multiListPanel.setMinimumSize(new Dimension(500, 174));
        tempConstraints = new GridBagConstraints();
        tempConstraints.gridx = 0;
        tempConstraints.gridy = 12;
        tempConstraints.gridwidth = 6;
        tempConstraints.gridheight = 4;
        tempConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        tempConstraints.fill = GridBagConstraints.BOTH;
        this.containerPanel.add(this.multiListPanel, tempConstraints);


        this.showWritableRadio.setBackground(Color.lightGray);
        this.buttonGroup1.add(this.showWritableRadio);

        this.showWritableRadio.setFont(crossLocaleFont);
        this.showWritableRadio.setText("Show Only Writable");
        this.showWritableRadio.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        this.showWritableRadio.setMargin(new Insets(0, 0, 0, 0));
        this.showWritableRadio.addItemListener(new ItemListener() {
            public
            void itemStateChanged (ItemEvent evt) {
                showWritableRadioItemStateChanged(evt);
            }
        });
        tempConstraints = new GridBagConstraints();
        tempConstraints.gridx = 0;
        tempConstraints.gridy = 0;
        tempConstraints.insets = new Insets(0, 0, 10, 0);
        this.multiListPanel.add(this.showWritableRadio, tempConstraints);


        this.showAllRadio.setBackground(Color.lightGray);
        this.buttonGroup1.add(this.showAllRadio);

        this.showAllRadio.setFont(crossLocaleFont);
        this.showAllRadio.setSelected(true);
        this.showAllRadio.setText("Show All");
        this.showAllRadio.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        this.showAllRadio.setMargin(new Insets(0, 0, 0, 0));
        this.showAllRadio.addItemListener(new ItemListener() {
            public
            void itemStateChanged (ItemEvent evt) {
                showAllRadioItemStateChanged(evt);
            }
        });
        tempConstraints = new GridBagConstraints();
        tempConstraints.insets = new Insets(0, 20, 10, 0);
        this.multiListPanel.add(this.showAllRadio, tempConstraints);


        // The headings here are placeholders; localize replaces them with the introspected
        // attribute names.
        try {
            this.folderMultiList.setHeadings(new String[] {
                "Sequence Number", "Folder", "Enabled", "Read Only" }
            );
        }
        catch(PropertyVetoException e) {
            e.printStackTrace();
        }

        try {
            this.folderMultiList.setHeadingBg(Color.lightGray);
        }
        catch(PropertyVetoException e1) {
            e1.printStackTrace();
        }

        // A selection change re-evaluates which move buttons apply to the selected row.
        this.folderMultiList.addItemListener(new ItemListener() {
            public
            void itemStateChanged (ItemEvent evt){
                folderMultiListItemStateChanged(evt);
            }
        });
        // Clicks also re-evaluate the buttons, under the frame's context.
        this.folderMultiList.addMouseListener(new MouseAdapter() {
            public
            void mouseClicked (MouseEvent evt) {
                folderMultiListMouseClicked(evt);
            }
          });
        tempConstraints = new GridBagConstraints();
        tempConstraints.gridx = 0;
        tempConstraints.gridy = 1;
        tempConstraints.gridwidth = 6;
        tempConstraints.gridheight = 4;
        tempConstraints.ipadx = 270;
        tempConstraints.ipady = 65;
        tempConstraints.anchor = GridBagConstraints.NORTHWEST;
        this.multiListPanel.add(this.folderMultiList, tempConstraints);


        this.topButton.setBackground(Color.lightGray);

        this.topButton.setFont(crossLocaleFont);
        this.topButton.setText("Move Top");
        this.topButton.setEnabled(false);
        this.topButton.setMaximumSize(null);
        this.topButton.setMinimumSize(new Dimension(1, 20));
        this.topButton.setOpaque(false);
        this.topButton.setPreferredSize(new Dimension(130, 20));
        
        this.topButton.addActionListener(new ActionListener() {
            public
            void actionPerformed (ActionEvent evt) {
                topButtonActionPerformed(evt);
            }
        });
        this.topButton.addMouseListener(new MouseAdapter() {
            public
            void mouseExited (MouseEvent evt) {
                topButtonMouseExited(evt);
            }
        });
        tempConstraints = new GridBagConstraints();
        tempConstraints.gridx = 8;
        tempConstraints.gridy = 1;
        tempConstraints.gridwidth = 2;
        tempConstraints.fill = GridBagConstraints.HORIZONTAL;
        tempConstraints.insets = new Insets(0, 15, 10, 0);
        this.multiListPanel.add(this.topButton, tempConstraints);


        this.upButton.setBackground(Color.lightGray);

        this.upButton.setFont(crossLocaleFont);
        this.upButton.setText("Move Up");
        this.upButton.setEnabled(false);
        this.upButton.setMinimumSize(new Dimension(1, 20));
        this.upButton.setPreferredSize(new Dimension(130, 20));
        this.upButton.addActionListener(new ActionListener() {
            public
            void actionPerformed (ActionEvent evt) {
                upButtonActionPerformed(evt);
            }
        });
        this.upButton.addMouseListener(new MouseAdapter() {
            public
            void mouseExited (MouseEvent evt) {
                upButtonMouseExited(evt);
            }
        });
        tempConstraints = new GridBagConstraints();
        tempConstraints.gridx = 8;
        tempConstraints.gridy = 2;
        tempConstraints.gridwidth = 2;
        tempConstraints.fill = GridBagConstraints.HORIZONTAL;
        tempConstraints.insets = new Insets(0, 15, 10, 0);
        this.multiListPanel.add(this.upButton, tempConstraints);


        this.downButton.setBackground(Color.lightGray);

        this.downButton.setFont(crossLocaleFont);
        this.downButton.setText("Move Down");
        this.downButton.setEnabled(false);
        this.downButton.setMaximumSize(new Dimension(130, 20));
        this.downButton.setMinimumSize(new Dimension(1, 20));
        this.downButton.setPreferredSize(new Dimension(130, 20));
        this.downButton.addActionListener(new ActionListener() {
            public
            void actionPerformed (ActionEvent evt) {
                downButtonActionPerformed(evt);
            }
        });
        this.downButton.addMouseListener(new MouseAdapter() {
            public
            void mouseExited (MouseEvent evt) {
                downButtonMouseExited(evt);
            }
        });
        tempConstraints = new GridBagConstraints();
        tempConstraints.gridx = 8;
        tempConstraints.gridy = 3;
        tempConstraints.gridwidth = 2;
        tempConstraints.fill = GridBagConstraints.HORIZONTAL;
        tempConstraints.insets = new Insets(0, 15, 10, 0);
        this.multiListPanel.add(this.downButton, tempConstraints);


        this.bottomButton.setBackground(Color.lightGray);

        this.bottomButton.setFont(crossLocaleFont);
        this.bottomButton.setText("Move Bottom");
        this.bottomButton.setEnabled(false);
        this.bottomButton.setMaximumSize(new Dimension(130, 20));
        this.bottomButton.setMinimumSize(new Dimension(130, 20));
        this.bottomButton.setPreferredSize(new Dimension(130, 20));
        this.bottomButton.addActionListener(new ActionListener() {
            public
            void actionPerformed (ActionEvent evt) {
                bottomButtonActionPerformed(evt);
            }
        });
        this.bottomButton.addMouseListener(new MouseAdapter() {
            public
            void mouseExited (MouseEvent evt) {
                bottomButtonMouseExited(evt);
            }
        });
        tempConstraints = new GridBagConstraints();
        tempConstraints.gridx = 8;
        tempConstraints.gridy = 4;
        tempConstraints.gridwidth = 2;
        tempConstraints.fill = GridBagConstraints.HORIZONTAL;
        tempConstraints.insets = new Insets(0, 15, 10, 0);
        this.multiListPanel.add(this.bottomButton, tempConstraints);


        this.buttonPanel.setLayout(new GridBagLayout());

        this.buttonPanel.setBackground(Color.lightGray);

        this.okButt.setBackground(Color.lightGray);

        this.okButt.setFont(crossLocaleFont);
        this.okButt.setText("OK");
        this.okButt.addActionListener(new ActionListener() {
            public
            void actionPerformed (ActionEvent evt) {
                okButtActionPerformed(evt);
            }
        });
        tempConstraints = new GridBagConstraints();
        tempConstraints.gridx = 0;
        tempConstraints.gridy = 0;
        tempConstraints.insets = new Insets(0, 0, 0, 10);
        this.buttonPanel.add(this.okButt, tempConstraints);


        this.cancelButt.setBackground(Color.lightGray);

        this.cancelButt.setFont(crossLocaleFont);
        this.cancelButt.setText("Cancel");
        this.cancelButt.addActionListener(new ActionListener() {
            public
            void actionPerformed (ActionEvent evt) {
                cancelButtActionPerformed(evt);
            }
          });
        tempConstraints = new GridBagConstraints();
        tempConstraints.insets = new Insets(0, 0, 0, 10);
        tempConstraints.gridx = 1;
        tempConstraints.gridy = 0;
        this.buttonPanel.add(this.cancelButt, tempConstraints);


        this.helpButt.setBackground(Color.lightGray);

        this.helpButt.setFont(crossLocaleFont);
        this.helpButt.setText("Help");
        this.helpButt.setVerifyInputWhenFocusTarget(false);
        this.helpButt.addActionListener(new ActionListener() {
            public
            void actionPerformed (ActionEvent evt) {
                helpButtActionPerformed(evt);
            }
        });
        tempConstraints = new GridBagConstraints();
        tempConstraints.gridx = 2;
        tempConstraints.gridy = 0;
        tempConstraints.insets = new Insets(0, 0, 0, 10);
        this.buttonPanel.add(this.helpButt, tempConstraints);


        tempConstraints = new GridBagConstraints();
        tempConstraints.gridx = 0;
        tempConstraints.gridy = 18;
        tempConstraints.gridwidth = 8;
        tempConstraints.anchor = GridBagConstraints.LAST_LINE_END;
        this.containerPanel.add(this.buttonPanel, tempConstraints);


        this.statusBarPanel.setLayout(new GridLayout(1, 0));

        this.statusBarPanel.setBackground(Color.lightGray);
        try {
            this.statusBar1.setBevelStyle(0);
        }
        catch(PropertyVetoException e2) {
            e2.printStackTrace();
        }

        try {
            this.statusBar1.setPaddingBottom(10);
        }
        catch(PropertyVetoException e3) {
            e3.printStackTrace();
        }
        
        this.statusBar1.setBackground(Color.lightGray);

        this.statusBarPanel.add(this.statusBar1);


        tempConstraints = new GridBagConstraints();
        tempConstraints.gridx = 0;
        tempConstraints.gridy = 20;
        tempConstraints.fill = GridBagConstraints.BOTH;
        tempConstraints.gridwidth = 8;
        this.containerPanel.add(this.statusBarPanel, tempConstraints);

        this.scrollPane.setViewportView(this.containerPanel);

        tempConstraints = new GridBagConstraints();
        tempConstraints.gridx = 0;
        tempConstraints.gridy = 1;
        tempConstraints.fill = GridBagConstraints.BOTH;
        this.getContentPane().add(this.scrollPane, tempConstraints);

        // Position is computed before pack, and pack sizes the frame from the preferred sizes set
        // above.
        AdminAddVault.setDisplayLocation(this);
        this.pack();
    }

    /**
     * Runs when the system target box is toggled. If it is now checked and a different vault is
     * already the system default target, the user must confirm; OK marks that vault to be unset at
     * save, Cancel unchecks the box again. A failure looking up the current default is printed and
     * treated as no default.
     */
    private
    void defSysTargetCheckActionPerformed (ActionEvent evt) {
        boolean defReplExists = false;
        boolean defReplIsThisVault = false;
        Vault defFvVault = null;
        try {
            defFvVault = FvHelper.service.getDefaultSysTarget();
            if ( defFvVault != null ) {
                defReplExists = true;
                // Compared by identity, so re-checking the box of the vault that is already the
                // default asks nothing.
                if ( _vault.getIdentity().equals( defFvVault.getIdentity() ) ) {
                    defReplIsThisVault = true;
                }
            }
        }
        catch ( WTException wte ) {
            wte.printStackTrace();
        }
        boolean isChecked = false;
        if ( defSysTargetCheck.isSelected() ) {
            isChecked = true;
        }
        if ( isChecked && defReplExists && !defReplIsThisVault ) {
            String msg = WTMessage.getLocalizedMessage( RESOURCES,
                    "450", new Object [] { defFvVault.getName() } );
            OkCancelDialog okCan = new OkCancelDialog( this, _rb.getString( "136" ), true, msg );
            okCan.show();
            if ( okCan.getAction() == OkCancelDialog.OK ) {
                unsetOtherSysTargetVault = true;
            }
            else {
                defSysTargetCheck.setSelected( false );
                unsetOtherSysTargetVault = false;
            }
        }
    }

    /**
     * Per-site counterpart of defSysTargetCheckActionPerformed: looks up the default target of
     * this vault's site and, if another vault holds it, asks before marking it for unsetting at
     * save.
     */
    private
    void defTargetForSiteCheckActionPerformed (ActionEvent evt) {
        Site site = _master.getVaultSite( _vault );
        boolean defReplExists = false;
        boolean defReplIsThisVault = false;
        ReplicaVault defRepl = null;
        try {
            defRepl = FvHelper.service.getDefaultTargetForSite( site );
            if ( defRepl != null ) {
                defReplExists = true;
                if ( _vault.getIdentity().equals( defRepl.getIdentity() ) ) {
                    defReplIsThisVault = true;
                }
            }
        }
        catch ( WTException wte ) {
            wte.printStackTrace();
        }
        boolean isChecked = false;
        if ( defTargetForSiteCheck.isSelected() ) {
            isChecked = true;
        }
        // Example: the site default is another vault; checking this box shows message 423 with
        // that vault's name, and Cancel unchecks the box and leaves unsetOtherVault false.
        if ( isChecked && defReplExists && !defReplIsThisVault ) {
            String msg = WTMessage.getLocalizedMessage( RESOURCES,
                    "423", new Object [] { defRepl.getName() } );
            OkCancelDialog okCan = new OkCancelDialog( this, _rb.getString( "136" ), true, msg );
            okCan.show();
            if ( okCan.getAction() == OkCancelDialog.OK ) {
                unsetOtherVault = true;
            }
            else {
                defTargetForSiteCheck.setSelected( false );
                unsetOtherVault = false;
            }
        }

    }

    /**
     * Checked, automatic folder creation disables the ordering controls; unchecked, it re-enables
     * them and lets enableButtons set the move buttons from the selected row.
     */
    private
    void autoCreateCheckActionPerformed (ActionEvent evt) {
        if (autoCreateCheck.isSelected()){
            enableChildren(this.multiListPanel, false);
            this.multiListPanel.setEnabled(false);
        }
        else{
            enableChildren(this.multiListPanel, true);
            this.multiListPanel.setEnabled(true);
            enableButtons();
        }
    }

    /**
     * Sets the enabled state of every direct child of parent_p. When disabling, the folder list is
     * switched back on so its rows can still be viewed and selected while reordering is off.
     */
    private
    void enableChildren (Container parent_p, boolean enabled_p) {
        Component[] children = parent_p.getComponents();
        for (int i=0; i<children.length; i++){
            children[i].setEnabled(enabled_p);
        }
        if ( enabled_p == false ) {
            this.folderMultiList.setEnabled(true);
        }
    }

    /**
     * Both radio buttons rebuild the list from _seqObjIDMap; the rebuild gives the same rows
     * whatever the event, so the deselect and select events a switch produces yield the same list.
     */
    private
    void showAllRadioItemStateChanged (ItemEvent evt) {
        try {
            setContext(true);
            fillFolderList();
        }
        finally {
            setContext(false);
        }
    }

    /**
     * Pressing Enter in the name field acts as OK; _actionCount keeps a second submission from
     * running the update again.
     */
    private
    void vaultNameFieldActionPerformed (ActionEvent evt) {
        okButtActionPerformed(null);
    }

    /**
     * Opens the help topic for this frame through the lazily created help system.
     */
    private
    void helpButtActionPerformed (ActionEvent evt) {
        try {
            setContext(true);
            this._helpSystem.showHelp("AdminEditVault");
        }
        finally {
            setContext(false);
        }
    }

    private
    void showWritableRadioItemStateChanged (ItemEvent evt) {
        try {
            setContext(true);
            fillFolderList();
        }
        finally {
            setContext(false);
        }
    }

    /**
     * Leaves without saving: pending reorders and unconfirmed flags are dropped. A refresh is
     * still sent when an earlier OK failed or a folder was removed, so other views catch up.
     */
    private
    void cancelButtActionPerformed (ActionEvent evt) {
        try {
            setContext(true);
            stopHelp();
            if (_folderRemoved || _vaultIsDirty){
                RefreshService.getRefreshService().dispatchRefresh();
            }
            this.setVisible(false);
        }
        finally {
            setContext(false);
        }
    }

    /**
     * Same path as Cancel, taken when the user closes the window.
     */
    private
    void formWindowClosing (WindowEvent evt) {
        try {
            setContext(true);
            stopHelp();
            if (_folderRemoved || _vaultIsDirty){
                RefreshService.getRefreshService().dispatchRefresh();
            }
            this.setVisible(false);
        }
        finally {
            setContext(false);
        }
    }

    /**
     * The four mouse-exit handlers re-run enableButtons so button states catch up with the row
     * that a move has just selected.
     */
    private
    void bottomButtonMouseExited (MouseEvent evt) {
        enableButtons();
    }

    private
    void downButtonMouseExited (MouseEvent evt) {
        enableButtons();
    }

    private
    void upButtonMouseExited (MouseEvent evt) {
        enableButtons();
    }

    private
    void topButtonMouseExited (MouseEvent evt) {
        enableButtons();
    }

    /**
     * Saves the form. A blank name, an already designated cache vault or a default target rule
     * ends the method early without counting an action, so the user can correct the form and press
     * OK again. Otherwise it writes a changed folder order, compares every editable flag with the
     * vault, and sends the attributes only when at least one differs. After a successful pass the
     * frame is hidden and _actionCount becomes 1, so later calls do nothing.
     */
    private
    void okButtActionPerformed (ActionEvent evt) {
        try {
            if (_actionCount==0){
                setContext(true);
                this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                String vName = this.vaultNameField.getText();
                // A name that is null or only whitespace is refused before anything is sent.
                if (vName == null || vName.trim().compareTo("") == 0){
                    String messageString = _rb.getString("97");
                    new wt.clients.gui.MessageDialog(this, true, messageString ).show();
                    RefreshService.getRefreshService().dispatchRefresh();
                    return;
                }
                this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                // Builds the ordered folder list from the map: folder i takes sequence number
                // _seqObjIDMap[i][0]. Example: after moving the third folder to the top, the
                // folder whose id now sits in row 0 gets sequence number 1.
                Vector folders = new Vector();
                for (int i=0; i < _folders.size(); i++) {
                    long seq = _seqObjIDMap[i][0];
                    long objID = _seqObjIDMap[i][1];
                    Long idLong = new Long(objID);
                    FileFolder fFolder = (FileFolder) _folderHash.get(idLong);
                    fFolder.setSeqNumber((int) seq);
                    folders.addElement(fFolder);
                }
                // Puts the loaded name back on the in-memory vault; the new name reaches _master
                // only through the explicit arguments below.
                _vault.setName(_vaultOrigName);
    
                // The folder order is sent only after a move, together with the current name and
                // read-only state, and the folders are then reloaded so the map matches what was
                // stored.
                if (_reordered){
                    _master.updateVaultFolderSeq(_vault,this.vaultNameField.getText(),this.readOnlyCheck.isSelected(),folders);
                    _reordered = false;
                    initFolders();
                    System.out.println("######### CALLED InitFolders ()");
                }
                Site vaultSite = _master.getVaultSite( _vault );

                // The default target flag comes from the check box that matches the vault kind.
                boolean sysRepl = false;
                // An FvVault takes the flag from the system target box and a ReplicaVault from the
                // per-site box, matching the box initVaultInfo left visible.
                if ( _vault instanceof FvVault && defSysTargetCheck.isSelected()
                   || _vault instanceof ReplicaVault && defTargetForSiteCheck.isSelected() ) {
                    sysRepl = true;
                }

                // Comparison is case-sensitive on the trimmed text, so changing only letter case
                // counts as a rename; the name actually sent is lower-cased in localName below.
                boolean cngFlg = (0 != _vaultOrigName.compareTo(this.vaultNameField.getText().trim()));
                if ( !cngFlg ) {
                    cngFlg = _vault.isReadOnly() != this.readOnlyCheck.isSelected();
                }

                // The selected combo entry decides the type: the entry named by key 132 sets
                // axlType, which is compared with isForCachedItems; the entry named by key 447
                // sets nwSelVltType to 1; any other entry leaves it 0.
                boolean axlType = false;
                int nwSelVltType = 0;
                String selItem = (String) vaultTypeChoice.getSelectedItem();
                if (selItem.equals(_rb.getString("132"))) {
                    axlType = true;
                }
                else if (selItem.equals(_rb.getString("447"))) {
                    nwSelVltType = 1;
                }
                // Each further check runs only while no difference has been found yet, so the
                // first differing flag decides and the rest are skipped.
                if ( !cngFlg ) {
                    cngFlg = _vault.isDefaultTargetForSystemObjects() != sysRepl;
                }
                if ( !cngFlg ) {
                    cngFlg = _vault.isAutoFolderCreate() != autoCreateCheck.isSelected();
                }
                if ( !cngFlg ) {
                    cngFlg = _vault.isForCachedItems() != axlType;
                }
                // The cleanup flag is compared only for a ReplicaVault, the only kind whose flag
                // initVaultInfo loads into the box.
                if ( !cngFlg && _vault instanceof ReplicaVault ) {
                    cngFlg = ((ReplicaVault) _vault).isIncludeForAutoCleanup() != includeForAutoVaultCleanup.isSelected();
                }
                if (cngFlg){
                    
                    // The name sent to _master is trimmed and lower-cased with the context locale.
                    String localName = vaultNameField.getText().trim().toLowerCase(WTContext.getContext().getLocale());
                    // Turning a vault into a cache vault is refused when the site already has an
                    // enabled cache designated vault of the same class; a vault that was already a
                    // cache vault skips this check.
                    if ( ( ! initiallyForCache ) && axlType ) {
                        Vault dtcv = StandardUploadToCacheService.getEnabledCacheDesignatedVault( vaultSite,_vault.getClass());
                        if (dtcv != null) {
                            new wt.clients.gui.MessageDialog(this, _rb.getString( "136" ), true, _rb.getString( "135" ) ).show();
                            return;
                        }
                    }
                    // nwSelVltType 1 checks the system wide default target, but only when
                    // CHECK_SYS_TARGET is on; 0 always checks the site default target.
                    if ( nwSelVltType != 0 ) {
                        if (CHECK_SYS_TARGET) {
                            boolean defRpExst = false;
                            boolean dtrTbVlt = false;
                            boolean isChecked = false;
                            Vault defFvVault = null;
                            defFvVault = FvHelper.service.getDefaultSysTarget();
                            if (defFvVault != null) {
                                defRpExst = true;
                                if (_vault.getIdentity().equals(defFvVault.getIdentity())) {
                                    dtrTbVlt = true;
                                }
                            }
                            if (defSysTargetCheck.isSelected()) {
                                isChecked = true;
                            }
                            // Refuses to save the box unchecked when no default exists at all, or
                            // when this vault is the current default, since either would leave no
                            // default target. Unchecking is allowed when another vault is already
                            // the default.
                            if ( !isChecked && ( !defRpExst || dtrTbVlt ) ) {
                                new wt.clients.gui.MessageDialog(this, _rb.getString( "136" ), true, _rb.getString( "449" ) ).show();
                                return;
                            }
                        }
                    }
                    else {
                        boolean defRpExst = false;
                        boolean dtrTbVlt = false;
                        boolean isChecked = false;
                        ReplicaVault defRepl = null;
                        defRepl = FvHelper.service.getDefaultTargetForSite( vaultSite );
                        if ( defRepl != null ) {
                            defRpExst = true;
                            if ( _vault.getIdentity().equals( defRepl.getIdentity() ) ) {
                                dtrTbVlt = true;
                            }
                        }
                        if ( defTargetForSiteCheck.isSelected() ) {
                            isChecked = true;
                        }
                        // Same rule for the site: with no site default, or with this vault as the
                        // current one, the per-site box must stay checked.
                        if ( ! isChecked && ( !defRpExst || dtrTbVlt ) ) {
                            new wt.clients.gui.MessageDialog(this, _rb.getString( "136" ), true, _rb.getString( "424" ) ).show();
                            return;
                        }
                    }

                    // Only one of the two old defaults is cleared, the per-site one taking
                    // precedence. A failure is printed and the save goes on.
                    if ( unsetOtherVault ) {
                        try {
                            FvHelper.service.unsetOldDefaultTargetForSite( vaultSite );
                        }
                        catch ( WTException wte ) {
                            wte.printStackTrace();
                        }
                    }
                    else {
                        if ( unsetOtherSysTargetVault ) {
                            try {
                                FvHelper.service.unsetOldDefaultSysTarget();
                            }
                            catch ( WTException wte ) {
                                wte.printStackTrace();
                            }
                        }
                    }
                    // Sends every editable attribute at once, with the default target flag taken
                    // from whichever box matches the vault kind.
                    _master.updateVaultAttrs(_vault,localName,this.readOnlyCheck.isSelected(),axlType, sysRepl, autoCreateCheck.isSelected(), 
                            includeForAutoVaultCleanup.isSelected(), false);

                    // When a vault that started as a cache vault is newly made read-only, the user
                    // is told (message 141) if the local master site is left with no enabled cache
                    // designated vault.
                    if ( ( ! initiallyForReadOnly ) && this.readOnlyCheck.isSelected() && initiallyForCache) {
                        if ( vaultSite.isLocalMaster()
                                && StandardUploadToCacheService.getEnabledCacheDesignatedVault( vaultSite ) == null ) {
                            
                            wt.clients.gui.MessageDialog md = new wt.clients.gui.MessageDialog(this, _rb.getString( "138" ), true, _rb.getString( "141" ) );
                            md.show();
                        }
                    }
                }
                // Reached whether or not any attribute changed, so a reorder alone still refreshes
                // other views and closes the frame.
                RefreshService.getRefreshService().dispatchRefresh();
                this.setVisible(false);                
                stopHelp();
                // Counted only after a successful pass; every early return above leaves it at 0.
                _actionCount++;
            }
        }
        catch ( WTPropertyVetoException wte ) {
            // A failed update keeps the frame open, shows the server message and marks the vault
            // dirty so a later Cancel still refreshes.
            new wt.clients.gui.MessageDialog(this, true, wte.getLocalizedMessage()).show();
            this.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
            _vaultIsDirty = true;
            setContext(false);
        }
        catch ( WTException wte2 ) {
            new wt.clients.gui.MessageDialog(this, true, wte2.getLocalizedMessage()).show();
            this.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
            setContext(false);
            _vaultIsDirty = true;
        }
        finally {
            // Runs on every exit, including the early returns, so the wait cursor and the context
            // never outlive the call.
            this.setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
            setContext(false);
        }
    }

    /**
     * Loads the vault for vaultID_p and copies its state into the form. The initially... fields
     * keep the starting values for okButtActionPerformed, which needs to know which flags are
     * being newly turned on.
     */
    private
    void initVaultInfo(Long vaultID_p) {
        _vault = _master.getVault(vaultID_p);
        _master.fillVaultTypeChoice(vaultTypeChoice, this._vault instanceof FvVault);
        initiallyForReadOnly = _vault.isReadOnly();
        readOnlyCheck.setSelected(initiallyForReadOnly);
        initiallyForCache = _vault.isForCachedItems();
        initiallyForSysRepl = _vault.isDefaultTargetForSystemObjects();
        // An FvVault shows the system target box and the master type; any other vault is cast to
        // ReplicaVault for its cleanup flag and shows the per-site box with either the cache or
        // the replica type selected.
        if ( _vault instanceof FvVault ) {
            _master.selectMasterVaultType(vaultTypeChoice);
            deselectAndRemoveDefSiteTargetCheck ();
            defSysTargetCheck.setSelected(initiallyForSysRepl);
            // A vault that already is the default target cannot be unchecked here; the default
            // moves only by checking another vault's box.
            if ( initiallyForSysRepl ) {
                defSysTargetCheck.setEnabled(false);
            }
        }
        else {
            includeForAutoVaultCleanup.setSelected(((ReplicaVault) _vault).isIncludeForAutoCleanup());
            deselectAndRemoveDefSysTargetCheck ();
            defTargetForSiteCheck.setSelected(initiallyForSysRepl);
            if ( initiallyForSysRepl ) {
                defTargetForSiteCheck.setEnabled(false);
            }
            if (initiallyForCache){
                _master.selectCacheVaultType(vaultTypeChoice);
            }
            else {
                _master.selectReplicaVaultType(vaultTypeChoice);
            }

        }
        initiallyAutoCreateFolder = _vault.isAutoFolderCreate();
        autoCreateCheck.setSelected(initiallyAutoCreateFolder);
        // With automatic folder creation on from the start, reordering stays disabled, and
        // enableButtons leaves the buttons alone for the life of the frame.
        if (initiallyAutoCreateFolder){
            enableChildren(this.multiListPanel, false);
            this.multiListPanel.setEnabled(false);
        }
        // Saved before initFolders so the rename check in okButtActionPerformed compares with the
        // name as loaded.
        _vaultOrigName = _vault.getName();
        vaultNameField.setText(_vault.getName());
        initFolders();
    }

    /**
     * Orders folders by ascending sequence number for initFolders. It returns -1, 0 or 1.
     */
    private class folderComparator  implements Comparator {

        /**
         * Vaults with equal sequence numbers compare as 0, and Arrays.sort on objects is stable,
         * so such folders keep the order getFolders returned them in.
         */
        public
        int compare(Object obj1, Object obj2) {
            
            FileFolder f1 = (FileFolder) obj1;
            FileFolder f2 = (FileFolder) obj2;
            int v = 1;
            if (f1.getSeqNumber() < f2.getSeqNumber()) {
                v = -1;
            }
            else if (f1.getSeqNumber() == f2.getSeqNumber()) {
                v = 0;
            }
            return v;
        }
    }

    /**
     * Reloads the folders, sorts them by stored sequence number and renumbers them 1 to n in
     * _seqObjIDMap, then rebuilds the list. Example: stored numbers 10, 20, 30 become positions 1,
     * 2, 3. If getFolders throws, its message is shown and the previous list and map are kept.
     */
    private
    void initFolders() {
        Object [] foldersArray = null;
        try {
            _folders = _master.getFolders(_vault);
            foldersArray = _folders.toArray();
            // The sorted array is kept apart from the Vector, which is emptied and refilled in
            // sorted order below.
            Arrays.sort(foldersArray, new folderComparator());
            _folders.removeAllElements();
        }
        catch (WTException wte) {
            new wt.clients.gui.MessageDialog(this, true,wte.getLocalizedMessage()).show();
        }
        if (foldersArray != null) {
            // Rebuilt at the exact folder count, so its row indices line up with _folders.
            _seqObjIDMap = new long[foldersArray.length][2];
            for (int i=0;i < foldersArray.length; i++) {
                _folders.add(foldersArray[i]);
                FileFolder fFolder = (FileFolder) foldersArray[i];
                // Positions come from the sorted index, not from the stored number, so gaps and
                // duplicates in stored sequence numbers disappear here.
                _seqObjIDMap[i][0] = i+1;
                long objID = PersistenceHelper.getObjectIdentifier(fFolder).getId();
                _seqObjIDMap[i][1] = objID;
                Long idLong = new Long(objID);
                _folderHash.put(idLong,fFolder);
            }
        }
        _isLocal = _vault instanceof FvVault;
        fillFolderList();
    }

    private boolean _isLocal = false;

    /**
     * Rebuilds the visible rows from _seqObjIDMap in position order. With Show Only Writable
     * selected, read-only folders are skipped, so a visible row index can differ from its map
     * index; column 0 carries the map position so swapObjectReferences can still find the right
     * map row.
     */
    private
    void fillFolderList() {
        folderMultiList.clear();
        int lstLen = 0;
        for (int i = 0; i < _folders.size(); i++) {
            long obID = _seqObjIDMap[i][1];
            Long idLong = new Long(obID);
            FileFolder folder = (FileFolder) _folderHash.get(idLong);
            // A folder is shown when it is writable or when the filter is off; columns 2 and 3
            // show "+" for true and "-" for false.
            if (! folder.isReadOnly() || ! showWritableRadio.isSelected()){
                folderMultiList.addTextCell(lstLen, 0,new Long(_seqObjIDMap[i][0]).toString());
                folderMultiList.addTextCell(lstLen, 1,folder.getName());
                folderMultiList.addTextCell(lstLen, 2,folder.isEnabled() ? "+" : "-");
                folderMultiList.addTextCell(lstLen, 3,folder.isReadOnly() ? "+" : "-");
                lstLen++;
            }
        }
    }

    /**
     * Swaps the selected row with the next one and keeps the moved folder selected; the last row,
     * where there is nothing below, is left as is.
     */
    private
    void downButtonActionPerformed (ActionEvent evt) {
        try {
            setContext(true);
            if (! downButton.isEnabled()){
                return;
            }
            int currRow = this.folderMultiList.getSelectedRow();
            if (currRow == folderMultiList.getNumberOfRows()-1){
                return;
            }
            swapRows(currRow,currRow+1);
            this.folderMultiList.setSelectedRow(currRow+1);
        }
        finally {
            setContext(false);
        }
    }

    /**
     * Swaps the selected row with the one above. The gate reads topButton, which enableButtons
     * always sets to the same state as upButton.
     */
    private
    void upButtonActionPerformed (ActionEvent evt) {
        try {
            setContext(true);
            if (! topButton.isEnabled()){
                return;
            }
            int currRow = this.folderMultiList.getSelectedRow();
            if (currRow == 0){
                return;
            }
            swapRows(currRow,currRow-1);
            this.folderMultiList.setSelectedRow(currRow - 1);
        }
        finally {
            setContext(false);
        }
    }

    /**
     * Sends the selected folder to the last row, shifting those below it up by one; a row already
     * at or past the end is left alone.
     */
    private
    void bottomButtonActionPerformed (ActionEvent evt) {
        try {
            setContext(true);
            if (! bottomButton.isEnabled()){
                return;
            }
            int currRow = this.folderMultiList.getSelectedRow();
            int lastRow = folderMultiList.getNumberOfRows()-1;
            // Also covers lastRow = -1 on an empty list, since any selected row is then at least
            // that value.
            if (currRow >= lastRow){
                return;
            }
            moveExtreme(currRow, false);
            this.folderMultiList.setSelectedRow(lastRow);
        }
        finally {
            setContext(false);
        }
    }
    private ButtonGroup buttonGroup2;
    private JPanel containerPanel;
    private JLabel vaultNameLab;
    private JTextField vaultNameField;
    private JPanel vaultTypePanel;
    private JLabel vaultTypeLabel;
    private JComboBox vaultTypeChoice;
    private JPanel multiListPanel;
    private JButton topButton;
    private JButton upButton;
    private JButton downButton;
    private JButton bottomButton;
    private JPanel buttonPanel;
    private JButton okButt;
    private JButton cancelButt;
    private JButton helpButt;
    private JRadioButton showAllRadio;
    private JRadioButton showWritableRadio;
    private JPanel statusBarPanel;
    private JCheckBox autoCreateCheck;
    private JCheckBox includeForAutoVaultCleanup;
    private JCheckBox defTargetForSiteCheck;
    private JCheckBox defSysTargetCheck;
    private JScrollPane scrollPane;
    private JCheckBox readOnlyCheck;
    private ButtonGroup buttonGroup1;
    private MultiList folderMultiList;
    private String [] _objStack = null;
    private StatusBar statusBar1;

    /**
     * Moves a row to the top or bottom as a chain of swaps with that end row, then rebuilds the
     * list from the map. Top example, rows A B C D with currRow 2: swaps (0,0), (0,1), (0,2) give
     * C A B D. Bottom example, currRow 1: swaps (3,2), (3,1) give A C D B.
     */
    private
    void moveExtreme(int currRow, boolean top) {
        int nRows = this.folderMultiList.getNumberOfRows();
        if (top) {
            // Rows after currRow are never touched, and the swap at i == 0 is a no-op.
            for (int i = 0; i < nRows; i ++ ) {
                if (i < currRow){
                    swapRows(0,i);
                }
                else if (i == currRow) {
                    swapRows(0,i);
                }
            }
        }
        else {
            // Walks upward from the second-to-last row down to currRow, each swap carrying the
            // moving folder one step nearer the end.
            int last = nRows - 1;
            for (int i = last-1; i >= currRow; i--) {
                swapRows(last,i);
            }
        }
        // Rebuilding makes the visible text match the map exactly after the chain of swaps.
        fillFolderList();
    }

    /**
     * Exchanges two visible rows: the map swap moves the folder ids, and columns 1 and up are
     * swapped on screen. Column 0, the position number, stays in place, so each row keeps its
     * position while folders trade places.
     */
    private
    void swapRows(int fromRow, int toRow) {
    
        String obj1Cell;
        String obj2Cell;
        obj1Cell = null;
        obj2Cell = null;
        swapObjectReferences(fromRow, toRow);
        for (int i=1;i< folderMultiList.getNumberOfCols();i++) {
            obj1Cell = folderMultiList.getCellText(fromRow,i);
            obj2Cell = folderMultiList.getCellText(toRow,i);
            folderMultiList.addTextCell(toRow, i, obj1Cell);
            folderMultiList.addTextCell(fromRow, i, obj2Cell);
        }
    }

    /**
     * Finds the map rows whose positions match the numbers shown in column 0 of visible rows i and
     * j, and swaps their folder ids. A non-numeric position cell leaves the map unchanged, yet the
     * list is still marked reordered.
     */
    private
    void swapObjectReferences(int i, int j) {
        long obID1 = -1;
        long obID2 = -1;
        int index1 = -1;
        int index2 = -1;
        // Lookup goes through the shown position rather than the row index, because the
        // writable-only filter can make the two differ.
        String str = folderMultiList.getCellText(i,0);
        try {
            Long l1 = new Long(str );
            for (int ii = 0; ii < _folders.size(); ii++) {
                if (l1.longValue() == _seqObjIDMap[ii][0]){
                    obID1 = _seqObjIDMap[ii][1];
                    index1 = ii;
                    break;
                }
            }
            str = folderMultiList.getCellText(j,0);
            Long l2 = new Long(str );
            for (int jj = 0; jj < _folders.size(); jj++) {
                if (l2.longValue() == _seqObjIDMap[jj][0]){
                    obID2 = _seqObjIDMap[jj][1];
                    index2 = jj;
                    break;
                }
            }
            // Only the id column moves; both position values stay put, and the saved order is
            // taken from these rows at OK.
            _seqObjIDMap[index1][1] = obID2;
            _seqObjIDMap[index2][1] = obID1;
        }
        catch(NumberFormatException nfe) {}
        _reordered = true;
    }

    private
    void folderMultiListMouseClicked (MouseEvent evt) {
        try {
            setContext(true);
            enableButtons();
        }
        finally {
            setContext(false);
        }
    }

    /**
     * Sets the move buttons from the selected row: none with no selection, only down and bottom on
     * the first row, only up and top on the last row, all four in between. It does nothing for a
     * vault that started with automatic folder creation.
     */
    private
    void enableButtons() {
        
        if (initiallyAutoCreateFolder){
            return;
        }
        int currRow = this.folderMultiList.getSelectedRow();
        if (currRow < 0) { // nothing selected
            topButton.setEnabled(false);
            upButton.setEnabled(false);
            downButton.setEnabled(false);
            bottomButton.setEnabled(false);
        }
        else if (currRow == 0) { // first row cannot move up
            topButton.setEnabled(false);
            upButton.setEnabled(false);
            // With a single row, down and bottom are not changed here, since that row is both
            // first and last.
            if (1 < this.folderMultiList.getNumberOfRows()){
                downButton.setEnabled(true);
                bottomButton.setEnabled(true);
            }
        }
        else if (currRow == (this.folderMultiList.getNumberOfRows()-1) ){
            topButton.setEnabled(true);
            downButton.setEnabled(false);
            bottomButton.setEnabled(false);
            upButton.setEnabled(true);
        }
        else { // a row in the middle
            topButton.setEnabled(true);
            bottomButton.setEnabled(true);
            downButton.setEnabled(true);
            upButton.setEnabled(true);
        }
    }

    /**
     * Ignores null events; for the rest isMotifMouseEvent returns false on both its paths, so the
     * buttons are always re-evaluated.
     */
    private
    void folderMultiListItemStateChanged (ItemEvent evt) {
        if (evt != null){
            if (false == isMotifMouseEvent()) {
                enableButtons();
            }
        }
    }

    /**
     * Compares the file separator with "/" but returns false either way.
     */
    private
    boolean isMotifMouseEvent(){
    
        String mSep = System.getProperty("file.separator");
        int sLen = mSep.compareTo("/");
        if (0 == sLen){
            return false;
        }
        return false;
    }

    /**
     * Brings the selected folder to the top, pushing the rows above it down by one, and selects
     * row 0.
     */
    private
    void topButtonActionPerformed (ActionEvent evt) {
        try {
            setContext(true);
            if (! topButton.isEnabled()){
                return;
            }
            int currRow = this.folderMultiList.getSelectedRow();
            if (currRow == 0){
                return;
            }
            moveExtreme(currRow,true);
            this.folderMultiList.setSelectedRow(0);
        }
        finally {
            setContext(false);
        }

    }

    /**
     * Builds the help context for this frame and attaches a help key to each control, then routes
     * tool descriptions to the status bar. Any failure is shown in a dialog and the frame works
     * without help.
     */
    private
    void initializeHelp() {
        try {
            this._helpContext = new NFHelpContext(this, getHelpSystem(), "AdminEditVault");
            _helpContext.addComponentHelp( this.okButt,"OK");
            _helpContext.addComponentHelp( this.cancelButt, "Cancel");
            _helpContext.addComponentHelp( this.helpButt, "Help");
            _helpContext.addComponentHelp( this.topButton, "MoveTop");
            _helpContext.addComponentHelp( this.upButton, "MoveUp");
            _helpContext.addComponentHelp( this.downButton, "MoveDown");
            _helpContext.addComponentHelp( this.bottomButton, "MoveBottom");
            _helpContext.addComponentHelp( this.showAllRadio, "ShowAll");
            _helpContext.addComponentHelp( this.showWritableRadio, "ShowWritable");
            _helpContext.addComponentHelp( this.folderMultiList, "FolderList");
            _helpContext.addComponentHelp( this.vaultNameField, "VaultName");
            _helpContext.addComponentHelp( this.vaultTypeChoice, "VaultTypeChoice");
            _helpContext.addComponentHelp( this.autoCreateCheck, "AutomaticFolder");
            _helpContext.addComponentHelp( this.includeForAutoVaultCleanup, "AutoVaultCleanup");
            _helpContext.addComponentHelp( this.defSysTargetCheck, "DefaultSystemTarget");
            _helpContext.addComponentHelp( this.defTargetForSiteCheck, "DefaultTargetForSite");
            _helpContext.addComponentHelp( this.readOnlyCheck, "ReadOnly");
            
            
            
            // Only this listener puts text into the status bar; the other help events are ignored.
            PropertyChangeListener listener = newHelpListener();
            _helpContext.addPropertyChangeListener(listener);
        }
        catch( Exception e ) {
            new wt.clients.gui.MessageDialog(this, true, e.toString()).show();
        }
    }

    /**
     * Help context built by initializeHelp; null until then or if building it failed.
     */
    public
    HelpContext getHelpContext() {
        return _helpContext;
    }

    /**
     * Creates the help system on first use; it can still return null when initHelpSystem failed.
     */
    public
    HelpSystem getHelpSystem() {
        if ( _helpSystem == null ) {
            initHelpSystem();
        }
        return _helpSystem;
    }

    /**
     * Builds the help system from the frame's help bundle and the applet context and code base of
     * the current WTContext, and stores it in that context under "HelpSystem". Errors are shown
     * and leave _helpSystem null.
     */
    private
    void initHelpSystem() {
        try {
            if ( _helpSystem == null ) {
                ResourceBundle messages = ResourceBundle.getBundle("wt.clients.filevault.AdminEditVaultHelpRB", WTContext.getContext().getLocale());
                _helpSystem = new NFHelpSystem("filevault", getContext().getAppletContext(), getContext().getCodeBase(), "OnlineHelp", messages);
                getContext().put("HelpSystem", _helpSystem);
            }
        }
        catch( Exception e ) {
            new wt.clients.gui.MessageDialog(this, true, e.getLocalizedMessage()).show();
        }
    }

    private
    PropertyChangeListener newHelpListener() {
        return new PropertyChangeListener() {
            public
            void propertyChange(PropertyChangeEvent event) {
                try {
                    setContext(true);
                    // Only tool description changes are shown; a failure to display one is printed
                    // and ignored.
                    if (event.getPropertyName().equals("HelpContext.toolDescription")) {
                        try {
                            statusBar1.setStatusText((String) event.getNewValue());
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                finally {
                    setContext(false);
                }
            }
        };
    }

    /**
     * Stops the help context if it was created; called on every path that hides the frame.
     */
    private
    void stopHelp() {
        if (this._helpContext != null) {
            _helpContext.stopIt();
        }
    }

    /**
     * Prefers the context of the saved thread group and falls back to the current context when
     * there is no group or it has none.
     */
    private
    WTContext getContext(){
        WTContext context = null;
        if  (_contextGroup != null){
            context = WTContext.getContext(_contextGroup);
        }
        if (context == null){
            context = WTContext.getContext();
        }
        return context;
    }

    /**
     * Binds the current thread to the frame's context group, or to the frame itself when no group
     * was captured. Handlers call it with true on entry and false in a finally block, which clears
     * the context again.
     */
    private
    void setContext(boolean on_p) {
        if ( on_p ) {
            if ( _contextGroup != null ) {
                WTContext.setContextGroup( _contextGroup );
            }
            else {
                WTContext.setContext( this );
            }
        }
        else {
            WTContext.setContext( null );
        }
    }

    /**
     * Replaces the placeholder texts with strings from the locale's bundle and from introspected
     * display names, then sets the cross-locale font on the controls. An introspection failure is
     * shown and skips only the name label, headings and read-only text; a heading veto is ignored.
     */
    private
    void localize() {

        _rb = ResourceBundle.getBundle( RESOURCES, WTContext.getContext().getLocale() );

        // The vault name label is the introspected display name of FvVault's name attribute plus
        // this suffix.
        String vaultNameSuffix = _rb.getString("14");

        try {
            ClassInfo ci = WTIntrospector.getClassInfo(FvVault.class);
            String fvVaultDisplayName = Util.getDisplayString(ci,"name");
            this.vaultNameLab.setText(fvVaultDisplayName + vaultNameSuffix);
            this.multiListPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createTitledBorder(BorderFactory.
                    createEtchedBorder(), _rb.getString( "48" ))));
            // Headings follow the same column order that fillFolderList writes: sequence, folder,
            // enabled, read only.
            String [] labels = new String[4];
            ClassInfo ciFolder = WTIntrospector.getClassInfo(FvFolder.class);
            labels[0] = Util.getDisplayString(ciFolder,"seqNumber");
            labels[1] = ciFolder.getDisplayName();
            labels[2] = Util.getDisplayString(ciFolder,"enabled");
            labels[3] = Util.getDisplayString(ciFolder,"readOnly");
            this.folderMultiList.setHeadings(labels);
            this.readOnlyCheck.setText(Util.getDisplayString(ci, "readOnly"));
        }
        catch( WTIntrospectionException wte ) {
            new wt.clients.gui.MessageDialog(this, true, wte.getLocalizedMessage()).show();
        }
        catch ( PropertyVetoException wtpve ) {
        }
        this.defTargetForSiteCheck.setText( _rb.getString( "435" ) );
        this.defSysTargetCheck.setText( _rb.getString( "448" ) );
        this.autoCreateCheck.setText(_rb.getString("436"));
        this.includeForAutoVaultCleanup.setText(_rb.getString("475"));
        this.vaultTypeLabel.setText(_rb.getString("434"));
        this.topButton.setText(_rb.getString("4"));
        this.upButton.setText(_rb.getString("5"));
        this.downButton.setText(_rb.getString("6"));
        this.bottomButton.setText(_rb.getString("7"));
        this.cancelButt.setText(_rb.getString("2"));
        this.okButt.setText(_rb.getString("1"));
        this.helpButt.setText(_rb.getString("3"));
        this.showWritableRadio.setText(_rb.getString("28"));
        this.showAllRadio.setText(_rb.getString("29"));
        
        // Both border setups nest one TitledBorder inside another, so these casts hold whether or
        // not the try block finished; the title lives on the inner border.
        TitledBorder tb = (TitledBorder) multiListPanel.getBorder();
        TitledBorder btb = (TitledBorder) tb.getBorder();
        btb.setTitle(_rb.getString("48"));


        this.vaultNameLab.setFont(crossLocaleFont);
        this.readOnlyCheck.setFont(crossLocaleFont);
        this.defTargetForSiteCheck.setFont(crossLocaleFont);
        this.readOnlyCheck.setFont(crossLocaleFont);
        this.autoCreateCheck.setFont(crossLocaleFont);
        this.includeForAutoVaultCleanup.setFont(crossLocaleFont);
        this.vaultTypeLabel.setFont(crossLocaleFont);
        this.topButton.setFont(crossLocaleFont);
        this.upButton.setFont(crossLocaleFont);
        this.downButton.setFont(crossLocaleFont);
        this.bottomButton.setFont(crossLocaleFont);
        this.cancelButt.setFont(crossLocaleFont);
        this.okButt.setFont(crossLocaleFont);
        this.helpButt.setFont(crossLocaleFont);
        this.showWritableRadio.setFont(crossLocaleFont);
        this.showAllRadio.setFont(crossLocaleFont);
        this.folderMultiList.setFont(crossLocaleFont);

        // The window title is set last, replacing the one given in initComponents.
        this.setTitle( _rb.getString( "11" ) );
    }
 
}
