/*
 * Keeps a set of security label values as an encoded string such as "1,A=X,B=Y" in internalValue,
 * and on demand as decoded maps. The decode step parses and optionally validates that string
 * against static label definitions. It yields a map of stored values and, when external values are
 * configured, a map of the values shown to callers, with custom labels passed through per-label
 * translators. Reads inflate the maps lazily. setLabels and copyLabels fill a pending map and
 * update internalValue, reset promotes the pending map to the original one, and deflate drops all
 * maps. Mutating methods are synchronized and also take a counter-based write lock that waits
 * until the readers counted by the read lock have left.
 */
package wt.access;

import com.ptc.windchill.annotations.metadata.ColumnProperties;
import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.GeneratedProperty;
import com.ptc.windchill.annotations.metadata.GetAccess;
import com.ptc.windchill.annotations.metadata.PropertyAccessors;
import com.ptc.windchill.annotations.metadata.PropertyConstraints;
import com.ptc.windchill.annotations.metadata.Serialization;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.access.configuration.SecurityLabelsHelper;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * Encapsulates the data of the 'security labels' attribute.
 *
 * It also encapsulates methods to parse its string representation and
 * methods to apply specific values for security labels.
 */
@GenAsObjectMappable(
    serializable = Serialization.EXTERNALIZABLE_BASIC,
    properties = {
        @GeneratedProperty(
            name = "originalLabelsMap",
            type = HashMap.class,
            typeParameter = "<String,String>",
            javaDoc = "map of security labels persisted in the database",
            accessors = @PropertyAccessors(
                getAccess = GetAccess.PRIVATE),
            columnProperties = @ColumnProperties(
                persistent = false)
        ),
        @GeneratedProperty(
            name = "pendingLabelsMap",
            type = HashMap.class,
            typeParameter = "<String,String>",
            javaDoc = "map of security labels including changes that have not been persisted yet",
            accessors = @PropertyAccessors(
                getAccess = GetAccess.PRIVATE),
            columnProperties = @ColumnProperties(
                persistent = false)
        ),
        @GeneratedProperty(
            name = "externalLabelValuesMap",
            type = HashMap.class,
            typeParameter = "<String,String>",
            javaDoc = "map of external label values",
            accessors = @PropertyAccessors(
                getAccess = GetAccess.PRIVATE),
            columnProperties = @ColumnProperties(
                persistent = false)
        ),
        @GeneratedProperty(
            name = "inflated",
            type = boolean.class,
            initialValue = "false",
            javaDoc = "the string representation of the security labels is inflated",
            accessors = @PropertyAccessors(
                getAccess = GetAccess.PRIVATE),
            columnProperties = @ColumnProperties(
                persistent = false)
        ),
        @GeneratedProperty(
            name = "changePending",
            type = boolean.class,
            initialValue = "false",
            javaDoc = "changes have been made to the security labels that have not been persisted yet",
            accessors = @PropertyAccessors(
                getAccess = GetAccess.PRIVATE),
            columnProperties = @ColumnProperties(
                persistent = false)
        ),
        @GeneratedProperty(
            name = "internalValue",
            type = String.class,
            javaDoc = "The internal representation of the set of security labels.",
            columnProperties = @ColumnProperties(
                columnName = ""),
            constraints = @PropertyConstraints(upperLimit = 4000),
            accessors = @PropertyAccessors(
                getAccess = GetAccess.PROTECTED)
        )
    }
)

public class SecurityLabels extends _SecurityLabels {

   static final long serialVersionUID = 1;

   // Leading token of every encoded string; encode always writes it first and decode rejects any
   // other token before reading pairs.
   protected static final String SECURITY_LABELS_VERSION = "1";
   // Splits a label from its value inside one pair; decode splits at the first occurrence, so
   // "A=X=Y" gives label "A" and value "X=Y".
   protected static final String LABEL_VALUE_SEPARATOR = "=";
   // Separates the version and each pair; because decode splits on it, no label or value may
   // contain it, which setLabels checks for custom values.
   protected static final String LABEL_VALUE_PAIR_SEPARATOR = ",";
   // Starting size of the builder in encode; a longer result just grows the builder.
   protected static final int INITIAL_ENCODE_CAPACITY = 150;
   // Prefix of the error logged when decode meets a malformed string; the whole string is appended
   // to it.
   private static final String UNEXPECTED_FORMAT =
         "The system encountered a 'securityLabels' attribute "
         +"with an unexpected format: ";

   // Read only by initializeMaps, which sizes its map with it and returns an empty map when it is
   // zero.
   protected static int numberOfLabels = 0;

   // Seed for every decode, which copies it and overwrites the entries found in the string; its
   // keys also decide which labels pass decode's validation, and it is the fallback in the getters
   // while a change is pending on an object that is not inflated.
   protected static Map<String,String> initialLabelsToValues;
   // When null, decode builds no external map and the getters fall back to stored values; when
   // set, decode copies it as the starting external map.
   protected static Map<String,String> initialLabelsToExternalValues;
   /**
    * definedLabelsToValues contains keys for each defined label, mapped to
    * a set of strings for each defined value
    */
   protected static Map<String,Set<String>> definedLabelsToValues;
   protected static Map<String, Boolean> nonEditableStatus;
   // Translator per custom label between stored and shown values; a null map or a missing entry
   // makes decode pass the stored value through and makes setLabels only check the caller's value
   // for separators and "NULL".
   protected static HashMap<String,CustomSecurityLabelValueTranslator> customLabelToTranslatorMap;

   // A label is custom exactly when this set is non-null and contains it; a null set means no
   // label is custom.
   protected static Set<String> customLabels;

   // Gets validation failures at debug level and format, configuration and translator failures at
   // error level.
   private static final Logger SECURITY_LABELS_LOGGER
      = LogR.getLogger("wt.access.evaluation.securityLabels");
   // Timing messages for decode and translator calls, built only when debug is enabled on this
   // logger.
   private static final Logger SECURITY_LABELS_PERFORMANCE_LOGGER
      = LogR.getLogger("wt.access.evaluation.securityLabels.performance");

   // Returns the encoded string, not the maps, so it neither inflates nor shows pending values
   // that were not yet encoded.
   public String toString() {
      return getInternalValue();
   }

   /**
    * This is the 'factory' method for creating and initializing new
    * SecurityLabels objects.
    */
   public static SecurityLabels newSecurityLabels () throws WTException {
      // Built from the definitions alone: every defined label maps to null, no change is pending
      // and no pending map exists yet.
      SecurityLabels newLabels = new SecurityLabels();
      newLabels.initialize();
      return newLabels;
   }

   protected void initialize()
      throws WTException {
      // Marking the object inflated right after keeps later reads from calling inflate, which
      // would replace these maps by decoding internalValue.
      OriginalValueMaps originalValues = initializeMaps();
      this.originalLabelsMap = originalValues.getOriginalLabels();
      this.externalLabelValuesMap = originalValues.getExternalValues();
      this.inflated = true;
      return;
   }

   // Decodes the string at once into the original and external maps; internalValue is not assigned
   // on this path, only the maps are.
   protected static SecurityLabels newSecurityLabels(
      String labels, boolean validateValues) throws WTException {
      SecurityLabels newLabels = new SecurityLabels();

      newLabels.initialize(labels, validateValues);
      return newLabels;
   }

   protected void initialize(String labels, boolean validateValues)
      throws WTException {
      // A malformed or, with validation on, undefined part of labels surfaces here as a
      // WTRuntimeException before the object is returned.
      OriginalValueMaps originalValues = decode(labels, validateValues);
      this.originalLabelsMap = originalValues.getOriginalLabels();
      this.externalLabelValuesMap = originalValues.getExternalValues();
      this.inflated = true;
      return;
   }

   // Only stores the string; the maps stay unbuilt and inflated stays false until the first read
   // or change calls inflate, so a malformed string raises its WTRuntimeException only then.
   public static SecurityLabels newSecurityLabels(final String labels)
      throws WTException {
      SecurityLabels newLabels = new SecurityLabels();
      newLabels.initialize(labels);
      return newLabels;
   }

   protected void initialize(final String labels)
      throws WTException {
      try
      {
         setInternalValue(labels);
      }
      catch (WTPropertyVetoException wtpve)
      {
         // A veto from the setter is rethrown as WTException, the only checked exception the
         // factory declares.
         throw new WTException(wtpve);
      }
      return;
   }

   // Returns false on the first label that is not a key of definedLabelsToValues, or on the first
   // non-custom label whose value is set and outside its defined set; custom values are never
   // checked and an empty map yields true. Example: with A defined as {X, Y}, {A=X} passes and
   // {A=Z} fails.
   protected static boolean areLabelsAndValuesDefined(
      final Map<String, String> labelValuesMap)
   {
      for (Map.Entry<String,String> labelValue : labelValuesMap.entrySet())
      {
         // First, check that label name is defined
         String labelName = labelValue.getKey();
         if (!definedLabelsToValues.containsKey(labelName))
         {
            SECURITY_LABELS_LOGGER.debug("Undefined label name "+labelName
               +", valid names = "+definedLabelsToValues.keySet());
            return false;
         }

         if (!isCustomLabel(labelName))
         {
            // Check that value is defined for the given label name
            String labelValueToTest = labelValue.getValue();
            // Both null and the text "NULL" stand for an unset label and pass without a look at
            // the defined values.
            if (labelValueToTest != null
                  && !labelValueToTest.equals("NULL"))
            {
               Set<String> definedValues = definedLabelsToValues.get(labelName);
               if (!definedValues.contains(labelValueToTest))
               {
                  SECURITY_LABELS_LOGGER.debug(
                     "Undefined label value "+labelValueToTest
                     +" for label "+labelName
                     +", valid values = "+definedValues);
                  return false;
               }
            }
         }
      }

      // All the label - values are defined.
      return true;
   }

   /**
    * @param labels the labels whose values should be copied into these
    * labels, or null if values should be set to NULL for all labels
    */
   protected synchronized void copyLabels(final SecurityLabels labels)
   {
      // Ensure that the internal string representation is inflated
      if (!inflated)
      {
         // inflate is synchronized and this method already holds the monitor, so the nested call
         // simply re-enters it.
         inflate();
      }

      boolean didAcquireWriteLock = false;
      try
      {
         didAcquireWriteLock = acquireWriteLock();
         // A null source decodes as null, so the new maps are plain copies of the initial label
         // values.
         String labelsAsString = (labels == null) ? null : labels.getInternalValue();

         changePending = true;
         // Decoding with validation rejects any label or value of the source that the current
         // definitions do not allow; if it throws, changePending has already been set above.
         OriginalValueMaps originalValues = decode(labelsAsString, true);
         // The decoded map becomes the pending map, so originalLabelsMap keeps the earlier values
         // until reset promotes the pending one.
         this.pendingLabelsMap = originalValues.getOriginalLabels();
         this.externalLabelValuesMap = originalValues.getExternalValues();

         try
         {
            // The source's encoded string is copied as it is rather than re-encoded, so it keeps
            // the source's pair order.
            setInternalValue(labelsAsString);
         }
         catch (WTPropertyVetoException wtpve)
         {
            // Turned unchecked because copyLabels declares no exceptions.
            throw new WTRuntimeException(wtpve);
         }
      }
      finally
      {
         // The counter is decremented only if the matching increment happened, so each write lock
         // is released exactly once.
         if (didAcquireWriteLock)
         {
            releaseWriteLock();
         }
      }
   }

   // Parses "version,label=value,..." into a copy of initialLabelsToValues with the string's pairs
   // written over it, plus an external map when initialLabelsToExternalValues is set; a null
   // string returns the copies untouched. Example: "1,A=X,B=Y" gives A to X and B to Y, and every
   // other label keeps its initial value. It also marks this object inflated.
   private OriginalValueMaps decode(String labels, boolean validateMap)
   {
      long startTime=System.currentTimeMillis();
      final String MESSAGE = UNEXPECTED_FORMAT+labels;
      HashMap<String, String> originalLabelsHashMap =
            new HashMap<String,String>(initialLabelsToValues);
      HashMap<String, String> externalValuesHashMap = null;
      if (initialLabelsToExternalValues != null) {
         externalValuesHashMap = new HashMap<String,String>(initialLabelsToExternalValues);
      }

      if (labels != null)
      {
         int firstComma = labels.indexOf(",");
         // A missing comma or one at index 0 means there is no version token; "1" alone, with no
         // pairs, fails here as well.
         if (firstComma < 1)
         {
            SECURITY_LABELS_LOGGER.error(MESSAGE);
            throw new WTRuntimeException(null,
               "wt.access.accessResource", accessResource.SECURITY_LABELS_NOT_VALID, (Object[]) null);
         }

         // Get the version
         String version = labels.substring(0, firstComma);
         // Only version "1" is understood; any other token fails before a pair is read.
         if (!version.equals(SECURITY_LABELS_VERSION))
         {
            SECURITY_LABELS_LOGGER.error("The system encountered a 'securityLabels' attribute "
                  +"with an unexpected version number: "+version);
            throw new WTRuntimeException(null,
               "wt.access.accessResource", accessResource.SECURITY_LABELS_NOT_VALID, (Object[]) null);
         }

         // Split up the remaining labels and values
         String labelsAndValues = labels.substring(
            SECURITY_LABELS_VERSION.length()+1);
         // The substring skips "1," by the length of the token just checked. String.split drops
         // trailing empty tokens, so "1,A=X," is accepted, while "1,A=X,,B=Y" has an empty inner
         // token that fails the "=" check; "1," alone leaves one empty token and also fails.
         String[] labelValuePairsTokens = labelsAndValues.split(LABEL_VALUE_PAIR_SEPARATOR);
         for (String labelValuePair : labelValuePairsTokens)
         {
            // Get the label and its value
            int labelValueSplit = labelValuePair.indexOf(LABEL_VALUE_SEPARATOR);
            // A pair with no "=" cannot be split into label and value.
            if (labelValueSplit < 0)
            {
               SECURITY_LABELS_LOGGER.error(MESSAGE);
               throw new WTRuntimeException(null,
                  "wt.access.accessResource", accessResource.SECURITY_LABELS_NOT_VALID, (Object[]) null);
            }
            String label =
                  labelValuePair.substring(0, labelValueSplit);
            boolean isCustomLabel = isCustomLabel(label);
            String value =
                  labelValuePair.substring(labelValueSplit + 1);
            String externalValue = null;

            // Pairs such as "A=" or "=X" are rejected.
            if (label.length() == 0 || value.length() == 0)
            {
               SECURITY_LABELS_LOGGER.error(MESSAGE);
               throw new WTRuntimeException(null,
                  "wt.access.accessResource", accessResource.SECURITY_LABELS_NOT_VALID, (Object[]) null);
            }

            // validate label and value
            if (validateMap)
            {
               // The label must be a key of the map copied from initialLabelsToValues; failures
               // here and just below use the configuration-error message instead of the format
               // one.
               if (!originalLabelsHashMap.containsKey(label))
               {
                  SECURITY_LABELS_LOGGER.error("The security label '"
                     +label+"' is undefined");
                  throw new WTRuntimeException(null,
                     "wt.access.accessResource", accessResource.SECURITY_LABELS_CONFIG_ERROR, (Object[]) null);
               }
               // Non-custom values must be in the label's defined set; custom values are accepted
               // as stored, since only a translator can interpret them.
               if (!isCustomLabel && !definedLabelsToValues.get(label).contains(value))
               {
                  SECURITY_LABELS_LOGGER.error("The security label value '"+value
                     +"' for label '"+label+"' is undefined");
                  throw new WTRuntimeException(null,
                     "wt.access.accessResource", accessResource.SECURITY_LABELS_CONFIG_ERROR, (Object[]) null);
               }
            }

            // If the label is a custom label, get the value from the translator
            if (isCustomLabel && "NULL".equals(value))
            {
               // A custom label stored as "NULL" is shown as an empty string, matching how
               // setLabels stores a cleared custom label.
               externalValue = "";
            }
            else if (isCustomLabel)
            {
               CustomSecurityLabelValueTranslator translator = null;
               if (SecurityLabels.customLabelToTranslatorMap != null)
               {
                  translator = SecurityLabels.customLabelToTranslatorMap.get(label);
               }

               // If there is no translator, just use the value, otherwise translate it
               if (translator != null)
               {
                  try
                  {
                     long startPerfTime = System.currentTimeMillis();
                     // The translator maps the stored value to the value shown to callers.
                     externalValue = translator.getExternalValue(label, value);
                     if (SECURITY_LABELS_PERFORMANCE_LOGGER.isDebugEnabled()){
                        long endPerfTime=System.currentTimeMillis()-startPerfTime;
                        StringBuilder messageBuilder=new StringBuilder();
                        messageBuilder.append("Time spent in call to custom translator \"");
                        messageBuilder.append(translator.getClass().getName());
                        messageBuilder.append("\" to getExternalValue: ");
                        messageBuilder.append(String.valueOf(endPerfTime));
                        messageBuilder.append(" ms");
                        SECURITY_LABELS_PERFORMANCE_LOGGER.debug(messageBuilder.toString());
                     }
                  }
                  catch (WTException wte)
                  {
                     SECURITY_LABELS_LOGGER.error("Could not translate custom security label value '"+value
                           +"' for label '"+label
                           +"' to an external value with custom translator '"+translator.getClass().getName()+"'. "
                           +"Exception:");
                     SECURITY_LABELS_LOGGER.error(wte.getLocalizedMessage());
                     // The WTException is only logged through its localized message; the caller
                     // gets the translator-error resource key instead.
                     throw new WTRuntimeException(null,
                           "wt.access.accessResource", accessResource.SECURITY_LABELS_TRANSLATOR_ERROR, (Object[]) null);
                  }
               }
            }

            // Update the maps with the label and value
            originalLabelsHashMap.put(label, value);
            // The external map gets the translated value when there is one and the stored value
            // otherwise; a label repeated in the string keeps its last pair in both maps.
            if(externalValuesHashMap!=null){
               if(externalValue!=null){
                  externalValuesHashMap.put(label, externalValue);
               }else{
                  externalValuesHashMap.put(label, value);
               }
            }
         }
      }
      // Set on this object even when decode runs for another object's string, as in copyLabels.
      this.inflated = true;
      // The timing is measured and logged only when debug is enabled on the performance logger.
      if (SECURITY_LABELS_PERFORMANCE_LOGGER.isDebugEnabled()){
         long decodeTime=System.currentTimeMillis()-startTime;
         StringBuilder messageBuilder=new StringBuilder();
         messageBuilder.append("Time spent in call to decode: ");
         messageBuilder.append(String.valueOf(decodeTime));
         messageBuilder.append(" ms");
         SECURITY_LABELS_PERFORMANCE_LOGGER.debug(messageBuilder.toString());
      }
      return new OriginalValueMaps(originalLabelsHashMap, externalValuesHashMap);
   }

   /**
    * Drops the inflated maps and any pending changes, and marks the
    * labels as no longer inflated.
    */
   protected synchronized void deflate()
   {
      // After this, the next read or change decodes internalValue again; a pending change survives
      // only as far as setLabels or copyLabels already wrote it into internalValue, and it then
      // comes back as original values.
      if (inflated)
      {
         boolean didAcquireWriteLock = false;
         try
         {
            didAcquireWriteLock = acquireWriteLock();
            this.originalLabelsMap = null;
            this.pendingLabelsMap = null;
            this.externalLabelValuesMap = null;
            this.inflated = false;
            changePending = false;
         }
         finally
         {
            if (didAcquireWriteLock)
            {
               releaseWriteLock();
            }
         }
      }
   }

   private String encode()
   {
      String encodedLabels = null;
      // An empty pending map encodes as null rather than "1", since decode rejects a string
      // without a comma; the caller must have set pendingLabelsMap beforehand, as setLabels does.
      if (pendingLabelsMap.isEmpty()) {
         return encodedLabels;
      }

      StringBuilder sb = new StringBuilder(INITIAL_ENCODE_CAPACITY);

      sb.append(SECURITY_LABELS_VERSION);
      Set<Map.Entry<String,String>> labelsToValuesSet = pendingLabelsMap.entrySet();
      for (Map.Entry<String,String> labelToValue : labelsToValuesSet)
      {
         String label = labelToValue.getKey();
         String value = labelToValue.getValue();

         // Null and "NULL" values are left out, so clearing a label removes its pair; pair order
         // follows HashMap iteration and is not fixed.
         if (value != null && !value.equals("NULL"))
         {
            sb.append(LABEL_VALUE_PAIR_SEPARATOR).append(label)
              .append(LABEL_VALUE_SEPARATOR).append(value);
         }
      }

      // A builder holding only the version means every value was cleared. Example: {A=NULL,
      // B=null} yields "1" and so null, while {A=X, B=NULL} yields "1,A=X".
      if (sb.length() > SECURITY_LABELS_VERSION.length())
      {
         encodedLabels = sb.toString();
      }
      return encodedLabels;
   }

   /**
    * Ensure the string representation of security labels is inflated, then
    * retrieve the value for the specified label name.
    * @param labelName the name of the label to retrieve
    * @return the value associated with a label name, or null if one is
    * not defined
    */
   protected String getInternalLabelValue(String labelName) {
      // Passing true skips the external map, so for a translated custom label this returns the
      // stored value, not the shown one.
      return getLabelValue(labelName, true);
   }

   protected String getLabelValue(String labelName) {
      // Prefers the external map whenever one exists.
      return getLabelValue(labelName, false);
   }

   // Inflates before taking the read lock, since inflate takes the monitor and the write lock
   // itself. It then reads one map: external values unless stored ones were asked for, else the
   // pending map while a change is pending, else the original map. A label missing from that map
   // yields null, while a cleared non-custom label set through setLabels yields the text "NULL".
   protected String getLabelValue(String labelName, boolean internalValue)
   {
      if (!inflated)
      {
         inflate();
      }

      boolean didAcquireReadLock = false;
      try
      {
         // The read count makes a concurrent acquireWriteLock wait until this read has finished.
         didAcquireReadLock = acquireReadLock();
         String result;
         Map<String,String> labelsMapToRetrieveFrom;
         if(externalLabelValuesMap!=null&&!internalValue){
            labelsMapToRetrieveFrom=externalLabelValuesMap;
         }else if (changePending)
         {
            // we may be somewhere in between having the maps instantiated
            if (inflated){
               labelsMapToRetrieveFrom = pendingLabelsMap;
            }else{// pendingLabelsMap is not available yet
               labelsMapToRetrieveFrom = initialLabelsToValues;
            }
         }
         else
         {
            labelsMapToRetrieveFrom = originalLabelsMap;
         }
         result=labelsMapToRetrieveFrom.get(labelName);
         return result;
      }
      finally
      {
         if (didAcquireReadLock)
         {
            releaseReadLock();
         }
      }
   }

   // Returns a copy of the map as last decoded or promoted by reset, ignoring pending changes and
   // external values; callers may change the copy freely.
   protected Map<String,String> getOriginalSecurityLabelsMap(){
      // ensure the string representation is inflated
      if (!inflated) {
         inflate();
      }
      boolean didAcquireReadLock2 = false;
      try {
         didAcquireReadLock2 = acquireReadLock();
         return new HashMap<String, String>(originalLabelsMap);
      }
      finally
      {
         if (didAcquireReadLock2)
         {
            releaseReadLock();
         }
      }
   }

   /**
    * Ensure the string representation of security labels is inflated, then
    * return a new Map object that contains all the label-value pairs
    * for these security labels
    */
   protected Map<String,String> getSecurityLabelsMap() {
      // ensure the string representation is inflated
      if (!inflated) {
         inflate();
      }
      HashMap<String,String> resultHashMap;

      boolean didAcquireReadLock = false;
      try
      {
         didAcquireReadLock = acquireReadLock();

         // The external map wins even while a change is pending; setLabels and copyLabels keep it
         // current together with the pending map.
         if (externalLabelValuesMap != null) {
            resultHashMap = new HashMap<String,String>(externalLabelValuesMap);
         } else if (changePending)
         {
            // we may be somewhere in between having the maps instantiated
            if (inflated){
               resultHashMap = new HashMap<String,String>(pendingLabelsMap);
            }else{// pendingLabelsMap is not available yet
               resultHashMap = new HashMap<String,String>(initialLabelsToValues);
            }
         } else
         {
            resultHashMap = new HashMap<String,String>(originalLabelsMap);
         }
      }
      finally
      {
         if (didAcquireReadLock)
         {
            releaseReadLock();
         }
      }
      // The result is always a fresh copy, so changing it does not touch this object.
      return resultHashMap;
   }

   /**
    * Decodes the given string representation of security labels and returns
    * the label-value pairs, using the external values when they are available.
    */
   protected static Map<String,String> getSecurityLabelsMap(String labels,
      boolean validateMap)
      throws WTException
   {
      // The map belongs to a throwaway object, so it is not shared with any other instance;
      // malformed or, with validation on, undefined input throws WTRuntimeException.
      SecurityLabels securityLabels = newSecurityLabels(labels, validateMap);
      if (securityLabels.externalLabelValuesMap != null) {
         return securityLabels.externalLabelValuesMap;
      } else {
         return securityLabels.originalLabelsMap;
      }
   }

   // Decodes internalValue with validation into the original and external maps; a null
   // internalValue yields the initial label values. The check under the monitor makes a second
   // caller return at once, and the pending map and changePending are left as they are.
   private synchronized void inflate()
   {
      if (inflated)
      {
         return;
      }

      boolean didAcquireWriteLock = false;
      try
      {
         didAcquireWriteLock = acquireWriteLock();
         OriginalValueMaps map = decode(internalValue, true);
         originalLabelsMap = map.getOriginalLabels();
         externalLabelValuesMap = map.getExternalValues();
      }
      finally
      {
         if (didAcquireWriteLock)
         {
            releaseWriteLock();
         }
      }

      inflated = true;
   }

   /**
    * Builds a map with a null value for each defined label. The map of
    * external values is only built when custom labels are defined.
    */
   protected OriginalValueMaps initializeMaps()
   {
      HashMap<String, String> originalLabelsHashMap =
        new HashMap<String,String>(numberOfLabels);
      HashMap<String, String> externalValuesHashMap = null;
      // With no labels counted the map stays empty and the external map stays null, even if custom
      // labels exist.
      if (numberOfLabels == 0) {
         return new OriginalValueMaps(originalLabelsHashMap, externalValuesHashMap);
      }
      // Keys come from definedLabelsToValues, not from initialLabelsToValues, each with null to
      // mean unset.
      for (String labelName : SecurityLabels.definedLabelsToValues.keySet()) {
         originalLabelsHashMap.put(labelName, null);
      }
      if (customLabels != null) {
         externalValuesHashMap = new HashMap<String,String>(originalLabelsHashMap);
      }
      return new OriginalValueMaps(originalLabelsHashMap, externalValuesHashMap);
   }

   // acquireReadLock is synchronized, so this waits while a mutating method holds the monitor and
   // then sees the flag as that method left it.
   protected boolean isChangePending()
   {
      boolean didAcquireReadLock = false;
      try
      {
         didAcquireReadLock = acquireReadLock();
         return changePending;
      }
      finally
      {
         if (didAcquireReadLock)
         {
            releaseReadLock();
         }
      }
   }

   /**
    * Static version of areLabelsAndValuesDefined that checks only the
    * value for a single label
    */
   protected static boolean isLabelValueDefined(String labelName, String value)
   {
      // First, check that value is defined (if it is not null)
      if (value != null && !isCustomLabel(labelName) && !value.equals("NULL"))
      {
         // Here labelName must be a key of definedLabelsToValues, since its set is read without a
         // null check. Example: "X" for A defined as {X} returns true, and null, "NULL" or any
         // custom value return true with no lookup.
         Set<String> definedValues = definedLabelsToValues.get(labelName);
         if (!definedValues.contains(value))
         {
            SECURITY_LABELS_LOGGER.debug("Undefined label value "+value
                  +" for label "+labelName
                  +", valid values = "+definedValues);
            return false;
         }
      }

      // All the label - values are defined.
      return true;
   }

   // Promotes the pending map to original once a change is finished; the external map and
   // internalValue already match it and stay as they are. With no change pending nothing happens,
   // so a second call has no further effect.
   protected synchronized void reset() {
      boolean didAcquireWriteLock = false;
      try
      {
         didAcquireWriteLock = acquireWriteLock();
         if (changePending) {
            changePending = false;
            originalLabelsMap = pendingLabelsMap;
            pendingLabelsMap = null;
         }
      }
      finally
      {
         if (didAcquireWriteLock)
         {
            releaseWriteLock();
         }
      }
   }

   /**
    * Update the security labels one or more labels at a time.
    *
    * In the method below, "labelsToValues" contains keys for each label being
    * changed, mapped to the new values to be applied to the label.
    */
   protected synchronized void setLabels(
     Map<String,String> labelsToValues)
     throws WTPropertyVetoException, WTException {
      // ensure the string representation is inflated
      if (!inflated) {
         // Inflating first ensures originalLabelsMap exists for the copy below.
         inflate();
      }

      boolean didAcquireWriteLock = false;
      try
      {
         didAcquireWriteLock = acquireWriteLock();
         // The first change copies the original map into the pending one; later calls before reset
         // edit that same pending map, so changes build up.
         if (!changePending) {
            changePending = true;
            pendingLabelsMap = new HashMap<String,String>(originalLabelsMap);
         }

         // Entries are applied in turn; a WTRuntimeException on one entry leaves the earlier
         // entries in the pending and external maps, while internalValue keeps its earlier
         // encoding because it is re-encoded only after the loop.
         for (Map.Entry<String,String> labelToValue : labelsToValues.entrySet())
         {
            String label = labelToValue.getKey();
            boolean isCustomLabel = isCustomLabel(label);
            String value = labelToValue.getValue();
            // Trimming makes " X " and "X" the same, and a custom value of spaces alone counts as
            // empty.
            if (value != null) {
               value = value.trim();
            }
            // Stays null when no translator runs, and the trimmed value itself is then stored.
            String internalValue = null;

            // A null value, an empty custom value or the NULL value clears the label
            if (value != null
                  && (!isCustomLabel || !"".equals(value))
                  && (isCustomLabel || !"NULL".equals(value)))
            {
               // If the label is custom, get the internal value from the translator
               if (isCustomLabel)
               {
                  CustomSecurityLabelValueTranslator translator = null;
                  if (SecurityLabels.customLabelToTranslatorMap != null)
                  {
                     translator = SecurityLabels.customLabelToTranslatorMap.get(label);
                  }

                  // If there is no translator, check if value has valid characters, otherwise translate it
                  if (translator != null)
                  {
                     try
                     {
                        long startTime = System.currentTimeMillis();
                        // The translator maps the caller's value to the value to store; its result
                        // must then pass the same separator and "NULL" checks as an untranslated
                        // value.
                        internalValue = translator.getInternalValue(label, value);
                        if (SECURITY_LABELS_PERFORMANCE_LOGGER.isDebugEnabled()){
                           long translationTime=System.currentTimeMillis()-startTime;
                           StringBuilder messageBuilder=new StringBuilder();
                           messageBuilder.append("Time spent in call to custom translator \"");
                           messageBuilder.append(translator.getClass().getName());
                           messageBuilder.append("\" to getInternalValue: ");
                           messageBuilder.append(String.valueOf(translationTime));
                           messageBuilder.append(" ms");
                           SECURITY_LABELS_PERFORMANCE_LOGGER.debug(messageBuilder.toString());
                        }
                     }
                     catch (WTException wte)
                     {
                        SECURITY_LABELS_LOGGER.error("Could not translate custom security label value '"+value
                              +"' for label '"+label
                              +"' to an internal value with custom translator '"+translator.getClass().getName()+"'. "
                              +"Exception:");
                        SECURITY_LABELS_LOGGER.error(wte.getLocalizedMessage());
                        // The cause is only logged; callers get the translator-error resource key.
                        throw new WTRuntimeException(null,
                              "wt.access.accessResource", accessResource.SECURITY_LABELS_TRANSLATOR_ERROR, (Object[]) null);
                     }

                     // Validate that the translator returned a value without commas or equal signs
                     if (hasInvalidCharacters(internalValue))
                     {
                        SECURITY_LABELS_LOGGER.error(
                              "Could not translate custom security label value '"+value
                              +"' for label '"+label
                              +"' to an internal value with custom translator '"+translator.getClass().getName()+"'. "
                              +"The translator returned internal value '"+internalValue
                              +"', which contains ',' or an '=' characters."
                              );
                        throw new WTRuntimeException(null,
                              "wt.access.accessResource", accessResource.SECURITY_LABELS_TRANSLATOR_ERROR, (Object[]) null);
                     }

                     // A translator result of "NULL" would be dropped by encode and read back as a
                     // cleared label, so it is refused.
                     if (isInvalidValue(internalValue)){
                        SECURITY_LABELS_LOGGER.error("Could not translate custom security label value '"+value
                              +"' for label '"+label
                              +"' to an internal value with custom translator '"+translator.getClass().getName()+"'. "
                              +"The translator returned internal value '"+internalValue
                              +"', which is invalid."
                              );
                        throw new WTRuntimeException(null,
                              "wt.access.accessResource", accessResource.SECURITY_LABELS_TRANSLATOR_ERROR, (Object[]) null);
                     }
                  }
                  else
                  {
                     // Without a translator the caller's value is stored directly, so it must not
                     // contain "," or "=", which would break decode's split. Example: "a,b" is
                     // rejected, and the message carries the localized label name.
                     if (hasInvalidCharacters(value))
                     {
                        SECURITY_LABELS_LOGGER.error(
                              "Could not set security label value '"+value
                              +"' for label '"+label
                              +"' because it contains ',' or '=' characters."
                              );
                        Object[] args = {
                              SecurityLabelsHelper.getLocalizedSecurityLabelName(label, null)
                        };
                        throw new WTRuntimeException(null,
                              "wt.access.accessResource", accessResource.SECURITY_LABELS_CHARACTERS_INVALID, args);
                     }
                     // This is where a custom label given the text "NULL" fails: the clearing test
                     // above treats only "" as empty for custom labels, so "NULL" reaches this
                     // check.
                     if (isInvalidValue(value)){
                        SECURITY_LABELS_LOGGER.error(
                              "Could not set security label value '"+value
                              +"' for label '"+label
                              +"' because it is invalid."
                              );
                        Object[] args = {
                           value,SecurityLabelsHelper.getLocalizedSecurityLabelName(label, null)
                        };
                        throw new WTRuntimeException(null,
                              "wt.access.accessResource", accessResource.SECURITY_LABELS_VALUE_INVALID, args);
                     }
                  }
               }
            }
            else
            {
               // Store the NULL internal value; custom labels show it as an empty string
               internalValue = "NULL";
               // A cleared label stores "NULL", which encode omits; externally a custom label
               // shows "" and others show "NULL". Example: clearing custom C gives pending C=NULL
               // and external C="".
               value = isCustomLabel ? "" : "NULL";
            }

            // Put the internal value in the pending values
            if(internalValue!=null){
               // The translated value is what gets encoded and later decoded.
               pendingLabelsMap.put(label, internalValue);
            }else{
               pendingLabelsMap.put(label, value);
            }

            // Put the external value in the external values
            if(externalLabelValuesMap!=null){
               // The external map gets the caller's trimmed value, not the translated one, which
               // is what getLabelValue later returns.
               externalLabelValuesMap.put(label, value);
            }
         }
         // set the encoded string
         setInternalValue(encode());
      }
      finally
      {
         if (didAcquireWriteLock)
         {
            releaseWriteLock();
         }
      }
   }

   // The value must be non-null; both separators of the encoded format are refused.
   private static boolean hasInvalidCharacters(String value){
      return value.contains(LABEL_VALUE_PAIR_SEPARATOR)||value.contains(LABEL_VALUE_SEPARATOR);
   }

   // A null customLabels set means no label is custom.
   private static boolean isCustomLabel(String labelName){
      return customLabels != null && customLabels.contains(labelName);
   }

   // "NULL" is the stored marker for an unset label, so it cannot serve as a custom value.
   private static boolean isInvalidValue(String value){
      return "NULL".equals(value);
   }

   // Pairs the two maps built by decode and initializeMaps; the external map may be null. As a
   // non-static inner class, each instance keeps a reference to its enclosing SecurityLabels.
   private class OriginalValueMaps {
      private HashMap<String, String> originalLabels = null;
      private HashMap<String, String> externalValues = null;

      public OriginalValueMaps(HashMap<String, String> originalValues, HashMap<String, String> decodedExternalValues) {
         this.originalLabels = originalValues;
         this.externalValues = decodedExternalValues;
      }

      public HashMap<String, String> getOriginalLabels() {
         return originalLabels;
      }

      public HashMap<String, String> getExternalValues() {
         return externalValues;
      }
   }

   // Reader/writer lock state
   private transient int readerCount = 0;
   // Counts writers that hold or wait for the write lock; releaseReadLock checks it to decide
   // whether to notify.
   private transient int writerCount = 0;

   // Never blocks on writers: a reader waits only for the monitor, which a mutating method holds
   // except while it sits in wait inside acquireWriteLock. It always returns true.
   private synchronized boolean acquireReadLock() {
      readerCount++;
      return true;
   }

   // When the last reader leaves and a writer is counted, one waiting thread is woken.
   private synchronized void releaseReadLock() {
      readerCount--;
      if ((readerCount == 0) && (writerCount > 0)) {
         notify();
      }
   }

   // Not synchronized itself; wait needs the monitor, so callers must be synchronized, as every
   // caller here is. The one-second timed wait makes the writer check again even without a notify,
   // and an interrupt is swallowed so the loop goes on.
   private boolean acquireWriteLock() {
      writerCount++;
      while (readerCount > 0) {
         try {
            wait(1000);
         }
         catch (InterruptedException ie) {
            // continue
         }
      }
      return true;
   }

   // notify also needs the monitor, which the synchronized caller holds; another counted writer,
   // if any, is woken.
   private void releaseWriteLock() {
      writerCount--;
      if (writerCount > 0) {
         notify();
      }
   }
}
