/*
 * Abstract Swing panel that hosts a toolbar, a selector/editor split pane and a status bar, and
 * applies one color and font scheme to the whole Swing UI. The constructor writes colors, borders
 * and fonts into UIManager, loads a static resource bundle for status texts, then converts every
 * font in UIDefaults for the current locale. Subclasses call setComponents to lay the panel out
 * and to register it as the status bar host of the selector and editor. The default listener
 * factories route toolbar commands to the action methods and keep the editor in step with the
 * selection. Action methods bracket their work with setBusy, and the background colors are static
 * and shared by every instance.
 */
package wt.clients.widgets;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;

import wt.clients.checker.SwingLookAndFeelSetter;
import wt.clients.util.FontUtility;
import wt.lite.WSFDebug;
import wt.util.WTContext;

public abstract class BaseManager extends JPanel implements StatusBarHostInterface
{
    /**
     * Base name of the bundle that initResource loads once into the static resource field.
     */
    private static final String BASE_RESOURCE =
        "wt.clients.widgets.BaseRB";
    /**
     * Passed to WSFDebug.trace in DefaultEditorListener to switch its tracing on or off.
     */
    private static final boolean debug = wt.lite.WSFDebug.CLIENTS_WIDGETS;
    /**
     * Written only through setBusy, which also swaps the parent frame's cursor.
     */
    protected boolean busy = false;
    /**
     * When false, DefaultSelectorListener leaves the btt1 and btt2 toolbar buttons untouched.
     */
    protected boolean tbbenable = true;
    /**
     * When true, DefaultSelectorListener keeps btt2 disabled even for a valid selection.
     */
    protected boolean noEditAllTime = false;
    /**
     * Static and shared by every instance: the first successful initResource call fixes the bundle
     * and its locale for later managers.
     */
    protected static ResourceBundle resource = null;

    protected BaseToolBarPanel toolBar = null;
    protected StatusBar statusBar = null;
    protected BaseSelector selector = null;
    protected BaseEditor editor = null;
    /**
     * homeAction uses this path only while homePagePathOverride is the empty string.
     */
    protected String homePagePath = "";
    protected String homePagePathOverride = "";
    /**
     * Handed unchanged to HelpFactory.showDocument by helpAction.
     */
    protected String helpPagePath = "";
    /**
     * Last selection the editor accepted; DefaultSelectorListener puts the selector back on it
     * when the editor refuses a switch.
     */
    private Object previouslySelectedItem = null;

    /**
     * Messages pushed and popped on status queue 0; texts come from the bundle or English
     * fallbacks.
     */
    protected StatusMessage statusCreate = null;
    protected StatusMessage statusView = null;
    protected StatusMessage statusDelete = null;

    private String title = "";

    /**
     * Start as system colors; setTypeManagerColors replaces them, and setComponents compares
     * controlColor with SystemColor.control to decide on highlight borders.
     */
    private static Color controlColor = SystemColor.control;
    private static Color windowBackgroundColor = SystemColor.window;
    private static Color editorBackgroundColor = SystemColor.control;

    /**
     * Public scheme constants, each an int passed to the Color or ColorUIResource int constructor.
     */
    public final static  Integer         WC_X20_COLOR_CONTROL_BACKGROUND =
                                             Integer.valueOf( 15856113);
    public final static Integer         WC_X20_COLOR_WINDOW_BACKGROUND =
                                             Integer.valueOf( 16777215);
    public final static  Integer       WC_X20_COLOR_BORDER =
                                             Integer.valueOf( 13684944);
    public final static  Integer  WC_X20_COLOR_HIGHLIGHT_BORDER =
                                             Integer.valueOf( 15910274);
    public final static  Integer  WC_X20_COLOR_SELECTION_BACKGROUND =
                                             Integer.valueOf( 16700051);
    public final static  Integer  WC_X20_COLOR_FONT = Integer.valueOf( 4605510);

/**
* Default Constructor
*/
    public BaseManager()
    {
        // An empty home path makes homeAction resolve "" against the code base.
        this("");
    }

/**
* Constructor with home page name parameter
* @param homePage the homepage name for the manager
*/
    public BaseManager(String homePage)
    {
        homePagePath = homePage;
        // Styling runs before any child component is built, so the StatusBar created next already
        // picks up the new UIManager defaults; the boolean result is ignored.
        setTypeManagerLookAndFeel();

        statusBar = new StatusBar();
        // After this call resource may still be null if the bundle could not be loaded.
        initResource();

        try
        {
            // Throwing here sends the null-bundle case through the same fallback path as a missing
            // key.
            if (resource == null)
                throw new MissingResourceException(BASE_RESOURCE, BASE_RESOURCE, "bst00");
            statusCreate = new StatusMessage(this, resource.getString("bst00"));
            statusView = new StatusMessage(this, resource.getString("bst01"));
            statusDelete = new StatusMessage(this, resource.getString("bst03"));
        }
        catch (MissingResourceException mre)
        {
            // The user sees the error once, and the manager still gets usable English status
            // texts.
            DialogFactory.showErrorDialog(this, mre.getLocalizedMessage());
            statusCreate = new StatusMessage(this, "Creating...");
            statusView = new StatusMessage(this, "View Mode");
            statusDelete = new StatusMessage(this, "Deleting...");
        }

        // getControlColor already returns the scheme color set by setTypeManagerColors above.
        setBackground(getControlColor());

        // Gets the UIDefaults hashtable.
        UIDefaults uid = UIManager.getDefaults();

        // Gets the enumeration for all the keys in the UIDefaults hashtable.
        Enumeration uide = uid.keys();

        // Traverse the UIDefaults hashtable to find all components of
        // "Font" type and reset their font with FontUtility
        // getCrossLocaleFont().
        Object uiObj;
        Font uifont;
        // Runs after setTypeManagerFonts, so each key holding the SansSerif 12 font is replaced by
        // FontUtility's variant for this locale; getFont yields null for non-font values, which
        // are skipped.
        Locale curLocale = WTContext.getContext().getLocale();
        while (uide.hasMoreElements())
        {
            uiObj = uide.nextElement();
            uifont = uid.getFont(uiObj);
            if (uifont != null)
                uid.put(uiObj, FontUtility.getCrossLocaleFont(uifont, curLocale));
        }
    }

/**
* Set the Look & Feel ( Color scheme, Fonts ) to Type and Attribute Manager Look & Feel
* @return true if the "SwingLookAndFeelSetter" realized the LookAndFeel.
*/
    private static boolean setTypeManagerLookAndFeel()
    {
        // Colors and fonts are put into UIManager first, then the look and feel setter is called
        // with an empty string.
        setTypeManagerColors();
        return SwingLookAndFeelSetter.setLookAndFeel("");
    }

/**
* Set the Look & Feel ( Color scheme, Fonts ) to Type and Attribute Manager Look & Feel from Applet
* @param applet the applet
* @return true if the "SwingLookAndFeelSetter" realized the LookAndFeel.
*/
    public static boolean setTypeManagerLookAndFeel(Applet applet)
    {
        // Applet variant of the same sequence: scheme first, then the setter receives the applet.
        setTypeManagerColors();
        return SwingLookAndFeelSetter.setLookAndFeel(applet);
    }

/**
* Set the Components Look & Feel Colors to Type and Attribute Manager Look & Feel
*/
    private static void setTypeManagerColors()
    {
        // Borders
        Color panelBackgroundColor = new Color(WC_X20_COLOR_WINDOW_BACKGROUND.intValue());
        // A zero-thickness line border has zero insets and paints nothing, so scroll and split
        // panes get no visible edge.
        Border lineBorder = BorderFactory.createLineBorder(panelBackgroundColor, 0);
        UIManager.put("ScrollPane.border", new BorderUIResource(lineBorder));
        UIManager.put("ScrollPane.viewportBorder", new BorderUIResource(lineBorder));
        UIManager.put("SplitPane.border", new BorderUIResource(lineBorder));

        // Other borders
        panelBackgroundColor = new Color(WC_X20_COLOR_BORDER.intValue());
        // One-pixel line border in the border color for trees, text fields, password fields,
        // tabbed panes and editor panes.
        lineBorder = BorderFactory.createLineBorder(panelBackgroundColor, 1);
        UIManager.put("Tree.border", new BorderUIResource(lineBorder));
        UIManager.put("TextField.border", new BorderUIResource(lineBorder));
        UIManager.put("PasswordField.border", new BorderUIResource(lineBorder));
        UIManager.put("TabbedPane.border", new BorderUIResource(lineBorder));
        UIManager.put("EditorPane.border", new BorderUIResource(lineBorder));

        // foreground/background colors for list, text areas, tables, etc...
        UIManager.put("List.selectionBackground",
                      new ColorUIResource(WC_X20_COLOR_SELECTION_BACKGROUND.intValue()));
        UIManager.put("List.selectionForeground", new ColorUIResource(WC_X20_COLOR_FONT.intValue()));
        UIManager.put("Table.selectionBackground",
                      new ColorUIResource(WC_X20_COLOR_SELECTION_BACKGROUND.intValue()));
        UIManager.put("Table.selectionForeground", new ColorUIResource(WC_X20_COLOR_FONT.intValue()));
        UIManager.put("TextField.selectionBackground",
                      new ColorUIResource(WC_X20_COLOR_SELECTION_BACKGROUND.intValue()));
        UIManager.put("TextField.selectionForeground", new ColorUIResource(WC_X20_COLOR_FONT.intValue()));
        UIManager.put("PasswordField.selectionBackground",
                      new ColorUIResource(WC_X20_COLOR_SELECTION_BACKGROUND.intValue()));
        UIManager.put("PasswordField.selectionForeground", new ColorUIResource(WC_X20_COLOR_FONT.intValue()));
        UIManager.put("TextArea.selectionBackground",
                      new ColorUIResource(WC_X20_COLOR_SELECTION_BACKGROUND.intValue()));
        UIManager.put("TextArea.selectionForeground", new ColorUIResource(WC_X20_COLOR_FONT.intValue()));
        UIManager.put("TextPane.selectionBackground",
                      new ColorUIResource(WC_X20_COLOR_SELECTION_BACKGROUND.intValue()));
        UIManager.put("TextPane.selectionForeground", new ColorUIResource(WC_X20_COLOR_FONT.intValue()));
        UIManager.put("EditorPane.selectionBackground",
                      new ColorUIResource(WC_X20_COLOR_SELECTION_BACKGROUND.intValue()));
        UIManager.put("EditorPane.selectionForeground", new ColorUIResource(WC_X20_COLOR_FONT.intValue()));
        // Editable surfaces take the window background while panels, viewports and option panes
        // take the control background.
        UIManager.put("TextField.background",
                      new ColorUIResource(WC_X20_COLOR_WINDOW_BACKGROUND.intValue()));
        UIManager.put("TextArea.background",
                      new ColorUIResource(WC_X20_COLOR_WINDOW_BACKGROUND.intValue()));
        UIManager.put("TextArea.inactiveBackground",
                      new ColorUIResource(WC_X20_COLOR_CONTROL_BACKGROUND.intValue()));
        UIManager.put("Table.background",
                      new ColorUIResource(WC_X20_COLOR_WINDOW_BACKGROUND.intValue()));
        UIManager.put("Viewport.background",
                      new ColorUIResource(WC_X20_COLOR_CONTROL_BACKGROUND.intValue()));
        UIManager.put("ScrollPane.background",
                      new ColorUIResource(WC_X20_COLOR_CONTROL_BACKGROUND.intValue()));
        UIManager.put("Panel.background",
                      new ColorUIResource(WC_X20_COLOR_CONTROL_BACKGROUND.intValue()));
        UIManager.put("Window.background",
                      new ColorUIResource(WC_X20_COLOR_WINDOW_BACKGROUND.intValue()));
        UIManager.put("SplitPane.background",
                      new ColorUIResource(WC_X20_COLOR_WINDOW_BACKGROUND.intValue()));
        UIManager.put("OptionPane.background",
                      new ColorUIResource(WC_X20_COLOR_CONTROL_BACKGROUND.intValue()));
        UIManager.put("Desktop.background",
                      new ColorUIResource(WC_X20_COLOR_WINDOW_BACKGROUND.intValue()));

        // Updates the static fields read by the getters, the constructor and setComponents; the
        // editor background matches the window background.
        setControlColor(new Color(WC_X20_COLOR_CONTROL_BACKGROUND.intValue()));
        setWindowBackgroundColor(new Color(WC_X20_COLOR_WINDOW_BACKGROUND.intValue()));
        setEditorBackgroundColor(new Color(WC_X20_COLOR_WINDOW_BACKGROUND.intValue()));
        // Called last, so every default holding a FontUIResource ends up as this one font.
        setTypeManagerFonts(new FontUIResource("SansSerif", Font.PLAIN, 12));
    }

/**
* Sets the fonts for the entire look and feel
* @param font the font to set
*/
    private static void setTypeManagerFonts(FontUIResource font)
    {
        // Only values that are FontUIResource instances are replaced; defaults holding another
        // kind of font keep their value.
        UIDefaults uid = UIManager.getDefaults();
        Enumeration uis = uid.keys();
        Object uiObj;
        while (uis.hasMoreElements())
        {
            uiObj = uis.nextElement();
            if (UIManager.get(uiObj) instanceof FontUIResource)
                UIManager.put(uiObj, font);
        }
    }

/**
* Set the home page path override
* @param newOverride new homepage path override
*/
    public void setHomePagePathOverride(String newOverride)
    {
        // A null argument keeps the old override; trimming turns a blank override such as "  "
        // into "", which makes homeAction fall back to homePagePath.
        if (newOverride != null)
        {
            homePagePathOverride = newOverride.trim();
        }
    }

/**
* Set the background color of the control panel
* @param color new control panel background color
*/
    public static void setControlColor(Color color)
    {
        // Static: the change affects every manager, but the constructor reads it only when a panel
        // is built.
        controlColor = color;
    }

/**
* Get the background color of the control panel
* @return the control panel background color
*/
    public static Color getControlColor()
    {
        return controlColor;
    }

/**
* Set the background color of the window
* @param color new window background color
*/
    public static void setWindowBackgroundColor(Color color)
    {
        windowBackgroundColor = color;
    }

/**
* Get the background color of the window
* @return window background color
*/
    public static Color getWindowBackgroundColor()
    {
        return windowBackgroundColor;
    }

/**
* Set the background color of the editor window
* @param color new background color
*/
    public static void setEditorBackgroundColor(Color color)
    {
        editorBackgroundColor = color;
    }

/**
* Get the background color of the editor window
* @return the editor background color
*/
    public static Color getEditorBackgroundColor()
    {
        return editorBackgroundColor;
    }

    /**
     * initResource, setComponents and homeAction read locale, applet and code base through here;
     * the constructor's font pass calls WTContext.getContext() directly.
     */
    protected WTContext getContext()
    {
        return WTContext.getContext();
    }

    /**
     * Loads the bundle only while the static field is null; on failure it shows the error and
     * leaves it null, so the next instance tries again.
     */
    protected synchronized void initResource()
    {
        try
        {
            if (resource == null)
            {
                resource = ResourceBundle.getBundle(BASE_RESOURCE, getContext().getLocale());
            }
        }
        catch (MissingResourceException mre)
        {
            DialogFactory.showErrorDialog(this, mre.getLocalizedMessage());
        }
    }

    /**
     * newSelector and newEditor are dereferenced and must be non-null, while newToolBar may be
     * null and is then left out; removeAll lets a later call replace the whole layout.
     */
    protected synchronized void setComponents( BaseToolBarPanel newToolBar,
                                               BaseSelector newSelector,
                                               BaseEditor newEditor )
    {
        toolBar = newToolBar;
        selector = newSelector;
        editor = newEditor;
        selector.setStatusBarHost(this);
        editor.setStatusBarHost(this);

        JSplitPane generalSplitPane =
            new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, newSelector, newEditor );
        // The selector starts 250 pixels wide; continuous layout repaints both sides while the
        // divider is dragged.
        generalSplitPane.setDividerLocation(250);
        generalSplitPane.setContinuousLayout(true);

        // create general panel
        removeAll();
        setLayout( new BorderLayout(5, 5) );
        if( newToolBar != null )
        {
            // The string form of add names the BorderLayout region: toolbar on top, split pane in
            // the middle, status bar at the bottom.
            add("North", newToolBar);
        }
        add("Center", generalSplitPane);
        add("South", statusBar);
        validate();

        StatusMessage startUpStatus = statusView;
        // The view message becomes the first entry on queue 0 once the panel is assembled.
        push(0, startUpStatus);

        if (getContext().getApplet() != null)
        {
            // Only when running inside an applet does the applet ask for keyboard focus.
            getContext().getApplet().requestFocus();
        }

        //Change the Selector and Editor border colors just a bit
        //when new default Look&Feel is used
        if( !controlColor.equals(SystemColor.control) )
        {
            // Two-pixel top edge plus a one-pixel inner edge, right on the selector and left on
            // the editor, so both sides of the divider are outlined.
            selector.setBorder(BorderFactory.createMatteBorder(2, 0, 0, 1,
                new Color( WC_X20_COLOR_HIGHLIGHT_BORDER.intValue())));
            editor.setBorder(BorderFactory.createMatteBorder(2, 1, 0, 0,
                new Color(WC_X20_COLOR_HIGHLIGHT_BORDER.intValue())));
        }

    }

/**
* Toolbar listener created by newDefaultToolBarListener(); dispatches the toolbar button commands
*/
    class DefaultToolBarListener implements ActionListener
    {
        /**
         * Commands must match exactly; btt0, btt1, btt2, btt6 and btt7 map to create, delete,
         * edit, home and help, and any other command is ignored.
         */
        public void actionPerformed(ActionEvent event)
        {
            String command = event.getActionCommand();
            if (command.equals("btt0"))
            {
                createAction();
            }
            else if (command.equals("btt1"))
            {
                deleteAction();
            }
            else if (command.equals("btt2"))
            {
                editAction();
            }
            else if (command.equals("btt6"))
            {
                homeAction();
            }
            else if (command.equals("btt7"))
            {
                helpAction();
            }
            
        }
    }

    /**
     * Subclasses register the returned listener on their toolbar to get the standard command
     * dispatch.
     */
    protected DefaultToolBarListener newDefaultToolBarListener()
    {
        return new DefaultToolBarListener();
    }

    /**
     * While the modal creator dialog is open, the editor is read-only and the applet disabled; the
     * finally block restores the applet, pops the status and clears busy even on abort.
     */
    protected synchronized void createAction()
    {
        setBusy(true);
        try
        {
            editor.setEditable(false);
            push(0, statusCreate);
            //Block applet so user can't get into funny situations
            IBAUtility.setAppletEnabled(false);
            Object newObject = newCreator().showAsModalCreatorDialog();
            // A null result from the dialog means nothing was created, so selector and editor stay
            // as they were.
            if( newObject != null )
            {
                // The new object is added, selected, loaded into the editor with the true flag and
                // only then made editable.
                selector.addValue(newObject);
                selector.setSelectedValue(newObject);
                editor.updateEditor(newObject, true);
                editor.setEditable(true);
            }
        }
        catch (ActionAbortedException aae)
        {
        }
        finally
        {
            //Enable applet again
            IBAUtility.setAppletEnabled(true);
            pop(0, statusCreate);
            setBusy(false);
        }
    }

    /**
     * Subclasses supply the creator used by createAction and implement deletion themselves.
     */
    protected abstract BaseCreator newCreator();
    protected abstract void deleteAction();

    protected synchronized void editAction()
    {
        setBusy(true);
        // Reloads the first selected item with the true flag, the same flag createAction uses for
        // a fresh object, then clears the selector's status messages.
        editor.updateEditor(selector.getFirstSelected(), true);
        selector.clearAllStatusMessages();
        setBusy(false);
    }

    /**
     * Example: with homePagePath "index.html" and an empty override, homeString is "index.html"
     * and is resolved relative to the code base directory before showDocument opens it.
     */
    protected synchronized void homeAction()
    {
        setBusy(true);
        WTContext context = getContext();
        String homeString = "";
        if (homePagePathOverride.equals(""))
        {
            homeString = homePagePath;
        }
        else
        {
            homeString = homePagePathOverride;
        }
        // Guards a null homePagePath passed to the constructor; the empty string then resolves to
        // the code base itself.
        if (homeString == null)
        {
            homeString = "";
        }
        else
        {
            homeString = homeString.trim();
        }
        try
        {
            URL homePage = new URL(context.getCodeBase(), homeString);
            context.showDocument(homePage);
        }
        catch (MalformedURLException mue)
        {
             // A path that cannot form a URL shows an error dialog and no page is opened, but busy
             // is still cleared below.
             DialogFactory.showErrorDialog( this, mue.getLocalizedMessage() );
        }
        setBusy(false);
    }

    protected synchronized void helpAction()
    {
        setBusy(true);
        HelpFactory.showDocument(helpPagePath);
        setBusy(false);
    }

    class DefaultSelectorListener implements SelectorEventListener
    {
        /**
         * Non-null, non-String selections count as real objects; null or String items clear the
         * editor and disable btt1 and btt2.
         */
        public void valueChanged(SelectorEvent event)
        {
            setBusy(true);
            Object selectedObject = selector.getFirstSelected();
            // Subclass hook, run on every selection change before the editor is touched.
            selectNotification();
            if ((selectedObject != null) && !(selectedObject instanceof String))
            {
                if ((toolBar != null) && tbbenable)
                {
                    toolBar.setEnabled("btt1", true);
                    if (noEditAllTime)
                    {
                        toolBar.setEnabled("btt2", false);
                    }
                    else
                    {
                        toolBar.setEnabled("btt2", true);
                    }
                }

                // Reselecting the current item skips the editor reload; otherwise a false result
                // from updateEditor puts the selector back on the previous item.
                if (!selectedObject.equals(getPreviouslySelectedItem()))
                {
                    if (editor.updateEditor(selectedObject, false))
                    {
                        setPreviouslySelectedItem(selectedObject);
                        selector.setSelectedValue(selectedObject);
                    }
                    else
                    {
                        selector.setSelectedValue(getPreviouslySelectedItem());
                    }
                }
            }
            else
            {
                try
                {
                    editor.setEditable(false);
                    // Clearing the editor may throw ActionAbortedException, in which case the
                    // selection reverts and the previous item is kept.
                    editor.setMainPanel(null);
                    setPreviouslySelectedItem(selectedObject);
                    selector.setSelectedValue(selectedObject);
                    if ((toolBar != null) && tbbenable)
                    {
                        toolBar.setEnabled("btt1", false);
                        toolBar.setEnabled("btt2", false);
                    }
                }
                catch (ActionAbortedException aae)
                {
                    selector.setSelectedValue(getPreviouslySelectedItem());
                    setBusy(false);
                }
            }
            //End of else
            setBusy(false);
        }
    }
	/**
	 * Empty by default, so selection handling proceeds with no extra work unless a subclass
	 * overrides it.
	 */
	protected void selectNotification(){}

/**
* Get the previously selected item
* @return the previously selected item
*/
    protected synchronized  Object getPreviouslySelectedItem()
    {
        return previouslySelectedItem;
    }

    protected synchronized  void setPreviouslySelectedItem(final Object newSelectedItem)
    {
        previouslySelectedItem = newSelectedItem;
    }

    /**
     * Subclasses register the returned listener on their selector to get the selection handling
     * above.
     */
    protected DefaultSelectorListener newDefaultSelectorListener()
    {
        return new DefaultSelectorListener();

    }

    class DefaultEditorListener implements EditorEventListener
    {
        /**
         * Each object the editor reports as updated is handed to selector.addValue so the list
         * reflects the change.
         */
        public void valueUpdated(EditorEvent event)
        {
            WSFDebug.trace("xxxxxxxxxxSelected Object is " + event.getObject(),
                    debug);
          selector.addValue( event.getObject() );
          WSFDebug.trace("!!!!!!!!Finished addValue", debug );
        }
    }

    protected DefaultEditorListener newDefaultEditorListener()
    {
        return new DefaultEditorListener();
    }

    /**
     * Status calls from the selector and editor, which use this manager as host, end up on the
     * single status bar; this class itself uses queue 0.
     */
    public void push( int queue, StatusMessage statusMessage )
    {
        statusBar.push(queue, statusMessage);
    }

    public void pop( int queue, StatusMessage statusMessage )
    {
        statusBar.pop(queue, statusMessage);
    }

    public void clear( int queue, StatusMessage statusMessage )
    {
        statusBar.clear(queue, statusMessage);
    }

    protected synchronized void setBusy(boolean busyState)
    {
        // busy is stored before the cursor change, so it holds the new state even when the frame
        // lookup or cursor call throws a NullPointerException, which is ignored.
        busy = busyState;
        try
        {
            if( busy == true )
                IBAUtility.getParentFrame(this).
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            else
                IBAUtility.getParentFrame(this).
                    setCursor(Cursor.getDefaultCursor());
        }
        catch ( NullPointerException npe )
        {
        }
    }

    protected synchronized boolean isBusy()
    {
        return busy;
    }

/**
* Get the title of the manager panel associated with this base manager
* @return the panel title or "" if title has not been set
*/
    public String getTitle()
    {
        // Returns "" until setTitle is called; this class stores the title and never reads it
        // itself.
        return title;
    }

/**
* Set the title for the manager panel associated with this base manager
* @param newTitle the title for this manager panel
*/
    public void setTitle(String newTitle)
    {
        title = newTitle;
    }
}
