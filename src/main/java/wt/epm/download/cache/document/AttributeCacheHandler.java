package wt.epm.download.cache.document;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import wt.epm.attributes.EPMParameterMap;
import wt.epm.attributes.EPMParameterUnitInfo;
import wt.epm.download.cache.CacheHandler;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.MapMap;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.iba.definition.AttributeDefinition;
import wt.iba.definition.litedefinition.AttributeDefDefaultView;
import wt.iba.definition.service.IBADefViewManager;
import wt.iba.definition.service.IBADefinitionCache;
import wt.util.WTException;

/**
 * Caches, per downloaded document, the IBA definitions its parameter maps (EPMParameterMap) give
 * to its parameter or column names, and its parameter unit infos (EPMParameterUnitInfo) by
 * definition name. Definitions looked up by name are cached too.
 */
public class AttributeCacheHandler extends CacheHandler {
    // <document, <parameter name, definition>>
    private final MapMap<QueryKey, String, AttributeDefDefaultView> mappings = new MapMap<QueryKey, String, AttributeDefDefaultView>();
    // <document, <definition name, unit info>>
    private final MapMap<QueryKey, String, EPMParameterUnitInfo> unitInfos = new MapMap<QueryKey, String, EPMParameterUnitInfo>();
    private final Map<String, AttributeDefDefaultView> byName = new HashMap<String, AttributeDefDefaultView>();
    private final Set<QueryKey> mapped = new HashSet<QueryKey>();
    private final Set<QueryKey> unitsRead = new HashSet<QueryKey>();

    @Override
    protected void init() throws WTException {
    }

    /**
     * The definition mapped to the column of the document; with load, the document's mappings are
     * read first if they were not, and a column without a mapping is looked up by name.
     */
    public AttributeDefDefaultView getIBADefinition(QueryKey docId, String columnName, boolean load) throws WTException {
        if (load && !mapped.contains(docId)) {
            initMappingInfo(java.util.Collections.singleton(docId), null);
        }
        AttributeDefDefaultView definition = mappings.get(docId, columnName);
        if (definition == null && load) {
            definition = getIBADefinitionByName(columnName, true);
        }
        return definition;
    }

    public AttributeDefDefaultView getIBADefinitionByName(String name, boolean load) throws WTException {
        if (load && !byName.containsKey(name)) {
            initIBADefinitionInfoByAttrNames(java.util.Collections.singleton(name));
        }
        return byName.get(name);
    }

    public void initIBADefinitionInfoByAttrNames(Set names) throws WTException {
        for (Object name : names) {
            AttributeDefinition definition = IBADefinitionCache.getIBADefinitionCache().getAttributeDefinition((String) name);
            byName.put((String) name, definition == null ? null : IBADefViewManager.getAttDefView(definition));
        }
    }

    /**
     * Reads the parameter maps of the documents not read yet (all their names; the names given
     * only bound what the callers ask for).
     */
    public void initMappingInfo(Collection docIds, Collection columnNames) throws WTException {
        Set<QueryKey> toRead = new HashSet<QueryKey>(docIds);
        toRead.removeAll(mapped);
        if (toRead.isEmpty()) {
            return;
        }
        mapped.addAll(toRead);
        QueryResult qr = EPMQueryHelper.lookupParamMaps(toRead);
        while (qr.hasMoreElements()) {
            EPMParameterMap map = (EPMParameterMap) qr.nextElement();
            mappings.put(map.getIBAHolderReference().getKey(), map.getParameterName(),
                IBADefViewManager.getAttDefView(Long.valueOf(map.getDefinitionReference().getObjectId().getId())));
        }
    }

    public void initParameterUnitInfo(Collection docIds) throws WTException {
        Set<QueryKey> toRead = new HashSet<QueryKey>(docIds);
        toRead.removeAll(unitsRead);
        if (toRead.isEmpty()) {
            return;
        }
        unitsRead.addAll(toRead);
        QueryResult qr = EPMQueryHelper.lookupEPMUnitInfos(toRead);
        while (qr.hasMoreElements()) {
            EPMParameterUnitInfo info = (EPMParameterUnitInfo) qr.nextElement();
            AttributeDefDefaultView definition = IBADefViewManager.getAttDefView(Long.valueOf(info.getDefinitionReference().getObjectId().getId()));
            unitInfos.put(info.getIBAHolderReference().getKey(), definition.getName(), info);
        }
    }

    /** The unit info of the document for the definition name; the document's are read first if they were not. */
    public EPMParameterUnitInfo getParameterUnitInfo(QueryKey docId, String definitionName) throws WTException {
        initParameterUnitInfo(java.util.Collections.singleton(docId));
        return unitInfos.get(docId, definitionName);
    }
}
