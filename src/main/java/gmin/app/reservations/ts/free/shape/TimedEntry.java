/*
 * Pairs a timestamp with an index; only the timestamp has a getter.
 */
package gmin.app.reservations.ts.free.shape;

public class TimedEntry
{
    private long timestamp;
    private int index;

    public TimedEntry(long timestamp, int index)
    {
        this.index = index;
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
