package wt.org.bac;

import com.ptc.windchill.bac.BACCollectionSpec;
import com.ptc.windchill.bac.BACServerHelper;
import com.ptc.windchill.bac.delegates.BACCollectionDelegate;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.log4j.LogR;
import wt.util.WTException;

/**
 * This collection delegate to collect all of the profile groups in all of the containers.
 */
public class BACProfileCollectionDelegate implements BACCollectionDelegate
{

	private static final String CLASSNAME = BACProfileCollectionDelegate.class.getName();
	private static final Logger log = LogR.getLogger(CLASSNAME);

	/**
	 * Collect all of the profile groups.
	 * @param spec The BACCollectionSpec provided to this collect method.
	 * @throws WTException
	 */
	@Override
	public WTCollection collect(BACCollectionSpec spec) throws WTException
	{
		// A set, so a profile group returned more than once is kept only once.
		WTHashSet result = new WTHashSet();
		
		// For each container, collect all of the profile groups for that container
		Iterator containerIterator = BACServerHelper.getAllContainers().persistableIterator();
		while (containerIterator.hasNext())
		{
			WTContainer c = (WTContainer)containerIterator.next();
			if (c != null)
			{
				// Published profiles are under Boolean.TRUE and unpublished ones under
				// Boolean.FALSE. Either key may be absent, which is why each lookup is
				// null-checked.
				Map profileMap = WTContainerHelper.service.getProfileGroups(c);
				// If there are any published profiles, we need to add all of them to the result
				Enumeration publishedProfiles = (Enumeration)profileMap.get(Boolean.TRUE);
				if (publishedProfiles != null)
				{
					// Collections.list consumes the enumeration.
					result.addAll(new WTHashSet(Collections.list(publishedProfiles)));
				}
				// If there are any unPublished profiles, we need to add all of them to the result
				Enumeration unPublishedProfiles = (Enumeration)profileMap.get(Boolean.FALSE);
				if (unPublishedProfiles != null)
				{
					while (unPublishedProfiles.hasMoreElements())
					{
						result.add(unPublishedProfiles.nextElement());
					}
				}
			}
		}

		log.info("No oF profile objects collected = " + result.size());
		return result;
	}

}
