package wt.load;

import java.util.Hashtable;

import wt.services.ServiceFactory;
import wt.util.WTException;

public class LoadFromFile {

	private static final String XML_SUFFIX = ".xml";
	private static final String DEFAULT_DELIMITER = ",";

	private static final LoadService service = ServiceFactory.getService(LoadService.class);

	public static void doFileLoad(String dataFileName, String mapFileName, String className, String userName, Hashtable options) throws WTException {
		Hashtable inputs = options == null ? new Hashtable() : options;
		if (isXml(dataFileName))
			service.load(dataFileName, mapFileName, className, userName, inputs, null);
		else
			service.load(dataFileName, mapFileName, className, DEFAULT_DELIMITER, className, userName, inputs);
	}

	public static void doFileImport(String dataFileName, String mapFileName, String preLoadCommand, String delimiter, String className, String userName, Hashtable options) throws WTException {
		Hashtable inputs = options == null ? new Hashtable() : options;
		String separator = delimiter == null ? DEFAULT_DELIMITER : delimiter;
		if (isXml(dataFileName)) {
			service.importData(dataFileName, mapFileName, className, userName, inputs, null);
			return;
		}
		if (preLoadCommand != null)
			service.load(dataFileName, mapFileName, preLoadCommand, separator, preLoadCommand, userName, inputs);
		service.importData(dataFileName, mapFileName, className, separator, className, userName, inputs);
	}

	private static boolean isXml(String dataFileName) {
		return dataFileName != null && dataFileName.toLowerCase().endsWith(XML_SUFFIX);
	}
}
