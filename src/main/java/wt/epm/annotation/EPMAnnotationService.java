package wt.epm.annotation;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface EPMAnnotationService {

    WTCollection addStructureAnnotations(WTKeyedMap structAnnotationMap) throws WTException;

    EPMStructureAnnotatable abortAnnotation(EPMStructureAnnotatable structAnnotatable) throws WTException;

    WTCollection abortAnnotation(WTCollection annotatables) throws WTException;

    WTCollection changeStructureAnnotations(WTKeyedMap map) throws WTException;
}
