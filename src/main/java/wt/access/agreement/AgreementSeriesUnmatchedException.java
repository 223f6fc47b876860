package wt.access.agreement;

public class AgreementSeriesUnmatchedException extends AgreementException {

	static final long serialVersionUID = 1;

	private final String expectedMultilevelSeriesName;
	private final String currentMultilevelSeriesName;

	public AgreementSeriesUnmatchedException(String agreementSeries, String objectSeries) {
		super(RESOURCE, "SERIES_UNMATCHED", new Object[] { agreementSeries, objectSeries });
		expectedMultilevelSeriesName = agreementSeries;
		currentMultilevelSeriesName = objectSeries;
	}

	public String getExpectedMultilevelSeriesName() {
		return expectedMultilevelSeriesName;
	}

	public String getCurrentMultilevelSeriesName() {
		return currentMultilevelSeriesName;
	}

	private static final String RESOURCE = "wt.access.agreement.agreementResource";
}
