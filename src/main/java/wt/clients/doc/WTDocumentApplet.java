/*
 * Embeds in an HTML form page, reads applet parameters to configure an HTTPUploadDownloadPanel,
 * and then creates, updates or checks in a document on the server from the page's form fields.
 * init sets up the panel, the JavaScript window and a blank document, and must run first. start
 * then copies form values into docAttributes through JavaScript calls, dispatches on docOperation,
 * and hands the resulting authenticated URL back to the page's submitForm or changeLocation
 * function. The three operations share uploadStatus: validateFormData and validateTarget set it,
 * the checksum prompts in update and checkin may change it, and saveContents uploads the file only
 * when it is DO_UPLOAD. documentHandle holds the current document and is given to the panel so its
 * save works on that same object, while server work goes through RemoteMethodServer calls to the
 * nested Server class.
 */
package wt.clients.doc;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.ResourceBundle;

import netscape.javascript.JSObject;

import wt.clients.util.FileLocator;
import wt.clients.util.http.HTTPUploadDownloadListener;
import wt.clients.util.http.HTTPUploadDownloadPanel;
import wt.content.FormatContentHolder;
import wt.doc.DocumentFormData;
import wt.doc.WTDocument;
import wt.fc.PersistenceHelper;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.httpgw.EncodingConverter;
import wt.httpgw.GatewayServletHelper;
import wt.util.LocalizableMessage;
import wt.util.WTContext;
import wt.util.WTException;

public class WTDocumentApplet extends Applet
{
  /**
   * Static, so init, start, stop and destroy of every instance of this class in the same class
   * loader run one at a time under this one lock.
   */
  private static Object initSync = new Object();
  /**
   * Thread group of the WTContext captured in init. Each server-calling operation installs it with
   * setContextGroup and clears it in a finally block, and getContext prefers it over the applet
   * lookup.
   */
  private ThreadGroup contextGroup = null;

  private static final String DOCUMENTOID = "oid";
  /**
   * Holds "true" only when the debug parameter is TRUE in any case. It is kept as a string and
   * compared with equalsIgnoreCase, except in getParameter, which uses equals; both work because
   * only "true" is ever assigned.
   */
  private String DEBUG = "false";
  /**
   * Window of the hosting page, obtained in init. Every exchange with the page goes through call
   * on it: form reads, confirmations, validation and the final submitForm or changeLocation.
   */
  private JSObject jsWin = null;  // javascript window being used
  /**
   * Built lazily by the first of getMessageURL, createDocument, updateDocument or checkinDocument
   * that finds it null, then reused. Its encoding comes from the context locale.
   */
  private wt.httpgw.URLFactory url_factory = null;
  /**
   * Only start reads this, and it resets it. When true after a checkin, the result URL goes to
   * submitForm instead of changeLocation.
   */
  private boolean errorBeforeCheckedIn = false;  // Deal with Checkin errors

  /**
   * Passed straight to the panel's setMode; init picks UPLOAD or DOWNLOAD from the mode parameter.
   */
  public static final int UPLOAD = 1;
  public static final int DOWNLOAD = 2;
  /**
   * Passed to the panel's setTargetType; the string overload maps "URL" to TARGET_TYPE_URL and
   * every other value to TARGET_TYPE_FILE.
   */
  public static final int TARGET_TYPE_FILE = 1;
  public static final int TARGET_TYPE_URL = 2;


  private static String RESOURCES = "wt.clients.doc.DocRB";
  private static String CONTENT_RESOURCES = "wt.clients.content.ContentRB";
  private static String HTTP_RESOURCES = "wt.clients.util.http.HTTPUtilRB";
  ResourceBundle contentResource = null;
  /**
   * Values of the docOperation parameter that start, validateFormData and validateTarget compare
   * against, ignoring case.
   */
  protected static String CREATE = "create";
  protected static String UPDATE = "update";
  protected static String CHECKIN = "checkin";
  /**
   * Applet parameter names; init reads each one into the field of the same meaning below.
   */
  protected static String CONTINUE_IF_FILE_NOT_FOUND = "continueIfFileNotFound";
  protected static String CONTINUE_IF_FILE_UNCHANGED = "continueIfFileUnchanged";
  protected static String UPLOAD_IF_FILE_CHANGED = "uploadIfFileChanged";
  protected static String WORKSPACE_PATH = "workspacePath";
  protected static String DELIM = "delim";

  /**
   * Policy flags whose initial values match the defaults init passes to getParameter; init always
   * overwrites them.
   */
  protected boolean continueIfFileNotFound = false;
  protected boolean continueIfFileUnchanged = true;
  protected boolean uploadIfFileChanged = true;

  /**
   * Directory prefix tried in validateTarget when the target is not valid. It is joined by plain
   * concatenation, so it needs its own trailing separator.
   */
  protected String workspacePath = "";
  protected String persistedFilename = "";
  protected String delimiter = null;
  /**
   * States of uploadStatus. createDocument and updateDocument reset it to UNKNOWN, validateTarget
   * starts from UNKNOWN, checkinDocument resets it in its final finally block, and saveContents
   * uploads only on DO_UPLOAD.
   */
  protected static final int UNKNOWN = 0;
  protected static final int NO_UPLOAD = 1;
  protected static final int DO_UPLOAD = 2;
  protected static final int CANCEL = 3;
  protected int uploadStatus; //none, not true, true, and cancel

  /**
   * Markup joined into result messages. init swaps these for two spaces and empty strings when the
   * outputHTMLformatting parameter is "false" in any case.
   */
  private String LINE_BREAK = "<BR>";
  private String CENTER_ON = "<CENTER>";
  private String CENTER_OFF = "</CENTER>";

  HTTPUploadDownloadPanel hTTPUploadDownloadPanel1;
  /**
   * Wrapper around the current document. The operations replace its object after each server step
   * and hand the same handle to the panel, so the panel's save and later reads see one object. It
   * stays null if init could not fetch a new document.
   */
  private DocumentHandle documentHandle = null;
  /**
   * Form element name to decoded value, filled by loadFormData and wrapped in DocumentFormData by
   * the operations. A repeated element name keeps only the last value read.
   */
  private Hashtable docAttributes = new Hashtable();
  private String docClass = null;
  private String docOperation = null;
  private boolean skipUpload = false;

/** For applets
    Called by the browser or applet viewer to inform
    this applet that it has loaded into the system. It is always called
    before the first time that the start method is called. */
  public void init() {
    synchronized( initSync ) {
	  	// WTContext must be initialised for this applet before getContext can return the context
	  	// whose thread group is captured on the next line.
	  	wt.util.WTContext.init(this);
      contextGroup = wt.util.WTContext.getContext().getThreadGroup();
	  	jsWin = JSObject.getWindow( this );

		  // Object.wait needs the monitor of the object it is called on, so the lock on jsWin is
		  // required. The wait returns after 600 ms unless something notifies the window object.
		  synchronized( jsWin ) {
        try {
          jsWin.wait( 600 );  // short pause before reading the parameters
        } catch( Exception e ) {
          e.printStackTrace();
        }
	  	}
	
			if ( this.getParameter( "debug", "FALSE" ).equalsIgnoreCase( "TRUE" ) )
			{
				DEBUG = "true";
			}

	    this.setLayout( new BorderLayout( 0, 0 ) );
	    this.setSize( 591, 368 );
	    this.setFont(new Font("Dialog", Font.PLAIN, 11) );
	    this.setBackground(new Color(Integer.parseInt( this.getParameter( "bgcolor", "12632256" ) )));
	    hTTPUploadDownloadPanel1 = new HTTPUploadDownloadPanel();
	    hTTPUploadDownloadPanel1.setLayout( null );
	    // The panel uses absolute positioning with fixed bounds, set before it is added and
	    // initialised.
	    hTTPUploadDownloadPanel1.setBounds(0, 0, 998, 452);
	    hTTPUploadDownloadPanel1.setFont(new Font("Dialog", Font.PLAIN, 11) );
	    hTTPUploadDownloadPanel1.setBackground(new Color(Integer.parseInt( this.getParameter( "bgcolor", "12632256" ) )));
	    // Calls through to the panel, so the panel must already exist here; the same holds for
	    // every delegating setter that follows.
	    this.setGetButtonVisible( false );
	    this.add( hTTPUploadDownloadPanel1 );
	    // The panel is initialised only after it has been added to the applet, with the applet
	    // passed in as its host.
	    hTTPUploadDownloadPanel1.init(this);
	
		  hTTPUploadDownloadPanel1.setDebugOption( DEBUG.equalsIgnoreCase( "true" ) );
		  hTTPUploadDownloadPanel1.setDebug( DEBUG.equalsIgnoreCase( "true" ) );
		  // remove target file or URL after download?
		  this.setRemovable( this.getParameter( "removable", "false" ).equalsIgnoreCase( "true" ) );

	    //
	    // This is the bit where we get parameters from HTML page and put
	    // them in HTTPUploadDownloadPanel.
	    //
	    this.setHostURL( this.getParameter( "hosturl", "" ) );
	    // Anything other than "URL", ignoring case, including the FILE default, selects a file
	    // target.
	    this.setTargetType( this.getParameter( "targetType", "FILE" ) );
	    // The target parameter is decoded with the encoding of the context locale before it
	    // reaches the panel.
	    this.setTarget( (new EncodingConverter()).decode( this.getParameter( "target", "" ),
        wt.util.LocaleUtilities.getEncoding( getContext().getLocale() ) ) );
	    this.setEmbeddedApplet(true);
	
	    // Only "UPLOAD" in any case selects upload. Any other value, misspellings included,
	    // selects DOWNLOAD.
	    if( this.getParameter("mode", "UPLOAD" ).equalsIgnoreCase( "UPLOAD" ) )
	      this.setMode( UPLOAD );
	    else
	      this.setMode( DOWNLOAD );
	
	    this.setDefaultFilename( this.getParameter( "defaultfile", "*.*" ) );
	    //
	    // End of HTML page parameter to HTPUploadDownloadPanel stuff....
	
      try {
        // Fetches an unsaved document from the server through Server.newWTDocument. On failure the
        // error is only printed, and documentHandle stays null.
        this.documentHandle = new DocumentHandle( newWTDocument() );
      } catch( wt.util.WTException wtEx ) {
        wtEx.printStackTrace();
        String msg = wtEx.getLocalizedMessage( getContext().getLocale() );
        System.err.println( msg );
      }
	  }
    // The parameters from here on are read outside the initSync lock.
    docClass = getParameter( "docClass", "wt.doc.WTDocument" );
    // The default "" matches none of CREATE, UPDATE or CHECKIN, so start then only logs message
    // 51.
    docOperation = getParameter( "docOperation", "" );
    persistedFilename = getParameter( "persistedFilename", "" );
    workspacePath =
      getParameter( WORKSPACE_PATH, "" );
    continueIfFileNotFound =
      getParameter( CONTINUE_IF_FILE_NOT_FOUND, "false" ).equalsIgnoreCase( "true" );
    continueIfFileUnchanged =
      getParameter( CONTINUE_IF_FILE_UNCHANGED, "true" ).equalsIgnoreCase( "true" );
    uploadIfFileChanged =
      getParameter( UPLOAD_IF_FILE_CHANGED, "true" ).equalsIgnoreCase( "true" );
    
    contentResource = ResourceBundle.getBundle( CONTENT_RESOURCES );    
    // Falls back to its built-in default when the DELIM parameter is absent; the default is kept
    // as written.
    delimiter = getParameter( DELIM, ";;;qqq" );
    
    // Only the exact text "false", ignoring case, turns off HTML formatting; a missing parameter
    // keeps the markup.
    if( getParameter( "outputHTMLformatting", "true" ).equalsIgnoreCase( "false" ) ) {
      LINE_BREAK = "  ";
      CENTER_ON = "";
      CENTER_OFF = "";
    }
  }
/** For applets
    Loads the form data from the page (retrying up to 100 times), runs the
    requested document operation and hands the resulting URL to the page. */
  public void start() {
    synchronized( initSync ) {
      // Starts the WTContext for this applet before any server call the operations make.
      wt.util.WTContext.getContext(this).start();
      super.start();
      int attempt = 0;
      boolean loaded = false;
      // loadFormData is retried back to back with no delay, and its exceptions are swallowed; they
      // are only printed in debug mode. The counter starts at 0, so success on the third try
      // prints "#2". After 100 failures the operation still runs on whatever entries the failed
      // attempts stored.
      do {
        try {
          loadFormData();
          if( DEBUG.equalsIgnoreCase( "true" ) )
            System.out.println( "*** loadFormData() successful on attempt #" + attempt );
          loaded = true;
        } catch( Exception e ) {
          if( DEBUG.equalsIgnoreCase( "true" ) ) {
            e.printStackTrace();
            System.out.println( "*** loadFormData() attempt #" + attempt );
          }
        }
      } while( ++attempt < 100 && !loaded );
      if( DEBUG.equalsIgnoreCase( "true" ) )
        System.out.println( "*** docAttributes are " + getDocAttributes() );

      // docOperation is never null here because init defaults it to "". Each branch runs its
      // operation synchronously and then calls a page function with the result URL, which is an
      // empty string when the URL could not be built.
      if( docOperation.equalsIgnoreCase( CREATE ) ) {
        String nextURL = createDocument();
        String[] args = { nextURL };
        jsWin.call( "submitForm", args );
      } else if( docOperation.equalsIgnoreCase( UPDATE ) ) {
        String nextURL = updateDocument();
        String[] args = { nextURL };
        jsWin.call( "submitForm", args );
      } else if( docOperation.equalsIgnoreCase( CHECKIN ) ) {
        // A normal checkin result is loaded with changeLocation; submitForm is used only when
        // errorBeforeCheckedIn was set.
        String nextURL = checkinDocument();
        if( errorBeforeCheckedIn ) {
          errorBeforeCheckedIn = false;
          String[] args = { nextURL };
          jsWin.call( "submitForm", args );
        } else {
          String[] args = { nextURL };
          jsWin.call( "changeLocation", args );
        }
      } else {
        System.err.println( wt.util.WTMessage.getLocalizedMessage( RESOURCES, "51", (Object[]) null,
          getContext().getLocale() ) );
      }

      // Pauses 500 ms on the jsWin monitor after the page call, while still holding initSync.
      synchronized( jsWin ) {
        try {
          jsWin.wait( 500 );
        } catch( Exception e ) {
          e.printStackTrace();
        }
      }
    }
  }
/** For applets
    Called by the browser or applet viewer to inform
    this applet that it should stop its execution. */
  public void stop() {
    synchronized( initSync ) {
      // Stops the WTContext under the same lock that init and start hold.
      wt.util.WTContext.getContext(this).stop();
      super.stop();
    }
  }
/** For applets
    Called by the browser or applet viewer to inform
    this applet that it is being reclaimed and that it should destroy
    any resources that it has allocated. The stop method
    will always be called before destroy. */
  public void destroy() {
    synchronized( initSync ) {
	  	// Lets WTContext release what it holds for this applet before the applet itself is
	  	// destroyed.
	  	wt.util.WTContext.getContext(this).destroy( this );
	    super.destroy();
    }
	}
  public Applet getParentApplet()
  {
    return this;
  }
  /**
   * Walks getParent up to the top of the component tree. It returns null when the top component is
   * not a Frame, for example when the applet has no parent.
   */
  public Frame getParentFrame()
  {
    Frame outerFrame = null;
    Component parent = getParentApplet();
    while( parent.getParent() != null )
      parent = parent.getParent();
    if( parent instanceof Frame )
      outerFrame = ( Frame ) parent;
    return outerFrame;
  }
  public void setSkipUpload(boolean flag)
  {
    this.skipUpload = flag;
  }
  /**
   * Only "true", ignoring case, sets the flag. The argument must be non-null.
   */
  public void setSkipUpload(String flag)
  {
    setSkipUpload( flag.equalsIgnoreCase( "true" ) );
  }
  public boolean getSkipUpload()
  {
    return this.skipUpload;
  }
  public String getHostURL()
  {
    return hTTPUploadDownloadPanel1.getHostURL();
  }
  public boolean setHostURL( String url )
  {
    return hTTPUploadDownloadPanel1.setHostURL( url );
  }
  public int getTargetType()
  {
    return hTTPUploadDownloadPanel1.getTargetType();
  }
  public void setTargetType( int targetType )
  {
    hTTPUploadDownloadPanel1.setTargetType( targetType );
  }
  /**
   * Debug-logs the raw value and then maps it to a panel constant. Matching ignores case, and a
   * null value selects FILE.
   */
  protected void setTargetType(String targetType)
  {
    if( DEBUG.equalsIgnoreCase( "true" ) )
      System.out.println( "*** targetType = " + targetType );
    if( "URL".equalsIgnoreCase( targetType ) )
      hTTPUploadDownloadPanel1.setTargetType( TARGET_TYPE_URL );
    else
      hTTPUploadDownloadPanel1.setTargetType( TARGET_TYPE_FILE );
  }
  public String getTarget()
  {
    return hTTPUploadDownloadPanel1.getTarget();
  }
  public void setTarget( String target )
  {
    hTTPUploadDownloadPanel1.setTarget( target );
  }
  public int getMode()
  {
    return hTTPUploadDownloadPanel1.getMode();
  }
  public void setMode( int mode )
  {
    hTTPUploadDownloadPanel1.setMode( mode );
  }
  public boolean isRemovable()
  {
    return hTTPUploadDownloadPanel1.isRemovable();
  }
  public void setRemovable( boolean removable )
  {
    hTTPUploadDownloadPanel1.setRemovable( removable );
  }
  public String getDefaultFilename()
  {
    return hTTPUploadDownloadPanel1.getDefaultFilename();
  }
  public void setDefaultFilename( String defaultFile )
  {
    hTTPUploadDownloadPanel1.setDefaultFilename( defaultFile );
  }
  public boolean getGlobalOverwriteWarning()
  {
    return hTTPUploadDownloadPanel1.getGlobalOverwriteWarning();
  }
  public void setGlobalOverwriteWarning( boolean globalWarn )
  {
    hTTPUploadDownloadPanel1.setGlobalOverwriteWarning( globalWarn );
  }
  public boolean checksumsMatch()
  {
    return hTTPUploadDownloadPanel1.checksumsMatch();
  }
  public boolean isValidTarget()
  {
    return hTTPUploadDownloadPanel1.isValidTarget();
  }
  public boolean isValidTarget( String target )
  {
    return hTTPUploadDownloadPanel1.isValidTarget( target );
  }
  /**
   * Removes at most one delim from the start and one from the end, and never any in between.
   * Examples: ";;abc;;" with ";;" gives "abc"; ";;;;x" gives ";;x"; ";;" gives ""; ";;;" gives
   * ";", because after the first strip only one character is left, which is shorter than delim.
   * str and delim must be non-null.
   */
  public String stripBoundaryDelim( String str, String delim )
  {
    int foundAt = str.indexOf( delim ); // position of 1st delimiter
    int len = delim.length();
    int strLen = str.length();
    int start = 0;
    if( DEBUG.equalsIgnoreCase( "true" ) )
      System.out.println( ">>> before stripping = \"" + str + "\"" );
    // Checks the length first so substring cannot run past the end of a string shorter than delim.
    if( strLen >= len && str.substring( start, len ).equals( delim ) ) {
      // drop the 1st one
      str = str.substring( start + len, strLen );
      strLen -= len;
    }
    if( DEBUG.equalsIgnoreCase( "true" ) )
      System.out.println( ">>> after initial strip = \"" + str + "\"" );
    // strLen was reduced above, so this test and the cut use the length left after the leading
    // strip.
    if( strLen >= len &&  str.substring( strLen - len, strLen ).equals( delim ) ) {
      // drop the last one
      str = str.substring( start, strLen - len );
    }
    if( DEBUG.equalsIgnoreCase( "true" ) )
      System.out.println( ">>> after terminal strip = \"" + str + "\"" );
    return str;
  }
  public String getMessageURL( String docState, String msgRB, String msgKey )
  {
    return getMessageURL( docState, msgRB, msgKey, null );
  }
  /**
   * Builds an authenticated href for URLProcessor.processForm that shows a localized message and
   * then goes to docState. Any failure while building the URL yields "", and the context group is
   * cleared whatever happens.
   */
  public String getMessageURL( String docState, String msgRB, String msgKey, String oid )
  {
    try {
      wt.util.WTContext.setContextGroup(contextGroup);
      if( url_factory == null ) {
        try {
          url_factory = new wt.httpgw.URLFactory();
          url_factory.setEncoding( wt.util.LocaleUtilities.getEncoding( getContext().getLocale() ) );
        } catch( wt.util.WTException e ){
          e.printStackTrace();
        }
      }

      HashMap hashmap = new HashMap();
      hashmap.put( "class", docClass );
      hashmap.put( "action", "DocumentProcessing" );
      hashmap.put( "ResultsMessageRB", msgRB );
      hashmap.put( "ResultsMessageKey", msgKey );
      String target = this.getTarget();
      // An empty target is sent as a single space, so the ResultsMessageParams entry is never
      // empty.
      if( "".equals( target ) )
        target = " ";
      hashmap.put( "ResultsMessageParams", target );
  
      hashmap.put( "NextContextAction", docState );
      // oid is optional; the three-argument overload passes null and so leaves it out.
      if( oid != null )
        hashmap.put( "oid", oid );
  
      String nextURL = "";
      try {
        nextURL = GatewayServletHelper.buildAuthenticatedHREF( url_factory,
            "wt.enterprise.URLProcessor", "processForm", hashmap );
      } catch( Exception e ) { // ignored, an empty URL is returned
      }
      return nextURL;
    } finally {
      wt.util.WTContext.setContextGroup(null);
    }
  }
	
  public void setEmbeddedApplet( boolean embedded )
  {
    hTTPUploadDownloadPanel1.setEmbeddedApplet( embedded );
  }
  public boolean isEmbeddedApplet()
  {
    return hTTPUploadDownloadPanel1.isEmbeddedApplet();
  }
  public void performOperation()
  {
    hTTPUploadDownloadPanel1.performOperation();
  }
  public int getOperationStatus()
  {
    return hTTPUploadDownloadPanel1.getOperationStatus();
  }
  public String getOperationStatusMessage()
  {
    return hTTPUploadDownloadPanel1.getOperationStatusMessage();
  }
  public int getOperationFailureCode()
  {
    return hTTPUploadDownloadPanel1.getOperationFailureCode();
  }
  public int getHTTPResponseCode()
  {
    return hTTPUploadDownloadPanel1.getHTTPResponseCode();
  }
  public void clear()
  {
    hTTPUploadDownloadPanel1.clear();
  }
  public void addHTTPUploadDownloadListener( HTTPUploadDownloadListener listener )
  {
    hTTPUploadDownloadPanel1.addHTTPUploadDownloadListener( listener );
  }
  public void removeHTTPUploadDownloadListener( HTTPUploadDownloadListener listener )
  {
    hTTPUploadDownloadPanel1.removeHTTPUploadDownloadListener( listener );
  }

  /**
   * Returns defaultValue only when the parameter is absent. A parameter present with an empty
   * value yields "". The debug check uses the DEBUG value already set, so in init, parameters read
   * before debug itself are not logged.
   */
  private String getParameter( String parameterName, String defaultValue )
  {
    String parameterValue = getParameter( parameterName );
    if( DEBUG.equals( "true" ) )
      System.out.println( "*** Applet parameter " + parameterName
        + " is \"" + parameterValue + "\"" );
    return parameterValue != null ? parameterValue : defaultValue;
  }

  /**
   * Returns the URL the page should load next. Validation decides first, and a CANCEL returns at
   * once with message 44 and the Create action. Otherwise the document is created, content is
   * saved, and the post-create service and hook run. The result is an ObjProps page whose message
   * lists each step's text, plus the error after "^" when a step throws. An empty string comes
   * back only when no URL could be built.
   */
  public String createDocument() {
    // Clears any status left from an earlier operation before validation sets a new one.
    uploadStatus = UNKNOWN;
    try {
      wt.util.WTContext.setContextGroup(contextGroup);
      if( url_factory == null ) {
        try {
          url_factory = new wt.httpgw.URLFactory();
          url_factory.setEncoding( wt.util.LocaleUtilities.getEncoding( getContext().getLocale() ) );
        } catch( wt.util.WTException e ){
          e.printStackTrace();
        }
      }
      Class docUrlProcCls = null; 
      HashMap hashmap = new HashMap();
      String result = "";
      String msg = "";
      String handledMsg = "";
      DocumentFormData docData = null;
      FormatContentHolder newDoc = null;
  
      try {
        hashmap.put( "class", docClass ); // needed to invoke processForm
        docUrlProcCls =
          Class.forName( "wt.enterprise.URLProcessor" );
        // If this constructor vetoes, docData stays null and is passed on as null to the create
        // service below.
        docData = new DocumentFormData( docAttributes );
      } catch( ClassNotFoundException cnfE ) {
        cnfE.printStackTrace();
        msg = wt.util.WTMessage.getLocalizedMessage( "wt.doc.docResource", "29",
          new Object[] { "wt.enterprise.URLProcessor" }, getContext().getLocale() );
        System.err.println( msg );
      } catch( wt.util.WTPropertyVetoException pE ) {
        pE.printStackTrace();
        msg = pE.getLocalizedMessage( getContext().getLocale() );
        System.err.println( msg );
      }
      try {
        // For a create, validateFormData ends with CANCEL when page validation fails or no usable
        // file is found, and with DO_UPLOAD when the target is valid.
        handledMsg = validateFormData();
        if( uploadStatus == CANCEL ) {
          hashmap.put( "action", "DocumentProcessing" );
          hashmap.put( "ResultsMessageRB", "wt.clients.doc.DocRB" );
          hashmap.put( "ResultsMessageKey", "44" );
          hashmap.put( "ResultsMessageParams", handledMsg );
          hashmap.put( "NextContextAction", "Create" );
          // If building the cancel URL fails, an empty URL is returned and no document is
          // created.
          try {
            result = GatewayServletHelper.buildAuthenticatedHREF( url_factory,
              docUrlProcCls.getName(), "processForm", hashmap );
            return result;
          } catch( wt.util.WTException e ) {
            msg = e.getLocalizedMessage( getContext().getLocale() );
            System.err.println( msg );
          }
          return result;
        }
        hashmap.put( "action", "DocumentProcessing" );
        hashmap.put( "ResultsMessageRB", "wt.clients.doc.DocRB" );
        // Creates the document on the server from the form data; the first argument is passed as
        // an empty string.
        newDoc =  wt.doc.WTDocumentHelper.service.createDocument( "", docData );
      } catch( wt.util.WTException e ) {
        e.printStackTrace();
        msg = e.getLocalizedMessage( getContext().getLocale() );
        hashmap.put( "ResultsMessageKey", "44" );
        hashmap.put( "ResultsMessageParams", msg );
        hashmap.put( "NextContextAction", "Create" );
        // If building this error URL throws, execution continues into the block below with newDoc
        // still null.
        try {
          result = GatewayServletHelper.buildAuthenticatedHREF( url_factory,
            docUrlProcCls.getName(), "processForm", hashmap );
          return result;
        } catch( wt.util.WTException e2 ) {
          msg = e2.getLocalizedMessage( getContext().getLocale() );
          System.err.println( msg );
        }
      }

      try {
        Object[] objects = new Object[] { getDocumentIdentity( newDoc, getContext().getLocale() ) };
        msg = wt.util.WTMessage.getLocalizedMessage( RESOURCES, "1", objects, getContext().getLocale() );
        
        if( handledMsg != null && handledMsg.length() > 0 )
          msg =  msg + LINE_BREAK + handledMsg;
        // The panel must see the new document before saveContents runs so that the upload attaches
        // content to it.
        documentHandle.setObject( newDoc );
        hTTPUploadDownloadPanel1.setDocumentHandle( documentHandle );
        // The reference string makes the ObjProps page open the document just created.
        hashmap.put( DOCUMENTOID,
          (new ReferenceFactory()).getReferenceString( newDoc ) );
        // Uploads the primary file when uploadStatus is DO_UPLOAD, then loads any secondary
        // content. The document is read back from the handle afterwards because saveContents
        // replaces it there.
        handledMsg = saveContents();
        if( handledMsg != null && handledMsg.length() > 0 )
          msg =  msg + LINE_BREAK + handledMsg;
        newDoc = (FormatContentHolder)documentHandle.getObject();
        newDoc = wt.doc.WTDocumentHelper.service.postCreateDocument( newDoc, docData );
        documentHandle.setObject( newDoc );
  
        String hookMessage = wt.doc.DocumentContentProcessing.runContentProcess( "postCreate",
          docData, this.documentHandle );
        if( hookMessage != null && hookMessage.length() > 0 )
          msg =  msg + LINE_BREAK + hookMessage;
        hashmap.put( "ResultsMessageRB",  "wt.clients.doc.DocRB" );
        hashmap.put( "ResultsMessageKey", "47" );
        // "^" separates the success text from error text. For example, a message "A<BR>B" with
        // formatting on is sent as "<CENTER>A<BR>B^</CENTER>", and with formatting off as "A  B^".
        hashmap.put( "ResultsMessageParams", CENTER_ON + msg + "^" + CENTER_OFF );
        hashmap.put( "NextContextAction", "ObjProps" );
        hashmap.put( "Redirect", "true" );
      } catch( Throwable e ) {
        // the result URL is built below in any case
        e.printStackTrace();
        // A WTException gives its text in the context locale; any other Throwable gives its
        // default localized message.
        String errMsg = e instanceof wt.util.WTException
          ? ((wt.util.WTException)e).getLocalizedMessage( getContext().getLocale() ) : e.getLocalizedMessage();
        hashmap.put( "ResultsMessageRB",  "wt.clients.doc.DocRB" );
        hashmap.put( "ResultsMessageKey", "47" );
        hashmap.put( "ResultsMessageParams", CENTER_ON + msg + LINE_BREAK +
          "^" + errMsg + CENTER_OFF );
        hashmap.put( "NextContextAction", "ObjProps" );
        hashmap.put( "Redirect", "true" );
      }
        
      try {
        // Built whichever way the block above ended; a failure here leaves result as "".
        result =  GatewayServletHelper.buildAuthenticatedHREF( url_factory,
          docUrlProcCls.getName(), "processForm", hashmap );
      } catch( wt.util.WTException e ) {
        msg = e.getLocalizedMessage( getContext().getLocale() );
        System.err.println( msg );
      }
      
      return result;
    } finally {
      wt.util.WTContext.setContextGroup(null);
    }
  }

  /**
   * Mirrors createDocument for an existing document named by the form's oid field. It sends the
   * attribute update to the server before deciding on content, then settles uploadStatus from
   * validation, the checksum comparison and the two policy flags. After that it saves content,
   * runs postUpdateDocument and the postUpdate hook, and returns an ObjProps URL. A cancel returns
   * a message 46 URL or a fileUnchangedCancel URL instead.
   */
  public String updateDocument() {
    uploadStatus = UNKNOWN;
    String handledMsg = "";
    try {
      wt.util.WTContext.setContextGroup(contextGroup);
      if( url_factory == null ) {
        try {
          url_factory = new wt.httpgw.URLFactory();
          url_factory.setEncoding( wt.util.LocaleUtilities.getEncoding( getContext().getLocale() ) );
        } catch( wt.util.WTException e ){
          e.printStackTrace();
        }
      }
  
      Class docUrlProcCls = null; 

      String docUrlProcName = "";
      HashMap hashmap = new HashMap();
      String result = "";
      String msg = "";
      DocumentFormData docData = null;
      FormatContentHolder updatedDoc = null;
  
      try {
        hashmap.put( "class", docClass ); // needed to invoke processForm
        docUrlProcName = Class.forName( "wt.enterprise.URLProcessor" ).getName();
        docData = new DocumentFormData( docAttributes );
      } catch( ClassNotFoundException cnfE ) {
        cnfE.printStackTrace();
        msg = wt.util.WTMessage.getLocalizedMessage( "wt.doc.docResource", "29",
          new Object[] { "wt.enterprise.URLProcessor" }, getContext().getLocale() );
        System.err.println( msg );
      } catch( wt.util.WTPropertyVetoException pE ) {
        pE.printStackTrace();
        msg = pE.getLocalizedMessage( getContext().getLocale() );
        System.err.println( msg );
      }
      try {
        hashmap.put( "action", "DocumentProcessing" );
        // The oid form field holds the reference string that getFormatContentHolder resolves on
        // the server.
        String oidStr = docData.getDocumentAttributes( DOCUMENTOID ); // the key that will reconstruct the object
        hashmap.put( DOCUMENTOID, oidStr );
        handledMsg = validateFormData();
        if( uploadStatus == CANCEL )  {
          hashmap.put( "ResultsMessageRB", "wt.clients.doc.DocRB" );
          hashmap.put( "ResultsMessageKey", "46" );
          hashmap.put( "ResultsMessageParams", handledMsg );
          hashmap.put( "NextContextAction", "UpdateDocument" );
          // If this cancel URL cannot be built, execution goes on and the update below still runs.
          try {
            result = GatewayServletHelper.buildAuthenticatedHREF( url_factory,
              docUrlProcName, "processForm", hashmap );
            return result;
          } catch( wt.util.WTException e2 ) {
            msg = e2.getLocalizedMessage( getContext().getLocale() );
            System.err.println( msg );
          }
        }

        // The server looks up the object by oid and applies the form data; see
        // Server.updateDocument.
        updatedDoc = updateDocument( oidStr, docData );
      } catch( wt.util.WTException e ) {
        e.printStackTrace();
        msg = e.getLocalizedMessage( getContext().getLocale() );
        hashmap.put( "ResultsMessageRB", "wt.clients.doc.DocRB" );
        hashmap.put( "ResultsMessageKey", "46" );
        hashmap.put( "ResultsMessageParams", msg );
        hashmap.put( "NextContextAction", "UpdateDocument" );
        try {
          result = GatewayServletHelper.buildAuthenticatedHREF( url_factory,
            docUrlProcName, "processForm", hashmap );
          return result;
        } catch( wt.util.WTException e2 ) {
          msg = e2.getLocalizedMessage( getContext().getLocale() );
          System.err.println( msg );
        }
      }

      try {
        // See if different file selected from previous one that
        // was in repository://
        Object[] objects = new Object[] { getDocumentIdentity( updatedDoc, getContext().getLocale() ) };
        msg = wt.util.WTMessage.getLocalizedMessage( RESOURCES, "3", objects, getContext().getLocale() );
  
        documentHandle.setObject( updatedDoc );
        hTTPUploadDownloadPanel1.setDocumentHandle( documentHandle );
        objects = new Object[] { getTarget() };
        // NO_UPLOAD here comes from validateTarget, so the checksum comparison is skipped and its
        // message is simply appended.
        if( uploadStatus == NO_UPLOAD ) {
          // filename was bad, or file not found, and
          // continueIfFileNotFound is set, or user says to continue
          if( handledMsg != null && handledMsg.length() > 0 )
            msg =  msg + LINE_BREAK + handledMsg;
        } else if( checksumsMatch() ) {
          // This block of code handles notification to user when the upload
          // target file is the same as cached document. It also takes into
          // account component (system) settings, and calls a method to issue
          // prompts to, and solicit responses from user.
          if( continueIfFileUnchanged ) {
            objects = new Object[] { getTarget() };
            msg = msg + LINE_BREAK +
              wt.util.WTMessage.getLocalizedMessage( HTTP_RESOURCES, "36", objects, getContext().getLocale() );
            uploadStatus = NO_UPLOAD;
          } else if( confirm( wt.util.WTMessage.getLocalizedMessage( CONTENT_RESOURCES,
              "fileUnchangedPrompt", objects, getContext().getLocale() ) ) ) {
            objects = new Object[] { getTarget() };
            msg = msg + LINE_BREAK +
              wt.util.WTMessage.getLocalizedMessage( HTTP_RESOURCES, "36", objects, getContext().getLocale() );
              uploadStatus = NO_UPLOAD;
          } else { // continueIfFileUnchanged is false and user said 'Cancel'
            // Attribute changes were already sent by the updateDocument call above. This return
            // only skips content saving and the post-update steps.
            uploadStatus = CANCEL;
            objects = new Object[] { "" };
            hashmap.put( "ResultsMessageRB", "wt.clients.content.ContentRB" );
            hashmap.put( "ResultsMessageKey", "fileUnchangedCancel" );
            hashmap.put( "ResultsMessageParams", getTarget() );
            hashmap.put( "NextContextAction", "UpdateDocument" );
            try {
              result = GatewayServletHelper.buildAuthenticatedHREF( url_factory,
                docUrlProcName, "processForm", hashmap );
              return result;
            } catch( wt.util.WTException e2 ) {
              String errMsg = e2.getLocalizedMessage( getContext().getLocale() );
              System.err.println( errMsg );
            }
          }
        } else { // there is a file and it does not match what is in repository
          // A changed file is uploaded without asking when uploadIfFileChanged is true. Otherwise
          // it is uploaded only if the user confirms; a refusal sets NO_UPLOAD and appends
          // fileChangedNoUpload. For example, with uploadIfFileChanged false and the user
          // answering cancel, saveContents below uploads nothing.
          objects = new Object[] { getTarget() };
          if( uploadIfFileChanged )
            uploadStatus = DO_UPLOAD;
          else if( confirm( wt.util.WTMessage.getLocalizedMessage( CONTENT_RESOURCES,
            "fileChangedPrompt", objects, getContext().getLocale() ) ) )
            uploadStatus = DO_UPLOAD;
          else {
            objects = new Object[] { "" };
            msg = msg + LINE_BREAK + wt.util.WTMessage.getLocalizedMessage( "wt.clients.content.ContentRB",
              "fileChangedNoUpload", objects, getContext().getLocale() );
            uploadStatus = NO_UPLOAD;
          }
        }
        // Runs in every non-returning path; it uploads only when the branches above left
        // DO_UPLOAD.
        handledMsg = saveContents();
        if( handledMsg != null && handledMsg.length() > 0 )
          msg =  msg + LINE_BREAK + handledMsg;
        updatedDoc = (FormatContentHolder)documentHandle.getObject();
        updatedDoc = wt.doc.WTDocumentHelper.service.postUpdateDocument( updatedDoc, docData );
        documentHandle.setObject( updatedDoc );
        String hookMessage = wt.doc.DocumentContentProcessing.runContentProcess( "postUpdate",
          docData, documentHandle );
        if( hookMessage != null && hookMessage.length() > 0 )
          msg =  msg + LINE_BREAK + hookMessage;
        hashmap.put( "ResultsMessageRB",  "wt.clients.doc.DocRB" );
        hashmap.put( "ResultsMessageKey", "47" );
        hashmap.put( "ResultsMessageParams", CENTER_ON + msg + "^" + CENTER_OFF );
        hashmap.put( "NextContextAction", "ObjProps" );
        hashmap.put( "Redirect", "true" );
      } catch( Throwable th ) {
        th.printStackTrace();
        String errMsg = th instanceof wt.util.WTException
          ? ((wt.util.WTException)th).getLocalizedMessage( getContext().getLocale() ) : th.getLocalizedMessage();
        hashmap.put( "ResultsMessageRB",  "wt.clients.doc.DocRB" );
        hashmap.put( "ResultsMessageKey", "47" );
        hashmap.put( "ResultsMessageParams", CENTER_ON + msg + LINE_BREAK +
          "^" + errMsg + CENTER_OFF );
        hashmap.put( "NextContextAction", "ObjProps" );
        hashmap.put( "Redirect", "true" );
        // the result URL is built below in any case
      }
        
      try {
        result = GatewayServletHelper.buildAuthenticatedHREF( url_factory,
          docUrlProcName, "processForm", hashmap );
      } catch( wt.util.WTException e2 ) {
        msg = e2.getLocalizedMessage( getContext().getLocale() );
        System.err.println( msg );
      }
  
      return result;
    } finally {
      wt.util.WTContext.setContextGroup(null);
    }
  }  
  /**
   * Returns null when documentHandle is null; otherwise the handle's object cast to WTDocument.
   */
  public wt.doc.WTDocument getDocument() {
    wt.doc.WTDocument doc = null;
    if( this.documentHandle != null )
      doc = (wt.doc.WTDocument)this.documentHandle.getObject();
    return doc;
  }
  /**
   * Creates the handle if init could not, so later setObject calls have one to work on.
   */
  public void setDocument(wt.doc.WTDocument doc) {
    if( this.documentHandle == null ) {
      this.documentHandle = new DocumentHandle( doc );
    } else 
      this.documentHandle.setObject( doc );
  }
  /**
   * Uploads the primary file when uploadStatus is DO_UPLOAD and the panel reports changes,
   * refreshes the document, then loads secondary content from the form's secondaryContent field.
   * It returns text to append to the result page: "" when there is nothing to report, message 36
   * when the panel's save fails, and message 20 with the document identity when secondary loading
   * or the refresh throws.
   */
  protected String saveContents() {
    String retval = "";
    String err = "";
    wt.doc.WTDocument doc = null;
    try  {
      if( uploadStatus == DO_UPLOAD &&
        hTTPUploadDownloadPanel1 != null && hTTPUploadDownloadPanel1.isDirty() ) {
          if( !hTTPUploadDownloadPanel1.save() ) {
            Object[] args = new Object[] { getDocumentIdentity( getDocument(), getContext().getLocale() ) };
            retval = wt.util.WTMessage.getLocalizedMessage( RESOURCES, "36", args, getContext().getLocale() );
          }
      }
      // Re-reads the document after any upload so secondary content is added to the current server
      // state.
      documentHandle.setObject( DocumentTaskLogic.refreshDocument( getDocument() ) );
      Exception ex = null;
      // Null when the form had no secondaryContent element.
      String secondaryContent = (String)getDocAttribute( "secondaryContent" );
      doc = getDocument();

      // SecondaryContentLoader.saveContents returns a map holding the
      // updated document under "doc" and error text under "err".
      HashMap retMap = new HashMap(); 
      try {
        retMap = SecondaryContentLoader.saveContents( doc, secondaryContent );
        doc = (wt.doc.WTDocument)retMap.get( "doc" );
      } catch( wt.util.WTException e ) {
        ex = e;
      } catch( wt.util.WTPropertyVetoException pve ) {
        ex = pve;
      } catch( java.beans.PropertyVetoException e ) {
        ex = e;
      } catch( java.net.MalformedURLException e ) {
        ex = e;
      } finally {
        if( ex != null ) {
          ex.printStackTrace();
          err = "";
          wt.util.LocalizableMessage wtLm = doc.getDisplayIdentity();
          String msg = "";
          if( wtLm != null )
            msg = wtLm.getLocalizedMessage( getContext().getLocale() );
          else
            msg = doc.getName();
          Object[] args = new Object[] { msg, ex.getLocalizedMessage() };
          retval =  retval + LINE_BREAK +
            wt.util.WTMessage.getLocalizedMessage( RESOURCES, "20", args, getContext().getLocale() );
        } else {
          retval = retval + retMap.get( "err" );
          this.setDocument( doc );
        }
      }
      // Stores the loaded document, or the refreshed one on error, so callers reading
      // documentHandle see the latest object.
      documentHandle.setObject( doc );
    } catch( wt.util.WTException wtEx ) {
      err = "";
      wt.util.LocalizableMessage wtLm = getDocument().getDisplayIdentity();
      String msg = "";
      if( wtLm != null )
        msg = wtLm.getLocalizedMessage( getContext().getLocale() );
      else
        msg = getDocument().getName();
      Object[] args = new Object[]
        { msg, wtEx.getLocalizedMessage( getContext().getLocale() ) };
      // This replaces any text gathered so far, including message 36, rather than appending to it.
      retval = wt.util.WTMessage.getLocalizedMessage( RESOURCES, "20", args, getContext().getLocale() );
    }

    return retval;
  }
  /**
   * Fills docAttributes from the page by calling the page functions getFormElementsLength,
   * getFormElementName and getFormElementValue. A null or non-numeric count throws, and start then
   * retries.
   */
  public void loadFormData() {
    String[] args = new String[] { DEBUG };
    // The count is read through its string form and Double, then truncated, so a numeric result
    // rendered as "12.0" becomes 12.
    int formElementsLength = (int)Double.parseDouble( jsWin.call( "getFormElementsLength", args ).toString() );
    if( DEBUG.equalsIgnoreCase( "true" ) )
      System.out.println( "*** formElementsLength = " + formElementsLength );
    String name = null;
    String value = null;
    Object rawValue = null;
    EncodingConverter ec = new EncodingConverter();
    for( int idx = 0; idx < formElementsLength; idx++ ) {
      // The element index is passed to the page as a string.
      args = new String[] { "" + idx };
      name = jsWin.call( "getFormElementName", args ).toString();
      rawValue = jsWin.call( "getFormElementValue", args );
      // A null raw value becomes "" before decoding, and a null decode result becomes "" on the
      // next line.
      value = ec.decode(((rawValue != null) ? rawValue.toString() : ""), wt.util.LocaleUtilities.getEncoding( getContext().getLocale() ) );
      if ( value == null ) 
        value = "";
      if( DEBUG.equalsIgnoreCase( "true" ) )
        System.out.println( "*** name = " + name + ", value = " + value );
      this.setDocAttribute( name, value );
    }
  }
  public void setDocAttribute( String name, String value ) {
    docAttributes.put( name, value );
  }
  public String getDocAttribute( String name ) {
    return (String)docAttributes.get( name );
  }
  public String getDocAttributes() {
    return docAttributes.toString();
  }
  /**
   * Prefers the context of the captured thread group, then the one for this applet, and finally
   * the current default context.
   */
  private WTContext getContext() {
    WTContext localContext = null;
    if( contextGroup != null )
      localContext = wt.util.WTContext.getContext( contextGroup );
    else if( getParentApplet() != null )
      localContext = wt.util.WTContext.getContext( getParentApplet() );
    if( localContext == null )
      localContext = wt.util.WTContext.getContext();
    return localContext;
  }
  public void setChooseFileOrURLVisible( boolean visible ) {
    hTTPUploadDownloadPanel1.setChooseFileOrURLVisible( visible );
  }
  public void setGetButtonVisible( boolean visible ) {
    hTTPUploadDownloadPanel1.setGetButtonVisible( visible );
  }
  /**
   * Returns a URL for URLProcessor.invokeAction. On success it opens the checked-in document on
   * ObjProps with a checkinDocumentSuccess message; when failed is set it returns to the page
   * named by the form's thisPage field. Content is saved only in the changed-file branch, and
   * uploadStatus is reset to UNKNOWN before the URL is built.
   */
  public String checkinDocument() {
    try {
      wt.util.WTContext.setContextGroup(contextGroup);
      if( url_factory == null ) {
        try {
          url_factory = new wt.httpgw.URLFactory();
          url_factory.setEncoding( wt.util.LocaleUtilities.getEncoding( getContext().getLocale() ) );
        } catch( wt.util.WTException e ){
          e.printStackTrace();
        }
      }
      Class docUrlProcCls = null; 
      String docUrlProcName = "";
      HashMap hashmap = new HashMap();
      String result = "";
      String msg = "";
      FormatContentHolder chkdInDoc = null;
      String handledMsg = "";
      boolean failed = false;
      ReferenceFactory rf = new ReferenceFactory();
      // Put in before anything can fail, so both the success URL and the failure URL carry them.
      hashmap.put( "action", "DocumentProcessing" );
      hashmap.put( "class", docClass );
  
      try {
        docUrlProcName = Class.forName( "wt.enterprise.URLProcessor" ).getName();
      } catch( ClassNotFoundException cnfE ) {
        cnfE.printStackTrace();
        String cnfMsg = wt.util.WTMessage.getLocalizedMessage( "wt.doc.docResource", "29",
          new Object[] { "wt.enterprise.URLProcessor" }, getContext().getLocale() );
          System.err.println( cnfMsg );
      }
  
      try {
        // Validation runs before the form data is wrapped; a checkin never calls the page's
        // validateFormData, only validateTarget.
        handledMsg = validateFormData();
        DocumentFormData docData = new  DocumentFormData( docAttributes );
        String oidStr = docData.getDocumentAttributes( DOCUMENTOID );
        hashmap.put( DOCUMENTOID, oidStr );
        // The server copy named by oid becomes the handle's object, and the panel receives the
        // handle before any checksum comparison.
        chkdInDoc = getFormatContentHolder( oidStr );
        documentHandle.setObject( chkdInDoc );
        hTTPUploadDownloadPanel1.setDocumentHandle( documentHandle );
        // CANCEL skips the checksum step and the checkin and reports the validation message.
        // NO_UPLOAD still checks in, just without uploading a file.
        if( uploadStatus == CANCEL ) {
          msg = handledMsg;
          failed = true;
        } else if( uploadStatus == NO_UPLOAD ) {
          msg = handledMsg;
        } else if( checksumsMatch() ) {
          // This block of code handles notification to user when the upload
          // target file is the same as cached document. It also takes into
          // account component (system) settings, and calls a method to issue
          // prompts to, and solicit responses from user.
          Object[] args3 = new Object[] { getTarget() };
          // Short-circuit: with continueIfFileUnchanged true, no prompt is shown.
          if( continueIfFileUnchanged ||
            confirm( wt.util.WTMessage.getLocalizedMessage( CONTENT_RESOURCES,
              "fileUnchangedPrompt", args3, getContext().getLocale() ) ) ) {
              args3 = new Object[] { getTarget() };
              msg = wt.util.WTMessage.getLocalizedMessage( HTTP_RESOURCES, "36", args3, getContext().getLocale() );
              uploadStatus = NO_UPLOAD;
          } else { // continueIfFileUnchanged is false and user said 'Cancel'
            failed = true;
            uploadStatus = CANCEL;
            msg = wt.util.WTMessage.getLocalizedMessage( CONTENT_RESOURCES, "fileUnchangedCancel",
              args3, getContext().getLocale() );
          }
        } else {
          Object[] args3 = new Object[] { getTarget() };
          // we got here because there is a file and it does not match what was in repository://
          if( uploadIfFileChanged || confirm( wt.util.WTMessage.getLocalizedMessage(
            CONTENT_RESOURCES, "fileChangedPrompt",
              args3, getContext().getLocale() ) ) ) {
              uploadStatus = DO_UPLOAD;
              // Unlike updateDocument, saveContents runs only here, so secondary content is loaded
              // only when a changed file is accepted for upload.
              handledMsg = saveContents();// gets target file into fmtCntntHldr
              if( handledMsg != null && handledMsg.length() > 0 )
                msg = handledMsg;
          } else {
            uploadStatus = NO_UPLOAD;
            msg = wt.util.WTMessage.getLocalizedMessage( CONTENT_RESOURCES,
              "fileChangedNoUpload", args3, getContext().getLocale() );
          }
        }
        // Every path except CANCEL runs the preCheckin hook and then checks in the handle's
        // current object, which the save may have replaced.
        if( uploadStatus != CANCEL ) {
          handledMsg = wt.doc.DocumentContentProcessing.runContentProcess( "preCheckin",
            docData, documentHandle );
          if( handledMsg != null && handledMsg.length() > 0 )
            msg = msg + LINE_BREAK +
              handledMsg;
          chkdInDoc = (WTDocument)documentHandle.getObject();
          chkdInDoc = wt.doc.WTDocumentHelper.service.checkinDocument( chkdInDoc, docData );
        }
      } catch( wt.util.WTPropertyVetoException pE ) {
        pE.printStackTrace();
        msg = pE.getLocalizedMessage( getContext().getLocale() );
        failed = true;
      } catch( wt.lifecycle.LifeCycleException lcE ) {
        lcE.printStackTrace();
        String lcMsg = lcE.getLocalizedMessage( getContext().getLocale() );
        Object[] objects = new Object[] { getDocumentIdentity( chkdInDoc, getContext().getLocale() ) };
        String msg3 = wt.util.WTMessage.getLocalizedMessage( "wt.doc.docResource", "8", objects, getContext().getLocale() );
        lcMsg = lcMsg.concat( LINE_BREAK + msg3 );
        if( msg != null && msg.length() > 0 )
          msg = msg.concat( LINE_BREAK + lcMsg );
        else
          msg = lcMsg;
      } catch( wt.util.WTException e ) {
        e.printStackTrace();
        String errMsg = e.getLocalizedMessage( getContext().getLocale() );
        if( msg != null && msg.length() > 0 )
          msg = msg.concat( LINE_BREAK + errMsg );
        else
          msg = errMsg;
        failed = true;
      }
  
      try {
        hashmap.put( "ResultsMessageRB", "wt.clients.doc.DocRB" );
        hashmap.put( "ResultsMessageKey", "47" );
        // On failure the page comes back to the location named by the form's thisPage field, with
        // the gathered message wrapped as in the success case.
        if( failed )  {
          hashmap.put( "ResultsMessageParams", CENTER_ON + msg + "^" + CENTER_OFF );
          hashmap.put( "NextContextAction", this.getDocAttribute( "thisPage" ) );
        } else {
          Object[] args2 = new Object[] { getDocumentIdentity( chkdInDoc, getContext().getLocale() ) };
          msg = wt.util.WTMessage.getLocalizedMessage( RESOURCES, "checkinDocumentSuccess", args2, getContext().getLocale() ) +
                 LINE_BREAK + msg;
          hashmap.put( "ResultsMessageParams", CENTER_ON + msg + "^" + CENTER_OFF );
          // The reference string is taken from the refreshed object and replaces the oid that came
          // from the form.
          chkdInDoc = (FormatContentHolder)PersistenceHelper.manager.refresh( chkdInDoc );
          hashmap.put( DOCUMENTOID, rf.getReferenceString( chkdInDoc ) );
          hashmap.put( "NextContextAction", "ObjProps" );
          hashmap.put( "Redirect", "true" );
        }
      } catch( WTException e ) {
        e.printStackTrace();
        msg = e.getLocalizedMessage( getContext().getLocale() );
        hashmap.put( "NextContextAction", this.getDocAttribute( "thisPage" ) );
      } catch( Throwable th ) {
        // the result URL is built below in any case
      } finally {
        // Reset here so the next operation never sees this checkin's status.
        uploadStatus = UNKNOWN;
      }
      
      try {
        result = GatewayServletHelper.buildAuthenticatedHREF( url_factory,
          docUrlProcName, "invokeAction", hashmap );
      } catch( wt.util.WTException e ) {
        msg = e.getLocalizedMessage( getContext().getLocale() );
        System.err.println( msg );
      }
  
      return result;
    } finally {
      wt.util.WTContext.setContextGroup(null);
    }
  }
/** Checks the target, trying the workspace path when it is not valid, and
  * sets uploadStatus accordingly. Returns an explanation when the target
  * cannot be used, otherwise an empty string. */
  private String validateTarget() {
    uploadStatus = UNKNOWN;
    String msg = "";
    // When the target is not valid, the code tries the name parseFilename returns for it, and then
    // persistedFilename, under workspacePath, and offers the first one found through the page's
    // confirmation. For example, with workspacePath "D:\ws\" and a parsed name "a.doc", it checks
    // "D:\ws\a.doc" and, if the user agrees, makes that the target.
    if( !isValidTarget() ) { // not a local file
      // try the target's file name, or the persisted file name, under the workspace path
      String filename = FileLocator.parseFilename( getTarget() );
      if( !isValidTarget() && workspacePath != null && workspacePath.length() > 0 ) {
        if( isValidTarget( workspacePath + filename ) ) {
          Object[] args = new Object[] { getTarget() };
          if (confirm(wt.util.WTMessage.getLocalizedMessage(CONTENT_RESOURCES, "fileNotFoundWorkspacePrompt", args, getContext().getLocale()))) {
                setTarget(workspacePath + filename);
          }
        } else if (persistedFilename != null && persistedFilename.length() > 0 && isValidTarget(workspacePath + persistedFilename)) {
                Object[] args = new Object[] { getTarget() };
                if (confirm(wt.util.WTMessage.getLocalizedMessage(CONTENT_RESOURCES, "fileNotFoundWorkspacePrompt", args, getContext().getLocale()))) {
                      setTarget(workspacePath + persistedFilename);
                }
        }
      }

        // Still invalid after the workspace tries. A create always cancels because it needs a
        // file. Otherwise continueIfFileNotFound selects NO_UPLOAD without asking, and failing
        // that the user chooses between NO_UPLOAD and CANCEL.
        if( (!isValidTarget()) ) {
                if (docOperation.equalsIgnoreCase(CREATE)) {
                      uploadStatus = CANCEL;
                          Object[] objects = new Object[] { getTarget() };
                          msg = wt.util.WTMessage.getLocalizedMessage( CONTENT_RESOURCES,
                                    "fileNotFoundCancel", objects, getContext().getLocale() );
                      return msg;
                } else if (continueIfFileNotFound) {
                          uploadStatus = NO_UPLOAD;
                          Object[] objects = new Object[] { getTarget() };
                          msg = wt.util.WTMessage.getLocalizedMessage( CONTENT_RESOURCES,
                                    "fileNotFoundNoUpload", objects, getContext().getLocale() );
                          return msg;
                } else {  // Popup Box
                       Object[] objects = new Object[] { getTarget() };
                       if (confirm(wt.util.WTMessage.getLocalizedMessage(CONTENT_RESOURCES, "fileNotFoundPrompt", objects, getContext().getLocale()))) {
                          uploadStatus = NO_UPLOAD;
                          msg = wt.util.WTMessage.getLocalizedMessage( CONTENT_RESOURCES,
                                         "fileNotFoundNoUpload", objects, getContext().getLocale() );
                          return msg;
                        } else {
                          uploadStatus = CANCEL;  // User hit Cancel.
                          msg = wt.util.WTMessage.getLocalizedMessage( CONTENT_RESOURCES,
                                     "fileNotFoundCancel", objects, getContext().getLocale() );
                                 return msg;
                        }
                }
          }
    }
    // A valid target on create always uploads. For update and checkin uploadStatus stays UNKNOWN,
    // and the caller decides through the checksum comparison.
    if (docOperation.equalsIgnoreCase(CREATE)) {
          uploadStatus = DO_UPLOAD;
    }
    return "";
  }

/**
   * @param  s
   * @return the result of invoking the corresponding function in the javascript
   * client.
   */
  private boolean confirm( String s)
  {
    // Blocks until the page function returns. Only a result whose string form is "true", ignoring
    // case, counts as OK.
    String args[] = { s };
    return jsWin.call( "getConfirmation", args ).toString().equalsIgnoreCase( "true" );
  }
  /**
   * Returns "" for null or for an object that is not a WTObject. Otherwise it uses, in order, the
   * localized display identifier, the number of a WTDocument, or the non-null getIdentity value.
   */
  private String getDocumentIdentity(FormatContentHolder fc, java.util.Locale locale) {
    String dispStr = "";
    if( fc instanceof WTObject ) {
      LocalizableMessage lm = ((WTObject)fc).getDisplayIdentifier();
      if( lm != null )
        dispStr = lm.getLocalizedMessage( locale );
      else if( fc instanceof WTDocument )
        dispStr = ((WTDocument) fc).getNumber();
      else {
        String key = fc.getIdentity();
        if( key != null )
          dispStr = key;
      }
    }
    return dispStr;
  }
  /**
   * On create, the page's validateFormData must return "true", or the status becomes CANCEL and
   * message 45 is returned without checking the file. In every other case the result comes from
   * validateTarget.
   */
  protected String validateFormData()  {
    String msg = "";
    String[] args = new String[] { DEBUG };
    if( docOperation.equalsIgnoreCase( CREATE ) &&
        !jsWin.call( "validateFormData", args ).toString().equalsIgnoreCase( "true" ) ) {
      uploadStatus = CANCEL;
      msg = wt.util.WTMessage.getLocalizedMessage( "wt.clients.doc.DocRB", "45", new Object[] { "" }, getContext().getLocale() );
      return msg;
    }

    return validateTarget();
  }

  /**
   * Runs Server.newWTDocument through RemoteMethodServer. A WTException thrown there is rethrown
   * unchanged; any other cause, or a RemoteException, is wrapped in a new WTException.
   */
  private WTDocument newWTDocument()
    throws wt.util.WTException {
    try {
      return (WTDocument)wt.method.RemoteMethodServer.getDefault().invoke(
        "newWTDocument", WTDocumentApplet.Server.class.getName(), null, null, null );
    } catch(InvocationTargetException e) {
        java.lang.Throwable exception = e.getTargetException();
        if(exception instanceof wt.util.WTException) {
            throw (wt.util.WTException)exception;
        } else {
            throw new wt.util.WTException(exception);
        }
    } catch(java.rmi.RemoteException e) {
      throw new wt.util.WTException(e);
    }
  }
  /**
   * Same remote call and exception unwrapping as newWTDocument. The Class array must match the
   * String parameter of Server.getFormatContentHolder.
   */
  private FormatContentHolder getFormatContentHolder( String oidStr)
    throws wt.util.WTException {
    try {
      return (FormatContentHolder)wt.method.RemoteMethodServer.getDefault().invoke(
        "getFormatContentHolder", WTDocumentApplet.Server.class.getName(),
        null, new Class[] { java.lang.String.class },
          new Object[] { oidStr });
    } catch(InvocationTargetException e) {
        java.lang.Throwable exception = e.getTargetException();
        if(exception instanceof wt.util.WTException) {
            throw (wt.util.WTException)exception;
        } else {
            throw new wt.util.WTException(exception);
        }
    } catch(java.rmi.RemoteException e) {
      throw new wt.util.WTException(e);
    }
  }
  /**
   * Same pattern, with the parameter types matching Server.updateDocument exactly so the method is
   * found by name.
   */
  private FormatContentHolder updateDocument( String oidStr,
    DocumentFormData docData)
    throws wt.util.WTException {
    try {
      return (FormatContentHolder)wt.method.RemoteMethodServer.getDefault().invoke(
        "updateDocument", WTDocumentApplet.Server.class.getName(), null,
        new Class[] { java.lang.String.class, wt.doc.DocumentFormData.class },
          new Object[] { oidStr, docData });
    } catch(InvocationTargetException e) {
        java.lang.Throwable exception = e.getTargetException();
        if(exception instanceof wt.util.WTException) {
            throw (wt.util.WTException)exception;
        } else {
            throw new wt.util.WTException(exception);
        }
    } catch(java.rmi.RemoteException e) {
      throw new wt.util.WTException(e);
    }
  }

  /**
   * Static methods reached by name through RemoteMethodServer.invoke from the private wrappers
   * above. Renaming one or changing its parameters breaks those calls, which pass names and Class
   * arrays as strings and literals.
   */
  public static class Server implements wt.method.RemoteAccess {
    public static WTDocument newWTDocument()
      throws wt.util.WTException {
      return WTDocument.newWTDocument();
    }

    public static FormatContentHolder getFormatContentHolder( String oidStr)
      throws wt.util.WTException {
      return (FormatContentHolder)new ReferenceFactory().getReference( oidStr ).getObject();
    }

    /**
     * The object is looked up again on the server side so the update service works on the
     * persisted copy named by oidStr.
     */
    public static FormatContentHolder updateDocument( String oidStr, DocumentFormData docData)
      throws wt.util.WTException {
      // look up the persisted object
      FormatContentHolder fc = getFormatContentHolder( oidStr );
      return wt.doc.WTDocumentHelper.service.updateDocument( fc, docData );
    }
  }
  /**
   * Holder shared with the panel through setDocumentHandle. The operations swap documents into it
   * so the panel and this applet work on one current object.
   */
  class DocumentHandle implements wt.clients.util.ReferenceHolder {
    wt.doc.WTDocument document = null;
    public DocumentHandle(wt.doc.WTDocument document) {
      this.document = document;
    }
    /**
     * Ignores any value that is not a WTDocument, null included. For example, setObject(null)
     * after a failed create leaves the previous document in place.
     */
    public void setObject(Object newObject) {
      if( newObject instanceof wt.doc.WTDocument )
        this.document = (wt.doc.WTDocument)newObject;
    }
    public Object getObject() {
      return this.document;
    }
  }
}
