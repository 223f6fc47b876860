package wt.workflow.work;

import java.io.Serializable;

import wt.util.WTPropertyVetoException;

public class WfCompletionPolicy implements Serializable {

    static final long serialVersionUID = 1;

    private WfCompletionType name = WfCompletionType.ALL;
    private int value;

    public WfCompletionType getName() {
        return name;
    }

    public void setName(WfCompletionType name) throws WTPropertyVetoException {
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) throws WTPropertyVetoException {
        this.value = value;
    }
}
