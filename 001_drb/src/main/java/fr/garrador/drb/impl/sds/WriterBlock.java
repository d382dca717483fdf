/*
 * Holds a block used when writing, and counts for each child descriptor how many nodes have been
 * appended to it. appendChild matches a node to a child descriptor by name, has that descriptor
 * create the data under a child key derived from this block's key and the occurrence index, and
 * returns a new WriterBlock for the child.
 */
package fr.garrador.drb.impl.sds;

import fr.garrador.drb.DrbNode;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Writer block.
 */
class WriterBlock extends DefaultBlock {
    
	/**
     * Log4J log object.
     */
    private static Logger logger = Logger.getLogger(WriterBlock.class);
	
    /**
     * Arrays to count the number of occurrences of each descriptor's in
     * this node.
     */
    private int[] descOccurrenceCount;

    /**
     * Protected constructor.
     * 
     * @param descriptor The descriptor of this block.
     * @param key The key of this block.
     */
    protected WriterBlock(Descriptor descriptor, int[] key) {
        
        super(descriptor, key);

        // One counter per child descriptor, with the same indices as descriptor.getChildAt.
        descOccurrenceCount =
                new int[descriptor.getChildrenCount()];

        for(int i=0; i<descOccurrenceCount.length;i++) {
            descOccurrenceCount[i] = 0;
            if(descriptor.getChildAt(i).getOccurrenceCountType()!=
                    1) ; // undefined
            else ; // try to store occurrence count
        }
    }
    
    /**
     * @see fr.garrador.drb.DrbNode#appendChild(fr.garrador.drb.DrbNode)
     */
    @Override
    public DrbNode appendChild(DrbNode node)
            throws NullPointerException, UnsupportedOperationException {
        
        // A null node is rejected before any descriptor is tried.
        if(node==null)
            throw new NullPointerException("WriterBlock.appendChild()" +
                    ": The reference to the node to append is null." );
        
        // Descriptors are tried in order, and the first whose name matches and whose count is
        // still below its maximum takes the node. Once one is full, a node with the same name can
        // go to a later matching descriptor.
        for(int i=0;i<descriptor.getChildrenCount();i++) {
            Descriptor child_desc = descriptor.getChildAt(i);
            if(child_desc.isSame(node.getName())) 
                logger.debug("appendChild: occurs("+node.getName()+") = "+
                    descOccurrenceCount[i]);
            
            if(child_desc.isSame(node.getName()) && 
                descOccurrenceCount[i]<child_desc.getMaxOccurs()) {
                // cannot verify occurs if it's not constant !
                descOccurrenceCount[i]++;
                if(logger.isDebugEnabled())
                    logger.debug("WriterBlock.appendChild: occurs("+
                    	node.getName()+") = "+descOccurrenceCount[i]);
                try {
                    if(logger.isDebugEnabled()) 
                        logger.debug("appendChild: replaced occurs "+
                                descOccurrenceCount[i]+" by "+node.getName());
                    // The index is zero-based: the first append raises the count to 1 and builds
                    // the key with index 0.
                    int[] child_key = IntMap.getChildKey(key,
                            descOccurrenceCount[i]-1);
                    child_desc.create( node, child_key, false, 0);
                    return new WriterBlock(child_desc, child_key);
                }
                catch(IOException e) {
                    // An I/O failure is turned into an unchecked exception carrying this block's
                    // path.
                    throw new UnsupportedOperationException(
                        descriptor.getPath()+
                        ": replaceChild failed due to an I/O error (" + 
                        e.getMessage() + ")");
                }
            }
        }
        // Reached when no descriptor has the node's name or every matching descriptor has reached
        // its maximum.
        throw new UnsupportedOperationException( descriptor.getPath() + 
                ": appendChild failed." );
    }
}
