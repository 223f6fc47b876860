package wt.occurrence;

import javax.vecmath.Matrix4d;

import wt.fc.NetFactor;

public interface PathToOccurrence extends NetFactor {

    public long getPathID();

    public String getOccID();

    public String[] getOccIDSequence();

    public String getPathIDString();

    public PathToOccurrence getSubPathToOccurrence();

    public Matrix4d getTransform();
}
