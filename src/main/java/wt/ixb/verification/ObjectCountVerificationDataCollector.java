package wt.ixb.verification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import wt.facade.ixb.verification.VerificationData;
import wt.facade.ixb.verification.VerificationDataCollectorIfc;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.identity.DisplayIdentity;
import wt.identity.IdentityFactory;
import wt.util.WTContext;
import wt.util.WTException;

/**
 * This class the common class defines simple data for all child classes and the utility methods.
 *
 */
public abstract class ObjectCountVerificationDataCollector implements VerificationDataCollectorIfc {
	

	/**
	 * The constant that identifies summary data
	 */
	public final static String CATEGORY_SUMMARYDATA = "SummaryData";
	/**
	 * The constant that identifies type based Data
	 */
	public final static String CATEGORY_TYPEBASEDDATA = "TypeBasedData";
	/**
	 * The constant that identifies ObjectBasedData
	 */
	public final static String CATEGORY_OBJBASEDDATA = "ObjectBasedData";

	/**
	 * Simple summarized data. Number of objects processed 
	 */
	protected long objectsProcessedCount = 0;
	/**
	 * Simple summarized data. Number of Business objects
	 */
	protected long businessObjectsCount = 0;
	/**
	 * Simple summarized data. Number of Content items
	 */
	protected long contentCount = 0;
	/**
	 * Simple data. Business object counts organized by Business object type.
	 */
	protected Map<String, Long> objectsByType = new HashMap<String, Long>();

	/**
	 *  {@inheritDoc}
	 */
	public void accumulateVerificationData(Map<String, List<VerificationData>> dataMap) 
	throws WTException {

		// Each call appends another set of summary entries, so calling it twice on the same map
		// yields duplicates.
		List<VerificationData> summaryData = getVerificationDataList(dataMap, CATEGORY_SUMMARYDATA);
		
		VerificationData data = new VerificationData("ObjectsProcessed", String.valueOf(objectsProcessedCount));
		summaryData.add(data);

		data = new VerificationData("BusinessObjects", String.valueOf(businessObjectsCount));
		summaryData.add(data);

		data = new VerificationData("Contents", String.valueOf(contentCount));
		summaryData.add(data);

		// Per-type counts are nested as a list under one entry in the TypeBasedData category, not
		// in the summary category.
		List objByType = getVerificationDataForType(objectsByType);		
		data = new VerificationData("BusinessObjectsByType", objByType);
		List<VerificationData> objData = getVerificationDataList(dataMap, CATEGORY_TYPEBASEDDATA);
		objData.add(data);
	}

	/**
	 * Utility method to get the <code>List&lt;VerificationData&gt;</code> corresponding to the present category.
	 * <code>null</code> value not possible. Create a <code>List</code> and add to the map if not found.
	 * @param dataMap Map containing category and the List of data.
	 * @param category One of the defined category constants
	 * @return List containing data for the category specified.
	 */
	protected List<VerificationData> getVerificationDataList(Map<String, List<VerificationData>> dataMap, String category) {
		List<VerificationData> data = dataMap.get(category);
		if (data == null) {
			data = new ArrayList<VerificationData>();
			dataMap.put(category, data);
		}
		return data;
	}

	/**
	 * Utility method to construct <code>List&lt;VerificationData&gt;</code> for the <code>WTKeyedMap</code>.
	 * Map keys will be used as the key for the <code>VerificationData</code> object and the Map values 
	 * will be used as VerificationData value after converting to a String by using the "<code>toString</code> method".
	 * @param mp <code>WTKeyedMap</code> containing the data
	 * @return List of <code>VerificationData</code> objects.
	 * @throws WTException
	 */
	protected List<VerificationData> getVerificationDataForObject(WTKeyedMap mp)
	throws WTException {
		WTSet objects = mp.wtKeySet();
		Locale loc = WTContext.getContext().getLocale();
		// Pairing relies on the identities array following the same order as mp.values(). If the
		// map has fewer values than names, it.next() throws NoSuchElementException.
		DisplayIdentity[] objectNames = IdentityFactory.getDisplayIdentities(objects);

		List<VerificationData> objDataList = new ArrayList<VerificationData>();
		Iterator it = mp.values().iterator();
		for (DisplayIdentity name : objectNames) {
			String name_str = name.getLocalizedMessage(loc);
			VerificationData vdata = new VerificationData(name_str, it.next().toString());
			// Marked raw so the XML processor writes the localized name as CDATA content instead
			// of using it as a tag name.
			vdata.setIsRawData(true);
			objDataList.add(vdata);			
		}
		return objDataList;
	}	
	/**
	 * Utility method to construct <code>List&lt;VerificationData&gt;</code> for the <code>Map</code>.
	 * Map keys will be used as the key for the <code>VerificationData</code> object and the Map values 
	 * will be used as VerificationData value after converting to a String.
	 * @param typeMap <code>Map</code> containing the data
	 * @return List of <code>VerificationData</code> objects.
	 * @throws WTException
	 */
	protected List<VerificationData> getVerificationDataForType(Map<String, Long> typeMap) 
	throws WTException{
		List<VerificationData> typeDataList = new ArrayList<VerificationData>();
		// Entry order follows HashMap iteration and is unspecified.
		for (Map.Entry<String, Long> entry : typeMap.entrySet()) {
			VerificationData vdata = new VerificationData(entry.getKey(), String.valueOf(entry.getValue()));
			vdata.setIsRawData(true);
			typeDataList.add(vdata);
		}
		return typeDataList;
	}

	/**
	 * Utility method which accumulatively builds the map. Appropriate for counting summary data
	 * during collection phase.
	 * @param toMap the target map
	 * @param fromMap the source map 
	 */
	protected void addValues(Map toMap, Map fromMap) {
		// Counts are summed per key, e.g. to {A=2} plus from {A=3, B=1} gives {A=5, B=1}. An
		// existing non-Long value is overwritten rather than added to.
		for (Map.Entry<String, Long> item : (Set<Map.Entry<String, Long>>)fromMap.entrySet()) {
			Object value = toMap.get(item.getKey());
			if (value instanceof Long) {
				toMap.put(item.getKey(), (Long)value + (Long)item.getValue());
			} else {
				toMap.put(item.getKey(), item.getValue());
			}
		}
	}
}
