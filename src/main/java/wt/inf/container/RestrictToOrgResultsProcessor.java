/*
 * Buffers query rows keyed by object identifier, hands the identifier list to
 * RestrictToOrgFilter.filterSearchResults, then forwards the buffered rows of each identifier
 * still in the list to the wrapped result processor. addElement strips the leading id and
 * classname columns, records each identifier once in first-seen order in list and appends the
 * remaining columns to that identifier's Vector in preFilteredResultSet. When passThrough is set,
 * rows skip this buffering and go straight to the wrapped processor. clear() empties both
 * collections between uses. The externalized form is a version long, the superclass state, list,
 * then the map, read back in that same order.
 */
package wt.inf.container;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import wt.fc.AbstractFilterResultProcessor;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.ResultProcessor;
import wt.util.WTException;

public class RestrictToOrgResultsProcessor extends AbstractFilterResultProcessor implements Externalizable
{

    private static final String RESOURCE = "wt.inf.container.containerResource";

    private static final String CLASSNAME = RestrictToOrgResultsProcessor.class.getName();

	/**
	 * Maps each ObjectIdentifier to a Vector of column arrays, one array per row that carried that
	 * identifier; list holds the same keys without duplicates, in arrival order.
	 */
	private HashMap preFilteredResultSet = new HashMap(101);
	private ArrayList  list = new ArrayList(101);

	/**
	 * Set by RestrictToOrgAccessController when it added no id and classname columns; rows are
	 * then passed on as they are.
	 */
	boolean passThrough;

	/**
     * Don't change this serialVersionUID without changing 
     * EXTERNALIZATION_VERSION_UID below!
     */
    static final long serialVersionUID = 1L;

    /**
     * Written first in the externalized form and checked when it is read back.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 5785668813800281623L;

    public RestrictToOrgResultsProcessor()
    {
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
		// The version must be written first, because readExternal reads and checks it before
		// anything else.
		out.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(out);
        out.writeObject(list);
		out.writeObject(preFilteredResultSet);
    }

    /**
     * Reconstructs the object's state after validating the externalization version.
     * Throws InvalidClassException if the version in the stream does not match.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        long svuid = in.readLong();

        if ( svuid == EXTERNALIZATION_VERSION_UID )
        {
            super.readExternal(in);
			// The reads follow the order used in writeExternal; swapping list and map on either
			// side would fail the casts.
			list = (ArrayList)in.readObject();
			preFilteredResultSet = (HashMap)in.readObject();

            return;
        }
        else
        {
            throw new InvalidClassException(CLASSNAME,
                    "Local class not compatible: stream classdesc " +
                    "externalizationVersionUID=" + svuid +
                    " local class externalizationVersionUID=" +
                    EXTERNALIZATION_VERSION_UID);
        }
    }

	@Override
	public void filter() throws WTException
	{
        if (RestrictToOrgAccessController.VERBOSE)
        {
            System.out.println("===> Enter RestrictToOrgResultsProcessor.filter()");
        }
		ResultProcessor resultProcessor = getResultProcessor();
		RestrictToOrgFilter.filterSearchResults(list);

		Iterator iterator = list.iterator();
		while(iterator.hasNext()) {
			// Identifiers are visited in list order, so output follows the order in which objects
			// first arrived, not the order of individual rows.
			ObjectIdentifier objectidentifier = (ObjectIdentifier)iterator.next();
			Vector vector = (Vector)preFilteredResultSet.get(objectidentifier);
            if ((RestrictToOrgAccessController.VERBOSE) || (RestrictToOrgAccessController.VERBOSE_RESULTS))
            {
                System.out.println("===> RestrictToOrgProcessor.filter(), adding array to result processor");
            }
			// Each row stored for this identifier is forwarded in the order addElement received
			// it.
			for(int i = 0; i < vector.size(); i++) {
				boolean isPersistableArray = true;
			    Object[] array =(Object[])vector.elementAt(i);
				
				// test to determine if entire row is Persistable
				Persistable[] perArray = new Persistable[array.length];
				// For example, a row {part, "A"} is sent as Object[] because "A" is not
				// Persistable, while {part1, part2} is sent as Persistable[2].
				for (int h=0; h < array.length; h++){
					if ((RestrictToOrgAccessController.VERBOSE) || (RestrictToOrgAccessController.VERBOSE_RESULTS))
		            {				
						System.out.println("\t===>RestrictToOrgResultsProcessor.filter() - element" +i + ": " + array[h]);
					}
					if (array[h] instanceof Persistable){
						perArray[h] = (Persistable)array[h];
					}else{
						isPersistableArray = false;
					}
				}
				if ((RestrictToOrgAccessController.VERBOSE) || (RestrictToOrgAccessController.VERBOSE_RESULTS))
	            {
					System.out.println("===>\tRestrictToOrgResultsProcessor.filter(), array added as Persistable[]: " + isPersistableArray);
				}
				// Slots of perArray stay null for non-Persistable columns, but perArray is only
				// used when every column was Persistable.
				if (isPersistableArray){
					resultProcessor.addElement(perArray);
				}
				else resultProcessor.addElement(array);
			}
		}
        if (RestrictToOrgAccessController.VERBOSE)
        {
            System.out.println("===> Exit RestrictToOrgResultsProcessor.filter()");
        }

	}

	@Override
	public void clear() throws WTException
	{
        if (RestrictToOrgAccessController.VERBOSE)
        {
            System.out.println("===> Enter RestrictToOrgResultsProcessor.clear()");
        }
		// The superclass is cleared first, then both local collections, so the next query starts
		// with no identifiers or rows.
		super.clear();
		preFilteredResultSet.clear();
		list.clear();
        if (RestrictToOrgAccessController.VERBOSE)
        {
            System.out.println("===> Exit RestrictToOrgResultsProcessor.clear()");
        }
	}

	/**
	 * Unless passThrough is set, rows arrive as {id, classname, original columns...}. For
	 * example, {42, cls, a, b} is stored as {a, b} under the identifier for (cls, 42). A row
	 * with a null id is dropped.
	 */
	@Override
	public void addElement(Object obj) throws WTException
	{
        if (RestrictToOrgAccessController.VERBOSE)
        {
            System.out.println("===> Enter RestrictToOrgResultsProcessor.addElement()");
        }
		// With passThrough set, the row still holds only the original columns, so slicing off two
		// would drop real data.
		if (passThrough) {
			getResultProcessor().addElement(obj);
			return;
		}

		Object row[] = (Object[])obj;
		if(row[0] == null) {
            if (RestrictToOrgAccessController.VERBOSE)
            {
                System.out.println("\t===> null element passed in, returning without adding element");
            }
			return;
		}
		long id = ((Number)row[0]).longValue();
		ObjectIdentifier objectidentifier = null;
		try {
			objectidentifier = ObjectIdentifier.newObjectIdentifier(Class.forName((String)row[1]), id);
			// The contains check is a linear scan over list; it keeps one entry per identifier
			// even when a join returns several rows for the same object.
			if(!list.contains(objectidentifier)) {
	            if ((RestrictToOrgAccessController.VERBOSE) || (RestrictToOrgAccessController.VERBOSE_RESULTS))
	            {
				System.out.println("===> RestrictToOrgResultsProcessor: Added to list: " + objectidentifier);
	            }
				list.add(objectidentifier);
			}
			// The copy keeps columns 2 onward, so a row of length n yields n - 2 columns; a row of
			// exactly two columns is stored as an empty array.
			Object columns[] = new Object[row.length - 2];
			System.arraycopy(row, 2, columns, 0, row.length - 2);
			Vector vector = (Vector)preFilteredResultSet.get(objectidentifier);
			if(vector == null) {
				vector = new Vector();
				preFilteredResultSet.put(objectidentifier, vector);
			}
	        if ((RestrictToOrgAccessController.VERBOSE) || (RestrictToOrgAccessController.VERBOSE_RESULTS))
	        {
	            System.out.println("===> RestrictToOrgResultsProcessor.addElement(): adding elements of array to vector");
	            for (int i = 0 ; i < columns.length ; i++)
	            {
	                System.out.println("\tRestrictToOrgResultsProcessor.addElement() - element " + i + ": " + columns[i]);
	            }
	        }
			vector.add(columns);
		}
		catch(ClassNotFoundException e) {
			e.printStackTrace();
		}
		catch(WTException wte) {
			wte.printStackTrace();
		}
        if (RestrictToOrgAccessController.VERBOSE)
        {
            System.out.println("===> Exit RestrictToOrgResultsProcessor.addElement()");
        }
	}

}
