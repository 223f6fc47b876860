package wt.lifecycle.utility;

public class UtilityRunTimer {

	private final long runTimeMillis;
	private long start;

	public UtilityRunTimer(int runTimeInMinutes) {
		this.runTimeMillis = runTimeInMinutes * 60L * 1000L;
	}

	public void start() {
		start = System.currentTimeMillis();
	}

	public boolean doesTimePermits() {
		return System.currentTimeMillis() - start < runTimeMillis;
	}
}
