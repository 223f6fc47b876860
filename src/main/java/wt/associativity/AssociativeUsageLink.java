package wt.associativity;

import wt.fc.BinaryLink;

public interface AssociativeUsageLink extends BinaryLink {
}
