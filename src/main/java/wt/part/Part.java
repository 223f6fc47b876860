package wt.part;

public interface Part {
}
