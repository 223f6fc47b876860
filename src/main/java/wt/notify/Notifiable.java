package wt.notify;

import wt.fc.Persistable;
import wt.fc.WTStringSet;

public interface Notifiable extends Persistable {

	public WTStringSet getEventSet();

	public void setEventSet(WTStringSet eventSet);
}
