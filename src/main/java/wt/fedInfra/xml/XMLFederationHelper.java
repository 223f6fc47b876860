package wt.fedInfra.xml;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import wt.fedInfra.schema.federationAction.jaxb.FedActions;

public class XMLFederationHelper {

	public static final String JAR_MANIFEST_NAME = "federationManifest.txt";
	public static final String JAR_OF_ACTION_TRUE = "jarOfAction=true";
	public static final String ACTION_FILE_NAME = "actionFile";
	public static final String IMPORT_FILE_NAME = "importFile";
	public static final String DEFAULT_PRE_ACTION_FILE_NAME = "preAction.data";
	public static final String DEFAULT_POST_ACTION_FILE_NAME = "postAction.data";
	public static final String DEFAULT_IMPORT_FILE_NAME = "import.jar";

	static final JAXBContext CONTEXT;

	static {
		try {
			CONTEXT = JAXBContext.newInstance(FedActions.class);
		} catch (JAXBException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
}
