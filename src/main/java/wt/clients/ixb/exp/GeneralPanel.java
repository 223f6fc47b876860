/*
 * Builds the general tab of an export window: a list of chosen object-set generators and a list of
 * filters, each with add and delete buttons, and turns them into an export or preview request.
 * Generator and filter descriptions are fetched from IXBHelper.service once in the constructor and
 * handed to AddItemToListDialog as choices. submitToServer checks the save-as name and rule files,
 * showing an error dialog and returning at the first failure, then builds the request from the
 * list entries and the options on the frame's RulesPanel and runs it on a WTThread.
 * preExpImpRequest and postExpImpRequest lock and unlock the controls around a run, addMessage
 * writes progress to the frame's results area, and abortServerRequest flags and interrupts the
 * running request.
 */
package wt.clients.ixb.exp;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.text.Document;

import wt.clients.ixb.ixbResource;
import wt.clients.ixb.util.ButtonWithFixedTooltip;
import wt.clients.ixb.util.ExpImpServerRequest;
import wt.clients.ixb.util.IXBClientUtil;
import wt.clients.util.FontUtility;
import wt.inf.container.WTContainerRef;
import wt.ixb.clientAccess.ActorInfo;
import wt.ixb.clientAccess.ExpImpServerRequestor;
import wt.ixb.clientAccess.IXBHandlerDescription;
import wt.ixb.clientAccess.IXBHelper;
import wt.ixb.clientAccess.IXBStreamer;
import wt.ixb.clientAccess.ObjectSetFilterInfo;
import wt.ixb.clientAccess.ObjectSetGeneratorInfo;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTThread;

/**
 * Listens to its own four buttons and implements ExpImpServerRequestor so it can be registered on
 * the request built in submitToServer.
 */
public class GeneralPanel extends JPanel implements ActionListener, ExpImpServerRequestor
{

  /**
   * Declared as JFrame, but submitToServer, addMessage and the request hooks cast it to
   * IXBExportFrame, so those methods fail with a ClassCastException for any other frame type.
   */
  private JFrame parent;
  private JList elemList;
  private JList filtersList;
  /**
   * Filled by the constructor and passed to the add dialogs as the choices; set to an empty array
   * if the server call fails, so the dialogs never get null.
   */
  private IXBHandlerDescription[] genArr;
  private IXBHandlerDescription[] filtArr;
  /**
   * Used in submitToServer to open the map and policy rule files as input streams.
   */
  private IXBExportUtility utility = new IXBExportUtility(); 
  /**
   * Shared etched border that both addTitledBorder overloads wrap with a centred title.
   */
  private static Border border = BorderFactory.createEtchedBorder();

  /**
   * actionPerformed dispatches on these exact strings, so each button's setActionCommand must use
   * the matching constant.
   */
  public static final String ADD_TO_ELEMENT_LIST_ACTION_COMMAND
                               = "Add to List of Elements";
  public static final String ADD_TO_FILTER_LIST_ACTION_COMMAND
                               = "Add to List of Filters";
  public static final String DELETE_FROM_ELEMENT_LIST_ACTION_COMMAND
                               = "Delete from List of Elements";
  public static final String DELETE_FROM_FILTER_LIST_ACTION_COMMAND
                               = "Delete from List of Filters";

  ResourceBundle rb;


	/**
	 * Static, so every new panel overwrites it in its constructor; the lists, buttons, borders,
	 * dialogs and results area all use it.
	 */
	private static Font crossLocaleFont = null;
	/**
	 * The frame's results text area, fetched lazily by submitToServer or addMessage; while it is
	 * null, getMessages returns an empty string.
	 */
	private JTextArea resTA = null;

    private ButtonWithFixedTooltip addToElemListBtn;
    private ButtonWithFixedTooltip deleteFromElemListBtn;
    private ButtonWithFixedTooltip addToFilterListBtn;
    private ButtonWithFixedTooltip deleteFromFilterListBtn;
    /**
     * When true, addMessage moves the caret to the end after each append; when false, new text is
     * appended without scrolling.
     */
    private boolean mouseNotPressed;

	/**
	 * Set together in submitToServer when a run starts and cleared in postExpImpRequest;
	 * abortServerRequest acts only on whichever is non-null.
	 */
	private WTThread currentReqTh = null;
    private ExpImpServerRequest currentReq = null;
    
    /**
     * Passed unchanged to ExpImpServerRequest.initForExport as the container of the export.
     */
    WTContainerRef containerRef;

  /**
   * Stacks two titled sections vertically, each a scrolling list with an add/delete button column
   * on its right, then loads the generator and filter descriptions from the server.
   */
  public GeneralPanel(javax.swing.JFrame parent, ResourceBundle rb, WTContainerRef containerRef)
  {
    super();
    this.parent = parent;
    this.rb = rb;
    this.containerRef = containerRef;
    mouseNotPressed = true;
    setLayout(new BoxLayout( this, BoxLayout.Y_AXIS));
    /////////////////////////////////////
    // elements ( List + Buttons)
    /////////////////////////////////////
    JPanel elemsPanel = new JPanel();

    // hook for localization
    crossLocaleFont = FontUtility.getCrossLocaleFont(elemsPanel.getFont(),WTContext.getContext(this).getLocale());

    // crossLocaleFont must already be set at this point, because the border title and every
    // component built below use it.
    addTitledBorder(elemsPanel,rb.getString("9"),crossLocaleFont);

    elemsPanel.setLayout(new BorderLayout(10,10));
    elemList = new JList();
    // Multiple-interval selection lets one delete click remove several entries; see
    // deleteItemFromList.
    elemList.setVisibleRowCount(2);
    elemList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    elemList.setFont(crossLocaleFont); //hook for localization

    JPanel elemButtonsPanel = new JPanel();
    elemButtonsPanel.setLayout(new BoxLayout( elemButtonsPanel, BoxLayout.Y_AXIS));

    addToElemListBtn = new ButtonWithFixedTooltip(rb.getString("5"),rb.getString("6"),crossLocaleFont);
    addToElemListBtn.setActionCommand(ADD_TO_ELEMENT_LIST_ACTION_COMMAND);
    addToElemListBtn.setFont(crossLocaleFont); 
    String addStr = new String(rb.getString("5")); 
    addToElemListBtn.addActionListener(this);
    deleteFromElemListBtn = new ButtonWithFixedTooltip(rb.getString("7"),rb.getString("8"),crossLocaleFont);
    deleteFromElemListBtn.setActionCommand(DELETE_FROM_ELEMENT_LIST_ACTION_COMMAND);
    deleteFromElemListBtn.setFont(crossLocaleFont); 
    String deleteStr = new String(rb.getString("7")); 
    deleteFromElemListBtn.addActionListener(this);

    // The two buttons sit in a 2x1 GridLayout with 5-pixel gaps, placed in a GridBagLayout panel
    // with default constraints, so the button pair is centred at its preferred size instead of
    // stretching to the list's height.
    JPanel elemPanelPom = new JPanel(); 
    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    elemPanelPom.setLayout( gbl );
    gbc.gridwidth = GridBagConstraints.REMAINDER; // end row 
    GridLayout buttonLayout = new GridLayout(2, 1, 5, 5);
    JPanel elemPanelBtnPom = new JPanel(); 
    elemPanelBtnPom.setLayout(buttonLayout);
    elemPanelBtnPom.add(addToElemListBtn);
    elemPanelBtnPom.add(deleteFromElemListBtn);
    elemPanelPom.add(elemPanelBtnPom, gbc);
    elemButtonsPanel.add(elemPanelPom);
    JScrollPane sp1 = new JScrollPane(elemList);
    sp1.setFont(crossLocaleFont); //hook for localization

    elemsPanel.add(sp1,BorderLayout.CENTER);
    elemsPanel.add(elemButtonsPanel, BorderLayout.EAST);
    add(elemsPanel);
    ////////////////////////////////
    //  filters (List + Buttons)
    ////////////////////////////////
    JPanel filtersPanel = new JPanel();
    addTitledBorder(filtersPanel,rb.getString("11"),crossLocaleFont);

    filtersPanel.setLayout(new BorderLayout(10,10));
    filtersList = new JList();
    filtersList.setVisibleRowCount(2);
    filtersList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    filtersList.setFont(crossLocaleFont); //hook for localization

    JPanel filterButtonsPanel = new JPanel();
    filterButtonsPanel.setLayout(new BoxLayout( filterButtonsPanel, BoxLayout.Y_AXIS));

    addToFilterListBtn = new ButtonWithFixedTooltip(rb.getString("5"),rb.getString("12"),crossLocaleFont);
    addToFilterListBtn.setActionCommand(ADD_TO_FILTER_LIST_ACTION_COMMAND);
    addToFilterListBtn.setFont(crossLocaleFont); //hook for localization
    addToFilterListBtn.addActionListener(this);
    deleteFromFilterListBtn = new ButtonWithFixedTooltip(rb.getString("7"),rb.getString("13"),crossLocaleFont);
    deleteFromFilterListBtn.setActionCommand(DELETE_FROM_FILTER_LIST_ACTION_COMMAND);
    deleteFromFilterListBtn.setFont(crossLocaleFont); //hook for localization
    deleteFromFilterListBtn.addActionListener(this);

    JPanel filterPanelPom = new JPanel(); 
    // Reuses the element section's GridBagLayout and GridLayout instances and gbc; GridBagLayout
    // stores a copy of the constraints for each added component, so sharing them does not couple
    // the two sections.
    filterPanelPom.setLayout( gbl );
    JPanel filterPanelBtnPom = new JPanel(); 
    filterPanelBtnPom.setLayout(buttonLayout);
    filterPanelBtnPom.add(addToFilterListBtn);
    filterPanelBtnPom.add(deleteFromFilterListBtn);
    gbc.gridwidth = GridBagConstraints.REMAINDER; // end row
    filterPanelPom.add(filterPanelBtnPom, gbc);
    filterButtonsPanel.add(filterPanelPom);
    JScrollPane sp2 = new JScrollPane(filtersList);
    sp2.setFont(crossLocaleFont); //hook for localization

    filtersPanel.add(sp2,BorderLayout.CENTER);
    filtersPanel.add(filterButtonsPanel, BorderLayout.EAST);
    add(filtersPanel);
            
	try
	{
		// If fetching the lists fails, genArr and filtArr are set to empty arrays before they are
		// passed to the add dialogs.
		genArr = IXBHelper.service.getGeneratorList(true, rb.getLocale());
		filtArr = IXBHelper.service.getFilterList(true, rb.getLocale());
	}
	catch(WTException e)
	{
		System.out.println("ERROR!!! : Could not get list of Generators and Filters from the server!!!");
		// The null checks keep a list that was fetched before the other call threw; only the list
		// that failed becomes empty.
		if (genArr == null)
			genArr = new IXBHandlerDescription[0];
		if (filtArr == null)
			filtArr = new IXBHandlerDescription[0];
	}

  }//GeneralPanel()

  /**
   * The add commands open an AddItemToListDialog on the matching list with the matching
   * description array (elements get genArr, filters get filtArr); the delete commands remove the
   * selected entries of that list right away.
   */
  public void actionPerformed(ActionEvent ae)
  {
    String command = ae.getActionCommand();

    if ( command.equals( ADD_TO_ELEMENT_LIST_ACTION_COMMAND))
     {
          
        new AddItemToListDialog( parent, this, elemList, genArr, rb.getString("3"), true ).show(); 
    } 
    else if ( command.equals( ADD_TO_FILTER_LIST_ACTION_COMMAND ))
     {
         new AddItemToListDialog( parent, this, filtersList, filtArr, 
							  rb.getString("86"), false ).show(); 
    }
    else if ( command.equals( DELETE_FROM_ELEMENT_LIST_ACTION_COMMAND ) ) 
     {
        deleteItemFromList( elemList ); 
    }
    else if ( command.equals( DELETE_FROM_FILTER_LIST_ACTION_COMMAND ) )
    {
           deleteItemFromList( filtersList ); 
    }

  }// actionPerformed()

  /**
   * Inserts item so that the list stays sorted case-insensitively by toString() and selects it. A
   * model that is not a DefaultListModel is replaced by an empty one first, dropping whatever that
   * model held.
   */
  void addItemToList( JList list, Object item )
  {
    int selIdx = list.getSelectedIndex();
    if ( !( list.getModel() instanceof DefaultListModel ))
      list.setModel( new DefaultListModel() );
    DefaultListModel dlm = (DefaultListModel)list.getModel();
    if( selIdx >= list.getModel().getSize() )
       selIdx = -1;
    // sort new item alphabetically (case-insensetive)
    String newStr = item.toString().toUpperCase();
    int sz = dlm.getSize();
    // i starts at the size, so an item greater than every entry, or an item added to an empty
    // list, goes at the end.
    int i = sz;
    for(int j = 0; j < sz; ++j)
    {
         String elStr = dlm.elementAt( j ).toString().toUpperCase(); 
         // Takes the first entry not less than the new text, so an equal entry is pushed after it.
         // Example: entries ["alpha", "Delta"], item "beta": "BETA" is greater than "ALPHA" and
         // not greater than "DELTA", so i = 1 and the result is ["alpha", "beta", "Delta"].
         if( newStr.compareTo( elStr ) <= 0 )
         {
           i = j;
           break;
         } 
    }//for j
    dlm.add( i, item );
    list.setSelectedIndex(i);
  }

  private void deleteItemFromList( JList list )
  {
        // JList returns the selected indices in ascending order; with {1, 3} selected, the loop
        // below removes index 3 and then index 1.
        int selIdx[] = list.getSelectedIndices();
        if( selIdx.length == 0 )
        {
          System.out.println("No list item has been selected");
          return;
        }
        // The cast is only reached when something is selected, which needs a non-empty list.
        DefaultListModel dlm = (DefaultListModel)list.getModel();
        // remove from high index down so the remaining indices stay valid
        int i = selIdx.length - 1;
        while( i >=0 )
          dlm.removeElementAt( selIdx[i--] );

  }//deleteItemFromList(

  /**
   * Titles the panel at the top centre using the shared etched border and the default title font.
   */
  public static void addTitledBorder( javax.swing.JPanel pnl, String header )
  {
    pnl.setBorder( BorderFactory.createTitledBorder( border, header, 
                              TitledBorder.CENTER, TitledBorder.TOP ));
  }

  // localized version:
  public static void addTitledBorder( javax.swing.JPanel pnl, String header, Font fnt)
  {
    // Same as the overload above, but draws the title in fnt.
    pnl.setBorder( BorderFactory.createTitledBorder( border, header, 
                              TitledBorder.CENTER, TitledBorder.TOP, fnt ));
  }

	/**
	 * Runs the checks in a fixed order, and any failure shows a dialog and returns before a
	 * request exists: save-as name (export only), at least one element, overwrite confirmation,
	 * writability, map rules file, policy rules file. It then builds the generator and filter info
	 * arrays, reads the options and the actor, and starts the request thread. Any exception is
	 * appended to the results area instead of being shown in a dialog. run_preview=true skips
	 * every check that concerns the output file.
	 */
	void submitToServer(boolean run_preview)
	{
		resTA = ((IXBExportFrame)parent).getResultsAndDetailsTA();
		// Each run starts from an empty results area.
		resTA.setText("");
		resTA.setFont(crossLocaleFont); //hook for localization
		
		try
		{
			String saveas_name = ((RulesPanel)(((IXBExportFrame)parent).rPanel)).saveAsTF.getText();
			IXBExportUtility utility = new IXBExportUtility();

			int nitems = elemList.getModel().getSize();
			if(( !run_preview ) && (( saveas_name == null ) || ( saveas_name.equals(""))))
			{
				Object[] buttons = new Object[1];
				buttons[0] = rb.getString("37");
				JOptionPane jop = new JOptionPane(
					rb.getString("117"),
					JOptionPane.ERROR_MESSAGE,
					JOptionPane.DEFAULT_OPTION,
					null,
					buttons, buttons[0]);
 				jop.setFont(crossLocaleFont); //hook for localization
				jop.createDialog(parent, rb.getString("118")).show();
				return;
			}//if((saveas_name == null)...

			// Applies to preview and export alike; a request without elements is never sent.
			if(nitems == 0)
			{
				Object[] buttons = new Object[1];
				buttons[0] = rb.getString("37");
				JOptionPane jop = new JOptionPane(
					rb.getString("16"),
					JOptionPane.ERROR_MESSAGE,
					JOptionPane.DEFAULT_OPTION,
					null,
					buttons, buttons[0]);
 				jop.setFont(crossLocaleFont); //hook for localization
				jop.createDialog(parent, rb.getString("17")).show();
				return;
			}//if(nitems == 0)
			
			// support saving to: C:/some_path/export.wt
			if((saveas_name.indexOf(":") == 1) && (saveas_name.length() > 2) && (saveas_name.charAt(2) != '\\') && (saveas_name.charAt(2) != '/'))
			{
				// Example: "C:export.wt" passes the test, since ':' is at index 1 and index 2
				// holds 'e'; it splits into "C:" and "export.wt" and becomes "C:/export.wt".
				// "C:/export.wt" and "C:\export.wt" are left unchanged.
				String disk = saveas_name.substring(0,2);
				String path = saveas_name.substring(2);
				saveas_name = disk + "/" + path;
			}//if((saveas_name.indexOf(":") == 1)...
								
			// Uses the name after the drive-letter rewrite, so the existence check and the later
			// writability check test the same path that is sent.
			if ((!run_preview) && utility.doesFileExist(saveas_name))
			{
				Object[] buttons = new Object[2];
				buttons[0] = rb.getString("70");
				buttons[1] = rb.getString("71");
				Object[] args = new Object[]{saveas_name};
				System.out.println("saveasFileName=" + saveas_name);
				String mess = WTMessage.getLocalizedMessage (
										"wt.clients.ixb.ixbResource",
										ixbResource.REPLACE_EXISTING_EXPORT_FILE,
										args);  
				System.out.println("Message=" + mess);
				JOptionPane jop = new JOptionPane(
					mess,
					JOptionPane.WARNING_MESSAGE,
					JOptionPane.YES_NO_OPTION,
					null,
					buttons, buttons[0]);
 				jop.setFont(crossLocaleFont); //hook for localization
				jop.createDialog(parent, rb.getString("69")).show();
				// getValue() gives the chosen button object, or null if the dialog was closed;
				// anything but the first button cancels the export.
				String selected = (String)jop.getValue();
				if(selected == null || selected.equals(buttons[1]))
					return;
			}//if(!run_preview) && utility.doesFileExist(saveas_name)


			if ((!run_preview) && (!IXBClientUtil.fileIsWritable(saveas_name)))
			{
				Object[] buttons = new Object[1];
				buttons[0] = rb.getString("37");
				JOptionPane jop = new JOptionPane(
					rb.getString("91"),
					JOptionPane.ERROR_MESSAGE,
					JOptionPane.DEFAULT_OPTION,
					null,
					buttons, buttons[0]);
 				jop.setFont(crossLocaleFont); //hook for localization
				jop.createDialog(parent, rb.getString("92")).show();
				return;
			}// if ((!run_preview)...

			// Stored in the client context even for a preview.
			WTContext.getContext().put("user.client_save_as_file", saveas_name);


			ObjectSetGeneratorInfo[] genArr = null;
			ObjectSetFilterInfo[] filArr = null;
			
			IXBStreamer mapStreamer = null;
			IXBStreamer policyStreamer = null;
			
			//fill the arrays

			//generator list
			if (! (elemList.getModel() instanceof DefaultListModel))
			{
			}
			else
			{
				DefaultListModel dlm = (DefaultListModel)elemList.getModel();
				// Sized to the model, so each entry fills one slot in list order; each entry must
				// be an IXBSelectedNavInfo, or the cast throws into the catch below.
				genArr = new ObjectSetGeneratorInfo[dlm.size()];
									
				Enumeration e = dlm.elements();
				int i = 0;
				while (e.hasMoreElements())
				{
					IXBSelectedNavInfo info = (IXBSelectedNavInfo)e.nextElement();
					ObjectSetGeneratorInfo objSet = new ObjectSetGeneratorInfo (info.getNavId(), info.getTechData());
					genArr[i++] = objSet;
				}
			}//else
			
			// An empty array is sent rather than null when no info was built.
			if (genArr == null)
			{
				genArr = new ObjectSetGeneratorInfo[0];
			}
			
				
			//filter list
			if (!(filtersList.getModel() instanceof DefaultListModel))
			{
			}
			else
			{
				DefaultListModel dlm = (DefaultListModel)filtersList.getModel();
				Enumeration e = dlm.elements();
				filArr = new ObjectSetFilterInfo[dlm.size()];
				int i = 0;
				while (e.hasMoreElements())
				{
					IXBSelectedNavInfo info = (IXBSelectedNavInfo)e.nextElement();
					ObjectSetFilterInfo filSet = new ObjectSetFilterInfo (info.getNavId(), info.getTechData());
					filArr[i++] = filSet;
				}
			}

			// The filter list may be empty; then the request carries a zero-length array.
			if (filArr == null)
			{
				filArr = new ObjectSetFilterInfo[0];
			}
			
			// options
			boolean jiar = ((RulesPanel)(((IXBExportFrame)parent).rPanel)).checkBoxJarInJar.isSelected();
			// Both checkbox values are read only here and passed unchanged to initForExport.
			boolean wlog = ((RulesPanel)(((IXBExportFrame)parent).rPanel)).checkBoxLog.isSelected();

			//map rules file
			String map_rules_fn = ((RulesPanel)(((IXBExportFrame)parent).rPanel)).mapRulesTF.getText();
			// The map rules file is optional: empty text skips both this check and the streamer
			// below, while non-empty text must name an existing file.
			if (map_rules_fn.length() > 0 && !utility.doesFileExist(map_rules_fn))
			{
					Object[] buttons = new Object[1];
					buttons[0] = rb.getString("37");
					JOptionPane jop = new JOptionPane(
						rb.getString("111"),
						JOptionPane.ERROR_MESSAGE,
						JOptionPane.DEFAULT_OPTION,
						null,
						buttons, buttons[0]);
	 				jop.setFont(crossLocaleFont); //hook for localization
					jop.createDialog(parent, rb.getString("94")).show();
					return;
			}//if (map_rules_fn.length() > 0 && !utility.doesFileExist(map_rules_fn))
			
			// The stream is opened only after the existence check has passed.
			if (map_rules_fn != null && !map_rules_fn.equals(""))
				mapStreamer = new IXBStreamer(this.utility.getFileInputStream(map_rules_fn), 
											  "stream_to_server");

			//policy rules file
			String policy_fn = ((RulesPanel)(((IXBExportFrame)parent).rPanel)).policyRulesTF.getText();
			// The policy path is ignored unless rbPolicy is selected; setting it to null skips
			// both the existence check and the streamer.
			if(! ((RulesPanel)(((IXBExportFrame)parent).rPanel)).rbPolicy.isSelected())
			{
				policy_fn = null;
			}
			if( (policy_fn != null) && (policy_fn.length() > 0))
			{
				if(! utility.doesFileExist(policy_fn))
				{
					Object[] buttons = new Object[1];
					buttons[0] = rb.getString("37");
					JOptionPane jop = new JOptionPane(
						rb.getString("203"),
						JOptionPane.ERROR_MESSAGE,
						JOptionPane.DEFAULT_OPTION,
						null,
						buttons, buttons[0]);
	 				jop.setFont(crossLocaleFont); //hook for localization
					jop.createDialog(parent, rb.getString("203")).show();
					return;
				}//if(! utility.doesFileExist(policy_fn))
			}//if( policy_fn != null && policy_fn.length > 0)

			
			if (policy_fn != null && !policy_fn.equals(""))
				policyStreamer = new IXBStreamer(this.utility.getFileInputStream(policy_fn), 
											  "stream_to_server");

			//getting the actor's name

			int selactor = ((RulesPanel)(((IXBExportFrame)parent).rPanel)).jcbActors.getSelectedIndex();
			// The combo box index selects the ActorInfo in vActors at the same position; with no
			// selection the index is -1, elementAt throws, and the catch reports it.
			ActorInfo actorinfo = (ActorInfo)(((RulesPanel)(((IXBExportFrame)parent).rPanel)).vActors.elementAt(selactor));
			String actor = actorinfo.getActorName();			

			// Keeps only the part after the last separator, File.separator or "/", so
			// "C:/dir/export.wt" becomes "export.wt". A name with no separator gives
			// lastIndexOf -1 + 1 = 0, which keeps the whole name.
			String file = saveas_name.substring(Math.max(saveas_name.lastIndexOf( File.separator), saveas_name.lastIndexOf('/')) + 1, saveas_name.length());

			// Writes the preview or the export start message before the thread is started, so it
			// appears first in the results area.
			if(run_preview)
				addMessage(rb.getString("401") + "\n");
			else
				addMessage(rb.getString("97") + "\n");

			// The requestor is set before the thread starts. The request then runs off the event
			// thread, so the window stays responsive and the cancel button can reach
			// abortServerRequest.
			currentReq = ExpImpServerRequest.initForExport(containerRef,genArr,filArr,mapStreamer,run_preview,wlog,policyStreamer,actor,file,jiar);
			currentReq.setExpImpServerRequestor(this);
			currentReqTh = new WTThread(currentReq);
			currentReqTh.start();

		}
		catch(Exception e)
		{
			// resTA was fetched at the top of the method, so the error text always has somewhere
			// to go.
			System.out.println("Error!!!");
			String mess = e.getLocalizedMessage();
			mess += "\n" + rb.getString("98") + rb.getString("100");
 			resTA.append(mess + "\n");
			e.printStackTrace (System.out);
		}
	}//submitToServer(...

	/**
	 * Returns the whole text of the results area, or an empty string if the area was never
	 * fetched, has no document, or reading it throws.
	 */
	public String getMessages()
	{
		try
		{
			String messages = "";
			if(resTA == null)
				return messages;
			Document doc = resTA.getDocument();
			if(doc == null)
				return messages;
			messages = doc.getText(0, doc.getLength());
			return messages;
		}
		catch(Exception e)
		{
			System.out.println("Error!!!");
			e.printStackTrace (System.out);
		}
		return "";
	}//getMessages()

	/**
	 * Synchronized so that appends from more than one thread do not interleave. Fetches the text
	 * area on first use, since it can be called before submitToServer has run.
	 */
	public synchronized void addMessage(String message)
	{
		if(resTA == null)
			resTA = ((IXBExportFrame)parent).getResultsAndDetailsTA();
		resTA.append(message + "\n");

		// Setting the caret to the document length scrolls the area to the newest line; this is
		// skipped while mouseNotPressed is false.
		if(getMouseNotPressed())
			resTA.setCaretPosition(resTA.getDocument().getLength());

	}//addMessage(...
	


	/**
	 * Makes the rule fields read-only and disables the file buttons, the checkboxes, this panel's
	 * four list buttons and the frame's actions, leaving only cancel enabled while a request runs.
	 */
	public void preExpImpRequest()
	{
			((RulesPanel)(((IXBExportFrame)parent).rPanel)).saveAsTF.setEditable(false); 
			((RulesPanel)(((IXBExportFrame)parent).rPanel)).mapRulesTF.setEditable(false);
			((RulesPanel)(((IXBExportFrame)parent).rPanel)).saveAsBtn.setEnabled(false);
			((RulesPanel)(((IXBExportFrame)parent).rPanel)).mapRulesBtn.setEnabled(false);
			((RulesPanel)(((IXBExportFrame)parent).rPanel)).checkBoxJarInJar.setEnabled(false);
			((RulesPanel)(((IXBExportFrame)parent).rPanel)).checkBoxLog.setEnabled(false);
			((RulesPanel)(((IXBExportFrame)parent).rPanel)).policyRulesTF.setEditable(false);
			((RulesPanel)(((IXBExportFrame)parent).rPanel)).policyRulesBtn.setEnabled(false);
			addToElemListBtn.setEnabled(false);
			deleteFromElemListBtn.setEnabled(false);
			addToFilterListBtn.setEnabled(false);
			deleteFromFilterListBtn.setEnabled(false);
			((IXBExportFrame)parent).setConfigSpec.setEnabled(false);
			((IXBExportFrame)parent).submit.setEnabled(false);
			((IXBExportFrame)parent).exit.setEnabled(false);
			((IXBExportFrame)parent).preview.setEnabled(false);
			((IXBExportFrame)parent).saveLog.setEnabled(false);
			((IXBExportFrame)parent).help.setEnabled(false);
			((IXBExportFrame)parent).cancel.setEnabled(true);
	
	
	}//preExpImpRequest()

	/**
	 * Re-enables what preExpImpRequest disabled, and disables cancel. Clearing currentReq and
	 * currentReqTh makes a later abortServerRequest call do nothing.
	 */
	public void postExpImpRequest()
	{
			((RulesPanel)(((IXBExportFrame)parent).rPanel)).saveAsTF.setEditable(true);
			((RulesPanel)(((IXBExportFrame)parent).rPanel)).mapRulesTF.setEditable(true);
			((RulesPanel)(((IXBExportFrame)parent).rPanel)).saveAsBtn.setEnabled(true);
			((RulesPanel)(((IXBExportFrame)parent).rPanel)).mapRulesBtn.setEnabled(true);
			((RulesPanel)(((IXBExportFrame)parent).rPanel)).checkBoxLog.setEnabled(true);
			((RulesPanel)(((IXBExportFrame)parent).rPanel)).checkBoxJarInJar.setEnabled(true);
			((RulesPanel)(((IXBExportFrame)parent).rPanel)).policyRulesTF.setEditable(true);
			((RulesPanel)(((IXBExportFrame)parent).rPanel)).policyRulesBtn.setEnabled(true);
			addToElemListBtn.setEnabled(true);
			deleteFromElemListBtn.setEnabled(true);
			addToFilterListBtn.setEnabled(true);
			deleteFromFilterListBtn.setEnabled(true);

			currentReq = null;
			currentReqTh = null;

			((IXBExportFrame)parent).cancel.setEnabled(false);
			((IXBExportFrame)parent).setConfigSpec.setEnabled(true);
			((IXBExportFrame)parent).submit.setEnabled(true);
			((IXBExportFrame)parent).exit.setEnabled(true);
			((IXBExportFrame)parent).preview.setEnabled(true);
			((IXBExportFrame)parent).saveLog.setEnabled(true);
			((IXBExportFrame)parent).help.setEnabled(true);

	}//postExpImpRequest()
	
	/**
	 * Stores the value as given; addMessage auto-scrolls only while it is true.
	 */
	public void setMouseNotPressed(boolean pressed)
	{
		mouseNotPressed = pressed;
	}
	
	public boolean getMouseNotPressed()
	{
		return mouseNotPressed;
	}
	
	/**
	 * Sets the cancel flag on the request first, then interrupts its thread; either step is
	 * skipped when its field is null, as it is before any run starts or after postExpImpRequest.
	 */
	public void abortServerRequest()
	{
		if(currentReq != null)
		{
			currentReq.setUserCanceled(true);
		}
		if(currentReqTh != null)
			currentReqTh.interrupt();
	}//abortServerRequest


}// class GeneralPanel
