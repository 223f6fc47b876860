package symantec.itools.awt;

import java.awt.Button;
import java.beans.PropertyVetoException;

/**
 * Replaces the LabelButton of the Symantec Visual Cafe runtime (symantec.itools.awt): a push button showing a text,
 * whose text setter may be vetoed.
 */
public class LabelButton extends Button {

	public LabelButton() {
		super();
	}

	public LabelButton(String text) {
		super(text);
	}

	public void setText(String text) throws PropertyVetoException {
		setLabel(text);
	}

	public String getText() {
		return getLabel();
	}
}
