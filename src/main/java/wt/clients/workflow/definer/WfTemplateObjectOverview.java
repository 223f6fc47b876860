package wt.clients.workflow.definer;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import wt.security.FileAccess;
import wt.util.WTContext;
import wt.util.WTException;

final class WfTemplateObjectOverview extends Panel {

    static final String[] LANGUAGES = { OverviewRB.DEFAULT, OverviewRB.en, OverviewRB.en_US, OverviewRB.en_GB, OverviewRB.fr,
            OverviewRB.de, OverviewRB.it, OverviewRB.es, OverviewRB.ko, OverviewRB.zh_CN, OverviewRB.zh_TW, OverviewRB.ja,
            OverviewRB.ru, OverviewRB.pt_BR };

    private final WfTemplateObjectEditor wfTemplateObjectEditor;
    private final ResourceBundle languages;
    private final Hashtable<String, String> overviews = new Hashtable<String, String>();
    final Choice languageChoice = new Choice();
    final List overviewList = new List(8, false);
    final Button addButton;
    final Button replaceButton;
    final Button downloadButton;

    WfTemplateObjectOverview(WfTemplateObjectEditor wfTemplateObjectEditor) {
        this.wfTemplateObjectEditor = wfTemplateObjectEditor;
        ResourceBundle rb = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB", WTContext.getContext().getLocale());
        languages = ResourceBundle.getBundle("wt.clients.workflow.definer.OverviewRB", WTContext.getContext().getLocale());
        setLayout(new BorderLayout(5, 5));
        Panel north = new Panel(new FlowLayout(FlowLayout.LEFT));
        north.add(new Label(rb.getString("293")));
        north.add(new Label(rb.getString("374")));
        for (String language : LANGUAGES)
            languageChoice.add(languages.getString(language));
        north.add(languageChoice);
        add(north, BorderLayout.NORTH);
        Panel center = new Panel(new BorderLayout());
        center.add(new Label(rb.getString("294")), BorderLayout.NORTH);
        center.add(overviewList, BorderLayout.CENTER);
        add(center, BorderLayout.CENTER);
        Panel south = new Panel(new FlowLayout(FlowLayout.RIGHT));
        addButton = new Button(rb.getString("290"));
        replaceButton = new Button(rb.getString("291"));
        downloadButton = new Button(rb.getString("292"));
        south.add(addButton);
        south.add(replaceButton);
        south.add(downloadButton);
        add(south, BorderLayout.SOUTH);
        addButton.addActionListener(e -> upload(LANGUAGES[languageChoice.getSelectedIndex()]));
        replaceButton.addActionListener(e -> {
            String language = selectedLanguage();
            if (language != null)
                upload(language);
        });
        downloadButton.addActionListener(e -> {
            String language = selectedLanguage();
            if (language != null)
                download(language);
        });
    }

    void initialize() throws WTException {
        overviews.clear();
        for (String language : LANGUAGES) {
            String text = wfTemplateObjectEditor.getWfTemplate().getOverview(language);
            if (text != null)
                overviews.put(language, text);
        }
        boolean editable = wfTemplateObjectEditor.isEditable();
        addButton.setEnabled(editable);
        replaceButton.setEnabled(editable);
        refresh();
    }

    void save() throws WTException {
        for (String language : LANGUAGES)
            wfTemplateObjectEditor.getWfTemplate().setOverview(language, overviews.get(language));
    }

    void cancel() throws WTException {
        initialize();
    }

    private String selectedLanguage() {
        String shown = overviewList.getSelectedItem();
        for (String language : LANGUAGES)
            if (overviews.containsKey(language) && languages.getString(language).equals(shown))
                return language;
        return null;
    }

    private void refresh() {
        overviewList.removeAll();
        for (String language : LANGUAGES)
            if (overviews.containsKey(language))
                overviewList.add(languages.getString(language));
    }

    private void upload(String language) {
        File file = chooseFile(FileDialog.LOAD);
        if (file == null)
            return;
        try {
            overviews.put(language, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            refresh();
        }
        catch (IOException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, e.toString(), null, JOptionPane.ERROR_MESSAGE);
        }
    }

    private void download(String language) {
        File file = chooseFile(FileDialog.SAVE);
        if (file == null)
            return;
        try {
            Files.write(file.toPath(), overviews.get(language).getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e) {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, e.toString(), null, JOptionPane.ERROR_MESSAGE);
        }
    }

    private File chooseFile(int mode) {
        FileAccess fileAccess = FileAccess.getFileAccess(Util.getParentFrame(this));
        FileDialog dialog = fileAccess.newFileDialog(Util.getParentFrame(this));
        dialog.setMode(mode);
        fileAccess.FileDialog_show(dialog);
        return dialog.getFile() == null ? null : new File(dialog.getDirectory(), dialog.getFile());
    }
}
