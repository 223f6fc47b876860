package wt.fv;

public final class CurrentCounterValueSeq {

	private CurrentCounterValueSeq() {
	}
}
