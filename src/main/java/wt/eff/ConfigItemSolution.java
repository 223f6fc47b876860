package wt.eff;

import wt.fc.ForeignKeyLink;
import wt.util.WTPropertyVetoException;

public class ConfigItemSolution extends ForeignKeyLink {

    static final long serialVersionUID = 1;

    public static final String ITEM_ROLE = "item";

    public static final String SOLUTION_ROLE = "solution";

    public EffConfigurationItem getItem() {
        return (EffConfigurationItem) getRoleAObject();
    }

    public void setItem(EffConfigurationItem obj) throws WTPropertyVetoException {
        setRoleAObject(obj);
    }

    public ProductSolution getSolution() {
        return (ProductSolution) getRoleBObject();
    }

    public void setSolution(ProductSolution obj) throws WTPropertyVetoException {
        setRoleBObject(obj);
    }

    public String getConceptualClassname() {
        return ConfigItemSolution.class.getName();
    }
}
