package wt.occurrence;

public final class UsesOccurrenceDataIDSeq {

	private UsesOccurrenceDataIDSeq() {
	}
}
