package wt.occurrence;

public final class UsesOccurrenceIDSeq {

	private UsesOccurrenceIDSeq() {
	}
}
