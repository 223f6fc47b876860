package wt.clients.ixb.imp;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.text.Document;

import wt.clients.gui.MessageDialog;
import wt.clients.ixb.IXBOptions;
import wt.clients.ixb.exp.GeneralPanel;
import wt.clients.ixb.ixbResource;
import wt.clients.ixb.util.ButtonWithFixedTooltip;
import wt.clients.ixb.util.ExpImpServerRequest;
import wt.clients.ixb.util.IXBClientUtil;
import wt.help.HelpSystem;
import wt.help.NFHelpSystem;
import wt.inf.container.WTContainerRef;
import wt.ixb.clientAccess.ActorInfo;
import wt.ixb.clientAccess.ExpImpServerRequestor;
import wt.ixb.clientAccess.IXBHelper;
import wt.ixb.clientAccess.IXBStreamer;
import wt.util.WTContext;
import wt.util.WTMessage;
import wt.util.WTThread;

/**
 * IXBImportFrame is a Swing frame for specifying the XML file and
 * IXB Rules file, and options to be passed to the IXBService on the server.
 * Messages are displayed in a JTextArea upon return from the server.
 */

public class IXBImportFrame extends JFrame implements ActionListener,ExpImpServerRequestor
{
    public static String RESOURCE = "wt.clients.ixb.ixbResource";
    private static ResourceBundle rb = null;

    private static Font crossLocaleFont = null;

    private ButtonWithFixedTooltip rulesFileBtn;
    private ButtonWithFixedTooltip impDataBtn;
    private ButtonWithFixedTooltip preview;
    private ButtonWithFixedTooltip submit;
    private ButtonWithFixedTooltip saveLog;
    private ButtonWithFixedTooltip exit;
    private ButtonWithFixedTooltip help;
    private ButtonWithFixedTooltip cancel;
    private JCheckBox checkBoxConflict;
    private JCheckBox checkBoxLog;
    private JTextField rulesFileTF;
    private JTextField impDataTF;
    private JTextArea resultsTA;
    private IXBImportUtility utility;
    private String previewLbl;
    private String exitLbl;
    private String submitLbl;
    private String saveLogLbl;
    private String helpLbl;
    private String cancelLbl;
    /**
     * True while the results area should follow new output to its end; a mouse press in the area
     * turns following off, and a key press or a new submission turns it back on.
     */
    private boolean mouseNotPressed;

    private JApplet parentApplet;
    private HelpSystem helpSystem;
    /**
     * Shared by every frame, so the file chooser reopens in the last folder picked in any import
     * window.
     */
    private static File visitedDir = null;
    private WTContainerRef targetContainer;

    /**
     * Set by submitToServer and cleared in postExpImpRequest; a non-null value marks a request in
     * flight that Cancel can abort.
     */
    private ExpImpServerRequest currentReq = null;
    private WTThread currentReqTh = null;

    /**
     * Passed as the previewOnly flag to submitToServer, so true asks the server for a preview and
     * false for a real import.
     */
    private static final boolean PREVIEW_ONLY = true;
    private static final boolean DO_IMPORT = false;

    private JComboBox jcbActors = null;
    private ButtonGroup bgActionPolicy = new ButtonGroup();
    private Vector vActors;
    /**
     * The resource bundle is loaded by the static block below, which runs after this static field,
     * so rb is already set when these instance initializers run.
     */
    private JRadioButton rbAction = new JRadioButton (rb.getString("200"));
    private JRadioButton rbPolicy = new JRadioButton (rb.getString("201"));
    private JTextField txtPolicyFile = new JTextField(72);
    private ButtonWithFixedTooltip btPolicyFile = null;

    private JTextField txtContainerFile = new JTextField(72);
    private ButtonWithFixedTooltip btContainerFile = null;

    static
    {
        // create a resource bundle to look after getting strings

        try {
            // Falls back to the JVM default locale if no bundle matches the context locale, after
            // telling the user why.
            rb = ResourceBundle.getBundle(RESOURCE, WTContext.getContext().getLocale());
        } catch(MissingResourceException mre){
            new MessageDialog(null, true, mre.getLocalizedMessage()).show();
            rb = ResourceBundle.getBundle(RESOURCE, Locale.getDefault());
        }
    }


    /** IXBImportFrame constructor.
     */
    public IXBImportFrame(WTContainerRef targetContainer)
    {
        // Set the look and feel to Swing, as opposed to the default
        // platform look and feel

        this.targetContainer = targetContainer;

        try {
            // A look-and-feel failure is only logged, and the frame is still built with whatever
            // look is already in place.
            UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (UnsupportedLookAndFeelException e) {
            System.out.println("UnsupportedLookAndFeelException: "+e.getMessage());
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            System.out.println("ClassNotFoundException: "+e.getMessage());
            e.printStackTrace();
        } catch (InstantiationException e) {
            System.out.println("InstantiationException: "+e.getMessage());
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            System.out.println("IllegalAccessException: "+e.getMessage());
            e.printStackTrace();
        }

        mouseNotPressed = true;

        // Initialize the frame, including layout
        setTitle(rb.getString("26"));

        JPanel panel = (JPanel)this.getContentPane();

        // Set a font that all components of the imp panel will use
        crossLocaleFont = wt.clients.util.FontUtility.getCrossLocaleFont(panel.getFont(), WTContext.getContext(this).getLocale());

        panel.setLayout(new BorderLayout());

        // Add the Import Panel (Actual entry screen) to a scroll pane, then
        // panel.  This allows us to resize the entire application window.
        JPanel impPanel = new ImportPanel(this, rb, targetContainer);

        JScrollPane scrollPane = new JScrollPane(impPanel);
        scrollPane.setAutoscrolls(true);
        panel.add(scrollPane, BorderLayout.CENTER);

        // Placing a margin border around the panel
        panel.setBorder(new javax.swing.border.EmptyBorder(5,5,5,5));

        // Initialize the IXB Utility Object necessary utility functions
        utility = new IXBImportUtility();

        // Plant a panel to hold the buttons, along the bottom of the frame.
        JPanel buttonPanel = new JPanel();

        previewLbl = rb.getString("67");
        preview = new ButtonWithFixedTooltip(previewLbl, rb.getString("124"),
					     crossLocaleFont);
        preview.setFont(crossLocaleFont);
        preview.setActionCommand(previewLbl);
        preview.addActionListener(this);

        submitLbl = rb.getString("1");
        submit = new ButtonWithFixedTooltip(submitLbl, rb.getString("83"),
					    crossLocaleFont);
        submit.setFont(crossLocaleFont);
        submit.setActionCommand(submitLbl);
        // This string is never read; the action command set just above is what actionPerformed
        // matches on.
        String gui_submit = new String(rb.getString("1"));
        submit.addActionListener(this);

        saveLogLbl = rb.getString("89");
        saveLog = new ButtonWithFixedTooltip(saveLogLbl, rb.getString("90"),
					     crossLocaleFont);
        saveLog.setFont(crossLocaleFont);
        saveLog.setActionCommand(saveLogLbl);
        saveLog.addActionListener(this);

        exitLbl = rb.getString("2");
        exit = new ButtonWithFixedTooltip(exitLbl, rb.getString("84"),
					  crossLocaleFont);
        exit.setFont(crossLocaleFont);
        exit.setActionCommand(exitLbl);
        exit.addActionListener(this);

	helpLbl = rb.getString("72");
	help = new ButtonWithFixedTooltip(helpLbl, rb.getString("76"),
					  crossLocaleFont);
        help.setFont(crossLocaleFont);
	help.setActionCommand(helpLbl);
	help.addActionListener(this);

	cancelLbl = rb.getString("38");
	cancel = new ButtonWithFixedTooltip(cancelLbl, rb.getString("951"),
					  crossLocaleFont);
	cancel.setFont(crossLocaleFont);
	cancel.setActionCommand(cancelLbl);
	cancel.addActionListener(this);
	// Cancel stays disabled until preExpImpRequest enables it for a running request.
	cancel.setEnabled(false);


        JPanel buttonBox = new JPanel();
        // One row of six equal cells, one for each button added below, in this order.
        buttonBox.setLayout(new GridLayout(1,6,5,5));

        buttonBox.add(preview);
        buttonBox.add(submit);
	buttonBox.add(saveLog);
        buttonBox.add(exit);
	buttonBox.add(cancel);
	buttonBox.add(help);

        buttonPanel.add(buttonBox);

        // The buttons go at the bottom of the scrolled import panel, not the frame, so they scroll
        // with it.
        impPanel.add(buttonPanel, BorderLayout.SOUTH);

	try {
                // If help cannot be set up the error is shown and helpSystem stays null, so a
                // later Help press does nothing.
                helpSystem = new NFHelpSystem("ExportImport",
                                getContext().getAppletContext(),
                                getContext().getCodeBase(),
                                IXBOptions.HELP_TARGET,
                                ResourceBundle.getBundle(IXBOptions.HELP_RESOURCE, WTContext.getContext().getLocale())
                                );
	} catch (Exception e) {
		e.printStackTrace();
		new MessageDialog(this, true, e.getLocalizedMessage()).setVisible(true);
	}
}


    /** Handles button events, opens dialogues and passes data to server.
     *  This method is called when any of the frame's buttons is pressed.
     *
     *  @param e ActionEvent that is generated by the user
     */
    public void actionPerformed(ActionEvent e)
    {
	// Browse buttons are matched by source because they all share one label; the other buttons are
	// matched by their label, which is unique.
	if (e.getSource() == btContainerFile) {
	    selectFile(txtContainerFile);
        }
	else if (e.getSource() == btPolicyFile) {
	    selectFile(txtPolicyFile);
        }
	else if (e.getSource() == rulesFileBtn)
        {
	    selectFile(rulesFileTF);
        }
        else if (e.getSource() == impDataBtn)
        {
            selectFile(impDataTF);
        }
        else if (e.getActionCommand().equals(saveLogLbl))
        {
            IXBClientUtil client = new IXBClientUtil();
            client.saveLog(this, this);
        }
        else if (e.getActionCommand().equals(previewLbl))
        {
	    mouseNotPressed = true;
            // clear the Results Panel text area
            resultsTA.setText(null);

            // Set font for text area on each submission in case locale has changed
            resultsTA.setFont(crossLocaleFont);

	    // reapaint the text area on each submission
	    RepaintManager manager = RepaintManager.currentManager(resultsTA);
	    // Forces the cleared area to repaint at once, while still on the event thread, before the
	    // request starts.
	    manager.markCompletelyDirty(resultsTA);
	    manager.paintDirtyRegions();

            // Transmit the file and rules file to the server
            submitToServer(PREVIEW_ONLY);
        }
        else if (e.getActionCommand().equals(submitLbl))
        {
	    mouseNotPressed = true;
            // clear the Results Panel text area
            resultsTA.setText(null);

            // Set font for text area on each submission in case locale has changed
            resultsTA.setFont(crossLocaleFont);

	    // reapaint the text area on each submission
	    RepaintManager manager = RepaintManager.currentManager(resultsTA);
	    manager.markCompletelyDirty(resultsTA);
	    manager.paintDirtyRegions();

         // The prompt is shown only when Policy mode is chosen with an empty policy file name;
         // choosing the second option cancels the import.
         if (rbPolicy.isSelected())
         if(txtPolicyFile.getText().trim().equals("")) {
             String[] options = new String[2];
             options[0] = rb.getString("70");
             options[1] = rb.getString("71");

             JOptionPane questionD =
                 new JOptionPane((String)rb.getString("206"),
                                 JOptionPane.WARNING_MESSAGE,
                                 JOptionPane.YES_NO_OPTION,
                                 null,
                                 options,
                                 options[0]);

             questionD.setFont(crossLocaleFont);
             JDialog dialog = questionD.createDialog(this, "");
             dialog.show();
             Object value = questionD.getValue();
             // getValue returns an uninitialized marker, not a String, if the dialog is closed
             // without a choice; anything but the first option then cancels the import.
             if(!options[0].equals(value))
                 return;
         }

            // Transmit the file and rules file to the server
            submitToServer(DO_IMPORT);
        }
        else if (e.getActionCommand().equals(exitLbl))
        {
            dispose();
        }
        else if (e.getActionCommand().equals(helpLbl))
        {
            if (helpSystem != null)
                helpSystem.showHelp("ImportFrameContext");
        }
	else if (e.getActionCommand().equals(cancelLbl))
	{
	    abortServerRequest();
	}
    }


    /** selectFile presents a fonted JFileChooser to the user for selection
     *
     */
    private void selectFile(JTextField target) {
        // This frame is never shown; it is only disposed at the end.
        Frame temp = new Frame();
        String tmp = target.getText();
        try {

            JFileChooser jfc =
                wt.security.FileAccess.getFileAccess().newJFileChooser();

            jfc.setDialogTitle(rb.getString("212"));

            if (visitedDir != null)
                jfc.setCurrentDirectory(visitedDir);

            jfc.setDialogType(JFileChooser.OPEN_DIALOG);

            int returnVal = jfc.showOpenDialog(this);

            if(returnVal == JFileChooser.CANCEL_OPTION)
                return;

            // Any result other than approve or cancel, such as JFileChooser.ERROR_OPTION, is
            // reported and the field is left unchanged.
            if(returnVal != JFileChooser.APPROVE_OPTION) {
                new MessageDialog(this, true, "Security Violation Exception, status is "+returnVal).show();
                return;
            }

            File f = jfc.getSelectedFile();

            String  fileName = f == null ? null : f.getAbsolutePath();

            if (fileName != null) {
                target.setText(fileName);
                target.setFont(crossLocaleFont);
                // Remembers the folder for the next chooser opened by any import frame.
                visitedDir = f.getParentFile();
            }
            else {
                // With no file returned, the previous text is put back, so the field never goes
                // blank by accident.
                target.setText(tmp);
                target.setFont(crossLocaleFont);
                if (tmp.length() == 0)
                    System.out.println("No file has been selected.");
                else
                    System.out.println("No selection made, using previous: " + tmp);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
        temp.dispose();
    }


    /** This method gets the text strings from the four field boxes, checks
     *  to make sure they at least exist, and then creates IXBStreamer
     *  instances before starting an import request to the server in a new thread.
     *
     *  @param previewOnly boolean value of whether preview or import
     */
    private void submitToServer(boolean previewOnly)
    {
        // Get text data from the fields of our entry screen
        String rulesFile = rulesFileTF.getText().trim();
        String impData = impDataTF.getText().trim();
        String policyFileName = txtPolicyFile.getText().trim();
        String containerFileName = txtContainerFile.getText().trim();

        // Every check runs before returning, so the user sees all missing-file messages together,
        // followed by one summary line.
        boolean dataExists = true;
        try {
            // Make sure we have the all files on the client

            // Check for existence of the rules file
            if (!utility.doesFileExist(rulesFile) && !rulesFile.equals("")) {
                resultsTA.append(rb.getString("111"));
                dataExists = false;
            }

            // Check for existence of the Action/Policy file
            if (rbPolicy.isSelected() && !utility.doesFileExist(policyFileName) && !policyFileName.equals("")) {
                resultsTA.append(rb.getString("203"));
                dataExists = false;
            }

            // Check for existence of the XML input file
            if (!utility.doesFileExist(impData) && !impData.equals("")) {
                resultsTA.append(rb.getString("112"));
                dataExists = false;
            }

            // Check for empty XML input file
            if (impData.equals("")) {
                resultsTA.append(rb.getString("113"));
                dataExists = false;
            }

            // Check for existence of all files, otherwise, return
            if (!dataExists) {
                resultsTA.append(rb.getString("114"));
                return;
            }

            int iActor = 0;
            // Default actor used when the server gave no import actors.
            String sActor = "PickExistingObject";

            // When vActors is non-empty, jcbActors exists and had index 0 selected at build time,
            // so the index is in range. When vActors is null, the default actor is used.
            if(vActors != null && vActors.size() > 0) {
                iActor = jcbActors.getSelectedIndex();
                sActor = ((ActorInfo)vActors.elementAt(iActor)).getActorName();
            }

            // Clear the "result text area before sending new data to server
            resultsTA.setText(null);

            if (previewOnly) {
                resultsTA.setText(rb.getString("401")+"\n");
            } else {
                resultsTA.setText(rb.getString("101")+"\n");
            }
            // Set font for text data
            resultsTA.setFont(crossLocaleFont);

            // Get file name for XML data file
            String clientFileName = impData.substring(impData.lastIndexOf(File.separator)+1, impData.length());

            // DEBUG
            System.out.println("Client file name : " + clientFileName);

	    // Pre initialize the container file streamer to null; it is opened first, so a failure
	    // here leaves no other stream open.
            IXBStreamer containerFile = null;
	    if(! containerFileName.equals(""))
                containerFile = new IXBStreamer(utility.getFileInputStream(containerFileName), "stream_to_server");

            // Create an instance of the IXBStreamer class, passing it
            // the FileInputStream instance of the data file,
            // the client side file name and the directive "stream_to_server".
            IXBStreamer inputData = new IXBStreamer(utility.getFileInputStream(impData),
                    clientFileName,
                    "stream_to_server");

            // Pre initialize the rules file streamer to null
            IXBStreamer rulesInputFile = null;

            // Create local copies of the conflict and log-file options
            boolean onConflict = checkBoxConflict.isSelected();
            boolean onLog = checkBoxLog.isSelected();

            // if we have a rules file, create an instance of IXBStreamer
            if (!rulesFile.equals(""))
                rulesInputFile = new IXBStreamer(utility.getFileInputStream(rulesFile), "stream_to_server");

            // Pre initialize the policy file streamer to null
            IXBStreamer policyFile = null;

	    // A policy file is sent only in Policy mode, so a stale path left in the disabled field is
	    // ignored in Action mode.
	    if(rbPolicy.isSelected() && ! policyFileName.equals(""))
                policyFile = new IXBStreamer(utility.getFileInputStream(policyFileName), "stream_to_server");

	    // The actor name is always sent, even in Policy mode, where it is still the combo
	    // selection or the default.
	    currentReq = ExpImpServerRequest.initForImport(targetContainer,
							   rulesInputFile,
							   inputData,
							   onConflict,
							   previewOnly,
							   onLog,
							   sActor,
							   policyFile,
							   containerFile);
	    // Registers this frame as the requestor that receives messages and the pre and post
	    // callbacks for this request.
	    currentReq.setExpImpServerRequestor(this);
	    // The request runs on its own thread so the window stays responsive and Cancel can be
	    // pressed.
	    currentReqTh = new WTThread(currentReq);
	    currentReqTh.start();

        } catch (Exception e) {
            // Any failure while opening streams or starting the request is shown in the results
            // area, and no request is started.
            resultsTA.append(rb.getString("115"));
            resultsTA.append(e.toString());
        }
    }

    /** ImportPanel, which displays the components of the interface
     */
    class ImportPanel extends JPanel
    {
        private JFrame parent;

        /** ImportPanel container constructor
         */
        public ImportPanel(JFrame parent, ResourceBundle rb, WTContainerRef targetContainer)
        {
            //Construct the components of the panel and handle events
            this.parent = parent;

	    // format message for target container field
	    Object[] args = new Object[1];
	    // The target container name fills the placeholder in message 208 for the header label.
	    args[0] = targetContainer.getName();

	    String containerMsg = WTMessage.getLocalizedMessage("wt.clients.ixb.ixbResource", ixbResource.DEFAULT_TARGET_CONTEXT_LABEL, args);

	    JLabel secondContainerLabel = new JLabel(containerMsg);
        secondContainerLabel.setFont(crossLocaleFont);

            // Create components
            JLabel rulesLabel = new JLabel (rb.getString("27"));
            rulesLabel.setFont(crossLocaleFont);
            JLabel impDataLabel = new JLabel (rb.getString("28"));
            impDataLabel.setFont(crossLocaleFont);

            rulesFileTF = new JTextField(74);
            rulesFileTF.setFont(crossLocaleFont);
            impDataTF = new JTextField(74);
            impDataTF.setFont(crossLocaleFont);

            String conflictStr = rb.getString("39");
            checkBoxConflict = new JCheckBox (conflictStr,false);  // not selected
            checkBoxConflict.setFont(crossLocaleFont);

            String logStr = rb.getString("85");
            checkBoxLog = new JCheckBox (logStr,false);  // not selected
            checkBoxLog.setFont(crossLocaleFont);

	    // Instantiate the results JTextArea
            resultsTA = new JTextArea(36,70);
            resultsTA.setEditable(false);
            resultsTA.setFont(crossLocaleFont);

	    // Added listeners to the results JTextArea to toggle the auto-scrolling
            resultsTA.addMouseListener(
				       new MouseAdapter() {
					   // Pressing in the area stops auto-scroll so the user can read earlier
					   // lines.
					   public void mousePressed(MouseEvent e) {
					       mouseNotPressed = false;
					   }
				       });

            resultsTA.addKeyListener(
				     new KeyAdapter() {
					 public void keyPressed(KeyEvent e) {
					     // Any key press turns auto-scroll back on.
					     mouseNotPressed = true;
					 }
				     });

            JScrollPane resultsScrollTA = new JScrollPane(resultsTA);
            resultsScrollTA.setFont(crossLocaleFont);

            rulesFileBtn = new ButtonWithFixedTooltip(rb.getString("29"),
						      rb.getString("30"),
						      crossLocaleFont);
            rulesFileBtn.setFont(crossLocaleFont);
            rulesFileBtn.addActionListener(IXBImportFrame.this);

            impDataBtn = new ButtonWithFixedTooltip(rb.getString("29"),
						    rb.getString("31"),
						    crossLocaleFont);
            impDataBtn.setFont(crossLocaleFont);
            impDataBtn.addActionListener(IXBImportFrame.this);

            // Layout components
            this.setLayout(new BorderLayout(0, 5));

            JPanel pa = new JPanel();
            pa.setLayout(new BoxLayout(pa, BoxLayout.Y_AXIS));
            pa.setFont(crossLocaleFont);

            JPanel head = new JPanel();
            head.add(secondContainerLabel);
            head.add(Box.createVerticalStrut(25));
            pa.add(head);
            pa.add(new JSeparator());
            pa.add(Box.createVerticalStrut(5));

            // Create a panel to hold the impFileTF button pair
            JPanel import_panel = new JPanel();
            GridBagLayout gridbag4 = new GridBagLayout();
            GridBagConstraints c4 = new GridBagConstraints();
            import_panel.setLayout(gridbag4);

            // Add Impport Data File label button pair
            c4.anchor = GridBagConstraints.WEST;
            c4.gridwidth = 1;
            import_panel.add(impDataLabel, c4);
            import_panel.add(Box.createHorizontalStrut(10));

            // Add Import Data File Textfield
            c4.weightx = 1.0;
            c4.fill = GridBagConstraints.HORIZONTAL;
            import_panel.add(impDataTF, c4);
            import_panel.add(Box.createHorizontalStrut(10));

            // Add Import Data File Button
            c4.fill = GridBagConstraints.NONE;
            c4.weightx = 0.0;
            c4.gridwidth = GridBagConstraints.REMAINDER;
            import_panel.add(impDataBtn, c4);

            pa.add(import_panel);
            pa.add(Box.createVerticalStrut(5));
            pa.add(new JSeparator());
            pa.add(Box.createVerticalStrut(5));

            // Create a panel to hold the rulesFile button pair
            JPanel panel = new JPanel();
            GridBagLayout gridbag = new GridBagLayout();
            GridBagConstraints c = new GridBagConstraints();

            panel.setLayout(gridbag);

            // Add rules file label button pair
            c.anchor = GridBagConstraints.WEST;
            c.gridwidth = 1;
            panel.add(rulesLabel, c);

            //Add rules file textfield button pair
            c.weightx = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            panel.add(rulesFileTF, c);
            panel.add(Box.createHorizontalStrut(10));

            c.fill = GridBagConstraints.NONE;
            c.weightx = 0.0;
            c.gridwidth = GridBagConstraints.REMAINDER;
            panel.add(rulesFileBtn, c);

            // Add Target Container button and container file
            JLabel containerLabel = new JLabel(rb.getString("210"));
            containerLabel.setFont(crossLocaleFont);

            c.anchor = GridBagConstraints.WEST;
            c.gridwidth = 1;
            panel.add(containerLabel, c);

            //Add container file textfield button pair
            c.weightx = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;

            txtContainerFile.setFont(crossLocaleFont);
            panel.add(txtContainerFile, c);
            panel.add(Box.createHorizontalStrut(10));

            btContainerFile = new ButtonWithFixedTooltip(rb.getString("29"),
                    rb.getString("211"),
                    crossLocaleFont);
            btContainerFile.setFont(crossLocaleFont);
            btContainerFile.addActionListener(IXBImportFrame.this);
            c.fill = GridBagConstraints.NONE;
            c.weightx = 0.0;
            c.gridwidth = GridBagConstraints.REMAINDER;
            panel.add(btContainerFile, c);

	    System.out.println("ImportPanel : Come until here.");
	    vActors = null;
	    try {
	    	    // If the lookup throws, vActors stays null and the frame falls back to Policy mode
	    	    // only.
	    	    Vector lActors = IXBHelper.service.getListOfImportActors(true, rb.getLocale());
		if(lActors != null)  {
			vActors = new Vector();

			// Keep only the first actor of each name
			for(int i=0;i < lActors.size(); i++){
			ActorInfo ai = (ActorInfo)lActors.elementAt(i);

			boolean isAdd = true;
			// Checks names already kept, so duplicates are removed in O(n squared) time while
			// server order is kept.
			for(int j=0;j < vActors.size(); j++)
			if (((ActorInfo)vActors.elementAt(j)).getActorName().equals(ai.getActorName()))  {
				isAdd = false;
				break;
			}
			if(isAdd) vActors.addElement(ai);
		    }
		}
	    }
	    catch(Exception ex) {
		ex.printStackTrace();
		vActors = null;
	    }

	    // Add action/policy file label button pair
            c.anchor = GridBagConstraints.WEST;
            c.gridwidth = 1;

	    panel.add(rbPolicy, c);

	    btPolicyFile = new ButtonWithFixedTooltip(rb.getString("29"),
						      rb.getString("202"),
						      crossLocaleFont);

            btPolicyFile.setFont(crossLocaleFont);
            txtPolicyFile.setFont(crossLocaleFont);
            btPolicyFile.addActionListener(IXBImportFrame.this);

            c.weightx = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            panel.add(txtPolicyFile, c);
            panel.add(Box.createHorizontalStrut(10));

            c.fill = GridBagConstraints.NONE;
            c.weightx = 0.0;
            c.gridwidth = GridBagConstraints.REMAINDER;
            panel.add(btPolicyFile, c);

	    // Group the action and policy radio buttons
	    rbAction.setFont(crossLocaleFont);
	    rbPolicy.setFont(crossLocaleFont);

	    bgActionPolicy.add(rbAction);
	    bgActionPolicy.add(rbPolicy);

	    // With no actors, Policy is preselected and the combo box is never created, so jcbActors
	    // stays null.
	    if(vActors == null || vActors.size() <= 0)
	       rbPolicy.setSelected(true);
	    else {
		rbAction.setSelected(true);

		txtPolicyFile.setEnabled(false);
		txtPolicyFile.setBackground(java.awt.Color.lightGray);

		btPolicyFile.setEnabled(false);

		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		panel.add(rbAction, c);


	    	// Index 0 exists because this branch runs only when vActors has at least one entry.
	    	jcbActors = new JComboBox(vActors);
		jcbActors.setFont(crossLocaleFont);
	    	jcbActors.setSelectedIndex(0);
		jcbActors.setBackground(java.awt.Color.white);
            	c.fill = GridBagConstraints.NONE;
            	c.weightx = 0.0;
            	c.gridwidth = GridBagConstraints.REMAINDER;
            	panel.add(jcbActors, c);
	    }

	    rbAction.addItemListener(new ItemListener(){
		public void itemStateChanged(ItemEvent evt) {
            		if (rbAction.isSelected()) {
				txtPolicyFile.setEnabled(false);
				txtPolicyFile.setBackground(java.awt.Color.lightGray);

				btPolicyFile.setEnabled(false);

				// Selecting Action is possible only after Policy was chosen; jcbActors exists here
				// because rbAction is never added to the panel when there are no actors.
				jcbActors.setEnabled(true);
				jcbActors.setBackground(java.awt.Color.white);
			}
		}
	    });

	    rbPolicy.addItemListener(new ItemListener(){
		public void itemStateChanged(ItemEvent evt) {
            		if (rbPolicy.isSelected()) {
				txtPolicyFile.setEnabled(true);
				txtPolicyFile.setBackground(java.awt.Color.white);

				btPolicyFile.setEnabled(true);

            			// Without actors jcbActors is null, but this listener then only fires when
            			// Policy is first selected during setup.
            			jcbActors.setEnabled(false);
				jcbActors.setBackground(java.awt.Color.lightGray);
			}
		}
	    });

	    // Add conflict and Log File check boxes to panel
            c.gridwidth = GridBagConstraints.REMAINDER;
            panel.add(checkBoxConflict, c);

            c.gridwidth = GridBagConstraints.REMAINDER;
            panel.add(checkBoxLog, c);

            GeneralPanel.addTitledBorder(panel,rb.getString("40"),crossLocaleFont);

            pa.add(panel);
            pa.add(Box.createVerticalStrut(5));
            pa.add(new JSeparator());
            pa.add(Box.createVerticalStrut(5));

            // Fixes the top section at its minimum height so extra room goes to the results area.
            pa.setPreferredSize(pa.getMinimumSize());
            this.add(pa, BorderLayout.NORTH);

            // Setup Results
            JPanel resultsPanel = new JPanel();
            resultsPanel.setLayout(new BorderLayout());
            GeneralPanel.addTitledBorder(resultsPanel,rb.getString("25"),crossLocaleFont);

            // The results area is about ten text lines tall, for example 120 pixels with a
            // 12-point font.
            resultsScrollTA.setPreferredSize(new Dimension(resultsScrollTA.getMinimumSize().width, resultsTA.getFont().getSize() * 10));

            resultsPanel.add(resultsScrollTA,BorderLayout.CENTER);
            this.add(resultsPanel, BorderLayout.CENTER);
        }
    }

    /** addMessage(String message)
     *  appends the passed string to the text area.
     *
     *  @param theMessage message to be appended to the area
     */
    public void addMessage(String theMessage)
    {
        resultsTA.append(theMessage + "\n");
        // Moves the caret to the end to auto-scroll, unless the user clicked in the area to read
        // back.
        if (mouseNotPressed)
            resultsTA.setCaretPosition(resultsTA.getDocument().getLength());
    }

    /** Returns the text currently in the messages text area.
     */
    public String getMessages()
    {
        try
        {
            // Ensure that the messages area has been constructed.
            if (resultsTA == null)
                return "";

            // Retrieve the document from the text area.
            Document doc = resultsTA.getDocument();

            // Ensure that there is a document before trying to retrieve its contents.
            if (doc == null)
                return "";

            // Return the contents of the document as a string.
            return doc.getText(0, doc.getLength());
        }
        catch (Exception e)
        {
            System.out.println("Error!!!");
            e.printStackTrace(System.out);
            return "";
        }
    }

    /** Disables the input controls before an import or preview request
     *  is sent to the server in a new thread.
     */
    public void preExpImpRequest()
    {
        // Action/policy controls and Cancel are not in this list, so they stay as they were during
        // a request.
        impDataTF.setEditable(false);
        rulesFileTF.setEditable(false);
        checkBoxConflict.setEnabled(false);
        checkBoxLog.setEnabled(false);
        impDataBtn.setEnabled(false);
        rulesFileBtn.setEnabled(false);
        saveLog.setEnabled(false);
        submit.setEnabled(false);
        exit.setEnabled(false);
	cancel.setEnabled(true);
	preview.setEnabled(false);
    }


    /** Re-enables the input controls once the request has finished.
     */
    public void postExpImpRequest()
    {
	cancel.setEnabled(false);
	// Clearing these makes a later Cancel press do nothing, since abortServerRequest checks for
	// null.
	currentReq = null;
	currentReqTh = null;
        impDataTF.setEditable(true);
        rulesFileTF.setEditable(true);
        checkBoxConflict.setEnabled(true);
        checkBoxLog.setEnabled(true);
        impDataBtn.setEnabled(true);
        rulesFileBtn.setEnabled(true);
        saveLog.setEnabled(true);
        submit.setEnabled(true);
        exit.setEnabled(true);
	preview.setEnabled(true);
    }

    public void setApplet(JApplet applet) {
        parentApplet = applet;
    }

    public JApplet getApplet() {
        return parentApplet;
    }

    public WTContext getContext()
    {
        WTContext wtc=null;

        // Uses the applet's context when running inside an applet, otherwise the current context.
        if(getApplet() != null) {
            wtc = WTContext.getContext(getApplet());
        }

        if(wtc == null)	wtc = WTContext.getContext();

        return wtc;
    }

	public void abortServerRequest() {
		if (currentReq != null) {
			// Marks the request canceled first, then interrupts its thread to break any blocking
			// wait.
			currentReq.setUserCanceled(true);
		}
		if (currentReqTh != null) {
			currentReqTh.interrupt();
		}
	}
}
