package wt.change2;

import wt.fc.BinaryLink;

public interface IncludedInIfc extends BinaryLink {
}
