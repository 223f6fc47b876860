package wt.clients.step;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ListResourceBundle;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JDialog;

import wt.clients.beans.query.SchemeDB;
import wt.clients.beans.query.WT;
import wt.clients.beans.query.WTQuery;
import wt.clients.beans.query.WTQueryEvent;
import wt.clients.beans.query.WTQueryListener;
import wt.clients.beans.query.WTScheme;
import wt.clients.util.ContainerUtility;
import wt.util.WTContext;

/**
* This class provides a chooser (JList) that will choose from a collection of classes, wrapping it in a scheme-specific display.
* The ChooserOptions resource bundle is used to look up the scheme and filter for the requested class.
*
* To use it, the class name is passed as the first parameter in the constructor. If a matching entry is available
* in the ChooserOptions bundle, the appropriate SchemeDB object is instantiated for the class name.
*/

public class WTChooser extends WTQuery
{
   /** A @version indicator for this class */
   private final static String versionID = "$Header: /Windchill/current/wt/clients/beans/query/WTChooser.java 25    11/16/98 11:31a Usr $";
   
   /* ========================================================================== */

   private WTScheme  myScheme = null;
   private SchemeDB mySchemeDB = null;
   private JDialog myDialog = null;
   private static String OPTIONS_RESOURCE = "wt.clients.step.ChooserOptions";
   
   /* ========================================================================== */
   
   /** Allocates a Chooser with no class specified.
    */
   
   public  WTChooser() 
   {
      this((String)null,"", (Component)null);
   }
   
   /** Allocates a Chooser with a String specifying a class name.
    * @param cname         The name of the class.
    * @param title         Title of the Chooser.
    */
   
   public  WTChooser(final String cname, final String title) 
   {
      this(cname, title, (String)null); 
   }
    
   /** Allocates a Chooser with a String specifying a class name and a base path.
    * @param cname         The name of the class.
    * @param title         Title of the Chooser.
    * @param base          The base path passed on to the query.
    */
   public  WTChooser(final String cname, final String title, final String base) 
   {
      this(cname, title, (Component)null, base);
   }
    
   /** Allocates a Chooser with a String specifying a class name.
    * @param cname         The name of the class.
    * @param title         Title of the Chooser.
    * @param parent        The parent component used to center the chooser.
    */
   
   public  WTChooser(final String cname, final String title, final Component parent) 
   {
      this(cname, title, parent, (String)null); 
   }
    
   /** Allocates a Chooser with a String specifying a class name and a base path.
    * @param cname         The name of the class.
    * @param title         Title of the Chooser.
    * @param parent        The parent component used to center the chooser.
    * @param base          The base path passed on to the query.
    */
   
   public  WTChooser(final String cname, final String title, final Component parent, final String base) 
   {
      this(cname, title, parent, base, true);
   }
    
   /** Allocates a Chooser with a String specifying a class name and a base path.
    * @param cname         The name of the class.
    * @param title         Title of the Chooser.
    * @param parent        The parent component used to center the chooser.
    * @param base          The base path passed on to the query.
    * @param isMultiple   Flag to determine if this Query supports multiple selections.
    */
   
   public WTChooser(final String cname, final String title, final Component parent, final String base, final boolean isMultiple)
   {
      super(title, base,true,isMultiple);
      // If the options bundle cannot be found, a message is shown and construction ends without a
      // scheme, dialog or listeners.
      ListResourceBundle options = null;
      try
      {
         options = (ListResourceBundle) ResourceBundle.getBundle(OPTIONS_RESOURCE,
                                                        WTContext.getContext().getLocale());
      }
      catch ( MissingResourceException x )
      {
         WT.showMessageDialog ( parent, true, x.getLocalizedMessage() );
         x.printStackTrace();
         return;
      }
      
      // The bundle is cast to ChooserOptions so its contents and filters tables can be read
      // directly; a bundle of another class for this name would throw ClassCastException here.
      Object[][] contents = ((ChooserOptions)options).getContents();
      Object[][] filters = ((ChooserOptions)options).getFilters();
      
      // Entries are matched by a value that starts with "C:" followed by the class name and a
      // semicolon, so a class whose name is a prefix of another does not match it.
      final String prefix = "C:" + cname + ";";
      // Only the first matching entry is used; if none matches, setup is never called and the
      // chooser has no scheme, dialog or listeners.
      for(int i=0; i < contents.length; i++)
      {
         if ( ((String)contents[i][1]).startsWith(prefix) )
         {
            Object[][] temp = { {contents[i][0], contents[i][1]}};
            Object[][] filterTemp = (Object[][]) null;
            
            // Each filter is keyed by the same first column as the contents entry; if several
            // match, the last one wins.
            for ( int j = 0; j < filters.length; j++ )
            {
               
               if ( ((String)contents[i][0]).equals((String)filters[j][0]) )
                  filterTemp = new Object[][] { {filters[j][0], filters[j][1] }};
            }
            
            // With no filter for the entry, the SchemeDB is built from the contents row alone.
            if ( filterTemp != null )
               mySchemeDB = new SchemeDB(temp, filterTemp);
            else
               mySchemeDB = new SchemeDB(temp);
            
            setup(mySchemeDB.getSchemeByClass(cname), title, parent, base);
            break;
         }
      }
   }
   
    /** Allocates a Chooser with the WTScheme object specified.
    * @param wts         The WTScheme to use.
    * @param title       Title of the Chooser.
    * @param parent      The parent component used to center the chooser.
    * @param base        The base path passed on to the query.
    */
    
   public  WTChooser(final WTScheme wts, final String title, final Component parent, final String base)
   {
      // This path never sets mySchemeDB; a later setClass call loads it from the options bundle.
      super(title, base,true);
      setup(wts, title, parent, base);
   }
   
   private void setup(final WTScheme wts, final String title, final Component parent, final String base)
   {
      myScheme = wts;
      if(myScheme != null)
         setSchema(myScheme.getSchema());

      if (parent != null)
      {
         Component topParent = parent;
         // Climbs the container chain until a Frame is reached, since the modal JDialog needs a
         // Frame owner; a parent not inside any Frame ends in NullPointerException.
         while (!(topParent instanceof Frame))
         {
            topParent = topParent.getParent();
         }
         
         myDialog = new JDialog((Frame)topParent, title, true) {
            // Centres the dialog on its owner each time it is shown and clamps it to the screen's
            // top-left, e.g. a 300-wide dialog over a 200-wide owner at x 50 lands at x 0, not -0.
            public void show()
            {
               synchronized (this) {
                  Component parent = getParent();
                  if (parent.isShowing()) {
                     Point p = parent.getLocationOnScreen();
                     Rectangle parentBounds = parent.getBounds();
                     Rectangle bounds = getBounds();

                     int x = p.x + (parentBounds.width - bounds.width)/2;
                     if (x < 0) x = 0;

                     int y = p.y + (parentBounds.height - bounds.height)/2;
                     if (y < 0) y = 0;

                     setLocation(x, y);
                  }
                  else {
                     // An owner that is not on screen has no screen location to read, so the
                     // dialog is placed at the origin.
                     setLocation(0, 0);
                  }
               }
                  super.show();
               }
         };

         myDialog.addWindowListener(new WindowAdapter() 
            {
               public void windowClosing(WindowEvent evt)
               {
                  // Input methods are turned off before dispose when the user closes the window.
                  if (evt.getSource() == myDialog)
                  {
                     ContainerUtility.enableInputMethods(myDialog, false);
                     myDialog.dispose();
                  }
               } 
            } 
         );
         
         myDialog.getContentPane().add("Center", this);
         myDialog.setResizable(true);
         // The initial size and centring come from the scheme; without a scheme the dialog keeps
         // its default size and position.
         if (myScheme != null)
         {
            myDialog.setSize(myScheme.getWidth(), myScheme.getHeight());
            if (topParent.isShowing()) {
                Point p = topParent.getLocationOnScreen();
                Rectangle pBounds = topParent.getBounds();
                Rectangle dBounds = myDialog.getBounds();
                myDialog.setLocation(
                    p.x + (pBounds.width  - dBounds.width)/2,
                    p.y + (pBounds.height - dBounds.height)/2
                );
            }
            else {
                myDialog.setLocation(0, 0);
            }
         }
      }

      // These listeners are added whether or not a dialog was created.
      addHelpListener(newHelpListener());
      addListener(new QueryListener());
      SymAction lSymAction = new SymAction();
      getMyList().addActionListener(lSymAction);
   }
   
   /*
    * Forwards action events from the list as an OK command.
    */

   class SymAction implements java.awt.event.ActionListener
   {
      public void actionPerformed(final java.awt.event.ActionEvent event)
      {
         Object object = event.getSource();
         if (object == getMyList())
            myList_ActionPerformed(event);
      }
   }
        
   private void     myList_ActionPerformed(final ActionEvent event)
   {
      // A list action, such as a double-click, is treated the same as pressing OK, which closes
      // the chooser through QueryListener.
      processEvent ( new WTQueryEvent(this, "Command", "OK"));	
   }
        
   /**
    * Synchronized so the listener vector is walked under this chooser's lock; listeners are called
    * in the order they were added.
    */
   private synchronized void processEvent ( final WTQueryEvent e )
   {
      for (int i=0; i<getMyListener().size(); i++)
         ((WTQueryListener)getMyListener().elementAt(i)).queryEvent( e );
   }
    
    public void     setVisible(final boolean visible)
    {
       // When wrapped in a dialog, visibility is driven through the dialog rather than this panel.
       if(myDialog != null)
         myDialog.setVisible(visible);
       else
         super.setVisible(visible);
    }
    
   /**
    * Creates a property change listener that watches the help context's tool description
    * and re-posts its value to the status bar of this class.
    */
	 
   PropertyChangeListener newHelpListener()
   {
      return new PropertyChangeListener()
      {
         public void propertyChange(final PropertyChangeEvent event)
         {
            // Only the tool description property is copied to the status bar; other help
            // properties are ignored.
            if (event.getPropertyName().equals( "HelpContext.toolDescription" ))
            {
               try
               {
                  setStatus( (String)event.getNewValue());
               }
               catch (Exception e)
               {
                  e.printStackTrace();
               }
            }
         }
      };
   }
   
    /**
    * Set the Chooser so that it will now display elements based on the class name passed.
    *
    * @param cname the class name
    */
   
    public void setClass(final String cname)
    {
      // If no constructor built mySchemeDB, it is built here from the whole ChooserOptions bundle.
      if (mySchemeDB == null)
      {
         ChooserOptions options = (ChooserOptions) ResourceBundle.getBundle(OPTIONS_RESOURCE,
                                                        WTContext.getContext().getLocale());
         mySchemeDB = new SchemeDB(options.getContents(), options.getFilters());
      }
      myScheme = mySchemeDB.getSchemeByClass(cname);
      if (myScheme != null)
         setSchema(myScheme.getSchema());
      
      refresh();
    }
   
    class QueryListener implements WTQueryListener
    {
        public void queryEvent(final WTQueryEvent e)
        {
            // The type and command are compared by reference, so only the interned literal strings
            // match.
            if (e.getType() == "Command")
            {
                // Close and OK both end the chooser: the dialog is disposed if there is one,
                // otherwise this panel is hidden.
                if (e.getCommand() == "Close")
                {
                    if (myDialog != null)
                    {
                        myDialog.dispose();
                    }
                    else
                       setVisible(false);
                }
                else if (e.getCommand() == "OK")
                {
                    if (myDialog != null)
                    {
                        myDialog.dispose();
                    }
                    else
                       setVisible(false);
                }
            }
        }
    }
}
