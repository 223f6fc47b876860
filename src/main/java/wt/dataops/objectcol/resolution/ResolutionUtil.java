package wt.dataops.objectcol.resolution;

import java.util.ArrayList;
import java.util.List;

import com.ptc.core.meta.common.impl.WCTypeIdentifier;
import com.ptc.core.meta.type.mgmt.common.TypeDefinitionDefaultView;
import com.ptc.core.meta.type.mgmt.server.impl.AbstractTypeDefinitionCache;
import com.ptc.core.meta.type.mgmt.server.impl.StandardTypeDefinitionCache;

import wt.util.WTException;

/**
 * Resolves the type names that the criteria of a collection rule hold ("wt.part.WTPart",
 * "WCTYPE|wt.part.WTPart" or a soft type "WCTYPE|wt.part.WTPart|org.Sub") to type definitions.
 */
public final class ResolutionUtil {

	private static final char SEPARATOR = '|';

	private ResolutionUtil() {
	}

	private static String getPath(String typeName) {
		return typeName.startsWith(WCTypeIdentifier.PREFIX) ? typeName.substring(WCTypeIdentifier.PREFIX.length()) : typeName;
	}

	/** A soft type names a subtype below its modeled class. */
	public static boolean isSoftType(String typeName) {
		return typeName != null && getPath(typeName).indexOf(SEPARATOR) >= 0;
	}

	public static TypeDefinitionDefaultView getTypeDefinitionDefaultViewSoftType(String typeName) throws WTException {
		return StandardTypeDefinitionCache.getInstance().getTypeDefinition(getPath(typeName), true);
	}

	/** The name of the modeled class that the soft type descends from. */
	public static String getBaseClassForSoftType(TypeDefinitionDefaultView view) throws WTException {
		if (view.isModeled())
			return view.getName();
		TypeDefinitionDefaultView[] ancestors = ((AbstractTypeDefinitionCache) StandardTypeDefinitionCache.getInstance())
				.getAncestors(view.getBranchId());
		for (TypeDefinitionDefaultView ancestor : ancestors) {
			if (ancestor.isModeled())
				return ancestor.getName();
		}
		String hid = view.getExtHid();
		int end = hid == null ? -1 : hid.indexOf(SEPARATOR);
		return end < 0 ? hid : hid.substring(0, end);
	}

	/** All the type definitions below the given one (not itself). */
	public static TypeDefinitionDefaultView[] getDescendents(long branchId) throws WTException {
		AbstractTypeDefinitionCache cache = (AbstractTypeDefinitionCache) StandardTypeDefinitionCache.getInstance();
		List<TypeDefinitionDefaultView> descendents = new ArrayList<>();
		TypeDefinitionDefaultView view = cache.getTypeDefinition(Long.valueOf(branchId));
		if (view != null) {
			long[] ids = cache.getQueryBranchIds(new WCTypeIdentifier(view.getExtHid()), false);
			if (ids != null) {
				for (long id : ids) {
					if (id == 0 || id == branchId)
						continue;
					TypeDefinitionDefaultView descendent = cache.getTypeDefinition(Long.valueOf(id));
					if (descendent != null)
						descendents.add(descendent);
				}
			}
		}
		return descendents.toArray(new TypeDefinitionDefaultView[descendents.size()]);
	}
}
