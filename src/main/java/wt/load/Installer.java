/*
 * Installs the Windchill base data from the command line. main reads "-name value" argument pairs
 * into an options table, stops the server manager and starts it again, logs in as an
 * administrator, and then runs the eleven load steps in loadRequired. Starting the server manager
 * waits in two phases: first until the server manager answers a ping, then until every started
 * service reports startup and the web server answers an HTTP ping. The shared fields sm and
 * services are filled by checkServiceStartup and read by startupComplete, so the polling depends
 * on that call order.
 */
package wt.load;

import com.ptc.windchill.structconf.Propagate;
import com.ptc.windchill.structconf.SetSiteProperty;
import com.ptc.windchill.structconf.StructConfManager;
import com.ptc.windchill.structconf.StructConfManagerCommand;
import com.ptc.windchill.structconf.StructConfManagerException;
import com.ptc.windchill.structconf.util.Verbosity;
import com.ptc.windchill.structconf.xconf.Paths;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import wt.admin.Install;
import wt.auth.Authentication;
import wt.manager.RemoteServerManager;
import wt.manager.ServerLauncher;
import wt.manager.ServerMonitors;
import wt.manager.ServiceStat;
import wt.session.SessionHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

/**
 * Loads the Windchill base data that is required for every
 * Windchill installation.
 */
public class Installer  {
  
  private static String LINE_SEPARATOR = System.getProperty("line.separator");
  private static final String versionID = "$Header: /Windchill/current/wt/load/Installer.java 30    12/08/98 11:00a Abc $";
  private static final String RESOURCE =
      "wt.admin.adminResource";
  private static final String LOAD_RESOURCE =
      "wt.load.loadResource";

  static final String CLASSNAME = Installer.class.getName();
  private static final String TOP_CLASSNAME = "wt.fc.WTObject";
  private static final String USERADMINNAME;
  /**
   * Seconds to sleep before each ping of the server manager in startServerManager.
   */
  private static final int PING_DELAY = 5;  // in seconds
  /**
   * Printed as the total by printHeader; it matches the eleven printHeader calls in loadRequired,
   * so adding or removing a step means changing this count too.
   */
  private static final int NUM_STEPS = 11;
  /**
   * Upper bound in seconds on the ping loop in startServerManager (default 30). With the 5-second
   * PING_DELAY, that allows about six pings.
   */
  private static final int MAX_WAIT_TIME;

  private static final String LOAD_FILE_DIR;
  private static final String WT_HOME;
  /**
   * Seconds of startup wait allowed per service instance in checkServiceStartup (default 60).
   */
  private static final int START_WAIT;
  /**
   * Comma-separated user list, read once at class load. changeWtProperty does not change this
   * value later in the same run.
   */
  private static final String SYS_ADMIN_USERS;

  /**
   * Filled by checkServiceStartup and read by startupComplete, which must not run before them or
   * it reads nulls.
   */
  private static ServerMonitors sm = null;
  private static Vector services = null;

  /**
   * Set only by runUnAttended. Once true, promptForYesNo answers yes without reading input.
   */
  private static boolean All=false;

  static {

     // Any failure to read these properties becomes an ExceptionInInitializerError, so the class
     // cannot be used at all after a bad read.
     try {
      WTProperties wtp = WTProperties.getLocalProperties();

      WT_HOME = wtp.getProperty("wt.home", "c:"+File.separator+"Windchill");
      MAX_WAIT_TIME = wtp.getProperty("wt.load.installer.serverManagerTimeout", 30);
      LOAD_FILE_DIR = wtp.getProperty("wt.loadFiles", WT_HOME+File.separator+"loadFiles");
      USERADMINNAME = wtp.getProperty("wt.admin.defaultAdministratorName", "Administrator");

      START_WAIT    = wtp.getProperty("wt.ntservice.startWait", 60);
      SYS_ADMIN_USERS = wtp.getProperty("wt.sysadm.administrators", "");

    } catch (Throwable t) {
      System.err.println("Error reading install parameters");
      t.printStackTrace(System.err);
      throw new ExceptionInInitializerError(t);
    }
  }

  /**
   * Load data
   */
  public static void main ( String[] args ) throws Exception {
    int len = args.length;

    Hashtable options = new Hashtable(10);
    // Arguments are taken in pairs, because i is advanced once here and once by the loop. For
    // example, "-AbortOnError true" stores key "AbortOnError" with value "true".
    for( int i=0;i<len;i++ ) {
      String argi = args[i++];

      if (argi.startsWith("-")) {
      //put it in a hashtable
        options.put(argi.substring(1), args[i]);
      }
      else { 
        // The first element of a pair did not start with "-", so the whole command line is echoed
        // and the process exits with status 1.
        System.out.println("Problem with command line argument: "+argi+" "+args[i]);
        for( int z=0;z<len;z++) System.out.print(args[z]+" ");  
        System.out.println("");
        System.exit(1);
      }
    }
 
    //welcome message
    System.out.println("Welcome to Installer.");
    System.out.println("You will be presented with a series of prompts.");
    System.out.println("----------------------------------------------------------------");
    System.out.println("Windchill base data is required for every Windchill installation");
    System.out.println("It should be installed immediately after creating the Windchill");
    System.out.println("database tables and before loading any other data.");
    System.out.println("Base data should be installed only once.");
    System.out.println("----------------------------------------------------------------");

    // Stopping first means the start below, with its service wait, always begins from a known
    // state. A server manager that is not running is tolerated by stopServerManager.
    stopServerManager();

    startServerManager();

    authenticateAsAdmin();

     //load data into database
    loadRequired(options);

    System.exit(0);
  }

  /**
   * Prints the banner for one step of the base data load.
   */
  private static void printHeader(int stepNum) {
    System.out.println("\n\n--- Windchill base data. "+
      "Step " + stepNum + " of "+NUM_STEPS+"    ------------------------");
  }

  /**
   * Loads each of the base data files in turn, asking for
   * confirmation before every step.
   */
  public static void loadRequired(Hashtable options) throws Exception {
    // Incremented once per step, so the headers run from 1 to NUM_STEPS in the fixed order below.
    int stepNum = 1;
    System.out.println("----------------------------------------------------------------");

    printHeader(stepNum++);
    // Uses the six-argument overload: the user is USERADMINNAME, the command is "create", and the
    // data file is resolved against LOAD_FILE_DIR by validateDataFilename.
    runFileLoader("Loading Container", 
                  USERADMINNAME,
                  "create",
                  "container.xml",options,true);

    printHeader(stepNum++);
    runFileLoader("miscellaneous admin data and access rules",
                  USERADMINNAME,
                  "create",
                  "admin.xml",options,true);

    printHeader(stepNum++);
    runFileLoader("data formats",
                  USERADMINNAME,
                  "create",
                  "dataformats.xml",options,true);

    printHeader(stepNum++);
    runFileLoader("workflow base data",
                  USERADMINNAME,
                  "create",
                  "workflow.xml",options,true);

    printHeader(stepNum++);
    runFileLoader("lifecycle base data",
                  USERADMINNAME,
                  "create",
                  "lifecycle_base_data.xml",options,true);

    printHeader(stepNum++);
    runFileLoader("Change Management lifecycles and workflows",
                  USERADMINNAME,
                  "create",
                  "ChangeManagement.xml",options,true);

    printHeader(stepNum++);
    runFileLoader("Measurement System definitions",
                  USERADMINNAME,
                  "create",
                  "MeasurementSystem.xml",options,true);


    printHeader(stepNum++);
    runFileLoader("Quantity of measure definitions",
                  USERADMINNAME,
                  "create",
                  "QuantityOfMeasure.xml",options,true);


    printHeader(stepNum++);
    runFileLoader("Replication Management lifecycles and workflows",
                  USERADMINNAME,
                  "create",
                  "Replication.xml",options,true);

    printHeader(stepNum++);
    runFileLoader("Workflow Report Templates",
                  USERADMINNAME,
                  "create",
                  "WorkflowReportTemplates.xml",options,true);

    printHeader(stepNum++);
    runFileLoader("Project Management",
                  USERADMINNAME,
                  "create",
                  "ProjectLink.xml",options,true);
  }

  /** 
   * authenticateAsAdmin()
   * Logs in as a member of the Administrator group. When that fails the
   * first time, offers to run wt.admin.Install for the current user, adds
   * that user to wt.sysadm.administrators and restarts the server manager.
   */
  public static void authenticateAsAdmin()
                  throws WTException {
    // cnt counts attempts: 0 for the first, 1 to 3 for retries, and negative to leave the loop. A
    // failure when cnt is already 3 throws, so there are at most four login attempts.
    int cnt = 0;
    System.out.println("\nYou must login as a user from the Administrator group.\n");
    // cnt becomes negative once the loop should end
    while(cnt > -1) {
      try {
         // Only the first attempt skips reauthenticateUser, so the user is asked for credentials
         // again only on retries.
         if(cnt == 0)
            SessionHelper.manager.setAdministrator();
         else {
             Authentication.reauthenticateUser();
             SessionHelper.manager.setAdministrator();
         }
         cnt = -1;
         System.out.println("\nYou are successfully logged in.\n");
      } catch (Exception e) {
          System.out.println("\nERROR: You must login as a user from the Administrator group. ");
          System.out.println("If this is the initial login to the load program, indicate that you ");
          System.out.println("want to execute wt.admin.Install at the next prompt.  This will set ");
          System.out.println("the administrator to the user you logged in as.\n");
          Locale locale = (WTContext.getContext()).getLocale();
          // The offer to run wt.admin.Install is made only after the first failure, since cnt is 0
          // only then.
          if((cnt < 1)&&promptForYesNo(WTMessage.getLocalizedMessage( LOAD_RESOURCE, "35", null, locale), 
                                       false)){
             try {
                 System.out.println("Create your Administrator user using your web server id.");
                 String usr = Authentication.getUserName();
                 Install.doInstall(new String[] { usr });

                 try {
                   WTProperties wtp = WTProperties.getLocalProperties();
                   // Checks whether the user already appears in the comma-separated list. Each
                   // entry is trimmed before an exact, case-sensitive comparison.
                   StringTokenizer st = new StringTokenizer(SYS_ADMIN_USERS, ",");
                   boolean foundUser = false;
                   while(st.hasMoreTokens()) {
                     if(((String) st.nextElement()).trim().equals(usr)) {
                        foundUser = true;
                        break;
                     }
                   }

                   if(!foundUser) {
                      System.out.println("\nUpdating wt.properties to allow access to the \nSystem Configurator for the user '"+usr+"'");
                      // Appends the user after a comma and a space and writes the new value into
                      // codebase/wt.properties through changeWtProperty.
                      changeWtProperty("wt.sysadm.administrators", SYS_ADMIN_USERS+", "+usr, "Updated by wt.load.Installer.");
                      WTProperties.reset();
                      System.out.println("\nUpdated wt.properties to allow access to the \nSystem Configurator for the user '"+usr+"'");
                   }
                 } catch (Exception uexc) {
		             // A failure to update the property is only reported. The install that already
		             // ran is kept, and the restart below still happens.
		             System.out.println("--------------------------------------------------------------");
		             System.out.println("WARNING:");
		             System.out.println("       Could not add the user "+usr+" to the property");
		             System.out.println("       wt.sysadm.administrator in the wt.properties file.");
		             System.out.println("\nThe Error is as follows:\n");
		             System.out.println(uexc.getMessage());
                 uexc.printStackTrace();
		             System.out.println("--------------------------------------------------------------");                  
                 }

                 System.out.println("\n\n\n");
                 System.out.println("----------------------------------------------------------------");
                 System.out.println("Stop the server manager/method server ...");
	               restartServerManager();

		           // Set to -2 so the increment below makes it -1 and the loop ends. After a
		           // successful Install there is no further login attempt, and the success message
		           // is not printed.
		           cnt = -2;
             }catch (Exception ie) {
		    throw new WTException(ie);
	      }
           }

           
           // Retries continue while fewer than three have been counted; the fourth failure wraps
           // the last exception and throws.
           if(cnt < 3) {
               cnt++;
           }
           else {
               System.out.println("You did not successfully authenticate as an Administrator user.");
               throw new  WTException(e);
           }
       }
    }
  }

  private static void changeWtProperty( String name, String value, String comment ) throws StructConfManagerException {
	  // Points the configuration tooling at WT_HOME for this thread. This is done before the
	  // manager is built, which makes it run against that installation.
	  Paths.initThreadLocal(new File(WT_HOME));
    Verbosity.setVerbosity(Verbosity.VERBOSE);

    StructConfManager scm = new StructConfManager();
    // The site property is set first and Propagate runs after it in the same execute call.
    StructConfManagerCommand[] cmds = {
        new SetSiteProperty(name, value,"codebase/wt.properties",   comment),
        new Propagate()
    };

    // Run the command chain:
    scm.execute(cmds);
  }

  private static void pause(String message) {
    byte[] tempBuffer = new byte[40];
    String str;
    try {
      System.out.println(message);
      System.out.print("\t\tPress any key to continue ...");
      System.in.read(tempBuffer);
      str = new String( tempBuffer).trim();
    } catch (IOException io) {
      System.err.println("Error during prompting");
      io.printStackTrace(System.err);
      throw new RuntimeException();
    }
  }

  public static boolean promptForYesNo(String message) throws WTException	{
      return promptForYesNo(message, true);
  }

  /**
   * Ask a question that requires a yes/no answer; always yes when
   * running unattended.
   */
  public static boolean promptForYesNo(String message, boolean appendQuestion) throws WTException	{
    // Each read takes at most 40 bytes. Trimming removes the newline and any unused zero bytes, so
    // only an exact y, n, Y or N ends the loop.
    byte[] tempBuffer = new byte[40];
    String str;

    // In unattended mode the question is neither printed nor read.
    if(All) { 
      return true; 
    } 

    try {
      System.out.println("----------------------------------------------------------------");

      Locale locale = (WTContext.getContext()).getLocale();

      do {
        // When appendQuestion is false the message is printed as is, so the caller's resource text
        // must carry its own question.
        if(!appendQuestion)
          System.out.print(message);
        else
          System.out.print(message+"? [y/n] ");
        System.in.read(tempBuffer);
        str = new String( tempBuffer).trim();
      } while( (!str.equals("y" ) &&
                !str.equals("n" ) &&
                !str.equals("Y" ) &&
                !str.equals("N")) );

      // Only y or Y gives true. n or N falls through to the false return.
      if((str.equals("y" ) ||      // test the response
            str.equals("Y")) )
        return true;
    } catch (IOException io) {
        System.err.println("Error prompting for " + message);
        io.printStackTrace(System.err);
        throw new WTException(io);
    }
    return false;
  }

  public static void runUnAttended() {
    All=true;	
  }

  /**
   * Start the wt.manager.ServerManager and wait until it
   *   and all of its services respond.
   */
  public static void startServerManager() throws Exception {

    try {
      System.out.println("Start the server manager ....");
      // If the launch fails, the exception is printed and rethrown, so no ping or service wait
      // happens.
      ServerLauncher.start();
    } catch (Exception e) {
      System.out.println("Could not start server manager, aborting");
      e.printStackTrace();


      throw e;
    }

    System.out.println("Make sure it's running ...");
    // Deadline in milliseconds. With the default of 30 seconds, pings happen at roughly 5, 10, and
    // so on up to 30 seconds.
    long deadline = System.currentTimeMillis() + (MAX_WAIT_TIME*1000);
    long curTime = System.currentTimeMillis();

    while (curTime < deadline) {
      try {
	      // The sleep comes before each ping, so even a fast start waits at least PING_DELAY
	      // seconds. A RemoteException just means try again until the deadline.
	      Thread.sleep(PING_DELAY*1000);
        RemoteServerManager.getDefault().ping();
        System.out.println("ServerManager is alive!!");
        break;
      } catch (RemoteException hre) {
      }
      curTime = System.currentTimeMillis();
    }
    // if time expired and ping has not worked,
    // the next ping should throw the exception
    RemoteServerManager.getDefault().ping();

    // The server manager is answering, so wait for its services and the web server. This also
    // fills sm and services.
    checkServiceStartup();

  }

  /**
   * Stop the wt.manager.ServerManager
   *   A server manager that cannot be reached is assumed to be stopped.
   */
  public static void stopServerManager() throws Exception  {

    System.out.println("Stop the ServerManager.  ");
    System.out.println("NOTE: If the SM is hung on the MethodServer, this may wait for 60 sec.");
    System.out.println("NOTE: If the SM is not running, you'll get a traceback ending in");
    System.out.println("\t"+"java.net.ConnectionException: Connection refused");
    System.out.println("      This can be ignored.");

    System.out.println("Begin stop sequence...");
    // A RemoteException here is taken to mean the server manager is not running. Any other
    // exception propagates to the caller.
    try {
      RemoteServerManager.getDefault().stop();
    } catch (RemoteException re) {
      System.out.println(re);
      System.out.println("============================================");
      System.out.println("== Assuming server stopped and continuing ==");
      System.out.println("============================================");
    }
  }

  public static void restartServerManager() throws Exception {
        // Used after wt.admin.Install in authenticateAsAdmin. It includes the full service and
        // web-server wait of startServerManager.
        stopServerManager();
  	startServerManager();
  }

  /**
   * runFileLoader
   *   Runs the LoadFromFile command on the start up files
   */

  public static void runFileLoader( String description, 
                                    String importName, 
                                    String user, 
                                    String importCmd, 
                                    String logFile, 
                                    String dataFile, 
                                    Hashtable options) throws Exception {

    // Delegates with confirm set to true, so the user is prompted for each load.
    runFileLoader(description,importName,user,importCmd,logFile,dataFile,options,true);
  }

/**
   * runFileLoader
   *   Runs the LoadFromFile command on the start up files;
   *   always asks for confirmation
*/
public static void runFileLoader( String description, String user, String importCmd, 
                                  String dataFile, Hashtable options, boolean confirm) throws Exception {

    // Passes null for the import name and log file, which makes the eight-argument method take the
    // doFileLoad branch.
    runFileLoader(description,null,user,importCmd,null,dataFile,options,true);
}


  /**
   * runFileLoader
   *   Runs the LoadFromFile command on the start up files
   */
  public static void runFileLoader( String description, 
                                    String importName, 
                                    String user, 
                                    String importCmd, 
                                    String logFile, 
                                    String dataFile, 
                                    Hashtable options, boolean confirm) throws Exception {
    
    Locale locale = (WTContext.getContext()).getLocale();
    // Resource key "33" is formatted with the description, and its text is shown without the
    // appended "? [y/n]".
    String message = WTMessage.getLocalizedMessage( LOAD_RESOURCE, "33",
                    new Object[] { description },
                    locale);

    // Without confirmation the load runs at once. With confirmation, a "no" skips this step
    // silently and the next step still runs.
    if (!confirm || Installer.promptForYesNo( message, false )) {
      System.out.println("Execute wt.load.LoadFromFile for " + description + " with " 
        + dataFile);

      try {
       	  // Throws WTException for a null name, which is then handled by the catch below like a
       	  // load failure.
       	  String loadFileName = validateDataFilename( dataFile );
          // A plain load is used unless both importName and logFile are given. The import log goes
          // to LOAD_FILE_DIR plus logFile.
          if(importName==null || logFile==null)
             LoadFromFile.doFileLoad(loadFileName, null, importCmd, user, options);
          else
             LoadFromFile.doFileImport(loadFileName, 
								         LOAD_FILE_DIR +File.separator+ logFile, 
                                       null, 
                                       importName, 
                                       importCmd, 
                                       user, 
                                       options);
      }
      catch (WTException e) {
        // The localized message, when present, is put before the fixed text. For example, "Bad
        // row" becomes "Bad row Error loading data from file.".
        String errorStr = " Error loading data from file.";

        String str = e.getLocalizedMessage();
        if (str != null) {
          errorStr = str + errorStr;
        }
        System.out.println(errorStr);
        // Only the presence of the "AbortOnError" key counts, not its value. Without the key the
        // error is printed and the remaining steps still run. Exceptions other than WTException
        // are not caught here.
        if ( options.containsKey("AbortOnError" ) ) { 
          System.out.println("\nData loading aborted.");
          throw e;
        }
      }
    }
  }

	private static boolean startupComplete(int numServices)
		throws RemoteException, WTException {

		// Every service is queried, even after one is found not started, and the web server is
		// pinged only when all services report startup.
		boolean rtn = true;
		String pkg = null;
		ServiceStat serviceStats = null;
		for (int i = 0; i < numServices; i++) {
			pkg = (String)services.elementAt(i);
			serviceStats = sm.getServiceStats(pkg);
			if (!serviceStats.getStartup()) {
				rtn = false;
			}
		}
		if (rtn) {
			rtn = isServerUp();
        }
		return rtn;
	}

	private static void checkServiceStartup()
		throws Exception {

		ServiceStat serviceStats = null;
		String pkg = null;
		// Sets the shared sm and services used by startupComplete. services holds package names,
		// which are used as keys for getServiceStats.
		sm = (ServerMonitors) RemoteServerManager.getDefault().getServer(
			"ServerMonitor");
		services = sm.getServicesStarted();
		int num = services.size();
		int instances = 0;
		for (int i = 0; i < num; i++) {
			pkg = (String)services.elementAt(i);
			serviceStats = sm.getServiceStats(pkg);
			// The total instance count scales the wait allowed below.
			instances += serviceStats.getInstances();
			System.out.println("Windchill service ("+pkg+") starting ("+serviceStats.getInstances()+") instance(s)");
		}
		boolean complete = startupComplete(num);
		if (!complete) {
			// Milliseconds from nanoTime, so elapsed time is measured independently of wall-clock
			// changes.
			long start = System.nanoTime() / (long) 1000000;
			// Total wait in milliseconds. For example, 3 instances with START_WAIT 60 gives 180000
			// ms. With 0 instances the wait is 0, so there is no polling.
			long delay = instances*START_WAIT*1000L;
			long end = (long) 0;
			long sleep;
			while (!complete && end < delay) {
                // Sleeps at most 10 seconds between checks, and less for the final stretch. For
                // example, with 180000 ms allowed and 175000 elapsed, it sleeps 5000 ms.
                sleep = Math.min(delay - end, 10000);
                try {
                  Thread.sleep(sleep);
                } catch (Exception ex) { }
                end = System.nanoTime() / (long) 1000000 - start;
				complete = startupComplete(num);
			}
		}

		// Reached after the allowed wait runs out, or at once when there are no instances and
		// startup is not yet complete.
		if (!complete) {
			throw new Exception("Unable to complete startup of all Windchill Services");
		}
	}

  // resolves a relative filename against the load files directory
  protected static String validateDataFilename(String filename)
    throws WTException
  {
    // Resource key "0" in the load resource gives the message for a missing file name.
    if (filename == null)
      throw new WTException(LOAD_RESOURCE, "0", null);

    File file = new File(filename);
    // An absolute name is used as given. A relative name such as "admin.xml" becomes LOAD_FILE_DIR
    // plus separator plus "admin.xml", by default under WT_HOME/loadFiles.
    if(file.isAbsolute())
      return file.getAbsolutePath();
    else
      return LOAD_FILE_DIR+File.separator+filename;
  }

	private static boolean isServerUp() throws wt.util.WTException {
		URL u = null;

		try {
			WTProperties wtp = WTProperties.getLocalProperties();
			String url = wtp.getProperty("wt.httpgw.url.anonymous");
			// The ping servlet path is appended to the anonymous gateway URL. A malformed result
			// raises an IOException, which is wrapped below.
			u = new java.net.URL(url+"/wt.httpgw.HTTPServer/ping");

			// A non-HTTP protocol is reported as a web server that is not running, and is thrown
			// rather than returning false.
			if (!u.getProtocol().toLowerCase().startsWith("http")) {
				throw new WTException("Webserver is not running.\n");
			}
 
			HttpURLConnection uc = (HttpURLConnection)u.openConnection();
			try {
			uc.connect();
			boolean ok;
			// Only an HTTP 200 counts as up. Any other status returns false, so
			// checkServiceStartup keeps polling.
			if (uc.getResponseCode() != HttpURLConnection.HTTP_OK) {
				ok = false;
			} else {
				ok = true;
			}
			return ok;
			} finally {
				// Runs on both the return and the exception path, releasing the connection before
				// each next poll.
				uc.disconnect();
			}
		} catch (IOException e) {
			// A connection failure aborts the wait instead of returning false. u is still null if
			// building the URL failed.
			throw new WTException(e,
				"Unable to connect to your web server.\n"+
					"Attempts to read the URL "+u+" failed.\n");
		}
	}
}
