package wt.intersvrcom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

import wt.util.LogOutputStream;
import wt.util.WTProperties;

/**
 * Performs CCS update processing at startup; this takes effect only when ultra-light mode is enabled.
 */
public class CCSStartUpManager {

    private static boolean ULTRA_LIGHT = false;
	private static String WT_CODEBASE = null;
	private static String DIR_SEPARATOR = null;
	private static String CCSTOOLS_ROOT_DIR = null;
	private static String CCSTOOLS_BIN_DIR = null;

	private static String CCSTOOLS_UPDATE_DIR = null;

	private static String CCSTOOLS_INSTALL_DIR = null;

	private static String CCSTOOLS_COMPLETED_INSTALL_DIR = null;
	
	private static String CCSTOOLS_POST_UPDATE_DIR = null;

	private static String CCSTOOLS_ANT_HOME = null;
	private static String CCS_STARTUP_LOG_FILE = null;

	private static boolean CCSTOOLS_ANT_DEBUG = false;

	private static boolean CCS_STARTUP_MANAGER_VERBOSE = false;

	private static boolean installNeeded = false;
	private static boolean updateNeeded = false;

	public static PrintStream log = null;


	/**
	 * Runs the pending CCS update, if any, logging its progress to the startup log.
	 * @throws Exception if the log cannot be opened, the CCS is outdated or the update fails
	 */
	public static void performUpdates() throws Exception {

		DefaultLogger logger = null;
		if (isUpdateNeeded()) {
			try {
				openLog();
				logger = new DefaultLogger();
				if (CCSTOOLS_ANT_DEBUG) {
					logger.setMessageOutputLevel(Project.MSG_DEBUG);
					writeLog("Ant DEBUG is enabled!");
				}
				else {
					logger.setMessageOutputLevel(Project.MSG_INFO);
				}
				logger.setOutputPrintStream(log);
				logger.setErrorPrintStream(log);
			}
			catch (IOException ex) {
				// Opening the log appends to a shared file, and a failure is reported as possibly
				// another method server running the same update.
				throw new Exception(
					"Could not open log.  If system has more than one MwthodServer, " +
					"it is possible that another Method Server is performing the update!",
					ex);
			}

			try {

                // A pending install is never run here; it always aborts with an exception that
                // asks for a manual CCS upgrade.
                if (installNeeded) {
                    // We need to update to new version of CCS.
                    String errorMessage = "CCS is outdated!  Please upgrade the CCS to the new release level.";
                    throw new Exception(errorMessage);
                }

                if (updateNeeded) {
                    writeLog("Starting the CCS update process.");

                    String INSTALL_FILE = CCSTOOLS_BIN_DIR + DIR_SEPARATOR + "install_ccsdsu.xml";
                    // REGISTER_FILE is built but only INSTALL_FILE is parsed and executed.
                    String REGISTER_FILE = CCSTOOLS_BIN_DIR + DIR_SEPARATOR + "register_ccsdsu.xml";

                    // install ccsdsu.zip
                    writeLog("CCS Update: Starting extraction and registration.");
                    ProjectHelper projectHelper = ProjectHelper.getProjectHelper();
                    Project project = new Project();
                    project.addBuildListener(logger);
                    project.addReference("ant.projectHelper", projectHelper);
                    project.init();
                    // Set after init so the user property overrides anything init picked up; an
                    // empty value is passed through when wt.env.ANT_HOME is unset.
                    project.setUserProperty("ant.home", CCSTOOLS_ANT_HOME);
                    projectHelper.parse(project, new File(INSTALL_FILE));
                    project.executeTarget(project.getDefaultTarget());

                } // update == true
				writeLog("CCS update process completed.");
			} catch (Exception ex) {
				writeLog("CCS update process aborted with exception.");
				writeLog("Please try to update manually.  Refer to the Advanced Installation Guide for details.");
                writeLogException(ex);
                // The log is closed before rethrowing so the file handle is released on failure as
                // well as on success.
                closeLog();
				throw ex;
			} // try-catch
            closeLog();
		} // isUpdateNeeded()

	} // method


	/**
	 * Internal method which determines if the CCS is installed and whether CCS maintenance is needed.
	 * @return true if an update or an installation is pending
	 * @throws Exception
	 */
	private static boolean isUpdateNeeded() throws Exception {
		initEnv();
		boolean result = false;

		printOnDebug("CCSStartUpManager: DEBUG isCCSInstall=["+ULTRA_LIGHT+"]!");
		if (!ULTRA_LIGHT) {
			return result;
		} // if
        
		// Process implementaion patches here
		File tempFile = new File(CCSTOOLS_UPDATE_DIR);
		// Any entry at all in the update directory triggers an update, and an update check skips
		// the install directory handling entirely.
		if (tempFile.exists() && tempFile.list().length != 0) {
			updateNeeded = true;
			result = true;
		} // if ccsdsu.zip

		// Process the installation patches.  Move the install update files fron :
		//   <MS>/codebase/CCSTools/install ==> <MS>/codebase/CCSTools/completedinstall
		if (!result) {
			File installDir = new File(CCSTOOLS_INSTALL_DIR);
			File completedInstallDir =  new File(CCSTOOLS_COMPLETED_INSTALL_DIR);

			if (installDir.exists()) {
				File installFiles[] = installDir.listFiles();

				printOnDebug(" Does install directory contain files "+(installFiles == null ? "null" : (installFiles.length+"")));

				if(installFiles != null && installFiles.length != 0){
					if (!completedInstallDir.exists()){
						completedInstallDir.mkdir();
					}


					File[] completedInstallfiles = completedInstallDir.listFiles();
					printOnDebug(" Does completed_files directory contain files "+(completedInstallfiles == null ? "null" : (completedInstallfiles.length+"")));

					// Leftover files in completedinstall block the move; the install files stay in
					// place, so the check below still flags an install.
					if(completedInstallfiles != null && completedInstallfiles.length >0){
						// completedInstall still has files - which could indicate a cleanup issue.
						// Inform the administrator to manually delete all files in that directory before
						// proceeding to an installation of a new service pack.

						System.err.println("\n\n\t!!!ERROR !!! Administator please install of new service pack to which master has upgraded, \n\t After successful installation, delete the files from completedInstall directory\n\n");
                        }
					else if(completedInstallfiles != null && completedInstallfiles.length ==0){
                        // its normal 
                        printOnDebug("This is a normal condition - completedInstall does not has files - moving files from install to completedInstall");
						// cool installation can commence..
						// move files to completed_files...later its time for cleanup.
						for (int i = 0; i < installFiles.length; i++){
							String fileName = installFiles[i].getName();
                            printOnDebug("Moving file :  "+fileName);

							// renameTo can fail silently, for example across file systems, so a
							// false result is turned into an IOException that aborts startup.
							if( !installFiles[i].renameTo(new File(completedInstallDir, fileName)) ) {
								throw new IOException("CCS Update. Cleanup: Could not move file ["+
													  installFiles[i].getCanonicalPath()+
													  "] to directory ["+completedInstallDir.getCanonicalPath()+"].");
							}
						}// for
					}// completedInstall......
				} // else the install does not contain file - resemble a NOT generic use case
					
				// Re-listing after the move: an empty install directory means the move succeeded
				// and no install is pending; anything left means an install is still needed.
				String[] afterRestter = installDir.list();
				if (afterRestter != null && afterRestter.length != 0) {
					printOnDebug(" no of after_rester_install_files :  "+afterRestter.length);

					result = true;
					installNeeded = true;
				} // if installDir.list()
			} // if installDir.exists()
		} // if (!result)

		printOnDebug("CCSStartUpManager: DEBUG Install ["+installNeeded+"], update ["+updateNeeded+"]!");



		return result;
	} // method isUpdateNeeded()


    /**
     * Initiates environment.
     * @throws Exception
     */
    private static void initEnv() throws Exception {
        WTProperties wtp = WTProperties.getServerProperties();
        // Without the ultraLight flag, isUpdateNeeded returns false and no directory is touched.
        ULTRA_LIGHT = wtp.getProperty("wt.intersvrcom.ultraLight", false);
        WT_CODEBASE = wtp.getProperty("wt.codebase.location");
        DIR_SEPARATOR = wtp.getProperty("dir.sep");
        String wt_home = wtp.getProperty("wt.home");

        CCSTOOLS_ROOT_DIR = WT_CODEBASE + DIR_SEPARATOR + "CCSTools";

        CCSTOOLS_BIN_DIR = wt_home + DIR_SEPARATOR + "bin" + DIR_SEPARATOR + "CCSTools";

        CCSTOOLS_UPDATE_DIR = CCSTOOLS_ROOT_DIR + DIR_SEPARATOR + "update";

        CCSTOOLS_INSTALL_DIR = CCSTOOLS_ROOT_DIR + DIR_SEPARATOR + "install";

        CCSTOOLS_COMPLETED_INSTALL_DIR = CCSTOOLS_ROOT_DIR + DIR_SEPARATOR + "completedinstall";

        CCSTOOLS_POST_UPDATE_DIR = CCSTOOLS_ROOT_DIR + DIR_SEPARATOR + "completedUpdate";

        String log_dir = wtp.getProperty("wt.logs.dir");
        if (log_dir == null) {
            // Falls back to <wt.home>/logs when wt.logs.dir is unset.
            log_dir = wt_home + File.separator + "logs";
        }
        CCS_STARTUP_LOG_FILE = log_dir + File.separator + "CCSStartUp.log";

		CCSTOOLS_ANT_DEBUG = wtp.getProperty("wt.intersvrcom.CCSStartUp.ant.debug", false);
		CCSTOOLS_ANT_HOME = wtp.getProperty("wt.env.ANT_HOME", "");
		CCS_STARTUP_MANAGER_VERBOSE = wtp.getProperty("wt.intersvrcom.CCSStartUpManager.verbose", false);

		// Properties are reread on each call, so settings are current for each check before the
		// cached copy is reset.
		WTProperties.reset();
    } // method initEnv()

	/**
	 * Internal utility method which prints the debugging messages.
	 * @param msg
	 */
	private static void printOnDebug(String msg) {
		if (CCS_STARTUP_MANAGER_VERBOSE) {
			System.out.println("[CCSStartupManager] " + msg);
		}
	} // method

    private static void writeLog(String message) {
        log.println(message);
		log.flush();
        System.out.println(message);
    } // method

	private static synchronized void openLog() throws IOException {
		FileOutputStream out = null;
        try {
            out = new FileOutputStream(CCS_STARTUP_LOG_FILE, true);
        } catch (IOException ex) {
            String dirs = (new File(CCS_STARTUP_LOG_FILE)).getParent();
            // The directory is created only after the first open fails; if it cannot be created,
            // the original open failure is rethrown.
            boolean createOK = (dirs == null) ? false : ((new File(dirs)).mkdirs());
            if (createOK) {
                out = new FileOutputStream(CCS_STARTUP_LOG_FILE, true);
            } else {
                throw ex;
            }
		}
        log = new PrintStream(new LogOutputStream(out, "CCSStartupLog", false));
	} // method


	private static void writeLogException(Throwable t) {
		log.println(t.getMessage());
		t.printStackTrace(log);
		log.flush();
	}

    private static void closeLog() throws IOException {
        if (log != null) {
			log.flush();
			log.close();
			log = null;
		} // if
    } // method

} // class
