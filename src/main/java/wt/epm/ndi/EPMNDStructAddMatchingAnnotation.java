package wt.epm.ndi;

public interface EPMNDStructAddMatchingAnnotation extends EPMNDStructureAnnotation {

    String getSourceInterface();

    String getTargetInterface();
}
