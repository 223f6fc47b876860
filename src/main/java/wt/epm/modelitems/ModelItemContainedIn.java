package wt.epm.modelitems;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;

public class ModelItemContainedIn extends ObjectToObjectLink {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = ModelItemContainedIn.class.getName();

    public static final String CONTAINER_ROLE = "container";
    public static final String ITEM_ROLE = "item";

    public static ModelItemContainedIn newModelItemContainedIn(ModelItemContainer container, ModelItem item) throws WTException {
        ModelItemContainedIn link = new ModelItemContainedIn();
        link.initialize(container, item);
        return link;
    }

    public ModelItemContainer getContainer() {
        return (ModelItemContainer) getRoleAObject();
    }

    public ModelItem getItem() {
        return (ModelItem) getRoleBObject();
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }
}
