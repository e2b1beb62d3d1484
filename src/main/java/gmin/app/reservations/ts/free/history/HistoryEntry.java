/*
 * Holds one row of the history log, with its ids, display texts and a selected flag.
 * HistoryAdapter reads and toggles these fields.
 */
package gmin.app.reservations.ts.free.history;

public class HistoryEntry
{
    public long entryId;
    /**
     * HistoryAdapter shows a value above 0 as a reservation row and anything else as a to-do row.
     */
    public long reservationId;
    public long todoId;
    public String groupName;
    public String itemName;
    public String updateComment;
    public boolean selected;

    public HistoryEntry(long entryId, long reservationId, long todoId, String groupName, String itemName, String updateComment)
    {
        this.entryId=entryId;
        this.reservationId=reservationId;
        this.todoId=todoId;
        this.groupName=groupName;
        this.itemName=itemName;
        this.updateComment=updateComment;
        this.selected=false;
    }
}
