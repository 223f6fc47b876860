package wt.clients.workflow.definer;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.util.ResourceBundle;
import java.util.Vector;

import wt.util.WTContext;
import wt.util.WTException;

final class WfTemplateObjectEvents extends Panel {

    private final WfTemplateObjectEditor wfTemplateObjectEditor;
    final List eventList = new List(8);
    final TextField eventTextField = new TextField(30);
    final Button addButton = new Button();
    final Button removeButton = new Button();

    WfTemplateObjectEvents(WfTemplateObjectEditor wfTemplateObjectEditor) {
        this.wfTemplateObjectEditor = wfTemplateObjectEditor;
        ResourceBundle rb = ResourceBundle.getBundle("wt.clients.workflow.definer.DefinerRB", WTContext.getContext().getLocale());
        setLayout(new BorderLayout(5, 5));
        add(new Label(rb.getString("78")), BorderLayout.NORTH);
        add(eventList, BorderLayout.CENTER);
        Panel south = new Panel(new FlowLayout(FlowLayout.LEFT));
        south.add(eventTextField);
        addButton.setLabel(rb.getString("203"));
        removeButton.setLabel(rb.getString("204"));
        south.add(addButton);
        south.add(removeButton);
        add(south, BorderLayout.SOUTH);
        addButton.addActionListener(e -> addEvent());
        removeButton.addActionListener(e -> {
            if (eventList.getSelectedIndex() >= 0)
                eventList.remove(eventList.getSelectedIndex());
        });
    }

    public void initialize() throws WTException {
        eventList.removeAll();
        for (String event : wfTemplateObjectEditor.getWfTemplate().getEventConfiguration().getCustomEvents())
            eventList.add(event);
        eventTextField.setEditable(wfTemplateObjectEditor.isEditable());
        addButton.setEnabled(wfTemplateObjectEditor.isEditable());
        removeButton.setEnabled(wfTemplateObjectEditor.isEditable());
    }

    void save() throws WTException {
        Vector<String> events = new Vector<String>();
        for (String event : eventList.getItems())
            events.addElement(event);
        wfTemplateObjectEditor.getWfTemplate().getEventConfiguration().setCustomEvents(events);
    }

    void addEvent() {
        String event = eventTextField.getText().trim();
        if (event.length() == 0)
            return;
        for (String existing : eventList.getItems())
            if (existing.equals(event))
                return;
        eventList.add(event);
        eventTextField.setText("");
    }
}
