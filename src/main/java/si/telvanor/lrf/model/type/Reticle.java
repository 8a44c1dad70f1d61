/*
 * Reticle choices, including NONE, held in Status.
 */
package si.telvanor.lrf.model.type;

public enum Reticle {
    RECTANGULAR,
    CROSS,
    NONE
}
