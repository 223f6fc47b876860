package wt.ixb.ixevents;

import wt.events.KeyedEvent;
import wt.util.WTPropertyVetoException;

public class IXPreJarLoadEvent extends KeyedEvent {

	static final long serialVersionUID = 1;

	public static final String PRE_JAR_LOAD = "PRE_JAR_LOAD";

	private String jarfile;

	public IXPreJarLoadEvent(Object target) {
		super(PRE_JAR_LOAD, target);
	}

	public String getJarfile() {
		return jarfile;
	}

	public void setJarfile(String jarfile) throws WTPropertyVetoException {
		this.jarfile = jarfile;
	}
}
