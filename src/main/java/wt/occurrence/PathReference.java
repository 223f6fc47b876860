package wt.occurrence;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Names an occurrence by the path to it from its root: the occurrence ids along the path and, where known, the
 * component ids.
 */
public class PathReference implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String[] occurrenceIdSequence;
	private final long[] componentIdSequence;

	private PathReference(String[] occurrenceIdSequence, long[] componentIdSequence) {
		this.occurrenceIdSequence = occurrenceIdSequence;
		this.componentIdSequence = componentIdSequence;
	}

	public static PathReference newPathReference(String[] occurrenceIdSequence, long[] componentIdSequence) {
		return new PathReference(occurrenceIdSequence, componentIdSequence);
	}

	public String[] getOccurrenceIdSequence() {
		return occurrenceIdSequence;
	}

	@Override
	public String toString() {
		return "PathReference" + Arrays.toString(occurrenceIdSequence);
	}
}
