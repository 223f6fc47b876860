package wt.epm.modelitems.link;

import wt.epm.modelitems.ModelItem;
import wt.part.WTPartMaster;
import wt.util.WTException;

public class ModelItemPartLink extends _ModelItemPartLink {

    static final long serialVersionUID = 1;

    public static ModelItemPartLink newModelItemPartLink(ModelItem item, WTPartMaster partMaster, ModelItemPartLinkType linkType) throws WTException {
        ModelItemPartLink link = new ModelItemPartLink();
        link.initialize(item, partMaster);
        link.linkType = linkType;
        return link;
    }
}
