package wt.clients.replication.unit;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import wt.util.WTContext;

public class UsageItem {

	private static final String QUANTITY_PATTERN = "0.#####";

	public static DecimalFormat getDecimalFormat() {
		return new DecimalFormat(QUANTITY_PATTERN, new DecimalFormatSymbols(WTContext.getContext().getLocale()));
	}
}
