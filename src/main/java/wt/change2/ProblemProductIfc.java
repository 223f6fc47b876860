package wt.change2;

import wt.fc.BinaryLink;

public interface ProblemProductIfc extends BinaryLink {
}
