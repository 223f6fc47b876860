package wt.ixb.conflictFramework;

public class ElementImportInfoImportSession extends _ElementImportInfoImportSession {
	static final long serialVersionUID = 1L;
}
