/*
 * Runs as a Swing applet inside a web page: it reads the page's form fields through JavaScript,
 * then creates, updates or checks in documents through the wt document services while two progress
 * bars show the current file's bytes and the total bytes uploaded. init builds the upload panel
 * and the progress display from applet parameters, and start does the work: loadFormData fills
 * parallel vectors and an attribute table, then the docOperation parameter chooses createDocument,
 * updateDocument or checkinDocument. Each of those binds the saved WTContext thread group, checks
 * the target file, calls the server, and returns an authenticated gateway URL that start passes
 * back to the page. The upload panel reports bytes through the MultiPartPostListener callbacks,
 * and the cancel button sets the shared quit and uploadStatus fields that the loops and operations
 * read.
 */
package wt.clients.doc;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import wt.clients.util.FileLocator;
import wt.clients.util.ReferenceHolder;
import wt.clients.util.TaskDelegate;
import wt.clients.util.TaskDelegateFactory;
import wt.clients.util.WTJSObject;
import wt.clients.util.http.HTTPUploadDownloadListener;
import wt.clients.util.http.HTTPUploadDownloadPanel;
import wt.clients.util.http.MultiPartPostListener;
import wt.content.FormatContentHolder;
import wt.doc.DocumentContentProcessing;
import wt.doc.DocumentFormData;
import wt.doc.WTDocument;
import wt.doc.WTDocumentHelper;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.httpgw.EncodingConverter;
import wt.httpgw.GatewayServletHelper;
import wt.httpgw.URLFactory;
import wt.lifecycle.LifeCycleException;
import wt.method.RemoteAccess;
import wt.security.FileAccess;
import wt.util.LocaleUtilities;
import wt.util.LocalizableMessage;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

/** WTDocumentAppletWithProgress
 *
 * allows creating, updating and checking in documents while showing the upload progress
 **/

public class WTDocumentAppletWithProgress extends JApplet implements MultiPartPostListener, ActionListener
{

    private static final String        RB_NAME                  = "wt.doc.CreateRB";
    /**
     * Loaded once for the class; initProgressDisplay reads the prompt and cancel-button texts from
     * it, while the "22" and "23" progress texts are looked up by bundle name through WTMessage.
     */
    private static final ResourceBundle rb                       = ResourceBundle.getBundle( RB_NAME );

    /**
     * Parallel lists filled by loadFormData in form-element order; in the create loop, index count
     * of every list describes one document, so each list needs at least as many entries as
     * primaryFiles or the get calls throw.
     */
    private Vector primaryFiles, numbers, names, titles, docTypes, departments,
        descriptions, lifeCycles, teamTemplates;
    /**
     * Last error text from an operation; the create loop shows it through the page's
     * displayErrorMsg function and then resets it to null, so each file reports only its own
     * error.
     */
    private String             errorMsg;
    private Vector  oids;

    // Progress Dialog
    private JProgressBar progressBarFile, progressBarUpload;
    /**
     * fileBytes shows the byte count of the current file and files shows which file of how many is
     * uploading.
     */
    private JLabel              fileBytes,files;
    private int                  filesCount;
    private JButton           cancel;
    /**
     * Written by the cancel handler on the event thread and read by the start loop on the applet
     * thread, hence volatile; complete records whether the current file's bar reached its maximum.
     */
    private volatile boolean           quit,complete;

    /**
     * Static, so init, start, stop and destroy of every instance loaded with this class run one at
     * a time, not only those of one applet.
     */
    private static Object initSync = new Object();   // sync for init(), start(), stop() and destroy()

    // Context support
    private ThreadGroup                        contextGroup = null;

    /**
     * Key of the document reference string both in the form attributes and in the gateway
     * parameters of the result URL.
     */
    private static final String   DOCUMENTOID = "oid";

    // Utility members
    private String                          DEBUG = "false";   // false
    /**
     * Bridge to the hosting page's window: form reads, confirmations and result hand-offs all go
     * through its call method, and start also waits on it as a monitor.
     */
    private WTJSObject                      jsWin = null;
    /**
     * Created by whichever operation needs it first and then reused, with its encoding taken from
     * the context locale at that moment.
     */
    private URLFactory               url_factory  = null;
    /**
     * Chooses, in the check-in branch of start, whether the result goes to submitForm or to
     * changeLocation; start clears it after reading.
     */
    private boolean               errorBeforeCheckedIn = false;


    /**
     * Mode and target-type codes passed straight to the upload panel; setTargetType(String) maps
     * the parameter text onto the TARGET_TYPE values.
     */
    public static final int UPLOAD                                   = 1;
    public static final int DOWNLOAD                    = 2;
    public static final int TARGET_TYPE_FILE   = 1;
    public static final int TARGET_TYPE_URL    = 2;

    private static String RESOURCES = "wt.clients.doc.DocRB";
    private static String CONTENT_RESOURCES = "wt.clients.content.ContentRB";
    private static String HTTP_RESOURCES = "wt.clients.util.http.HTTPUtilRB";

    ResourceBundle contentResource = null;

    /**
     * Values of the docOperation parameter; start compares them ignoring case, while
     * validateTarget compares with CREATE exactly.
     */
    protected static String CREATE                     = "create";
    protected static String UPDATE                     = "update";
    protected static String CHECKIN            = "checkin";

    /**
     * Applet parameter names read in init; the boolean fields below hold the defaults that apply
     * when a parameter is absent.
     */
    protected static String CONTINUE_IF_FILE_NOT_FOUND = "continueIfFileNotFound";
    protected static String CONTINUE_IF_FILE_UNCHANGED = "continueIfFileUnchanged";
    protected static String UPLOAD_IF_FILE_CHANGED     = "uploadIfFileChanged";
    protected static String WORKSPACE_PATH             = "workspacePath";
    protected static String DELIM                      = "delim";

    /**
     * With these defaults a missing target on update or check-in prompts the user, an unchanged
     * file is skipped silently, and a changed file is uploaded without asking.
     */
    protected boolean continueIfFileNotFound = false;
    protected boolean continueIfFileUnchanged = true;
    protected boolean uploadIfFileChanged = true;
    protected String workspacePath = "";
    protected String persistedFilename = "";
    protected String delimiter = null;

    // upload status values

    protected static final int UNKNOWN      = 0;
    protected static final int NO_UPLOAD    = 1;
    protected static final int DO_UPLOAD    = 2;
    protected static final int CANCEL       = 3;
    protected int uploadStatus;

    /**
     * Joiners for result messages; init replaces them with two spaces and empty strings when
     * outputHTMLformatting is false, so the message text carries no HTML tags.
     */
    private String LINE_BREAK = "<BR>";
    // html and plain text LINE_BREAKS

    private String CENTER_ON = "<CENTER>";
    private String CENTER_OFF = "</CENTER>";

  /**
   * Does the actual file transfer; nearly every public getter and setter here forwards to it.
   */
  HTTPUploadDownloadPanel hTTPUploadDownloadPanel1;

	/**
	 * Shared with the upload panel through setDocumentHandle; each operation swaps the newest
	 * document into it after every server step, so the panel and content processing see the latest
	 * version.
	 */
	private DocumentHandle documentHandle = null;
    /**
     * Holds form fields not routed into the parallel lists plus the per-file values the create
     * loop writes; every DocumentFormData is built from this table.
     */
    private Hashtable docAttributes = new Hashtable();
    private String docClass = null;
    private String docOperation = null;
    private boolean skipUpload = false;

    //Initialize the Applet
    public void init() {
        // Cleared first so a cancel pressed during an earlier run does not stop the next start
        // loop.
        quit = false;

        synchronized( initSync ) {

            // initialize the WTContext for this applet
            WTContext.init( this );

            // save the context group
            contextGroup = WTContext.getContext().getThreadGroup();

            // get JSObject
            try {
                // A failed lookup is only printed, which leaves jsWin null for the rest of the
                // run.
                jsWin = WTJSObject.getWindow( this );
            } catch ( WTException e ) {
                e.printStackTrace();
            }

            // Only the text true, in any case, turns on debug output for the applet and, below,
            // for the upload panel.
            if (getParameter("debug", "FALSE").equalsIgnoreCase("TRUE")){
                DEBUG     = "true";
            }
            getContentPane().setLayout(new BorderLayout());
            setFont(new Font("Dialog", Font.PLAIN, 11));
            getContentPane().setBackground(Color.white);

            setBackground(Color.white);
            hTTPUploadDownloadPanel1 = new HTTPUploadDownloadPanel();

            hTTPUploadDownloadPanel1.setLayout(null);
            // The panel uses absolute positioning with fixed bounds, so its children place
            // themselves by coordinates.
            hTTPUploadDownloadPanel1.setBounds(0, 0, 998, 452);
            hTTPUploadDownloadPanel1.setFont(new Font("Dialog", Font.PLAIN, 11));
            // The bgcolor parameter is parsed as a decimal integer RGB value; text that is not a
            // number throws NumberFormatException out of init.
            hTTPUploadDownloadPanel1.setBackground(new Color(Integer.parseInt(getParameter("bgcolor",
                                                                   "12632256"))));
            // Hidden before the panel's init so the panel starts without its Get button.
            setGetButtonVisible(false);
            hTTPUploadDownloadPanel1.init(this);


            //set during initialization
            hTTPUploadDownloadPanel1.setDebugOption(DEBUG.equalsIgnoreCase("true")?true:false);
            hTTPUploadDownloadPanel1.setDebug( DEBUG.equalsIgnoreCase("true")?true:false);
            // Each panel setting comes from an applet parameter; removable is true only for the
            // text true, in any case.
            setRemovable (getParameter("removable", "false").equalsIgnoreCase("true")?true:false);
            setHostURL (getParameter("hosturl",""));
            setTargetType(getParameter("targetType", "FILE"));
            setTarget  (getParameter("target",""));
            setEmbeddedApplet(true);
            // Any mode other than UPLOAD, compared ignoring case, selects DOWNLOAD.
            if (getParameter("mode","UPLOAD").equalsIgnoreCase("UPLOAD")) {
                setMode(UPLOAD);
            }
            else {
                setMode(DOWNLOAD);
            }
            setDefaultFilename  (getParameter("defaultfile", "*.*"));

            //initalized the document, this will be passed along to the helper class
            try
            {
            	// A blank document from the server becomes the handle's first value; if the call
            	// fails the handle stays null and only the localized message is printed.
            	documentHandle = new DocumentHandle(newWTDocument());
            }
            catch (WTException wtexe)
            {
                wtexe.printStackTrace();
                String msg = wtexe.getLocalizedMessage(getContext().getLocale());
                System.err.println(msg);
            }

            // initialize UI components
            initProgressDisplay();

        } // end synchronized block

        // These reads happen after the lock is released; docOperation defaults to an empty string,
        // which start treats as an unknown operation.
        docClass = getParameter( "docClass", "wt.doc.WTDocument" );
        docOperation = getParameter( "docOperation", "" );
        persistedFilename = getParameter( "persistedFilename", "" );
        workspacePath = getParameter( WORKSPACE_PATH, "" );
        continueIfFileNotFound = getParameter( CONTINUE_IF_FILE_NOT_FOUND, "false" ).equalsIgnoreCase( "true" );
        continueIfFileUnchanged = getParameter( CONTINUE_IF_FILE_UNCHANGED, "true" ).equalsIgnoreCase( "true" );
        uploadIfFileChanged = getParameter( UPLOAD_IF_FILE_CHANGED, "true" ).equalsIgnoreCase( "true" );
        contentResource = ResourceBundle.getBundle( CONTENT_RESOURCES );
        // The default delimiter is what stripBoundaryDelim removes from dependencyComment unless
        // the page passes a delim parameter.
        delimiter = getParameter(DELIM, ";;;qqq");

        // Only the value false, in any case, turns off the HTML joiners; every other value keeps
        // them.
        if(this.getParameter("outputHTMLformatting", "true").equalsIgnoreCase("false"))
        {
          LINE_BREAK = "  ";
          CENTER_ON = "";
          CENTER_OFF = "";
        }

        // Fresh lists on each init, since loadFormData in start only appends; without this a
        // second init and start would mix in the files of the earlier run.
        primaryFiles = new Vector();
        numbers = new Vector();
        names = new Vector();
        titles = new Vector();
        docTypes = new Vector();
        departments = new Vector();
        descriptions = new Vector();
        lifeCycles = new Vector();
        teamTemplates = new Vector();
        setVisible( true );
        complete = false;
        errorMsg = null;
    }


    //Start the Applet.
    public void start()
    {
        // keep the context group association from init
        synchronized( initSync ) {
        // set the context group for the thread executing start()
        WTContext.getContext( this ).start();

        // The work below runs while initSync is held, so stop and destroy of any instance wait
        // until start returns.
        super.start();

        int iCount = 0;
        try
        {
          // Any exception from loadFormData is swallowed here and printed only in debug mode, and
          // start carries on with whatever the lists already hold.
          loadFormData();
          if ( DEBUG.equalsIgnoreCase( "true" ) )
          {
              System.out.println( "*** docAttributes are " + getDocAttributes() );
              System.out.println( "*** loadFormData() successful on attempt #" + iCount );
          }
        }
        catch ( Exception exc )
        {
          if ( DEBUG.equalsIgnoreCase( "true" ) )
          {
              exc.printStackTrace();
              System.out.println( "*** loadFormData() attempt #" + iCount );
          }
        }
        if ( DEBUG.equalsIgnoreCase( "true" ) )
        {
          System.out.println( "*** docAttributes are " + getDocAttributes() );
        }

        // Sizes the bars from every primary file and registers for byte callbacks; it needs at
        // least one primary file.
        startProgressDisplay();
        String urlResult = null;
        if ( docOperation.equalsIgnoreCase( CREATE ) )
        {
          // One document per primary file; the loop stops before the next file once cancel sets
          // quit, and documents already created in earlier passes remain.
          for ( int count = 0; count < primaryFiles.size(); count++ )
          {
              // Each file starts at zero with complete false, so complete below refers only to
              // this file.
              progressBarFile.setValue( 0 );
              complete = false;
              if ( quit )
              {
                break;
              }
              filesCount = count + 1;
              String primaryFile = (String )primaryFiles.get( count );
              // Points the upload panel at this file, which saveContents then uploads for the
              // newly created document.
              setTarget( primaryFile );
              setDocAttribute( "primaryFile", primaryFile );
              String docName = (String )names.get( count );
              setDocAttribute( "Name", docName);
              setDocAttribute( "Number", (String )numbers.get( count ) );
              setDocAttribute( "Title", (String )titles.get( count ) );
              setDocAttribute( "docType", (String )docTypes.get( count ) );
              setDocAttribute( "department", (String )departments.get( count ) );
              setDocAttribute( "Description", (String )descriptions.get( count ) );
              setDocAttribute( "lifeCycleTemplate", (String )lifeCycles.get( count ) );
              setDocAttribute( "teamTemplateName", (String )teamTemplates.get( count ) );
              File file = new File(primaryFile);
              // The file bar counts this file's bytes; for example a 1000-byte file gives a
              // maximum of 1000.
              progressBarFile.setMaximum((int )FileAccess.getFileAccess().length( file ) );
              // A zero count leaves both bars where they are and only refreshes the bytes label
              // for the new file name.
              operationProgress( docName, null, 0 );
              Object[] param = { Integer.toString( count + 1 ), Integer.toString( primaryFiles.size() ) };
              files.setText( WTMessage.getLocalizedMessage( RB_NAME, "23", param ) );
              // Returns the result URL even on failure, with the error stored in errorMsg for the
              // check just below.
              urlResult = createDocument();
              // Errors are shown through the page only while the user has not cancelled, and
              // errorMsg is cleared afterwards.
              if ( ( errorMsg != null ) && ( !quit ) )
              {
                try
                {
                jsWin.call( "displayErrorMsg", new String[]{ errorMsg } );
                }
                catch ( WTException e )
                {
                e.printStackTrace();
                }
                errorMsg = null;
              }
              // Because operationProgress adds counts and the bar clamps at its maximum, a
              // 1000-byte file marks complete once callbacks reach 1000 bytes, for example 400
              // plus 600.
              if ( progressBarFile.getValue() == progressBarFile.getMaximum() )
              {
                complete = true;
              }
          }
          // After a cancel, the document in the handle, which createDocument set to the newest
          // one, is deleted when its upload did not reach the end; a failed delete is only
          // printed.
          if ( quit )
          {
            WTDocument doc = getDocument();
            if ( (!complete) && (doc  != null) )
            {
              TaskDelegate delegate = TaskDelegateFactory.instantiateTaskDelegate(doc);
              if (delegate != null)
              {
                delegate.setParentApplet(this);
                delegate.setParentFrame(new Frame());
                delegate.setObject(doc);
                try
                {
                PersistenceHelper.manager.delete( doc );
                }
                catch ( WTException e )
                {
                e.printStackTrace();
                }
		catch(NullPointerException npe) {
		  npe.printStackTrace();
		}
              }
            }
          }
          // The exact text true closes through the page's finish function and returns at once,
          // skipping both the redirect and submitForm.
          if ( getParameter( "closeWindow", "false" ).equals( "true" ) )
          {
            String[] params = {};
            try
            {
              jsWin.call( "finish", params );
            }
            catch ( WTException e )
            {
              e.printStackTrace();
            }
            return;
          }
          // More than one name means several documents were created: the page is sent to appletURL
          // when that parameter exists, otherwise left as is. With one name, the single result URL
          // goes to submitForm.
          String redirectURL = this.getParameter("appletURL");

          //if more than one object created, then redirect, otherwise
          if (names.size() > 1)
          {
            if (redirectURL != null)
            {
              try
              {
                getAppletContext().showDocument (new URL(redirectURL));
              }
              catch (MalformedURLException mexc){mexc.printStackTrace();}
            }
          }
          else
          {
            //take urlResult (should be only one) and call the submitForm javascript on
            //the parent
            String[] url = { urlResult };

            try
            {
              jsWin.call( "submitForm", url );
            }
            catch ( WTException e )
            {
              e.printStackTrace();
            }
          }
        }
        else if ( docOperation.equalsIgnoreCase( UPDATE ) )
        {
          // Each pass calls updateDocument with the same attribute table; urlResult keeps only the
          // last pass's URL, and that is what submitForm receives.
          for ( int count = 0; count < primaryFiles.size(); count++ )
          {
              File file = new File( (String )primaryFiles.get( count ) );
              progressBarFile.setMaximum( (int )FileAccess.getFileAccess().length( file ) );
              String primaryFile = (String )primaryFiles.get( count );
              // The display name is the text after the last backslash; for C:\docs\a.doc that is
              // a.doc, and a path without a backslash gives lastIndexOf -1 and therefore the whole
              // string.
              String fileName = primaryFile.substring(primaryFile.lastIndexOf("\\") + 1);
              fileBytes.setText( "0 bytes of " + progressBarFile.getMaximum() + " for " + fileName + "." );
              files.setText( (count + 1) + " file of " + primaryFiles.size() + " uploading." );
              urlResult = updateDocument();
          }
          String[] param = { urlResult };
          try
          {
            jsWin.call( "submitForm", param );
          }
          catch ( WTException e )
          {
            e.printStackTrace();
          }
        }
        else if ( docOperation.equalsIgnoreCase( CHECKIN ) )
        {
          // Check-in uses only the first primary file.
          File file = new File( (String )primaryFiles.get( 0 ) );
          progressBarFile.setMaximum( (int )FileAccess.getFileAccess().length( file ) );
          // The total bar runs from 0 to 1, so it shows empty during the check-in and full once
          // checkinDocument returns.
          this.progressBarUpload.setMaximum(1);
          this.progressBarUpload.setValue(0);
          String primaryFile = (String )primaryFiles.get( 0 ) ;
          String fileName = primaryFile.substring(primaryFile.lastIndexOf("\\") + 1);
          fileBytes.setText( "0 bytes of " + progressBarFile.getMaximum() + " for " + fileName + "." );
          files.setText( "1 files of 1 uploading." );
          String msg = checkinDocument();
          progressBarUpload.setValue(progressBarUpload.getMaximum());
          // Because the flag is cleared here, the next check-in starts with it false.
          if(errorBeforeCheckedIn)
          {
            errorBeforeCheckedIn = false;
            String[] param = { msg };
            try
            {
              jsWin.call( "submitForm", param );
            }
            catch ( WTException e )
            {
              e.printStackTrace();
            }
          }
          else
          {
            String[] param = { msg };
            try
            {
              jsWin.call( "changeLocation", param );
            }
            catch ( WTException e )
            {
              e.printStackTrace();
            }
          }
        }
        else
        {
            // An unknown or empty docOperation only prints a localized message and does nothing
            // else.
            System.err.println( WTMessage.getLocalizedMessage( RESOURCES,
                        "51", null, getContext().getLocale() ) );
        }
        // wait gives up only the monitor of jsWin, not initSync, so stop and destroy stay blocked
        // for the half-second pause.
        Object tmp = jsWin;

        // short pause before leaving start()
        synchronized(tmp)
        {
          try
          {
            tmp.wait(500);
          }
          catch(Exception exc){exc.printStackTrace();}
        }
      }
    }


    //Stop the Applet.
    public void stop()
    {
      synchronized( initSync )
      {
        /** stop the context of this applet */
        WTContext.getContext( this ).stop();
        // Runs under initSync, so it waits while start is still working.
        super.stop();
      }
    }

    //Destroy the Applet.
    public void destroy()
    {
        /** have the context group destroyed */
        synchronized( initSync )
        {
            // The WTContext is destroyed under the same lock before the applet itself.
            WTContext.getContext( this ).destroy( this );
            super.destroy();
        }
    }


    /**
     * Returns the parent applet
     * returns the applet that is using us
     */
    public Applet getParentApplet() {
	    // Lets getParentFrame and getContext treat this applet as the top applet.
	    return this;   // return that we are our own parent
    }


    /**
     * Returns the parent frame
     * returns the top-level Frame containing this applet, or null
     */
    public Frame getParentFrame(){
        // Walks up the parent chain to the root component and returns it only when that root is a
        // Frame; any other root gives null.
        Component comp = this.getParentApplet();
        Frame frame = null;

        while (comp.getParent() != null) {
            comp = comp.getParent();
        }

        if (comp instanceof Frame)
            frame = (Frame)comp;

        return frame;
    }


    public void setSkipUpload(boolean vOld){
       this.skipUpload = vOld;
    }

    /**
     * Only the text true, in any case, sets the flag; any other text clears it.
     */
    public void setSkipUpload(String vOld){
       this.skipUpload = vOld.equalsIgnoreCase("true");
    }

    public boolean getSkipUpload(){
       return this.skipUpload;
    }


    /**
     * From here, getters and setters forward to the upload panel, which owns the values; this
     * applet keeps no copy of them.
     */
    public String getHostURL() {
        return hTTPUploadDownloadPanel1.getHostURL();
    }

    public boolean setHostURL(String hostURL) {
        return hTTPUploadDownloadPanel1.setHostURL(hostURL);
    }

    public int getTargetType() {
        return hTTPUploadDownloadPanel1.getTargetType();
    }


    public void setTargetType(int targetType) {
        hTTPUploadDownloadPanel1.setTargetType(targetType);
    }

    /**
     * The text URL, in any case, selects URL targets; every other value, null included, selects
     * file targets.
     */
    protected void setTargetType(String targetType)
    {
      if (DEBUG.equalsIgnoreCase("true")) {
          System.out.println("*** targetType = " + targetType);
      }
      if ("URL".equalsIgnoreCase(targetType)) {
          hTTPUploadDownloadPanel1.setTargetType(TARGET_TYPE_URL);
      }
      else {
          hTTPUploadDownloadPanel1.setTargetType(TARGET_TYPE_FILE);
      }
    }

    public String getTarget() {
        return hTTPUploadDownloadPanel1.getTarget();
    }

    public void setTarget(String targetName) {
        hTTPUploadDownloadPanel1.setTarget(targetName);
    }

    public int getMode() {
        return hTTPUploadDownloadPanel1.getMode();
    }

    public void setMode(int mode) {
        hTTPUploadDownloadPanel1.setMode(mode);
    }

    public boolean isRemovable() {
        return hTTPUploadDownloadPanel1.isRemovable();
    }

    public void setRemovable(boolean removable) {
        hTTPUploadDownloadPanel1.setRemovable(removable);
    }

    public String getDefaultFilename() {
        return hTTPUploadDownloadPanel1.getDefaultFilename();
    }

    public void setDefaultFilename(String front) {
            hTTPUploadDownloadPanel1.setDefaultFilename(front);
    }

    public boolean getGlobalOverwriteWarning() {
        return hTTPUploadDownloadPanel1.getGlobalOverwriteWarning();
    }


    public void setGlobalOverwriteWarning(boolean gw) {
        hTTPUploadDownloadPanel1.setGlobalOverwriteWarning(gw);
    }

    /**
     * Used by updateDocument and checkinDocument to tell whether the chosen file differs from the
     * persisted content.
     */
    public boolean checksumsMatch() {
        return hTTPUploadDownloadPanel1.checksumsMatch();
    }

    public boolean isValidTarget() {
        return hTTPUploadDownloadPanel1.isValidTarget();
    }

    public boolean isValidTarget(String target) {
        return hTTPUploadDownloadPanel1.isValidTarget(target);
    }

    /**
     * Removes one leading and one trailing copy of the delimiter; for example with delimiter
     * ;;;qqq the data ;;;qqqhello;;;qqq becomes hello;;;qqq and then hello. The lengths come from
     * the delimiter field, so delim should equal it, as in the call from loadFormData.
     */
    public String stripBoundaryDelim( String data, String delim )
    {
        int beginIndex = data.indexOf( delimiter );
        int beginChars = delimiter.length();
        int endChars = delimiter.length();
        int beginString = 0;
        int endString = data.length();

        if ( DEBUG.equalsIgnoreCase( "true" ) )
        {
            System.out.println( ">>> before stripping = \"" + data + "\"" );
        }
        // The length guard keeps substring from throwing when data is shorter than the delimiter;
        // endString then follows the shortened string.
        if ( ( endString >= beginChars ) && ( data.substring( beginString, beginChars ).equals( delim ) ) )
        {
          data = data.substring( beginString + beginChars, endString );
          endString = endString - endChars;
        }
        if ( DEBUG.equalsIgnoreCase( "true" ) )
        {
            System.out.println( ">>> after initial strip = \"" + data + "\"" );
        }
        // The trailing check runs on the string left after the leading strip, so a lone delimiter
        // is removed only once.
        if ( (endString >= endChars) && ( data.substring( endString - endChars, endString ).equals( delim ) ) )
        {
          data = data.substring( beginString, endString - endChars );
        }
        if ( DEBUG.equalsIgnoreCase( "true" ) )
        {
            System.out.println( ">>> after terminal strip = \"" + data + "\"" );
        }
        return data;
    }

    /**
     * Same link without a document reference.
     */
    public String getMessageURL( String action, String msgBundle, String msgKey )
    {
        return getMessageURL( action, msgBundle, msgKey, null);
    }

    /**
     * Builds a gateway link to the URLProcessor's processForm carrying a result message bundle,
     * key and next action; a failure to build it is printed and the empty string is returned.
     */
    public String getMessageURL( String action, String msgBundle, String msgKey, String oid )
    {
      try {
        WTContext.setContextGroup( contextGroup );

        // Shared lazy setup; the factory keeps the encoding of the locale current when it was
        // first built.
        if ( url_factory == null )
            try {
            url_factory = new URLFactory();

            //
            // set encoding based on current locale
            //
            Locale locale = getContext().getLocale();
            url_factory.setEncoding(LocaleUtilities.getEncoding(locale));

          } catch (WTException e) {
            e.printStackTrace();
          }

          HashMap params = new HashMap();
          params.put ("class", docClass);
          params.put ("action", "DocumentProcessing");
          params.put("ResultsMessageRB", msgBundle);
          params.put("ResultsMessageKey", msgKey);
          String target = getTarget();
          // An empty target is sent as a single space, so ResultsMessageParams is never empty.
          target = "".equals(target) ? " " : target;
          params.put("ResultsMessageParams", target);
          params.put("NextContextAction", action);
          // The document reference is added only when a caller passes one.
          if(oid != null)
            params.put(DOCUMENTOID,oid);

          String url = "";

          try
          {
            // Any failure to build the link is logged, and the method returns "".
            url = GatewayServletHelper.buildAuthenticatedHREF (
                          url_factory,
                                "wt.enterprise.URLProcessor",
                                      "processForm",
                                            params);
          } catch (Exception exc) {
            exc.printStackTrace();
          }
        return url;
      }
      finally {
        // Leaves the saved group bound to the calling thread on exit.
        WTContext.setContextGroup( contextGroup );
      }
    }


    public void setEmbeddedApplet(boolean option) {
        hTTPUploadDownloadPanel1.setEmbeddedApplet(option);
    }

    public boolean isEmbeddedApplet() {
        return hTTPUploadDownloadPanel1.isEmbeddedApplet();
    }

    /**
     * Performs the upload/download operation of the panel.
     */
    public void performOperation() {
        // The true argument is passed to the panel's own performOperation.
        hTTPUploadDownloadPanel1.performOperation( true );
    }

    /**
     * Returns the upload/download operation status.
     */
    public int getOperationStatus() {
        return hTTPUploadDownloadPanel1.getOperationStatus();
    }

    /**
     * Returns a message that describes the status of the upload/download
     * operation.
     * <BR><BR>For more information, see getOperationStatus()
     */
    public String getOperationStatusMessage() {
        return hTTPUploadDownloadPanel1.getOperationStatusMessage();
    }

    /**
     * Returns the failure code after completion of an upload
     * operation.
     */
    public int getOperationFailureCode() {
       return hTTPUploadDownloadPanel1.getOperationFailureCode();
    }

    /**
     * Returns the HTTP response code after the upload/download
     * operation.
     */
    public int getHTTPResponseCode() {
        return hTTPUploadDownloadPanel1.getHTTPResponseCode();
    }



    public void clear() {
        hTTPUploadDownloadPanel1.clear();
    }

    public void addHTTPUploadDownloadListener(HTTPUploadDownloadListener l) {
        hTTPUploadDownloadPanel1.addHTTPUploadDownloadListener(l);
    }

    public void removeHTTPUploadDownloadListener(HTTPUploadDownloadListener l) {
        hTTPUploadDownloadPanel1.removeHTTPUploadDownloadListener(l);
    }

    /* Applet container method that returns a parameter value.
     * If value not specified, returns specified default value. */
    private String getParameter( String key, String def )
    {
        // Used for every parameter read here: null from the page becomes def. The trace follows
        // the DEBUG value at the time of the call, so reads made before the debug parameter is
        // processed are not printed.
        String parm = getParameter( key );

        if ( DEBUG.equals( "true" ) )
        {
            System.out.println( "*** Applet parameter " + key + " is \"" + parm + "\"" );
        }
        return (parm != null) ? parm : def;
    }

    /**
     * Creates one document from docAttributes and returns the gateway URL of the result page. It
     * checks the target, creates the document, stores it in the handle shared with the upload
     * panel, saves content, then runs postCreateDocument and the postCreate content process,
     * joining messages with LINE_BREAK. A validation cancel or a create failure returns early with
     * message key 44 and next action Create; otherwise key 47 leads to ObjProps with Redirect.
     */
    public String createDocument() {
      // Cleared so that validateTarget alone decides whether this file is uploaded.
      uploadStatus = UNKNOWN;

      try {
        // Binds the calling thread to the applet's context group for the server calls; the outer
        // finally clears it again.
        WTContext.setContextGroup( contextGroup );

        if ( url_factory == null )
        {
            try
            {
              url_factory = new URLFactory();

              // set encoding based on current locale
              //
              Locale locale = getContext().getLocale();
              url_factory.setEncoding(LocaleUtilities.getEncoding(locale));
            }
            catch ( WTException wtexe )
            {
              wtexe.printStackTrace();
            }
        }

        Class clazz = null;
        HashMap params = new HashMap();
        DocumentFormData attrs = null;
        FormatContentHolder cHolder = null;
        String contentMsg = "";
        String msg = "";
        String msg2 = "";

        try
        {
            params.put ("class", docClass);
            clazz = Class.forName( "wt.enterprise.URLProcessor" );
            // Built from the attribute table that the create loop has just filled for this file.
            attrs = new DocumentFormData( docAttributes );
        }
        catch ( ClassNotFoundException cnfe )
        {
          cnfe.printStackTrace();
          msg = WTMessage.getLocalizedMessage( "wt.doc.docResource", "29",
                                     new Object[]{ "wt.enterprise.URLProcessor" },
                                     getContext().getLocale() );
          System.err.println( msg );
        }
        catch ( WTPropertyVetoException wtpve )
        {
          wtpve.printStackTrace();
          msg = wtpve.getLocalizedMessage( getContext().getLocale() );
          System.err.println( msg );
        }

        try
        {
          // is there a valid target?
          msg2 = validateFormData();
          // For create, CANCEL comes only from validateTarget when the file cannot be found, and
          // msg2 then carries the reason.
          if ( uploadStatus == CANCEL )
          {
              params.put ("action", "DocumentProcessing");
              params.put("ResultsMessageRB", RESOURCES);
              params.put("ResultsMessageKey", "44" );
              params.put("ResultsMessageParams", msg2);
              params.put("NextContextAction", "Create");

              try
              {
                return GatewayServletHelper.buildAuthenticatedHREF( url_factory, clazz.getName(),
                                                             "processForm", params );
              }
              catch ( WTException wtexe )
              {
                errorMsg = wtexe.getLocalizedMessage( getContext().getLocale() );
                System.err.println( errorMsg );
              }
          }

          // On the normal path the action and bundle are set here, and the key and message are
          // added after the content steps.
          params.put ("action", "DocumentProcessing");
          params.put("ResultsMessageRB", RESOURCES);

          // Create the document.
          //
          cHolder = WTDocumentHelper.service.createDocument ("", attrs );
        }
        catch ( WTException wtexe )
        {
          wtexe.printStackTrace();
          errorMsg = wtexe.getLocalizedMessage( getContext().getLocale() );
          params.put("ResultsMessageKey", "44" );
          params.put("ResultsMessageParams", errorMsg);
          params.put("NextContextAction", "Create");

          try
          {
            // A create failure ends the method here with key 44 and the server's message.
            return GatewayServletHelper.buildAuthenticatedHREF( url_factory, clazz.getName(),
                                                               "processForm", params );
          }
          catch ( WTException wtexe1 )
          {
            errorMsg = wtexe1.getLocalizedMessage( getContext().getLocale() );
            System.err.println( errorMsg );
          }
        }

        // Attach the new document, save its contents and run the post-create steps.
        // The result URL is always built from the collected parameters.
        //
        try
        {
        // The success message "1" names the new document by its display identifier, or by its
        // number when that is null.
        Object[] id = { getDocumentIdentity( cHolder,
                                             getContext().getLocale() ) };
        msg = WTMessage.getLocalizedMessage( RESOURCES,
                                   "1",
                                   id,
                                   getContext().getLocale() );

        // If there was something put in the validate messsage string,
        // then go ahead and show that as well.
        //
        if ( ( msg2 != null ) && ( msg2.length()> 0 ) )
        {
          msg += LINE_BREAK + msg2;
        }

        // The handle must hold the new document before saveContents, which reads it through
        // getDocument and uploads into it.
        documentHandle.setObject(cHolder);
        this.hTTPUploadDownloadPanel1.setDocumentHandle(documentHandle);

        // The result page opens the created document through this reference string.
        params.put("oid", new ReferenceFactory().getReferenceString(cHolder));
        contentMsg = saveContents();
        if ( ( contentMsg != null ) && ( contentMsg.length() > 0 ) )
        {
          msg += LINE_BREAK + contentMsg;
        }

        // Takes the document saveContents left in the handle, which may be a refreshed version of
        // cHolder.
        FormatContentHolder old = (FormatContentHolder)documentHandle.getObject();

        // The post-create service call returns a new document object, which then replaces the one
        // in the handle for content processing.
        cHolder = WTDocumentHelper.service.postCreateDocument(old, attrs);

        documentHandle.setObject(cHolder);

        String contentProcMsg = DocumentContentProcessing.runContentProcess( "postCreate", attrs, documentHandle );
        if ( ( contentProcMsg != null ) && ( contentProcMsg.length() >0) )
        {
          msg += LINE_BREAK + contentProcMsg;
        }
        params.put("ResultsMessageRB", "wt.clients.doc.DocRB");
        params.put("ResultsMessageKey", "47");
        // The message is wrapped in CENTER_ON and CENTER_OFF, with a caret placed just before
        // CENTER_OFF.
        params.put("ResultsMessageParams", CENTER_ON + msg + "^" + CENTER_OFF);
        params.put("NextContextAction", "ObjProps" );
        params.put("Redirect", "true" );

        }
        catch ( WTException wtexe )
        {
            wtexe.printStackTrace();
            errorMsg = wtexe.getLocalizedMessage( getContext().getLocale() );

            params.put("ResultsMessageRB", "wt.clients.doc.DocRB");
            params.put("ResultsMessageKey", "47");
            // On failure the caret goes between the steps' message and the error text.
            params.put("ResultsMessageParams", CENTER_ON + msg + LINE_BREAK + "^" + errorMsg + CENTER_OFF);
            params.put("NextContextAction", "ObjProps" );
            params.put("Redirect", "true" );
        }
        finally {
            try {
                // Because this return sits in finally, the method still returns a URL, or the
                // empty string, even when the block above ends with an exception.
                return GatewayServletHelper.buildAuthenticatedHREF (
                          url_factory,
                                clazz.getName(),
                                      "processForm",
                                            params );
            } catch( WTException e ) {
                errorMsg = e.getLocalizedMessage( getContext().getLocale() );
                System.err.println(errorMsg);
                return "";
            }
        }
      }
      finally {
        /* relinquish */
        WTContext.setContextGroup( null );
      }
  }


   /**
    * Updates the document named by the oid attribute and returns the result URL. The server update
    * runs first; then, if the target was valid, a checksum comparison plus the two continue or
    * upload flags, and possibly a user prompt, decide whether the file is uploaded before
    * postUpdateDocument and the postUpdate content process run. A validation cancel or an update
    * failure returns early with key 46; the normal end uses key 47 and ObjProps.
    */
   public String updateDocument() {
      uploadStatus = UNKNOWN;
      String msg = "";

      try {
        WTContext.setContextGroup( contextGroup );

        if ( url_factory == null )
            try {
              url_factory = new URLFactory();

            //
            // set encoding based on current locale
            //
            Locale locale = getContext().getLocale();
            url_factory.setEncoding(LocaleUtilities.getEncoding(locale));
          }
            catch ( WTException wtexe )
            {
              wtexe.printStackTrace();
            }

          String className = "";
          HashMap params = new HashMap();
          DocumentFormData attrs = null;
          FormatContentHolder cHolder = null;
          String docMsg = "";

          try
          {
                params.put ("class", docClass);
                className = Class.forName( "wt.enterprise.URLProcessor" ).getName();

                attrs = new DocumentFormData( docAttributes );
          }
          catch ( ClassNotFoundException cnfe )
          {
            cnfe.printStackTrace();
            String cnfeMsg = WTMessage.getLocalizedMessage( "wt.doc.docResource", "29",
                                       new Object[]{ "wt.enterprise.URLProcessor" },
                                       getContext().getLocale() );
            System.err.println( cnfeMsg );
          }
          catch ( WTPropertyVetoException wtpve )
          {
            wtpve.printStackTrace();
            String wtpveMsg = wtpve.getLocalizedMessage( getContext().getLocale() );
            System.err.println( wtpveMsg );
          }

          try
          {
                params.put ("action", "DocumentProcessing");
                // The document reference comes from the oid form field and is also sent to the
                // result page.
                String refStr = attrs.getDocumentAttributes(DOCUMENTOID);
                params.put( DOCUMENTOID, refStr );

                msg = validateFormData();
                // CANCEL here means the target was missing and the user declined to go on without
                // it.
                if ( uploadStatus == CANCEL )
                {
                    params.put("ResultsMessageRB", "wt.clients.doc.DocRB");
                    params.put("ResultsMessageKey", "46" );
                    params.put("ResultsMessageParams", msg );
                    params.put("NextContextAction", "UpdateDocument" );
                    try
                    {
                      return GatewayServletHelper.buildAuthenticatedHREF( url_factory, className,
                                                               "processForm", params );
                    }
                    catch ( WTException wtexe )
                    {
                      String buildMsg = wtexe.getLocalizedMessage( getContext().getLocale() );
                      System.err.println( buildMsg );
                    }
                }
                // The metadata update runs on the server before any checksum decision, so a later
                // cancel still leaves this update in place.
                cHolder = updateDocument( refStr, attrs );
          }
          catch ( WTException wtexe )
          {
              wtexe.printStackTrace();
              String updateMsg = wtexe.getLocalizedMessage( getContext().getLocale() );

              params.put("ResultsMessageRB", "wt.clients.doc.DocRB");
              params.put("ResultsMessageKey", "46");
              params.put("ResultsMessageParams", updateMsg);
              params.put("NextContextAction", "UpdateDocument" );
              try
              {
                return GatewayServletHelper.buildAuthenticatedHREF( url_factory, className,
                                                               "processForm", params );
              }
              catch ( WTException wtexe1 )
              {
                String buildMsg = wtexe1.getLocalizedMessage( getContext().getLocale() );
                System.err.println( buildMsg );
              }
          }

          try
          {
                Object[] id = { getDocumentIdentity( cHolder, getContext().getLocale() ) };
                docMsg = WTMessage.getLocalizedMessage( RESOURCES,
                                   "3",
                                   id,
                                   getContext().getLocale() );
                documentHandle.setObject(cHolder);
                this.hTTPUploadDownloadPanel1.setDocumentHandle(documentHandle);
                Object[] target = { getTarget() };
                // After validation, NO_UPLOAD means the missing file was accepted without upload,
                // while UNKNOWN means the target is valid and the checksums decide below.
                if ( uploadStatus == NO_UPLOAD )
                {
                    // If there was something put in the validate then go ahead and
                    // display that as well.
                    //
                    if ( ( msg != null ) && ( msg.length() > 0 ) )
                    {
                      docMsg += LINE_BREAK + msg;
                    }
                }
                else
                {
                    //compare checksums... continue the upload if the file is different
                    if (checksumsMatch())
                    {
                        if (continueIfFileUnchanged)
                        {
                            // file unchanged, skip the upload
                            Object[] message = { (String) getTarget() };
                            docMsg += LINE_BREAK + WTMessage.getLocalizedMessage( HTTP_RESOURCES,
                                                                     "36",
                                                                     message,
                                                                     getContext().getLocale() );
                            // NO_UPLOAD makes saveContents skip the primary upload but still save
                            // secondary content.
                            uploadStatus = NO_UPLOAD;
                        }
                        else
                        {
                            // ask whether to continue although the file
                            // is the same as what's already persisted
                            //
                            if (confirm( WTMessage.getLocalizedMessage( CONTENT_RESOURCES,
                                                              "fileUnchangedPrompt", target,
                                                               getContext().getLocale() ) ))
                            {
                                // continue without upload
                                Object[] message = { (String) getTarget() } ;
                                docMsg += LINE_BREAK + WTMessage.getLocalizedMessage( HTTP_RESOURCES,
                                                                         "36",
                                                                         message,
                                                                         getContext().getLocale() );
                                uploadStatus = NO_UPLOAD;
                            }
                            else
                            {
                                // Set the upload status to cancel
                                //
                                uploadStatus = CANCEL;

                                // cancel
                                Object[] message = { ""} ;
                                // Declining returns the fileUnchangedCancel page at once, skipping
                                // content saving and the post-update steps.
                                params.put("ResultsMessageRB", CONTENT_RESOURCES );
                                params.put("ResultsMessageKey", "fileUnchangedCancel" );
                                params.put("ResultsMessageParams", getTarget());
                                params.put("NextContextAction", "UpdateDocument" );
                                try
                                {
                                  return GatewayServletHelper.buildAuthenticatedHREF( url_factory, className,
                                                                           "processForm", params );
                                }
                                catch ( WTException wtexe )
                                {
                                  String buildMsg = wtexe.getLocalizedMessage( getContext().getLocale() );
                                  System.err.println( buildMsg );
                                }
                            }
                        }
                    }
                    else
                    {
                        //checksum for new file is different from the checksum
                        //for the persisted file
                        if (uploadIfFileChanged) {
                            // A changed file is uploaded without asking when uploadIfFileChanged
                            // is true, its default.
                            uploadStatus = DO_UPLOAD;
                        }
                        else
                        {
                            // confirm uploading a file that is
                            // different from what's already
                            // persisted
                            //
                            if (confirm( WTMessage.getLocalizedMessage( CONTENT_RESOURCES,
                                                              "fileChangedPrompt", target,
                                                               getContext().getLocale() ) ))
                            {
                                // continue with upload
                                uploadStatus = DO_UPLOAD;
                            }
                            else
                            {
                                //  cancel upload, but continue updating metadata
                                //
                                Object[] message = { ""} ;
                                docMsg += LINE_BREAK + WTMessage.getLocalizedMessage( CONTENT_RESOURCES,
                                                                         "fileChangedNoUpload",
                                                                         message,
                                                                         getContext().getLocale() );
                                // Declining a changed file still lets the metadata update finish,
                                // with a note that the file was not uploaded.
                                uploadStatus = NO_UPLOAD;
                            }
                        }
                    }
                }

                // save the primary and secondary content of the document
                //
                String contentMsg = saveContents();
                // The saveContents call just above uploads only when uploadStatus ended as
                // DO_UPLOAD and always saves secondary content.
                if ( ( contentMsg != null ) && ( contentMsg.length() > 0 ) )
                {
                    docMsg += LINE_BREAK + contentMsg;
                }

                FormatContentHolder old = (FormatContentHolder)documentHandle.getObject();
                // The post-update call works on the document saveContents left in the handle and
                // returns the version the postUpdate process then sees.
                cHolder = WTDocumentHelper.service.postUpdateDocument(old, attrs );
                documentHandle.setObject(cHolder);

                String contentProcMsg = DocumentContentProcessing.runContentProcess( "postUpdate",
                                                                          attrs, documentHandle );
                if ( ( contentProcMsg != null ) && ( contentProcMsg.length() >0) )
                {
                    docMsg += LINE_BREAK + contentProcMsg;
                }
                params.put("ResultsMessageRB", "wt.clients.doc.DocRB");
                params.put("ResultsMessageKey", "47");
                params.put("ResultsMessageParams", CENTER_ON + docMsg + "^" + CENTER_OFF );
                params.put("NextContextAction", "ObjProps" );
                params.put("Redirect", "true" );
          }
          catch ( WTException wtexe )
          {
                wtexe.printStackTrace();
                String exMsg = wtexe.getLocalizedMessage( getContext().getLocale() );
                params.put("ResultsMessageRB", "wt.clients.doc.DocRB");
                params.put("ResultsMessageKey", "47");
                params.put("ResultsMessageParams", CENTER_ON + docMsg + LINE_BREAK + "^" +
                           exMsg + CENTER_OFF );
                params.put("NextContextAction", "ObjProps" );
                params.put("Redirect", "true" );
          }
          finally {
                try {
                    // As in createDocument, the return in finally yields a URL, or an empty string
                    // if building it fails, whatever happened above.
                    return GatewayServletHelper.buildAuthenticatedHREF (
                                  url_factory,
                                        className,
                                              "processForm",
                                                    params );
                } catch( WTException e ) {
                    String buildMsg = e.getLocalizedMessage(  getContext().getLocale() );
                    System.err.println(buildMsg);
                    return "";
                }
          }
      }
      finally {
        /* relinquish */
        WTContext.setContextGroup( null );
      }
    }


    /**
     * Null when the handle was never built, for example after newWTDocument failed in init.
     */
    public WTDocument getDocument()
    {
      WTDocument doc = null;
      if(documentHandle != null)
      	doc = (WTDocument)documentHandle.getObject();

      return doc;
    }

    /**
     * Builds the handle the first time and reuses it afterwards; a null doc leaves an existing
     * handle unchanged because DocumentHandle ignores non-documents.
     */
    public void setDocument( WTDocument doc )
    {
      if(documentHandle == null)
		documentHandle = new DocumentHandle(doc);
      else
      	documentHandle.setObject(doc);
    }

    /**
     * Uploads the primary file when asked, then saves secondary content, returning the collected
     * error text or an empty string; each error text is also copied into errorMsg.
     */
    protected String saveContents()
    {
        String msg = "";

        // The primary upload happens only when uploadStatus is DO_UPLOAD, the panel exists and it
        // reports changed content; a failed save gives message 36 naming the document.
        try
        {
            // when a file is being uploaded using the applet then save that content
            //
            if ( ( this.uploadStatus == DO_UPLOAD ) && ( hTTPUploadDownloadPanel1 != null ) && hTTPUploadDownloadPanel1.isDirty() )
            {
                if ( !( hTTPUploadDownloadPanel1.save() ) )
                {
                    Object[] typs = { getDocumentIdentity( getDocument(),
                                                           getContext().getLocale() ) };
                    msg = WTMessage.getLocalizedMessage( RESOURCES, "36", typs, getContext().getLocale() );
                    this.errorMsg = msg;
                }
            }
            // Reloads the document after the upload so secondary content is saved against the
            // latest version.
            documentHandle.setObject(DocumentTaskLogic.refreshDocument(getDocument()));

            Exception caught_throwable = null;

            // The secondaryContent form field, or null when the form has none, is handed to the
            // loader as it stands.
            String ti = getDocAttribute("secondaryContent");

			String docOut = "";

            WTDocument doc = getDocument();
            HashMap sc = new HashMap();

            try {

                // the loader returns the updated document and an error string
                //
                sc = SecondaryContentLoader.saveContents( doc, ti );
                // The loader returns a map whose doc entry is the updated document and whose err
                // entry is its error text.
                doc = (WTDocument)sc.get("doc");
            }
            catch ( WTException e )
            {
                caught_throwable = e;
            }
            catch ( WTPropertyVetoException e1 )
            {
                caught_throwable = e1;
            }
            catch ( PropertyVetoException e2 )
            {
                caught_throwable = e2;
            }
            catch ( MalformedURLException e3 )
            {
                caught_throwable = e3;
            }
            finally
            {
                // Any of the four checked failures is reported as message 20, naming the document
                // by its display identity or, when that is null, by its name.
                if ( caught_throwable != null )
                {
                    caught_throwable.printStackTrace();
                    String docId;

                    LocalizableMessage disp = doc.getDisplayIdentity();
                    if (disp != null)
                        docId = disp.getLocalizedMessage(getContext().getLocale());
                    else
                        docId = doc.getName();

                    Object[] errMsg = { docId, caught_throwable.getLocalizedMessage() };
                    msg = msg + LINE_BREAK + WTMessage.getLocalizedMessage( RESOURCES, "20", errMsg, getContext().getLocale() );
                    this.errorMsg = msg;
                }
                else
                {
                    // On success the loader's error text is appended and the returned document
                    // becomes current.
                    msg += sc.get("err");
                    setDocument(doc);
                }
            }
            // The handle ends up holding the loader's document on success, or the document from
            // before the loader call on failure.
            documentHandle.setObject(doc);
        }
        catch ( WTException ce )
        {
            // A WTException from the refresh or the primary save ends here and replaces msg with
            // message 20.
            String docId = "";

            LocalizableMessage disp = getDocument().getDisplayIdentity();
            if (disp != null)
                docId = disp.getLocalizedMessage(getContext().getLocale());
            else
                docId = getDocument().getName();

            Object[] errMsg = { docId, ce.getLocalizedMessage( getContext().getLocale() ) };
            msg = WTMessage.getLocalizedMessage( RESOURCES, "20", errMsg, getContext().getLocale() );
            this.errorMsg = msg;
        }
        return msg;
    }

    /**
     * Copies the page form into this applet through JavaScript. Known field names go, decoded,
     * into the parallel lists, and every other field goes as received into docAttributes; for
     * example two primaryFile fields A then B give primaryFiles [A, B].
     */
    public void loadFormData()
    {
        int formElementsLength = 0;
        String[] debug2 = { DEBUG };
        try
        {
          // Parsing as a double accepts a number the page returns as text such as 3.0; if the
          // integer parse of the second call fails, the first result stays, and if both fail the
          // count stays 0 and no field is read.
          formElementsLength = (int)Double.parseDouble( jsWin.call( "getFormElementsLength", debug2).toString() );
          formElementsLength = Integer.parseInt( jsWin.call( "getFormElementsLength", debug2 ).toString() );
        }
        catch ( Exception exc ) {}
        if ( DEBUG.equalsIgnoreCase( "true" ) )
        {
          System.out.println( "*** formElementsLength = " + formElementsLength );
        }
        String keyVal = null;
        Object elVal = null;
        getParameter( "docOperation", "create" );
        getParameter( "appletURL" );
        // Decoding applies only to values routed into the lists; fields stored in docAttributes
        // keep the text the page returned.
        EncodingConverter ec = new EncodingConverter();
        for ( int i = 0; i < formElementsLength; i++ )
        {
          String[] index = {  ""+ i };
          String val;
          try
          {
            // Each element is read by index as a name and a value; a null value becomes an empty
            // string.
            keyVal = jsWin.call( "getFormElementName", index ).toString();
            elVal = jsWin.call( "getFormElementValue", index );
            if ( elVal != null )
                val = elVal.toString();
            else
              val = "";
          }
          catch ( WTException wtexe )
          {
             wtexe.printStackTrace();
             val = null;
          }
          // Replacing null with an empty string keeps the Hashtable from rejecting the value in
          // setDocAttribute.
          if ( null == val )
          {
             val = "";
          }
          // Both fileName and Name fill the names list, and teamName fills teamTemplates, which
          // the create loop sends as teamTemplateName.
          if ( keyVal.equals( "primaryFile" ) )
          {
            primaryFiles.add(ec.decode( val ));
          }
          else if ( keyVal.equals( "Number" ) )
          {
            numbers.add( ec.decode( val ) );
          }
          else if ( ( keyVal.equals( "fileName" ) ) || ( keyVal.equals( "Name" ) ) )
          {
            names.add( ec.decode( val ) );
          }
          else if ( keyVal.equals( "Title" ) )
          {
            titles.add( ec.decode( val ) );
          }
          else if ( keyVal.equals( "docType" ) )
          {
            docTypes.add( ec.decode( val ) );
          }
          else if ( keyVal.equals( "department" ) )
          {
            departments.add( ec.decode( val ) );
          }
          else if ( keyVal.equals( "Description" ) )
          {
            descriptions.add( ec.decode( val ) );
          }
          else if ( keyVal.equals( "lifeCycleTemplate" ) )
          {
            lifeCycles.add( ec.decode( val ) );
          }
          else if ( keyVal.equals( "teamName" ) )
          {
            teamTemplates.add( ec.decode( val ) );
          }
          else
          {
              setDocAttribute( keyVal, val );
          }
        }

        // strip the boundary delimiter from dependencyComment
        String keyStr = "dependencyComment";
        // The dependencyComment value, when present, loses one leading and one trailing delimiter.
        String valStr = getDocAttribute( keyStr );
        if (valStr != null)
          setDocAttribute( keyStr, stripBoundaryDelim( valStr, delimiter ) );
        if ( DEBUG.equalsIgnoreCase( "true" ) )
		{
          System.out.println( "*** getDocAttribute(" + keyStr + ") = \"" + getDocAttribute( keyStr ) + "\"" );
        }
    }

    /**
     * Backed by a Hashtable, so a null key or value throws NullPointerException.
     */
    public void setDocAttribute(String key, String val) {
        docAttributes.put(key, val);
    }

    public String getDocAttribute(String key) {
        return (String)docAttributes.get(key);
    }

    /**
     * Returns the table's text form, used only in debug output.
     */
    public String getDocAttributes() {
        return docAttributes.toString();
    }

    /**
     * Get the current wt context for this applet: the context of the saved
     * context group if there is one, otherwise the context of this applet,
     * otherwise the current context.
     */
    private WTContext getContext()
    {
      WTContext context = null;
      if ( contextGroup != null )
      {
        context = WTContext.getContext( contextGroup );
      }
      else if ( ( this.getParentApplet() ) != null )
      {
        context = WTContext.getContext( this.getParentApplet() );
      }
      if ( context == null )
      {
        context = WTContext.getContext();
      }
      return context;
    }


    /**
     * Forwarded to the upload panel; init hides the Get button through the next method.
     */
    public void setChooseFileOrURLVisible(boolean option) {
        hTTPUploadDownloadPanel1.setChooseFileOrURLVisible(option);
    }

    public void setGetButtonVisible(boolean option) {
        hTTPUploadDownloadPanel1.setGetButtonVisible(option);
    }

    /**
     * Checks in the document named by the oid attribute and returns a gateway URL for
     * invokeAction. The target is checked, the document fetched into the shared handle, and the
     * checksum rules decide between upload, no upload and cancel; unless cancelled, the preCheckin
     * content process and the check-in run. A cancel or most failures send the user back to the
     * thisPage attribute, while success leads to ObjProps for the refreshed document.
     */
    public String checkinDocument() {
      try {
        WTContext.setContextGroup( contextGroup );

        if ( url_factory == null )
            try {
            url_factory = new URLFactory();


            //
            // set encoding based on current locale
            //
            Locale locale = getContext().getLocale();
            url_factory.setEncoding(LocaleUtilities.getEncoding(locale));


          }
            catch ( WTException wtexe )
            {
              wtexe.printStackTrace();
            }

          String className = "";
          HashMap params = new HashMap();
          FormatContentHolder cHolder = null;
          String msg = "";
          String errMsg = "";
          // This local flag hides the cancel button field within the method.
          boolean cancel = false;

          ReferenceFactory rf = new ReferenceFactory();
          params.put ("action", "DocumentProcessing");
          params.put ("class", docClass);
          try
          {
            className = Class.forName( "wt.enterprise.URLProcessor" ).getName();
          }
          catch ( ClassNotFoundException cnfe )
          {
            cnfe.printStackTrace();
            String cnfeMsg = WTMessage.getLocalizedMessage( "wt.doc.docResource", "29",
                                       new Object[]{ "wt.enterprise.URLProcessor" },
                                       getContext().getLocale() );
            System.err.println( cnfeMsg );
          }
          try
          {
            // The target is checked before the document is fetched, so a CANCEL from the prompt
            // still fetches and shares the document.
            String validateMsg = validateFormData();
            DocumentFormData df = new DocumentFormData( docAttributes );
            String refStr = df.getDocumentAttributes(DOCUMENTOID);
            params.put( DOCUMENTOID, refStr );
            // The document is fetched through the remote wrapper and placed in the handle before
            // any upload, so saveContents writes into this document.
            cHolder = getFormatContentHolder( refStr );
            documentHandle.setObject(cHolder);
            this.hTTPUploadDownloadPanel1.setDocumentHandle(documentHandle);
            // CANCEL and NO_UPLOAD both come from a missing target and keep validateTarget's
            // message; UNKNOWN means the target is valid and the checksums decide.
            if ( uploadStatus == CANCEL )
            {
              msg = validateMsg;
              cancel = true;
            }
            else if ( uploadStatus == NO_UPLOAD )
            {
              msg = validateMsg;
            }
            else
            {
              //compare checksums
              if (checksumsMatch())
              {
                Object[] target = {getTarget()};
                // The prompt is shown only when continueIfFileUnchanged is false, because the or
                // stops at the first true operand.
                if ((continueIfFileUnchanged) || confirm( WTMessage.getLocalizedMessage( CONTENT_RESOURCES,
                                  "fileUnchangedPrompt", target, getContext().getLocale() ) ))
                {
                  // continue without upload
                  Object[] message = { (String) getTarget() } ;
                  msg = WTMessage.getLocalizedMessage( HTTP_RESOURCES,
                                             "36",
                                             message,
                                             getContext().getLocale() );
                  uploadStatus = NO_UPLOAD;
                }
                else {
                  // cancel
                  cancel = true;
                  uploadStatus = CANCEL;
                  msg = WTMessage.getLocalizedMessage( CONTENT_RESOURCES,
                                             "fileUnchangedCancel",
                                             target,
                                             getContext().getLocale() );
                }
              }
              else //checksums don't match
              {
                //checksum for new file is different from the checksum
                //for the persisted file
                Object[] target = {getTarget()};
 				// Only this branch calls saveContents, so check-in uploads the file only when it
 				// differs from the persisted content; an unchanged file also skips secondary
 				// content.
 				if (uploadIfFileChanged || confirm( WTMessage.getLocalizedMessage( CONTENT_RESOURCES,
                                    "fileChangedPrompt", target, getContext().getLocale() ) ))
                {
                  // continue with upload
                  uploadStatus = DO_UPLOAD;
                  String msg1 = this.saveContents();
                  if ( msg1 != null && !msg1.equals("") )
                  {
                    msg = msg1;
                  }
                }
                else
                {
                  //  cancel upload, but continue updating metadata
                  uploadStatus = NO_UPLOAD;

                  msg = WTMessage.getLocalizedMessage( CONTENT_RESOURCES,
                                             "fileChangedNoUpload",
                                             target,
                                             getContext().getLocale() );
                }
              }
            }
            // Neither the preCheckin process nor the check-in runs on CANCEL.
            if ( uploadStatus != CANCEL )
            {
              // Run processes on pre-checkin.
              //
              String contentProcMsg = DocumentContentProcessing.runContentProcess( "preCheckin",
                                                                        df, documentHandle );
              if ( ( contentProcMsg != null ) && ( contentProcMsg.length() >0) )
              {
                msg += LINE_BREAK + contentProcMsg;
              }

              // The cast holds because the handle only ever stores WTDocument objects.
              cHolder = (WTDocument)documentHandle.getObject();
              cHolder = WTDocumentHelper.service.checkinDocument( cHolder, df );
            }
          }
          catch ( WTPropertyVetoException wtpve )
		  {
            wtpve.printStackTrace();
            msg = wtpve.getLocalizedMessage( getContext().getLocale() );
            cancel = true;
          }
          catch ( LifeCycleException lce )
          {
            lce.printStackTrace();
            String lceMsg = lce.getLocalizedMessage( getContext().getLocale() );
            String clMsg = WTMessage.getLocalizedMessage( "wt.doc.docResource", "8",
                                                new Object[]{ getDocumentIdentity( cHolder,
                                                                          getContext().getLocale() ) },
                                                getContext().getLocale() );
            String lcMsg = lceMsg.concat(LINE_BREAK + clMsg);
            if ( (msg != null) && ( msg.length() > 0) )
              msg = msg.concat( LINE_BREAK + lcMsg );
            else
              msg = lcMsg;
          }
          catch ( WTException wtexe )
          {
            wtexe.printStackTrace();
            String exMsg = wtexe.getLocalizedMessage( getContext().getLocale() );
            if ( (msg != null) && ( msg.length() > 0 ) )
              msg = msg.concat( LINE_BREAK + exMsg );
            else
              msg = exMsg;
            cancel = true;
          }

          try
          {
                params.put("ResultsMessageRB", "wt.clients.doc.DocRB");
                params.put("ResultsMessageKey", "47");

                // A cancel returns to the page named by the thisPage form field with the collected
                // message.
                if ( cancel )
                {
                  params.put("ResultsMessageParams", CENTER_ON + msg + "^" + CENTER_OFF);
                  params.put("NextContextAction", getDocAttribute( "thisPage" ) );
                }
                else
                {

                  Object[] id = { getDocumentIdentity( cHolder, getContext().getLocale() ) };
                  String fin = WTMessage.getLocalizedMessage( RESOURCES, "checkinDocumentSuccess", id, getContext().getLocale() )
                                                    + LINE_BREAK + msg;
                  params.put("ResultsMessageParams", CENTER_ON + fin + "^" + CENTER_OFF);
                  // The check-in result is refreshed before its reference string is taken for the
                  // result page.
                  params.put("oid",rf.getReferenceString((FormatContentHolder)PersistenceHelper.manager.refresh(cHolder)));
                  params.put("NextContextAction", "ObjProps" );
  				  params.put("Redirect", "true" );

                }
          }
          catch ( WTException wtexe )
          {
                  wtexe.printStackTrace();
                  errMsg = wtexe.getLocalizedMessage( getContext().getLocale() );

                  params.put("NextContextAction", getDocAttribute( "thisPage" ) );
          }
          finally
          {
                // relinquish
                uploadStatus = UNKNOWN;
                try {
                    return GatewayServletHelper.buildAuthenticatedHREF (
                                  url_factory, className, "invokeAction",
                                                    params );
                } catch( WTException e ) {
                    String buildMsg = e.getLocalizedMessage( getContext().getLocale() );
                    System.err.println(buildMsg);
                    return "";
                }
          }
        }
        finally
        {
          /* relinquish */
          WTContext.setContextGroup( null );
        }
    }

    /**
     * Decides what happens to the target file and returns a message, or an empty string when the
     * target is valid. A missing file is first looked for under workspacePath and, with the user's
     * consent, the target is switched there. If it is still missing, create cancels,
     * continueIfFileNotFound skips the upload, and otherwise the user chooses between skipping and
     * cancelling.
     */
    private String validateTarget()
    {
        // status not known yet
        //
        uploadStatus = UNKNOWN;

        if ( !( isValidTarget() ) )
        {
            String tmpFile = FileLocator.parseFilename( getTarget() );
            // The workspace fallback applies only when a workspacePath parameter was given.
            if ( ( !isValidTarget() ) && ( workspacePath != null ) && ( workspacePath.length() > 0 ) )
            {
                // The workspace copy is tried under the name FileLocator.parseFilename takes from
                // the target, and the target changes only if the user confirms.
                if ( ( isValidTarget( workspacePath + tmpFile ) ) )
                {
                    Object[] params = new Object[1];
                    params[0] = getTarget();
                    if ( confirm( WTMessage.getLocalizedMessage( CONTENT_RESOURCES,
                                                       "fileNotFoundWorkspacePrompt", params,
                                                       getContext().getLocale() ) ) )
                    {
                        // The target will now be a valid target
                        setTarget(workspacePath + tmpFile);
                    }
                }
                else if ( ( persistedFilename != null ) && ( persistedFilename.length() > 0 ) )
                {
                    // The persisted file name is tried only when the parsed name is not found in
                    // the workspace.
                    if ( ( isValidTarget( workspacePath + persistedFilename ) ) )
                    {
                        Object[] params = new Object[1];
                        params[0] = getTarget();
                        if ( confirm( WTMessage.getLocalizedMessage( CONTENT_RESOURCES,
                                                           "fileNotFoundWorkspacePrompt", params,
                                                           getContext().getLocale() ) ) )
                        {
                            // The target will now be a valid target
                            setTarget(workspacePath + persistedFilename);
                        }
                    }
                }
            }
            // Checked again because the fallbacks above may have replaced the target.
            if ( !( isValidTarget() ) )
            {
                // This comparison is case-sensitive, so only the exact value create takes the
                // create branch here.
                if ( docOperation.equals( CREATE ) )
                {
                    // Cannot continue for create.
                    //
                    uploadStatus = CANCEL;

                    Object[] params = new Object[1];
                    params[0] = getTarget();
                    errorMsg = WTMessage.getLocalizedMessage( CONTENT_RESOURCES,
                                                    "fileNotFoundCancel",
                                                    params,
                                                    getContext().getLocale());
                    return errorMsg;
                }
                // maybe continue
                //
                else if ( continueIfFileNotFound )
                {
                    // The missing file is accepted without a prompt, and the caller carries the
                    // fileNotFoundNoUpload message into its result.
                    uploadStatus = NO_UPLOAD;

                    Object[] params = new Object[1];
                    params[0] = getTarget();
                    errorMsg = WTMessage.getLocalizedMessage( CONTENT_RESOURCES,
                                                    "fileNotFoundNoUpload",
                                                    params, getContext().getLocale() );
                    return errorMsg;
                }
				// else ask
                else
                {
                    // Without the flag the user decides: yes skips the upload, no cancels the
                    // operation.
                    Object[] params = new Object[1];
                    params[0] = getTarget();

                    if ( confirm( WTMessage.getLocalizedMessage( CONTENT_RESOURCES,
                                                       "fileNotFoundPrompt", params,
                                                       getContext().getLocale() ) ) )
                    {
                        uploadStatus = NO_UPLOAD;
                        errorMsg =  WTMessage.getLocalizedMessage( CONTENT_RESOURCES,
                                                         "fileNotFoundNoUpload", params,
                                                         getContext().getLocale() );
                        return errorMsg;

                    }
                    else
                    {
                        uploadStatus = CANCEL;

                        errorMsg =  WTMessage.getLocalizedMessage( CONTENT_RESOURCES,
                                                         "fileNotFoundCancel", params,
                                                         getContext().getLocale() );
                       return errorMsg;

                    }
                }
            }
        }
        // For create, signify that the upload should be performed.
        //
        if ( docOperation.equals( CREATE ) )
        {
            // Only create sets DO_UPLOAD for a valid target; update and check-in leave UNKNOWN so
            // their checksum comparison decides.
            uploadStatus = DO_UPLOAD;
        }

        return "";
    }

    /**
     * Asks the page's getConfirmation function; true only when the result's text is true in any
     * case, and a failed call counts as no.
     */
    private boolean confirm( String msg )
    {
        String[] val = { msg };
		String rslt;
        try
        {
            rslt = jsWin.call( "getConfirmation", val ).toString() ;
        }
        catch ( WTException wtexe )
        {
            wtexe.printStackTrace();
            return false;
        }
        return rslt.equalsIgnoreCase( "true" );
    }

    /**
     * Names a document for messages: its display identifier when set, otherwise its number for a
     * WTDocument or its identity for other objects; a null or non-WTObject argument gives an empty
     * string.
     */
    private String getDocumentIdentity(FormatContentHolder doc, Locale loc)
    {

      String docID = "";

      if (doc instanceof WTObject)
      {
        LocalizableMessage disp = ((WTObject)doc).getDisplayIdentifier();
        if (disp != null)
            docID = disp.getLocalizedMessage(loc);
        else
        {
            if (doc instanceof WTDocument)
                docID = ((WTDocument)doc).getNumber();
            else
            {
                String id = doc.getIdentity();
                if (id != null)
                    docID = id;
            }
        }

      }
      return docID;
    }

    /**
     * Overridable hook; here it returns validateTarget's message unchanged, and its uploadStatus
     * side effect is what callers check next.
     */
    protected String validateFormData() {
      String[] debug2 = { DEBUG };
      String msg = "";

        msg = validateTarget();
    return msg;
    }

// ------------------------------------------------------------------------

    private WTDocument newWTDocument() throws WTException{
	    // Asks the method server for a new blank document; the invoke call names
	    // WTDocumentApplet's nested Server class as the target.
	    try{
            return (wt.doc.WTDocument)wt.method.RemoteMethodServer.getDefault().invoke("newWTDocument",
													"wt.clients.doc.WTDocumentApplet$Server",
														  null,
														null, null);
	    }catch( java.lang.reflect.InvocationTargetException e ) {
		    // A WTException from the server method is rethrown as it is, while any other cause, or
		    // a RemoteException, is wrapped in a new WTException.
		    Throwable t = e.getTargetException();
		if ( t instanceof WTException )
		    throw (WTException) t;
		else
		    throw new WTException( t );
	    }catch( java.rmi.RemoteException e ) {
		    throw new WTException( e );
	    }
    }

    /**
     * Fetches the content holder for a reference string through the same remote call and
     * unwrapping.
     */
    private FormatContentHolder getFormatContentHolder(String oid)throws WTException {
	    try{
		    Class p[] = { java.lang.String.class };
		    Object args[] = { oid };

            return (wt.content.FormatContentHolder)wt.method.RemoteMethodServer.getDefault().invoke(
														    "getFormatContentHolder",
														    "wt.clients.doc.WTDocumentApplet$Server",
														    null, p, args );
	    }catch( java.lang.reflect.InvocationTargetException e ) {
		    Throwable t = e.getTargetException();
		    if ( t instanceof WTException )
			    throw (WTException) t;
		    else
			    throw new WTException( t );
	    }catch( java.rmi.RemoteException e ) {
		    throw new WTException( e );
	    }
    }

    /**
     * Runs the metadata update on the server and returns the updated holder; failures come back as
     * WTException.
     */
    private FormatContentHolder updateDocument(String oid, DocumentFormData attrs)throws WTException {
	    try{
		    Class p[] = { java.lang.String.class, wt.doc.DocumentFormData.class };
		    Object args[] = { oid, attrs };

            return (wt.content.FormatContentHolder)wt.method.RemoteMethodServer.getDefault().invoke(
															"updateDocument",
															"wt.clients.doc.WTDocumentApplet$Server",
															null, p, args );
	    }catch( java.lang.reflect.InvocationTargetException e ) {
		    Throwable t = e.getTargetException();
			if ( t instanceof WTException )
		    throw (WTException) t;
		else
		    throw new WTException( t );
	    }catch( java.rmi.RemoteException e ) {
		    throw new WTException( e );
	    }
    }

// ------------------------------------------------------------------------

    public static class Server implements RemoteAccess {

	    /**
	     * Each static method wraps one server-side call: a blank document, a lookup by reference
	     * string, or an update of the looked-up holder with the form data.
	     */
	    public static WTDocument newWTDocument() throws WTException{
		    return WTDocument.newWTDocument();
		}

	    public static FormatContentHolder getFormatContentHolder(String oid) throws WTException{
		    ReferenceFactory rf = new ReferenceFactory();
		    // Resolves the reference string through a ReferenceFactory and returns the object it
		    // points to.
		    return (FormatContentHolder)rf.getReference(oid).getObject();
	    }

	    public static FormatContentHolder updateDocument(String oid, DocumentFormData attrs) throws WTException{
		    FormatContentHolder cHolder = getFormatContentHolder(oid);
		    // The update always works on a freshly looked-up holder, never on a client copy.
		    return WTDocumentHelper.service.updateDocument(cHolder, attrs );
	    }
    }


    // MultiPartPostListener implementation.
    //
    public void operationProgress( String file, String url, int n_chars )
    {
        // Counts are added, not set: with a 1000-byte file, callbacks of 400 and 600 take the file
        // bar to 1000. The bars clamp values above their maximum, and the label shows the file
        // bar's value and maximum.
        progressBarFile.setValue( n_chars + progressBarFile.getValue() );
        progressBarUpload.setValue( n_chars + progressBarUpload.getValue() );
        Object[] params = { Integer.toString( progressBarFile.getValue() ), Integer.toString( progressBarFile.getMaximum() ), file };
        fileBytes.setText( WTMessage.getLocalizedMessage( RB_NAME, "22", params ) );
        return;
    }

    /**
     * Only the int-count callbacks move the bars; the long-count ones return without any change.
     */
    public void operationProgress( String file, String url, long n_chars )
    {
        return;
    }

    public void operationProgress( int file_index, int n_files, int n_chars )
    {
        // Index-based progress reuses the per-file update with an empty file name in the label.
        operationProgress( "", "", n_chars );
        return;
    }

    public void operationProgress( int file_index, int n_files, long n_chars )
    {
        return;
    }

    public void operationStatusChange( int status )
    {
        return;
    }

    public void actionPerformed( ActionEvent e) {
      // The cancel button stops the create loop before its next file and marks the upload
      // cancelled; a NullPointerException from the panel's cancel is ignored.
      this.quit = true;
      uploadStatus = CANCEL;
      try
      {
        hTTPUploadDownloadPanel1.cancelOperation();
      }
      catch ( NullPointerException npe ) {}
    }

    private void initProgressDisplay()
    {
      // Builds the progress panel: a prompt, the bytes label, the file bar, the files label, the
      // total bar and the cancel button, stacked in one column at the top of the content pane.
      progressBarFile = new JProgressBar();
      progressBarFile.setMinimum( 0 );
      progressBarFile.setMaximum( 100 );
      progressBarFile.setForeground( Color.blue );
      progressBarFile.setMinimumSize( new Dimension( 100, 20 ) );
      progressBarFile.setBackground( Color.lightGray );
      progressBarUpload = new JProgressBar();
      progressBarUpload.setMinimum( 0 );
      progressBarUpload.setMaximum( 100 );
      progressBarUpload.setForeground( Color.blue );
      progressBarUpload.setBackground( Color.lightGray );
      progressBarUpload.setMinimumSize( new Dimension( 100, 20 ) );
      progressBarUpload.setValue( 0 );
      JLabel prompt = new JLabel(rb.getString("21"));
      cancel = new JButton(rb.getString("2"));
      cancel.addActionListener(this);

      fileBytes = new JLabel();
      fileBytes.setText( " " );
      files = new JLabel();
      files.setText( " " );

      JPanel panel = new JPanel();
      panel.setBackground(Color.white);
      panel.setLayout(new GridBagLayout());

      GridBagConstraints gbc = new GridBagConstraints();

      // spaceY keeps the constraints' default insets, which are all zero, while spaceX adds 20
      // pixels above and 5 below each label and the button.
      Insets spaceY = gbc.insets;
      Insets spaceX = new Insets(20, 0, 5, 0);

      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridx = 0;
      gbc.gridy = GridBagConstraints.RELATIVE;
      // Each component fills its own row, one under another.
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      gbc.gridheight = 1;
      gbc.weightx = 1.0f;
      gbc.weighty = 1.0f;

      panel.add(prompt, gbc);

      gbc.anchor = GridBagConstraints.SOUTHWEST;
      gbc.insets = spaceX;
      panel.add(fileBytes, gbc);

      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.insets = spaceY;
      panel.add(progressBarFile, gbc);

      gbc.anchor = GridBagConstraints.SOUTHWEST;
      gbc.insets = spaceX;
      panel.add(files, gbc);

      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.insets = spaceY;
      panel.add(progressBarUpload, gbc);

      gbc.anchor = GridBagConstraints.CENTER;
      // The button keeps its preferred size and is centred instead of stretched across the row.
      gbc.fill = GridBagConstraints.NONE;
      gbc.insets = spaceX;
      panel.add(cancel, gbc);



      getContentPane().add(panel, BorderLayout.NORTH);
    }

    private void startProgressDisplay()
    {
      // The file bar's maximum is the first file's size and the total bar's is the sum of all
      // sizes; for files of 300 and 500 bytes these are 300 and 800.
      FileAccess fileAccess = FileAccess.getFileAccess();

      int totalSize = 0;
      for ( int i = 0; i < primaryFiles.size(); i++ )
      {
        String primaryFile = (String)primaryFiles.get( i );
        totalSize += (int)fileAccess.length( new File( primaryFile ) );
        if ( i == 0 )
        {
          progressBarFile.setMaximum( totalSize );
        }
      }
      progressBarUpload.setMaximum( totalSize );

      // Reads primaryFiles.get(0), so at least one primary file is required; the label shows the
      // name after the last backslash.
      String primaryFile = (String)primaryFiles.get( 0 );
      String fileName = primaryFile.substring( primaryFile.lastIndexOf( "\\" ) + 1 );
      Object[] params = { "0", Integer.toString( progressBarFile.getMaximum() ), fileName };
      fileBytes.setText( WTMessage.getLocalizedMessage( RB_NAME, "22", params ) );
      Object[] params1 = { "1", Integer.toString( primaryFiles.size() ) };
      files.setText( WTMessage.getLocalizedMessage( RB_NAME, "23", params1 ) );

      // Makes this applet the listener of the upload helper, which is how operationProgress
      // receives byte counts.
      hTTPUploadDownloadPanel1.getUploadDownload().setListener(this);
    }

/**
 * Inner class that holds the current document for the upload panel and the content processing
 * through the ReferenceHolder interface.
 */
class DocumentHandle implements ReferenceHolder
{
	WTDocument document = null;

	  public DocumentHandle(WTDocument doc )
	  {
		document = doc;
	  }

	  public void setObject( Object doc )
	  {
		  // Anything that is not a WTDocument, null included, is ignored and the previous document
		  // stays.
		  if( doc instanceof WTDocument )
		  document = (WTDocument)doc;
	  }

	  public Object getObject()
	  {
		  return document;
	  }
	  }
  }
