package si.telvanor.ballistic.model;

/**
 * Standard drag models. The names equal the strings stored in Ammo's drag function, and the
 * number selects the retardation bands in Ammo.computeRetardation.
 */
public enum DragModel {
    G1(1),
    G2(2),
    G5(5),
    G6(6),
    G7(7),
    G8(8);

    private final int dragModelNumber;

    DragModel(int dragModelNumber) {
        this.dragModelNumber = dragModelNumber;
    }

    public int getDragModelNumber() {
        return dragModelNumber;
    }
}
