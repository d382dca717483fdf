package fr.garrador.drb.impl.sds;

import fr.garrador.drb.value.Value;

/**
 * Format manager interface.
 */
interface ValueFormat {

    /**
     * String representation of a DrbValue.
     * 
     * @param value The value to format.
     * @return The string representation of a DrbValue.
     */
    String formatString(Value value);
    
    /**
     * Byte array representation of a DrbValue.
     * 
     * @param value The value to format.
     * @return The byte array representation of the value.
     */
    byte[] formatBytes(Value value);
}
