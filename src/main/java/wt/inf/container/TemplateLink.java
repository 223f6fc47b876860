package wt.inf.container;

import wt.fc.ForeignKeyLink;

public class TemplateLink extends ForeignKeyLink {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = TemplateLink.class.getName();

    public static final String CONTAINER_TEMPLATE_ROLE = "containerTemplate";
    public static final String THE_WTCONTAINER_ROLE = "theWTContainer";

    public WTContainerTemplate getContainerTemplate() {
        return (WTContainerTemplate) getRoleAObject();
    }

    public WTContainer getWTContainer() {
        return (WTContainer) getRoleBObject();
    }

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }
}
