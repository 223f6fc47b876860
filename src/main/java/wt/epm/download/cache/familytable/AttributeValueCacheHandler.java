/*
 * Supplies the values of attribute-type family-table cells for each member document. init first
 * reads each requested column from the document's in-memory attribute container and takes the
 * first value of that column's attribute definition. Columns of documents that have no container
 * are gathered and then resolved in bulk from the database: their definitions are looked up and
 * grouped by the class of definition reference, and each contextual-value class with a property of
 * that type is queried. Every value found is stored through addValue, wrapped in the inner Value
 * class together with its unit info.
 */
package wt.epm.download.cache.familytable;

import java.beans.PropertyDescriptor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import wt.epm.attributes.EPMParameterUnitInfo;
import wt.epm.download.cache.document.AttributeCacheHandler;
import wt.epm.download.cache.document.DocumentCacheHandler;
import wt.epm.ndi.EPMNDFTValue;
import wt.epm.ndi.EPMNDParameterUnitInfo;
import wt.epm.ndi.impl.NDIAttributeHelper;
import wt.epm.query.Query;
import wt.epm.util.MapMap;
import wt.epm.util.SetMap;
import wt.epm.util.log.EPMLogger;
import wt.fc.QueryKey;
import wt.iba.definition.AbstractAttributeDefinition;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.litedefinition.FloatDefView;
import wt.iba.definition.service.IBADefinitionCache;
import wt.iba.value.AbstractContextualValue;
import wt.iba.value.DefaultAttributeContainer;
import wt.iba.value.FloatValue;
import wt.iba.value.IBAHolder;
import wt.iba.value.litevalue.AbstractValueView;
import wt.iba.value.service.IBAValueObjectsFactory;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospector;
import wt.util.WTException;

/**
 * Downloads Generic Attributes using standard WT.
 */
public class AttributeValueCacheHandler extends CellValueCacheHandler {
    private static final EPMLogger logger = EPMLogger.getLogger(AttributeValueCacheHandler.class);

	private static final IBADefinitionCache IBA_CACHE = IBADefinitionCache.getIBADefinitionCache();

    @Override
    protected void init() throws WTException {
        startProfiler();
        AttributeCacheHandler cacheHandler = getCacheHandler(AttributeCacheHandler.class);
        DocumentCacheHandler dch = getCacheHandler(DocumentCacheHandler.class);
        //1. Get attribute values from the attribute container of the document.
        SetMap unsucessfulAttributes = new SetMap();
        for (QueryKey docId : getValueContainers()) {
            // Only the column names, the keys of this map, are used here; the cell values
            // themselves are not read.
            Map<String,?> map = getCellValues(docId);
        	for (String columnName : map.keySet()) {
        		IBAHolder product = dch.getDocument(docId, false);
                DefaultAttributeContainer container = (product != null ?(DefaultAttributeContainer)product.getAttributeContainer() : null); 
        		//Without a container the value is queried from the DB below.
        		if (container == null) {
        		    // Every column of a document without a container is deferred, so that document
        		    // is handled entirely by step 2.
        		    unsucessfulAttributes.put(docId, columnName);
                    continue;
        		}
            	AttributeDefDefaultView ad = cacheHandler.getIBADefinition(docId, columnName, true);
            	if (ad == null) {
            		throw new WTException("DOWNLOAD ERROR: Can not find attribute definition: docId=\"" + docId + ", columnName=\"" + columnName + "\"");
            	}
            	AbstractValueView[] avvs = container.getAttributeValues(ad);
            	// Only the first value is used; if the definition has no values, no value is added
            	// for that column.
            	if (avvs != null && avvs.length > 0) {
            		EPMParameterUnitInfo unitInfo = null;
            		// Unit info is looked up only for float definitions; other types pass null
            		// into convertToNDParameterUnitInfo.
            		if (ad instanceof FloatDefView) {
            			//get unit info from f.t. mapping
            			unitInfo = cacheHandler.getParameterUnitInfo(docId, ad.getName());
            		}
            		addValue(docId, columnName, new Value(avvs[0], NDIAttributeHelper.convertToNDParameterUnitInfo(unitInfo)));
            	}
            }
        }
        //2. Query DB for the rest attributes:
        if (unsucessfulAttributes.size() > 0) {
            // Mapping and unit info are loaded in bulk for all deferred documents before the
            // per-column lookups below use them.
            cacheHandler.initMappingInfo(unsucessfulAttributes.keySet(), unsucessfulAttributes.valueSet());
            cacheHandler.initParameterUnitInfo(unsucessfulAttributes.keySet());

            final MapMap<QueryKey, Long, String> columnNames = new MapMap<QueryKey, Long, String>();  
            final SetMap<Class, Long> classToDefIds = new SetMap<Class, Long>();
            
			for(QueryKey docId : (Set<QueryKey>)unsucessfulAttributes.keySet()){
                Set<String> columnsSet = (Set<String>)unsucessfulAttributes.get(docId);

				for (String columnName : columnsSet) {
		            // Lookup order is the document's mapping, then the cached definition by name,
		            // then loading that name and trying again; if all three fail, an exception is
		            // thrown.
		            AttributeDefDefaultView ad = cacheHandler.getIBADefinition(docId, columnName, false);
					if (ad == null) {
						//Get IBAdefinition for attribute name for a doc without db mapping, as caption
		                ad = cacheHandler.getIBADefinitionByName(columnName, false);
						if (ad == null) {
							Set attrNames = new HashSet();
							attrNames.add(columnName);
							cacheHandler.initIBADefinitionInfoByAttrNames(attrNames);
	                        ad = cacheHandler.getIBADefinitionByName(columnName, false);
	                    }
	                }
	                if (ad == null) {
	                    throw new WTException("DOWNLOAD ERROR: Can not find attribute definition: docId=\"" + docId + ", columnName=\"" + columnName + "\"");
	                }
	                long definitionId = ad.getObjectID().getId();    			
	                AbstractAttributeDefinition attrDef = (AbstractAttributeDefinition)IBA_CACHE.getAttributeDefinition(Long.valueOf(definitionId));
	                // Indexed by document and definition id, so that query rows, which carry only
	                // those two, can be mapped back to a column name.
	                columnNames.put(docId, definitionId, columnName); 
	                // Groups definition ids by the class of their definition reference, so that
	                // each contextual-value class is queried only for definitions its reference
	                // property can hold.
	                classToDefIds.put(attrDef.getAttributeDefinitionReference().getClass(), definitionId);
                }
            }
			
			Map attrContextToColName = new HashMap();//value -> definition id
			
			// Query every contextual value class whose definition reference property matches the collected definitions
			for (ClassInfo classInfo : WTIntrospector.getClassInfo(AbstractContextualValue.class).getDescendentInfos()) { 
				for (PropertyDescriptor pd : classInfo.getPropertyDescriptors()) {
					// The property's type must equal the reference class exactly, because it is
					// used as a map key; properties of any other type find no ids and are skipped.
					Set defIds = classToDefIds.get(pd.getPropertyType());
					if (defIds != null && defIds.size() > 0) {
						// The descriptor's QueryName value names the reference property in the
						// query; the query selects the value and that reference's id as r.
						String context = (String) pd.getValue("QueryName");
						StringBuffer sb = new StringBuffer();
						sb.append("select v, v.").append(context).append(" r ");
						sb.append("  from ").append(classInfo.getConcreteClass().getName()).append(" v ");
						sb.append(" where v.").append(context).append(" in (:defs)");
						sb.append("   and v.theIBAHolderReference in (:holders)");
						logger.trace(sb);
						Query query = new Query(sb.toString());
						query.setParam("defs", defIds);
						query.setParam("holders", unsucessfulAttributes.keySet());
						// Each result maps a value object to its definition id, and results from
						// every queried class are merged into one map.
						attrContextToColName.putAll(query.execute(AbstractContextualValue.class, Number.class, "v", "r"));
					}
	            }
            }
			
			for(Iterator i=attrContextToColName.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry)i.next();
                AbstractContextualValue acv = (AbstractContextualValue)entry.getKey();
                Number ad = (Number)entry.getValue();
                QueryKey docId = (QueryKey)acv.getIBAHolderReference().getKey();
                Object value = acv.getValueObject();
                // The defs and holders filters are applied separately, so a value for definition X
                // on document A comes back even if X was requested only for document B; the null
                // column name here discards such rows.
                String columnName = (String) columnNames.get(docId, Long.valueOf(ad.longValue()));
                
                if (columnName != null) {
					EPMParameterUnitInfo unitInfo = null;
            		if (acv instanceof FloatValue) {
            			//get unit info from f.t. mapping
            			unitInfo = cacheHandler.getParameterUnitInfo(docId, cacheHandler.getIBADefinition(docId, columnName, true).getName());
            		}
                    
                	addValue(docId, columnName, new Value(acv, NDIAttributeHelper.convertToNDParameterUnitInfo(unitInfo)));
                }
            }
    	}
        
        stopProfiler();
    }
	
	/**
	 * Adapts a stored attribute value view and its unit info to EPMNDFTValue, with every accessor
	 * except getValueUnitInfo delegating to NDIAttributeHelper.
	 */
	class Value implements EPMNDFTValue {
		private AbstractValueView value;
		private EPMNDParameterUnitInfo valueUnitInfo;

		Value(AbstractContextualValue value, EPMNDParameterUnitInfo valueUnitInfo) throws WTException {
			// A persisted contextual value is first turned into a value view, so both constructors
			// leave the same kind of object in value.
			this.value = IBAValueObjectsFactory.newAbstractValueView(value);
			this.valueUnitInfo = valueUnitInfo;
		}

		Value(AbstractValueView value, EPMNDParameterUnitInfo valueUnitInfo) {
			this.value = value;
			this.valueUnitInfo = valueUnitInfo;
		}
		
	    /**
	     * Gets the type for this value.
	     *
	     * @see wt.epm.ndi.EPMNDFTValue
	     */
	    @Override
	    public int getType() throws WTException {
	    	return NDIAttributeHelper.getAttributeType(value.getClass());
	    }

	    /**
	     * Gets the value.
	     */
	    @Override
	    public Object getValue() throws WTException {
	    	return NDIAttributeHelper.getValue(value);
	    }

	    /**
	     * Precision for double/float.
	     */
	    @Override
	    public double getDoubleEpsilon() throws WTException {
            return NDIAttributeHelper.getPrecision(value);
	    }
        
	    /**
	     * Gets the unit for this value.
	     */
	    @Override
	    public String getValueUnit() throws WTException {
	        return NDIAttributeHelper.getValueUnit(value);
	    }
	    

        @Override
        public String getDescription() throws WTException {
            return NDIAttributeHelper.getDescription(value);
        }

	    @Override
	    public EPMNDParameterUnitInfo getValueUnitInfo() throws WTException {
			// Returns the unit info given at construction; for non-float values it comes from a
			// null EPMParameterUnitInfo.
			return valueUnitInfo;
		}
	}
}
