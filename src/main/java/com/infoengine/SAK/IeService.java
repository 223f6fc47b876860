package com.infoengine.SAK;

import java.util.Vector;

import com.infoengine.object.factory.Group;

public class IeService {

   private final Vector<Group> groups = new Vector<Group>();
   private boolean enableExceptions;

   public IeService() {
   }

   public void setEnableExceptions(boolean enableExceptions) {
      this.enableExceptions = enableExceptions;
   }

   public boolean isEnableExceptions() {
      return enableExceptions;
   }

   public void addGroup(Group group) {
      groups.addElement(group);
   }

   public Group getGroup(String name) {
      for (int i = groups.size() - 1; i >= 0; i--)
         if (name.equals(groups.elementAt(i).getName()))
            return groups.elementAt(i);
      return null;
   }

   public Group getGroup() {
      return groups.isEmpty() ? null : groups.lastElement();
   }
}
