/*
 * Opens a data node as a structured data file laid out by an XML schema. It loads the schema,
 * wraps the node's content as random-access data and builds a tree of descriptors that mirrors the
 * schema's elements. The two-node open only loads the schema and hands off to the three-argument
 * open, which needs exactly one root element. The recursive builder links each child to its parent
 * and chains siblings in schema order, folding model groups into the enclosing element's
 * descriptor. An empty source gives a WriterBlock, other sources a DefaultBlock, and the URL-based
 * opens give null.
 */
package fr.garrador.drb.impl.sds;

import fr.garrador.drb.DrbFactoryImpl;
import fr.garrador.drb.DrbNode;
import fr.garrador.drb.impl.DrbNodeImpl;
import fr.garrador.drb.xsd.XmlSchema;
import fr.garrador.drb.xsd.XsdComplexType;
import fr.garrador.drb.xsd.XsdElement;
import fr.garrador.drb.xsd.XsdFactory;
import fr.garrador.drb.xsd.XsdModelGroup;
import fr.garrador.drb.xsd.XsdParticle;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;

import org.apache.log4j.Logger;

public final class SdfFactory implements DrbFactoryImpl {
    
    private static Logger logger = Logger.getLogger(SdfFactory.class);
    
    public final String getIdentifier() {
        return "sdf";
    }
    
    public final String getName() {
        return "Structured Data File";
    }
        
    /**
     * The URL form and the one-node forms return null; only the forms that take a schema build a
     * node.
     */
    public final DrbNode open(URL uri) {
        return null;
    }
    
    public final DrbNode open(DrbNode base_node) {
        return null;
    }
    
    public final DrbNode open(URL uri, DrbNode base_node) {
        return null;
    }

    /**
     * Any exception while loading, or a schema without root elements, is logged and yields null.
     * Otherwise the path of the schema node's parent is passed on as the schema path.
     */
    public DrbNode open(DrbNode base_node, DrbNode schema_node) {
        
        XmlSchema schemaDesc = null;
        try {
            XsdFactory descLoader = new XsdFactory();
            String descName = schema_node.getName();
            schemaDesc = descLoader.open(schema_node);
            if (schemaDesc==null || schemaDesc.getRootElements()==null) {
                logger.error("fr.garrador.drb.impl.sdf.SdfFactory.open() : No element "+
                        "found in"+"  \""+descName+"\"");
                return null;
            }
        } catch(Exception e) {
            logger.error("fr.garrador.drb.impl.sdf.SdfFactory.open() : Error while "+
            "parsing XML-Schema.");
            logger.error("   "+e);
            return null;
        }
        
        // create root node
        return open(base_node, schemaDesc, schema_node.getParent().getPath());
    }
    
    /**
     * Returns null when either argument is null, the node is not a DrbNodeImpl, no random-access
     * view can be made or the schema has other than one root element. Once the data is open, each
     * of these exits closes it first.
     */
    public DrbNode open(DrbNode base_node, XmlSchema xml_schema, String schema_path) {
        
        RandomAccessData fileData = null;
        // Stays false unless the source reports no available bytes.
        boolean create_mode = false;
        
        if (base_node==null || xml_schema==null) {
            logger.error("fr.garrador.drb.impl.sdf.SdfFactory.open() : "+
            "null parameter.");
            logger.error("   base_node   = "+(base_node==null?null:"\""+base_node.getName()+"\""));
            return null;
        }
        
        // cast to DrbNodeImpl
        if (!(base_node instanceof DrbNodeImpl)) {
            String msg = "fr.garrador.drb.impl.sdf.SdfFactory.open() : "+
            "cannot retrieve a valid implementation.";
            msg += base_node==null?null:"\""+base_node.getName()+"\"";
            logger.error(msg);
            return null;
        }
        DrbNodeImpl baseImpl = (DrbNodeImpl) base_node;
        
        // get random access data
        String baseNodeName = base_node.getName();
        
        // try with RandomAccessFile
        if (fileData==null) {
            // A RandomAccessFile implementation is preferred; the stream wrapper is only a
            // fallback when the node has none.
            RandomAccessFile file = (RandomAccessFile)baseImpl.getImpl(RandomAccessFile.class);
            if (file!=null) fileData = new RandomAccessFileData(file);
        }
        // try with InputStream
        if (fileData==null && baseImpl.hasImpl(InputStream.class)) {
            // The wrapper receives the node itself rather than a stream taken from it.
            fileData = new RandomAccessStreamData(baseImpl);
        }
        // error no random access implementation found
        if (fileData==null) {
            String msg = "fr.garrador.drb.impl.sdf.SdfFactory.open() : "+
            "Unable to get RandomAccessFile implementation from node";
            msg += " \""+baseNodeName+"\"";
            logger.error(msg);
            return null;
        }
        
        Descriptor rootDesc;
        try {
            if (xml_schema==null || xml_schema.getRootElements()==null) {
                logger.error("fr.garrador.drb.impl.sdf.SdfFactory.open() : No element "+
                        "found in  \""+schema_path+"\"");
                fileData.close();
                return null;
            } else if (xml_schema.getRootElements().length!=1) {
                logger.error("fr.garrador.drb.impl.sdf.SdfFactory.open() : Node descriptor is not "
                +"unique (nb="+xml_schema.getRootElements().length+") from schema "
                +"\""+schema_path+"\"");
                fileData.close();
                return null;
            }
            
            // parse node descriptor; an empty source means the data is being created
            XsdElement nodeDesc = xml_schema.getDefaultRootElement();
            // For example, an empty file reports 0 available bytes, so the tree is built in create
            // mode and a WriterBlock is returned.
            create_mode = fileData.available()<=0;
            rootDesc = parseNodeDescriptor(fileData, create_mode, nodeDesc, null, 0);
            // The root is pinned after parsing: no parent, offset 0 and one occurrence. setAsRoot
            // then ties it to the base node and the schema path.
            rootDesc.setParent(null);
            rootDesc.setOffsetType(1);
            rootDesc.setOffset(null, 0);
            rootDesc.setOccurrenceCountType(1);
            rootDesc.setOccurrenceCount(null, 1);
            rootDesc.setAsRoot(base_node, schema_path);
        } catch (Exception e) {
            logger.error("fr.garrador.drb.impl.sdf.SdfFactory.open() : Error while "+
            "parsing node descriptors.");
            logger.error("   "+e);
            // A failure to close is ignored so that the call still returns null.
            try {
                fileData.close();
            } catch (IOException close_error) {
                // The error logged above is the one that counts.
            }
            return null;
        }
        // Both block kinds start at the root descriptor with an empty index array.
        return create_mode ? new WriterBlock(rootDesc, new int[0]) : new DefaultBlock(rootDesc, new int[0]);
    }
    
    /**
     * Recursively builds the descriptor tree for a schema particle. Model
     * groups attach their particles to the enclosing element's descriptor.
     */
    private Descriptor parseNodeDescriptor(RandomAccessData file, boolean create_mode,
            XsdParticle particle, Descriptor parent_descriptor, int depth) {
        
        // A null result is skipped by the caller's loop.
        if (particle==null) return null;
        
        Descriptor currentDescriptor = null;
        XsdModelGroup complex_content = null;
        
        if (particle instanceof XsdElement) {
            
            XsdElement element = (XsdElement)particle;
            
            // Each element gets its own descriptor at the current depth.
            currentDescriptor = new Descriptor(file, create_mode, element, depth);
            
            // An element with no type or no structure becomes a leaf descriptor with no children.
            if (element.getType()==null || element.getType().getStructure()==null) {
                return currentDescriptor;
            }
            XsdComplexType structureType = element.getType().getStructure();
            // A structure without complex content makes this element a leaf, returned below.
            complex_content = structureType.getComplexContent();
            
        } else if (particle instanceof XsdModelGroup) {
            
            complex_content = (XsdModelGroup)particle;
            // A model group creates no descriptor; its particles are added to the parent's.
            currentDescriptor = parent_descriptor;
            
        } else {
            // Any other particle kind is logged and returns null, so the caller leaves it out of
            // the tree.
            logger.error("fr.garrador.drb.impl.sdf.SdfFactory.parseNodeDescriptor() : "+
            "Only ELEMENT_TERM is implemented at this time.");
            return null;
        }
        
        if (complex_content == null) {
            return currentDescriptor;
        }
        
        Descriptor prevDescriptor = null;
        Descriptor nextDescriptor = null;
        
        // Particles are read in order. Depth grows by one per call, so nested groups add a level:
        // for root A at depth 0 with content [B, group[C]], B gets depth 1 and C gets depth 2.
        int length = complex_content.getLength();
        for (int i=0; i<length; ++i) {
            
            // The last child so far, also when a nested model group added it.
            int count = currentDescriptor.getChildrenCount();
            // The last child is read before recursing, so a nested group's first particle can be
            // chained after it.
            prevDescriptor = count>0 ? currentDescriptor.getChildAt(count-1) : null;
            
            nextDescriptor = parseNodeDescriptor(file, create_mode, complex_content.getParticle(i),
                    currentDescriptor, depth+1);
            if (nextDescriptor==null) continue;
            
            // A nested model group returns currentDescriptor itself, which must not be added as
            // its own child; it has already chained its particles after prevDescriptor.
            if (currentDescriptor!=nextDescriptor) {
                // For example, if A has child B and its nested group returns C, then C is added to
                // A and its previous sibling is B.
                currentDescriptor.addChild(nextDescriptor);
                nextDescriptor.setParent(currentDescriptor);
            }
            // Consecutive children are chained as siblings in schema order.
            if (prevDescriptor != null && currentDescriptor!=nextDescriptor) {
                prevDescriptor.setNextSibling(nextDescriptor);
                nextDescriptor.setPreviousSibling(prevDescriptor);
            }
        }
        
        // An element call returns its own descriptor; a model group call returns the parent it
        // filled.
        return currentDescriptor;
    }
}
