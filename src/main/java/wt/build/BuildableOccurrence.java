package wt.build;

import wt.occurrence.UsesOccurrence;

public interface BuildableOccurrence extends UsesOccurrence, BuildableObject {
}
