/*
 * Repeat setting, stored in Status and printed by constant name.
 */
package si.telvanor.lrf.model.type;

public enum RepeatMode {
    REPEATEDLY,
    ONCE
}
