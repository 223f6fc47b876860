package wt.fv.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import wt.log4j.LogR;
import wt.services.LightweightServiceHelper;
import wt.util.WTException;

public class WMP_XML2ObjConverter {

	private static final String SERVER_CLASSNAME = WMP_ServerOperations.class.getName();

	private static final Logger logger = LogR.getLogger("wt.fv.tools");

	private static WMP_Argument cmdLineArgs = WMP_Argument.getInstance();

	private BufferedReader console;

	public WMP_Stats runXMLReader(String inputFile) throws WTException {
		Element report;
		try {
			report = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(inputFile))
					.getDocumentElement();
		}
		catch (ParserConfigurationException | SAXException | IOException e) {
			throw new WTException(e);
		}
		WMP_Stats stats = new WMP_Stats();
		for (Element masterElem : children(report, "masterObject")) {
			WMP_Mastered mastered = new WMP_Mastered();
			mastered.setIdentifier(text(masterElem, "masterId"));
			mastered.setDisplayIdentity(text(masterElem, "masterDisplayIdentity"));
			for (Element holderElem : children(masterElem, "contentHolder")) {
				WMP_ContentHolder ch = readContentHolder(holderElem);
				for (Element itemElem : children(holderElem, "primaryContentItem")) {
					if ("Y".equalsIgnoreCase(text(itemElem, "deleteThisItem")))
						ch.addContentItem(deleteContentItem(ch, itemElem));
				}
				if (!ch.getContentItemList().isEmpty())
					mastered.addContentHolder(ch);
			}
			if (!mastered.getContentHolderList().isEmpty()) {
				String id = mastered.getIdentifier();
				stats.putMasteredObj(Long.valueOf(id.substring(id.lastIndexOf(':') + 1)), mastered);
			}
		}
		return stats;
	}

	private WMP_ContentHolder readContentHolder(Element holderElem) {
		WMP_ContentHolder ch = new WMP_ContentHolder();
		ch.setChClassNameA2A2(text(holderElem, "type"));
		ch.setChIdentifier(text(holderElem, "id"));
		ch.setContainerName(text(holderElem, "context"));
		ch.setFolderLoc(text(holderElem, "folderLocation"));
		ch.setVersion(text(holderElem, "version"));
		ch.setIteration(text(holderElem, "iteration"));
		return ch;
	}

	private WMP_ContentItem deleteContentItem(WMP_ContentHolder ch, Element itemElem) throws WTException {
		WMP_ContentItem ci = new WMP_ContentItem();
		Element attributes = children(itemElem, "attributes").get(0);
		ci.setFileName(text(itemElem, "fileName"));
		ci.setDisplayName(text(itemElem, "displayName"));
		ci.setCiIdentifier(text(attributes, "id"));
		ci.setStreamedObjRefStr(text(attributes, "streamId"));
		ci.setUrlLocation(text(attributes, "urlLocation"));
		ci.setExternalLocation(text(attributes, "externalStorageLocation"));
		ci.setAppData(ci.getFileName() != null);
		ci.setUrlData(ci.getUrlLocation() != null);
		ci.setDescription(text(attributes, "description"));
		ci.setModifyTime(text(attributes, "modifyTime"));
		ci.setModifiedBy(text(attributes, "modifiedBy"));
		String size = text(attributes, "diskSize");
		if (size != null) {
			try {
				ci.setDiskSize(new DecimalFormat().parse(size.replace(" KB", "")).floatValue());
			}
			catch (ParseException e) {
				logger.warn("Unreadable disk size \"" + size + "\" of " + ci.getCiIdentifier());
			}
		}

		String name = ci.isAppData() ? ci.getFileName() : ci.getDisplayName();
		if (cmdLineArgs.isConfirmBeforeDelete()) {
			ci.setDeleteConfirmed(confirm("Delete the primary content \"" + name + "\" (" + ci.getCiIdentifier() + ") of "
					+ ch.getChIdentifier() + "? [Y/N]: "));
			if (!ci.isDeleteConfirmed())
				return ci;
		}
		try {
			if (ci.isAppData())
				ci.setSavedAsFileName(saveContent(ci));
			LightweightServiceHelper.invoke("_server_deleteContentItem", SERVER_CLASSNAME,
					new Class[] { String.class, String.class }, new Object[] { ch.getChIdentifier(), ci.getCiIdentifier() });
			ci.setDeleted(true);
		}
		catch (WTException e) {
			logger.error("Deleting " + ci.getCiIdentifier() + ": " + e.getLocalizedMessage());
			logger.debug("", e);
			ci.setErrorMsg(e.getLocalizedMessage());
		}
		return ci;
	}

	private String saveContent(WMP_ContentItem ci) throws WTException {
		byte[] content = (byte[]) LightweightServiceHelper.invoke("_server_getContent", SERVER_CLASSNAME,
				new Class[] { String.class }, new Object[] { ci.getCiIdentifier() });
		String id = ci.getCiIdentifier();
		File saved = new File(cmdLineArgs.getOutputStorageDirectory(),
				id.substring(id.lastIndexOf(':') + 1) + "_" + new File(ci.getFileName()).getName());
		try (OutputStream out = new FileOutputStream(saved)) {
			out.write(content);
		}
		catch (IOException e) {
			throw new WTException(e);
		}
		return saved.getAbsolutePath();
	}

	private boolean confirm(String question) throws WTException {
		System.out.print(question);
		System.out.flush();
		try {
			if (console == null)
				console = new BufferedReader(new InputStreamReader(System.in));
			String answer = console.readLine();
			return answer != null && answer.trim().equalsIgnoreCase("Y");
		}
		catch (IOException e) {
			throw new WTException(e);
		}
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> found = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(name))
				found.add((Element) n);
		}
		return found;
	}

	private static String text(Element parent, String name) {
		List<Element> found = children(parent, name);
		return found.isEmpty() ? null : found.get(0).getTextContent();
	}
}
