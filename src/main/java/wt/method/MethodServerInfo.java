package wt.method;

import java.io.Serializable;
import java.util.Date;

public class MethodServerInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public Date startDate;
    public int totalMethods;
    public int totalContexts;
    public int activeContexts;
    public long freeMemory;
    public long totalMemory;
    public int numSockets;
    public long bytesIn;
    public long bytesOut;
    public int totalConnections;
    public Serializable jmxConnectInfo;
}
