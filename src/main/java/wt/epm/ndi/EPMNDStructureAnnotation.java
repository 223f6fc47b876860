package wt.epm.ndi;

import wt.epm.annotation.EPMStructureAnnotationType;

public interface EPMNDStructureAnnotation {

    EPMStructureAnnotationType getType();
}
