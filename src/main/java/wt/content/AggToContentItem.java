package wt.content;

import wt.fc.ObjectToObjectLink;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class AggToContentItem extends ObjectToObjectLink {

    static final long serialVersionUID = 1;

    public static final String CONTENT_ITEM_ROLE = "theContentItem";
    public static final String AGGREGATE_ROLE = "theAggregate";

    public static AggToContentItem newAggToContentItem(ContentItem contentItem, Aggregate aggregate) throws WTException {
        AggToContentItem link = new AggToContentItem();
        link.initialize(contentItem, aggregate);
        return link;
    }

    public void setContentItem(ContentItem contentItem) throws WTPropertyVetoException {
        setRoleAObject(contentItem);
    }

    public void setAggregate(Aggregate aggregate) throws WTPropertyVetoException {
        setRoleBObject(aggregate);
    }

    public ContentItem getContentItem() {
        return (ContentItem) getRoleAObject();
    }

    @Override
    public String getConceptualClassname() {
        return getClass().getName();
    }
}
