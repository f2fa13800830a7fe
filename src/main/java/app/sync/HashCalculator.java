package app.sync;

import java.util.Hashtable;

/**
 * Base for cancellable hash builders. progress and total are static, so all instances share one
 * pair of counters; total is -1 before any run.
 */
public abstract class HashCalculator {
    static int progress = 0;
    static int total = -1;
    
    public static int getProgress() {
        return(progress);
    }    
    
    public static int getTotal() {
        return(total);
    }
    
    public abstract Hashtable<Integer, Integer> computeHashes();
    
    public abstract void cancel();
}
