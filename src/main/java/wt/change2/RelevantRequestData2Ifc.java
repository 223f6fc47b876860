package wt.change2;

import wt.fc.BinaryLink;

public interface RelevantRequestData2Ifc extends BinaryLink {
}
