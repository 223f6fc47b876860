package wt.ixb.tuner;

import java.io.File;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import wt.doc.WTDocument;
import wt.facade.ixb.IxbDocument;
import wt.facade.ixb.IxbElement;
import wt.folder.Folder;
import wt.ixb.actor.ActorFactory;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.IxbHelper;
import wt.ixb.publicforhandlers.ClassExporter;
import wt.ixb.publicforhandlers.ClassExporterImporter;
import wt.ixb.publicforhandlers.ExpImpForVersionedObject;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.part.WTPart;
import wt.util.WTException;
import wt.vc.wip.WorkInProgressHelper;

/**
 * Provide a number of static final fields to carry export action names - some of them are mapped names like
 * Export_Checkout.
 *
 * Additionally carry the default export policy Template object. Also provide two main methods,
 * performPreExportAction() and performPostExportAction().
 *
 */

public class ExportActionHelper {

	public static final String CHECK_OUT_CMD = "Checkout";
	public static final String LOCK_CMD = "Lock";
	public static final String NO_ACTION_CMD = "Export_NoAction";
	public static final String SYSTEM_ACTION_CMD = "Export_SystemAction";
	public static final String EXPORT_CHECKOUT_CMD = "Export_Checkout";

	public static String DEFAULT_EXPORT_WS_NAME = "Export_WS";
	/**
	 * Stays null if the policy file is absent, and the default-policy lookup then yields no
	 * action.
	 */
	private static Templates defaultTemplate = null; // store default export policy

	static {
		String dpath;
		StreamSource ss;
		TransformerFactory transfoFactory;
		try {
			// The default policy path comes from setup, falling back to
			// export_settings/defaultExportPolicy.xsl.
			dpath = IxbHndHelper.getSetupFileName("export_settings.exportPolicyFilePath", "export_settings" + File.separator + "defaultExportPolicy.xsl");
			File defPolFile = new File(dpath);

			if (defPolFile.exists()) {
				ss = new StreamSource(dpath);
				// A system id lets relative includes and imports inside the stylesheet resolve
				// against the file's location.
				ss.setSystemId(dpath);
				transfoFactory = TransformerFactory.newInstance();
				defaultTemplate = transfoFactory.newTemplates(ss);

			}
		} catch (Throwable t) {
			t.printStackTrace(System.out);
			// A broken policy file makes class loading fail, so the helper cannot be used at all.
			throw new ExceptionInInitializerError(t);
		}
	}

	/**
	 * Runs the XSLT policy over the settings XML and reads the action name from the single action
	 * element in the output.
	 */
	private static String getExportActionFromSettings(IxbDocument settingXML, Templates template) throws WTException {
		if (template == null) {
			return null;
		}

		String actionName = null;
		Document domSettingXML = settingXML.getDom();

		try {
			Transformer transformer = template.newTransformer();
			DOMResult domResult = new DOMResult();

			transformer.transform(new DOMSource(domSettingXML), domResult);
			Document outputDoc = (Document)domResult.getNode();

			Element docElem = outputDoc.getDocumentElement();
			if (docElem == null) {
				return null; // No action
			}

			// There should be only one action element in the children of document element
			NodeList list = docElem.getElementsByTagName("action");
			int size = list.getLength();

			// Exactly one action element is allowed; more than one throws, and none means no
			// action.
			if (size == 1) {
				Element actionElem = (Element)list.item(0);
				// The cast assumes the action element's first child is a text node; an empty
				// element returns null.
				Text actionText = (Text)actionElem.getFirstChild();
				if (actionText == null) {
					return null; // no action element
				}
				actionName = actionText.getData();
				PP("getDefaultImportAction(): action=" + actionName);
			} else if (size != 0) {
				throw new WTException("Duplicate export actioins applicable: " + size);
			} else {
				PP("getExportActionFromSettings(): no action is set.");
			}

		} catch (TransformerException te) {
			PP("getExportActionFromSettings(): Exception during XSLT - " + te.getMessageAndLocation());
			throw new WTException(te);
		}

		return actionName;
	}

	/**
	 * Given a PLM Object, applies the given export policy to the object and outputs the action
	 *
	 * @param object
	 * @param template
	 * @param oXML
	 * @return
	 * @throws WTException
	 */
	static String getExportActionForObject(Object object, Templates template, IxbDocument oXML) throws WTException {

		IxbDocument settingXML = null;
		if (oXML == null) {
			settingXML = IxbHelper.newIxbDocument();
			// Without supplied XML, a minimal document is built whose root names the class and
			// that carries only the object number.
			IxbElement e = settingXML.createElement((object.getClass().getName().equals("wt.doc.WTDocument"))?"WTDocument":(object.getClass().getName().equals("wt.part.WTPart"))?"WTPart":"NotImplementedYet");
			settingXML.addRootElement(e);

			if (object instanceof WTDocument) {
				WTDocument doc = (WTDocument)object;
				settingXML.addValue("number", doc.getNumber());
			} else if (object instanceof WTPart) {
				WTPart pt = (WTPart)object;
				settingXML.addValue("number", pt.getNumber());
			}
		} else {
			settingXML = oXML;
		}
		String act = getExportActionFromSettings(settingXML, template);
		return act;
	}

	/**
	 * If external tune is enabled, then return value from the external tuner, else return default action
	 *
	 * @param exporter
	 * @param object
	 * @param oXML
	 * @return
	 * @throws WTException
	 */
	private static String getExportAction(Exporter exporter, Object object, IxbDocument oXML) throws WTException {
		String actionName;

		// get action for the object from exporter
		boolean isEnableTuning = exporter.getContextData().isEnableTuning();
		if (isEnableTuning) {
			ExportActionTuner tuner = exporter.getExportActionTuner();
			if (tuner == null) {
				return null;
			}

			actionName = tuner.getExportActionForObject(object, oXML);

			PP("++++++ ActionName found from Exporter (User settings) is " + actionName);

			// if the external tuner does not provide action name, use the default one.
			if (actionName == null || ExportActionHelper.SYSTEM_ACTION_CMD.equals(actionName)) {
				actionName = getExportActionForObject(object, defaultTemplate, oXML);
			}
		} else {
			// With tuning disabled the result is always the no-action command.
			actionName = ExportActionHelper.NO_ACTION_CMD;
		}

		return actionName;
	}

	public static void applyAction(IxbDocument fileXML, String actionName, boolean justLastLevel) throws WTException {

		IxbElement rootElem = fileXML.getRootElement();
		PP("---- rootElem.getTag(): " + rootElem.getTag() + "; value: " + rootElem.getValue());
		IxbElement existingEle = rootElem.getElement("action");

		// An existing action is replaced only when justLastLevel is true; otherwise the first
		// action written stays.
		if (existingEle == null) {
			rootElem.addValue("action", actionName); // Add the default action
		} else if (justLastLevel) {
			rootElem.removeChildElement(existingEle);
			rootElem.addValue("action", actionName); // replace the existing action
		}

	}

	// Perform the pre-export action named by the exporter's tuner.
	public static void performPreExportAction(ClassExporterImporter handler, Exporter exporter, Object object)
			throws WTException {
		PP("------Entering ExportActionHelper/performPreExportAction(), handler: " + handler + "; exporter: " + exporter + "; object: " + object);

		// Assumes the exporter always has a tuner; a missing one causes a NullPointerException
		// here, unlike in getExportAction.
		String actionName = exporter.getExportActionTuner().getExportAction();

		if (actionName == null) {
			return;
		}

		if (actionName.equals(ExportActionHelper.NO_ACTION_CMD)) {
			return;
		} else if (actionName.equals(ExportActionHelper.SYSTEM_ACTION_CMD)) {
			return;
		}

		// create the actor using actionName and perform the pre-export action
		ActorFactory.createActor(actionName, null, true).performPreExportAction(handler, exporter, object);

	}

	public static void performPostExportAction(ClassExporterImporter handler, Exporter exporter, Object object, IxbDocument fileXML)
			throws WTException {
		PP("------Entering ExportActionHelper/performPostExportAction(), handler: " + handler + "; exporter: " + exporter + "; object: " + object + "; fileXML: " + (fileXML==null?"null":fileXML.getTag()));

		String actionName = ExportActionHelper.getExportAction(exporter, object, fileXML);

		PP("      Action found is " + actionName);
		if (actionName == null) {
			return;
		}

		if (actionName.equals(ExportActionHelper.NO_ACTION_CMD)) {
			return;
		}

		// create the actor using actionName and perform the post-export action
		ActorFactory.createActor(actionName, fileXML == null ? null : fileXML.getTag(), true)
				.performPostExportAction(handler, exporter, object, fileXML);

		return;
	}

	/*
	 * Returns the checkout folder. For versioned objects the class handler resolves it from the workspace named under
	 * CHECKOUT_WORKSPACE_NAME in the exporter's general context, or DEFAULT_EXPORT_WS_NAME if none is given; otherwise
	 * the default checkout folder is used.
	 */

	public static Folder getCheckoutFolder(Exporter exporter, Object object) throws WTException {
		Folder wsFolder = null;
		// The workspace name comes from the client's general context, and DEFAULT_EXPORT_WS_NAME
		// is used when none is given.
		String ackWS = (String)exporter.generalContext.get("CHECKOUT_WORKSPACE_NAME");
		if (ackWS == null) {
			ackWS = ExportActionHelper.DEFAULT_EXPORT_WS_NAME;
			PP("No workspace name supplied from client - using default name");
		}
		PP("Checkout Workspace name: " + ackWS);
		String className = object.getClass().getName();
		String dtd = exporter.getDTD();

		ClassExporter cexporter = exporter.ixbHandlersManager.getClassExporter(className, dtd, "default");
		PP("Call getCheckoutFolder of Class handler: " + cexporter.getClass().getName());
		if (cexporter instanceof ExpImpForVersionedObject) {
			wsFolder = ((ExpImpForVersionedObject)cexporter).getCheckoutFolder(ackWS, exporter.getSourceContainerRef());
		} else {
			wsFolder = WorkInProgressHelper.service.getCheckoutFolder();
		}
		PP("Checkout folder is : " + wsFolder.getName());
		return wsFolder;
	}

	static void PP(String txt) {
		LogHelper.devLog("++++ExportActionHelper: " + txt);
	}
}
