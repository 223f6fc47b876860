package wt.epm.download;

import com.ptc.windchill.option.model.Choice;

public class NDChoiceAssignment {
   private final Choice choice;
   private final boolean excluded;

   public NDChoiceAssignment(Choice choice, boolean excluded) {
      this.choice = choice;
      this.excluded = excluded;
   }

   public Choice getAssignedChoice() {
      return choice;
   }

   public boolean isExcluded() {
      return excluded;
   }
}
