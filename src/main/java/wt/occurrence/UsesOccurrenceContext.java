package wt.occurrence;

import wt.fc.Persistable;

public interface UsesOccurrenceContext extends Persistable {
}
