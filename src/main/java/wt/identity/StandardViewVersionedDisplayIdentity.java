package wt.identity;

import wt.util.LocalizableMessage;

public class StandardViewVersionedDisplayIdentity extends StandardVersionedDisplayIdentity implements ViewManageableDisplayIdentity {

    static final long serialVersionUID = 1;

    private DisplayIdentity iterationIdentitySansView;

    public StandardViewVersionedDisplayIdentity(String resourceBundle, String messageKey, LocalizableMessage displayType,
                                                LocalizableMessage displayIdentifier, DisplayIdentity conceptIdentity,
                                                DisplayIdentity versionIdentity, DisplayIdentity iterationIdentity,
                                                DisplayIdentity iterationIdentitySansView) {
        super(resourceBundle, messageKey, displayType, displayIdentifier, conceptIdentity, versionIdentity, iterationIdentity);
        this.iterationIdentitySansView = iterationIdentitySansView;
    }

    public DisplayIdentity getIterationDisplayIdentitySansView() {
        return iterationIdentitySansView;
    }
}
