package wt.effectivity.engine;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * This class contains utilities to help calculate and convert effectivities 
 */
public class EffUtil
{
    /**
     * Upper bound for open-ended ranges such as "12-", read once when the class loads.
     */
    private static final int MAX_NUMBER = AATLight.getMaxNumber();

    private static Logger logger = Logger.getLogger(EffUtil.class);
	
	/**
	 * Check if a serial number range, like represented in a serial number textfield, is valid or not
	 * @param range the serial number range, like represented in a serial number textfield
	 * @return true if the range is valid, false otherwise
	 */
	public static boolean isValidRange(String range)
	{
		// Null or blank text counts as valid, and rangeToBinaryVector turns it into an empty
		// vector.
		if ( ((range != null) && (range.trim().length() > 0)))
		{
			int start = 0;
			int end = 0;
			StringTokenizer tokens = new StringTokenizer(range, ",");

			while (tokens.hasMoreElements()) {
				String current = ((String)tokens.nextToken()).trim();
				// Only the first dash splits a token, so "1-2-3" leaves "2-3" on the right, which
				// fails to parse. A leading dash leaves an empty left side, so negative numbers
				// are rejected.
				int p = current.indexOf("-");
				String left, right;
				if (p == -1) {
					try {
						if (current != null)
						{
							// Serial numbers are 1-based, and zero would map to bit -1 in
							// rangeToBinaryVector. Values outside int range fail to parse and make
							// the whole range invalid.
							if (Integer.valueOf(current).intValue() == 0) return false;
						}
					} catch (NumberFormatException e) {
						return false;
					}
				} else {
					left = current.substring(0, p);
					right = current.substring(p + 1);
					try {
						start = Integer.valueOf(left.trim()).intValue();
						if (start == 0) return false;
						if ("".equals(right.trim())) {
							// An empty right side means the range is open-ended, so "7-" covers 7
							// through MAX_NUMBER.
							end = MAX_NUMBER;
						} else {
							end = Integer.valueOf(right.trim()).intValue();
						}
						// Equal ends are allowed, so "4-4" is one serial number. For an open end,
						// a start above MAX_NUMBER is rejected here.
						if (start > end)
						{
							return false;
						}
					} catch (NumberFormatException e) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Convert serial number range, like represented in a serial number textfield, to a binary vector.
	 * @param range the serial number range, like represented in a serial number textfield
	 * @return the corresponding binary vector
	 */
	public static BitSet rangeToBinaryVector(String range)
	{
		if (logger.isInfoEnabled())
		{
			logger.info("rangeToBinaryVector");
		}
		BitSet binaryVector = new BitSet();
		//invalid range -> empty binaryVector
		if (!isValidRange(range))
		{
			// An invalid range yields no bits at all, not even for its valid tokens.
			return binaryVector;
		}
		if ( ((range != null) && (range.trim().length() > 0)))
		{
			int start = 0;
			int end = 0;
			StringTokenizer tokens = new StringTokenizer(range, ",");

			while (tokens.hasMoreElements()) {
				String current = ((String)tokens.nextToken()).trim();
				int p = current.indexOf("-");
				String left, right;
				if (p == -1) {
					int sn = start;
					if (current != null)
					{
						// This parse cannot fail, because isValidRange already accepted the same
						// tokens.
						sn = Integer.valueOf(current);
					}
					start = sn;
					end = sn;
				} else {
					left = current.substring(0, p);
					right = current.substring(p + 1);
					start = Integer.valueOf(left.trim()).intValue();
					if ("".equals(right.trim())) {
						end = MAX_NUMBER;
					} else {
						end = Integer.valueOf(right.trim()).intValue();
					}
				}
				// Serial n is stored at bit n-1, so "3-5" sets bits 2, 3 and 4, and "2" sets bit
				// 1.
				for (int i = start - 1; i < end; i++)
				{
					binaryVector.set(i);
				}
				start = end;
			}
		}
		if (logger.isInfoEnabled())
		{
			logger.info("rangeToBinaryVector");
		}
		return binaryVector;
	}

	/**
	 * Convert binary vector to a range, like represented in a serial number textfield
	 * @param binaryVector the binary vector to convert
	 * @return the range, like represented in a serial number textfield
	 */
	public static String binaryVectorToRange(BitSet binaryVector)
	{
		String result = null;
		// Null or all-clear input returns null, not an empty string.
		if ( ((binaryVector != null) && (binaryVector.length() > 0)))
		{
			// length() is one past the highest set bit, so the last run ends exactly at size and
			// the loop stops there.
			int size = binaryVector.length();
			StringBuffer strBuffer = new StringBuffer();
			int discardedRange = 0;
			int start = discardedRange;
			int stop = discardedRange;
			int i = discardedRange;
			while (i < size)
			{
				// Both loops test get(i) before the bound, and BitSet.get returns false past the
				// last set bit, so reading index size does no harm.
				for (; (!binaryVector.get(i)) && (i < size); i++);

				// Bit i is serial i+1, so start is 1-based, while stop, the first clear index,
				// equals the run's last serial.
				start = i + 1;

				for (; (binaryVector.get(i)) && (i < size); i++);

				stop = i;

				// Equal values mean a run of one bit, written as a single number. For example,
				// bits 0, 1, 2 and 4 give "1-3,5".
				if (start == stop)
				{
					strBuffer.append("," + start);
				}
				else
				{
					strBuffer.append("," + start + "-" + stop);
				}
			}

			final int commaLength = 1;
			// Every entry was appended with a leading comma, and dropping the first one leaves
			// none in front.
			result = strBuffer.substring(commaLength);
		}
		return result;
	}

	/**
	 * Restrict between 2 effectivities (AND with the inverse of the second)
	 * @param e1 first effectivity
	 * @param e2 second effectivity
	 * @return e1 and not e2
	 */
	public static Effectivity restrict(Effectivity e1, Effectivity e2)
	{
		// Only e1's vector is cloned, because andNot leaves its argument unchanged and e1 must not
		// be modified.
		BitSet one = (BitSet)e1.getBinaryVector().clone();
		BitSet two = e2.getBinaryVector();
		one.andNot(two);

		return new Effectivity(one);
	}

    /**
     * Intersection between 2 effectivities (logical and)
     * @param e1 first effectivity
     * @param e2 second effectivity
     * @return e1 and e2
     */
    public static Effectivity intersection(Effectivity e1, Effectivity e2) {
    	BitSet one = (BitSet)e1.getBinaryVector().clone();
    	BitSet two = (BitSet)e2.getBinaryVector().clone();
    	one.and(two);

    	return new Effectivity(one);
    }

    /**
     * Union between 2 effectivities (logical or)
     * @param e1 first effectivity
     * @param e2 second effectivity
     * @return e1 or e2
     */
    public static Effectivity union(Effectivity e1, Effectivity e2) {
    	BitSet one = (BitSet)e1.getBinaryVector().clone();
    	// Same cloning rule as restrict, so the result never shares e1's vector.
    	BitSet two = e2.getBinaryVector();
    	one.or(two);

    	return new Effectivity(one);
    }

    /**
     * XOR calculation between 2 effectivities (logical xor)
     * @param e1 first effectivity
     * @param e2 second effectivity
     * @return e1 xor e2
     */
    public static Effectivity xor(Effectivity e1, Effectivity e2) {
		BitSet one = (BitSet)e1.getBinaryVector().clone();
		BitSet two = e2.getBinaryVector();
		one.xor(two);

		return new Effectivity(one);
    }
	
	/**
	 * Will generate all the possible empilages of requirements for a given effectivity and CINs
	 * for example (REQ1: msns 1-2, and REQ2: msns 1) (REQ1: msn 3-4), (REQ3: msns 5) and msn validity 5 should be given
	 * the following groups of requirements should be found: 
	 * 
	 * (REQ1: msns 1) (REQ2: msns 1)
	 * (REQ1: msns 2)
	 * (REQ1: msns 3-4)
	 * (REQ3: msns 5)
	 * 
	 * The requirements will also parse their effectivity, to consider possible MSN conflicts
	 * 
	 * @param effectivity the effectivity used to generate all the possible empilages of requirements
	 * @param setOfCins the list of CINs used to generate all the possible empilages of requirements
	 * @return the temporary requirements, one per distinct stack of CINs
	 */
	public static Collection getSetOfEmpilagesForAnEffectivity(Effectivity effectivity, ArrayList setOfCins)
	{
        if (logger.isInfoEnabled())
        {
            logger.info("getSetOfEmpilagesForAnEffectivity");
        }
		//--1. Empilages will have a stringified cin stack representation as the key and the Requirement as value
		HashMap empilages = new HashMap();
		
		//--2. Then for each msn number in the given effectivity, look for all CINs that are effective for that msn number
		BitSet msnBinaryVector = effectivity.getBinaryVector();
		// length() stops at the highest set bit, so an empty effectivity produces an empty result.
		int msnBinaryVectorLength = msnBinaryVector.length();
		for (int i = 0; i < msnBinaryVectorLength; i++) 
		{
			if (msnBinaryVector.get(i))
			{
				// Bit i stands for MSN i+1.
				int currentMsn = i + 1;
				
                if (logger.isInfoEnabled())
                {
                    logger.info("msn = " + currentMsn);
                }
				Vector cinStack = new Vector();
				StringBuffer cinStackStr = new StringBuffer();
				for (int j = 0; j < setOfCins.size(); j++)
				{
					CIN cin = (CIN)setOfCins.get(j);
                    if (logger.isInfoEnabled())
                    {
                        logger.info("Checking msn against cin : " + cin);
                    }
					// CINs are checked in list order, so the same matching CINs always build the
					// same stack and key.
					if (cin.getEffectivity().isValidMSN(currentMsn))
					{
                        if (logger.isInfoEnabled())
                        {
                            logger.info("msn " + currentMsn + " was found in cin effectivity");
                        }
						cinStack.add(cin);
						cinStackStr.append(cin.getName());
					}
				}
				
                if (logger.isInfoEnabled())
                {
                    logger.info("cinStackStr = " + cinStackStr);
                }
				// MSNs with equal stacks share one temporary requirement, created by the first
				// such MSN.
				Requirement tempReq = (Requirement)empilages.get(cinStackStr.toString());
				if (tempReq == null)
				{
                    if (logger.isInfoEnabled())
                    {
                        logger.info("instanciating new temporary requirement");
                    }
                    tempReq = new Requirement("tempReq", String.valueOf(currentMsn), cinStack);
					empilages.put(cinStackStr.toString(), tempReq);
				}
				else
				{
                    if (logger.isInfoEnabled())
                    {
                        logger.info("temporary requirement was found");
                    }
                    // Later MSNs with the same stack are added to the existing requirement's
                    // effectivity.
                    tempReq.getEffectivity().setValidMSN(currentMsn);
				}
                if (logger.isInfoEnabled())
                {
                    logger.info("tempReq = " + tempReq);
                }
			}
		}
		//--3. Rebuild the effectivity of all the temporary requirements
		Iterator iterator = empilages.values().iterator();
		while (iterator.hasNext())
		{
			Requirement req = (Requirement)iterator.next();
			try {
				// Each requirement gets a new Effectivity built from its accumulated vector. A
				// veto is only logged, and that requirement stays in the result unchanged.
				req.setEffectivity(new Effectivity(req.getEffectivity().getBinaryVector()));
			} catch (WTPropertyVetoException e) {
				logger.error(e, e);
			}
		}
        if (logger.isInfoEnabled())
        {
            logger.info("getSetOfEmpilagesForAnEffectivity");
        }
		// This is a view over the map's values, ordered by HashMap iteration and not by MSN.
		return empilages.values();
	}
	
	/**
	 * Calculate and set the msnBinaryVector for the given effectivity type validity using its effectivity type vector and the AATLight
	 * @param effTypeValidity the effectivity type validity to use
	 * @param aat the corresponding AATLight
	 */
	public static void calculateMsnVector(EffTypeValidity effTypeValidity, AATLight aat) {
        if (logger.isInfoEnabled())
        {
            logger.info("calculateMsnVector");
        }
		BitSet msnVector = effTypeVectorToMsnVector(effTypeValidity.getEffType(), effTypeValidity.getEffTypeId(), 
				effTypeValidity.getEffTypeVector(),
				aat);
		try {
			effTypeValidity.setMsnVector(msnVector);
		} catch (WTPropertyVetoException e) {
			// Vetoes are rethrown unchecked, so callers see no WTPropertyVetoException.
			throw new WTRuntimeException(e);
		}
        if (logger.isInfoEnabled())
        {
            logger.info("calculateMsnVector");
        }
	}
	
	/**
	 * Calculate the given CIN's Effectivity 
	 * @param cin the CIN whose effectivity is calculated from its effectivity type validities
	 * @param aat the corresponding AATLight
	 */
	public static void calculateMsnVector(CIN cin, AATLight aat)
	{
		EffTypeValidity[] setOfEffTypeValidity = cin.getSetOfEffTypeValidity();
		BitSet effectivity = new BitSet();
		// A CIN with no validities ends up with an empty effectivity, not a missing one.
		if (setOfEffTypeValidity != null)
		{
			for (int i = 0; i < setOfEffTypeValidity.length; i++) 
			{
				EffTypeValidity effTypeValidity = setOfEffTypeValidity[i];
				// Each validity's own msn vector is recomputed and stored before being merged.
				calculateMsnVector(effTypeValidity, aat);
				// The CIN is effective for an MSN if any of its validities is.
				effectivity.or(effTypeValidity.getMsnVector());
			}
		}
		if (logger.isInfoEnabled())
		{
			logger.info("msnValidity of cin = " + effectivity);
		}
		try {
			cin.setEffectivity(new Effectivity(effectivity));
		} catch (WTPropertyVetoException e) {
			throw new WTRuntimeException(e);
		}
	}
	
	/**
	 * Transform an 'effTypeVector' into an 'MsnVector' for a given 'effType' and 'aat'
	 * @param effType the effectivity type
	 * @param effTypeId the effectivity type identifier
	 * @param effTypeVector the effectivity type vector to transform
	 * @param aat the corresponding AATLight
	 * @return the corresponding msn vector
	 */
	public static BitSet effTypeVectorToMsnVector(CalculatedEffectivityType effType, String effTypeId, 
												BitSet effTypeVector,
												AATLight aat)
    {
        if (logger.isInfoEnabled())
        {
            logger.info("effTypeVectorToMsnVector");
        }
		//effTypeVector contains all the override effTypeVector
		BitSet effTypeAllVector = aat.getEffTypeVector(effTypeId); //effTypeVector from AAT
		// Cloned so the and() below leaves the caller's vector unchanged.
		BitSet realEffTypeVector = (BitSet)effTypeVector.clone();
		// Keeps only positions the AAT also lists for this effectivity type id.
		realEffTypeVector.and(effTypeAllVector);
		//-- 1. realEffTypeVector is the binary representation (0 to 1 based) of the overall (for the given AAT) invalidities 
        if (logger.isInfoEnabled())
        {
            logger.info("realVector = " + binaryVectorToRange(realEffTypeVector));
        }
		//-- 2. transform that representation depending on if it's version or lot
		BitSet effectivity = null;
		// The type is compared by its string form. Every type other than VERSION is taken as
		// already indexed by MSN and returned as is.
		if (!effType.toString().equals("VERSION")) 
		{
			effectivity = realEffTypeVector;
		}
		else
		{
			effectivity = new BitSet();
			int realEffTypeVectorLength = realEffTypeVector.length();
			for (int i = 0; i < realEffTypeVectorLength; i++) 
			{
				if (realEffTypeVector.get(i)) {
					// Bit i is rank i+1, and the AAT maps each rank to an MSN that is stored back
					// at bit msn-1.
					int msn = aat.effTypeRkToMsn(effTypeId, i + 1);
					effectivity.set(msn - 1);
				}
			}
		}
        if (logger.isInfoEnabled())
        {
             logger.info("effTypeVectorToMsnVector");
        }
		return effectivity;
	}
	
}
