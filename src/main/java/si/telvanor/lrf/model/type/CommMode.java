package si.telvanor.lrf.model.type;

/**
 * Communication mode.
 */
public enum CommMode
{
    /**
     * Status prints these by name, so renaming a constant changes its output.
     */
    PC,
    DAGR
}
