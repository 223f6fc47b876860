/*
 * Runs as a command-line tool. main parses key=value arguments, switches the session to
 * administrator and then takes one of two modes. Without -fix it fetches a WMP_Stats from the
 * server and writes it through WMP_Diagnosis2XMLConverter under the prefix multiPrimaryDiagnosis_.
 * With -fix it reads a WMP_Stats back from an input XML file and writes it through
 * WMP_Result2XMLConverter under the prefix multiPrimaryResults_. processArguments fills instance
 * fields and copies the output directory, confirm flag and user name into the shared WMP_Argument
 * singleton that the converters read. A WTException ends the run with exit status 1, and success
 * ends it with status 0.
 */
package wt.fv.tools;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.NotAuthorizedException;
import wt.log4j.LogR;
import wt.method.AuthenticationException;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.services.LightweightServiceHelper;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTRemoteException;

public class WMultiPrimaryDetect implements RemoteAccess, java.io.Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts as true. Only an explicit -confirmBeforeDelete=N, in either case, turns it off.
	 */
	private boolean confirmBeforeDelete = true;

	private boolean fixMode = false;

	private File outputStorageDirectory = null;

	/**
	 * Required whenever fixMode is set. This is checked after all arguments are processed, so the
	 * order of -fix and -inputFile does not matter.
	 */
	private File inputFileNameWithPath = null; // for -fix option

	private static WTProperties locProps = null;
	static public int DEBUG = 0;

	/**
	 * Names WMP_ServerOperations, not this class. It is the target class for both server-side
	 * invocations below.
	 */
	private static final String CLASSNAME = WMP_ServerOperations.class.getName();
	private static final String THIS_CLASSNAME = WMultiPrimaryDetect.class.getName();

	private static final String RESOURCE = "wt.fv.tools.fvToolsRB";

	private static Logger logger = null;

	public static final String UTILITY_VERSION = "X10_01";

	protected static String errorMsg = WTMessage.getLocalizedMessage(RESOURCE, "10", null);

	private static WMP_Argument cmdLineArgs = WMP_Argument.getInstance();

	private static boolean VERBOSE = false;

	/**
	 * Initialize the client.
	 */
	static {
		// When the server property wt.fv.verbose is true the logger is raised to ALL. Any failure
		// here becomes an ExceptionInInitializerError, so the class fails to load.
		logger = LogR.getLogger("wt.fv.tools");
		try {
			locProps = WTProperties.getLocalProperties();
			VERBOSE = WTProperties.getServerProperties().getProperty("wt.fv.verbose", false);
			if (VERBOSE) {
				logger.setLevel(Level.ALL);
			}
		} catch (Throwable t) {
			logger.error("Error initializing " + THIS_CLASSNAME);
			throw new ExceptionInInitializerError(t);
		}
	}

	public WMultiPrimaryDetect() { // no argument constructor
	}

	/**
	 * Asks the server for all content holders having multiple primaries.
	 * 
	 * @throws WTException
	 *             Thrown on RMI failure.
	 */
	public WMP_Stats getAllContentHolderMultiPrimaries() throws WTException {
		// Calls the server method _server_getAllContentHolderMultiPrimaries on
		// WMP_ServerOperations with no arguments, and casts the result.
		return (WMP_Stats) LightweightServiceHelper.invoke("_server_getAllContentHolderMultiPrimaries", CLASSNAME,
				null, null);
	}

	public String getUserName() throws WTException {
		// Called from processArguments after -user and -password have set credentials on the
		// default RemoteMethodServer. Its failures are therefore mapped there into login or
		// connection messages.
		return (String) LightweightServiceHelper.invoke("_server_getUser", CLASSNAME, null, null);
	}

	/**
	 * A method to parse the key/value pairs on the command line.
	 */
	public void processArguments(String[] argv) throws WTException {

		int vlen = argv.length;
		// Sized for every argument, because each one becomes exactly one map entry.
		HashMap<String, String> props = new HashMap<String, String>(vlen * 2);
		String key = null;
		String value = null;
		int i = 0;
		int eqIdx = -1;

		// Echoes the arguments at debug level. Any argument that starts with -password, in any
		// case, is printed masked.
		if (logger.isDebugEnabled()) {
			for (i = 0; i < argv.length; i++) {
				// keep the password out of the console output
				if (argv[i].regionMatches(true, 0, "-password", 0, 9)) {
					System.out.println("-password=****");
				} else {
					System.out.println(argv[i]);
				}
			}
		}

		// Splits each argument at its first '='. For example, "-outputPath=/a=b" gives key
		// "-outputPath" and value "/a=b", while "-fix" gives a null value. An argument starting
		// with '=' is rejected, and a repeated key keeps its last value.
		for (i = 0; i < argv.length; i++) {
			eqIdx = argv[i].indexOf('=');
			if (eqIdx == 0) {
				String errorMsg = WTMessage.getLocalizedMessage(RESOURCE, "11", new Object[] { argv[i] });
				String useOptionMsg = WTMessage.getLocalizedMessage(RESOURCE, "12", null);
				
				throw new WTException(errorMsg + useOptionMsg);	
			} else
				if (eqIdx >= 0) {
				key = argv[i].substring(0, eqIdx);
				value = argv[i].substring(eqIdx + 1);
				props.put(key, value);
			} else {
				key = argv[i];
				value = null;
				props.put(key, value);
			}
		}

		// Keys are handled in HashMap order, not command-line order. So -usage may exit before or
		// after another argument has been validated or has thrown.
		for (Iterator<String> eachKey = props.keySet().iterator(); eachKey.hasNext();) {
			key = (String) eachKey.next();
			value = (String) props.get(key);

			processArg(key, value);
		}

		// if fix mode is set, inputFile is mandatory
		if (fixMode && inputFileNameWithPath == null) {
			String errorMsg = WTMessage.getLocalizedMessage(RESOURCE, "13", null);
			String useOptionMsg = WTMessage.getLocalizedMessage(RESOURCE, "12", null);

			throw new WTException(errorMsg + useOptionMsg);

		}

		// if outputPath is not provided, default to wt.logs.dir
		if (this.outputStorageDirectory == null) {
			// Falls back to the local wt.logs.dir property. An unset or empty value is an error,
			// and a value from this property gets no exists or isDirectory check.
			String outputStorageDirectoryPath = locProps.getProperty("wt.logs.dir", "");
			if (outputStorageDirectoryPath.equals("")) {
				throw new WTException(RESOURCE, "14", null);
			} else {
				outputStorageDirectory = new File(outputStorageDirectoryPath);
			}
		}
		if (logger.isInfoEnabled()) {
			String infoToDisplay = WTMessage.getLocalizedMessage(RESOURCE, "15",
					new Object[] { outputStorageDirectory.getAbsolutePath() });
			logger.info(infoToDisplay);
		}
		String userName = null;
		try {
			// This remote call is where bad credentials or an unreachable server first show up.
			userName = getUserName();
		} catch (WTException wte) {
			// Exact class equality is used, so a subclass of AuthenticationException or
			// WTRemoteException falls through to its own message. A null message falls back to the
			// login message "16".
			Throwable t = wte.getNestedThrowable();
			String errorMessage = null;
			// Only a nested WTException is turned into a message; any other failure is passed on
			// as it is.
			if (t != null && t instanceof WTException) {
				WTException nestedException = (WTException) t;
				Class<?> errorClass = nestedException.getClass();
				if (errorClass.equals(AuthenticationException.class)) {
					errorMessage = WTMessage.getLocalizedMessage(RESOURCE, "16", null);
				} else if (errorClass.equals(WTRemoteException.class)) {
					errorMessage = WTMessage.getLocalizedMessage(RESOURCE, "17", null);
				} else { // set the nested exception's message
					errorMessage = nestedException.getLocalizedMessage();
				}
				if (errorMessage == null) {
					errorMessage = WTMessage.getLocalizedMessage(RESOURCE, "16", null);
				}
				throw new WTException(wte, errorMessage);
			}
			throw wte;

		}
		if (userName != null) {
			cmdLineArgs.setUserName(userName);
		}

		// set arguments in cmdLineArgs
		cmdLineArgs.setOutputStorageDirectory(outputStorageDirectory);
		// Copied here even when the option is absent, so the default true still reaches the
		// singleton.
		cmdLineArgs.setConfirmBeforeDelete(confirmBeforeDelete);

	}

	private void processArg(String key, String value) throws WTException {
		// Keys match case-insensitively. An empty -outputPath or -inputFile value is ignored and
		// keeps the earlier state.
		if (key.equalsIgnoreCase("-outputPath")) {
			if (value != null && !value.equals("")) {
				outputStorageDirectory = new File(value);
				if (!outputStorageDirectory.exists()) {
					throw new WTException(RESOURCE, "18", new Object[] { value });
				} else if (!outputStorageDirectory.isDirectory()) {
					throw new WTException(RESOURCE, "19", new Object[] { value });
				}
			}
		} else if (key.equalsIgnoreCase("-confirmBeforeDelete")) {
			boolean notToConfirmBeforeDelete = false;

			if (value != null && !value.equals("")) {
				// Only "N" or "n" disables confirmation. A missing value, "Y" or anything else,
				// such as "no", keeps it on.
				notToConfirmBeforeDelete = value.toUpperCase().equals("N");
			}

			confirmBeforeDelete = !notToConfirmBeforeDelete;
			cmdLineArgs.setConfirmBeforeDelete(confirmBeforeDelete);

		} else if (key.equalsIgnoreCase("-fix")) {

			fixMode = true;

		} else if (key.equalsIgnoreCase("-inputFile")) {

			if (value != null && !value.equals("")) {
				inputFileNameWithPath = new File(value);
				if (!inputFileNameWithPath.exists()) {
					throw new WTException(RESOURCE, "20", new Object[] { value });
				} else if (!inputFileNameWithPath.isFile()) {
					throw new WTException(RESOURCE, "21", new Object[] { value });
				}
			}

		} else if (key.equalsIgnoreCase("-usage")) {
			printUsage();
			// Exits with status 0 at once, so no later argument is processed.
			System.exit(0);
		} else if (key.equalsIgnoreCase("-user")) {
			if (value != null && !value.equals("")) {
				RemoteMethodServer rms = RemoteMethodServer.getDefault();
				rms.setUserName(value);
			}
		} else if (key.equalsIgnoreCase("-password")) {
			// Unlike -user, an empty password is still passed on, and only a missing value is
			// ignored.
			if (value != null) {
				RemoteMethodServer rms = RemoteMethodServer.getDefault();
				rms.setPassword(value);
			}
		} else {
			// Any key not matched above aborts argument parsing.
			throw new WTException("Argument \"" + key
					+ "\" is not recognized.  Please run with -usage option for a list of valid command line arguments.");
		}
	}

	// no longer used
	private void printUsageOld() {
		System.out.println("All command line arguments are optional, and if no arguments are supplied,");
		System.out.println("the system runs in the following way:");
		System.out.println("   All system content is checked for internal integrity.  All vaults and ");
		System.out.println("   folders are checked for missing or incorrectly sized files.");
		System.out.println("List of valid arguments:");
		System.out.println("  -user=<adminid>                     User Id of the Administrator user");
		System.out.println("  -password=<adminpassword>           Password of the Administrator user");

		System.out.println("  -fix                                Operate in repair mode. Needs inputFile ");
		System.out.println("                                         parameter to be specified as well");
		System.out.println("  -inputFile=<inputFile>              Use the file specified in inputFile ");
		System.out.println("                                         parameter to delete duplicates");

		System.out.println("  -outputPath=<outputPath>            Use the directory path specified in ");
		System.out.println("                                         outputPath parameter to save the ");
		System.out.println("                                         xml output files");

		System.out.println("  -confirmBeforeDelete=<Y/N>          Asks user for confirmation before ");
		System.out.println("                                         deleting each file");
		System.out.println("  -usage                              Print list of valid arguments and exit");
		
	}

	private void printUsage() {

		// Every line wraps at 77 columns. Continuation lines of the header text are indented by 2,
		// and those of option descriptions by 40 so they sit under the description column.
		printFormattedLine(WTMessage.getLocalizedMessage(RESOURCE, "0", null), 77, 0);
		
		printFormattedLine(WTMessage.getLocalizedMessage(RESOURCE, "1", null), 77, 2);
		
		printFormattedLine(WTMessage.getLocalizedMessage(RESOURCE, "2", null), 77, 2);
		
		printFormattedLine("  -user=<adminid>                    " + WTMessage.getLocalizedMessage(RESOURCE, "3", null),
				77, 40);
		printFormattedLine(
				"  -password=<adminpassword>          " + WTMessage.getLocalizedMessage(RESOURCE, "4", null), 77, 40);

		printFormattedLine("  -fix                               " + WTMessage.getLocalizedMessage(RESOURCE, "5", null),
				77, 40);

		printFormattedLine(
				"  -inputFile=<inputFile>             " + WTMessage.getLocalizedMessage(RESOURCE, "6", null), 77, 40);

		printFormattedLine("  -outputPath=<outputPath>           " + WTMessage.getLocalizedMessage(RESOURCE, "7", null),
				77, 40);

		printFormattedLine(
				"  -confirmBeforeDelete=<Y/N>         " + WTMessage.getLocalizedMessage(RESOURCE, "8", null), 77, 40);

		printFormattedLine("  -usage                             " + WTMessage.getLocalizedMessage(RESOURCE, "9", null),
				77, 40);
	}

	/**
	 * 
	 * @param inputString
	 *            String to be contained
	 * @param lineWidth
	 *            width of line
	 * @param indent
	 *            indentation to be set
	 */
	private void printFormattedLine(String inputString, int lineWidth, int indent) {
		// Word-wraps recursively. The line is cut at the last space within the first lineWidth
		// characters, and the remainder is printed with indent spaces in front. For example, width
		// 10 and indent 2 turn "aaaa bbbb cccc" into "aaaa bbbb" and "  cccc". If there is no
		// space to cut at, the text is printed whole.
		if (inputString.length() > lineWidth) {
			int breakLineHere = inputString.substring(0, lineWidth).lastIndexOf(' ');
			if (breakLineHere == -1) {
				System.out.println(inputString);
				return;
			} else {
				String lineWithBreak = inputString.substring(0, breakLineHere);
				System.out.println(lineWithBreak);
				String restOfLine = inputString.substring(breakLineHere + 1);
				// indent the rest of the string
				StringBuffer indentation = new StringBuffer();
				int spacesLeft = indent;
				while (spacesLeft-- > 0) {
					indentation.append(' ');
				}

				printFormattedLine(indentation.append(restOfLine).toString(), lineWidth, indent);
				return;
			}
		} else {
			System.out.println(inputString);

			return; // this is the base case for recursive function
		}
	}

	/**
	 * main() entry point to the utility.
	 * 
	 * @param argv
	 *            Arguments
	 */
	public static void main(String[] argv) {

		// Measures the whole run, and the total is logged at debug level at the end.
		long startTime = System.currentTimeMillis();

		WMultiPrimaryDetect multiPrimaryDetect = new WMultiPrimaryDetect();

		Info2XMLConverter infoWriter = null;

		try {
			multiPrimaryDetect.processArguments(argv);

			// set Administrator
			try {
				// Runs the rest of the tool as administrator. A user outside the Administrators
				// group gets a fixed English message and exit status 1.
				SessionHelper.manager.setAdministrator();
			} catch (NotAuthorizedException e) {
				WTMessage.getLocalizedMessage(RESOURCE, "22", null);
				throw new WTException(e, "This tool can only be run by a user in the Administrators group, please relogin with an administrator username and password");
			}

			// Without -fix the tool only diagnoses. With -fix it rebuilds the stats from the input
			// file.
			if (!multiPrimaryDetect.fixMode) {

				WMP_Stats stats = multiPrimaryDetect.getAllContentHolderMultiPrimaries();

				// filePrefix for the diagnosis tool is
				// multiPrimaryDiagnosis_

				infoWriter = new WMP_Diagnosis2XMLConverter();
				// Uses the instance's directory, while the fix branch reads the singleton. Both
				// hold the same value after processArguments.
				infoWriter.init("multiPrimaryDiagnosis_", multiPrimaryDetect.outputStorageDirectory);

				((WMP_Diagnosis2XMLConverter) infoWriter).createXML(stats);
				// Called explicitly after createXML to finish the writer. The catch block below
				// does the same on failure.
				infoWriter.finalize();

			} else {

				// Cannot be null here, because processArguments rejects -fix without a usable
				// -inputFile.
				String inputFileStr = multiPrimaryDetect.inputFileNameWithPath.getAbsolutePath();
				// convert xml file to a WMP_Stats object
				WMP_XML2ObjConverter multiPrimaryXMLReader = new WMP_XML2ObjConverter();
				WMP_Stats stats = multiPrimaryXMLReader.runXMLReader(inputFileStr);

				// filePrefix for the results
				infoWriter = new WMP_Result2XMLConverter();
				infoWriter.init("multiPrimaryResults_", cmdLineArgs.getOutputStorageDirectory());
				((WMP_Result2XMLConverter) infoWriter).createXML(stats);
				infoWriter.finalize();
			}

		} catch (WTException e) {
			logger.error(e.getLocalizedMessage());
			logger.debug("", e);
			// Only a writer that was created is finalized. A failure before that point has nothing
			// to finish.
			if (infoWriter != null) {
				infoWriter.finalize();
			}
			// Failures exit with a non-zero status, so the exit code shows an error.
			System.exit(1);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("Total time taken = " + String.valueOf(System.currentTimeMillis() - startTime));
		}

		// Exits explicitly in both outcomes, so the process status is always 0 or 1.
		System.exit(0);
	}

}
