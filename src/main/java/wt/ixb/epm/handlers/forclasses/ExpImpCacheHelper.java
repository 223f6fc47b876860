package wt.ixb.epm.handlers.forclasses;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import wt.epm.EPMDocument;
import wt.epm.structure.EPMMemberLink;
import wt.method.MethodContext;

public class ExpImpCacheHelper
{
	private static final String MEMBER_LINKS = ExpImpCacheHelper.class.getName() + ".memberLinks";
	private static final String SKIPPED_LINKS = ExpImpCacheHelper.class.getName() + ".skippedLinks";
	private static final String DOC_IDS_DISPLAY_INFO = ExpImpCacheHelper.class.getName() + ".docIdsDisplayInfo";

	public static Map getMemberLinksCache()
	{
		return getCache(MEMBER_LINKS);
	}

	public static Map removeMemberLinksCache()
	{
		return removeCache(MEMBER_LINKS);
	}

	public static EPMMemberLink removeMemberLinkFromCache(EPMDocument document, String linkName)
	{
		Map links = (Map) getMemberLinksCache().get(document);
		return (links == null || linkName == null || links.isEmpty()) ? null : (EPMMemberLink) links.remove(linkName);
	}

	public static Map getSkippedLinksCache()
	{
		return getCache(SKIPPED_LINKS);
	}

	public static Map removeSkippedLinksCache()
	{
		return removeCache(SKIPPED_LINKS);
	}

	public static Map getDocIdsDisplayInfoCache()
	{
		return getCache(DOC_IDS_DISPLAY_INFO);
	}

	public static Map removeDocIdsDisplayInfoCache()
	{
		return removeCache(DOC_IDS_DISPLAY_INFO);
	}

	private static synchronized Map getCache(String key)
	{
		MethodContext context = MethodContext.getContext();
		Map cache = (Map) context.get(key);
		if (cache == null) {
			cache = new ConcurrentHashMap();
			context.put(key, cache);
		}
		return cache;
	}

	private static synchronized Map removeCache(String key)
	{
		return (Map) MethodContext.getContext().remove(key);
	}
}
