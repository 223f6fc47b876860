/*
 * Converts an EffGroup to and from a query-string-like text of key=value pairs joined by "&",
 * using the seven keys in ALL_KEYS. toExternalString always writes every key in a fixed order,
 * turning null references, a null form class and a null range into empty values.
 * fromExternalString splits on "&", lets loadValues collect the non-blank values into a map, and
 * then sets on a fresh group only the fields whose key made it into the map. References are
 * converted through one shared ReferenceFactory and the form class through its class name.
 */
package wt.eff;

import java.util.HashMap;
import java.util.Map;

import wt.fc.ObjectReference;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.VersionReference;

public class EffGroupExternalFormHelper {

				public static final String KEY_LINK_TARGET = "linkTarget";
        public static final String KEY_CHANGEABLE_TARGET = "changeableTarget";
        public static final String KEY_EFF_CONTEXT = "effContext";
        public static final String KEY_EFF_FORM = "effForm";
        public static final String KEY_PROPAGATE_DOWN = "propDown";
        public static final String KEY_STOP_AT_TRACEABLE = "stopAtTrace";
        public static final String KEY_RANGE = "range";
        /**
         * The keys that loadValues recognizes; a pair whose key is not listed here is ignored.
         */
        private static final String[] ALL_KEYS ={
        		KEY_LINK_TARGET,
        		KEY_CHANGEABLE_TARGET,
        		KEY_EFF_CONTEXT,
        		KEY_EFF_FORM,
        		KEY_PROPAGATE_DOWN,
        		KEY_STOP_AT_TRACEABLE,
        		KEY_RANGE};

        /**
         * Values are written without escaping, so a value containing this separator is split into
         * extra pairs when it is read back.
         */
        public static final String SEPARATOR =  "&" ;
        public static final String EQUALS = "=";
        public static final String NO_VALUE_STRING = "";

        private static final ReferenceFactory referenceFactory = new ReferenceFactory();

        public static String toExternalString( final EffGroup group ) {
            // For example, a group with only a range of "1-5" and both flags false gives
            // "linkTarget=&changeableTarget=&effContext=&effForm=&propDown=false&stopAtTrace=false&range=1-5".
            StringBuilder builder = new StringBuilder();
            // There is no null check here: a null group fails on the first getter with
            // NullPointerException.
            builder.append(KEY_LINK_TARGET).append(EQUALS).append(getReferenceAsString(group.getLinkReference()));
            builder.append(SEPARATOR);
            builder.append(KEY_CHANGEABLE_TARGET).append(EQUALS).append(getReferenceAsString(group.getChangeableReference()));
            builder.append(SEPARATOR);
            builder.append(KEY_EFF_CONTEXT).append(EQUALS).append( getReferenceAsString(group.getEffContextReference()) );
            builder.append(SEPARATOR);
            builder.append(KEY_EFF_FORM).append(EQUALS).append(getFormClassAsString(group.getEffFormClass()));
            builder.append(SEPARATOR);
            builder.append(KEY_PROPAGATE_DOWN).append(EQUALS).append(getBooleanAsString(group.getPropagateDown()));
            builder.append(SEPARATOR);
            builder.append(KEY_STOP_AT_TRACEABLE).append(EQUALS).append(getBooleanAsString(group.getStopAtTraceable()));
            builder.append(SEPARATOR);
            builder.append(KEY_RANGE).append(EQUALS).append(formatStringForNull(group.getRange()));
            return builder.toString();
        }

        private static String getReferenceAsString( final WTReference ref ) {
            // A null reference becomes the empty string, so its key is still written, with no
            // value.
            if (ref == null) return formatStringForNull(null);
            try {
            	assert referenceFactory != null;
                return formatStringForNull(referenceFactory.getReferenceString(ref));
            } catch ( WTException wte ) {
                throw new WTRuntimeException(wte);
            }
        }

        private static String getFormClassAsString( final Class formClass ) {
            return ( formClass != null ) ? formClass.getName() : NO_VALUE_STRING;
        }

        private static String getBooleanAsString( final boolean value ) {
          return Boolean.toString(value);
        }

        private static boolean getStringAsBoolean( final String value ) {
        	assert value != null;
          // Boolean.valueOf yields true only for "true" in any letter case; any other text gives
          // false.
          return Boolean.valueOf(value).booleanValue();
        }

        public static EffGroup fromExternalString( final String str ) {
          if (str == null) throw new NullPointerException();
          String[] valuePairs = str.split(SEPARATOR);
          Map<String, String> map = new HashMap<String, String>();
          // Blank values never reach the map, so keys that toExternalString wrote empty come back
          // as absent and their setters are skipped.
          loadValues(valuePairs, map);
          try {
            EffGroup effGroup = new EffGroup();
            // Only an ObjectReference is accepted for the link target, and only a VersionReference
            // for the changeable target below; a mismatched type ends the call with a
            // WTRuntimeException.
            WTReference ref = makeReferenceFromString(map.get(KEY_LINK_TARGET), KEY_LINK_TARGET);
            if (ref != null) {
              if ( ! (ref instanceof ObjectReference) ) throw new WTRuntimeException("Value of " + KEY_LINK_TARGET + " should be a string representing an object reference; actual type is "+ref.getClass().getName());
              effGroup.setLinkReference((ObjectReference)ref);
            }
            ref = makeReferenceFromString(map.get(KEY_CHANGEABLE_TARGET), KEY_CHANGEABLE_TARGET);
            if (ref != null) {
              if ( ! (ref instanceof VersionReference) ) throw new WTRuntimeException("Value of " + KEY_CHANGEABLE_TARGET + " should be a string representing a version reference; actual type is "+ref.getClass().getName());
              effGroup.setChangeableReference((VersionReference)ref);
            }

            ref = makeReferenceFromString(map.get(KEY_EFF_CONTEXT), KEY_EFF_CONTEXT);
            if (ref != null) {
              effGroup.setEffContextReference((ObjectReference)ref);
            }

            String effClassName = map.get(KEY_EFF_FORM);
            if (effClassName != null) {
              effGroup.setEffFormClass(makeEffFormClassFromString(effClassName));
            }

            String boolValue = map.get(KEY_PROPAGATE_DOWN);
            // Absent flags are left at whatever value the new EffGroup starts with.
            if (boolValue != null) {
              effGroup.setPropagateDown(getStringAsBoolean(boolValue));
            }

            boolValue = map.get(KEY_STOP_AT_TRACEABLE);
            if (boolValue != null) {
              effGroup.setStopAtTraceable(getStringAsBoolean(boolValue));
            }

            String strValue = map.get(KEY_RANGE);
            if (strValue != null) {
              effGroup.setRange(strValue);
            }

            return effGroup;
          } catch (WTPropertyVetoException pve) {
            throw new WTRuntimeException(pve);
          }
        }

        private static WTReference makeReferenceFromString( final String str, final String desc ) {
          assert desc != null && !desc.trim().equals("");
          // Only null means no reference here, because loadValues has already dropped empty
          // values; a factory error is rethrown with the key name and the text.
          if (str == null) return null;
          try {
            return referenceFactory.getReference(str);
          } catch ( WTException wte ) {
            throw new WTRuntimeException(wte,"Error converting " + desc + " value to reference: " + str);
          }
        }

        @SuppressWarnings("unchecked")
		private static Class makeEffFormClassFromString( final String str ) {
          assert str != null;
          try {
            return Class.forName(str);
          } catch ( ClassNotFoundException cnfe ) {
            throw new WTRuntimeException(cnfe, "Unable to load eff form class: " + str);
          }
        }


        /**
         * Modify the string if necessary in order to deal with the possibility that it has the value null.
         * If the string is actually null, then it is changed to the empty string.  Otherwise, the value is
         * returned unmodified.
         * <p>
         * @param str The string in question.
         * @return <code>str</code> if it isn't <code>null</code>; otherwise, the empty string.
         */
        private static String formatStringForNull( final String str ) {
            return ( str != null ) ? str : NO_VALUE_STRING;
        }

        private static void loadValues( final String[] valuePairs, final Map<String, String> map ) {
        		assert valuePairs != null;
        		assert map != null && map.isEmpty();

        		for ( String valuePair : valuePairs ) {
        				assert valuePair != null;
        				for ( String curKey : ALL_KEYS ) {
        						assert curKey != null && !curKey.trim().equals("");
        						// A pair matches a key when it starts with the key plus "="; the
        						// rest of the pair, including any further "=" characters, is the
        						// value, so "range=1-5" gives "1-5".
        						if ( valuePair.startsWith(curKey + "=") ) {
        								String value = valuePair.substring((curKey + "=").length());
        								// Blank values are left out and the loop moves on;
        								// non-blank values are stored untrimmed, and a key that
        								// appears twice keeps the later value.
        								if ( !value.trim().equals("") ) {
        										map.put(curKey, value);
        										break;
        								}
        						}
        				}
        		}
        }


    }
