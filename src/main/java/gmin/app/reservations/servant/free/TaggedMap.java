package gmin.app.reservations.servant.free;

import java.util.HashMap;

/**
 * HashMap that also carries a timestamp and a label
 */
public class TaggedMap<K, V> extends HashMap<K, V> {
    long timestamp = -1;
    String label = null;

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Puts an empty-text entry under the key (callers use -1), so every value stays non-null.
     */
    @SuppressWarnings("unchecked")
    public void addPlaceholder(K key) {
        put(key, (V) "");
    }

}
