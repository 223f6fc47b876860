package wt.epm.modelitems;

import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ModelItemLink extends _ModelItemLink {

    static final long serialVersionUID = 1;

    public static ModelItemLink newModelItemLink(ModelItem parent, ModelItem child, String uniqueId,
            ModelItemRelationshipType relationshipType) throws WTException {
        ModelItemLink link = new ModelItemLink();
        try {
            link.setRoleAObject(parent);
            link.setChildMaster(child.getMaster());
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        link.uniqueId = uniqueId;
        link.relationshipType = relationshipType;
        return link;
    }
}
