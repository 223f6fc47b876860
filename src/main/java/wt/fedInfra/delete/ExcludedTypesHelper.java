package wt.fedInfra.delete;

import java.io.IOException;
import java.util.StringTokenizer;

import com.ptc.core.meta.common.TypeIdentifier;

import wt.type.TypedUtility;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;

public final class ExcludedTypesHelper {

	private static final String EXCLUDED_TYPES_PROPERTY = ExcludedTypesHelper.class.getName() + ".deleteExcludedTypes";

	private ExcludedTypesHelper() {
	}

	public static boolean isExcludedTypeForDelete(TypeIdentifier type) {
		String names;
		try {
			names = WTProperties.getLocalProperties().getProperty(EXCLUDED_TYPES_PROPERTY, "");
		} catch (IOException e) {
			throw new WTRuntimeException(e);
		}
		String typename = TypedUtility.getPersistedType(type);
		for (StringTokenizer tokens = new StringTokenizer(names, ", "); tokens.hasMoreTokens();) {
			if (TypedUtility.isInstanceOf(typename, tokens.nextToken()))
				return true;
		}
		return false;
	}
}
