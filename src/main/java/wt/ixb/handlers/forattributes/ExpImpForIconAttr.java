package wt.ixb.handlers.forattributes;

import java.io.File;
import java.io.IOException;

import com.ptc.core.meta.type.mgmt.server.TypeDefinition;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.util.WTException;
import wt.util.WTProperties;

public class ExpImpForIconAttr extends AttributeExporterImporterTemplate {

	static final String ICON = "icon";
	static final String ICON_NAME = "iconName";
	static final String CONTENT_ID = "contentId";
	private static final String NULL_VALUE = " ((null))";

	@Override
	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException {
		if (!(ob instanceof TypeDefinition)) {
			return;
		}
		String icon = ((TypeDefinition) ob).getIcon();
		if (icon == null || icon.trim().length() == 0) {
			return;
		}
		IxbElement iconElement = element.addElement(ICON);
		iconElement.addValue(ICON_NAME, icon);
		File file = new File(getCodebase(), icon);
		String contentId = file.isFile() ? exporter.getApplicationExportHandler().storeContent(file, icon) : null;
		iconElement.addValue(CONTENT_ID, contentId == null ? NULL_VALUE : contentId);
	}

	private static String getCodebase() throws WTException {
		try {
			return WTProperties.getServerProperties().getProperty("wt.codebase.location");
		} catch (IOException e) {
			throw new WTException(e);
		}
	}
}
