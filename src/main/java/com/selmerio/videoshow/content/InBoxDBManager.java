/*
 * Lazy factory that holds a single static IDBManager for the process.
 */
package com.selmerio.videoshow.content;

import com.selmerio.videoshow.interfaces.IDBManager;

public abstract class InBoxDBManager implements IDBManager
{
    protected InBoxDBManager()
    {
        
    }
    private static IDBManager mInstance;
    /**
     * The first call with "Android" creates the instance. Any other name returns null until then,
     * and later calls return the same instance whatever name is passed.
     */
    public static IDBManager createDBManager(String strPlatName)
    {
        if(mInstance == null)
        {
            if(strPlatName.compareTo("Android") == 0)
            {
                mInstance = new InBoxDBManagerAndroidWrapper();
            }
        }
        return mInstance;
    }
}
