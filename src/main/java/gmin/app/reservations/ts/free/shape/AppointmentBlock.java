package gmin.app.reservations.ts.free.shape;

/**
 * One appointment laid out for a printed day: the sub-column it sits in, its first slot row, the
 * number of slot rows it spans and its group's const id, which picks the colour.
 */
public class AppointmentBlock
{
    private String label;
    private int column, row, colorIndex, duration;

    public AppointmentBlock(long dayTimestamp, String label, int column, int row, int colorIndex, int duration)
    {
        this.label = label;
        this.column = column;
        this.row = row;
        this.colorIndex = colorIndex;
        this.duration = duration;
    }

    public String getLabel() {
        return label;
    }

    public int getColumn() {
        return column;
    }

    public int getRow() {
        return row;
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public int getDuration() {
        return duration;
    }
}
