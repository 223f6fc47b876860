package wt.effectivity.engine;

public enum CalculatedEffectivityType {
	VERSION, LOT;

	public static int getNbTypes() {
		return values().length;
	}
}
