package com.infoengine.object;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import com.infoengine.object.factory.Group;

public class IeCollection implements Serializable {

   static final long serialVersionUID = 1;

   private final Vector<Group> groups = new Vector<Group>();

   public IeCollection() {
   }

   public void addGroup(Group group) {
      for (int i = 0; i < groups.size(); i++) {
         if (group.getName() != null && group.getName().equals(groups.elementAt(i).getName())) {
            groups.setElementAt(group, i);
            return;
         }
      }
      groups.addElement(group);
   }

   public Group getGroup(String name) {
      for (Group group : groups)
         if (name == null ? group.getName() == null : name.equals(group.getName()))
            return group;
      return null;
   }

   public Group lastGroup() {
      return groups.isEmpty() ? null : groups.lastElement();
   }

   public Enumeration<Group> getGroups() {
      return groups.elements();
   }

   public int size() {
      return groups.size();
   }
}
