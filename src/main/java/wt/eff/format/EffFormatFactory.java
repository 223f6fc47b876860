package wt.eff.format;

import wt.util.WTProperties;
import wt.util.WTRuntimeException;

public class EffFormatFactory {

	private static final String STRATEGY_PROPERTY = "wt.eff.format.retrievalStrategy";

	private static volatile EffFormatRetrievalStrategy strategy;

	public static EffFormatDetails getEffFormatDetails(EffState effState) {
		return getStrategy().getEffFormatDetails(effState);
	}

	private static EffFormatRetrievalStrategy getStrategy() {
		if (strategy == null) {
			synchronized (EffFormatFactory.class) {
				if (strategy == null) {
					try {
						String className = WTProperties.getLocalProperties().getProperty(STRATEGY_PROPERTY, PreferenceBasedRetrieval.class.getName());
						strategy = (EffFormatRetrievalStrategy) Class.forName(className).getDeclaredConstructor().newInstance();
					}
					catch (Exception e) {
						throw new WTRuntimeException(e, "Unable to create the effectivity format retrieval strategy");
					}
				}
			}
		}
		return strategy;
	}
}
