package wt.identity;

import wt.util.LocalizableMessage;
import wt.util.WTMessage;

public class StandardRevisionDisplayIdentity extends StandardDisplayIdentity {

    static final long serialVersionUID = 1;

    public StandardRevisionDisplayIdentity(LocalizableMessage version, LocalizableMessage oneOffVersion) {
        super(identityResource.class.getName(), identityResource.REVISION_IDENTITY,
              new WTMessage(identityResource.class.getName(), identityResource.REVISION_BRIEF, null),
              identifier(version, oneOffVersion));
    }

    private static LocalizableMessage identifier(LocalizableMessage version, LocalizableMessage oneOffVersion) {
        String rb = identityResource.class.getName();
        if (version == null)
            return new WTMessage(rb, identityResource.REVISION_NULL, null);
        if (oneOffVersion == null)
            return new WTMessage(rb, identityResource.VALUE, new Object[] { version });
        return new WTMessage(rb, identityResource.REVISION_PLUS_ONE_OFF_IDENTIFIER, new Object[] { version, oneOffVersion });
    }
}
