package wt.navigation;

import java.io.Serializable;

/**
 * Provides access to the runtime identifiers of a path to an occurrence and of its uses occurrence.
 *
 */
public interface PathToOccurrenceIdProvider extends Serializable {

    /**
     * Returns the runtime identifier of the PathToOccurrence object describing the path to the occurrence.
     *
     * @return the runtime identifier of the RTPartPathOccurrence object
     */
    long getRunTimePathToOccurrenceID();

    /**
     * Returns the runtime identifier of the PartUsesOccurrence object identifying the occurrence.
     *
     * @return the runtime identifier of the PartUsesOccurrence object
     */
    long getRunTimeUsesIdentifierID();
}
