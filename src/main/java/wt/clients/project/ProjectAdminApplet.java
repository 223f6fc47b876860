package wt.clients.project;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JPanel;

import symantec.itools.awt.ImagePanel;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.clients.gui.ExceptionDialog;
import wt.clients.gui.MessageDialog;
import wt.clients.util.CheckboxMultiList;
import wt.clients.util.FontUtility;
import wt.clients.util.Hotlink;
import wt.clients.util.RefreshEvent;
import wt.clients.util.RefreshListener;
import wt.clients.util.RefreshService;
import wt.clients.util.TaskDelegate;
import wt.clients.util.TaskDelegateException;
import wt.clients.util.TaskDelegateFactory;
import wt.fc.ModificationNotAllowedException;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.help.HelpSystem;
import wt.help.NFHelpSystem;
import wt.httpgw.URLFactory;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.project.Project;
import wt.team.TeamHelper;
import wt.team.TeamTemplate;
import wt.team.TeamTemplateReference;
import wt.util.InstalledProperties;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTThread;

public class ProjectAdminApplet
  extends Applet
  implements RefreshListener
{

  // Member Variables
  Hashtable templates = null;
  TemplateTable table;
  Hotlink homeLink;
  Hotlink homeLink2;
  Label statusLabel;
  ThreadGroup threadGroup;

  Font dialog11 = new Font("Dialog", Font.PLAIN, 11);
  ResourceBundle rb = null;

  WTContainerRef context = null;

  static final String RESOURCE = "wt.clients.project.ProjectRB";
  static final String HELP_RESOURCE = "wt.clients.project.ProjectHelpRB";
  static HelpSystem helpSystem = null;
  private Font crossLocaleFont = null;

  // Constants
  private static final int NAME = 0;
  private static final int ENABLED = 1;
  private static final int CONTEXT = 2;

  public void start()
  {
    WTContext.getContext(this).start();
                
    super.start();
  }

  public void stop()
  {
    WTContext.getContext(this).stop();

    super.stop();
  }

  public void destroy()
  {
    WTContext.getContext(this).destroy( this );

    super.destroy();
  }
        
  public static final String PLMLINK_INSTALL_KEY = "Windchill.PLMLink";

  /** Moves "up" the given component's ancestry looking for an enclosing
      Frame. Returns null if no Frame found. */
  private static Frame getParentFrame(Component c)
  {

    // "Crawls" up the ancestry until a Frame found, or hits the top
    do {
      // Starts from the parent, so c itself is never returned, even if it is a Frame.
      c = c.getParent();
    } while (c != null && !(c instanceof Frame));

    return (Frame) c;
  }

  public void init()
  {
    Applet parentApplet = WTContext.getContext().getApplet();
    crossLocaleFont = FontUtility.getCrossLocaleFont(new Font("Dialog", Font.PLAIN, 11),
                WTContext.getContext(this).getLocale());

    // Only one admin applet may work at a time. If the parent applet was opened for a different
    // containerOid, the applet warns the user and returns before any layout or context is set up.
    if (parentApplet != null && !parentApplet.getParameter("containerOid").equals(this.getParameter("containerOid")))
    {
      String jarFile = " ";
      // Takes the third "/"-separated token of boot_class as the name shown in the warning. If
      // there are fewer tokens, the last one is used, and with none the value stays " ".
      StringTokenizer st = new StringTokenizer(parentApplet.getParameter("boot_class"), "/");

      int count = 1;
      while( st.hasMoreTokens() )
      {
        jarFile = st.nextToken();
        if( count++ == 3 )
          break;
      }

      new MessageDialog( this, "Warning", true,
             jarFile + " administrator is opened in another context. " +
             "Please finish the work and close it before start this window."
            ).setVisible(true);

      return;
    }

    setLayout(new GridLayout(1, 1, 0, 0));

    WTContext.init(this);
    WTContext wtContext = WTContext.getContext(this);

    // Determine thread group
    threadGroup = WTContext.getContext().getThreadGroup();

    rb = ResourceBundle.getBundle(RESOURCE, WTContext.getContext().getLocale());

    this.setFont(crossLocaleFont);
    ImagePanel imagePanel1 = new ImagePanel();
    GridBagLayout constraints = new GridBagLayout();
    imagePanel1.setLayout(constraints);
    add(imagePanel1);
    imagePanel1.setName("image_panel");
    imagePanel1.setFont( crossLocaleFont );

    try
    {
      URL baseURL = WTContext.getContext().getCodeBase();
      imagePanel1.setImageURL(new URL(baseURL, ""));

      String contextOid = wtContext.getParameter("containerOid");
      ReferenceFactory rf = new ReferenceFactory();
      // With a non-empty containerOid the applet works in that container. Otherwise it falls back
      // to the classic container, and init fails with a dialog if there is none.
      if( contextOid != null && contextOid.length() > 0 )
      {
        context = WTContainerRef.newWTContainerRef( (WTContainer)(rf.getReference( contextOid ).getObject()) );
      }
      else
      {
        context = WTContainerHelper.service.getClassicRef();
        if (context == null)
        {
          throw new WTException("Team applet must be passed a WTContainerRef.");
        }
      }

    }
    catch( MalformedURLException ex )
    {
      ( new ExceptionDialog( this, true, ex ) ).setVisible( true );
    }
    catch( PropertyVetoException ex )
    {
      ( new ExceptionDialog( this, true, ex ) ).setVisible( true );
    }
    catch( WTException ex )
    {
        (new ExceptionDialog(this, true, ex)).setVisible(true);
    }

    centerPanel.setLayout(new GridLayout());
    centerPanel.setFont( crossLocaleFont );
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.gridy = 0;
    // The table spans rows 0 to 11 in column 0, the buttons occupy column 1 from row 0 down, and
    // row 12 holds the home link.
    c.gridheight = 12;
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.BOTH;
    constraints.setConstraints(centerPanel, c);
    imagePanel1.add(centerPanel);


    statusLabel = new Label(rb.getString("41"), Label.CENTER);  // "Loading..." status label
    statusLabel.setName("teamStatusLabel");
    statusLabel.setFont( crossLocaleFont );
    centerPanel.add(statusLabel);

    // New button
    newButton.setLabel(rb.getString("78")); // "New..."
    newButton.setActionCommand("78");
    newButton.setFont( crossLocaleFont );
    newButton.setName("newButton");
    newButton.setEnabled(false);

    GridBagConstraints c2 = new GridBagConstraints();

    c2.gridx = 1;
    c2.gridy = 0;
    c2.fill = GridBagConstraints.HORIZONTAL;
    c2.insets = new Insets(0, 5, 0, 5);

    constraints.setConstraints(newButton, c2);
    imagePanel1.add(newButton);

    // Update button
    updateButton.setLabel(rb.getString("79")); //"Update..."
    updateButton.setEnabled(false);
    updateButton.setActionCommand("79");
    updateButton.setName("updateButton");

    GridBagConstraints c2b = new GridBagConstraints();
    c2b.gridx = 1;
    c2b.gridy = 1;
    c2b.fill = GridBagConstraints.HORIZONTAL;
    c2b.insets = new Insets(5, 5, 0, 5);

    constraints.setConstraints(updateButton, c2b);
    imagePanel1.add(updateButton);

    // View button

    viewButton.setLabel(rb.getString("26"));    // "View..."
    viewButton.setEnabled(false);
    viewButton.setActionCommand("26");
    viewButton.setName("viewButton");

    GridBagConstraints c2e = new GridBagConstraints();
    c2e.gridx = 1;
    c2e.gridy = 2;
    c2e.fill = GridBagConstraints.HORIZONTAL;
    c2e.insets = new Insets(5, 5, 0, 5);
    constraints.setConstraints(viewButton, c2e);
    imagePanel1.add(viewButton);



    // Delete button
    deleteButton = new JButton( rb.getString("28") );    // "Delete"
    deleteButton.setEnabled(false);
    deleteButton.setActionCommand("28");
    deleteButton.setName("deleteButton");

    GridBagConstraints c2f = new GridBagConstraints();
    c2f.gridx = 1;
    c2f.gridy = 3;
    c2f.fill = GridBagConstraints.HORIZONTAL;
    c2f.insets = new Insets(5, 5, 0, 5);
    constraints.setConstraints( deleteButton, c2f );
    imagePanel1.add( deleteButton );

    // Rename button
    renameButton.setLabel(rb.getString("51")); //"Rename..."
    renameButton.setEnabled(false);
    renameButton.setActionCommand("51");
    renameButton.setName("renameButton");

    GridBagConstraints c2g = new GridBagConstraints();
    c2g.gridx = 1;
    c2g.gridy = 4;
    c2g.fill = GridBagConstraints.HORIZONTAL;
    c2g.insets = new Insets(15, 5, 0, 5);
    constraints.setConstraints(renameButton, c2g);
    imagePanel1.add(renameButton);

    // Save As button
    saveAsButton.setLabel(rb.getString("52")); //"Save As..."
    saveAsButton.setEnabled(false);
    saveAsButton.setActionCommand("52");
    saveAsButton.setName("saveAsButton");

    GridBagConstraints c2c = new GridBagConstraints();
    c2c.gridx = 1;
    c2c.gridy = 5;
    c2c.fill = GridBagConstraints.HORIZONTAL;
    c2c.insets = new Insets(5, 5, 0, 5);
    constraints.setConstraints(saveAsButton, c2c);
    imagePanel1.add(saveAsButton);

    // Help button

    helpButton.setLabel( rb.getString("23") );    // "Help"
    helpButton.setActionCommand("23");
    helpButton.setName("helpButton");

    GridBagConstraints c2d = new GridBagConstraints();
    c2d.gridx = 1;
    c2d.gridy = 6;
    c2d.fill = GridBagConstraints.HORIZONTAL;
    c2d.anchor = GridBagConstraints.SOUTH;
    c2d.insets = new Insets(15, 5, 0, 5);
    constraints.setConstraints(helpButton, c2d);
    imagePanel1.add(helpButton);

    // The table is built on the worker thread, which needs context to be set above. The buttons
    // stay disabled until that thread has wired up the listeners.
    new InitializeThread().start();

    // add HOMEPAGE link
    homeLink = new Hotlink();
    homeLink2 = new Hotlink();
                homeLink.setName("homeLink");
                homeLink2.setName("homeLink2");
    GridBagConstraints hlc = new GridBagConstraints();

    hlc.gridx = 0;
    hlc.gridy = 12;
    hlc.fill     = GridBagConstraints.HORIZONTAL;
    hlc.anchor   = GridBagConstraints.CENTER;
    hlc.insets = new Insets(0,0,0,0);

    // This local bundle shadows the rb field for the rest of init and is used only for the home
    // link label.
    ResourceBundle rb = ResourceBundle.getBundle("wt.clients.util.UtilRB", getLocale());

    // Only one of the two home links is placed in row 12, depending on whether the PLMLink key is
    // installed.
    if ( InstalledProperties.isInstalled(PLMLINK_INSTALL_KEY) )
                {
      // PLMLink Information
      homeLink2.setLabel(rb.getString("37"));      // "Home page..."
      homeLink2.addActionListener(new HomeActionListener());
      constraints.setConstraints(homeLink2, hlc);
      imagePanel1.add(homeLink2);
    }
    else
    {
      // Windchill Information
      homeLink.setLabel(rb.getString("37"));      // "Home page..."
      homeLink.addActionListener(new HomeActionListener());
      constraints.setConstraints(homeLink, hlc);
      imagePanel1.add(homeLink);
    }
  } // init

  /**
   * Set this applet's state to busy.
   */
  private void setBusy(boolean busy)
  {

    if (busy)
    {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }
    else
    {
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }
  }


  class InitializeThread extends WTThread
  {

    /**
     * Initializes the applet, using a worker thread.  This runs on a worker
     * thread since it populates the main table with information from the
     * database.
     */
    public void run()
    {

      // Make the applet busy
      ProjectAdminApplet.this.setBusy(true);

      // Initialize the table
      table = new TemplateTable();

      // Set table's name
      table.setName("teamAdminTable");

      // Replace loading label with actual table
      centerPanel.remove(statusLabel);
      centerPanel.add(table);

      // Initialize button listeners
      ButtonListener buttonListener = new ButtonListener();
      newButton.addActionListener(buttonListener);
      updateButton.addActionListener(buttonListener);
      viewButton.addActionListener(buttonListener);
      renameButton.addActionListener(buttonListener);
      saveAsButton.addActionListener(buttonListener);
      deleteButton.addActionListener(buttonListener);
      helpButton.addActionListener(buttonListener);

      // Add accessibility listeners
      SymKey ky = new SymKey();
      table.addKeyListener(ky);
      helpButton.addKeyListener(ky);
      newButton.addKeyListener(ky);
      updateButton.addKeyListener(ky);
      viewButton.addKeyListener(ky);
      renameButton.addKeyListener(ky);
      saveAsButton.addKeyListener(ky);
      deleteButton.addKeyListener(ky);

      // Enable the buttons
      ProjectAdminApplet.this.newButton.setEnabled(true);
      ProjectAdminApplet.this.updateButton.setEnabled(false);
      ProjectAdminApplet.this.renameButton.setEnabled(false);
      ProjectAdminApplet.this.saveAsButton.setEnabled(false);
      ProjectAdminApplet.this.deleteButton.setEnabled(false);
      ProjectAdminApplet.this.viewButton.setEnabled(false);

      // Refresh service
      RefreshService.getRefreshService().addRefreshListener(ProjectAdminApplet.this);

      // Make the applet not busy
      ProjectAdminApplet.this.setBusy(false);

      // Validate
      ProjectAdminApplet.this.validate();

    }

  }


  class NewThread extends WTThread
  {

    /**
     * Launches the create task, using a worker thread.
     */
    public void run()
    {

      try
      {
        // Make the applet busy.
        ProjectAdminApplet.this.setBusy(true);

        // Instantiate a TaskDelegate
        TaskDelegate t =
                        TaskDelegateFactory.
                        instantiateTaskDelegate(Project.class);

        if (t != null)
        {
          t.setParentApplet(ProjectAdminApplet.this);
          t.launchCreateTask();
        }
      }
      catch (TaskDelegateException e)
      {
        (new ExceptionDialog(ProjectAdminApplet.this, true, e)).setVisible(true);
      }
      finally
      {
        // Make the applet not busy.
        ProjectAdminApplet.this.setBusy(false);
      }

    }  // run()
  }  // NewThread


  class UpdateThread extends WTThread
  {
    /**
     * Handles update/modification of the selected team templates, using a
     * worker thread.
     */
    public void run()
    {

      // Make the applet busy.
      ProjectAdminApplet.this.setBusy(true);

      int[] selectedIndices = table.getSelectedRows();
      if (selectedIndices.length > 0)
      {
        TaskDelegate t =
                        TaskDelegateFactory.
                        instantiateTaskDelegate(Project.class);

        for (int i = 0; i < selectedIndices.length; i++)
        {
          try
          {

            // Get the name of the text in the first column
            // of the selected row
            String name = table.getCellText(selectedIndices[i], NAME);
            String containerName = table.getCellText(selectedIndices[i], CONTEXT);

            // Translate it into a TeamTemplate object
            TeamTemplate teamTemplate =
                            (TeamTemplate)
                            getTeamTemplate(templates.get(ProjectAdminApplet.this.getKey(containerName, name)));

            // The template is refreshed before updating so the task works on the current persisted
            // state. Each selected row is handled on its own, and a failure on one row shows a
            // dialog and continues with the next.
            teamTemplate = (TeamTemplate)PersistenceHelper.manager.refresh(teamTemplate);
            t.setObject(teamTemplate);

            t.setParentApplet(ProjectAdminApplet.this);
            t.launchUpdateTask();
          }
          catch (ModificationNotAllowedException e)
          {
            (new ExceptionDialog(ProjectAdminApplet.this, true, e,
                            rb.getString("65")))
            .setVisible(true);

          }

          catch (NotAuthorizedException ex)
          {
            (new ExceptionDialog(ProjectAdminApplet.this, true, ex, rb.getString("53"))).setVisible(true);
          }
          catch (ObjectNoLongerExistsException e)
          {
            (new ExceptionDialog(ProjectAdminApplet.this, true, e)).setVisible(true);
          }
          catch (TaskDelegateException e)
          {
            (new ExceptionDialog(ProjectAdminApplet.this, true, e)).setVisible(true);
          }
          catch (WTException e)
          {
            (new ExceptionDialog(ProjectAdminApplet.this, true, e)).setVisible(true);
          }
        }  // for

      }

      // Make the applet not busy.
      ProjectAdminApplet.this.setBusy(false);

    }  // run()
  };  // UpdateThread


  public class ViewThread extends WTThread
  {
    /**
     * Handles viewing of the selected team templates, using a worker
     * thread.
     */
    public void run()
    {

      // Make the applet busy.
      ProjectAdminApplet.this.setBusy(true);

      int[] selectedIndices = table.getSelectedRows();
      if (selectedIndices.length > 0)
      {
        TaskDelegate t =
                        TaskDelegateFactory.
                        instantiateTaskDelegate(Project.class);

        for (int i = 0; i < selectedIndices.length; i++)
        {
          try
          {

            // Get the name of the text in the first column
            // of the selected row
            String name = table.getCellText(selectedIndices[i], NAME);
            String containerName = table.getCellText(selectedIndices[i], CONTEXT);

            TeamTemplate teamTemplate =
                            (TeamTemplate)
                            getTeamTemplate(templates.get(ProjectAdminApplet.this.getKey(containerName, name)));

            t.setObject(teamTemplate);

            t.setParentApplet(ProjectAdminApplet.this);
            t.launchViewTask();
          }
          catch (WTException e)
          {
            (new ExceptionDialog(ProjectAdminApplet.this, true, e)).setVisible(true);
          }
        }  // for

      }

      // Make the applet not busy.
      ProjectAdminApplet.this.setBusy(false);

    }  // run()
  };  // ViewThread


  public class RenameThread extends WTThread
  {

    /**
     * Handles rename/change name of a team template, using a worker thread.
     */
    public void run()
    {

      // Make the applet busy.
      ProjectAdminApplet.this.setBusy(true);

      // Get the selected rows
      int[] selectedRows = table.getSelectedRows();
      if (selectedRows.length > 0)
      {

        // Instantiate a TaskDelegate
        TaskDelegate t =
                        TaskDelegateFactory.
                        instantiateTaskDelegate(Project.class);

        // For each of the selected rows, change the name
        for (int i = 0; i < selectedRows.length; i++)
        {
          try
          {

            // Get the name
            String name = table.getCellText(selectedRows[i], NAME);
            String containerName = table.getCellText(selectedRows[i], CONTEXT);

            TeamTemplate teamTemplate =
                            (TeamTemplate)
                            getTeamTemplate(templates.get(ProjectAdminApplet.this.getKey(containerName, name)));
            teamTemplate = (TeamTemplate)PersistenceHelper.manager.refresh(teamTemplate);

            t.setObject(teamTemplate);

            // Launch the rename task
            t.setParentApplet(ProjectAdminApplet.this);
            ((ProjectTaskDelegate) t).launchRenameTask();
          }
          catch (WTException e)
          {
            (new ExceptionDialog(ProjectAdminApplet.this, true, e)).setVisible(true);
          }

        }  // end for

      }

      // Make the applet not busy.
      ProjectAdminApplet.this.setBusy(false);

    }  // run()
  };  // RenameThread


  /**
   * Handles SaveAs function.
   */
  public class SaveAsThread extends WTThread
  {

    public void run()
    {

      try
      {
        ProjectAdminApplet.this.setBusy(true);

        TaskDelegate t =
                        TaskDelegateFactory.
                        instantiateTaskDelegate(Project.class);

        int[] selectedIndices = table.getSelectedRows();

        TeamTemplate teamTemplate;
        String name;
        String containerName;

        for (int i = 0; i < selectedIndices.length; i++)
        {

          // Step 1: Get the template name
          name = table.getCellText(selectedIndices[i], NAME);
          containerName = table.getCellText(selectedIndices[i], CONTEXT);

          // Step 2: Retrieve the template
          teamTemplate =
                          (TeamTemplate)
                          getTeamTemplate(templates.get(ProjectAdminApplet.this.getKey(containerName, name)));

          // Step 3: Set the context to the current context
          teamTemplate.setContainerReference(ProjectAdminApplet.this.context);

          t.setObject(teamTemplate);

          t.setParentApplet(ProjectAdminApplet.this);
          t.launchSaveAsTask();
        }

        ProjectAdminApplet.this.setBusy(false);
      }
      catch (WTPropertyVetoException v)
      {
        (new ExceptionDialog(ProjectAdminApplet.this, true, v)).setVisible(true);
      }
      catch (WTException e)
      {
        String s = e.toString();

        // Show only the text following a uniqueness exception
        int i = s.lastIndexOf("wt.pom.UniquenessException");

        if (i > 0)
        {
          s = s.substring(i + 27);
          WTException ex = new WTException(s);
          (new ExceptionDialog(ProjectAdminApplet.this, true, ex)).setVisible(true);
        }
        else
        {
          (new ExceptionDialog(ProjectAdminApplet.this, true, e)).setVisible(true);
        }

        ProjectAdminApplet.this.setBusy(false);
        return;
      }
      finally
      {
        ProjectAdminApplet.this.setCursor(Cursor.getDefaultCursor());
      }

    }  // SaveAsThread.run()
  }  // SaveAsThread.class



  class DeleteThread extends WTThread
  {

    public void run()
    {

      ProjectAdminApplet.this.setBusy(true);

      // Retrieve the selected indices
      int[] selectedIndices = table.getSelectedRows();
      if (selectedIndices.length > 0)
      {

        // Delete the selected rows
        TaskDelegate t =
                        TaskDelegateFactory.
                        instantiateTaskDelegate(Project.class);

        String name;
        String containerName;
        TeamTemplate template;
        // Walks the selection from the last index to the first, so removing a later row cannot
        // shift the indices of rows still to be visited.
        for (int i = selectedIndices.length - 1; i >= 0; i--)
        {
          try
          {

            // find it in the hashtable
            name = table.getCellText(selectedIndices[i], NAME);
            containerName = table.getCellText(selectedIndices[i], CONTEXT);

            template =
                            getTeamTemplate(templates.get(ProjectAdminApplet.this.getKey(containerName, name)));

            t.setObject(template);

            t.setParentApplet(ProjectAdminApplet.this);
            t.launchDeleteTask();
          }
          catch (WTException e)
          {
            (new ExceptionDialog(ProjectAdminApplet.this, true, e)).setVisible(true);
          }
        }
      }
      ProjectAdminApplet.this.setBusy(false);
    }

  }  // DeleteThread

  /**
   * Launches help.
   */
  private void showHelp()
  {
    // The help system is created once and shared statically by all instances. If construction
    // throws, helpSystem stays null when showHelp is called.
    if( helpSystem == null )
    {
      // Construct the help system object
      try
      {
        WTContext.getContext();
        helpSystem = new NFHelpSystem(
            "ProjectAdmin",                      // client name used in property files
            WTContext.getContext().getAppletContext(),
            WTContext.getContext().getCodeBase(),
            "OnlineHelp",                        // subdirectory under client's HTML directory
            ResourceBundle.getBundle(HELP_RESOURCE)
            );
      }
      catch (java.beans.PropertyVetoException e)
      {
        e.printStackTrace();
        (new ExceptionDialog(this, true, e)).setVisible(true);
        return;
      }
      
    }

    helpSystem.showHelp("ProjectAdminHelp"); // name of this document

  } // showHelp()

  /**
   * Enables or disables the update buttons.
   */
  private void updateButtons()
  {
    // Is an element selected?
    if (table.getSelectedRows().length == 0)
    {
      updateButton.setEnabled(false);
      viewButton.setEnabled(false);
      renameButton.setEnabled(false);
      saveAsButton.setEnabled(false);
      deleteButton.setEnabled(false);

    }
    else
    {
      int[] selectedRows = null;

      // determine the selected item
      selectedRows = table.getSelectedRows();

      TeamTemplate teamTemplate = null;

      try
      {
        if (selectedRows.length > 0)
        {

          // Button state is judged from the first selected row only. Update and rename need MODIFY
          // access, and delete needs DELETE access. View and save as are always enabled once a row
          // is selected.
          String name = table.getCellText(selectedRows[0], NAME);
          String containerName = table.getCellText(selectedRows[0], CONTEXT);

               TeamTemplateReference tempRef =
            (TeamTemplateReference) templates.get(ProjectAdminApplet.this.getKey(containerName, name));
          teamTemplate =
            (TeamTemplate) getTeamTemplate(tempRef);

          // check for permission
          Boolean canModify = AccessControlHelper.manager.hasAccess(teamTemplate, AccessPermission.MODIFY);

          if (canModify.booleanValue())
          {
            updateButton.setEnabled(true);
            renameButton.setEnabled(true);
          }
          else
          {
            updateButton.setEnabled(false);
            renameButton.setEnabled(false);
          }

          viewButton.setEnabled(true);
          saveAsButton.setEnabled(true);

          Boolean canDelete = AccessControlHelper.manager.hasAccess(teamTemplate, AccessPermission.DELETE);

          if (canDelete.booleanValue())
          {
            deleteButton.setEnabled(true);
          }
          else
          {
            deleteButton.setEnabled(false);
          }

        }  // if (selectedRows.length > 0)

      }
      catch (WTException w)
      {
        updateButton.setEnabled(false);
        viewButton.setEnabled(false);
        renameButton.setEnabled(false);
        saveAsButton.setEnabled(false);
        deleteButton.setEnabled(false);
        (new ExceptionDialog(ProjectAdminApplet.this, true, w)).setVisible(true);
      }
    }

  }


  /**
   * Initializes the button listener.
   */
  class ButtonListener implements ActionListener
  {
    /**
     * Called when a button is pressed.
     */
    public void actionPerformed(ActionEvent e)
    {
      String command = e.getActionCommand();

      if (command == "78")
      {
        // New
        new NewThread().start();
      }
      else if (command == "79")
      {
        // Update
        new UpdateThread().start();
      }
      else if (command == "26")
      {
        // View
        new ViewThread().start();
      }
      else if (command == "51")
      {
        new RenameThread().start();
      }
      else if (command == "52")
      {
        new SaveAsThread().start();
      }
      else if (command == "28")
      {
        // Delete
        new DeleteThread().start();
      }
      else if (command == "23")
      {
        ProjectAdminApplet.this.showHelp();
      }
    }
  }


  /**
   * Listener for the CheckboxMultiList.
   */
  class TableItemListener implements ItemListener
  {

    public void itemStateChanged(ItemEvent e)
    {

      // Make the applet busy
      ProjectAdminApplet.this.setBusy(true);

      updateButtons();

      // Return if item was deselected.
      if (e.getStateChange() == e.DESELECTED)
      {
        ProjectAdminApplet.this.setBusy(false);
        return;
      }

      Object selectedItem = null;

      // Alter the template if necessary
      int row = 0;
      int[] selections = null;
      Object target = null;
      TeamTemplate template = null;

      selections = table.getSelectedRows();

      for (int i = 0; i < selections.length; i++)
      {
        row = selections[i];

        // Get the name
        String name = table.getCellText(row, NAME);

        // Get the container name
        String containerName = table.getCellText(row, CONTEXT);
        boolean storedEnabled = table.isCheckboxSelected(row, ENABLED);

        try
        {

          // First retrieve the object
          template = getTeamTemplate(templates.get(ProjectAdminApplet.this.getKey(containerName, name)));
          template = (TeamTemplate)PersistenceHelper.manager.refresh(template);
          storedEnabled = template.isEnabled();

          // The enabled flag is saved only when the checkbox and the stored value differ. The
          // template is refreshed first, so the comparison uses current server state.
          if (table.isCheckboxSelected(row, ENABLED) && !template.isEnabled())
          {
            template.setEnabled(true);

            // now update
            template = (TeamTemplate)PersistenceHelper.manager.save(template);

          }
          else if (
          !table.isCheckboxSelected(row, ENABLED) && template.isEnabled())
          {
            template.setEnabled(false);

            // now update
            template = (TeamTemplate)PersistenceHelper.manager.save(template);

          }

        }
        catch (WTPropertyVetoException ex)
        {
          (new ExceptionDialog(ProjectAdminApplet.this, true, ex)).setVisible(true);
        }
        catch (WTException e1)
        {
          // Back out changes
          try
          {
            // On a failed save, the template is reloaded and the checkbox is reset to the stored
            // value, so the table does not show a change that never persisted.
            template = (TeamTemplate)PersistenceHelper.manager.refresh(template);
            storedEnabled = template.isEnabled();
          }
          catch (WTException e2)
          {}

          table.setCheckboxSelected(row, ENABLED, storedEnabled);

          // Display exception
          (new ExceptionDialog(ProjectAdminApplet.this, true, e1)).setVisible(true);
        }
      }  // for

      ProjectAdminApplet.this.setBusy(false);
    }

  }  // TableItemListener


  /**
   * Listener for double clicks in the table.
   */
  class TableMouseListener extends MouseAdapter
  {

    public TableMouseListener() {}


    public void mouseClicked(MouseEvent e)
    {

      // If was a double-click, then view the selection
      if (e.getClickCount() == 2 && e.getID() == MouseEvent.MOUSE_CLICKED)
      {
        (new ViewThread()).start();
      }
    }

  }



  class HomeActionListener
    implements ActionListener
  {

    public void actionPerformed(ActionEvent e)
    {

      try
      {
        WTProperties prop = WTProperties.getLocalProperties();
        String homeUrl = prop.getProperty("wt.homepage.jsp");

        URLFactory urlFactory = new URLFactory();
        HashMap argMap = new HashMap();
        argMap.put("tab", "home");
        // Opens the home page URL from wt.homepage.jsp with tab=home. Any failure, including a
        // missing property, is shown in a dialog.
        URL webURL = urlFactory.getURL(homeUrl, argMap);
        WTContext.getContext().showDocument(webURL);
      }
      catch (Exception ex)
      {
        (new ExceptionDialog(ProjectAdminApplet.this, true, ex)).setVisible(true);
      }

    }

  }

  class SymKey extends KeyAdapter
  {
    public void keyPressed(KeyEvent event)
    {
      Object object = event.getSource();
      if (object == table) table_keyPressed(event);
      else if (object == helpButton) helpButton_keyPressed(event);
      else if (object == newButton) newButton_keyPressed(event);
      else if (object == updateButton) updateButton_keyPressed(event);
      else if (object == viewButton) viewButton_keyPressed(event);
      else if (object == renameButton) renameButton_keyPressed(event);
      else if (object == saveAsButton) saveAsButton_keyPressed(event);
      else if (object == deleteButton) deleteButton_keyPressed(event);
    }
  }

  /**
   * Tab moves focus from the table to the New button. The key handlers below chain focus through
   * the buttons in their on-screen order, and Help wraps back to the table.
   */
  void table_keyPressed(KeyEvent event)
  {
    try
    {
      if (event.getKeyCode() == KeyEvent.VK_TAB)
      {
        newButton.requestFocus();
      }
    }
    catch (Exception e)
    {
    }
  }

  void helpButton_keyPressed(KeyEvent event)
  {
    try
    {
      if (event.getKeyCode() == KeyEvent.VK_TAB)
      {
        table.requestFocus();
      }
      else if (event.getKeyCode() == KeyEvent.VK_DOWN)
      {
        table.requestFocus();
      }
      else if (event.getKeyCode() == KeyEvent.VK_UP)
      {
        saveAsButton.requestFocus();
      }
    }
    catch (Exception e)
    {
    }
  }

  void newButton_keyPressed(KeyEvent event)
  {
    try
    {
      if (event.getKeyCode() == KeyEvent.VK_DOWN)
      {
        updateButton.requestFocus();
      }
      else if (event.getKeyCode() == KeyEvent.VK_TAB)
      {
        updateButton.requestFocus();
      }
      else if (event.getKeyCode() == KeyEvent.VK_UP)
      {
        table.requestFocus();
      }
    }
    catch (Exception e)
    {
    }
  }

  void updateButton_keyPressed(KeyEvent event)
  {
    try
    {
      if (event.getKeyCode() == KeyEvent.VK_DOWN)
      {
        viewButton.requestFocus();
      }
      else if (event.getKeyCode() == KeyEvent.VK_TAB)
      {
        viewButton.requestFocus();
      }
      else if (event.getKeyCode() == KeyEvent.VK_UP)
      {
        newButton.requestFocus();
      }
    }
    catch (Exception e)
    {
    }
  }

  void viewButton_keyPressed(KeyEvent event)
  {
    try
    {
      if (event.getKeyCode() == KeyEvent.VK_DOWN)
      {
        deleteButton.requestFocus();
      }
      else if (event.getKeyCode() == KeyEvent.VK_TAB)
      {
        renameButton.requestFocus();
      }
      else if (event.getKeyCode() == KeyEvent.VK_UP)
      {
        updateButton.requestFocus();
      }
    }
    catch (Exception e)
    {
    }
  }

  void renameButton_keyPressed(KeyEvent event)
  {
    try
    {
      if (event.getKeyCode() == KeyEvent.VK_DOWN)
      {
        saveAsButton.requestFocus();
      }
      else if (event.getKeyCode() == KeyEvent.VK_TAB)
      {
        saveAsButton.requestFocus();
      }
      else if (event.getKeyCode() == KeyEvent.VK_UP)
      {
        viewButton.requestFocus();
      }
    }
    catch (Exception e)
    {
    }
  }

  void saveAsButton_keyPressed(KeyEvent event)
  {
    try
    {
      if (event.getKeyCode() == KeyEvent.VK_DOWN)
      {
        helpButton.requestFocus();
      }
      else if (event.getKeyCode() == KeyEvent.VK_TAB)
      {
        helpButton.requestFocus();
      }
      else if (event.getKeyCode() == KeyEvent.VK_UP)
      {
        renameButton.requestFocus();
      }
    }
    catch (Exception e)
    {
    }
  }

  void deleteButton_keyPressed(KeyEvent event)
  {
    try
    {
      if (event.getKeyCode() == KeyEvent.VK_DOWN)
      {
        renameButton.requestFocus();
      }
      else if (event.getKeyCode() == KeyEvent.VK_UP)
      {
        viewButton.requestFocus();
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Called when the template or contents of the template change.
   */
  public void refreshObject(RefreshEvent e)
  {

    try
    {
      // Identify the event target
      Object target = e.getTarget();

      // The return value is discarded.
      e.getSource();

      if (target instanceof TeamTemplate)
      {

        TeamTemplate template = (TeamTemplate) target;

        switch (e.getAction())
        {
          // Action codes: 0 means added (the table is re-sorted after the add), 1 means updated,
          // and 2 means deleted. Any other code changes nothing in the table but still refreshes
          // the buttons.
          case 0:   // added
            table.addTemplate(template);
            table.sort();
            break;
          case 1:   // updated
            table.updateTemplate(template);
            break;
          case 2:   // deleted
            table.removeTemplate(template);
            break;
          default:
            break;
        }

        updateButtons();

      }

    }
    catch (WTException wte)
    {
      (new ExceptionDialog(ProjectAdminApplet.this, true, wte)).setVisible(true);
    }
  }


  class TemplateTable
    extends CheckboxMultiList
  {

    public TemplateTable()
    {
      try
      {
        // There are three columns, matching NAME=0, ENABLED=1 and CONTEXT=2. These constants index
        // every cell lookup in this class.
        setNumberOfCols(3);

        setHeading(rb.getString("29"), NAME); // "Name"
        setHeading(rb.getString("32"), ENABLED);  // "Enabled"
        setHeading(rb.getString("71"), CONTEXT);

        // Only the first two columns get an explicit alignment.
        String alignments[] = {"Left", "Center"};
        setColumnAlignments(alignments);

        initialize();

      }
      catch (PropertyVetoException ex)
      {
        (new ExceptionDialog(ProjectAdminApplet.this, true, ex)).setVisible(true);
      }
    }

    /**
     * Initializes the table.
     */
    public void initialize()
    {
      int count = 0;
      templates = getTeamTemplates();

      // Rows are filled in hashtable order and then sorted. Row numbers only count the entries in
      // this pass.
      for (Enumeration refs = templates.elements(); refs.hasMoreElements(); )
      {
        TeamTemplateReference t = (TeamTemplateReference)refs.nextElement();

        TeamTemplate temp = (TeamTemplate)t.getObject();

        addTextCell(count,
                    NAME,
                    temp.getName());

        addCheckboxCell(count, ENABLED, temp.isEnabled());

        addTextCell(count,
                    CONTEXT,
                    temp.getContainerReference().getName());
        count++;
      }

      // add listeners
      addMouseListener(new TableMouseListener());
      addItemListener(new TableItemListener());

      sort();
    }

    /**
     * Adds a template to the table.
     */
    public void addTemplate(TeamTemplate template)
      throws WTException
    {

      // Determine where to place the new row
      String name = template.getName();
      String containerName = template.getContainerReference().getName();
      int numRows = table.getNumberOfRows();
      int row;

      // Searches for an existing row with the same name and container. If one is found, that row
      // is overwritten. Otherwise row equals numRows, and the cells are written as a new last row.
      for (row = 0; row < numRows; row++)
      {
        String newName = getCellText(row, NAME);
        String newContainerName = getCellText(row, CONTEXT);

        if (newName.equals(name) && newContainerName.equals(containerName))
        {
          break;
        }

      }

      addTextCell( row, NAME, template.getName() );  // Name
      addCheckboxCell( row, ENABLED, template.isEnabled() );  // Enabled?
      addTextCell( row, CONTEXT, template.getContainerReference().getName() );   // Context

      // Add this to the hashtable
      templates.put(ProjectAdminApplet.this.getKey(containerName, name),
                        TeamTemplateReference.newTeamTemplateReference(template));
    }


    /**
     * Updates a template to the table.
     */
    public void updateTemplate(TeamTemplate template)
      throws WTException
    {

      // Determine where to place the new row
      int row = 0;
      int numRows = 0;

      String name = template.getName();
      String containerName = template.getContainerReference().getName();
      numRows = ProjectAdminApplet.this.table.getNumberOfRows();

      for (row = 0; row < numRows; row++)
      {
        String newName = table.getCellText(row, NAME);

        if (ProjectAdminApplet.this.table.getCellText(row, CONTEXT).equals(containerName) && newName.equals(name))
        {
          break;
        }

      }

      // Not found, add instead
      if (row == numRows)
      {
        addTemplate(template);
        ProjectAdminApplet.this.table.sort();
      }
      else
      {

        // Update the values
        ProjectAdminApplet.this.templates.remove(ProjectAdminApplet.this.getKey(containerName, name));
        ProjectAdminApplet.this.templates.put(ProjectAdminApplet.this.getKey(containerName, name),
                                TeamTemplateReference.newTeamTemplateReference(template));

        addTextCell(row,
                    0,
                    template.getName());

        addCheckboxCell(row,
                        1,
                        template.isEnabled());

        addTextCell(row,
                    2,
                    template.getContainerReference().getName());
      }
    }

    /**
     * Removes a template from the table.
     */
    public void removeTemplate(TeamTemplate template)
    {
      String name = template.getName();
      String containerName = template.getContainerReference().getName();

      // Find this template in the table
      for (int row = 0; row < ProjectAdminApplet.this.table.getNumberOfRows();
           row++)
      {
        String n = getCellText(row, NAME);
        String cn = getCellText(row, CONTEXT);

        // Only the first row whose name and container both match is removed. The hashtable entry
        // is dropped even when no row matched.
        if (n.equals(name) && cn.equals(containerName))
        {
          removeRow(row);
          break;
        }

      }

      ProjectAdminApplet.this.templates.remove(ProjectAdminApplet.this.getKey(containerName, name));
    }


    /**
     * Returns a reference to the specified template, or null if
     * not found.
     */
    public TeamTemplateReference getTeamTemplateRef(
      String name,
      String containerName)
    {
      return (TeamTemplateReference)templates.get(ProjectAdminApplet.this.getKey(containerName, name));
    }

  }  // TemplateTable


  /**
   * Returns a hashtable of team template references.
   */
  public Hashtable getTeamTemplates()
  {
    Enumeration templateRefs = null;
    Hashtable returnHash = new Hashtable();

    try
    {
      // Determine the templates for this container
      templateRefs = TeamHelper.service.findTeamTemplates(context, true).elements();
    }
    catch (WTException e)
    {
      (new ExceptionDialog(ProjectAdminApplet.this, true, e)).setVisible(true);
    }

    // Put all in a single hashtable
    while ((templateRefs != null) && templateRefs.hasMoreElements())
    {
      TeamTemplateReference ref = (TeamTemplateReference)templateRefs.nextElement();

      // A later reference that produces the same container:name key replaces an earlier one.
      returnHash.put(ProjectAdminApplet.this.getKey(ref), ref);
    }

    return returnHash;
  }

  private String getKey(TeamTemplateReference tempRef)
  {
    // Builds the key from the referenced object's container name and the reference's name, so it
    // matches keys built from the table's CONTEXT and NAME cell text.
    return (ProjectAdminApplet.this.getKey(((TeamTemplate)tempRef.getObject()).getContainerReference().getName(), tempRef.getName()));
  }

  private String getKey(String containerName, String name)
  {
    // Keys in the templates table take the form "containerName:name", so the same template name
    // can exist once per container. For example, container "Site" and name "Default" give
    // "Site:Default". Every lookup must build its key through this method, or it will miss the
    // entry.
    return (containerName + ":" + name);
  }

  private TeamTemplate getTeamTemplate(Object tempRefObj)
  {
    // The argument must be a TeamTemplateReference. A null from a missed hashtable lookup surfaces
    // here or at the caller's first use of the result.
    return (TeamTemplate)((TeamTemplateReference)tempRefObj).getObject();
  }

  JButton newButton = new JButton();
  JButton viewButton = new JButton();
  JButton deleteButton = new JButton();
  JButton updateButton = new JButton();
  JButton renameButton = new JButton();
  JButton saveAsButton = new JButton();
  JButton helpButton = new JButton();
  JPanel centerPanel = new JPanel();

}  //ProjectAdminApplet
