package wt.eff.format;

public interface EffFormatRetrievalStrategy {

	EffFormatDetails getEffFormatDetails(EffState effState);
}
