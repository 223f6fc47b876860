package wt.access;

import java.io.Serializable;

public class SecurityLabeledDownloadAcknowledgment implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String labelName;
    private final String labelValue;
    private final String message;

    public SecurityLabeledDownloadAcknowledgment(String labelName, String labelValue, String message) {
        this.labelName = labelName;
        this.labelValue = labelValue;
        this.message = message;
    }

    public String getLabelName() {
        return labelName;
    }

    public String getLabelValue() {
        return labelValue;
    }

    public String getMessage() {
        return message;
    }
}
