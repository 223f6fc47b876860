package wt.fv;

public interface Revaultable {
}
