package app.sync;

/**
 * A simple class encapsulating an attribute/value pair. 
 */
public final class KeyValuePair {
	
	//key
	public final String key;
    
	//value
	public final String value;
    
    
    /**
     * Both fields are final, so a pair never changes after construction. Nulls are accepted.
     */
    public KeyValuePair(String key, String value) {
        super();
        this.key = key;
        this.value = value;
    }

}
