package wt.epm.annotation;

public class EPMStructureAnnotationDataLink extends _EPMStructureAnnotationDataLink {

    static final long serialVersionUID = 1;
}
