package wt.lite;

import wt.util.WTProperties;

public class WSFDebug {

	public static final boolean IBA_CONSTRAINT_MUTABILITY = isOn("wt.lite.debug.ibaConstraintMutability");
	public static final boolean CLIENTS_IBA_DEFINITION = isOn("wt.lite.debug.clientsIbaDefinition");
	public static final boolean CLIENTS_IBA_CONTAINER = isOn("wt.lite.debug.clientsIbaContainer");
	public static final boolean CLIENTS_CSM_WIDGETS = isOn("wt.lite.debug.clientsCsmWidgets");
	public static final boolean CLIENTS_WIDGETS = isOn("wt.lite.debug.clientsWidgets");
	public static final boolean WSF_LOADER = isOn("wt.lite.debug.wsfLoader");
	public static final boolean CSM_CONSTRAINT = isOn("wt.lite.debug.csmConstraint");
	public static final boolean CSM_RANKING_SERVICE = isOn("wt.lite.debug.csmRankingService");

	public static void trace(String message, boolean on) {
		if (on)
			System.out.println(message);
	}

	private static boolean isOn(String property) {
		try {
			return WTProperties.getLocalProperties().getProperty(property, false);
		}
		catch (Throwable t) {
			throw new ExceptionInInitializerError(t);
		}
	}
}
