package wt.clients.ixb.exp;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import wt.clients.gui.MessageDialog;
import wt.clients.ixb.IXBOptions;
import wt.clients.ixb.util.ButtonWithFixedTooltip;
import wt.clients.util.FontUtility;
import wt.help.HelpSystem;
import wt.help.NFHelpSystem;
import wt.ixb.clientAccess.IXBHelper;
import wt.ixb.clientAccess.IXBObjectInfo;
import wt.util.WTContext;
import wt.util.WTException;

/**
 * Gets the form to enter search criteria, the requested object set
 * and displays the result in a list. The user can select objects
 * and add them to the selected objects list. 
 */

 
 
public class NavigatorSearchDialog extends JDialog
                                   implements ActionListener  {
    
    /** The object result list.*/
    private JList objectJList;
    /** An array with input fields for the search criteria.*/
    private JTextField[] inputFields;
    /** An array holding infos for each object found. These infos hold the object Id.*/
    private IXBObjectInfo[] objectInfoList = null;
    /** The name of the search object set.*/
    private String navigatorId;
    /** The list with selected objects.*/
    private JList objectSetList;
    /** The instance of the GeneralPanel.*/
    private GeneralPanel genPanel;
    /** Navigator id of the folder content navigator.*/ 
    private static final String FOLDER_NAVIGATOR_ID = "folderContent";
    private static final String CMD_FIND = "Find";
    private static final String CMD_OK = "OK";
    private static final String CMD_CANCEL = "Cancel";
    
    /**
     * Debug output goes through PP and only runs when this is true.
     */
    static private boolean DEBUG = false;

    private static Font crossLocaleFont= null;
     /** The label and action command of the help button*/
    private String helpLbl;
    
    /** the object that show the help info*/
    private HelpSystem helpSystem;

    

    
    /*
        Constructor.
        @param frame the owner
        @param genPanel the caller
        @param objectSetList the selected objects list
        @param navigatorId the type of object to search for
    */
    public NavigatorSearchDialog(JFrame frame, 
                                 GeneralPanel genPanel,
                                 JList objectSetList,
                                 String navigatorId) throws WTException{

        super(frame); 
        PP("NavigatorSearchDialog started");
        this.navigatorId = navigatorId;
        this.objectSetList = objectSetList;
        this.genPanel = genPanel;
        // This trace is printed every time, whatever the value of DEBUG.
        System.out.println("++++ constructor: NavigatorSearchDialog, navigatorId " + navigatorId);

        // dialog characteristics
        setModal(true);
        
        int width = 400;
        int height = 300;
        setSize(width, height);
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Centers the 400x300 dialog on the screen, e.g. a 1920x1080 screen puts it at (760, 390).
        setLocation((screenSize.width - width)/2, (screenSize.height - height)/2);
        // Closing from the window frame disposes the dialog without adding anything, the same as
        // Cancel.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle(genPanel.rb.getString("18"));

        PP("NavigatorSearchDialog 01");
        JPanel topPanel = new JPanel();
        // The font is kept in a static field, so every instance shares the one fitted to the
        // locale of the most recent dialog.
        crossLocaleFont= FontUtility.getCrossLocaleFont( topPanel.getFont(),
            WTContext.getContext(this).getLocale() );
        topPanel.setLayout(new BorderLayout(5, 5));
        getContentPane().add(topPanel);
        
        PP("NavigatorSearchDialog 02");
        // create the search criteria panel
        JPanel criteriaPanel = new JPanel();
        criteriaPanel.setLayout(new BoxLayout(criteriaPanel, BoxLayout.Y_AXIS));
        Border b1 = BorderFactory.createEtchedBorder();
        // get the name of the set of objects to seacrh for and the search field names
        String[] names = IXBHelper.service.getNavigatorTopObjectsSearchSpec(navigatorId, genPanel.rb.getLocale());        
        // names[0] is the title of the object set searched for, and names[1..] are the search
        // field labels. The spec must have at least one element, or this line throws.
        Border b2 = BorderFactory.createTitledBorder(b1, names[0], TitledBorder.CENTER, TitledBorder.TOP, crossLocaleFont);
        criteriaPanel.setBorder(b2);

        PP("NavigatorSearchDialog 04 names=" + names);
        // create the search field panel
        int l = names.length - 1;
        PP("NavigatorSearchDialog 04 l=" + l);
        inputFields = new JTextField[l];
        GridBagConstraints gbc;
        JLabel label;
        JPanel fieldPanel = new JPanel();
        fieldPanel.setLayout(new GridBagLayout());
        gbc = new GridBagConstraints();
        // The shared gbc is reset at the start of every row because the previous row left
        // gridwidth at 0, the last-in-row value.
        for (int i = 0; i < l; i++) {
            gbc.fill=GridBagConstraints.HORIZONTAL;
            gbc.gridwidth=1;
            gbc.insets = new Insets(0, 0, 0, 0);
            gbc.anchor = GridBagConstraints.WEST;
            PP("Name[" + (i+1) + "] ="+ names[i+1]);
            // create the label
            label = new JLabel(names[i+1], JLabel.LEFT);
            label.setFont(crossLocaleFont);

            fieldPanel.add(label, gbc);
            // add a lefthand struct
            fieldPanel.add(Box.createHorizontalStrut(10));
            // create the input field and put it in a JPanel
            inputFields[i] = new JTextField(24);
            inputFields[i].setFont(crossLocaleFont);

            // last in row
            gbc.gridwidth=GridBagConstraints.REMAINDER;
            fieldPanel.add(inputFields[i], gbc);
            // The same fieldPanel is added on every pass. Swing keeps a component in one parent
            // only, so the criteria panel ends up holding it once.
            criteriaPanel.add(fieldPanel);
        }
        
        PP("NavigatorSearchDialog 05");
        // add Find buttons group         
        JPanel buttonPanel1 = new JPanel();    
        
        String buttDesc = genPanel.rb.getString("20");
        String tipStr = genPanel.rb.getString("21");
        // Each button gets the cross-locale font both in its constructor and again by setFont
        // below.
        ButtonWithFixedTooltip buttFind = new ButtonWithFixedTooltip(buttDesc, tipStr, crossLocaleFont);
        buttFind.setActionCommand(CMD_FIND);
        buttFind.setFont(crossLocaleFont);
        buttFind.addActionListener(this);
        buttonPanel1.add(buttFind);

        criteriaPanel.add(buttonPanel1);

        PP("NavigatorSearchDialog 06");
        topPanel.add(criteriaPanel, BorderLayout.NORTH);
        
        // add list of possible objects
        PP("NavigatorSearchDialog 07");
        objectJList = new JList();
        objectJList.setFont(crossLocaleFont);
        objectJList.setVisibleRowCount(6);
        //Allow multiple, also non contiguous numbers, selection
        objectJList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION); //multi selection
        JScrollPane scrollPane = new JScrollPane(objectJList);
        scrollPane.setFont(crossLocaleFont);
        topPanel.add(scrollPane, BorderLayout.CENTER);
        PP("NavigatorSearchDialog 08");
        //add OK and cancel button group         
        JPanel buttonPanel2 = new JPanel();        

        buttDesc = genPanel.rb.getString("37");
        tipStr = genPanel.rb.getString("79");
        ButtonWithFixedTooltip buttOK = new ButtonWithFixedTooltip(buttDesc, tipStr, crossLocaleFont);
        buttOK.setFont(crossLocaleFont);
        buttOK.setActionCommand(CMD_OK);
        buttOK.addActionListener(this);
        buttDesc = genPanel.rb.getString("38");
        tipStr = genPanel.rb.getString("80");
        ButtonWithFixedTooltip buttCancel = new ButtonWithFixedTooltip(buttDesc, tipStr, crossLocaleFont);
        buttCancel.setFont(crossLocaleFont);
        buttCancel.setActionCommand(CMD_CANCEL);
        buttCancel.addActionListener(this);
        helpLbl = genPanel.rb.getString("72");
        tipStr = genPanel.rb.getString("76");
        ButtonWithFixedTooltip buttHelp = new ButtonWithFixedTooltip(helpLbl, tipStr, crossLocaleFont);
        buttHelp.setFont(crossLocaleFont);
        // The help button uses its localized label as action command, so actionPerformed compares
        // against helpLbl rather than a fixed constant.
        buttHelp.setActionCommand(helpLbl);
        buttHelp.addActionListener(this);

        JPanel buttonPanelHelp = new JPanel();
        buttonPanelHelp.setLayout(new GridLayout(1, 3, 5, 5));
        buttonPanelHelp.add(buttOK);
        buttonPanelHelp.add(buttCancel);
        buttonPanelHelp.add(buttHelp);
        buttonPanel2.add(buttonPanelHelp);
        PP("NavigatorSearchDialog 09");
        topPanel.add(buttonPanel2, BorderLayout.SOUTH);
        PP("NavigatorSearchDialog 10");

         //Show the help info
            try {
                // The owner frame must be an IXBExportFrame. Any failure here, including a failed
                // cast, is only reported to the user, which leaves helpSystem null, and a later
                // Help click then does nothing.
                helpSystem = new NFHelpSystem("ExportImport",
                                              ((IXBExportFrame)frame).getContext().getAppletContext(),
                                                    ((IXBExportFrame)frame).getContext().getCodeBase(),
                                                    IXBOptions.HELP_TARGET,
                                                    ResourceBundle.getBundle(IXBOptions.HELP_RESOURCE, WTContext.getContext().getLocale()));
             } catch(Exception busyE) {
				 	busyE.printStackTrace();
                new MessageDialog(this, true, busyE.getLocalizedMessage()).setVisible(true);
            }
        
    }

    /**
       Implementation of ActionListener interface which operates on the find, OK, cancel and help buttons.
       @param e ActionEvent
      */
   public void actionPerformed(ActionEvent e) {
       PP("actionPerformed 00");

        String command = e.getActionCommand();
       PP("actionPerformed command=" + command);

       if (command.equals(CMD_FIND)) {
            // search
            int l = inputFields.length;
            PP("actionPerformed l=" + l);
            String[] searchSpec = new String[l];
            for (int i = 0 ; i < l; i++) {
                PP("actionPerformed inputFields[i].getText()=" + inputFields[i].getText());
                searchSpec[i] = inputFields[i].getText();
            }

            try {
                PP("actionPerformed 02");
                // A null containerRef searches without a container scope; otherwise the search is
                // limited to that container.
                if (genPanel.containerRef == null) {
                        objectInfoList = IXBHelper.service.findNavigatorTopObjectsBySearchSpec(navigatorId, searchSpec);
                }
                else {
                        objectInfoList = IXBHelper.service.findNavigatorTopObjectsBySearchSpec(navigatorId, searchSpec, genPanel.containerRef);
                }   
                PP("actionPerformed 03");
            }
            catch (Exception wte) {
                // handle exception
                PP("Exception =<" + wte + ">");
                wte.printStackTrace();
                new MessageDialog(this, true, wte.getLocalizedMessage()).setVisible(true);  
                // The earlier result list is left as it was, because setListData below is skipped.
                return; 
            }
            PP("actionPerformed 03");
            objectJList.setListData(objectInfoList);
            ListModel listM = objectJList.getModel();
            int size = listM.getSize();
            // An empty result only shows a notice. The list is still cleared, since setListData
            // has already run.
            if (size <= 0) {
                JOptionPane.showMessageDialog((JFrame)this.getOwner(), genPanel.rb.getString("110"), genPanel.rb.getString("109"), JOptionPane.PLAIN_MESSAGE);
            }
       }
       else if (command.equals(CMD_OK)) {
            PP("actionPerformed 08");

            // selected item to selected objest list
             int[] indexes = objectJList.getSelectedIndices();
             //If no field has been selected, an alert message will show up
             if ( indexes.length == 0 ){
                 JOptionPane.showMessageDialog((JFrame)this.getOwner(), genPanel.rb.getString("214"), genPanel.rb.getString("213"), JOptionPane.ERROR_MESSAGE);
                 return;
             }
             ListModel listM = objectJList.getModel();

             for ( int i=0; i<indexes.length; i++) {
                 // A selected index must lie inside the current model. Hitting this check leaves
                 // the whole OK action without closing the dialog, and items added earlier in the
                 // loop stay in the selected objects list.
                 if (indexes[i] >= listM.getSize() || indexes[i] == -1) {
                    // no list item has been selected
                    PP("No list item has been selected");
                    return;
                 }

                 PP("actionPerformed 09");
                 // objectInfoList is indexed by the selected positions, so it must still be the
                 // array last passed to setListData. The list is only filled by a Find, so without
                 // one there is nothing to select and this line is not reached.
                 IXBObjectInfo objInfo = objectInfoList[indexes[i]];
                 // The element shown in this debug line is taken at loop counter i, not at the
                 // selected index indexes[i], so it can name a different row than objInfo.
                 PP("actionPerformed 10 - object :" + listM.getElementAt(i));

                 // get object id 
                 String obId = objInfo.getObjectId();
                 PP("actionPerformed obId=" + obId);

                 // add the object to the list of selected objects only if there is a possible export handler 

                 //If the Navigator is folderNavigator, we don't need to get the export handler
                 if(!navigatorId.equals(FOLDER_NAVIGATOR_ID))
                 {
                     // get object type
                     String obType = getObjectType(obId);
                     // look up an export handler for the type
                     Object exportHandler = null;
                     try {
                         exportHandler = IXBHelper.service.getExportHandler(obType);
                     }
                     catch (Exception e1) {
                         exportHandler = null;
                         PP("Exception when calling getExportHandler in NavigatorSearchDialog");
                         e1.printStackTrace();
                     }
                     if (exportHandler == null) {
                         // no export handler, warn user
                         // set up dialog  
                         String[] options = new String[1];        
                         options[0] = genPanel.rb.getString("37");
                         JOptionPane pane = new JOptionPane((genPanel.rb.getString("119") + " : " + obType), JOptionPane.ERROR_MESSAGE, JOptionPane.YES_NO_OPTION, null, options, options[0]);
                         pane.setFont(crossLocaleFont);
                         
                         
                         JDialog dialog = pane.createDialog(this.getParent(), genPanel.rb.getString("119"));
                         dialog.show();
                         // Skips only this object. The remaining selections are still processed,
                         // and the dialog still closes afterwards.
                         continue;
                     }
                 }
                 try {
                     // create the navigator details string
                     String paramString = IXBHelper.service.getNavigatorParamString(navigatorId, obId);
                     // get the descr for that navigator
                     String descr = IXBHelper.service.getLocalizedDescrForInitedGenerator(navigatorId, paramString);
                     // create seleced navigator info object
                     IXBSelectedNavInfo inf = new IXBSelectedNavInfo(paramString, descr, navigatorId);
                     genPanel.addItemToList(objectSetList, inf);             
                 }
                 catch (Exception e2) {
                    // handle exception
                    PP("Exception =<" + e2 + ">");
                    e2.printStackTrace();
                    new MessageDialog(this, true, e2.getLocalizedMessage()).setVisible(true);
                    // A failure here stops the loop with the dialog left open. Objects already
                    // added keep their place in objectSetList.
                    return;
                 }
             }

             PP("actionPerformed 11-1");
            // bail out 
            this.setVisible(false);
            PP("actionPerformed 11-2");
            this.dispose();
            PP("actionPerformed 12");
        }
        else if (command.equals(CMD_CANCEL)) {
            // bail out
            this.dispose();
        }
        else if (command.equals(helpLbl)) {
            if (helpSystem != null)
                helpSystem.showHelp("NavigationSearchContext");
        }


    }


   //Print some information for debugging
   private static void PP(String msg) {
       // Only takes effect when DEBUG is true.
       if (DEBUG) System.out.println("NavigatorSearchDialog: <" + msg + ">");
   }

   /** Gets the object type from an object id */
   private String getObjectType(String objectId) 
   {
       // get type 
        int idx = objectId.indexOf(":");
        // Keeps the part of the id before the first colon as the type, with surrounding blanks
        // removed, e.g. " wt.part.WTPart : 1234" gives "wt.part.WTPart". With no colon, indexOf
        // returns -1 and substring throws StringIndexOutOfBoundsException.
        return objectId.substring(0,idx).trim();        
    }
                                 
}
