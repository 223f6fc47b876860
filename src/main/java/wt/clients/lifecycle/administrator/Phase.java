package wt.clients.lifecycle.administrator;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import wt.lifecycle.State;
import wt.util.WTContext;

public class Phase extends Component {

    static final long serialVersionUID = 1;

    CPhaseTemplate cPhaseTemplate;
    boolean selected = false;
    boolean current = false;

    public Phase(CPhaseTemplate cPhaseTemplate) {
        this.cPhaseTemplate = cPhaseTemplate;
    }

    protected CPhaseTemplate getCPhaseTemplate() {
        return cPhaseTemplate;
    }

    public String getState() {
        State state = cPhaseTemplate.getPhaseTemplate().getPhaseState();
        return (state == null) ? "" : state.getDisplay(WTContext.getContext().getLocale());
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        repaint();
    }

    public void setCurrent(boolean current) {
        this.current = current;
        repaint();
    }

    public void updateSize() {
        Font font = getFont();
        if (font == null) {
            font = new Font("Dialog", Font.PLAIN, 12);
        }
        FontMetrics metrics = getFontMetrics(font);
        setSize(Math.max(80, metrics.stringWidth(getState()) + 30), metrics.getHeight() + 24);
    }

    public Dimension getPreferredSize() {
        return getSize();
    }

    public boolean containsGlobal(int x, int y) {
        return contains(x - getX(), y - getY());
    }

    public void paint(Graphics g) {
        Dimension d = getSize();
        g.setColor(selected ? new Color(204, 204, 255) : Color.white);
        g.fillRect(0, 0, d.width - 1, d.height - 1);
        g.setColor(Color.black);
        g.drawRect(0, 0, d.width - 1, d.height - 1);
        if (current) {
            g.drawRect(2, 2, d.width - 5, d.height - 5);
        }
        FontMetrics metrics = g.getFontMetrics();
        String state = getState();
        g.drawString(state, (d.width - metrics.stringWidth(state)) / 2, (d.height + metrics.getAscent() - metrics.getDescent()) / 2);
    }
}
