package wt.vc;

public interface Versioned extends Iterated {
}
