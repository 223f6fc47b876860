package wt.clients.workflow.definer;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.util.Hashtable;
import java.util.ResourceBundle;

import wt.util.WTContext;
import wt.util.WTException;

final class WfTemplateObjectOverview extends Panel {

    static final String[] LANGUAGES = { OverviewRB.DEFAULT, OverviewRB.en, OverviewRB.en_US, OverviewRB.en_GB, OverviewRB.fr,
            OverviewRB.de, OverviewRB.it, OverviewRB.es, OverviewRB.ko, OverviewRB.zh_CN, OverviewRB.zh_TW, OverviewRB.ja,
            OverviewRB.ru, OverviewRB.pt_BR };

    private final WfTemplateObjectEditor wfTemplateObjectEditor;
    private final Hashtable<String, String> overviews = new Hashtable<String, String>();
    private int shown = 0;
    final Choice languageChoice = new Choice();
    final TextArea overviewTextArea = new TextArea(10, 50);

    WfTemplateObjectOverview(WfTemplateObjectEditor wfTemplateObjectEditor) {
        this.wfTemplateObjectEditor = wfTemplateObjectEditor;
        ResourceBundle rb = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB", WTContext.getContext().getLocale());
        setLayout(new BorderLayout(5, 5));
        Panel north = new Panel(new FlowLayout(FlowLayout.LEFT));
        north.add(new Label(rb.getString("293")));
        north.add(new Label(rb.getString("294")));
        ResourceBundle languages = ResourceBundle.getBundle("wt.clients.workflow.definer.OverviewRB", WTContext.getContext().getLocale());
        for (String language : LANGUAGES)
            languageChoice.add(languages.getString(language));
        north.add(languageChoice);
        add(north, BorderLayout.NORTH);
        add(overviewTextArea, BorderLayout.CENTER);
        languageChoice.addItemListener(e -> {
            overviews.put(LANGUAGES[shown], overviewTextArea.getText());
            shown = languageChoice.getSelectedIndex();
            overviewTextArea.setText(overviews.get(LANGUAGES[shown]));
        });
    }

    void initialize() throws WTException {
        overviews.clear();
        for (String language : LANGUAGES) {
            String text = wfTemplateObjectEditor.getWfTemplate().getOverview(language);
            overviews.put(language, text == null ? "" : text);
        }
        shown = languageChoice.getSelectedIndex() < 0 ? 0 : languageChoice.getSelectedIndex();
        overviewTextArea.setText(overviews.get(LANGUAGES[shown]));
        overviewTextArea.setEditable(wfTemplateObjectEditor.isEditable());
    }

    void save() throws WTException {
        overviews.put(LANGUAGES[shown], overviewTextArea.getText());
        for (String language : LANGUAGES)
            wfTemplateObjectEditor.getWfTemplate().setOverview(language, overviews.get(language));
    }

    void cancel() throws WTException {
        initialize();
    }
}
