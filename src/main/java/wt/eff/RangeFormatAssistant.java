package wt.eff;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.eff.form.BlockEffForm;
import wt.eff.form.DateEffForm;
import wt.eff.form.EffForm;
import wt.eff.form.LotEffForm;
import wt.eff.form.MSNEffForm;
import wt.eff.form.SerialEffForm;
import wt.eff.format.EffDateFormatHelper;
import wt.eff.format.EffFormatHelper;
import wt.eff.format.EffFormatService;
import wt.eff.format.EffRangeValues;
import wt.eff.format.EffState;
import wt.eff.format.EffType;
import wt.fc.ObjectReference;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.util.WTStandardDateFormat;
import wt.vc.Versioned;

/**
 * This class adjusts the range values of effectivity groups against assigned
 * range values, using the effectivity format that currently applies.
 * 
 */
class RangeFormatAssistant {
	private final Logger logger = LogR
			.getLogger("wt.eff.propagation");
	
	/**
	 * Sibling propagation logs to its own category, so it can be enabled separately from general
	 * propagation logging.
	 */
	private static final Logger siblingPropagationLogger = LogR
			.getLogger("wt.eff.propagation.sibling");

	/**
	 * Every comparison, increment and decrement below uses the format this state selects, so it
	 * must be set before limit or subtract runs.
	 */
	private EffState effState;

	private EffAssignment effAssignment;

	/**
	 * The assigned ranges subtracted by applySiblingPropagation. Date values are held as
	 * millisecond strings.
	 */
	private List<EffRangeValues> listRangeValuesAssigned;
	
	/**
	 * Null only with the list-based constructor. Emptied groups are then not registered for
	 * removal.
	 */
	private final PropagationCache cache;

	/**
	 * Limits the ranges of the specified EffGroup to the specified range
	 * values. If no range remains, the group is registered for removal in the
	 * cache (if any).
	 * 
	 * @param list
	 *            the range values the group's ranges are limited to.
	 * @param group
	 *            the group to be updated if necessary.
	 * @throws WTException
	 *             if anything goes wrong trying to make adjustments.
	 */
	public void limitEffectivityToRanges(
			List<EffRangeValues> list,
			EffGroup group)
			throws WTException {
		// The guard avoids building the message when debug is off.
		if(logger.isDebugEnabled()) {
			StringBuilder builder = new StringBuilder();
			builder.append("Limiting effectivity of group target = " + 
					LogHelper.getDefaultLogIdentifier(group.getTargetReference()));
			
			builder.append("; context = " + ((group.getEffContextReference()==null || group.getEffContextReference().getKey()==null ? "<null>" : group.getEffContextReference().toString())));
			builder.append("; range = " + group.getRange());
			
			builder.append(" to range ");
			
			StringBuilder valuesBuilder = new StringBuilder();
			for(EffRangeValues values : list) {
				// Adds a separator before every entry after the first.
				if(list.indexOf(values) > 0)
					valuesBuilder.append("; ");
				valuesBuilder.append(values.getStartValue().trim() + "...");
				valuesBuilder.append((values.getEndValue()!=null ? values.getEndValue().trim() : "<null>"));
			}
			builder.append(valuesBuilder.toString());
			logger.debug(builder.toString());
		}
		
		// Replaces any state set by a constructor. Later calls on this instance then use this
		// group's format.
		effState = constructEffState(group);
		if (logger.isDebugEnabled())
			logger
					.debug("EffState object created for range handling: type="
							+ effState);
		try {
			// ... Convert the group range into index values to compare to the
			// assignment
			List targetRanges = getRangeValues(group);
			List resultRanges = new ArrayList();

			// Each target range is intersected with each assigned range, and all non-empty
			// intersections are collected. For example, target 1-10 with assigned 2-3 and 6-8
			// gives 2-3 and 6-8.
			for (Iterator i = targetRanges.iterator(); i.hasNext();) {
				EffRangeValues rangeValue = (EffRangeValues) i.next();
				for (Iterator j = list.iterator(); j.hasNext();) {
					EffRangeValues currentRange = (EffRangeValues) j.next();
					limit(currentRange, rangeValue, resultRanges);
				}
			}

			// Nothing of the group lies inside the assignment. The group is only registered for
			// removal, and its range text is left as it is.
			if (resultRanges.isEmpty()) {
				if(cache != null) {
					cache.addRemovingEffGroup(group);
				}
			} else {
				// ... Convert the range results back into usable ranges on the
				// group.
				if (!resultRanges.equals(targetRanges)) {
					// Skipped when every target range came back unchanged exactly once. The same
					// objects are added in that case, so the lists compare equal and the group
					// keeps its range text.
					EffRange[] groupRanges = convertToEffRanges(
									EffGroupAssistant
											.getEffGroupRangeDelegate(group
													.getEffRange()),
									group.getEffRange(),
									group.getEffRangeType(),
									resultRanges);
					// Sort and merge before writing back, since pieces from several assigned
					// ranges can overlap or touch.
					group.setRange(EffGroupAssistant
							.effRangesToRange(sortAndTruncateRanges(
									effState, groupRanges)));
				}
			}
		} catch (WTPropertyVetoException wtpve) {
			throw new WTException(wtpve);
		}
	}

	/**
	 * For use with limitEffectivityToRanges, which builds the eff state per group.
	 */
	public RangeFormatAssistant(final PropagationCache cache) {
		assert cache != null;
		this.cache = cache;
	}

	/**
	 * No cache and no assignment: applySiblingPropagation on this instance never registers
	 * removals or marks closed targets.
	 */
	public RangeFormatAssistant(final List<EffRangeValues> listRangeValuesAssigned, EffState effState) {
		assert listRangeValuesAssigned != null;
		this.listRangeValuesAssigned = listRangeValuesAssigned;
		this.cache = null;
		this.effState = effState;
	}

	/**
	 * @param effAssignment
	 *            the assignment whose ranges are applied.
	 * @param cache
	 *            the propagation cache.
	 */
	public RangeFormatAssistant(EffAssignment effAssignment, PropagationCache cache) {
		assert effAssignment != null;
		assert cache != null;
		this.effAssignment = effAssignment;
		this.cache = cache;
		effState = constructEffState(this.effAssignment);
		// Load up a list of range index values to be used when truncating
		// ranges that fall outside of the bounds of the eff assignment.
		listRangeValuesAssigned = getRangeValues(this.effAssignment
				.getEffRanges());
	}

	/**
	 * Orders EffRange objects by start value as the format service compares them for the given
	 * state, not by raw string order.
	 */
	private final static class EffRangeFormatComparator implements Comparator {

		private final EffState effState;

		/**
		 * @param effState
		 *            the eff state used to compare range start values.
		 */
		public EffRangeFormatComparator(final EffState effState) {
			super();
			this.effState = effState;
		}

		/* @see java.util.Comparator#compare(java.lang.Object, java.lang.Object) */
		public int compare(Object o1, Object o2) {
			assert o1 instanceof EffRange;
			assert o2 instanceof EffRange;
			try {
				return EffFormatHelper.service.compareRangeValues(((EffRange) o1).getStart().toString(),
						((EffRange) o2).getStart().toString(), effState);
			} catch (WTException e) {
				// Comparator cannot throw checked exceptions, so the failure leaves Arrays.sort as
				// an unchecked exception.
				throw new WTRuntimeException(e);
			}
		}

	}

	/**
	 * Converts an array of <code>EffRangeValues</code> objects to an array of
	 * <code>EffRange</code> objects.
	 * 
	 * @param delegate
	 *            the delegate that can convert a pair of string values to an
	 *            <code>EffRange</code> object.
	 * @param rangeClass
	 *            the concrete implementation of the <code>EffRange</code>
	 *            interface to use when converting.
	 * @param valueType
	 *            the type of the range values.
	 * @param listRangeValues
	 *            the <code>EffRangeValues</code> objects to convert.
	 * @return the same data, converted to <code>EffRange</code> objects.
	 */
	static EffRange[] convertToEffRanges(final EffGroupRangeDelegate delegate,
			final Class rangeClass, final Class valueType,
			final List<EffRangeValues> listRangeValues) throws WTException {
		assert delegate != null;
		assert rangeClass != null;
		assert listRangeValues != null;
		// Date values arrive as millisecond strings (see makeEffRangeValues) and are rewritten in
		// place into the eff date format before conversion. This changes the caller's list.
		if (Timestamp.class.equals(valueType)) {
			for (int j = 0; j < listRangeValues.size(); j++) {
				Timestamp start = new Timestamp(Long.valueOf(
						listRangeValues.get(j).getStartValue()).longValue());
				Timestamp end = null;
				if (listRangeValues.get(j).getEndValue() != null) {
					end = new Timestamp(Long.valueOf(
							listRangeValues.get(j).getEndValue())
							.longValue());
				}
				listRangeValues.set(j, new EffRangeValues(timeToString(start),
						(end != null ? timeToString(end) : null)));
			}
		} 
		
		try {
			EffRange[] rrangeValues = new EffRange[listRangeValues.size()];
			for (int j = 0; j < listRangeValues.size(); j++) {
				// Validation is off here. A blank or missing end becomes an open range.
				rrangeValues[j] = delegate.pairToRange(rangeClass, listRangeValues.get(j).getStartValue(),
						(listRangeValues.get(j).getEndValue() != null ? 
								(listRangeValues.get(j).getEndValue().trim().equals("") ? null : listRangeValues.get(j).getEndValue()) 
										: null), false);
			}
			return rrangeValues;
		} catch (WTPropertyVetoException wtpve) {
			throw new WTException(wtpve);
		 }
		
	}
	
	private static String timeToString(Timestamp t) throws WTException {
		if (t != null) {
			// Unless dates are kept as timestamps, the instant is shifted by the zone offsets
			// before formatting.
			if (!EffDateFormatHelper.isEffDatesInTimestamp())
				t = toLocalMidnight(t);
			return WTStandardDateFormat.format(t, EffDateFormatHelper.getEffDateFormat());
		}
		return null;
	}
	
	private static Timestamp toLocalMidnight(java.sql.Timestamp ts) {
		Calendar cal = Calendar.getInstance(EffDateFormatHelper.getTimeZone(),
				EffDateFormatHelper.getLocale());

		cal.setTime(ts);
		// Subtracts the raw zone offset and the DST offset in effect at ts, both taken in the eff
		// time zone. For example, with a +1h zone and +1h DST, 12:00 UTC becomes 10:00 UTC.
		return new Timestamp(cal.getTime().getTime() - cal.get(Calendar.ZONE_OFFSET) - cal.get(Calendar.DST_OFFSET));
	}

	/**
	 * Compares a possible modification value with the assigned value,
	 * determining if the modified value (targetValues) needs to be "subtracted"
	 * from the assigned values. The determined are added cumulatively to the
	 * <code>List</code>.
	 * 
	 * @param assignedValues
	 *            the values assigned to this object.
	 * @param targetValues
	 *            the values that are under consideration for modification.
	 * @param listNewValues
	 *            the list into which the new values resulting from the
	 *            "subtraction" will be added.
	 * @throws WTException
	 *             if anything unforeseen would prevent the accomplishment of
	 *             this task.
	 */
	private void subtract(
			final EffRangeValues assignedValues,
			final EffRangeValues targetValues,
			final List<EffRangeValues> listNewValues)
			throws WTException {
		assert assignedValues != null;
		assert targetValues != null;
		assert listNewValues != null;

		// ... Target values will not be changed if in "invalid" format; there's
		// no intended way to accommodate this by nature of propagating effs.
		// Only propagating new effs adhering to the current format would do
		// this and any new effs that are in 'invalid" format would naturally
		// cause an error.
		if(!areTargetValuesValid(targetValues)) {
			listNewValues.add(new EffRangeValues(targetValues.getStartValue(), targetValues.getEndValue()));
			return;
		}
		
		// ... Check for open ranges
		boolean open1 = targetValues.getEndValue() == null;
		boolean open2 = assignedValues.getEndValue() == null;

		// before2 means the target starts before the assignment. after1 means the target reaches
		// past a closed assignment end.
		boolean before2 = isLessThan(targetValues.getStartValue(), assignedValues
				.getStartValue());
		boolean after1 = !open2
				&& (open1 || isLessThan(assignedValues.getEndValue(),
						targetValues.getEndValue()));

		// ... Parts of the target outside the assignment that also overlap it
		boolean head = before2
				&& (open1 || !isLessThan(targetValues.getEndValue(), assignedValues
						.getStartValue()));
		boolean tail = after1
				&& (open2 || !isLessThan(assignedValues.getEndValue(), targetValues
						.getStartValue()));

		// When neither is true, the target lies fully inside the assignment. Nothing is added, so
		// the target is removed.
		if (before2 || after1) {
			if (!head && !tail)
				// ... Ranges are fine since there is no overlap
				listNewValues.add(targetValues);
			else {
				// Keep head and tail of target that are not in the "overlap"
				if (head) {
					// For example, target 1-10 minus assigned 4-6 gives head 1-3 and tail 7-10.
					EffRangeValues head1 = new EffRangeValues(targetValues.getStartValue(),
							getPrecedingValue(assignedValues.getStartValue()));
					listNewValues.add(head1);
				}
				if (tail) {
					EffRangeValues tail1 = new EffRangeValues(getSubsequentValue(assignedValues
							.getEndValue()), targetValues.getEndValue());
					listNewValues.add(tail1);
				}
			}
		}
	}

	/**
	 * Given a set of target values and an assigned set of values, truncate
	 * targeted values as necessary, placing them in the specified list.
	 * 
	 * @param assignedValues
	 *            the value pair on the assignment object.
	 * @param targetValues
	 *            the value pair being modified.
	 * @param listNewValues
	 *            the list to add any non-empty result tp.
	 * @throws WTException
	 *             if anything goes wrong with the helper access.
	 */
	void limit(
			final EffRangeValues assignedValues,
			final EffRangeValues targetValues,
			final List<EffRangeValues> listNewValues)
			throws WTException {
		assert assignedValues != null;
		assert targetValues != null;
		assert listNewValues != null;

		// ... Target values will not be changed if in "invalid" format; there's
		// no intended way to accommodate this by nature of propagating effs.
		// Only propagating new effs adhering to the current format would do
		// this and any new effs that are in 'invalid" format would naturally
		// cause an error.
		if(!areTargetValuesValid(targetValues)) {
			listNewValues.add(new EffRangeValues(targetValues.getStartValue(), targetValues.getEndValue()));
			return;
		}
		
		// ... Check for open ranges
		boolean open1 = targetValues.getEndValue() == null;
		boolean open2 = assignedValues.getEndValue() == null;

		// before1 means the target ends before the assignment starts. after2 means the assignment
		// ends before the target starts. Either one means there is no overlap, and nothing is
		// added.
		boolean before1 = !open1
				&& isLessThan(targetValues.getEndValue(), assignedValues
						.getStartValue());
		boolean after2 = !open2
				&& isLessThan(assignedValues.getEndValue(), targetValues
						.getStartValue());

		if (!(before1 || after2)) {
			boolean partiallyOutOfLeft = isLessThan(targetValues.getStartValue(),
					assignedValues.getStartValue());

			boolean partiallyOutOfRight = !open2
					&& (open1 || isLessThan(assignedValues.getEndValue(),
							targetValues.getEndValue()));

			// For example, with assigned 4-8: target 5-6 is kept, 1-6 becomes 4-6, 5-20 or an open
			// 5- becomes 5-8, and 1-20 becomes 4-8.
			boolean noVetoEvent = !partiallyOutOfLeft && !partiallyOutOfRight;

			if (noVetoEvent) {
				// ... The target range is within the bounds of the assignment
				listNewValues.add(targetValues);
			} else {
				assert partiallyOutOfLeft || partiallyOutOfRight;

				if (partiallyOutOfLeft && !partiallyOutOfRight) {
					// ... Track from left of assignment to right of target
					EffRangeValues truncated = new EffRangeValues(
							assignedValues.getStartValue(), targetValues
									.getEndValue());
					listNewValues.add(truncated);
				} else {
					if (!partiallyOutOfLeft && partiallyOutOfRight) {
						// ... Track from left of target to the right of the
						// assignment
						EffRangeValues truncated = new EffRangeValues(
								targetValues.getStartValue(), assignedValues
										.getEndValue());
						listNewValues.add(truncated);
					} else {
						assert partiallyOutOfLeft && partiallyOutOfRight;

						// ... Copy the ranges from the assignment
						// Truncate the range to match the assignment
						EffRangeValues truncated = new EffRangeValues(
								assignedValues.getStartValue(), assignedValues
										.getEndValue());
						listNewValues.add(truncated);
					}
				}
			}
		}
	}

	/**
	 * Non-date values are checked against the current format before any comparison, and dates
	 * always pass. A null or blank start or end skips its check. Any non-empty message from the
	 * service marks the pair invalid.
	 */
	private boolean areTargetValuesValid(final EffRangeValues targetValues) throws WTException {
		final boolean targetsValid;
		if(!EffType.DATE.equals(effState.getEffType())) {
			if((targetValues.getStartValue()!=null && !targetValues.getStartValue().trim().equals("")) ) {
				if(logger.isDebugEnabled())
					logger.debug("Attempting to validate sibling propagation target value prior to comparison; start value is " + targetValues.getStartValue().trim());
				final String message = getEffFormatService().validateRangeValues(targetValues, effState);
				if(!EffFormatHelper.isEmptyOrNull(message)) {
					if(logger.isDebugEnabled())
						logger.debug("The starting range value of " + targetValues.getStartValue().trim() + 
								" does not conform to the current format; this value will not be updated as a result of this sibling propagation operation.");
					return false;
				}
			}
			
			if((targetValues.getEndValue()!=null && !targetValues.getEndValue().trim().equals("")) ) {
				if(logger.isDebugEnabled())
					logger.debug("Attempting to validate sibling propagation target value prior to comparison; end value is " + targetValues.getEndValue().trim());
				final String message = getEffFormatService().validateRangeValues(targetValues, effState);
				if(!EffFormatHelper.isEmptyOrNull(message)) {
					if(logger.isDebugEnabled())
						logger.debug("The ending range value of " + targetValues.getEndValue().trim() + 
								" does not conform to the current format; this value will not be updated as a result of this sibling propagation operation.");
					return false;
				}
			}
			
			targetsValid = true;
		} else
			targetsValid = true;
		return targetsValid;
	}

	/**
	 * Call EffFormatService to decrement a single value.
	 * 
	 * @param string
	 *            the value to decrement.
	 * @return the decremented value; for dates kept as timestamps, the value
	 *         unchanged.
	 */
	private String getPrecedingValue(final String string)
			throws WTException {
		assert string != null;
		EffFormatService service = getEffFormatService();
		boolean isDate = EffType.DATE.equals(effState.getEffType());
		// For dates kept as timestamps no decrement is done, so a head piece ends on the
		// assignment start itself.
		return isDate && EffDateFormatHelper.isEffDatesInTimestamp() ? string
				: service.decrementRangeValue(string, effState);
	}

	/**
	 * Call EffFormatService to increment a single value.
	 * 
	 * @param string
	 *            the value to increment.
	 * @return the incremented value.
	 */
	private String getSubsequentValue(final String string)
			throws WTException {
		assert string != null;
		EffFormatService service = getEffFormatService();
		return service.incrementRangeValue(string, effState);
	}

	/**
	 * Use EffFormatService to compare values.
	 * 
	 * @param string1
	 *            the first value
	 * @param string2
	 *            the second value
	 * @return true if value1 is less than value2.
	 */
	private boolean isLessThan(final String string1, final String string2)
			throws WTException {
		// Order comes from the format service for effState, not from string order.
		return (getEffFormatService().compareRangeValues(string1, string2,
				effState) < 0);
	}

	/**
	 * Get EffRangeValues from the specified EffGroup.
	 * 
	 * @param effGroup
	 *            the EffGroup who's values should be returned.
	 * @return the non-null list of EffRangeValues (which may mean the list is
	 *         empty).
	 */
	public static List<EffRangeValues> getRangeValues(final EffGroup effGroup) {
		assert effGroup != null;
		return getRangeValues(effGroup.getEffRange(), effGroup.getRange());
	}

	/**
	 * Split the string value into component values and return the results as
	 * EffRangeValues objects.
	 * 
	 * @param rangeClass
	 *            the class holding the range values.
	 * @param rangeValue
	 *            the range value as structured by the eff package (standard
	 *            format).
	 * @return the list of EffRangeValues.
	 */
	public static List<EffRangeValues> getRangeValues(Class rangeClass, final String rangeValue) {
		assert rangeClass != null;
		assert rangeValue != null;
		try {
			// Blank range text yields an empty list. Null is also handled this way when assertions
			// are off.
			if(rangeValue==null || rangeValue.trim().equals(""))
				return new ArrayList<EffRangeValues>(0);
			EffRange[] ranges = EffGroupAssistant.rangeToEffRanges(rangeClass, rangeValue);
			if (ranges != null && ranges.length > 0)
				return getRangeValues(ranges);
			return new ArrayList<EffRangeValues>(0);
		} catch (WTPropertyVetoException pve) {
			throw new WTRuntimeException(pve);
		}
	}

	/**
	 * Get EffRangeValues from the array of EffRange objects.
	 * 
	 * @param ranges
	 *            the EffRanges to read.
	 * @return the non-null list of EffRangeValues (which may mean the list is
	 *         empty).
	 */
	private static List<EffRangeValues> getRangeValues(final EffRange[] ranges) {
		assert ranges != null;
		List<EffRangeValues> listRrangeValues = new ArrayList<EffRangeValues>(
				2);
		for (int j = 0; j < ranges.length; j++) {
			listRrangeValues.add(makeEffRangeValues(ranges[j]));
		}
		return listRrangeValues;
	}

	/**
	 * Create an EffRangeValues object given an EffRange object.
	 * 
	 * @param range
	 *            the range value to convert.
	 * @return an object representation of the EffRangeo object.
	 */
	private static EffRangeValues makeEffRangeValues(final EffRange range) {
		assert range != null;
		assert range.getStart() != null;
		String startValue = null;
		String endValue = null;
		// Dates become epoch milliseconds so convertToEffRanges can rebuild them. For example, a
		// Timestamp of 1000 ms gives "1000". Other types use toString.
		if (range instanceof DateEffRange) {
			startValue = String
					.valueOf(((java.sql.Timestamp) range.getStart())
							.getTime());
			endValue = range.getEnd() != null ? String
					.valueOf(((java.sql.Timestamp) range.getEnd()).getTime())
					: null;
		} else {
			startValue = range.getStart().toString();
			endValue = range.getEnd() != null ? range.getEnd().toString() : null;
		}
		return new EffRangeValues(startValue, endValue);
	}

	/**
	 * Construct the EffState helper class from the assignment.
	 * 
	 * @param assignment
	 *            the assignment to use.
	 * @return the EffState helper object.
	 */
	private EffState constructEffState(final EffAssignment assignment) {
		assert Versioned.class.isAssignableFrom(assignment.getTargetReference()
				.getReferencedClass());
		assert assignment.getTargetReference() != null;
		WTContainerRef container = EffHelper.getContainerRef(assignment);
		assert container != null;
		return new EffState(getEffTypeForForm(assignment.getEffFormClass()),
				(ObjectReference) assignment.getEffContextReference(), container);
	}

	/**
	 * Construct the EffState helper class from the group.
	 * 
	 * @param group
	 *            the group to use.
	 * @return the EffState helper object.
	 */
	static EffState constructEffState(final EffGroup group) {
		assert group != null;
		assert Versioned.class.isAssignableFrom(group.getTargetReference()
				.getReferencedClass());
		WTContainerRef container = EffHelper.getContainerRef(group);
		assert container != null;
		return new EffState(getEffTypeForForm(group.getEffFormClass()),
				(ObjectReference) group.getEffContextReference(), container);
	}

	/**
	 * Provides a robust method for getting form types.
	 * 
	 * @param effFormClass
	 *            the class to convert.
	 * @return the esponding effective type.
	 */
	static EffType getEffTypeForForm(final Class<? extends EffForm> effFormClass) {
		// Any other form class throws, because there is no default type.
		if (SerialEffForm.class.equals(effFormClass))
			return EffType.SERIAL_NUMBER;
		else if (LotEffForm.class.equals(effFormClass))
			return EffType.LOT_NUMBER;
		else if (DateEffForm.class.equals(effFormClass))
			return EffType.DATE;
		else if (BlockEffForm.class.equals(effFormClass))
			return EffType.BLOCK;
		else if (MSNEffForm.class.equals(effFormClass))
			return EffType.MANUFACTURING_SEQUENCE_NUMBER;
		throw new WTRuntimeException("Unable to obtain EffType for class: "
				+ effFormClass.getName());
	}

	static EffRange[] sortAndTruncateRanges(EffState effState, EffRange[] effRangeds)
			throws WTException, WTPropertyVetoException {
		EffRange[] effRanges = effRangeds;

		// Date ranges, and formats without range arithmetic, keep their given order and are not
		// merged.
		if (!EffType.DATE.equals(effState.getEffType()) && EffFormatHelper.service.supportsRangeArithmetic(effState)) {
			// Sorts the passed array in place. truncateEffRanges depends on ascending start
			// values.
			Arrays.sort(effRanges, new EffRangeFormatComparator(effState));

			// Merge overlapping or adjacent ranges when range arithmetic
			// is supported
			Boolean blnSupportsArith = Boolean.valueOf(EffFormatHelper.service
							.supportsRangeArithmetic(effState));
			if (blnSupportsArith.booleanValue()) {
				return truncateEffRanges(effState, effRanges);
			} else {
				return effRanges;
			}
		} else {
			return effRanges;
		}
	}	
	
	/**
	 * Merges sorted ranges that overlap or are adjacent.
	 * 
	 * @param effState	the eff state used to truncate.
	 * @param effRanges	the sorted <code>EffRange<code> array of range objects to truncate
	 * @return truncated range objects for assignment to an effGroup
	 */
	private static EffRange[] truncateEffRanges(EffState effState, EffRange[] effRanges) throws WTException, WTPropertyVetoException {

		Vector rangelist = new Vector(effRanges.length);
		// Requires at least one element. The callers in this class only get here with a non-empty
		// result.
		EffRange currentEffRange = effRanges[0];

		for (int i = 1; i < effRanges.length; i++) {
			// Copy the end values of the current and the next range into the
			// start of new range objects so they can be compared
			EffRange currentEffRangeCopy = null;
			EffRange nextEffRangeCopy = null;
			try {
				// A null end means open. The copy then stays null, which marks that case below.
				// The copies carry each end as a start value so ends can be compared as start
				// strings.
				if (currentEffRange.getEnd() != null) {
					currentEffRangeCopy = (EffRange) currentEffRange.getClass()
							.newInstance();
					currentEffRangeCopy.setStart(currentEffRange.getEnd());
				}
				if (effRanges[i].getEnd() != null) {
					nextEffRangeCopy = (EffRange) effRanges[i].getClass()
							.newInstance();
					nextEffRangeCopy.setStart(effRanges[i].getEnd());
				}
			} catch (IllegalAccessException e) {
				throw new WTRuntimeException(e);
			} catch (InstantiationException e) {
				throw new WTRuntimeException(e);
			}

			// If currentEffRange ends before the next range starts and the two
			// are not adjacent, add currentEffRange to the rangelist
			if (currentEffRangeCopy != null
					&& (EffFormatHelper.service.compareRangeValues(
							currentEffRangeCopy.getStart().toString(),
							effRanges[i].getStart().toString(), effState) < 0)
					&& !EffFormatHelper.service.isAdjacentTo(currentEffRangeCopy.getStart().toString(), effRanges[i].getStart().toString(), effState)) {
				rangelist.addElement(currentEffRange);
				currentEffRange = effRanges[i];
			} else {
				// an open end on either range leaves the merged range open
				if (currentEffRangeCopy != null && nextEffRangeCopy != null) {
					if (EffFormatHelper.service.compareRangeValues(
							currentEffRangeCopy.getStart().toString(),
							nextEffRangeCopy.getStart().toString(), effState) < 0) {
						// Changes the elements of the input array in place.
						currentEffRange.setEnd(effRanges[i].getEnd());
					}
				} else {
					// Once open, the current range absorbs every later range, since its copy stays
					// null.
					currentEffRange.setEnd(null);
				}
			}
		}// end of for loop

		// The last current range is never emitted inside the loop.
		rangelist.addElement(currentEffRange);

		EffRange[] truncatedRanges = new EffRange[rangelist.size()];
		rangelist.copyInto(truncatedRanges);
		return truncatedRanges;
	}
	
	/**
	 * @return the effectivity format service.
	 */
	EffFormatService getEffFormatService()  {
		EffFormatService service = EffFormatHelper.service;
		return service;
	}
	

	/**
	 * Removes the assigned range values from the ranges of the specified
	 * EffGroup. If no range remains, the group is registered for removal.
	 * 
	 * @param group
	 *            the group to be updated if necessary.
	 * @return the (possibly new) range value for the group, or an empty string
	 *         if no range remains
	 * @throws WTException
	 *             if anything goes wrong trying to make adjustments.
	 */
	public String applySiblingPropagation(EffGroup group) throws WTException {
		assert group != null;
		
		if (siblingPropagationLogger.isDebugEnabled()) {
			siblingPropagationLogger.debug("Applying sibling propagation to effGroup : "
					+ LogHelper.getLogIdentifier(group));
		}
		
		try {

			List targetRanges = getRangeValues(group);
			List resultRanges = new ArrayList();

			// Each assigned range is subtracted in turn from what remains of each target range, and
			// the remaining pieces are collected. Overlapping pieces are merged later only where
			// sortAndTruncateRanges merges.
			for (Iterator i = targetRanges.iterator(); i.hasNext();) {
				EffRangeValues targetSiblingRange = (EffRangeValues) i.next();
				List<EffRangeValues> pieces = new ArrayList<EffRangeValues>();
				pieces.add(targetSiblingRange);
				for (Iterator j = this.listRangeValuesAssigned.iterator(); j
						.hasNext();) {
					EffRangeValues currentRange = (EffRangeValues) j.next();
					List<EffRangeValues> remaining = new ArrayList<EffRangeValues>();
					for (EffRangeValues piece : pieces)
						subtract(currentRange, piece, remaining);
					pieces = remaining;

				}// end j for
				resultRanges.addAll(pieces);

			}// end i for

			// Empty result: the group is registered for removal when a cache exists, and "" is
			// returned.
			if (resultRanges.isEmpty()) {
				if(cache != null) {
					cache.addRemovingEffGroup(group);
					if (siblingPropagationLogger.isDebugEnabled()) {
						siblingPropagationLogger.debug("\nRemoving effGroup : "
								+ LogHelper.getLogIdentifier(group));
					}
				}
				// Only the assignment-based constructor sets effAssignment.
				if (this.effAssignment!=null && this.effAssignment.isRecursiveSiblingPropagate()) {
					if(cache != null) {
						cache.markSiblingClosedTargets(this.effAssignment.getId(), group.getTargetReference());
						if (siblingPropagationLogger.isDebugEnabled()) {
							siblingPropagationLogger.debug("EffGroup marking for recmarkSiblingClosedTargetsursive sibling closure:");
						}
					}
				}
			} else {
				if (!resultRanges.equals(targetRanges)) {
					EffRange[] groupRanges = convertToEffRanges(EffGroupAssistant
									.getEffGroupRangeDelegate(group.getEffRange()), 
									group.getEffRange(), group.getEffRangeType(), resultRanges);
					// If no state was given, it is built from this group.
					if(this.effState == null)
						 this.effState = constructEffState(group);
					String range = EffGroupAssistant.effRangesToRange(sortAndTruncateRanges(this.effState,groupRanges));
					
					if (logger.isDebugEnabled()) {
						logger.debug("\nNew Range for effGroup : "
								+ LogHelper.getLogIdentifier(group)
								+ "; New Range = " + range);
					}
					
					group.setRange(range);
					
					if (this.effAssignment!=null && this.effAssignment.isRecursiveSiblingPropagate()) {
						if(cache != null) {
							cache.markSiblingClosedTargets(this.effAssignment.getId(), group.getTargetReference());
						}
						if (logger.isDebugEnabled())
							logger.debug("EffGroup marking for for recursive sibling closure:");
					}
						
					return range;

				} else {
					// the original range value is retained unchanged
					return group.getRange();
				}// //end of if (!resultRanges.equals(targetRanges))
			}// end of if resultRanges.isEmpty() for removing effGroup

		} catch (WTPropertyVetoException wtpve) {
			throw new WTException(wtpve);
		}
		return "";
	}
	
	
	
}
