package si.telvanor.ballistic.sqllite;

import android.content.Intent;

/**
 * Adjustment units of a scope's turrets, as read from Weapon's click type.
 */
public enum ScopeType {
    MOA,
    SMOA,
    MRAD,
    IN_AT_100YD,
    CM_AT_100M;

    private static final String EXTRA_KEY = ScopeType.class.getName();

    /**
     * Stores this type as an extra of the intent.
     */
    public void attachTo(Intent intent) {
        intent.putExtra(EXTRA_KEY, name());
    }

    /**
     * Reads the type stored by attachTo; MOA when the intent carries none. The extra stays.
     */
    public static ScopeType detachFrom(Intent intent) {
        String name = intent.getStringExtra(EXTRA_KEY);
        return (name == null) ? MOA : valueOf(name);
    }
}
