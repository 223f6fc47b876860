package wt.clients.util;

import java.awt.Image;
import java.beans.PropertyVetoException;
import java.lang.reflect.InvocationTargetException;

import wt.fc.WTObject;
import wt.util.WTException;

public interface IconCacheIF {

	public Image getStandardIcon(WTObject busObj)
		throws WTException, IllegalAccessException, InvocationTargetException, InterruptedException, PropertyVetoException;

	public Image getOpenIcon(WTObject busObj)
		throws WTException, IllegalAccessException, InvocationTargetException, InterruptedException, PropertyVetoException;
}
