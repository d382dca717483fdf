package fr.garrador.drb.impl.sds;

import fr.garrador.drb.DrbNode;

/**
 * The offset of a block, in bits or bytes, counted from the start of the root (of its file), from
 * the start of the parent block, or from the end of the previous sibling.
 */
class OffsetAttribute extends LengthAttribute {

    /**
     * 1: root, 2: parent, 3: previous sibling.
     */
    int origin = 3;

    int getOrigin() {
        return origin;
    }

    @Override
    void parse(DrbNode node) {
        super.parse(node);
        String text = getAttribute(node, "origin");
        if ("root".equals(text)) origin = 1;
        else if ("parent".equals(text)) origin = 2;
    }
}
