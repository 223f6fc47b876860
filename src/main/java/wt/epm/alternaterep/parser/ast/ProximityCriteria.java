package wt.epm.alternaterep.parser.ast;

import java.util.Arrays;

public class ProximityCriteria {
	private final String[] uniqueIdSeq;
	private final double clearence;

	public ProximityCriteria(String[] uniqueIdSeq, double clearence) {
		this.uniqueIdSeq = uniqueIdSeq;
		this.clearence = clearence;
	}

	public String[] getUniqueIdSeq() {
		return uniqueIdSeq;
	}

	public double getClearence() {
		return clearence;
	}

	public String toString() {
		return "PROXIMITY " + Arrays.toString(uniqueIdSeq) + " " + clearence;
	}
}
