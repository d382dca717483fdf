package fr.garrador.drb.impl.sds;

import fr.garrador.drb.value.Value;

/**
 * Format manager for simple values.
 */
class SimpleValueFormat implements ValueFormat {

    /**
     * Basic formatting.
     */
    public String formatString(Value value) {
        // value must not be null.
        return value.toString();
    }
    
    /**
     * Returns the formatted buffer of the value.
     */
    public byte[] formatBytes(Value value) {
        // value must implement the DRB value ValueFormat, not this package's interface, or the
        // cast throws ClassCastException.
        return ((fr.garrador.drb.value.ValueFormat)value).getFormattedBuffer();
    }
}
