package wt.tools.profiler;

import java.io.Serializable;

public class ProfilingKeyAdapter implements ProfilingKey, Serializable {

    private static final long serialVersionUID = 1L;

    private String dispName;
    private String costName;
    private String dataName;

    public ProfilingKeyAdapter() {
    }

    public ProfilingKeyAdapter(String dispName, String costName, String dataName) {
        this.dispName = dispName;
        this.costName = costName;
        this.dataName = dataName;
    }

    public String getDispName() { return dispName; }
    public void setDispName(String dispName) { this.dispName = dispName; }
    public String getCostName() { return costName; }
    public void setCostName(String costName) { this.costName = costName; }
    public String getDataName() { return dataName; }
    public void setDataName(String dataName) { this.dataName = dataName; }

    @Override
    public String toString() {
        return dispName;
    }
}
