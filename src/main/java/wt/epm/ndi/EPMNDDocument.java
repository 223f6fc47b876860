package wt.epm.ndi;

import java.util.Collection;

import wt.epm.EPMDocSubType;
import wt.epm.EPMDocumentType;
import wt.fc.ObjectIdentifier;
import wt.generic.GenericType;
import wt.org.WTOrganization;
import wt.util.WTException;

public interface EPMNDDocument {

    public Collection getAlternateRepresentations() throws WTException;

    public Collection getAttributes() throws WTException;

    public EPMNDBoxExtents getBoxExtents() throws WTException;

    public String getCadName() throws WTException;

    public Collection<EPMNDChoiceAssignment> getChoiceAssignments() throws WTException;

    public int getDbKeySize() throws WTException;

    public Collection getDependencies() throws WTException;

    public GenericType getGenericType() throws WTException;

    public String getGlobalId() throws WTException;

    public Double getLengthScale() throws WTException;

    public ObjectIdentifier getMasterObjectId() throws WTException;

    public Integer getMaximumAllowed() throws WTException;

    public Integer getMinimumRequired() throws WTException;

    public Collection getModelItemDependencies() throws WTException;

    public Collection getModelItems() throws WTException;

    public String getName() throws WTException;

    public String getNumber() throws WTException;

    public ObjectIdentifier getObjectId() throws WTException;

    public WTOrganization getOrganization() throws WTException;

    public EPMNDReferenceControl getReferenceControl() throws WTException;

    public EPMNDSoftType getSoftType() throws WTException;

    public EPMDocSubType getSubType() throws WTException;

    public EPMDocumentType getType() throws WTException;

    public String getVersion() throws WTException;

    public boolean isCollapsible() throws WTException;

    public boolean isDerived() throws WTException;

    public boolean isPlaceHolder() throws WTException;
}
