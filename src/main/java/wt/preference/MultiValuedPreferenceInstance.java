package wt.preference;

import java.io.Serializable;

public class MultiValuedPreferenceInstance implements Serializable {

    static final long serialVersionUID = 1;

    private String valueKey;
    private String valueValue;
    private boolean locked;
    private PreferenceInstance preferenceInstance;

    public static MultiValuedPreferenceInstance newMultiValuedPreferenceInstance() {
        return new MultiValuedPreferenceInstance();
    }

    public String getValueKey() {
        return valueKey;
    }

    public void setValueKey(String valueKey) {
        this.valueKey = valueKey;
    }

    public String getValueValue() {
        return valueValue;
    }

    public void setValueValue(String valueValue) {
        this.valueValue = valueValue;
    }

    public boolean getLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public PreferenceInstance getPreferenceInstance() {
        return preferenceInstance;
    }

    public void setPreferenceInstance(PreferenceInstance preferenceInstance) {
        this.preferenceInstance = preferenceInstance;
    }
}
