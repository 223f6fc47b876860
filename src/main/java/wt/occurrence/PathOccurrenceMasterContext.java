package wt.occurrence;

public interface PathOccurrenceMasterContext extends PathOccurrenceContext {
}
