package si.telvanor.ballistic.calc;

/**
 * Solves single ranges for the solution table, with the inputs of its BallisticCalculator and the
 * options of that calculator's last calculate call.
 */
public class TrajectoryCalculator {

    private final BallisticCalculator calculator;

    TrajectoryCalculator(BallisticCalculator calculator) {
        this.calculator = calculator;
    }

    /**
     * @param yards range in whole yards
     * @return the row at that range, or null when the bullet does not reach it
     */
    public SolutionRow solve(int yards) {
        return calculator.solve(yards);
    }
}
