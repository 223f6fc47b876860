package wt.change2;

public interface AffectedActivityDataTypeInterface {
}
