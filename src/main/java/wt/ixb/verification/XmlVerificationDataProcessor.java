/*
 * Writes a verification report's map of categories to data lists as an XML file in the IXB log
 * directory, and reads such XML back into the same map shape. writeReportData adds one element per
 * category under a VerificationData root and passes each entry to addVerificationData, which
 * recurses into list values; readReportData goes through readXmlData, which rebuilds each entry
 * with createVerificationData. Both directions must agree on the tags: raw entries become RawVData
 * with RKey and RValue children, String entries become simple value elements, and List entries
 * become nested elements. The output directory is resolved once, in the static block, and shared
 * by every instance.
 */
package wt.ixb.verification;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import wt.facade.ixb.IxbElement;
import wt.facade.ixb.verification.VerificationData;
import wt.facade.ixb.verification.VerificationDataProcessor;
import wt.facade.ixb.verification.VerificationReport;
import wt.ixb.impl.doc.IxbDomElement;
import wt.ixb.publicforapps.IxbHelper;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * Default implementation for VerificationDataProcessor.<br>
 * The verification data is written as XML to a file in the IXB log directory,
 * named by a random UUID followed by the given suffix. The facility is provided
 * to read the input stream and populate this object. 
 */
public class XmlVerificationDataProcessor extends VerificationDataProcessor {

	/**
	 * Set by the static initializer and used as the parent directory of every report file.
	 */
	private static String verificationDataDirectory = null;
	public static String ROOT = "VerificationData";
	private static String RAW_VERIDATA_TAG = "RawVData";
	private static String RAW_VERIDATA_KEY_TAG = "RKey";
	private static String RAW_VERIDATA_VALUE_TAG = "RValue";
	
	static {
		try {
			WTProperties properties = WTProperties.getLocalProperties();
			// Uses wt.ixb.logDirectory when it is set; otherwise joins wt.logs.dir, dir.sep and
			// "IXBExpImp".
			verificationDataDirectory =  properties.getProperty("wt.ixb.logDirectory",
					properties.getProperty("wt.logs.dir") + properties.getProperty("dir.sep") + "IXBExpImp");		
			File verificationDataDir = new File(verificationDataDirectory);
			// Created ahead of time so that rootElement.store in writeReportData writes into a
			// directory that already exists; mkdirs also creates any missing parent directories.
			if (!verificationDataDir.exists()) {
				verificationDataDir.mkdirs();
			}
		} catch (IOException ioex) {
			ioex.printStackTrace();
		}
	}

	public XmlVerificationDataProcessor(InputStream stream) throws WTException {
		super(stream);
	}

	public XmlVerificationDataProcessor(VerificationReport report) 
	throws WTException {
		super(report);
	}

	/**
	 * {@inheritDoc}
	 */
	public File writeReportData(String prefix) 
	throws WTException {
		try {
			// A missing report, a missing data map or an empty map returns null instead of writing
			// an empty XML file, so callers must handle a null result.
			if (this.getVerificationReport() == null ||
					this.getVerificationReport().getVerificationData() == null ||
					this.getVerificationReport().getVerificationData().isEmpty()) {
				return null;
			}

			IxbElement rootElement = IxbHelper.newIxbDocument().createRootElement(
					ROOT);
			for (Map.Entry entry : this.getVerificationReport().getVerificationData().entrySet()) {
				IxbElement catElement = rootElement.addElement((String)entry.getKey());
				List vList = (List)entry.getValue();
				for (Object oData : vList) {
					VerificationData data = (VerificationData)oData;
					addVerificationData(catElement, data);
				}
			}
			// The argument is appended after the UUID, so it works as a suffix: passing ".xml"
			// gives the directory, a separator, the random UUID and then ".xml".
			String fileName =
				verificationDataDirectory + File.separator + UUID.randomUUID().toString() + prefix;
			File rptFile = new File(fileName);
			rootElement.store(rptFile, null);

			return rptFile;
		} catch (Exception ex) {
			throw new WTException(ex);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected VerificationReport readReportData(InputStream in) 
	throws WTException {
		VerificationReport verificationReport = null;
		// A null stream produces a null report, not an empty one.
		if (in != null) {
			verificationReport = new VerificationReport();
			Map<String, List<VerificationData>> verificationData = readXmlData(in);
			verificationReport.addReportData(verificationData);
		}
		return verificationReport;
	}

	/**
	 * Returns the map of data extracted from the <code>InputStream</code>.
	 * @param in the XML input
	 * @return the verification data organized by category
	 * @throws WTException
	 */
	private static Map<String, List<VerificationData>> readXmlData(InputStream in)
	throws WTException {
		IxbElement rootElement = IxbHelper.newIxbDocument(in, false).getRootElement();
		Map<String, List<VerificationData>> reportData = new HashMap<String, List<VerificationData>>();
		for (Enumeration enu = rootElement.getElements(); enu.hasMoreElements();) {
			IxbElement category = (IxbElement)enu.nextElement();
			List<VerificationData> vList = new ArrayList<VerificationData>();
			for (Enumeration vData = category.getElements(); vData.hasMoreElements();) {
				VerificationData verData =  createVerificationData((IxbElement)vData.nextElement());
				vList.add(verData);
			}
			// The category element's tag becomes the map key; if a category tag repeats, the later
			// list replaces the earlier one.
			reportData.put(category.getTag(), vList);
		}
		return reportData;
	}

	/**
	 * Add a <code>VerificationData</code> to the parent <code>IxbElement</code>.
	 * @param parentElement the element to add to
	 * @param data the data to add
	 * @throws WTException
	 */
	private static void addVerificationData(IxbElement parentElement, VerificationData data)
	throws WTException {
		Object dataVal = data.getValue();
		IxbElement newElement = null;
		// Raw data is checked before the value's type, so a raw entry's value must be a String.
		// The key goes into a CDATA section, which keeps any characters in display names intact.
		if (data.isRawData()) {
			newElement = parentElement.addElement(RAW_VERIDATA_TAG);
			newElement.addCDataSectionValue(RAW_VERIDATA_KEY_TAG, data.getKey());
			newElement.addValue(RAW_VERIDATA_VALUE_TAG, (String)data.getValue());
		} else if (dataVal instanceof String) {
			parentElement.addValue(data.getKey(), (String)data.getValue());
			return;
		} else if (dataVal instanceof List) {
			newElement = parentElement.addElement(data.getKey());
			for (VerificationData vData : (List<VerificationData>)dataVal) {
				addVerificationData(newElement, vData);
			}
		}
	}
	/**
	 * Create a <code>VerificationData</code> from the <code>IxbElement</code> provided.
	 * @param element the element to read
	 * @return A VerificationData constructed using the element information.
	 * @throws WTException
	 */
	private static VerificationData createVerificationData(IxbElement element)
	throws WTException {
		String key = element.getTag();
		VerificationData data =  null;
		if (RAW_VERIDATA_TAG.equals(key)){
			key = element.getValue(RAW_VERIDATA_KEY_TAG);
			String value = element.getValue(RAW_VERIDATA_VALUE_TAG);
			data = new VerificationData(key, value);
			data.setIsRawData(true);
		} else {
			Enumeration subElements = element.getElements();
			// An element with no children is read back as a string value, so a list that was
			// written empty returns as a string and not as an empty list.
			if (subElements.hasMoreElements()) {
				List<VerificationData> dataList = new ArrayList<VerificationData>();
				while (subElements.hasMoreElements()) {
					VerificationData vData = createVerificationData((IxbDomElement)subElements.nextElement());
					dataList.add(vData);
				}
				data = new VerificationData(key, dataList);
			} else {
				data = new VerificationData(key, element.getValue());
			}
		}
		return data;
	} 
}
