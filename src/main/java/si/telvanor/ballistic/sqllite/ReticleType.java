/*
 * Lists four reticle kinds as fixed enum constants.
 */
package si.telvanor.ballistic.sqllite;

public enum ReticleType {
    MIL_DOT_USArmy,
    MIL_DOT_USMC,
    MOA,
    PSO;
}
