package wt.inf.container;

import wt.util.WTException;

public class WTContainerTemplateRef extends _WTContainerTemplateRef {

    static final long serialVersionUID = 1;

    public static WTContainerTemplateRef newWTContainerTemplateRef(WTContainerTemplate template) throws WTException {
        WTContainerTemplateRef ref = new WTContainerTemplateRef();
        ref.setObject(template);
        ref.name = template.getName();
        ref.description = template.getDescription();
        return ref;
    }

    public WTContainerTemplate getTemplate() {
        return (WTContainerTemplate) getObject();
    }
}
