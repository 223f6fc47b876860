package wt.notify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.admin.Selector;
import wt.fc.ReferenceFactory;
import wt.fc.WTObject;
import wt.fc.WTStringSet;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public class NotificationList extends WTObject implements Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = NotificationList.class.getName();

	public static final String SELECTOR = "selector";
	public static final String RULE_SET = "ruleSet";

	Selector selector;
	WTStringSet ruleSet = new WTStringSet();

	public static NotificationList newNotificationList(Selector selector) throws WTException {
		NotificationList list = new NotificationList();
		list.initialize();
		list.selector = Selector.newSelector(selector);
		return list;
	}

	public Selector getSelector() {
		return selector;
	}

	public WTStringSet getRuleSet() {
		return ruleSet;
	}

	public void addRule(NotificationRule rule) throws WTException {
		ruleSet.add(new ReferenceFactory().getReferenceString(rule));
	}

	public void resetRules() {
		ruleSet = new WTStringSet();
	}

	public boolean isEmpty() {
		return ruleSet.isEmpty();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public String toString() {
		return CLASSNAME + " " + selector + " " + ruleSet;
	}

	public static final long EXTERNALIZATION_VERSION_UID = -3059127164455981213L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(selector);
		output.writeObject(ruleSet);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
		selector = (Selector) input.readObject();
		ruleSet = (WTStringSet) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(SELECTOR, selector, Selector.class, true);
		output.setString(RULE_SET, ruleSet.toString());
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		selector = (Selector) input.readObject(SELECTOR, selector, Selector.class, true);
		String rules = input.getString(RULE_SET);
		ruleSet = rules == null ? new WTStringSet() : new WTStringSet(rules);
	}
}
