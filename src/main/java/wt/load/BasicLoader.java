package wt.load;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

import wt.auth.Authentication;
import wt.method.RemoteMethodServer;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.xml.ServerResourceEntityResolver;
import wt.util.xml.jaxp.JAXPFactories;
import wt.util.xml.xpath.NodeListCallback;
import wt.util.xml.xpath.XPath;
import wt.util.xml.xpath.XPathException;
import wt.util.xml.xpath.XPathFactory;

/**
* '<code>BasicLoader</code>' provides standard functionality for doing bulk loads.
**/

public class BasicLoader 
{
    public Installer installService = new Installer();

    static final String USER_ADMIN_NAME;
    /**
     * Shared by every instance and handed whole to Installer.runFileLoader, so keys put here
     * (including CONT_PATH) reach the object loader.
     */
    static Hashtable g_commandLine = new Hashtable( 10 );  // Command line for use by object loader
    private String FILENAMES[] = { };   // This is the list of XML files to be installed
    private String FILENAME_DESC[] = { }; // This is the list of XML file descriptions
    private boolean customLoad = false;         //Has the user specified that he is doing a custom load?

    static String DEFAULT_LOADSET_DIR = null;
    public static ArrayList SUPPORTED_LOCALES = new ArrayList();
    private static String defaultLocales = "en_US,en_GB,fr,de,es,ja,it,ko,zh_CN,zh_TW";

    /** Debugging flag */
    protected static boolean DEBUG = false;

    private String OPENING_MESSAGE = "";

    private String loadSetContainerPath;
    private String loadSetUsername;
    private String locale = "";

    protected static WTProperties localProps = null;

    static {
        String adminName =  "Administrator";
        try {
            localProps = WTProperties.getLocalProperties();
            DEBUG = localProps.getProperty("wt.install.verbose",false) ;
            DEFAULT_LOADSET_DIR = localProps.getProperty("wt.codebase.location");
            String[] localesArray = 
                localProps.getProperty("wt.locale.set", defaultLocales).split(",");
            for(int i=0; i < localesArray.length; i++) {
                SUPPORTED_LOCALES.add(localesArray[i]);
            }
            adminName = localProps.getProperty("wt.admin.defaultAdministratorName", adminName);
        } catch(Throwable th){
            th.printStackTrace();
        }finally {
            // Assigning in finally sets the static final exactly once even when reading local
            // properties throws, falling back to "Administrator".
            USER_ADMIN_NAME = adminName;
        }
    }

    private static final String LOAD_RESOURCE = "wt.load.loadResource";

    public BasicLoader() throws Exception
    {
    }
 
    /**
        Constructor
     
        @param args An array of command line arguments
        @param openingMessage Message printed when the install starts
        @param fileNames XML load set file names
        @param fileDescs Descriptions shown when prompting for each load set file
    */

    public BasicLoader( String[] args, String openingMessage, 
                        String[] fileNames, String[] fileDescs ) throws Exception
    {
        OPENING_MESSAGE = openingMessage;
        FILENAMES = fileNames;
        FILENAME_DESC = fileDescs;

        // Loop until all parameters are handled
        for ( int i=0; i<args.length; i++ )
        {
            PP( "Argument Read: " + args[i] );
            // Don't chop "UAOps", it is case sensitive
            if ( args[i].substring( 1 ).equals( "UAOps" ))
            {
                g_commandLine.put(args[i].substring( 1 ), args[i]);
            }
            else if ( args[i].substring( 1 ).toUpperCase().equals( "UNATTENDED" ))
            {
                g_commandLine.put("UAOps", "-UAOps");
            }
            else if ( args[i].toUpperCase().equals( "-NOSERVERSTOP" ))
            {
                g_commandLine.put("NoServerStop", "");
            }
            else if ( args[i].toUpperCase().equals( "-NOEXIT" ))
            {
                g_commandLine.put("NoExit", "");
            }
            else if ( args[i].toUpperCase().equals("CUSTOMLOAD") ){
                 customLoad = true;
            }
            else if ( args[i].toUpperCase().startsWith("-LOCALE") ){
                 // Takes the text after the first '='; with no '=', indexOf gives -1 and the whole
                 // argument is passed, which is not in the supported set, so English is used.
                 setLocale(args[i].substring(args[i].indexOf('=') + 1));
            }
            else if ( args[i].toUpperCase().equals( "-ABORTONERROR" ))
            {
                g_commandLine.put("AbortOnError", "-AbortOnError");
            }
            else
            {
                // Any other dash argument is stored under its name without the dash; arguments
                // without a dash are ignored.
                String arg = args[i];
                if ( arg.startsWith("-") )
                   g_commandLine.put( arg.substring(1), args[i]);
            }
        }

        // The constructor runs the whole load, and doPostInstall ends the JVM unless -NoExit was
        // given.
        doInstall();
        doPostInstall();
    }

    protected void setLocale( String locale ) {
        if( locale != null ) {
            this.locale = locale.trim();

            if( SUPPORTED_LOCALES.contains( this.locale ) ) {
                // English locales become "", so the unlocalized files are used.
                if( this.locale.startsWith("en_") || this.locale.equals("en") ) {
                    this.locale = "";                    
                }                
            } else {
                this.locale = "";                
                System.out.println("Locale argument is not there in supported Locale set. " +
                                    "Using English locale.");
            }            
        }
    }

    protected void doPostInstall() throws Exception
    {
        Locale loc = WTContext.getContext().getLocale();

        // The restart prompt is skipped when -NoServerStop was given.
        if(!g_commandLine.containsKey("NoServerStop") &&
           Installer.promptForYesNo( WTMessage.getLocalizedMessage( LOAD_RESOURCE, loadResource.RESTART_SERVER, null,loc ), false ))
            Installer.restartServerManager();

        if(!g_commandLine.containsKey("NoExit"))
        {
            System.out.println("Load of Data complete.");
            // Exit status is 0 even if a file loader reported problems, since errors reaching here
            // throw instead.
            System.exit(0);
        }

        System.out.println("Load of Data complete.");
    }

    protected void doInstall() throws Exception
    {
        // Check the parameters passed on the command line
        
        if ( g_commandLine.containsKey( "UAOps" ))
            Installer.runUnAttended();

        System.out.println( OPENING_MESSAGE );

        // Stop the server manager unless '-NoServerStop' was given
        if ( !g_commandLine.containsKey( "NoServerStop" ))
            Installer.stopServerManager();

        // Inside the method server no ping is needed; otherwise the server manager is started only
        // when the ping fails with RemoteException.
        if(!RemoteMethodServer.ServerFlag) 
        {
            System.out.println("----------------------------------------------------------------");

            try
            {
                System.out.println("Checking if MethodServer is alive");
                RemoteMethodServer.getDefault();
                RemoteMethodServer.ping();
                System.out.println("MethodServer is alive!!");
            }
            catch(RemoteException e)
            {
                System.out.println("Server Manager is not running");
                System.out.println("----------------------------------------------------------------");
                Installer.startServerManager();
            }
        }
        
        System.out.println("----------------------------------------------------------------");

        // Authenticates before any load set is read, so getLoadSetAttributes can take the current
        // user from Authentication.
        Installer.authenticateAsAdmin();
        for( int i = 0; i < FILENAMES.length; i++ )
        {
            String msg = FILENAMES[i];

            // When there are fewer descriptions than files, the file name itself is the prompt.
            if ( FILENAME_DESC.length > i )
                msg = FILENAME_DESC[i];

            if( Installer.promptForYesNo( msg) )
                installFiles( loadXMLProperties( FILENAMES[i] ));
        }
    }


    /* loads the needed properties from the XML load file  	
        @param filename XML resource file name
    */

    protected ArrayList loadXMLProperties(String filename) throws Exception
    {
        // An empty list makes installFiles return at once.
        if ( filename == null || filename.equals( "" ))
            return new ArrayList();

        DocumentBuilder docBuilder = null;
        Document compDoc = null;

        // get the DocumentBuilderFactory
        DocumentBuilderFactory factory =
            new JAXPFactories().getDocumentBuilderFactory();

        try {
            // Validates against the DTD, which ServerResourceEntityResolver resolves.
            factory.setValidating(true);
            factory.setIgnoringElementContentWhitespace(true);
            factory.setIgnoringComments(true);

            // parse the XML document into a DOM tree
            docBuilder = factory.newDocumentBuilder();
            docBuilder.setEntityResolver(new ServerResourceEntityResolver());
            docBuilder.setErrorHandler(new DefaultHandler());

            String file = "";
            // Check if using custom Load, if so, refer to the filename given as absolute.
            if( customLoad ){

                // With CUSTOMLOAD the name is used as given, so it must be absolute or relative to
                // the working directory.
                file = filename;
            } else {
                file = DEFAULT_LOADSET_DIR + File.separator + filename; 
                
                if (locale != null && !"".equals(locale))
                {
                    // For example "loadFiles.xml" with locale "de" becomes "loadFiles_de.xml"; if
                    // that file is unreadable, the default one is used.
                    file = getLocaleSpecificFilename(file);
                    if (!new File( file ).canRead()) 
                    {
                        // If not present, use default file instead
                        file = DEFAULT_LOADSET_DIR + File.separator + filename; 
                    }
                }
            }

            BufferedInputStream fin = new BufferedInputStream( new FileInputStream( file ) );
                
            if (fin == null) {
                throw new Exception ("Unable to read file " + file 
                    + ". For custom load using LoadFileSet please specify the absolute path!");
            }
                
            // Parse the input
            try {
                compDoc = docBuilder.parse(fin);
            } finally {
                fin.close();
            }
            XPathFactory xpathFactory = XPathFactory.createNewFactoryInstance();
            // Must run before parseSubNodes, which takes the root containerPath and username as
            // per-file defaults.
            getLoadSetAttributes(compDoc);
            // Parse the Nodes
            return parseSubNodes( xpathFactory, compDoc, "/loadFileList/loadFile" );
        }
        catch (Exception ex)
        {
            System.out.println( "Could not parse the Document [" + filename + "] Properly" );
            ex.printStackTrace();
            // Only the message is passed on; the stack trace is printed above.
            throw new Exception(ex.getMessage());
        }
    }

    private void getLoadSetAttributes( Document doc ) 
	    throws XPathException, WTException 
    {
            XPathFactory xpathFactory = XPathFactory.createNewFactoryInstance();

            // Grab the loadList node
            String xPathExpression = "/loadFileList";
            XPath xpath = xpathFactory.newXPath( xPathExpression );
            NodeListCallback callback = new NodeListCallback();
            xpath.evaluate(doc, callback);

            NodeList rootNodeList = callback.getNodeList();
            if (rootNodeList != null && rootNodeList.getLength() > 0 && rootNodeList.item(0) instanceof Element )
                {        
                    Element root = (Element)rootNodeList.item(0);

                    // Retrieve the container
                    loadSetContainerPath = root.getAttribute( "containerPath" );
                    // DOM returns "" for an absent attribute; null here means no container path,
                    // which installFiles treats by removing CONT_PATH.
                    if( loadSetContainerPath != null && loadSetContainerPath.length() == 0 )
                        loadSetContainerPath = null;

                    // Retrieve the username
                    loadSetUsername = root.getAttribute( "username" );
                    if( loadSetUsername != null && loadSetUsername.length() == 0 )
                        loadSetUsername = null;

                    // None set as an attribute, return the current user
                    if( loadSetUsername == null ) {
                        try {
                            loadSetUsername = Authentication.getUserName();
                        } catch( RemoteException e ) {
                            throw new WTException( e );
                        }
                    }
                }
                else {
                    // Without a root element both defaults are cleared, so values from a
                    // previously parsed load set are not reused.
                    loadSetContainerPath = null;
                    loadSetUsername = null;
                }

            PP( "loadSetContainerPath = " + loadSetContainerPath );
            PP( "loadSetUsername = " + loadSetUsername );        
    }

 
    /**
     * Returns one Vector per loadFile element holding, in this order: file name, description,
     * token, map file, container path, username. installFiles reads them positionally, so the
     * order must not change.
     */
    private ArrayList parseSubNodes(XPathFactory xpathFactory, Document doc, String xPathExpression) throws Exception
    {
        // Collects one Vector per load file entry
        ArrayList nodeVector  = new ArrayList();
        Element node = null;

        // Retrieve all the nodes in the XM file using XPATH
        XPath xpath = xpathFactory.newXPath( xPathExpression );
        NodeListCallback callback = new NodeListCallback();
        xpath.evaluate(doc, callback);

        NodeList nodeList = callback.getNodeList();

        // Make sure something has been found
        if (nodeList != null) 
        {
            for( int i=0; i<nodeList.getLength(); i++ )
            {
                // Text and other non-element nodes are skipped.
                if( !(nodeList.item( i ) instanceof Element ) )
                    continue;

                // Type cast the Member into a Element
                node = (Element)nodeList.item( i );
                Vector nodeItem = new Vector();
                // Retrieve the typeFileName
                String fileName = node.getAttribute( "filename" ).trim();
                // If the localized flag has been specified, use appropriate translated file
                if( locale != null && !"".equals(locale) && "true".equals( node.getAttribute( "localized" ).trim().toLowerCase()))
                  {
                    // Unlike the load set file, the localized data file name is not checked for
                    // readability here.
                    fileName = getLocaleSpecificFilename(fileName);
                  }
                nodeItem.addElement( fileName );

                // Retrieve the type Description
                String typeDesc ="";
                try 
                {
                    // Description falls back from the rbinfo/key bundle entry to the title
                    // attribute and then to the file name, so it is never empty.
                    typeDesc = WTMessage.getLocalizedMessage( node.getAttribute( "rbinfo" ).trim(),  node.getAttribute( "key" ).trim() , null, WTContext.getContext().getLocale());
                  }
                catch(MissingResourceException mre)
                {
                    // Resource bundle not found. Default to null below.
                    typeDesc = "";
                }
                if( typeDesc == null || typeDesc.equals( "" ))
                {
                    typeDesc = node.getAttribute( "title" ).trim();
                    if( typeDesc == null || typeDesc.equals( "" ) )
                        typeDesc = fileName;
                }

                nodeItem.addElement( typeDesc );

                // Retrieve the token////not supposed to be translated
                String token = node.getAttribute( "token" ).trim();
                if( token == null || token.equals( "" ) )
                    token = ",";
                nodeItem.addElement( token );

                // Retrieve the mapFile////not supposed to be translated
                String mapFile = node.getAttribute( "mapfile" ).trim();
                if( mapFile == null || mapFile.equals( "" ) )
                    mapFile = "csvmapfile.txt";
                nodeItem.addElement( mapFile );

                //Retrieve the containerPath
                String containerPath = node.getAttribute("containerPath").trim();
                if( containerPath == null || containerPath.equals( "" ) )
                    containerPath = loadSetContainerPath;
                nodeItem.addElement( containerPath );

                //Retrieve the username
                String username = node.getAttribute( "username" ).trim();
                if( username == null || username.equals( "" ) )
                    username = loadSetUsername;
                nodeItem.addElement( username );

                // Add node members to vector
                nodeVector.add( nodeItem );
            }
        }
        // If debugging is on, print out the names of the files that are going to be
        // Loaded
        PP( "Contents of Load List: " + nodeVector.toString() );

        return nodeVector;
    }

    /**
        Installs the vector list specified by the filename

        This method get the contents of each file and loads
       @param typeVectorList List containing a Vector at each node representing a
       type of file to be added (filename, type description, token, map file,
       container path, username)
        @exception Exception if there is a problem
    */
    protected void installFiles( ArrayList typeVectorList ) throws Exception
    {
        // Each element must be a Vector in the layout built by parseSubNodes.
        int listSize = typeVectorList.size();
        if( listSize < 1 )
            return;
        // Read off the information stored in the vector list
        for(int i=1; i<= listSize; i++ )
        {
            Vector tempRec = (Vector)typeVectorList.get( i-1 );
            Enumeration elements = tempRec.elements();
            String filename = (String)elements.nextElement();
            String typeDescription = (String)elements.nextElement();
            String token = (String)elements.nextElement();
            String mapFile = (String)elements.nextElement();
            String containerPath = (String)elements.nextElement();
            String username = (String)elements.nextElement();
            if( containerPath != null )
                g_commandLine.put("CONT_PATH", containerPath);
            else {
                System.out.println("Container path was null, assuming that you want to load into Windchill PDM if it exists, or the site if there is no Windchill PDM yet.");
                if( g_commandLine.get("CONT_PATH") != null ){
                    PP("Clobbering old path so null behavior is used. If this is not what you want, remove the block of code starting at line 405 of BasicLoader.java");
                    // Removed so a path left from an earlier file in the same run is not reused
                    // for this one.
                    g_commandLine.remove("CONT_PATH");
                }
            }
            if( username == null ) {
                // Falls back to wt.admin.defaultAdministratorName, or "Administrator".
                username = USER_ADMIN_NAME;
            }
            Installer.runFileLoader( typeDescription, token, username, "create", mapFile, filename, g_commandLine );
        }
        System.out.println( "\nData loading is complete.  To clear objects");
        System.out.println( "cached by the loader, it's advisable to stop/start the servers" );
    }

    /**
     * Gets locale specific filename for the given file.
     * @param filename
     * @return The filename with "_" and the current locale inserted before the
     *         extension, or the filename itself if it has no extension.
     */
    private String getLocaleSpecificFilename(String filename) {
        String localizedFileName = filename;
        // The last dot decides the extension, so "a.b.csv" with "ja" gives "a.b_ja.csv"; a name
        // with no dot is returned unchanged.
        int extnDotIndx = filename.lastIndexOf(".");
        if( extnDotIndx > -1 ) {
            localizedFileName = filename.substring(0, extnDotIndx) + "_" + 
                                locale + 
                                filename.substring(extnDotIndx);
        }
        return localizedFileName;
    }

    private static void PP( String msg ) {
        // Enabled by wt.install.verbose.
        if (DEBUG) {
            System.out.println(msg);
        }
    }
}
