package wt.identity;

import wt.util.LocalizableMessage;
import wt.util.WTMessage;

public class StandardViewDisplayIdentity extends StandardDisplayIdentity {

    static final long serialVersionUID = 1;

    private final boolean nullView;

    public StandardViewDisplayIdentity(LocalizableMessage view) {
        this(view, null, null);
    }

    public StandardViewDisplayIdentity(LocalizableMessage view, LocalizableMessage variation1, LocalizableMessage variation2) {
        super(identityResource.class.getName(), identityResource.VIEW_IDENTITY,
              new WTMessage(identityResource.class.getName(), identityResource.VIEW, null),
              identifier(view, variation1, variation2));
        nullView = view == null;
    }

    boolean isNullView() {
        return nullView;
    }

    private static LocalizableMessage identifier(LocalizableMessage view, LocalizableMessage variation1, LocalizableMessage variation2) {
        String rb = identityResource.class.getName();
        if (view == null)
            return new WTMessage(rb, identityResource.VIEW_NULL, null);
        if (variation1 != null && variation2 != null)
            return new WTMessage(rb, identityResource.VIEW_VARIATIONS_IDENTITY, new Object[] { view, variation1, variation2 });
        if (variation1 != null || variation2 != null)
            return new WTMessage(rb, identityResource.VIEW_VARIATION_IDENTITY, new Object[] { view, variation1 != null ? variation1 : variation2 });
        return new WTMessage(rb, identityResource.VALUE, new Object[] { view });
    }
}
