package wt.part;

public interface WTPartTypeInterface {
}
