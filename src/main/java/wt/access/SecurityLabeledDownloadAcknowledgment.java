package wt.access;

import java.io.Serializable;

import wt.util.LocalizableMessage;

public class SecurityLabeledDownloadAcknowledgment implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String labelName;
    private final String labelValue;
    private final LocalizableMessage message;

    public SecurityLabeledDownloadAcknowledgment(String labelName, String labelValue, LocalizableMessage message) {
        this.labelName = labelName;
        this.labelValue = labelValue;
        this.message = message;
    }

    public String getSecurityLabelName() {
        return labelName;
    }

    public String getSecurityLabelValue() {
        return labelValue;
    }

    public LocalizableMessage getLocalizableMessage() {
        return message;
    }
}
