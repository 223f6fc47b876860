package wt.clients.gui;

import java.awt.Component;

import wt.util.WTContext;
import wt.util.WTException;

public class ExceptionDialog extends MessageDialog {

   public ExceptionDialog(Component component, boolean modal, Throwable throwable) {
      super(component, modal, getMessage(throwable));
   }

   public ExceptionDialog(Component component, boolean modal, Throwable throwable, String title) {
      super(component, title, modal, getMessage(throwable));
   }

   private static String getMessage(Throwable throwable) {
      String message = (throwable instanceof WTException)
            ? ((WTException) throwable).getLocalizedMessage(WTContext.getContext().getLocale())
            : throwable.getLocalizedMessage();
      return (message == null) ? throwable.toString() : message;
   }
}
