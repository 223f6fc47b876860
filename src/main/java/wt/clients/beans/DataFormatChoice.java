package wt.clients.beans;

import java.awt.Choice;
import java.beans.Beans;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.clients.util.EnumeratedChoice;
import wt.content.ContentHelper;
import wt.log4j.LogR;
import wt.util.WTException;

public class DataFormatChoice extends Choice {

    private static final Logger logger = LogR.getLogger(DataFormatChoice.class.getName());

    private boolean allChoiceAllowed;
    private boolean blankChoiceAllowed;
    private Vector formatNames = new Vector();

    public DataFormatChoice() {
        if (!Beans.isDesignTime()) {
            try {
                formatNames = ContentHelper.service.getFormatNames();
            } catch (WTException e) {
                logger.error("The data formats could not be read", e);
            }
        }
        redrawList();
    }

    public boolean isAllChoiceAllowed() {
        return allChoiceAllowed;
    }

    public void setAllChoiceAllowed(boolean allChoiceAllowed) {
        this.allChoiceAllowed = allChoiceAllowed;
        redrawList();
    }

    public boolean isBlankChoiceAllowed() {
        return blankChoiceAllowed;
    }

    public void setBlankChoiceAllowed(boolean blankChoiceAllowed) {
        this.blankChoiceAllowed = blankChoiceAllowed;
        redrawList();
    }

    protected void redrawList() {
        removeAll();
        if (blankChoiceAllowed)
            addItem("");
        if (allChoiceAllowed)
            addItem(EnumeratedChoice.getLocalizedValue("0"));
        for (int i = 0; i < formatNames.size(); i++)
            addItem((String) formatNames.elementAt(i));
    }
}
