/*
 * Gives each activity an IdProvider whose counter is static, so ids rise across every instance of
 * this class.
 */
package net.zalvonex.android.mabase;

import android.content.ComponentCallbacks2;

abstract public class AbstractBaseActivity
extends AbstractActivityBase 
implements ComponentCallbacks2
{
    /*
     * 
     * Members
     * 
     */
	public static int mids = 0;
    public final IdProvider mId = new IdProvider()
    {
		@Override
		public int incIdCount() {
			// The pre-increment makes the first id 1. Because mids is shared, two activities never
			// get the same value from this counter.
			return ++mids;
		}	    	
    };
}
