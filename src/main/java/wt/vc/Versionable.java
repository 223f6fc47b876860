package wt.vc;

public interface Versionable extends Iterated {
}
