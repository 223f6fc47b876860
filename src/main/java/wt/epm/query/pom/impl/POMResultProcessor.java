package wt.epm.query.pom.impl;

import wt.fc.ResultProcessor;
import wt.util.WTException;

public abstract class POMResultProcessor implements ResultProcessor {
	private int size = 0;

	public abstract void addResult(Object result) throws WTException;

	public void addElement(Object element) throws WTException {
		addResult(element);
		this.size++;
	}

	public int size() {
		return this.size;
	}
}
