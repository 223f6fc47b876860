package wt.epm.delegate;

import java.util.Collection;
import java.util.Map;

import wt.epm.EPMObject;
import wt.epm.annotation.EPMStructureAnnotatable;
import wt.epm.annotation.EPMStructureAnnotationType;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.util.WTException;

public interface EPMOperationDelegate {

    public enum GeneratedCompIdType {
        STABLE_COMPONENT_ID,
        TEMPORARY_COMPONENT_ID,
        NO_COMPONENT_ID
    }

    WTCollection getContentsContainingDependentCADName(WTCollection objects) throws WTException;

    void checkDeleteInWorkspaceAllowed(WTCollection objects) throws WTException;

    void checkPartialFamilyTableCopyAllowed(WTCollection objects) throws WTException;

    void validateCADName(WTKeyedMap mastersToCADNames) throws WTException;

    void checkCopyInWorkspaceAllowed(WTCollection objects) throws WTException;

    void checkStructureAnnotationTypeAllowed(EPMStructureAnnotatable annotatable, EPMStructureAnnotationType type) throws WTException;

    void checkMultipleStructureAnnotationsAllowed(EPMStructureAnnotatable annotatable) throws WTException;

    boolean isFamilyTableMergeAllowed(EPMObject object) throws WTException;

    void checkRenameAllowed(WTCollection objects) throws WTException;

    WTCollection getBOMItems(WTCollection objects) throws WTException;

    WTKeyedMap getSoftTypeInfos(WTCollection objects) throws WTException;

    WTKeyedMap getRemoveAnnotation(WTCollection objects) throws WTException;

    Map<GeneratedCompIdType, WTCollection> generateComponentIDs(WTCollection objects) throws WTException;

    WTCollection getEditingAttributeAllowedInstances(WTCollection objects) throws WTException;

    WTKeyedMap getStaleContents(Collection nodesToCheckin) throws WTException;
}
