package wt.occurrence;

import wt.fc.BinaryLink;

public interface OccurrenceableLink extends BinaryLink {
}
