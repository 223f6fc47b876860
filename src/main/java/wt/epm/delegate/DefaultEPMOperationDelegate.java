package wt.epm.delegate;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import wt.epm.EPMObject;
import wt.epm.annotation.EPMStructureAnnotatable;
import wt.epm.annotation.EPMStructureAnnotationType;
import wt.epm.structure.EPMMemberLink;
import wt.epm.util.EPMSoftTypeServerUtilities;
import wt.epm.util.TypedEPMClass;
import wt.fc.Persistable;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;

public class DefaultEPMOperationDelegate implements EPMOperationDelegate {

    private static final int DEP_T_MEMBER = 2;
    private static final int DEP_T_NON_PLACED_MEMBER = 131072;

    public WTCollection getContentsContainingDependentCADName(WTCollection objects) throws WTException {
        return new WTHashSet();
    }

    public void checkDeleteInWorkspaceAllowed(WTCollection objects) throws WTException {
    }

    public void checkPartialFamilyTableCopyAllowed(WTCollection objects) throws WTException {
    }

    public void validateCADName(WTKeyedMap mastersToCADNames) throws WTException {
    }

    public void checkCopyInWorkspaceAllowed(WTCollection objects) throws WTException {
    }

    public void checkStructureAnnotationTypeAllowed(EPMStructureAnnotatable annotatable, EPMStructureAnnotationType type) throws WTException {
    }

    public void checkMultipleStructureAnnotationsAllowed(EPMStructureAnnotatable annotatable) throws WTException {
    }

    public boolean isFamilyTableMergeAllowed(EPMObject object) throws WTException {
        return true;
    }

    public void checkRenameAllowed(WTCollection objects) throws WTException {
    }

    public WTCollection getBOMItems(WTCollection objects) throws WTException {
        WTHashSet items = new WTHashSet();
        for (Iterator it = objects.persistableIterator(); it.hasNext();) {
            Persistable object = (Persistable) it.next();
            if (!(object instanceof EPMMemberLink)) {
                items.add(object);
                continue;
            }
            int depType = ((EPMMemberLink) object).getDepType();
            if (depType == DEP_T_MEMBER || depType == DEP_T_NON_PLACED_MEMBER) {
                items.add(object);
            }
        }
        return items;
    }

    public WTKeyedMap getSoftTypeInfos(WTCollection objects) throws WTException {
        WTKeyedMap softTypes = new WTKeyedHashMap();
        for (Iterator iterator = objects.persistableIterator(); iterator.hasNext();) {
            Persistable object = (Persistable) iterator.next();
            if (TypedEPMClass.isTypedClass(object.getClass())) {
                WTContainerRef container = (object instanceof WTContained) ? ((WTContained) object).getContainerReference() : null;
                softTypes.put(object, EPMSoftTypeServerUtilities.getDefaultTypeDefinitionReference(object.getClass(), container));
            }
        }
        return softTypes;
    }

    public WTKeyedMap getRemoveAnnotation(WTCollection objects) throws WTException {
        return new WTKeyedHashMap();
    }

    public Map<GeneratedCompIdType, WTCollection> generateComponentIDs(WTCollection objects) throws WTException {
        Map<GeneratedCompIdType, WTCollection> ids = new HashMap<GeneratedCompIdType, WTCollection>();
        ids.put(GeneratedCompIdType.NO_COMPONENT_ID, new WTHashSet(objects));
        return ids;
    }

    public WTCollection getEditingAttributeAllowedInstances(WTCollection objects) throws WTException {
        return new WTHashSet(objects);
    }

    public WTKeyedMap getStaleContents(Collection nodesToCheckin) throws WTException {
        return new WTKeyedHashMap();
    }
}
