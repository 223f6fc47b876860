package wt.epm.ndi;

import wt.fc.ObjectIdentifier;

public interface EPMNDStructReplaceAnnotation extends EPMNDStructureAnnotation {

    String getReplaceByCADName();

    ObjectIdentifier getReplaceByMasterId();

    String getReplaceUsingCADName();

    ObjectIdentifier getReplaceUsingMasterId();
}
