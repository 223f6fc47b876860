package wt.configuration;

import wt.fc.BinaryLink;

public interface TraceableLink extends BinaryLink {

    TraceCode getTraceCode();
}
