package gmin.app.reservations.servant.free;

import java.util.ArrayList;

/**
 * Bookkeeping for one time slot of a printed day: how many blocks cover it, the next fresh
 * sub-column index and the sub-columns already taken. spare is kept for the caller and not read
 * here.
 */
public class ColumnSlot {

    public int count, nextColumn, spare;
    public ArrayList<Integer> usedColumns;
}
