package wt.ixb.publicforapps.contextData;

public enum FederationContextType {
	DEFAULT, COLLABORATION_AWARE, COLLABORATION_INTENT, COLLABORATION_INTENT_WITH_INFO;

	public FederationContextType setFederationContext(FederationContextType requested) {
		return requested != null && requested.ordinal() > ordinal() ? requested : this;
	}

	public boolean isInFederationContext(FederationContextType context) {
		return context != null && ordinal() >= context.ordinal();
	}
}
