package wt.translate;

import java.util.List;
import java.util.Locale;

import wt.util.WTException;

public interface LanguageSetService {

	public List<Locale> getSelectedSourceLanguages() throws WTException;

	public List<Locale> getSelectedTargetLanguages() throws WTException;
}
