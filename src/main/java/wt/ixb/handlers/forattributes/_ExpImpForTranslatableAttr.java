package wt.ixb.handlers.forattributes;

import wt.facade.ixb.IxbElement;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.AttributeExporterImporterTemplate;
import wt.translate.Translatable;
import wt.util.WTException;

public abstract class _ExpImpForTranslatableAttr extends AttributeExporterImporterTemplate
{
	protected static final String TRANSLATION_INFO_AUTHORING_LANGUAGE = "translationInfo/authoringLanguage";

	@Override
	public void exportAttribute(Object ob, IxbElement element, Exporter exporter) throws WTException
	{
		String value = getTranslationInfo_authoringLanguage((Translatable) ob, exporter, element);
		if (value != null)
			element.addValue(TRANSLATION_INFO_AUTHORING_LANGUAGE, value);
	}

	@Override
	public Object importAttribute(Object ob, IxbElement element, Importer importer) throws WTException
	{
		return setTranslationInfo_authoringLanguage((Translatable) ob, element.getValue(TRANSLATION_INFO_AUTHORING_LANGUAGE), importer, element);
	}

	protected abstract Object setTranslationInfo_authoringLanguage(Translatable persistable, String value, Importer importer, IxbElement couple)
			throws WTException;

	protected abstract String getTranslationInfo_authoringLanguage(Translatable persistable, Exporter exporter, IxbElement couple)
			throws WTException;
}
