package wt.epm.ndi;

import java.util.Collection;

import wt.epm.modelitems.ModelItemRelationshipType;
import wt.part.Quantity;
import wt.util.WTException;

public interface EPMNDModelItemLink {

    public Collection getAttributes() throws WTException;

    public String getChildUniqueId() throws WTException;

    public String getItemName() throws WTException;

    public Integer getItemNumber() throws WTException;

    public ModelItemRelationshipType getLinkType() throws WTException;

    public EPMNDTransform getOrientation() throws WTException;

    public Quantity getQuantity() throws WTException;

    public String getReferenceDesignator() throws WTException;

    public EPMNDSoftType getSoftType() throws WTException;

    public String getUniqueId() throws WTException;
}
