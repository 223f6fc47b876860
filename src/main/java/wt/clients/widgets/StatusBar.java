package wt.clients.widgets;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class StatusBar extends JPanel
{
    private final TreeMap<Integer, List<StatusMessage>> queues = new TreeMap<Integer, List<StatusMessage>>();
    private final JLabel text = new JLabel(" ");

    public StatusBar()
    {
        super(new BorderLayout());
        text.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
        add(text, BorderLayout.CENTER);
    }

    public synchronized void push(int queue, StatusMessage statusMessage)
    {
        List<StatusMessage> messages = queues.get(queue);
        if (messages == null)
        {
            messages = new ArrayList<StatusMessage>();
            queues.put(queue, messages);
        }
        messages.add(statusMessage);
        showCurrent();
    }

    public synchronized void pop(int queue, StatusMessage statusMessage)
    {
        List<StatusMessage> messages = queues.get(queue);
        if (messages != null)
        {
            int last = messages.lastIndexOf(statusMessage);
            if (last >= 0)
                messages.remove(last);
        }
        showCurrent();
    }

    public synchronized void clear(int queue, StatusMessage statusMessage)
    {
        List<StatusMessage> messages = queues.get(queue);
        if (messages != null)
        {
            while (messages.remove(statusMessage))
                ;
        }
        showCurrent();
    }

    public synchronized String getText()
    {
        for (List<StatusMessage> messages : queues.values())
        {
            if (!messages.isEmpty())
                return messages.get(messages.size() - 1).getMessage();
        }
        return "";
    }

    private void showCurrent()
    {
        String current = getText();
        text.setText(current.length() == 0 ? " " : current);
    }
}
