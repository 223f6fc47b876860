package wt.epm.annotation;

import wt.fc.ForeignKeyLink;

public class EPMStructureAnnotationAnnotatableLink extends ForeignKeyLink {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = EPMStructureAnnotationAnnotatableLink.class.getName();

    public static final String ANNOTATABLE_ROLE = "annotatable";
    public static final String ANNOTATION_ROLE = "annotation";

    public EPMStructureAnnotatable getAnnotatable() {
        return (EPMStructureAnnotatable) getRoleAObject();
    }

    public EPMStructureAnnotation getAnnotation() {
        return (EPMStructureAnnotation) getRoleBObject();
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }
}
