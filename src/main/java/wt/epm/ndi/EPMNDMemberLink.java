package wt.epm.ndi;

import java.util.Collection;

import wt.part.Quantity;
import wt.util.WTException;

public interface EPMNDMemberLink extends EPMNDDependency {

    public Collection<EPMNDChoiceAssignment> getChoiceAssignments() throws WTException;

    public EPMNDComponent getComponent() throws WTException;

    public Collection getOtherSpaceIds() throws WTException;

    public Quantity getQuantity() throws WTException;

    public EPMNDReferenceControl getReferenceControl() throws WTException;

    public EPMNDSoftType getSoftType() throws WTException;

    public EPMNDStructureAnnotation[] getStructureAnnotations() throws WTException;

    public EPMNDTransform getTransform() throws WTException;

    public boolean isFixed() throws WTException;

    public boolean isSubstitute() throws WTException;

    public boolean isSuppressed() throws WTException;

    public boolean isUnPlaced() throws WTException;
}
