/*
 * Loads and exports file-based series definitions kept as one XML document. From the command line,
 * main checks that the session user is in the administrators group. It then either writes the
 * stored XML from SeriesHelper.service to the given file (-read) or reads the file, validates
 * every series element and stores the text (-load). createFileBasedBegin runs the same load path
 * for a load-file row, resolving the file name under the loadFiles directory beneath wt.home. Each
 * step prints localized messages from the series resource bundle.
 */
package wt.series;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import wt.admin.AdministrativeDomainHelper;
import wt.inf.container.WTContainerHelper;
import wt.load.LoadServerHelper;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.session.SessionHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;

public class LoadFileBasedSeries {

	//
	//
	//  CONSTANTS
	//
	//

	private static final String LOAD_OPTION = "-load";
	private static final String READ_OPTION = "-read";
	/**
	 * Bundle behind every localized message printed here; the static block fetches it once, so a
	 * missing bundle fails class initialization.
	 */
	private static final String RESOURCE	= "wt.series.seriesResource";

	private static final String WT_HOME;
	/**
	 * createFileBasedBegin resolves file names against this directory; with wt.home unset it falls
	 * back to the hard-coded default path.
	 */
	private static final String LOAD_FILE_DIR;
	
	public static final boolean VERBOSE;		///  for debugging purposes
	public static final boolean ALLOW_ALIAS_NAMES = SeriesCache.ALLOW_ALIAS_NAMES;


	static {
		// Any failure here is printed and rethrown as ExceptionInInitializerError, so the class
		// cannot be used afterwards.
		try {
			ResourceBundle.getBundle(RESOURCE, WTContext.getContext().getLocale());
			WTProperties properties = WTProperties.getLocalProperties();

			VERBOSE = properties.getProperty("wt.series.load.verbose", false);	// for debugging purpose
			WT_HOME = properties.getProperty("wt.home", "c:\\Windchill");
			LOAD_FILE_DIR = WT_HOME + File.separator + "loadFiles";

		}
		catch (Throwable t) {
			System.err.println("Error initializing " + LoadFileBasedSeries.class.getName());
			t.printStackTrace(System.err);
			throw new ExceptionInInitializerError(t);
		}
	}



	//
	//
	//  LOAD--HOOK   METHODS
	//
	//


	public static boolean createFileBasedBegin(Hashtable populatedTokens, Hashtable allValues, Vector messages) {
		try {
			// The fileName value is appended to LOAD_FILE_DIR, so it is read as a path relative to
			// that directory.
			String fileName = LoadServerHelper.getValue("fileName", populatedTokens, allValues, 1);
			// processLoadFile prints the success or failure message and gives the outcome back.
			return processLoadFile(LOAD_FILE_DIR + File.separator + fileName);
		}
		catch(Exception e) { e.printStackTrace(); }
		// Reached only after an exception, which has already been printed; the loader is told this
		// step failed.
		return false;
	}


	/**
	 * 
	 *  Reads the whole xml file into a string.
	 *
	 *  @param fileName The name of the xml file to read.
	 *  @return the file content, or null if the file is missing or empty.
	 */
	private static String getXmlFromFile(String fileName) throws WTException, IOException {
		FileReader re = null;

		try {

		   File file = new File(fileName);
		   // A missing path, a directory or a zero-length file prints message 29 and returns null,
		   // which processLoad treats as a failed load.
		   if (!file.isFile() || !file.exists() || file.length() < 1) {
		      System.out.println(WTMessage.getLocalizedMessage(RESOURCE,"29",new String[] { fileName }));
		      return null;
		   }

		   // The buffer is sized from the file length in bytes; the loop reads until end of
		   // stream, so getting fewer characters than bytes is harmless.
		   char[] text = new char[(int)file.length()];
		   re = new FileReader(file);
		   StringBuilder sb = new StringBuilder();
		   int n;
		   while ((n = re.read(text)) != -1)
		      sb.append(text, 0, n);

		   return sb.toString();

		}

		finally { if (re != null) re.close(); }
	}


	private static boolean isAdministrator() throws WTException {
		WTPrincipal user = SessionHelper.manager.getPrincipal();
		// With no session principal the user counts as a non-administrator, and main exits.
		if (user == null)
			return false;
		// The administrators group is looked up in the exchange container's context.
		WTGroup admin = 
			OrganizationServicesHelper.manager.getGroup(AdministrativeDomainHelper.ADMIN_GROUP_NAME, WTContainerHelper.getExchangeRef().getReferencedContainer().getContextProvider());
		return OrganizationServicesHelper.manager.isMember(admin, user);
	}


	static boolean validateScheme(String xml) throws WTException {

		// With null xml nothing is parsed and the result stays true; processLoad checks for null
		// before calling.
		boolean result = true;

		ArrayList errorMessage = new ArrayList();

		if (xml != null) {
			SeriesProcessor sp = new SeriesProcessor();
			sp.parse(new InputSource(new StringReader(xml)));				        ///  parse the xml document

			Element root = sp.getDocument().getDocumentElement();						///  get a handle on the root and extract 'series' nodelist
			NodeList seriesList = root.getElementsByTagName("series");

			// One set is shared by all series in the document and passed to each validation call.
			HashSet createdSeries = new HashSet();
			for (int i = 0; i < seriesList.getLength(); i++) {
				Element currentSeries = (Element)seriesList.item(i);
				// The &= does not short-circuit, so every series is still validated and its
				// messages gathered after an earlier failure.
				result &= SeriesValidator.validateSeries(currentSeries, createdSeries, errorMessage, true);
			}
		}

		for (Iterator iter = errorMessage.iterator(); iter.hasNext(); ) {
			System.out.println(((WTMessage)iter.next()).getLocalizedMessage());
		}

		return result;

	}


	//
	//
	/// 		MAIN
	//
	//


	public static void main(String args[]) throws Exception {
		WTContext.init(args);

		// Expects the file path first and the option second; with fewer arguments, message 25 is
		// printed, the same one used for an unknown option.
		if (args.length < 2) {
			System.out.println(WTMessage.getLocalizedMessage(RESOURCE,"25",null));
			System.exit(0);
		}

		System.out.println(WTMessage.getLocalizedMessage(RESOURCE,"9",null));
		System.out.println("----------------------------------------------------------------");
		System.out.println(WTMessage.getLocalizedMessage(RESOURCE,"10",null));

		// Non-administrators exit with status 0 and no message.
		if (!isAdministrator())
			System.exit(0);

		if (args[1].equals(READ_OPTION))
			processReadFile(args[0]);
		else if (args[1].equals(LOAD_OPTION))
			processLoadFile(args[0]);
		else
			System.out.println(WTMessage.getLocalizedMessage(RESOURCE,"25",null));

		System.exit(0);
	}



	//
	//   PROCESS SCRIPT FILE
	//

	static boolean processLoadFile(String fileName) throws WTException, WTPropertyVetoException, IOException {
		boolean success = false;
		try {
			System.out.println(WTMessage.getLocalizedMessage(RESOURCE,"12",null));
			success = processLoad(getXmlFromFile(fileName));
		}
		finally {
			// Runs even when reading or validation throws, so message 11 or 23 is always printed
			// while the exception still reaches the caller.
			if (success)
				System.out.println(WTMessage.getLocalizedMessage(RESOURCE,"11",null));
			else
				System.out.println(WTMessage.getLocalizedMessage(RESOURCE,"23",new String[] { fileName }));
		}
		return success;
	}



	//
	//   PROCESS SCRIPT STRING
	//

	static boolean processLoad(String xml) throws WTException {
		// An invalid document is never passed to storeFileBasedSeriesXML.
		if (xml != null && validateScheme(xml)) {
			SeriesHelper.service.storeFileBasedSeriesXML(xml);
			return true;
		}
		return false;
	}



	static void processReadFile(String fileName) throws WTException, IOException {
		boolean success = false;
		String xmlStr = processRead();

		// A null result prints message 28 and returns before any file is opened.
		if (xmlStr == null) { 
			System.out.println(WTMessage.getLocalizedMessage(RESOURCE,"28",null));
			return;
		}

		FileWriter re = null;
		try {
			re = new FileWriter(fileName);
			re.write(xmlStr);
			// Set only after write returns, so a failed write prints message 27 while its
			// exception propagates.
			success = true;
		} 
		finally {
			if (re != null)
				re.close();
			if (success)
				System.out.println(WTMessage.getLocalizedMessage(RESOURCE,"26",new String[] { fileName }));
			else
				System.out.println(WTMessage.getLocalizedMessage(RESOURCE,"27",new String[] { fileName }));
		}
	}


	static String processRead() throws WTException {
		return SeriesHelper.service.getFileBasedSeriesXML();
	}



}
