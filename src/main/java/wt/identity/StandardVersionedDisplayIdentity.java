package wt.identity;

import wt.util.LocalizableMessage;

public class StandardVersionedDisplayIdentity extends StandardDisplayIdentity {

    static final long serialVersionUID = 1;

    private DisplayIdentity conceptIdentity;
    private DisplayIdentity versionIdentity;
    private DisplayIdentity iterationIdentity;

    public StandardVersionedDisplayIdentity(String resourceBundle, String messageKey, LocalizableMessage displayType,
                                            LocalizableMessage displayIdentifier, DisplayIdentity conceptIdentity,
                                            DisplayIdentity versionIdentity, DisplayIdentity iterationIdentity) {
        super(resourceBundle, messageKey, displayType, displayIdentifier);
        this.conceptIdentity = conceptIdentity;
        this.versionIdentity = versionIdentity;
        this.iterationIdentity = iterationIdentity;
    }
}
