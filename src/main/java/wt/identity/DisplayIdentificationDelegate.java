package wt.identity;

/**
* The public interface used for calculating the DisplayIdentification
* for a persistent object that does not directly implement
* {@link wt.identity.DisplayIdentification DisplayIdentification},
* or needs to customize the standard implementation provided by
* a Persistable.
*/
public interface DisplayIdentificationDelegate extends DisplayIdentification {

    /**
     * Sets up the delegate's type and identifier from the given object before the display values
     * are read.
     */
    void initialize(Object object);

	/**
	 * This Method has to be implemented in the delegate's concrete class. It is used to get 
	 * the list of additional attributes for performance optimization.
	 * @return String []
	 */

	public String[] getAttributes();
}
