package wt.eff;

import java.io.Serializable;

public class EffGroup implements Serializable {

    static final long serialVersionUID = 1;

    private EffRecordable target;

    public EffRecordable getTarget() {
        return target;
    }

    public void setTarget(EffRecordable target) {
        this.target = target;
    }
}
