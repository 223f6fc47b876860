package wt.clients.replication.unit;

import java.awt.Image;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import wt.clients.beans.explorer.Explorable;
import wt.part.WTPartUsageLink;
import wt.util.WTContext;
import wt.util.WTException;

public class UsageItem implements Explorable {

	private static final String QUANTITY_PATTERN = "0.#####";

	private PartItem uses;
	private PartItem usedBy;
	private WTPartUsageLink usageLink;

	public UsageItem(PartItem uses, PartItem usedBy, WTPartUsageLink usageLink) {
		this.uses = uses;
		this.usedBy = usedBy;
		this.usageLink = usageLink;
	}

	public static DecimalFormat getDecimalFormat() {
		return new DecimalFormat(QUANTITY_PATTERN, new DecimalFormatSymbols(WTContext.getContext().getLocale()));
	}

	public Explorable[] getUses() throws WTException {
		return uses.getUses();
	}

	public Explorable[] getContents() throws WTException {
		return uses.getContents();
	}

	public Image getStandardIcon() {
		return uses.getStandardIcon();
	}

	public Image getOpenIcon() {
		return uses.getOpenIcon();
	}

	public String getIdentity() {
		return uses.getIdentity();
	}

	public String getUniqueIdentity() {
		return uses.getUniqueIdentity();
	}

	public Object getObject() {
		return uses.getObject();
	}

	public void setObject(Object object) {
		uses.setObject(object);
	}

	public String toString() {
		return usageLink.getQuantity().getAmount() + " " + usageLink.getQuantity().getUnit() + " " + uses + " (" + usedBy + ")";
	}
}
