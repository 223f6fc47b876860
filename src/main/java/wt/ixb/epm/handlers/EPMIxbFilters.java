package wt.ixb.epm.handlers;

import java.util.ArrayList;
import java.util.Collection;

import wt.fc.BinaryLink;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainerRef;
import wt.util.WTException;

public class EPMIxbFilters
{
	public static class IxbBinaryLinkFilter
	{
		private final WTContainerRef containerRef;

		public IxbBinaryLinkFilter(WTContainerRef containerRef)
		{
			this.containerRef = containerRef;
		}

		public Collection filter(Collection links, String role) throws WTException
		{
			Collection result = new ArrayList();
			for (Object next : links)
			{
				if (!(next instanceof BinaryLink))
					continue;
				Object roleObject = ((BinaryLink) next).getRoleObject(role);
				if (roleObject != null && isInContainer(roleObject))
					result.add(next);
			}
			return result;
		}

		private boolean isInContainer(Object object)
		{
			if (containerRef == null || !(object instanceof WTContained))
				return true;
			return containerRef.equals(((WTContained) object).getContainerReference());
		}
	}
}
