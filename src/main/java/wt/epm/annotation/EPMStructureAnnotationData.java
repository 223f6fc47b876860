package wt.epm.annotation;

import wt.fc.WTObject;

public abstract class EPMStructureAnnotationData extends WTObject {

    static final long serialVersionUID = 1;
}
