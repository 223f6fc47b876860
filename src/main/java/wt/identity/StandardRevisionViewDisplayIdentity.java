package wt.identity;

import wt.util.WTMessage;

public class StandardRevisionViewDisplayIdentity extends StandardDisplayIdentity {

    static final long serialVersionUID = 1;

    public StandardRevisionViewDisplayIdentity(DisplayIdentity revision, StandardViewDisplayIdentity view) {
        super(identityResource.class.getName(), identityResource.REVISION_VIEW_IDENTITY,
              (view == null || view.isNullView()) ? revision.getDisplayType()
                      : new WTMessage(identityResource.class.getName(), identityResource.REVISION_VIEW_TYPE,
                                      new Object[] { revision.getDisplayType(), view.getDisplayType() }),
              (view == null || view.isNullView())
                      ? new WTMessage(identityResource.class.getName(), identityResource.REVISION_VIEW_IDENTIFIER_NULL_VIEW,
                                      new Object[] { revision.getDisplayIdentifier() })
                      : new WTMessage(identityResource.class.getName(), identityResource.REVISION_VIEW_IDENTIFIER,
                                      new Object[] { revision.getDisplayIdentifier(), view.getDisplayIdentifier() }));
    }
}
