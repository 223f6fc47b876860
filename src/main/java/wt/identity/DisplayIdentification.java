package wt.identity;

import wt.util.LocalizableMessage;

public interface DisplayIdentification {

    public LocalizableMessage getDisplayType();

    public LocalizableMessage getDisplayIdentifier();

    public DisplayIdentity getDisplayIdentity();
}
