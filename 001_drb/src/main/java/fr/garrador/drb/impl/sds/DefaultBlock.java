package fr.garrador.drb.impl.sds;

import fr.garrador.drb.DrbAttributeList;
import fr.garrador.drb.DrbNode;
import fr.garrador.drb.DrbNodeList;
import fr.garrador.drb.value.Value;

import java.util.Arrays;

/**
 * Block node reading its value and children from the data when asked. Its children are the
 * occurrences of each child element, in schema order.
 */
public class DefaultBlock extends AbstractBlock {

    /**
     * @param descriptor The descriptor of this block.
     * @param key The key of this block.
     */
    protected DefaultBlock(Descriptor descriptor, int[] key) {
        super(descriptor, key);
    }

    public String getName() {
        return descriptor.name;
    }

    public String getNamespaceURI() {
        return descriptor.namespaceURI;
    }

    /**
     * @return The value decoded from the data, null for an element without one.
     */
    public Value getValue() {
        return descriptor.getValue(key);
    }

    public DrbAttributeList getAttributes() {
        return null;
    }

    /**
     * @return The enclosing block, null for the root.
     */
    public DrbNode getParent() {
        if (key.length==0) return null;
        // A new node on each call, so two calls give different objects for the same block.
        return new DefaultBlock(descriptor.parent, Arrays.copyOf(key, key.length-1));
    }

    public DrbNodeList getChildren() {
        // A view that counts and reads on each call, so it follows blocks written later.
        return new DrbNodeList() {
            public int getLength() {
                return getChildrenCount();
            }
            public DrbNode item(int index) {
                return getChildAt(index);
            }
        };
    }

    @Override
    public int getChildrenCount() {
        int count = 0;
        for (int i=0; i<descriptor.getChildrenCount(); i++) {
            // The sum over the child elements: a block with 2 "id" and 3 "item" occurrences has 5
            // children.
            count += descriptor.getChildAt(i).getCount(key);
        }
        return count;
    }

    @Override
    public DrbNode getChildAt(int index) {
        if (index<0) return null;
        for (int i=0; i<descriptor.getChildrenCount(); i++) {
            Descriptor child = descriptor.getChildAt(i);
            int count = child.getCount(key);
            // index is now the occurrence within this child element, which is what the key holds.
            if (index<count) return new DefaultBlock(child, IntMap.getChildKey(key, index));
            // With 2 "id" occurrences first, child 3 (index 3) becomes "item" occurrence index 1.
            index -= count;
        }
        return null;
    }

    /**
     * Goes straight to the occurrence: earlier ones are not read again once placed.
     */
    @Override
    public DrbNode getNamedChild(String name, int occurence) {
        // An occurence of 0 or less gives null at once.
        for (int i=0; i<descriptor.getChildrenCount() && occurence>0; i++) {
            Descriptor child = descriptor.getChildAt(i);
            // Several child elements may share the name, so the occurrences go on across them.
            if (!child.isSame(name)) continue;
            int count = child.getCount(key);
            if (occurence<=count) {
                return new DefaultBlock(child, IntMap.getChildKey(key, occurence-1));
            }
            occurence -= count;
        }
        return null;
    }

    /**
     * Blocks are built on demand, so the index comes from the key rather than from the node
     * itself.
     */
    @Override
    public int getIndex() {
        // key holds the 0-based occurrence within its element, hence the +1. The root has index 1.
        return key.length==0 ? 1 : key[key.length-1]+1;
    }

    /**
     * @return This block for AbstractBlock (or any class it is an instance of), else null.
     */
    public Object getImpl(Class impl) {
        // Also answers for DrbNode, DrbNodeImpl, Object and any other type this block is.
        return impl.isInstance(this) ? this : null;
    }

    public boolean hasImpl(Class impl) {
        return impl.isInstance(this);
    }
}
