package wt.epm.ndi;

public interface EPMNDStructUpdateMatchingAnnotation extends EPMNDStructureAnnotation {

    String getSourceInterface();

    String getTargetInterface();
}
