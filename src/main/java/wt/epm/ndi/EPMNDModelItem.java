package wt.epm.ndi;

import java.util.Collection;

import wt.epm.modelitems.ModelItemBomDesignation;
import wt.epm.modelitems.ModelItemStatus;
import wt.epm.modelitems.ModelItemSubType;
import wt.epm.modelitems.ModelItemType;
import wt.util.WTException;

public interface EPMNDModelItem {

    public Collection getAttributes() throws WTException;

    public ModelItemBomDesignation getBomDesignation() throws WTException;

    public Boolean getControlCharacteristic() throws WTException;

    public Collection getDependencies() throws WTException;

    public String getDescription() throws WTException;

    public String getInternalName() throws WTException;

    public String getName() throws WTException;

    public long getOwnerId() throws WTException;

    public Integer getRevisionNumber() throws WTException;

    public EPMNDSoftType getSoftType() throws WTException;

    public ModelItemStatus getStatus() throws WTException;

    public ModelItemSubType getSubType() throws WTException;

    public ModelItemType getType() throws WTException;

    public String getUniqueId() throws WTException;

    public boolean isFilebased() throws WTException;
}
