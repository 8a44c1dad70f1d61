package si.telvanor.ballistic.calc;

/**
 * The rows of one calculation, one per whole yard from 0 up to the last yard computed.
 */
public class SolutionTable {

    private final SolutionRow[] rows;

    SolutionTable(SolutionRow[] rows) {
        this.rows = rows;
    }

    /**
     * @param yards range in whole yards
     * @return the row at that range, or null when it lies outside the table or out of reach
     */
    public SolutionRow getRow(int yards) {
        if (yards < 0 || yards >= rows.length)
            return null;
        return rows[yards];
    }
}
