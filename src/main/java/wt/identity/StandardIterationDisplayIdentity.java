package wt.identity;

import wt.util.LocalizableMessage;
import wt.util.WTMessage;

public class StandardIterationDisplayIdentity extends StandardDisplayIdentity {

    static final long serialVersionUID = 1;

    public StandardIterationDisplayIdentity(LocalizableMessage version, LocalizableMessage oneOffVersion, LocalizableMessage iteration) {
        super(identityResource.class.getName(), identityResource.VERSION_IDENTITY,
              new WTMessage(identityResource.class.getName(), identityResource.VERSION_BRIEF, null),
              identifier(version, oneOffVersion, iteration));
    }

    private static LocalizableMessage identifier(LocalizableMessage version, LocalizableMessage oneOffVersion, LocalizableMessage iteration) {
        String rb = identityResource.class.getName();
        if (version == null) {
            if (oneOffVersion != null && iteration != null)
                return new WTMessage(rb, identityResource.ONE_OFF_PLUS_ITERATION, new Object[] { oneOffVersion, iteration });
            return new WTMessage(rb, identityResource.VERSION_NULL, null);
        }
        if (iteration == null) {
            if (oneOffVersion == null)
                return new WTMessage(rb, identityResource.VALUE, new Object[] { version });
            return new WTMessage(rb, identityResource.VERSION_PLUS_ONE_OFF, new Object[] { version, oneOffVersion });
        }
        if (oneOffVersion == null)
            return new WTMessage(rb, identityResource.VERSION_PLUS_ITERATION, new Object[] { version, iteration });
        return new WTMessage(rb, identityResource.VERSION_PLUS_ONE_OFF_PLUS_ITERATION, new Object[] { version, oneOffVersion, iteration });
    }
}
