package wt.doc;

public interface WTDocumentTypeInterface {
}
