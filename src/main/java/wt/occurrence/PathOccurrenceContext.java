package wt.occurrence;

import wt.fc.Persistable;

public interface PathOccurrenceContext extends Persistable {
}
