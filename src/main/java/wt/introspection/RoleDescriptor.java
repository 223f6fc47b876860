package wt.introspection;

import java.io.Serializable;
import java.util.Locale;

import wt.util.WTContext;
import wt.util.WTStringUtilities;

public class RoleDescriptor implements Serializable, RoleInfo {
	static final long serialVersionUID = 1;

	public static final int UNBOUNDED = -1;

	private String name;
	private String linkClassname;
	private String validClassname;
	private int cardinality;
	private boolean optional;
	private boolean navigable;
	private boolean autoNavigate;
	private boolean owner;
	private boolean cascade;
	private transient String absoluteDir = null;
	private transient volatile LinkInfo linkInfo;

	public RoleDescriptor(String name, String linkClassname, String validClassname, int cardinality,
			boolean optional, boolean navigable, boolean autoNavigate, boolean owner, boolean cascade) {
		this.name = name;
		this.linkClassname = linkClassname;
		this.validClassname = validClassname;
		this.cardinality = cardinality;
		this.optional = optional;
		this.navigable = navigable;
		this.autoNavigate = autoNavigate;
		this.owner = owner;
		this.cascade = cascade;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		Locale locale = WTContext.getContext().getLocale();
		String displayName = ClassInfo.resourceLookup(ClassInfo.DISPLAY_NAME, linkClassname + '.' + name, locale);
		if (displayName == null) {
			return WTStringUtilities.toDisplayName(name);
		}
		return displayName;
	}

	public LinkInfo getLinkInfo() throws WTIntrospectionException {
		if (linkInfo == null) {
			linkInfo = WTIntrospector.getLinkInfo(linkClassname, absoluteDir);
		}
		return linkInfo;
	}

	public RoleDescriptor getOtherRole() throws WTIntrospectionException {
		return getLinkInfo().getOtherRole(this);
	}

	public ClassInfo getValidClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(validClassname, absoluteDir);
	}

	public Class getValidClass() throws WTIntrospectionException {
		return ClassInfo.loadClass(validClassname);
	}

	/**
	 * @return the upper bound of the role, or UNBOUNDED
	 */
	public int getCardinality() {
		return cardinality;
	}

	public boolean isMultiple() {
		return cardinality != 1;
	}

	public boolean isUnbounded() {
		return cardinality == UNBOUNDED;
	}

	public boolean isOptional() {
		return optional;
	}

	public boolean isNavigable() {
		return navigable;
	}

	public boolean isAutoNavigate() {
		return autoNavigate;
	}

	public void setAutoNavigate(boolean autoNavigate) {
		this.autoNavigate = autoNavigate;
	}

	public boolean isOwner() {
		return owner;
	}

	public boolean isCascade() {
		return cascade;
	}

	void setAbsoluteDir(String absoluteDir) {
		this.absoluteDir = absoluteDir;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof RoleDescriptor) && name.equals(((RoleDescriptor) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return WTStringUtilities.tail(getClass().getName(), '.') + " " + linkClassname + '.' + name;
	}
}
