/*
 * Represents one usage of a part in an explorer tree. It keeps the usage link's quantity, unit and
 * object id as its own editable copy, and forwards each Explorable call about identity, icons,
 * contents and children to the used PartMasterItem. Setting quantity or unit marks the item
 * modified, but replacing the link does not re-read those values.
 */
package wt.clients.replication.unit;

import java.awt.Image;

import wt.clients.beans.explorer.Explorable;
import wt.part.QuantityUnit;
import wt.part.WTPartUsageLink;
import wt.util.WTException;

public class UsageMasterItem implements Explorable {

	private WTPartUsageLink usageLink = null;
	private static int newUsageCounter = 0;
	private boolean modified = false;
	private String id = null;
	private double quantity = 0.0d;
	private QuantityUnit unit = null;
	private PartMasterItem uses = null;

	public UsageMasterItem() {
    }

	/**
	 * Quantity and unit are copied once from the link here. Later edits change only these fields,
	 * not the link.
	 */
	public UsageMasterItem(PartMasterItem u, WTPartUsageLink l) {
		usageLink = l;
		if(usageLink == null) {
			// With a null link, id, quantity and unit keep their defaults; the used part is still kept.
			uses = u;
			return;
		}
		try {
			// An id is read only when the link has persistence info with an identifier. A
			// NullPointerException along the way is printed, and id stays null.
			id = usageLink.getPersistInfo().getObjectIdentifier().idAsString();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		quantity = l.getQuantity().getAmount();
		unit = l.getQuantity().getUnit();
		uses = u;
	}
	public void setModified(boolean modified) {
		this.modified = modified;
	}
	public boolean isModified() {
		return modified;
	}
	public void setPartUsageLink(WTPartUsageLink usageLink) {
		this.usageLink = usageLink;
	}
	public WTPartUsageLink getPartUsageLink() {
		return this.usageLink;
	}
	public void setUses(PartMasterItem uses) {
		this.uses = uses;
	}
	public PartMasterItem getUsesPart() {
		return this.uses;
	}
	public String getId(){
		return id;
	}
	public void setQuantity(double quantity) {
		this.quantity = quantity;
		setModified(true);
	}
	public String getQuantityString() {
		return UsageItem.getDecimalFormat().format(getQuantity());
	}
    public double getQuantity() {
		return quantity;
	}
	public void setUnit(QuantityUnit newUnit) {
		this.unit = newUnit;
		setModified(true);
	}
	public QuantityUnit getUnits() {
		return unit;
	}
	public String getUnitName() {
		return unit.getDisplay();
	}
	/**
	 * Unlike getQuantityString, this gives the plain double text of the amount, not the UsageItem
	 * format, followed by a space and the unit's own string.
	 */
	public String toString() {
		return quantity + " " + unit;
	}
	public Explorable[] getUses() throws WTException {
		return uses.getUses();
	}
	public Image getStandardIcon(){
		return uses.getStandardIcon();
	}
	public Image getOpenIcon(){
		return uses.getOpenIcon();
	}
	public String getIdentity(){
		return uses.getIdentity();
	}
	public String getUniqueIdentity() {
		return uses.getUniqueIdentity();
	}
	public Explorable[]	getContents() throws WTException {
		return uses.getContents();
	}
	public void setObject(Object object) {
		uses.setObject(object);
	}
	public Object getObject() {
		return uses.getObject();
	}

	public String getName() {
		return uses.getName();
	}

	public String getNumber() {
		return uses.getNumber();
	}
}
