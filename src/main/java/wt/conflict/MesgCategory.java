package wt.conflict;

import com.ptc.windchill.annotations.metadata.GenAsEnumeratedType;
import com.ptc.windchill.annotations.metadata.SupportedAPI;

@SuppressWarnings("serial")
@GenAsEnumeratedType(supportedAPI = SupportedAPI.PUBLIC)
public class MesgCategory extends _MesgCategory {

	protected MesgCategory() {}

	public static final MesgCategory INFO = toMesgCategory("INFO");
	public static final MesgCategory WARNING = toMesgCategory("WARNING");
	public static final MesgCategory ERROR = toMesgCategory("ERROR");
}
