package wt.generic;

import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;

public interface Genericizable extends Iterated
{
	public boolean isCollapsible();

	public void setCollapsible(boolean collapsible) throws WTPropertyVetoException;

	public GenericType getGenericType();

	public void setGenericType(GenericType genericType) throws WTPropertyVetoException;
}
