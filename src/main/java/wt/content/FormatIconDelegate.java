package wt.content;

import java.lang.reflect.InvocationTargetException;

import com.ptc.core.meta.common.AttributeTypeIdentifier;
import com.ptc.core.meta.type.common.TypeInstance;

import wt.fc.IconDelegate;
import wt.fc.WTObject;
import wt.util.IconSelector;
import wt.util.WTException;

public class FormatIconDelegate extends IconDelegate {

	static final long serialVersionUID = 1;

	@Override
	public IconSelector getStandardIconSelector() throws WTException, IllegalAccessException, InvocationTargetException {
		IconSelector selector = super.getStandardIconSelector();
		String formatIcon = getFormatIcon();
		if (formatIcon == null || formatIcon.length() == 0) {
			return selector;
		}
		IconSelector formatSelector = new IconSelector(formatIcon);
		formatSelector.setAdornments(selector.getAdornments());
		return formatSelector;
	}

	private String getFormatIcon() throws WTException {
		DataFormat format = null;
		WTObject object = getObject(false);
		if (object instanceof FormatContentHolder) {
			DataFormatReference reference = ((FormatContentHolder) object).getFormat();
			format = (reference == null) ? null : reference.getDataFormat();
		} else if (object == null && getTypeInstanceObject() != null && IDENTIFIER_FACTORY != null) {
			TypeInstance typeInstance = getTypeInstanceObject();
			Object name = typeInstance.get((AttributeTypeIdentifier) getIdentifier("format.name", FormatContentHolder.class.getName()));
			format = (name == null) ? null : ContentHelper.service.getFormatByName(String.valueOf(name));
		}
		return (format == null) ? null : format.getStandardIconStr();
	}
}
