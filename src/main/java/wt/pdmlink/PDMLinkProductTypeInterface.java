package wt.pdmlink;

public interface PDMLinkProductTypeInterface {
}
