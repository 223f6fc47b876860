package wt.configuration;

import wt.fc.Persistable;

public interface SerialNumbered extends Persistable {

    public TraceCode getDefaultTraceCode();
}
