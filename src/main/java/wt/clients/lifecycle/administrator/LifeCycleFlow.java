package wt.clients.lifecycle.administrator;

import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.LayoutManager;
import java.awt.Panel;
import java.awt.Point;
import java.awt.ScrollPane;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The LifeCycleFlow displays the "ordered" relationship between a set
 * of Phase objects and allows the user to select an individual
 * Phase.
 */
public class LifeCycleFlow extends Panel implements ItemSelectable {
    String clickHereString = null;
//
//  main()
//  Test driver that shows an empty flow in a frame.
//
    static public void main(String [] args)
    {
        class DriverFrame extends Frame
        {
          public DriverFrame()
          {
                addWindowListener(new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        dispose();
                        System.exit(0);
                    }
                });

                setLayout(new BorderLayout());
                setSize(600,400);
                add(new LifeCycleFlow());
            }
         }

        (new DriverFrame()).show();
    }
//
// Instance Variables
//
    Phase selected             = null;

    /**
     * The listener chain is transient, so it is not serialized. Listeners must be added again
     * after deserialization.
     */
    transient ItemListener itemListener;
    FlowEditor  flowEditor     = new FlowEditor();
    ScrollPane scrollPane      = new ScrollPane();
//
//   Public Methods:
//

    /** Create a Template
     */
    public LifeCycleFlow() {
        super();
        // super.setLayout is used because this class's own setLayout does nothing.
        super.setLayout(new BorderLayout());
        scrollPane.add(flowEditor);
        add("Center", scrollPane);
    }
    public void addNotify() {
        super.addNotify();
        ResourceBundle resources = null;
        // Get a handle to my resource bundle
        resources = ResourceBundle.getBundle("wt.clients.lifecycle.administrator.LifeCycleAdminRB", this.getLocale());
        // The hint text is loaded here because the locale comes from the component, and paint
        // reads it only while a Phase is selected.
        clickHereString = resources.getString("96");
    }
    protected LifeCycleDefinitionPanel getLifeCyclePanel() {
	// The parent must be a LifeCycleDefinitionPanel, or this cast throws ClassCastException.
	return (LifeCycleDefinitionPanel)getParent();
    }

    // The template used to check whether the life cycle is basic
    CLifeCycleTemplate cLifeCycleTemplate;
    /**
     * Sets the CLifeCycleTemplate
     */
    protected void setCLifeCycleTemplate(CLifeCycleTemplate cLifeCycleTemplate) {
        this.cLifeCycleTemplate = cLifeCycleTemplate;
    }


    /** Fixed preferred size of this panel. */
    public Dimension getPreferredSize() {
        // A fixed wide size lets the flow extend past the visible area of an enclosing container.
        return new Dimension(2000, 120);
    }
    public Dimension getMinimumSize() {
      return new Dimension(2000, 120);
      }

    /** Do nothing - prevent change of layout. */
    public void setLayout(LayoutManager layout) {}
    //
    // LifeCycle methods
    //

    //
    protected void insertPhase(Phase phase) {
        flowEditor.insertPhase(phase);
    }
    protected void addPhase(Phase phase) {
        flowEditor.addPhase(phase);
    }
    protected void addPhaseNoSelect(Phase phase) {
        flowEditor.addPhaseNoSelect(phase);
    }
    protected void removePhase(Phase phase) {
        flowEditor.removePhase(phase);
    }
    protected void markCurrent(Phase phase) {
        flowEditor.markCurrent(phase);
    }
    protected Phase getSelectedItem() {
        return selected;
    }
    /**
     * Returns at most one item. The array is empty when no Phase is selected, including when the
     * whole editor is selected.
     */
    public Object[] getSelectedObjects() {
        Object[] retval;
        if (selected != null) {
            retval = new Object[1];
            retval[0] = selected;
        } else {
            retval = new Object[0];
        }
        return retval;
    }
    /**
     * AWTEventMulticaster builds a new chain each time. Synchronizing keeps concurrent add and
     * remove calls from losing a listener.
     */
    public synchronized void addItemListener(ItemListener l) {
        itemListener = AWTEventMulticaster.add(itemListener, l);
    }
    public synchronized void removeItemListener(ItemListener l) {
        itemListener = AWTEventMulticaster.remove(itemListener, l);
    }

    /**
     * Listeners are called directly on the calling thread, before the selection call returns.
     */
    protected void processItemEvent(ItemEvent e) {
        if (itemListener != null) {
           itemListener.itemStateChanged(e);
        }
    }
    private boolean viewMode = false;
    protected void setViewMode(boolean mode) {
      viewMode = mode;
    }
    protected boolean isViewMode() {
      return viewMode;
    }
    /** Panel that lays out and draws the Phases. */
    class FlowEditor extends Panel{
        Dimension size = new Dimension(1000, 100);
        Vector phaseVector = new Vector(5);
        Image offscreen;
        Dimension offscreensize;
        Graphics offgraphics;

        protected FlowEditor () {
            super();
            // With no layout manager, Phases are positioned only by validate.
            setLayout(null);
            addMouseListener(new TemplateMouseListener());
            setBackground(Color.white);
        }
        /** Set the preferred size of this editor. */
        public void setPreferredSize(Dimension d) {
            size = d;
        }
        /** Return the preferred size of this editor. */
        public Dimension getPreferredSize() {
            return size;
        }
        protected void insertPhase(Phase p) {
            // Validate the state name
            // if we are Basic (Not Advanced) check for uniqueness
            if(!isValidPhaseName(p.getState(),false)) {
                return;
            }
            // If there's no phase selected, add the phase to the end of the list
            if (selected == null) {
                phaseVector.addElement(p);
            }
            // Otherwise, insert the Phase before the selected one
            else {
                // The new Phase goes just before the selected one, which pushes the selected Phase
                // one slot to the right. This relies on the selected Phase being in phaseVector.
                phaseVector.insertElementAt(p, phaseVector.indexOf(selected));
            }

            // Set the Listener to the Phase
            // PhaseMouseListener manages both mouse and mouse motion
            PhaseMouseListener pml = new PhaseMouseListener();
            // One listener object handles both press/release and drag, because it keeps the press
            // point between events.
            p.addMouseListener(pml);
            p.addMouseMotionListener(pml);
            // Add the Phase to the Panel
            add(p);
            // Revalidate everything
            this.validate();
            // Select the new Phase
            select(p);
        }
        protected void addPhase(Phase p) {
            // The Phase is only selected when it was really added. If validation rejects it,
            // select still runs on it.
            addPhaseNoSelect(p);
            select(p);
        }
        /**
         * Adds the Phase to the current Editor Panel without
         * selecting it
         */
        protected void addPhaseNoSelect(Phase p) {

            // Validate the state name
            // if we are Basic (Not Advanced) check for uniqueness
            if(!isValidPhaseName(p.getState(),false)) {
                return;
            }
            // Add the Phase to the "vector" of Phases
            phaseVector.addElement(p);
            // Init the Mouse Listener for the phase
            PhaseMouseListener pml = new PhaseMouseListener();
            p.addMouseListener(pml);
            p.addMouseMotionListener(pml);
            // Add the Phase to the Panel
            add(p);
            // Validate the whole GUI
            this.validate();
        }
        protected void removePhase(Phase p) {
            phaseVector.removeElement(p);
            remove(p);
            if (p == selected) {
                // Removing the selected Phase hands the selection to the whole editor. That clears
                // "selected" and fires a SELECTED event whose item is this FlowEditor, not a
                // Phase.
                select(this);
            }
            validate();
            repaint();
        }

        protected void markCurrent(Phase p) {
            // Set the Current state false on all the Phase's
            int count = phaseVector.size();

            for (int i = 0; i < count; i++) {
                ((Phase)phaseVector.elementAt(i)).setCurrent(false);
            }

            // A null Phase leaves every Phase not current.
            if (p != null) {
                // Set the specified Phase to be the current one.
                p.setCurrent(true);
            }
        }

        /** Mark an object selected. */
        protected void select(Phase p) {
            if (selected != null) {
                deselect(selected);
            }
            // p must not be null, because setSelected is called on it next. To clear the
            // selection, use select(FlowEditor) instead.
            selected = p;

            selected.setSelected(true);
            fireItemEventSelect(selected);
            repaint();
        }
        /** Handle entire editor as object selected. */
        protected void select(FlowEditor ed) {
            if (selected != null) {
                deselect(selected);
                selected = null;
            }
            fireItemEventSelect(ed);
            repaint();
        }
        protected void fireItemEventSelect(Object item) {
            processItemEvent(new ItemEvent(LifeCycleFlow.this, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
        }

        /** Handle entire editor as object de-selected. */
        protected void deselect(FlowEditor ed) {
            // The currently selected Phase, if any, is deselected before the editor's own
            // DESELECTED event is fired.
            if (ed  != null) {
                deselect(selected);
                processItemEvent(new ItemEvent(LifeCycleFlow.this, ItemEvent.ITEM_STATE_CHANGED, ed, ItemEvent.DESELECTED));
            }
        }
        /** Unmark an object selected. */
        protected void deselect(Phase p) {
            if (p  != null) {
                p.setSelected(false);
                processItemEvent(new ItemEvent(LifeCycleFlow.this, ItemEvent.ITEM_STATE_CHANGED, p, ItemEvent.DESELECTED));
            }
        }
        public void validate() {
            Phase last = null;
            // Set a starting x location of the first phase
            int lastx = 20;
            // Set a starting y location of the first phase
            int lasty = 35;
            Phase current = null;
            // Store the size of the vector of Phases
            int size = phaseVector.size();

            // iterate over all Phases...
            for (int i = 0; i < size; i++) {
                //Get the current Phase
                current = (Phase)phaseVector.elementAt(i);
                // final call to force recalc of Phase width and height
                current.updateSize();

                current.setLocation(lastx, lasty);
                // Adjust the value of "lastx" to be the right edge location.
                lastx += current.getSize().width;

            }
            // The preferred width is the right edge of the last Phase, so the ScrollPane can
            // scroll to it. For example, widths 100 and 80 give 20+100+80 = 200. The current
            // height is kept.
            LifeCycleFlow.this.flowEditor.setPreferredSize(new Dimension(lastx, flowEditor.getHeight()));
            LifeCycleFlow.this.flowEditor.revalidate();
        }

        public void update(Graphics g) {
            // Skipping the default clear before painting avoids flicker, because paint fills the
            // whole buffer itself.
            paint(g);
        }

        // Double-buffered painting
        public synchronized void paint(Graphics g) {
            Dimension d  = getSize();

            // With zero width there is nothing to draw, and no image of zero width is created.
            if (d.width == 0) {
                return;
            }
            // The buffer is rebuilt only on first paint or after a resize. Otherwise the image is
            // reused.
            if (offscreen == null || d.width != offscreensize.width || d.height != offscreensize.height) {
                offscreen = createImage(d.width, d.height);
                offscreensize = d;
                offgraphics = offscreen.getGraphics();
                offgraphics.setFont(getFont());
            }
            offgraphics.setColor(getBackground());
            offgraphics.fillRect(0, 0, d.width, d.height);
            // The hint text is drawn only while a Phase is selected.
            if(selected!=null) {
              offgraphics.setColor(Color.gray);
              offgraphics.drawString(clickHereString,5,15);
            }
            offgraphics.setColor(Color.black);
            // Child Phases are painted into the buffer, so they appear in the single drawImage
            // call below.
            super.paint(offgraphics);
            g.drawImage(offscreen, 0, 0, null);
        }
        /**
         * Class which listens for mouse release on the editor
         * and triggers the selection of the whole editor.
         */
        class TemplateMouseListener extends MouseAdapter {
            public void mouseReleased(MouseEvent e) {
                // Releasing the mouse on an empty part of the editor selects the editor itself and
                // clears any Phase selection.
                select(FlowEditor.this);
            }
        }
        /**
         * Class which listens for mouse events/drags on the
         * Phase's and triggers reordering of the Phase's in the Editor.
         */
        class PhaseMouseListener extends MouseAdapter implements MouseMotionListener {
            Phase phase;
            // Initialize "start" and "end" Point variables.
            Point start = new Point();
            Point end = new Point();
            boolean moving = false;

            /**
             * The press point is relative to the Phase. The drag offset is measured from it.
             */
            public void mousePressed(MouseEvent e) {
                // Position the start Point when the mouse is pressed
                start.setLocation(e.getX(), e.getY());

            }

            public void mouseDragged(MouseEvent e) {
                // Dragging is ignored in view mode, so Phases cannot be moved there.
                if (isViewMode()) {
                    return;
                }

                phase = (Phase)e.getSource();
                // Sets the location of the end Point.
                end = phase.getLocation();
                // Only x follows the mouse, so a drag moves the Phase sideways along the row. The
                // y coordinate keeps its laid-out value.
                end.x = end.x + e.getX() - start.x;
                // Sets the new location of the Phase.
                phase.setLocation(end);
                FlowEditor.this.repaint();
            }
            public void mouseMoved(MouseEvent e) {}
            public void mouseReleased(MouseEvent e) {
                boolean found = false;
                phase = (Phase)e.getSource();

                // In view mode the order is fixed, and a release only selects the Phase.
                if (isViewMode()) {
                        FlowEditor.this.select(phase);
			return;
                }

                // Sets the point for the location of the mouse.
                end = phase.getLocation();
                // end becomes the release point in editor coordinates: the Phase location plus the
                // mouse offset inside the Phase.
                end.x = end.x + e.getX();
                end.y = end.y + e.getY();

                // Remember the index of the phase being moved and take it out of the list.
                int originalIndex = FlowEditor.this.phaseVector.indexOf(phase);
                // The dragged Phase is taken out first, so indexes in the loop below count only
                // the other Phases. Each branch reinserts it exactly once.
                FlowEditor.this.phaseVector.removeElement(phase);

                // Find the new position among the other Phase's
                for (int i = 0; i < FlowEditor.this.phaseVector.size(); i++) {
                    Phase p = (Phase)FlowEditor.this.phaseVector.elementAt(i);


                    // Check to see if Phase is the first.
                    // If such, check to see if mouse is located left of it.
                    if(i==0) {
                        if(end.x < p.getLocation().x) {
                            // movePhase is reported only when the position really changes. At
                            // index 0 nothing changes if the Phase was already first.
                            if(originalIndex!=0) {
                                getLifeCyclePanel().movePhase(phase,p);
                            }
                            FlowEditor.this.phaseVector.insertElementAt(phase, 0);
                            found = true;
                            break;
                        }
                    }
                    // Check to see if Phase is last.
                    // If such, check to see if mouse is located right of it.
                    if(i == FlowEditor.this.phaseVector.size()-1) {
                        if(end.x >  p.getLocation().x + p.getSize().width) {
                            // With the Phase removed, the last remaining Phase sits at i = size-1.
                            // The dragged Phase was already last when originalIndex equals i+1,
                            // for example 3 of 4 Phases give i=2 and originalIndex 3.
                            if(originalIndex!=i+1) {
                                // A null target means the Phase goes to the end.
                                getLifeCyclePanel().movePhase(phase,null);
                            }
                            FlowEditor.this.phaseVector.addElement(phase);
                            found = true;
                            break;
                        }
                    }
                    // Check to see if the mouse is located somewhere over the Phase.
                    // If such, place the dragged Phase at that Phase's position.
                    if(p.containsGlobal(end.x, end.y)) {
                        // Dropping onto a Phase takes that Phase's slot and shifts it right.
                        if(originalIndex!=i) {
                            getLifeCyclePanel().movePhase(phase,p);
                        }
                        FlowEditor.this.phaseVector.insertElementAt(phase, i);
                        found = true;
                        break;
                    }
                }
                if(!found) {
                    // If the release point hit no slot, the Phase goes back where it was, so
                    // phaseVector never loses it.
                    FlowEditor.this.phaseVector.insertElementAt(phase, originalIndex);
                }

                // Lay out the Phase's again.
                FlowEditor.this.validate();

                // Select the Phase once a mouse release occurs.
                FlowEditor.this.select(phase);
            }
        }

        /**
         * Method to validate that the name of a state is unique
         */
        protected boolean isValidPhaseName(String state, boolean basic) {
            // if we are Advanced life cycle or the check is skipped, quick get out
            if(!cLifeCycleTemplate.isBasic() || basic) {
                return true;
            }
            ResourceBundle resources = null;
            // Get a handle to my resource bundle
            resources = ResourceBundle.getBundle("wt.clients.lifecycle.administrator.LifeCycleAdminRB", this.getLocale());
            // message string
            String message = null;
            String title = message = resources.getString("133");

            for (int i=0; i<phaseVector.size();i++) {
                String phState = ((Phase)phaseVector.elementAt(i)).getState();
                if(phState==null||phState.length()==0) {
                    continue;
                } else if(phState.equals(state)) {
                    Util.displayMessage(this,resources.getString("130"),title);
                    return false;
                }
            }
            return true;
        }
        /**
         * Method to validate that the list of states is unique
         */
        protected boolean isPhaseNameUnique() {
            // Convert the states to a set of strings
            String states = "";
            for (int i=0; i<phaseVector.size();i++) {
                states = states + ((Phase)phaseVector.elementAt(i)).getState() + " ";
            }
            StringTokenizer tokens = new StringTokenizer(states);
            while(tokens.hasMoreTokens()) {
                String token = tokens.nextToken();
                if(token.length()==0) {
                    continue;
                } else if((" "+states).indexOf(" "+token+" ",(" "+states).indexOf(" "+token+" ")+1)>=0) {
                    return false;
                }
            }
            return true;
        }
    }
}
