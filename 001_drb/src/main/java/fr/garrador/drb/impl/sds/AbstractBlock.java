package fr.garrador.drb.impl.sds;

import fr.garrador.drb.DrbAbstractNode;
import fr.garrador.drb.impl.DrbNodeImpl;

/**
 * A node over a block of structured data: one occurrence of a schema element.
 */
public abstract class AbstractBlock extends DrbAbstractNode implements DrbNodeImpl {

    /**
     * Namespace of the sdf annotations (sdf:block and its children) in an XML schema.
     */
    public static final String SDF_NAMESPACE = "http://www.garrador.fr/drb/sdf";

    /**
     * The descriptor of the schema element.
     */
    protected Descriptor descriptor;

    /**
     * The occurrence indexes of this block and its ancestors below the root (see IntMap).
     */
    protected int[] key;

    protected AbstractBlock(Descriptor descriptor, int[] key) {
        this.descriptor = descriptor;
        // The key is kept as given, not copied. It is empty for the root; key[i] is the 0-based
        // occurrence at depth i+1.
        this.key = key;
    }
}
