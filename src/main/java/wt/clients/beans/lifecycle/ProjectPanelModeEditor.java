package wt.clients.beans.lifecycle;

import java.beans.PropertyEditorSupport;

public class ProjectPanelModeEditor extends PropertyEditorSupport {

	private static final String[] TAGS = { "CREATE_MODE", "VIEW_MODE", "REASSIGN_MODE" };
	private static final int[] MODES = { ProjectPanel.CREATE_MODE, ProjectPanel.VIEW_MODE, ProjectPanel.REASSIGN_MODE };

	public String[] getTags() {
		return TAGS.clone();
	}

	public String getAsText() {
		int mode = ((Integer) getValue()).intValue();
		for (int i = 0; i < MODES.length; i++)
			if (MODES[i] == mode)
				return TAGS[i];
		return String.valueOf(mode);
	}

	public void setAsText(String text) {
		for (int i = 0; i < TAGS.length; i++)
			if (TAGS[i].equals(text)) {
				setValue(Integer.valueOf(MODES[i]));
				return;
			}
		setValue(Integer.valueOf(text.trim()));
	}

	public String getJavaInitializationString() {
		return String.valueOf(getValue());
	}
}
