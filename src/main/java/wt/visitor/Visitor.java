package wt.visitor;

import java.util.Vector;

import wt.fc.Link;
import wt.fc.Persistable;
import wt.util.WTException;

public interface Visitor {

	public boolean visit(Persistable from, Link link, Persistable to, int level, boolean isReverse) throws WTException;

	public boolean visitLevel(Persistable parent, Vector links, Vector children, int level) throws WTException;

	public boolean visitLevel(Vector parents, Vector links, Vector children, int level) throws WTException;
}
