package wt.csm.navigation.litenavigation;

import wt.fc.ObjectIdentifier;
import wt.lite.AbstractLiteObject;

public abstract class AbstractNavStructView extends AbstractLiteObject
{
    static final long serialVersionUID = 1;

    private boolean showAllAttributes = true;

    protected AbstractNavStructView()
    {
    }

    protected AbstractNavStructView(ObjectIdentifier objectID)
    {
        super(objectID);
    }

    public boolean isShowAllAttributes()
    {
        return showAllAttributes;
    }

    public void setShowAllAttributes(boolean showAllAttributes)
    {
        this.showAllAttributes = showAllAttributes;
    }
}
