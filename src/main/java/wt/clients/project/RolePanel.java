/*
 * Provides an AWT panel for editing which workflow roles a role holder (the inherited cRoleHolder)
 * carries, with an "available" list on the left, a "selected" list on the right, add and remove
 * buttons between them, and a participants button. setCRoleHolder fills both lists through
 * updateRoleLists and then sets button states through updateRoleButtons, which every list change
 * and button action calls again. Each button action writes the change to the role holder first,
 * and to a CPhaseTemplate as well when the holder is one, and only then moves the name between the
 * two lists. Roles given to addRequiredRole cannot be removed, and with update mode off the panel
 * only shows the selected roles. A static container reference is shared by every instance and is
 * resolved lazily for the participant dialog.
 */
package wt.clients.project;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import wt.clients.gui.ExceptionDialog;
import wt.clients.lifecycle.administrator.CPhaseTemplate;
import wt.clients.util.ParticipantSelectionDialog;
import wt.clients.util.StringVector;
import wt.fc.ReferenceFactory;
import wt.help.NFHelpContext;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.inf.container.WTContainerRef;
import wt.project.Role;
import wt.team.WfRoleHelper;
import wt.util.WTContext;
import wt.util.WTException;

public class RolePanel extends RoleHolderPanel
{
    /**
     * When true, the participant dialog is opened in role-to-role mode, and setting it re-adds the
     * participants button to panel1.
     */
    boolean     definitionMode = false;
    /**
     * Role names used as a set, with each key mapped to itself, naming roles that the remove and
     * remove-all buttons must leave in place.
     */
    Hashtable   requiredRoles = new Hashtable();
    /**
     * Defaults to true; false hides the editing controls and makes updateRoleLists stop after
     * filling the selected list.
     */
    boolean     updateMode = true;
    /**
     * Static, so one container reference is shared by all RolePanel instances once setContext or
     * getContext has set it.
     */
    static WTContainerRef context=null;

    /**
     * Builds a GridBag layout: the available label and list in column 0, the four move buttons in
     * column 1, the selected label and list in column 2, and the participants panel in column 4.
     * Both lists take all extra space through their weights.
     */
    public RolePanel()
    {
        // Looked up with the overridden getLocale, so the bundle follows the WTContext locale and
        // not the component's own locale.
        ResourceBundle rb = ResourceBundle.getBundle("wt.clients.project.ProjectRB", getLocale());


        setLayout(new GridBagLayout());
        // The fixed sizes and setBounds values are replaced by the GridBagLayout whenever the
        // panel is laid out, so only the constraints decide the final placement.
        setSize(492,185);
        setBackground(Color.lightGray);
        availableRolesLabel = new Label(rb.getString("76"));
        availableRolesLabel.setBounds(15,10,116,23);
        availableRolesLabel.setName("availableRolesLabel");
        GridBagConstraints gbc_availableRolesLabel = new GridBagConstraints();
        gbc_availableRolesLabel.gridx = 0;
        gbc_availableRolesLabel.gridy = 0;
        gbc_availableRolesLabel.anchor = GridBagConstraints.WEST;
        gbc_availableRolesLabel.fill = GridBagConstraints.NONE;
        gbc_availableRolesLabel.insets = new Insets(10, 15, 0, 0);
        ((GridBagLayout)getLayout()).setConstraints(availableRolesLabel, gbc_availableRolesLabel);
        add(availableRolesLabel);
        availableList = new List(4);
        availableList.setBounds(15,33,113,142);
        availableList.setName("availableList");
        GridBagConstraints gbc_availableList = new GridBagConstraints();
        gbc_availableList.gridx = 0;
        gbc_availableList.gridy = 1;
        gbc_availableList.gridheight = 2;
        gbc_availableList.weightx = 1.0;
        gbc_availableList.weighty = 1.0;
        gbc_availableList.fill = GridBagConstraints.BOTH;
        gbc_availableList.insets = new Insets(0, 15, 10, 10);
        ((GridBagLayout)getLayout()).setConstraints(availableList, gbc_availableList);
        add(availableList);
        actionPanel = new Panel();
        // Four rows in one column with a 5 pixel vertical gap, one row for each move button added
        // below.
        actionPanel.setLayout(new GridLayout(4, 1, 0, 5));
        actionPanel.setBounds(138,55,104,107);
        GridBagConstraints gbc_actionPanel = new GridBagConstraints();
        gbc_actionPanel.gridx = 1;
        gbc_actionPanel.gridy = 1;
        gbc_actionPanel.gridheight = 2;
        gbc_actionPanel.fill = GridBagConstraints.NONE;
        gbc_actionPanel.insets = new Insets(0, 0, 0, 0);
        ((GridBagLayout)getLayout()).setConstraints(actionPanel, gbc_actionPanel);
        add(actionPanel);
        addButton = new Button();
        // The button texts set here are placeholders; localize replaces them from the resource
        // bundle once the panel is added to a displayed container.
        addButton.setLabel("XAdd>>X");
        addButton.setName("addButton");
        addButton.setBounds(0,0,104,23);
        addButton.setBackground(Color.lightGray);
        actionPanel.add(addButton);
        addAllButton = new Button();
        addAllButton.setLabel("XAdd All>>X");
        addAllButton.setName("addAllButton");
        addAllButton.setBounds(0,28,104,23);
        addAllButton.setBackground(Color.lightGray);
        actionPanel.add(addAllButton);
        removeButton = new Button();
        removeButton.setLabel("X<<RemoveX");
        removeButton.setName("removeButton");
        removeButton.setBounds(0,56,104,23);
        removeButton.setBackground(Color.lightGray);
        actionPanel.add(removeButton);
        // Disabled at start because nothing is selected yet; updateRoleButtons takes over the
        // enabled state from here on.
        removeButton.setEnabled(false);
        removeAllButton = new Button();
        removeAllButton.setLabel("X<<Remove AllX");
        removeAllButton.setName("removeAllButton");
        removeAllButton.setBounds(0,84,104,23);
        removeAllButton.setBackground(Color.lightGray);
        actionPanel.add(removeAllButton);
        // This text is replaced with the bundle string for key 77 in localize.
        selectedRolesLabel = new Label("77");
        selectedRolesLabel.setBounds(0,0,115,23);
        selectedRolesLabel.setName("selectedRolesLabel");
        GridBagConstraints gbc_selectedRolesLabel = new GridBagConstraints();
        gbc_selectedRolesLabel.gridx = 2;
        gbc_selectedRolesLabel.gridy = 0;
        gbc_selectedRolesLabel.anchor = GridBagConstraints.WEST;
        gbc_selectedRolesLabel.fill = GridBagConstraints.NONE;
        gbc_selectedRolesLabel.insets = new Insets(10, 10, 0, 0);
        ((GridBagLayout)getLayout()).setConstraints(selectedRolesLabel, gbc_selectedRolesLabel);
        add(selectedRolesLabel);
        selectedList = new List(4);
        selectedList.setBounds(252,33,113,142);
        selectedList.setName("selectedList");
        GridBagConstraints gbc_selectedList = new GridBagConstraints();
        gbc_selectedList.gridx = 2;
        gbc_selectedList.gridy = 1;
        gbc_selectedList.gridheight = 2;
        gbc_selectedList.weightx = 1.0;
        gbc_selectedList.weighty = 1.0;
        gbc_selectedList.fill = GridBagConstraints.BOTH;
        gbc_selectedList.insets = new Insets(0, 10, 10, 10);
        ((GridBagLayout)getLayout()).setConstraints(selectedList, gbc_selectedList);
        add(selectedList);
        panel1 = new Panel();
        panel1.setLayout(new GridLayout(4, 1, 0, 5));
        panel1.setBounds(375,55,102,107);
        GridBagConstraints gbc_panel1 = new GridBagConstraints();
        gbc_panel1.gridx = 4;
        gbc_panel1.gridy = 1;
        gbc_panel1.gridheight = 2;
        gbc_panel1.fill = GridBagConstraints.NONE;
        gbc_panel1.insets = new Insets(0, 0, 0, 15);
        ((GridBagLayout)getLayout()).setConstraints(panel1, gbc_panel1);
        add(panel1);
        participantsButton = new Button();
        participantsButton.setLabel("XParticipants...X");
        participantsButton.setName("participantsButton");
        participantsButton.setBounds(0,28,102,23);
        participantsButton.setBackground(Color.lightGray);
        panel1.add(participantsButton);
        participantsButton.setEnabled(false);
        // One SymAction instance serves all five buttons and the selected list, and it dispatches
        // by comparing the event source.
        SymAction lSymAction = new SymAction();
        addButton.addActionListener(lSymAction);
        addAllButton.addActionListener(lSymAction);
        removeButton.addActionListener(lSymAction);
        removeAllButton.addActionListener(lSymAction);
        SymItem lSymItem = new SymItem();
        selectedList.addItemListener(lSymItem);
        availableList.addItemListener(lSymItem);
        participantsButton.addActionListener(lSymAction);
        // An AWT List sends an ActionEvent when an item is double-clicked, so this routes
        // double-clicks to the participants dialog.
        selectedList.addActionListener(lSymAction);
    }

    /**
     * Only the false case changes the layout: it takes the available list, the move buttons and
     * their label off the panel, leaving the selected list and the participants button.
     */
    public void setUpdateMode (boolean updateMode)
    {
        this.updateMode = updateMode;
        if(!updateMode)
        {
            remove(availableList);
            remove(actionPanel);
            remove(availableRolesLabel);
        }
    }

    public boolean isUpdateMode ()
    {
        return updateMode;
    }

    /**
     * Removing the participants button and adding it back puts it last in panel1's child order.
     */
    public void setDefinitionMode (boolean definitionMode)
    {
        this.definitionMode = definitionMode;
        if(this.definitionMode)
        {
            panel1.remove (participantsButton);
            panel1.add(participantsButton);
        }
    }

    /**
     * Shows the wait cursor while both lists are rebuilt from the role holder, then sets the
     * buttons to match the new contents.
     */
    protected synchronized void setCRoleHolder()
    {
        //Set the wait cursor
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        updateRoleLists();
        updateRoleButtons();
        setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Finds the first item equal to the inherited selectedRole, selects it and refreshes the
     * buttons. A null selectedRole or a name with no match leaves the current selection as it is.
     */
    protected void setSelectedRoleName()
    {
        if(selectedRole != null)
        {
            for(int i = 0; i < selectedList.getItemCount(); i++)
            {
                if(selectedRole.equals(selectedList.getItem(i)))
                {
                    selectedList.select(i);
                    updateRoleButtons();
                    return;
                }
            }
        }
    }

    /**
     * Returns null when no item in the selected list is selected, as AWT List does.
     */
    public String getSelectedRoleName()
    {
        return selectedList.getSelectedItem();
    }

    /**
     * Swaps in a new empty table, so roles that were required become removable again once
     * updateRoleButtons runs.
     */
    public void resetRequiredRoles ()
    {
        requiredRoles = new Hashtable();
    }


    /**
     * Role names are stored as both key and value, so adding the same name twice keeps one entry.
     * Hashtable rejects a null role with a NullPointerException.
     */
    public void addRequiredRole (String role)
    {
        requiredRoles.put (role, role);
    }

    /**
     * The selected list shows the holder's roles in the order getRoleList returns them. In update
     * mode the available list then shows every global role whose display name the holder lacks. A
     * WTException from either source is shown in an ExceptionDialog, and the second part still
     * runs after a failure in the first.
     */
    public void updateRoleLists()
    {
        try
        {
            Vector localRoles = cRoleHolder.getRoleList();
            // The list is taken off the panel before its items are replaced and is then added back
            // with the same constraints the constructor used, so it returns to the same grid cell.
            remove(selectedList);
            selectedList.removeAll();

            for(int j = 0; j < localRoles.size(); j++)
                selectedList.add((String)localRoles.elementAt(j));

            GridBagConstraints gbc_selectedList = new GridBagConstraints();
            gbc_selectedList.gridx = 2;
            gbc_selectedList.gridy = 1;
            gbc_selectedList.gridheight = 2;
            gbc_selectedList.weightx = 1.0;
            gbc_selectedList.weighty = 1.0;
            gbc_selectedList.fill = GridBagConstraints.BOTH;
            gbc_selectedList.insets = new Insets(0, 10, 10, 10);
            ((GridBagLayout)getLayout()).setConstraints(selectedList, gbc_selectedList);
            add(selectedList);
        }
        catch(WTException wte)
        {
            new ExceptionDialog(getParentFrame(), true, wte).setVisible(true);
        }

        // Returning here also keeps the available list off the panel after setUpdateMode(false),
        // because only the code below adds it back.
        if(!updateMode) // Not need to update list
            return;
        try
        {
            int displayCount = 0;
            // Each element is cast to Role, and its display string is what gets listed and checked
            // against the holder.
            ArrayList globalRoles = WfRoleHelper.getRoleList();
            remove(availableList);
            availableList.removeAll();
            for (Iterator iter = globalRoles.iterator(); iter.hasNext();)
            {
                Role roles = (Role)iter.next();
                String display = roles.getDisplay();
                // Only roles the holder does not have yet are offered
                if(!cRoleHolder.containsRole(display))
                {
                    availableList.add(display);
                    displayCount++;
                }
            }

            GridBagConstraints gbc_availableList = new GridBagConstraints();
            gbc_availableList.gridx = 0;
            gbc_availableList.gridy = 1;
            gbc_availableList.gridheight = 2;
            gbc_availableList.weightx = 1.0;
            gbc_availableList.weighty = 1.0;
            gbc_availableList.fill = GridBagConstraints.BOTH;
            gbc_availableList.insets = new Insets(0, 15, 10, 10);
            ((GridBagLayout)getLayout()).setConstraints(availableList, gbc_availableList);
            add(availableList);
        }
        catch(WTException wte)
        {
            new ExceptionDialog(getParentFrame(), true, wte).setVisible(true);
        }
    }

    /** Method to handle state of buttons based on state of both lists
    **/
    synchronized void updateRoleButtons()
    {
        //Remove button on the state of selected list.
        if(selectedList.getSelectedItem() == null)
        {
            // With nothing selected, neither remove nor participants has a target.
            removeButton.setEnabled(false);
            participantsButton.setEnabled(false);
        }
        else
        {
            // A selected role that is required cannot be removed, but its participants can still
            // be edited.
            if(requiredRoles.containsKey (selectedList.getSelectedItem().toString()))
                removeButton.setEnabled(false);
            else
                removeButton.setEnabled(true);

            participantsButton.setEnabled(true);
        }

        //RemoveAll button, any item not a required role will enable this button
        removeAllButton.setEnabled(false);
        // Remove-all is enabled as soon as one removable item is found. For example, with the list
        // [A, B] and required set {A, B} it stays disabled, while with required set {A} it is
        // enabled when B is reached.
        for(int cntr=0; cntr < selectedList.getItemCount(); cntr++)
        {
            String role = selectedList.getItem (cntr);
            if(!requiredRoles.containsKey (role))
            {
                removeAllButton.setEnabled(true);
                break;
            }
        }

        // Handle add buttons based on the state of the available list
        addButton.setEnabled(availableList.getSelectedItem() != null);
        // Add-all needs only a non-empty available list, not a selection.
        addAllButton.setEnabled(availableList.getItemCount() != 0);
    }


    /**
     * Labels are localized after super.addNotify so they are set once the component has a peer and
     * a container.
     */
    public void addNotify()
    {
        super.addNotify();
        this.localize();
    }

    /**
     * Any failure, including a missing bundle or key, is shown in an ExceptionDialog and leaves
     * the placeholder labels that were set earlier.
     */
    private void localize ()
    {
        try
        {
            ResourceBundle rb = ResourceBundle.getBundle("wt.clients.project.ProjectRB", getLocale());
            addButton.setLabel (rb.getString("50"));
            addAllButton.setLabel (rb.getString("47"));
            removeButton.setLabel (rb.getString("48"));
            removeAllButton.setLabel (rb.getString("49"));
            participantsButton.setLabel (rb.getString("46"));

            availableRolesLabel.setText (rb.getString("76"));
            selectedRolesLabel.setText (rb.getString("77"));
        }
        catch (Exception err)
        {
            new ExceptionDialog (getParentFrame(), true, err).setVisible (true);
        }
    }

    /**
     * Registers a help key for each interactive control with the given help context; failures are
     * shown in an ExceptionDialog.
     */
    public void setHelpContext (NFHelpContext nfHelpContext)
    {
        try
        {
            nfHelpContext.addComponentHelp(availableList, "AvailableList");
            nfHelpContext.addComponentHelp(addButton, "Add");
            nfHelpContext.addComponentHelp(addAllButton, "AddAll");
            nfHelpContext.addComponentHelp(removeButton, "Remove");
            nfHelpContext.addComponentHelp(removeAllButton, "RemoveAll");
            nfHelpContext.addComponentHelp(selectedList, "SelectedList");
            nfHelpContext.addComponentHelp(participantsButton, "Participants");
        }
        catch (Exception err)
        {
            new ExceptionDialog (getParentFrame(), true, err).setVisible (true);
        }
    }

    Label availableRolesLabel;
    List availableList;
    Panel actionPanel;
    Button addButton;
    Button addAllButton;
    Button removeButton;
    Button removeAllButton;
    Label selectedRolesLabel;
    List selectedList;
    Panel panel1;
    Button participantsButton;

    /**
     * Routes action events by identity of the source; events from any other source are ignored.
     */
    class SymAction implements ActionListener
    {
        public void actionPerformed(ActionEvent event)
        {
            Object object = event.getSource();
            if(object == addButton)
                addButton_ActionPerformed(event);
            else if(object == addAllButton)
                addAllButton_ActionPerformed(event);
            else if(object == removeButton)
                removeButton_ActionPerformed(event);
            else if(object == removeAllButton)
                removeAllButton_ActionPerformed(event);
            else if(object == participantsButton)
                participantsButton_ActionPerformed(event);
            else if(object == selectedList)
                selectedList_DblClicked(event);
        }
    }

    /**
     * Moves the role selected in the available list to the holder and to the selected list, then
     * selects a neighbouring available item.
     */
    void addButton_ActionPerformed(ActionEvent event)
    {
        try
        {
            // The applet's context is installed for the server calls below and cleared in finally,
            // even when a call fails.
            WTContext.setContext(getApplet());

            boolean alreadyAdded = false;
            String roleToBeAdded = availableList.getSelectedItem();
            // The holder is updated first, so a WTException here leaves both lists unchanged.
            cRoleHolder.addPrincipal(roleToBeAdded, null);
            //If the role holder is a phase template then add the role to it as well.
            if( cRoleHolder instanceof CPhaseTemplate)
            {
                try
                {
                    ((CPhaseTemplate)cRoleHolder).addRole(roleToBeAdded);
                }
                catch (PropertyVetoException pve)
                {
                    // A vetoed addRole on a phase template is only printed, and the role still
                    // moves in the lists.
                    pve.printStackTrace();
                }

            }

            String addDisplay;
            if(definitionMode)
                addDisplay = (String)roleToBeAdded;
            else
                addDisplay = (String)roleToBeAdded;

            // When the selected list is already in ascending String.compareTo order, this places
            // the role in order. For example, with [B, D, F] and the role C, the outer loop stops
            // at B (C > B), the inner loop passes B and stops at D (C < D), and C is inserted at
            // index 1.
            for(int j = 0; j < selectedList.getItemCount(); j++)
            {
                if(roleToBeAdded.compareTo((String)selectedList.getItem(j)) > 0)
                {
                    for(; j < selectedList.getItemCount(); j++)
                    {
                        if(roleToBeAdded.compareTo((String)selectedList.getItem(j)) < 0)
                        {
                            selectedList.add(addDisplay, j);
                            alreadyAdded = true;
                            break;
                        }
                    }

                    if(!alreadyAdded)
                    {
                        // This runs when no item is greater than the role. The inner loop has left
                        // j equal to the item count, so j+1 is past the end and AWT List appends
                        // the role; for example, G goes after F in [B, D, F].
                        selectedList.add(addDisplay, j+1);
                        alreadyAdded = true;
                    }
                    break;
                }
            }

            if(!alreadyAdded)
            {
                // This runs when the role sorts before or equal to every item, or when the list is
                // empty, so the role goes first.
                selectedList.add(addDisplay, 0);
            }

            // Keeps the selection at the same position after removal, stepping back one when the
            // last item was taken. For example, taking Z from [X, Y, Z] at index 2 leaves two
            // items, so index 1 (Y) is selected.
            int prevIndex = availableList.getSelectedIndex();
            availableList.remove((String)roleToBeAdded);
            if(prevIndex == availableList.getItemCount())
                prevIndex--;
            availableList.select(prevIndex);
            updateRoleButtons();
        }
        catch(WTException e)
        {
            new ExceptionDialog(getParentFrame(), true, e).setVisible(true);
        }
        finally
        {
            WTContext.setContext(null);
        }
    }

    /**
     * Adds every available role to the holder and appends each to the selected list.
     */
    void addAllButton_ActionPerformed(ActionEvent event)
    {
        try
        {
            WTContext.setContext(getApplet());

            // The count is read once. Each item is taken from the front and removed once it is
            // added, so a failure leaves only the roles not yet added in the available list.
            int availableCount = availableList.getItemCount();
            for(int i = 0; i < availableCount; i++)
            {
                String itemLoop = (String)availableList.getItem(0);
                cRoleHolder.addPrincipal(itemLoop, null);
                //If the role holder is a phase template then add the role to it as well.
                if( cRoleHolder instanceof CPhaseTemplate)
                {
                    try
                    {
                        ((CPhaseTemplate)cRoleHolder).addRole(itemLoop);
                    }
                    catch (PropertyVetoException pve)
                    {
                        pve.printStackTrace();
                    }

                }

                // Items are appended here without ordering; the list is rebuilt afterwards from a
                // StringVector built from its items.
                selectedList.add(itemLoop);
                availableList.remove(0);
            }

            // The list is hidden while it is emptied and refilled, so the intermediate states are
            // not painted.
            StringVector selectedVector = new StringVector(selectedList.getItems());

            selectedList.setVisible(false);

            while(selectedList.getItemCount() != 0)
                selectedList.remove(0);

            for(int i = 0; i < selectedVector.size(); i++)
                selectedList.add((String)selectedVector.elementAt(i));
            selectedList.setVisible(true);

            availableList.setVisible(false);
            while(availableList.getItemCount() != 0)
                availableList.remove(0);
            availableList.setVisible(true);

            updateRoleButtons();
        }
        catch(WTException e)
        {
            new ExceptionDialog(getParentFrame(), true, e).setVisible(true);
        }
        finally
        {
            WTContext.setContext(null);
        }
    }


    /**
     * Mirror of the add action: removes the selected role from the holder, inserts it into the
     * available list with the same ordered-insert scan, and reselects a neighbouring role in the
     * selected list.
     */
    void removeButton_ActionPerformed(ActionEvent event)
    {
        try
        {
            WTContext.setContext(getApplet());

            boolean alreadyAdded = false;
            String roleToBeDeleted = selectedList.getSelectedItem();
            // The holder is changed before the lists, so a WTException leaves both lists
            // untouched.
            cRoleHolder.deleteRole(roleToBeDeleted);

            //If the role holder is a phase template then remove the role from it as well.
            if( cRoleHolder instanceof CPhaseTemplate)
            {
                ((CPhaseTemplate)cRoleHolder).deleteRole(roleToBeDeleted);
            }

            // With the available list [B, D] and the role C, C is inserted at index 1; a role
            // greater than D is appended, and a role less than B goes to index 0.
            for(int j = 0; j < availableList.getItemCount(); j++)
            {
                if(roleToBeDeleted.compareTo((String)availableList.getItem(j)) > 0)
                {
                    for(; j < availableList.getItemCount(); j++)
                    {
                        if(roleToBeDeleted.compareTo((String)availableList.getItem(j)) < 0)
                        {
                            availableList.add(roleToBeDeleted, j);
                            alreadyAdded = true;
                            break;
                        }
                    }

                    if(!alreadyAdded)
                    {
                        availableList.add(roleToBeDeleted, j+1);
                        alreadyAdded = true;
                    }
                    break;
                }
            }

            if(!alreadyAdded)
            {
                availableList.add(roleToBeDeleted, 0);
            }

            // Same neighbour reselection as the add action, applied to the selected list after the
            // role leaves it.
            int prevIndex = selectedList.getSelectedIndex();
            selectedList.remove(selectedList.getSelectedItem());
            if(prevIndex == selectedList.getItemCount())
                prevIndex--;
            selectedList.select(prevIndex);
            updateRoleButtons();
        }
        catch(WTException e)
        {
            new ExceptionDialog(getParentFrame(), true, e).setVisible(true);
        }
        finally
        {
            WTContext.setContext(null);
        }
    }

    /**
     * Removes every role in the selected list that is not required, from the holder and the list,
     * and returns each to the available list.
     */
    void removeAllButton_ActionPerformed(ActionEvent event)
    {
        try
        {
            WTContext.setContext(getApplet());

            // Walks from the last index down, so removing item i does not shift the items still to
            // be visited. For example, [A, B, C] with B required removes C, skips B and removes A,
            // leaving [B].
            for(int i = selectedList.getItemCount() - 1; i >= 0 ; i--)
            {
                int availableCount = availableList.getItemCount();
                String itemLoop = (String)selectedList.getItem(i);
                // Required roles are never removed
                if(!requiredRoles.containsKey (itemLoop))
                {
                    cRoleHolder.deleteRole(itemLoop);

                    //If the role holder is a phase template then remove the role from it as well.
                    if(cRoleHolder instanceof CPhaseTemplate)
                    {
                        ((CPhaseTemplate)cRoleHolder).deleteRole(itemLoop);
                    }

                    availableList.add(itemLoop);
                    selectedList.remove(i);
                }
            }

            // The appended names are rebuilt through a StringVector with the list hidden, the same
            // way add-all rebuilds the selected list.
            StringVector availableVector = new StringVector(availableList.getItems());
            availableList.setVisible(false);

            while(availableList.getItemCount() != 0)
                availableList.remove(0);

            for(int i = 0; i < availableVector.size(); i++)
                availableList.add ((String)availableVector.elementAt(i));

            availableList.setVisible(true);

            updateRoleButtons();
        }
        catch(WTException e)
        {
            new ExceptionDialog(getParentFrame(), true, e).setVisible(true);
        }
        finally
        {
            WTContext.setContext(null);
        }
    }

    /**
     * Opens a ParticipantSelectionDialog for the holder and the role selected in the selected
     * list, under a wait cursor that is reset after the dialog's show call returns.
     */
    void participantsButton_ActionPerformed(ActionEvent event)
    {
        try
        {
            //Set the wait cursor
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            WTContext.setContext(getApplet());

            // Find the enclosing frame to own the dialog
            Container parent = this;
            // Climbs the container chain to the nearest Frame so that it can own the dialog; when
            // there is none, a new unshown Frame is used as the owner.
            do
            {
                parent = parent.getParent();
            }
            while((parent != null) && !(parent instanceof Frame));
            if(parent == null)
                parent = new Frame();
            ParticipantSelectionDialog participantDialog = new ParticipantSelectionDialog((Frame)parent, true);
            participantDialog.setApplet(getApplet());
            // The dialog is read-only when this panel is not in update mode.
            participantDialog.setViewMode(!isUpdateMode());
            participantDialog.setRoleToRoleMode (definitionMode);
            participantDialog.setCRoleHolder(cRoleHolder, selectedList.getSelectedItem());
            // Resolves the shared static container reference, which may be looked up on the server
            // on first use.
            participantDialog.setContainerRef(getContext());
            participantDialog.setSize(new Dimension(800, 500));
            participantDialog.show();
        }
        catch(WTException e)
        {
            new ExceptionDialog(getParentFrame(), true, e).setVisible(true);
        }
        finally
        {
            WTContext.setContext(null);
        }

        //Set to default cursor
        setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Any selection change in either list only needs the button states refreshed.
     */
    class SymItem implements ItemListener
    {
        public void itemStateChanged(ItemEvent event)
        {
            Object object = event.getSource();
            if(object == availableList)
                availableList_ItemStateChanged(event);
            else if(object == selectedList)
                selectedList_ItemStateChanged(event);
        }
    }

    /**
     * A double-click on a selected role acts the same as pressing the participants button.
     */
    void selectedList_DblClicked(ActionEvent event)
    {
        participantsButton_ActionPerformed(event);

    }

    void availableList_ItemStateChanged(ItemEvent event)
    {
        updateRoleButtons();
    }

    void selectedList_ItemStateChanged(ItemEvent event)
    {
        updateRoleButtons();
    }

    /**
     * Takes the locale from the current WTContext, so both resource bundle lookups use the
     * context's locale.
     */
    public Locale getLocale ()
    {
        return WTContext.getContext ().getLocale ();
    }

    /**
     * Sets the reference for all instances; passing null makes the next getContext resolve it
     * again.
     */
    public static void setContext(WTContainerRef _context)
    {
        context = _context;
    }

    /**
     * Returns the cached reference if one is set. Otherwise it reads "containerOid" first as an
     * applet parameter and then as a value stored in the applet's WTContext, resolves a non-empty
     * oid to its container, and falls back to the classic container reference. Any successful
     * result is cached.
     */
    public static WTContainerRef getContext() {
        String containerOid = null;

        if (context != null ) //Had been set by setContext
            return context;

        try {
            ReferenceFactory rf = new ReferenceFactory();
            //Get the containerOid from the user's context.
            try
            {
                // A NullPointerException anywhere in this chain, such as a missing context or
                // applet, counts as no parameter.
                containerOid = WTContext.getContext(WTContext.getContext().getApplet()).getParameter("containerOid");
            }
            catch (NullPointerException e)
            {
                containerOid = null;
            }
            finally
            {
                // The fallback lookup in finally treats a NullPointerException the same way, as
                // having no stored value.
                try
                {
                    if(containerOid == null)
                        containerOid = (String) WTContext.getContext(WTContext.getContext().getApplet()).get("containerOid");
                }
                catch (NullPointerException npe)
                {
                    containerOid = null;
                }
            }

            // An empty string is treated the same as no oid.
            if (containerOid != null && containerOid.length() > 0 )
            {
                WTContainer container = (WTContainer) rf.getReference
                        (containerOid).getObject();
                context = WTContainerRef.newWTContainerRef( container );
            }
            else
            {
                //none given - try getting ref to the classic PDM context
                context =
                        WTContainerHelper.service.getClassicRef();
                // This exception is caught below and only printed, so the method can return null,
                // and the next call tries the lookup again.
                if ( context == null )
                    throw new WTException( "Applet must be passed a WTContainerRef." );
            }
        }
        catch (WTException e)
        {
            e.printStackTrace();
        }
        return context;
    }


    /**
     * Shows or hides the lists, their labels, the move buttons and the participants button
     * together; panel1 itself stays visible.
     */
    public void disableForBasic(boolean disable)
    {
        List available = availableList;
        if(disable)
        {
            addAllButton.setVisible(false);
            availableList.setVisible(false);
            selectedList.setVisible(false);
            // Hiding actionPanel also hides the four move buttons inside it, including
            // addAllButton, which is also toggled on its own above.
            actionPanel.setVisible(false);
            availableRolesLabel.setVisible(false);
            selectedRolesLabel.setVisible(false);
            participantsButton.setVisible(false);
        }
        else
        {
            addAllButton.setVisible(true);
            availableList.setVisible(true);
            selectedList.setVisible(true);
            actionPanel.setVisible(true);
            availableRolesLabel.setVisible(true);
            selectedRolesLabel.setVisible(true);
            participantsButton.setVisible(true);
        }
    }

}
