package wt.identity;

import wt.util.LocalizableMessage;

public interface DisplayIdentity extends LocalizableMessage {

    public LocalizableMessage getDisplayType();

    public LocalizableMessage getDisplayIdentifier();
}
