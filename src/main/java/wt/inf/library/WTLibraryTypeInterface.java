package wt.inf.library;

public interface WTLibraryTypeInterface {
}
