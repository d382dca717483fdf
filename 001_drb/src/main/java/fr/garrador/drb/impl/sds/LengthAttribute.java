package fr.garrador.drb.impl.sds;

import fr.garrador.drb.DrbNode;

/**
 * The length of a block's content, in bits or bytes.
 */
class LengthAttribute extends PhysicalAttribute {

    /**
     * 1: bit, 2: byte.
     */
    int unit = 2;

    /**
     * True when the schema gives the length.
     */
    boolean specified = false;

    int getUnit() {
        return unit;
    }

    /**
     * @return The value in bits.
     */
    long getBits(DrbNode context) {
        return getValue(context)*(unit==1 ? 1 : 8);
    }

    @Override
    void parse(DrbNode node) {
        super.parse(node);
        specified = true;
        if ("bit".equals(getAttribute(node, "unit"))) unit = 1;
    }
}
