package wt.facade.ixb.verification;

import java.io.Serializable;

public class VerificationData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String key;
    private final Object value;
    private boolean rawData;

    public VerificationData(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    public boolean isRawData() {
        return rawData;
    }

    public void setIsRawData(boolean rawData) {
        this.rawData = rawData;
    }
}
