/*
 * Serves as a template processor whose one real output, getLCStates, prints a life cycle
 * template's phase states as a single localized, separated line. Every context and response
 * accessor forwards to one HTTPState held in theState. The getters return null (or 0 for status)
 * while no state is set, but the setters need setState to have been called first. Externalization
 * writes a version number and, only for non-PDS streams, the state object. Reading checks that
 * number, accepts the current layout and one older layout, and asks EvolvableHelper for a rewrite
 * when an older layout arrives from a PDS stream.
 */
package wt.lifecycle;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.fc.EvolvableHelper;
import wt.htmlutil.TemplateOutputStream;
import wt.log4j.LogR;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.templateutil.processor.HTTPState;
import wt.templateutil.processor.ProcessorService;
import wt.util.LocalizableMessage;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;

public class LifeCycleProcessorService implements ProcessorService, Externalizable {
   /**
    * Public no-argument constructor, which Externalizable requires to rebuild the object before
    * readExternal fills it.
    */
   public LifeCycleProcessorService() {
   }

   /**
    * The version marker goes first so readExternal can choose the matching reader; for PDS output
    * the state is omitted, so a PDS read leaves theState as it was.
    */
   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      if (!(output instanceof PDSObjectOutput)) {
         output.writeObject(this.theState);
      }

   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      // The leading long must be consumed before anything else, in the same order writeExternal
      // produced it.
      long readSerialVersionUID = input.readLong();
      // This class has no externalized superclass state, so passThrough and superDone are both
      // false.
      this.readVersion(this, input, readSerialVersionUID, false, false);
   }

   // Dispatches on the externalization version read from the stream; older formats request a rewrite.
   protected boolean readVersion(LifeCycleProcessorService service, ObjectInput input, long readSerialVersionUID, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
      if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
         return this.readVersion957977401221134810L(input, readSerialVersionUID, superDone);
      } else {
         // Any version other than the current one goes to readOldVersion, which either reads the
         // single older layout or throws.
         boolean success = this.readOldVersion(input, readSerialVersionUID, passThrough, superDone);
         // Only PDS-backed reads of an older layout ask for the stored blob to be rewritten; plain
         // streams just return the result.
         if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
         }

         return success;
      }
   }

   private boolean readOldVersion(ObjectInput input, long readSerialVersionUID, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
      // The older layout carried the state object whatever the stream type, so it is read here
      // without the PDS check.
      if (readSerialVersionUID == OLD_FORMAT_VERSION_UID) {
         this.theState = (HTTPState)input.readObject();
         return true;
      } else {
         // Any other version is incompatible, and the message carries both numbers for diagnosis.
         throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
      }
   }

   /**
    * Writes the display names of the template's phase states, in phase template order, joined by
    * the localized separator from resource key 154. For phases A, B and C this prints
    * "A<sep>B<sep>C". Nothing is written when the context object is not a LifeCycleTemplate or
    * when the lookup throws WTException; that failure is logged at error level with its cause.
    */
   public void getLCStates(Properties parameters, Locale locale, OutputStream os) {
      // Stays empty when the context object is not a template, so the exit debug line then shows
      // an empty string.
      String states = "";
      logger.debug("Enter LifeCycleProcessorService.getLCStates");
      // With no state set this returns null, which fails the instanceof test and takes the
      // do-nothing branch.
      Object contextObj = this.getContextObj();
      if (!(contextObj instanceof LifeCycleTemplate)) {
         logger.debug("The current context object is not a Life Cycle Template - doing nothing");
      } else {
         LifeCycleTemplate template = (LifeCycleTemplate)contextObj;

         try {
            // The writer wraps the caller's stream for the given locale; nothing is printed until
            // the whole string is built.
            PrintWriter out = this.getPrintWriter(os, locale);
            Enumeration phaseTemplates = LifeCycleHelper.service.getPhaseTemplates(template).elements();

            while(phaseTemplates.hasMoreElements()) {
               State phaseState = ((PhaseTemplate)phaseTemplates.nextElement()).getPhaseState();
               // The separator goes before every state except the first, so one state prints alone
               // and an empty phase list prints an empty line.
               if (states.length() > 0) {
                  states = states + (new WTMessage("wt.lifecycle.lifecycleResource", lifecycleResource.STATE_SEPARATOR, (Object[])null)).getLocalizedMessage(locale);
               }

               states = states + phaseState.getDisplay(locale);
            }

            // Flushed but not closed, so the caller's stream stays open for further template
            // output.
            out.println(states);
            out.flush();
         } catch (WTException e) {
            logger.error("Error finding the life cycle states", e);
         }
      }

      // The check avoids building the concatenated message when debug logging is off.
      if (logger.isDebugEnabled()) {
         logger.debug("Exit LifeCycleProcessorService.getLCStates " + states);
      }

   }

   public HTTPState getState() {
      return this.theState;
   }

   public void setState(HTTPState state) {
      this.theState = state;
   }

   /**
    * Each getter like this catches NullPointerException, so an unset theState yields null instead
    * of an exception.
    */
   public String getContextAction() {
      try {
         return this.getState().getContextAction();
      } catch (NullPointerException e) {
         return null;
      }
   }

   /**
    * The setters have no such guard: calling any of them before setState throws
    * NullPointerException.
    */
   public void setContextAction(String contextAction) {
      this.getState().setContextAction(contextAction);
   }

   public Object getContextObj() {
      try {
         return this.getState().getContextObj();
      } catch (NullPointerException e) {
         return null;
      }
   }

   public void setContextObj(Object contextObj) {
      this.getState().setContextObj(contextObj);
   }

   public String getContextClassName() {
      try {
         return this.getState().getContextClassName();
      } catch (NullPointerException e) {
         return null;
      }
   }

   public void setContextClassName(String contextClassName) {
      this.getState().setContextClassName(contextClassName);
   }

   public Properties getContextProperties() {
      try {
         return this.getState().getContextProperties();
      } catch (NullPointerException e) {
         return null;
      }
   }

   public void setContextProperties(Properties contextProperties) {
      this.getState().setContextProperties(contextProperties);
   }

   public Vector getResponseExceptions() {
      try {
         return this.getState().getResponseExceptions();
      } catch (NullPointerException e) {
         return null;
      }
   }

   public void setResponseExceptions(Vector responseExceptions) {
      this.getState().setResponseExceptions(responseExceptions);
   }

   public Vector getResponseFooters() {
      try {
         return this.getState().getResponseFooters();
      } catch (NullPointerException e) {
         return null;
      }
   }

   public void setResponseFooters(Vector responseFooters) {
      this.getState().setResponseFooters(responseFooters);
   }

   public Vector getResponseHeaders() {
      try {
         return this.getState().getResponseHeaders();
      } catch (NullPointerException e) {
         return null;
      }
   }

   public void setResponseHeaders(Vector responseHeaders) {
      this.getState().setResponseHeaders(responseHeaders);
   }

   public Vector getResponseMessages() {
      try {
         return this.getState().getResponseMessages();
      } catch (NullPointerException e) {
         return null;
      }
   }

   public void setResponseMessages(Vector responseMessages) {
      this.getState().setResponseMessages(responseMessages);
   }

   public String getResponseString() {
      try {
         return this.getState().getResponseString();
      } catch (NullPointerException e) {
         return null;
      }
   }

   public void setResponseString(String responseString) {
      this.getState().setResponseString(responseString);
   }

   public int getStatus() {
      try {
         return this.getState().getStatus();
      } catch (NullPointerException e) {
         // Status falls back to 0 when no state has been set.
         return 0;
      }
   }

   public void setStatus(int status) {
      this.getState().setStatus(status);
   }

   public Properties getFormData() {
      try {
         return this.getState().getFormData();
      } catch (NullPointerException e) {
         return null;
      }
   }

   public void setFormData(Properties formData) {
      this.getState().setFormData(formData);
   }

   public Properties getQueryData() {
      try {
         return this.getState().getQueryData();
      } catch (NullPointerException e) {
         return null;
      }
   }

   public void setQueryData(Properties queryData) {
      this.getState().setQueryData(queryData);
   }

   public void addToResponseExceptions(Exception exception) {
   }

   public void addToResponseMessages(LocalizableMessage message) {
   }

   public void addToResponseHeaders(LocalizableMessage header) {
   }

   public void addToResponseFooters(LocalizableMessage footer) {
   }

   /**
    * Reader for the current layout; it mirrors writeExternal by reading the state only from
    * non-PDS streams.
    */
   private boolean readVersion957977401221134810L(ObjectInput input, long readSerialVersionUID, boolean superDone) throws IOException, ClassNotFoundException {
      if (!(input instanceof PDSObjectInput)) {
         this.theState = (HTTPState)input.readObject();
      }

      return true;
   }

   private PrintWriter getPrintWriter(OutputStream os, Locale locale) {
      return TemplateOutputStream.getPrintWriter(os, locale);
   }

   private static final String RESOURCE = "wt.lifecycle.lifecycleResource";
   private static final String CLASSNAME = LifeCycleProcessorService.class.getName();
   /**
    * Single holder of all context and response data; null until setState is called or a non-PDS
    * stream is read.
    */
   private HTTPState theState;
   static final long serialVersionUID = 1L;
   /**
    * Written first by writeExternal and compared by readVersion; streams carrying any other value
    * go through readOldVersion.
    */
   public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
   /**
    * The one earlier layout that readOldVersion still accepts.
    */
   protected static final long OLD_FORMAT_VERSION_UID = 9147526694629262588L;
   private static final Logger logger = LogR.getLogger(CLASSNAME);
   private static final boolean VERBOSE;

   static {
      // The wt.lifecycle.verbose property, false by default, raises this class's logger to DEBUG
      // when it is not already there; any failure while reading properties aborts class
      // initialization with ExceptionInInitializerError.
      try {
         VERBOSE = WTProperties.getLocalProperties().getProperty("wt.lifecycle.verbose", false);
         if (VERBOSE && !logger.isDebugEnabled()) {
            logger.setLevel(Level.DEBUG);
         }

      } catch (Throwable t) {
         logger.error("Error reading wt.lifecycle.* properties", t);
         throw new ExceptionInInitializerError(t);
      }
   }
}
