package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A rudimentary memory cache for downloaded data. Using a Hashtable for
 * the actual data storage, entries are given an age which grows whenever
 * a new entry is stored and shrinks upon access; the oldest entries are
 * evicted when the cache becomes full.
 * 
 * @see     Hashtable
 */
public final class ObjectCache {

    /** 
     * The internal data store, a Hashtable of name/value pairs. 
     * 
     * @see     #getEntry(HttpDownloader)
     * @see     #putEntry(HttpDownloader, byte[][])
     */
    public Hashtable entries = new Hashtable(DEFAULT_ENTRY_LIMIT);
    
    /** 
     * Represents the age of the oldest object in the cache. 
     * 
     * @see     #ageEntries()
     */
    public int oldestAge;

    /** 
     * Represents the total capacity left over. 
     * 
     * @see     #removeEntry(String)
     * @see     #evictOldest()
     */
    public int capacityRemaining = DEFAULT_CAPACITY;

    /** The default number of entries in the cache. */
    public static int DEFAULT_ENTRY_LIMIT = 64;
    /** The default total capacity of the cache. */
    public static int DEFAULT_CAPACITY = 393216;

    public ObjectCache() {
        oldestAge = 0;
    }

    // -------------------------------------------------------------------------

    /**
     * Determines whether or not an entry for the downloader's request
     * is present in the internal cache of objects.
     *
     *  @param downloader the downloader whose request is being searched for.
     *  @return whether or not an entry for the request is present
     *          in the internal cache.
     */
    public final boolean hasEntry(HttpDownloader downloader) {

        if(downloader.requestSuffix != null) {
    		System.out.println("search: " + downloader.requestSuffix);
            if(entries.containsKey(downloader.requestSuffix)) {
        		System.out.println("***Found in cache");
                return true;
    	    } else {
        		System.out.println("URL not found in cache");
            }
        }
        return false;
    }
    
    public final void putEntry(HttpDownloader downloader, byte[][] data) {
    	
        // A null requestSuffix means the request is not cached at all.
        if(downloader.requestSuffix != null) {
            // An existing entry is removed first, so its charge is returned before the room check.
            if (entries.containsKey(downloader.requestSuffix))
                removeEntry(downloader.requestSuffix);
            // Capacity counts outer array elements, not bytes: a byte[][] of 3 chunks costs 3
            // whatever their sizes. Eviction repeats until the new data fits.
            while ((capacityRemaining - data.length) < 0)
                evictOldest();
    	    if(!entries.containsKey(downloader.requestSuffix)) {
    	        storeEntry(downloader.requestSuffix, data);
    	    } else {
        		System.out.println("data already exists in cache when it shouldn't");	    	    	
    	    }
        }
    }

    public final byte[][] getEntry(HttpDownloader downloader) {
    
        if (downloader.requestSuffix != null) {
	    	touchEntry(downloader.requestSuffix);
	    	printStats();
        	// getData dereferences the entry, so callers must check hasEntry first; a missing key
        	// throws NullPointerException.
        	return getData(downloader.requestSuffix);
        } else
        	return null;
    }

    private void storeEntry(String key, byte[][] value) {
        // Existing entries age by one before the insert, so the new entry starts at 0 as the
        // youngest.
        ageEntries();
    	entries.put(key, new Entry(value));
    	capacityRemaining -= value.length;
    }

    private void removeEntry(String key) {
        Entry entry = (Entry) entries.get(key);
        if (entry != null)
            capacityRemaining += entry.data.length;
    	entries.remove(key);
    }
    
    private byte[][] getData(String key) {
        Entry entry = (Entry) entries.get(key);
    	return entry.data;
    }
    
    private void touchEntry(String key) {
        Entry entry = (Entry) entries.get(key);
    	// Each access makes an entry one step younger, never below 0.
    	if (entry != null && entry.age > 0) {
            --entry.age;
    	}
    }
    
    private void ageEntries() {
	    String key;
	    Enumeration e = entries.keys();
	    while (e.hasMoreElements()) {
	    	key = (String) e.nextElement();
	    	Entry entry = (Entry) entries.get(key);
	    	if(entry != null) {
	            ++entry.age;
                if (entry.age > oldestAge) {
                	oldestAge = entry.age;
                }
	        } else {
                System.out.println("during demote cache objects, found element in cache that doesn't exist");
	    	}
	    }
    }
    
    private void evictOldest() {
	    String key;
	    Enumeration e = entries.keys();
	    Entry entry;
	    while (e.hasMoreElements()) {
	    	key = (String) e.nextElement();
	    	entry = (Entry) entries.get(key);
	    	if(entry != null) {
                if(entry.age == oldestAge) {
                    // evict content and remove dataStore from cache
                    removeEntry(key);
                    // Only one entry is removed per call.
                    return;
                }
            } else {
                System.out.println("during demote cache objects, found element in cache that doesn't exist");
	    	}
	    }
        // No entry matched oldestAge because touches lowered their ages, so the target drops by
        // one and the next call tries again. putEntry's loop relies on this to make progress.
        if (oldestAge > 0) {
            --oldestAge;
        }
    }
 
    private void printStats() {
        System.out.println("Cache Entries: " + entries.size());
        System.out.println("Cache Capacity Remaining: " + capacityRemaining);
        System.out.println("Cache Oldest Entry: " + oldestAge);        	
    }

    private static final class Entry {
    	int age = 0;
    	byte[][] data;
    	
    	Entry(byte[][] data) {
    		this.data = data;
    	}
    }
}
