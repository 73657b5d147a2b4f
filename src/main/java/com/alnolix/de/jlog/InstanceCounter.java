package com.alnolix.de.jlog;

/**
 * Class capable of counting instances of an object, in order to locate
 * leaks of objects. An instance is meant to be used as a member of the
 * counted objects.
 */
public class InstanceCounter {

//	 ________________________________________________
//  |                                                |
//	|               F I E L D S						 |                                      
//  |________________________________________________|
	/**
	 * Counter for created objects.
	 */	 	
	private int total_;	
	
	/**
	 * Counter is decremented through call to destroyed() method.
	 */	 	
	private int nonDestroyed_;	
	
	/**
	 * Counter is decremented through call to finalised() method.
	 */	 	
	private int nonFinalised_;	

	
	/**
	 * Name of this counter.
	 */
	private String name_;
	
	
//	 ________________________________________________
//  |                                                |
//	|                      M E T H O D S	        	 |                                      
//  |________________________________________________|
	/**
	 * Create instance counter. Counter is associated with class
	 * 
	 * @param name
	 *        is the name of the counter. This should be a valid java identifier
	 *        and in alignment with naming of real class.
	 */
	public InstanceCounter (final String name) { name_ = name; }	
	
	/**
	 * Constructor should be called by constructor of object from real class.
	 */
	public synchronized void constructed ()
	{ incCounters(); }
	
	/**
	 * Method should get called at end of real instance life cycle.
	 */
	public synchronized void destroyed ()
	{ nonDestroyed_ --;  }		
	
	/**
	 * <code>finalised</code> is called when an instance of the real object is
	 * destroyed by the GC.
	 */
	public synchronized void finalised ()
	{ nonFinalised_ --;  }
	
	/**
	 * Increments the counters. Called by <code>constructed</code>.
	 */
	private synchronized void incCounters()
	{ total_++;  nonDestroyed_++;  nonFinalised_++; }
	
	/**
	 * Returns the name of the instance counter.
	 * 
	 * @return String with name of this instance counter.
	 */
    public synchronized String getName ()
    { return new String (name_); }
	
	/**
	 * Returns the total number of created instances. This number only gets
	 * incremented.
	 * 
	 * @return int with value of total.
	 */
	public synchronized int getTotal ()
	{ return total_; }		

	/**
	 * Returns the number of instances for which destroyed was not called yet.
	 * 
	 * @return int with number of non destroyed objects.
	 */
	public synchronized int getNonDestroyed()
	{ return nonDestroyed_; }		
	
	/**
	 * Returns the number of not finalised objects.
	 * @return int with number of non finalised objects.
	 */
	public synchronized int getNonFinalised ()
	{ return nonFinalised_; }


	/**
	 * This method returns a string with information about the current value of  
	 * the counters.
	 * 
	 * @return String with current counter content.
	 */
	public String getInfoString()
	{
		// Each getter takes the lock on its own, so while other threads update the counters the
		// three values are not one consistent snapshot. The counters are never clamped: calling
		// destroyed() or finalised() without a matching constructed() drives them below zero.
		// finalize() here does nothing, so nonFinalised_ only drops when the owning class calls
		// finalised(). Example output: "  ic(Foo):  3 active, 5 in memory; 10 total".
		return 
		("  ic(" + getName() + "):  "
				+ getNonDestroyed() + " active, "
				+ getNonFinalised() + " in memory; " 				
				+ getTotal() + " total"
		);
	}			
	

    /**
     * Method is called by java runtime before removing object (final).
     */
	protected void finalize () { /* nothing to do */ }
}
