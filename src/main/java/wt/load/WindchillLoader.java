package wt.load;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.method.RemoteMethodServer;
import wt.util.InstalledProperties;
import wt.util.SiteUtil;
import wt.util.WTContext;
import wt.util.WTMessage;

/**
 * Command line driver for the Windchill data loader.
 *
 * The WindchillLoader is responsible for driving the loading of foundation
 * data. Each application ships a set of XML load files containing the data
 * that must be loaded into the system before the application can be used. The
 * loader figures out the set of load files that should be loaded base upon the
 * set of applications that should be loaded and whether information for all
 * applications should be loaded or only a particular set.
 *
 * The WindchillLoader depends upon information stored in the file named
 * "LoaderConfiguration.properties" to determine the set of loads that should
 * be performed.  That file defines the order in which applications should be
 * loaded as well as which files containing different types of load information
 * must be loaded and in what order.
 **/
public class WindchillLoader {

    /**
     * Resource bundle holding the localized messages and the per-file descriptions, keyed by load
     * file name.
     */
    private static final String RESOURCE = "wt.load.loadResource";

    private String [] args = null;

    /** An array of all LoadSets to process **/
    private LoadSet [] loadSets;

    /** The list of applications being loaded to report for -info**/
    private Vector app_list = new Vector();

    /** flag set by -info to list the applications being loaded **/
    private boolean listComponents = false;

    /** flag used to know if the user entered an incorrect parameter to the commandline **/
    private boolean correct_syntax = false;

    private boolean verbose = false;

    /** indicates whether the loader should load only demo data **/
    private boolean onlyDemo = false;

    /** indicates whether the loader should load base and demo data **/
    private boolean demo = false;

    /** indicates whether the the loader should load only test data **/
    private boolean onlyTest = false;

    /** indicates whether the the loader should load base and test data **/
    private boolean test = false;

    private String appID = null;

    /** indicates whether the loader should only load maintenance data **/
    private boolean maintenanceData = false;
    /**
     * Paths from each -loadfile argument, kept in command-line order. Setting maintenanceData
     * replaces the application load sets entirely.
     */
    private ArrayList filesToLoad = new ArrayList();
    private String maintenanceFileToLoad = null;
    private String user = null;
    private String password = null;

    /** constructor used for processing and validating the command line arguments **/
    public WindchillLoader(String [] args) throws Exception {
        this.args = args;
        parseArgs();
        getLoadSets();
        Arrays.sort(loadSets);
        authenticate();
    }

    /**
     * Parses the command line arguments determining what load files
     * must be loaded as well as the order in which they must be loaded.
     **/
    private void parseArgs() {
        // Options are matched case-insensitively. Unknown arguments are skipped silently here, and
        // the full array is still passed to BasicLoader later.
        if( args == null) {
            return;
        }
        // Any recognised load option sets correct_syntax. -Verbose, -User and -Password alone
        // leave it false, so main shows the usage text instead of loading.
        for( int i=0; i<args.length; i++) {
            if( args[i].toUpperCase().equals("-LOADONLYDEMO") ) {
                onlyDemo = true;
                correct_syntax = true;
            }
            else if( args[i].toUpperCase().equals("-INCLUDEDEMO") || args[i].toUpperCase().equals("-DEMO") ) {
                demo = true;
                correct_syntax = true;
            }
            else if( args[i].toUpperCase().equals("-LOADONLYTEST") ) {
                onlyTest = true;
                correct_syntax = true;
            }
            else if( args[i].toUpperCase().equals("-INCLUDETEST") ) {
                test = true;
                correct_syntax = true;
            }
            else if( args[i].toUpperCase().startsWith("-LOADFILE") ) {
                int equalsIndex = args[i].indexOf('=');
                if(equalsIndex == -1)
                {
                    // A -loadfile without '=' stops parsing at once, and later arguments are
                    // ignored. Because correct_syntax is false, main refuses to load.
                    correct_syntax = false;
                    return;
                }
                else
                {
                    maintenanceData = true;
                    filesToLoad.add(args[i].substring(equalsIndex+1));
                    correct_syntax = true;
                }
            }
            else if( args[i].toUpperCase().startsWith("-APPLICATION") || args[i].toUpperCase().startsWith("-APP=") ) {
                // If '=' is missing, indexOf returns -1 and the whole argument becomes the value.
                // The same applies to -User and -Password.
                appID = args[i].substring(args[i].indexOf('=')+1);
                correct_syntax = true;
            }
            else if( args[i].toUpperCase().startsWith("-INFO") ) {
                listComponents = true;
                correct_syntax = true;
            }
            else if( args[i].toUpperCase().startsWith("-ALL") ) {
                correct_syntax = true;
            }
            else if( args[i].toUpperCase().startsWith("-VERBOSE") ) {
                verbose = true;
            }
            else if( args[i].toUpperCase().startsWith("-USER") ) {
                user = args[i].substring(args[i].indexOf('=')+1);
            }
            else if( args[i].toUpperCase().startsWith("-PASSWORD") ) {
                password = args[i].substring(args[i].indexOf('=')+1);
            }
        }
    }

    /**
     * Reads the LoaderConfiguration.properties file to determine which
     * load files need to be loaded and in which order to load them based
     * upon what applications appear in the installed.properties file.
     **/
    private void getLoadSets() throws IOException {
        ArrayList loadList = new ArrayList();
        Properties loaderConfig = new Properties();
        loaderConfig.load(WTContext.getContext().getResourceAsStream("/wt/load/LoaderConfiguration.properties"));
        int orderNum = 0;
        Vector apps = getAppsToLoad();

        // Each application gets a base order of loadOrder times 10, or 10000 when the key is
        // unset. For example, loadOrder 5 makes its files start at 50, 51 and so on. The base is
        // reset for every application, so an application with more than ten files runs into the
        // next one's range. The sort then mixes them by number only.
        if(!maintenanceData) {
            for (Object o : apps) {
                String appID = (String) o;
                // Skip Windchill.PDMLink when ProI, SMBGPD or ArbortextContentManager is installed.
                if (appID.equals("Windchill.PDMLink") && (InstalledProperties.isInstalled("Windchill.ProI") || InstalledProperties.isInstalled("Windchill.SMBGPD") || InstalledProperties.isInstalled("Windchill.ArbortextContentManager"))) {
                    continue;
                }
                orderNum = Integer.parseInt(loaderConfig.getProperty(appID + ".loadOrder", "1000")) * 10;
                String loadFiles = loaderConfig.getProperty(appID + ".loadSet", "").trim();
                String demoFiles = loaderConfig.getProperty(appID + ".demoSet", "").trim();
                String testFiles = "";
                // ImportExport test files are loaded only when PDMLink is also installed.
                if (!appID.equals("Windchill.ImportExport") || InstalledProperties.isInstalled("Windchill.PDMLink")) {
                    testFiles = loaderConfig.getProperty(appID + ".testSet", "").trim();
                }

                // The -LoadOnly flags cancel each other's sets. Giving both -LoadOnlyDemo and
                // -LoadOnlyTest loads nothing. An application is listed once for each set it adds.
                if (!onlyDemo && !onlyTest && loadFiles.length() != 0) {
                    // strip the PDMLink load files from the SMBGPD load set
                    if (appID.equals("Windchill.SMBGPD") && InstalledProperties.isInstalled("Windchill.PDMLink") && SiteUtil.confirm()) {
                        loadFiles = stripPdmlLoadfilesFromGPD1(loadFiles);
                    }
                    app_list.add(appID);
                    orderNum = addLoadSetList(loadList, orderNum, loadFiles);
                }
                if ((demo || onlyDemo) && !onlyTest && demoFiles.length() != 0) {
                    app_list.add(appID);
                    orderNum = addLoadSetList(loadList, orderNum, demoFiles);
                }
                if ((test || onlyTest) && !onlyDemo && testFiles.length() != 0) {
                    app_list.add(appID);
                    orderNum = addLoadSetList(loadList, orderNum, testFiles);
                }
            }
        }
        else {
            // Maintenance mode uses base order 0 for all files, so they keep command-line order
            // after the sort.
            if(filesToLoad.size() > 0)
            {
                Iterator i = filesToLoad.iterator();
                while (i.hasNext()) {

                    maintenanceFileToLoad = (String)i.next();
                    orderNum = addLoadSetList(loadList, orderNum, maintenanceFileToLoad);
                }
            }
        }
        loadSets = (LoadSet[]) loadList.toArray(new LoadSet[loadList.size()]);
    }

    /**
     * prune entries from the load sets that come from PDMLINK.
     * @param loadSetFileList comma separated list of load files
     * @return stripped load set
     */
    private String stripPdmlLoadfilesFromGPD1(String loadSetFileList) {
        String strippedSet = "";

        System.out.println("========= Stripping out pdml load files from gpd load ================");
        System.out.println("loadSetFileList: " + loadSetFileList);
        StringTokenizer st = new StringTokenizer(loadSetFileList, ",");
        while(st.hasMoreTokens())
        {
            String loadFileToCheck = st.nextToken().trim();
            if(loadFileToCheck.contains("atoLoad")|| loadFileToCheck.contains("pdmlinkLoad") || loadFileToCheck.contains("wpcfgLoad")) {
                //do nothing
            }
            else
            {
                strippedSet = strippedSet.length() == 0 ? loadFileToCheck : strippedSet + "," + loadFileToCheck;
            }
        }
        System.out.println("strippedSet: " + strippedSet);
        System.out.println("========= Done Stripping out pdml load files from gpd load ================");
        return strippedSet;
    }


    /**
     * Creates LoadSet instances for each load file that needs to be loaded and adds
     * them to a collection.
     **/
    private int addLoadSetList( ArrayList loadSets, int orderNum, String loadSetFiles ) {
        StringTokenizer tokenizer = new StringTokenizer(loadSetFiles, ",");
        while ( tokenizer.hasMoreTokens() ) {
            String loadSetFile = ((String) tokenizer.nextToken()).trim();
            String fileDescription = WTMessage.getLocalizedMessage(RESOURCE, loadSetFile, null, null);
            loadSets.add( new LoadSet(orderNum, loadSetFile, fileDescription) );
            orderNum++;
        }
        return orderNum;
    }

    /**
     * Reads the installed.properties file to get a list of installed apps.
     * If the user entered an app name, only that app is returned
     **/
    private Vector getAppsToLoad() throws IOException {

        if (!InstalledProperties.isSolutionInstalled())
        {
            String msgError = WTMessage.getLocalizedMessage(
                    RESOURCE, "incomplete_installation", null, WTContext.getContext().getLocale());
            System.out.println(msgError);
            System.exit(1);
        }

        //Access the properties in the installed.properties file.
        Properties installed = new Properties();
        InputStream in = null;
        try
        {
            in = WTContext.getContext().getResourceAsStream( "installed.properties" );
            installed.load( new BufferedInputStream( in ) );
        }
        catch(Throwable t)
        {
            t.printStackTrace(System.err);
        }
        finally
        {
            if( in != null ) in.close();
        }

        // Translate Properties into a list of elements for easier manipulation.
        Vector tmpAppsToLoad = new Vector();
        Enumeration enum1 = installed.propertyNames();
        while(enum1.hasMoreElements()) {
            String installedElement = (String)enum1.nextElement();
            if(InstalledProperties.isInstalled(installedElement)) {
                tmpAppsToLoad.add(installedElement);
            }
        }

        if( verbose ) {
            System.out.println("The list of installed applications is: " + tmpAppsToLoad.toString());
        }
        if (appID == null) // appID was not entered as a parameter
        {
            return tmpAppsToLoad;
        }

        // appID was entered by user as a parameter
        if( verbose ) {
            System.out.println("-Application was not null.  Parsing appIDs: " + appID);
        }

        Vector amap = new Vector();
        StringTokenizer st = new StringTokenizer(appID, ",");
        while (st.hasMoreElements()) {
            String nextToken = st.nextToken();
            if (tmpAppsToLoad.contains(nextToken))
                amap.add(nextToken);
        }

        return amap;
    }

    private void authenticate() {
        // An empty -User= is ignored, and a password without a user is never applied.
        if(user != null && !user.equals("")) {
            RemoteMethodServer.getDefault().setUserName( user );
            if(password != null) {
                RemoteMethodServer.getDefault().setPassword( password );
            }
            if( verbose ) {
                System.out.println("Authenticate as " + user);
            }
        }
    }


    /** Starts the application **/
    private void load() throws Exception {
        String [] loadSetFileNames   = new String[ loadSets.length ];
        String [] loadSetDescriptions = new String[ loadSets.length ];

        for( int i=0; i < loadSets.length; i++ ) {
            loadSetFileNames[i]   = loadSets[i].getLoadSetFileName();
            loadSetDescriptions[i] = loadSets[i].getFileDescription();
        }

        // set up and open the loader application
        String OPENING_MESSAGE = WTMessage.getLocalizedMessage( RESOURCE, "OpeningMessage", null, WTContext.getContext().getLocale());
        // BasicLoader receives the raw arguments so it can read its own options, such as
        // -Unattended or -Locale. The name and description arrays are parallel and in sorted
        // order.
        new BasicLoader( args, OPENING_MESSAGE, loadSetFileNames, loadSetDescriptions );

    }

    /** prints to standard out a usage statement for this application **/
    private static void printUsage() {
        StringBuffer putThis = new StringBuffer();

        Locale currentLocale = WTContext.getContext().getLocale();
        putThis.append("\nWindchillLoader\n");
        putThis.append("------------------------------------------------------------\n");
        putThis.append(WTMessage.getLocalizedMessage(RESOURCE, loadResource.DESCRIPTION, null, currentLocale)).append("\n");
        putThis.append(WTMessage.getLocalizedMessage(RESOURCE, loadResource.LOAD_DESCRIPTION, null, currentLocale));
        putThis.append("\n\n");
        putThis.append(WTMessage.getLocalizedMessage(RESOURCE, loadResource.USAGE, null, currentLocale)).append("\n");
        putThis.append("    windchill wt.load.WindchillLoader [-All|-Application=[apps...]] [options]\n\n");
        putThis.append(" windchill wt.load.WindchillLoader " +"-loadfile=[load file path and name]\n\n");
        putThis.append(" windchill wt.load.WindchillLoader " +"-loadfile=[load file path and name] -loadfile=[load file path and name]\n\n");

        putThis.append(WTMessage.getLocalizedMessage(RESOURCE, loadResource.SWITCHES, null, currentLocale)).append("\n\n");
        putThis.append("-All").append("\n").append(WTMessage.getLocalizedMessage(RESOURCE, loadResource.ALL, null, currentLocale)).append("\n\n");
        putThis.append("-loadfile=path/filename").append("\n").append(WTMessage.getLocalizedMessage(RESOURCE, loadResource.LOADFILE, null, currentLocale)).append("\n\n");

        putThis.append("\n-Application=[app IDs,...]").append("\n").append(WTMessage.getLocalizedMessage(RESOURCE, loadResource.APPLICATIONS, null, currentLocale)).append("\n");
        putThis.append("\n-Unattended | -UAOps").append("\n").append(WTMessage.getLocalizedMessage(RESOURCE, loadResource.UNATTENDED, null, currentLocale)).append("\n");
        putThis.append("\n-LoadOnlyDemo").append("\n").append(WTMessage.getLocalizedMessage(RESOURCE, loadResource.ONLYDEMO, null, currentLocale)).append("\n");
        putThis.append("\n-IncludeDemo").append("\n").append(WTMessage.getLocalizedMessage(RESOURCE, loadResource.DEMO, null, currentLocale)).append("\n");
        putThis.append("\n-LoadOnlyTest").append("\n").append(WTMessage.getLocalizedMessage(RESOURCE, loadResource.ONLYTEST, null, currentLocale)).append("\n");
        putThis.append("\n-IncludeTest").append("\n").append(WTMessage.getLocalizedMessage(RESOURCE, loadResource.TEST, null, currentLocale)).append("\n");
        putThis.append("\n-Info").append("\n").append(WTMessage.getLocalizedMessage(RESOURCE, loadResource.INFO, null, currentLocale)).append("\n");
        putThis.append(WTMessage.getLocalizedMessage(RESOURCE, loadResource.AUTHENTICATION_ARGS, null, currentLocale)).append("\n");
        putThis.append("\n-User=[user name] \n").append(WTMessage.getLocalizedMessage(RESOURCE, loadResource.USER, null, currentLocale)).append("\n");
        putThis.append("\n-Password=[user password] \n").append(WTMessage.getLocalizedMessage(RESOURCE, loadResource.PASSWORD, null, currentLocale)).append("\n\n");
        putThis.append("\n-Locale=[locale] \n").append(WTMessage.getLocalizedMessage(RESOURCE, loadResource.LOCALE, null, currentLocale)).append("\n\n");
        putThis.append("\n-AbortOnError \n").append(WTMessage.getLocalizedMessage(RESOURCE, loadResource.ABORT_ON_ERROR, null, currentLocale)).append("\n\n");

        putThis.append(WTMessage.getLocalizedMessage(RESOURCE, loadResource.EXAMPLE, null, currentLocale)).append("\n");
        putThis.append("(1) ").append(WTMessage.getLocalizedMessage(RESOURCE, loadResource.EXAMPLE1, null, currentLocale)).append("\n");
        putThis.append("   windchill wt.load.WindchillLoader -All -LoadOnlyDemo\n\n");
        putThis.append("(2) ").append(WTMessage.getLocalizedMessage(RESOURCE, loadResource.EXAMPLE2, null, currentLocale)).append("\n");
        putThis.append("   windchill wt.load.WindchillLoader -Application=Windchill.PDMLink\n\n");

        putThis.append(WTMessage.getLocalizedMessage(RESOURCE, loadResource.MAINTENANCE_EXAMPLES, null, currentLocale)).append("\n");
        putThis.append(WTMessage.getLocalizedMessage(RESOURCE, loadResource.MAINTENANCE_DESCRIPTION, null, currentLocale)).append("\n");
        putThis.append("(1) ").append(WTMessage.getLocalizedMessage(RESOURCE, loadResource.MAINTENANCE_EXAMPLE1, null, currentLocale)).append("\n");
        putThis.append("   windchill wt.load.WindchillLoader " +"loadfile=wt/load/foundationLoadR90thruR90M20.xml " +  "loadfile=wt/load/foundationLoadR90toR91.xml" + "\n\n");
        putThis.append("(2) ").append(WTMessage.getLocalizedMessage(RESOURCE, loadResource.MAINTENANCE_EXAMPLE2, null, currentLocale)).append("\n");
        putThis.append("   windchill wt.load.WindchillLoader "  +"loadfile=wt/load/foundationLoadR90toR91.xml " + "loadfile=com/ptc/windchill/pdmlink/load/pdmlinkLoadR91" + "\n\n");
        System.out.println(putThis.toString());
    }


    public void showComponentList() {
        StringBuffer putThis = new StringBuffer();
        Locale currentLocale = WTContext.getContext().getLocale();

        putThis.append("\n\nWindchillLoader\n");
        putThis.append("------------------------------------------------------------\n");
        putThis.append(WTMessage.getLocalizedMessage(RESOURCE, loadResource.LIST, null, currentLocale) ).append("\n\n");
        Enumeration enum2 = app_list.elements();
        while (enum2.hasMoreElements()) {
            putThis.append("   ").append((String)enum2.nextElement()).append("\n");
        }
        putThis.append("\n");
        System.out.println( putThis.toString() );
    }

    public void showArgError() {
        StringBuffer putThis = new StringBuffer();

        putThis.append(WTMessage.getLocalizedMessage(RESOURCE, loadResource.ARG_ERROR, null, WTContext.getContext().getLocale())).append("\n");
        System.err.println(  putThis.toString() );
    }

    public static void main( String[] args ) {
        try {
            // No arguments, or a first argument of -help, prints usage and exits 0 before any
            // server contact.
            if(args.length == 0 || (args.length > 0 && (args[0].toUpperCase().equals("-HELP") || args[0].toUpperCase().equals("--HELP")))) {
                printUsage();
                System.exit(0);
            }
            WindchillLoader windchillLoader = new WindchillLoader(args);
            if( windchillLoader.listComponents == true ) {
                windchillLoader.showComponentList();
                // -Info only lists the applications and exits with status 1 without loading, even
                // when the syntax is valid.
                System.exit(1);
            }
            else if( windchillLoader.correct_syntax == false ) {
                windchillLoader.showArgError();
                printUsage();
                windchillLoader.showComponentList();
                System.exit(1);
            } else {
                windchillLoader.load();
            }
            System.exit(0);
        }
        catch( Exception ex ) {
            ex.printStackTrace();
            System.exit(1);
        }
    }

    /** A load file with its load order and description **/
    private static class LoadSet implements Comparable{
        private int loadOrder;
        private String loadSetFileName;
        private String fileDescription;

        public LoadSet( int loadOrder, String loadSetFileName, String fileDescription ) {
            this.loadOrder        = loadOrder;
            this.loadSetFileName  = loadSetFileName;
            this.fileDescription  = fileDescription;
        }

        public String getFileDescription() {
            return fileDescription;
        }

        public String getLoadSetFileName() {
            return loadSetFileName;
        }

        public int getLoadOrder() {
            return loadOrder;
        }

        @Override
        public int compareTo(Object o) {
            LoadSet ls = (LoadSet)o;
            return (loadOrder - ls.loadOrder);
        }
    }
}
