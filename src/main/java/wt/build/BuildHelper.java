package wt.build;

import wt.method.MethodContext;
import wt.occurrence.UsesOccurrence;
import wt.services.ServiceFactory;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class BuildHelper {

	private static final String BUILTCACHE = "StandardBuildService.BuiltCache";

	public static final BuildService service = ServiceFactory.getService(BuildService.class);

	private BuildHelper() {
	}

	public static boolean isMarkedAsBuilt(BuildableObject buildable) {
		BuildReference reference = buildable.getSourceIdentification();
		return reference != null && reference.getApplicationTag() != null;
	}

	public static void markAsBuilt(BuildableObject buildable, BuildReference reference) throws WTException {
		try {
			buildable.setSourceIdentification(reference);
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	public static void markAsNeeded(BuildableObject buildable, boolean needed) {
		BuildReference reference = buildable.getSourceIdentification();
		if (reference != null)
			reference.setBuiltByApplication(needed);
	}

	public static boolean isBuiltByApplication(BuildableObject buildable) {
		BuildReference reference = buildable.getSourceIdentification();
		return reference != null && reference.isBuiltByApplication();
	}

	public static BuildReference makeBuildReference(String applicationTag, UsesOccurrence sourceOccurrence) throws WTException {
		return BuildReference.newBuildReference(applicationTag, String.valueOf(sourceOccurrence.getUsesOccurrenceIdentifier()));
	}

	public static boolean isBuildInProcess() {
		return MethodContext.getContext().get(BUILTCACHE) != null;
	}
}
