package wt.clients.beans.query;

import java.beans.PropertyDescriptor;
import java.sql.Timestamp;

import wt.content.DataFormatReference;
import wt.fc.EnumeratedType;
import wt.folder.CabinetReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.lifecycle.LifeCycleTemplateReference;
import wt.org.WTPrincipalReference;
import wt.team.TeamDistributionListReference;
import wt.team.TeamReference;
import wt.team.TeamTemplateReference;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.vc.VersionIdentifier;
import wt.vc.views.ViewReference;

public class WTBusinessInfo {

	public static final Class BoolTYPE = boolean.class;
	public static final Class FltTYPE = float.class;
	public static final Class IntTYPE = int.class;
	public static final Class LongTYPE = long.class;
	public static final Class StrTYPE = String.class;
	public static final Class TimeTYPE = Timestamp.class;
	public static final Class VerIdTYPE = VersionIdentifier.class;
	public static final Class PRefTYPE = WTPrincipalReference.class;
	public static final Class CRefTYPE = CabinetReference.class;
	public static final Class TeamTemplateRefTYPE = TeamTemplateReference.class;
	public static final Class TeamRefTYPE = TeamReference.class;
	public static final Class TeamDistributionListRefTYPE = TeamDistributionListReference.class;
	public static final Class ViewRefTYPE = ViewReference.class;
	public static final Class LifeCycleRefTYPE = LifeCycleTemplateReference.class;
	public static final Class DataFormatRefTYPE = DataFormatReference.class;

	private final String classname;
	private final ClassInfo classInfo;

	public WTBusinessInfo(String classname) throws WTIntrospectionException {
		this.classname = classname;
		classInfo = WTIntrospector.getClassInfo(classname);
	}

	public String getClassname() {
		return classname;
	}

	public String getBusinessClassDisplayName() {
		return classInfo.getDisplayName(WTContext.getContext().getLocale());
	}

	public static EnumeratedType[] getAttributeValueSet(PropertyDescriptor descriptor) {
		Class type = descriptor.getPropertyType();
		try {
			return (EnumeratedType[]) type.getMethod("get" + type.getSimpleName() + "Set").invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new WTRuntimeException(e);
		}
	}
}
