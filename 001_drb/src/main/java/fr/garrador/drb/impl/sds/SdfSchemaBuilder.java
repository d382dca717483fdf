package fr.garrador.drb.impl.sds;

import fr.garrador.drb.DrbDefaultAttribute;
import fr.garrador.drb.DrbDefaultAttributeList;
import fr.garrador.drb.DrbDefaultMutableNode;
import fr.garrador.drb.DrbFactory;
import fr.garrador.drb.DrbNode;
import fr.garrador.drb.impl.DrbNodeImpl;
import fr.garrador.drb.impl.xml.XmlWriter;
import fr.garrador.drb.value.Int;
import fr.garrador.drb.xsd.XmlSchema;
import fr.garrador.drb.xsd.XsdAnnotation;
import fr.garrador.drb.xsd.XsdAppinfo;
import fr.garrador.drb.xsd.XsdAtomicType;
import fr.garrador.drb.xsd.XsdDocumentation;
import fr.garrador.drb.xsd.XsdElement;
import fr.garrador.drb.xsd.builder.XmlSchemaBuilder;

import org.apache.log4j.Logger;

/**
 * SDR schema builder.
 */
public final class SdfSchemaBuilder extends XmlSchemaBuilder {

    // --- attributes -------------------------------------------------------------------------
    
    /**
     * Log4J log object.
     */
    private static Logger logger = Logger.getLogger(SdfSchemaBuilder.class);
    
	// --- constructor ------------------------------------------------------------------------
	
	/**
	 * Binds the "sdf" prefix to the SDF namespace.
	 */
	public SdfSchemaBuilder() {
		
		// Every node built by createBlock and its helpers is in AbstractBlock.SDF_NAMESPACE, and
		// this binds the "sdf" prefix to that namespace.
		staticNamespace.bind("sdf", AbstractBlock.SDF_NAMESPACE);
	
	} 

    // --- public methods ---------------------------------------------------------------------

    /**
     * @see fr.garrador.drb.xsd.builder.XmlSchemaBuilder#createSchema(fr.garrador.drb.DrbNode)
     */
    @Override
    public XmlSchema createSchema(DrbNode node) {
        return super.createSchema(node);
    }
    
    // --- private & protected methods --------------------------------------------------------

    /**
     * @see fr.garrador.drb.xsd.builder.XmlSchemaBuilder#refineElement(fr.garrador.drb.xsd.XsdElement,
     * fr.garrador.drb.DrbNode, int)
     */
    @Override
    protected XsdElement refineElement(XsdElement element, DrbNode node, int occurs) {
       
        // The base refinement runs first. The SDF occurrence bounds and annotation are added on
        // top of it.
        XsdElement sdf_element = super.refineElement(element, node, occurs);
        
        // These casts throw ClassCastException when the node is not a DrbNodeImpl or its
        // implementation is not an AbstractBlock. The catch below then returns the base refinement
        // unchanged.
        try {
        	AbstractBlock block = (AbstractBlock)((DrbNodeImpl)node).getImpl(AbstractBlock.class);
        
        	// A node without an SDF block keeps the base refinement only.
        	if (block == null) { return sdf_element; }
        
        	Descriptor desc = block.descriptor;
        
        	// 1: constant occurrence count
        	if (desc.occurrenceCount.getType() != 1){
        		// Any count that is not constant widens the element to 0..Integer.MAX_VALUE, since
        		// no fixed count can be stated.
        		element.setOccurs(0, Integer.MAX_VALUE);
        	}
        
        	// occurs is the count the base builder saw for this node. createBlock compares it with
        	// the descriptor's constant count.
        	DrbNode block_node = createBlock(desc, occurs);
        
        	XsdDocumentation[] documentations = null;
    
        
        	if (desc.documentation != null) {
        		documentations = new XsdDocumentation[1];
        		documentations[0] = new XsdDocumentation(new fr.garrador.drb.value.String(desc.documentation));
        	}
        
        	XsdAppinfo[] appinfos = null;
    
        	// The appinfo is built only when the block node has attributes or at least one child.
        	if (block_node.getAttributes() != null || 
        			(block_node.getChildren() != null && block_node.getChildren().getLength() > 0)) {
        		appinfos = new XsdAppinfo[1];
        		appinfos[0] = new XsdAppinfo(block_node);
        	}
    
        	// setAnnotation is called only when there is documentation or appinfo to put in it.
        	if (documentations != null || appinfos != null) {
        		XsdAnnotation annotation = new XsdAnnotation(appinfos, documentations);
        		element.setAnnotation(annotation);
        	}
        }
        catch (ClassCastException e)
        {
        	/* not a DRB block: does nothing */;
        }
    	
        return sdf_element;
    }

	/**
	 * Creates the SDR block representation (DrbNode) for the given descriptor.
	 * 
	 * @param desc The block descriptor.
	 * @param occurs The effective block occurrence.
	 * @return The SDR block representation (DrbNode) for the given descriptor.
	 */
	private DrbNode createBlock(Descriptor desc, int occurs) {
        
            // Children are appended in a fixed order: occurrence, offset, encoding, header
            // padding, footer padding, length, delimiter, array.
            DrbNode block_node = new DrbDefaultMutableNode("block");
            block_node.setNamespaceURI(AbstractBlock.SDF_NAMESPACE);

            if (desc.fileNodePath != null) {
                DrbDefaultAttributeList block_attribs = new DrbDefaultAttributeList();
                block_attribs.add(new DrbDefaultAttribute("query", new fr.garrador.drb.value.String(desc.fileNodePath), block_node));
                block_node.setAttributes(block_attribs);
            }

            // The occurrence is written when the count is not constant, or when it is constant but
            // differs from occurs. For example, a constant 3 with occurs 3 is omitted, while a
            // constant 3 with occurs 1 is written.
            if (desc.occurrenceCount.getType() != 1 ||
                 occurs != desc.occurrenceCount.getValue()) {
                DrbNode occurs_node = createOccurrence(desc.occurrenceCount);
                if (occurs_node != null) block_node.appendChild(occurs_node);
            }

            // Offset and length appear only when the descriptor marks them as specified.
            if (desc.blockOffset.specified) {
                DrbNode offset_node = createOffset(desc.blockOffset);
                if (offset_node != null) block_node.appendChild(offset_node);
            }
            
            DrbNode encoding_node = createEncoding(desc);
            if (encoding_node != null) {
            	block_node.appendChild(encoding_node);
            }
            
            DrbNode header_node = createHeaderPadding(desc);
            if (header_node != null) {
            	block_node.appendChild(header_node);
            }

            DrbNode footer_node = createFooterPadding(desc);
            if (footer_node != null) {
            	block_node.appendChild(footer_node);
            }
            
            if (desc.contentLength.specified) {
                DrbNode length_node = createLength(desc.contentLength);
                if (length_node != null) block_node.appendChild(length_node);
            }
            
            // desc.delimiter must not be null. An empty delimiter adds no child.
            DrbNode delim_node = createDelimiter(desc.delimiter);
            if (delim_node != null) block_node.appendChild(delim_node);

            // 10: array value type
            if (desc.valueType == 10) {
                DrbNode array_node = createArray(desc);
                if (array_node != null) block_node.appendChild(array_node);
            }
                    
            return block_node;
        }
        
    /**
     * Creates the SDR array representation (DrbNode) for the given descriptor.
     *
     * @param desc The array descriptor.
     * @return The SDR array representation (DrbNode) for the given descriptor.
     */
    private DrbNode createArray(Descriptor desc) {

        // createOccurrence never returns null, so every array node has an occurrence child.
        DrbNode array_node = new DrbDefaultMutableNode("array");
        array_node.setNamespaceURI(AbstractBlock.SDF_NAMESPACE);

        DrbNode occurs_node = createOccurrence(desc.itemCount);
        if (occurs_node != null) array_node.appendChild(occurs_node);

        // createLength returns null for an item length with neither a query nor a constant value,
        // and then no length child is added.
        DrbNode length_node = createLength(desc.itemLength);
        if (length_node != null) array_node.appendChild(length_node);

        DrbNode delim_node = createDelimiter(desc.arrayDelimiter);
        if (delim_node != null) array_node.appendChild(delim_node);

        return array_node;
    }
    
    /**
     * Creates the SDR length representation (DrbNode) for the given descriptor.
     * 
     * @param length The length descriptor.
     * @return The SDR length representation (DrbNode) for the given descriptor,
     *         or null if the length is unbounded.
     */
    private DrbNode createLength(LengthAttribute length) {
        
        // There are three cases. A query gives a query attribute and a constant flag but no value.
        // A non-constant length without a query gives no node at all. A constant length gives a
        // numeric value.
        DrbNode length_node = new DrbDefaultMutableNode("length");
        length_node.setNamespaceURI(AbstractBlock.SDF_NAMESPACE);

        DrbDefaultAttributeList length_attribs = new DrbDefaultAttributeList();
        long len = 0;
        int length_unit = length.getUnit();
        boolean unbounded = false;
        
        if (length.query != null) {
            // scalar occurrence
            length_attribs.add(new DrbDefaultAttribute("query",
                new fr.garrador.drb.value.String(length.query), length_node));
            // compute occurrence type based on occurrence count
            if (length.getOccurrenceType() == 1)
                length_attribs.add(new DrbDefaultAttribute("constant",
                        new fr.garrador.drb.value.Boolean(true), length_node));
            else
                length_attribs.add(new DrbDefaultAttribute("constant",
                        new fr.garrador.drb.value.Boolean(false), length_node));
        }
        else if (length.getType() != 1) {
                length_node.setValue(new fr.garrador.drb.value.String("unbounded"));
                unbounded = true;
                // Callers check for null, so such a length produces no element in the block.
                return null;
        }
        else {
            len = length.getValue(null);
            // unit 1: bits, unit 2: bytes
            if (length_unit == 1 && len % 8 == 0) {
                // A bit length that is a whole number of bytes is given in bytes. For example, 24
                // bits becomes 3 with no unit attribute, while 12 bits stays 12 with unit="bit".
                len /= 8;
                length_unit = 2;
            }
            length_node.setValue(new fr.garrador.drb.value.Long(len));
        }
        
        // Bytes are the default, so only bit lengths carry a unit attribute. This includes query
        // lengths whose unit is bits.
        if (length_unit == 1 && !unbounded) {
            length_attribs.add(new DrbDefaultAttribute("unit", new fr.garrador.drb.value.String("bit"), length_node));
        }

        length_node.setAttributes(length_attribs);
        
        return length_node;
            
    }

    /**
     * Creates the SDF offset representation (DrbNode) for the given descriptor.
     * 
     * @param offset The offset descriptor.
     * @return The SDF offset representation (DrbNode) for the given descriptor.
     */
    private DrbNode createOffset(OffsetAttribute offset) {

        // Unlike createLength, this always returns a node. Without a query or a constant value it
        // has no value, only origin and unit attributes.
        DrbNode offset_node = new DrbDefaultMutableNode("offset");
        offset_node.setNamespaceURI(AbstractBlock.SDF_NAMESPACE);

        DrbDefaultAttributeList offset_attribs = new DrbDefaultAttributeList();
        long offset_value = 0;
        int offset_unit = offset.getUnit();

        if (offset.query != null) {
            // scalar value
            offset_attribs.add(new DrbDefaultAttribute("query", new fr.garrador.drb.value.String(offset.query), offset_node));
            // compute occurrence type based on occurrence count
            if (offset.getOccurrenceType() == 1)
                offset_attribs.add(new DrbDefaultAttribute("constant", new fr.garrador.drb.value.Boolean(true), offset_node));
            else
                offset_attribs.add(new DrbDefaultAttribute("constant", new fr.garrador.drb.value.Boolean(false), offset_node));
        }
        else if (offset.getType() == 1) {
            offset_value = offset.getValue(null);
            // unit 1: bits, unit 2: bytes
            if (offset_unit == 1 && offset_value % 8 == 0) {
                // This is the same reduction as for lengths. For example, 16 bits becomes 2 bytes,
                // while 17 bits stays 17 with unit="bit".
                offset_value /= 8;
                offset_unit = 2;
            }
            offset_node.setValue(new fr.garrador.drb.value.Long(offset_value));
        }

        // origin 1: root, origin 2: parent
        switch(offset.getOrigin()) {
        // Origins other than 1 and 2 write no origin attribute.
        case 1: 
            offset_attribs.add(new DrbDefaultAttribute("origin", new fr.garrador.drb.value.String("root"), offset_node));
            break;
        case 2:
            offset_attribs.add(new DrbDefaultAttribute("origin", new fr.garrador.drb.value.String("parent"), offset_node));
            break;
        default: // do nothing        
        }

        offset_node.setAttributes(offset_attribs);
            
        if (offset_unit == 1) {
            offset_attribs.add(new DrbDefaultAttribute("unit", new fr.garrador.drb.value.String("bit"), offset_node));
        }

        offset_node.setAttributes(offset_attribs);
    
        return offset_node;
    }
    
    /**
     * Creates the SDR occurrence representation (DrbNode) for the given
     * descriptor.
     * 
     * @param occurs_count The occurrence descriptor.
     * @return The SDR occurrence representation (DrbNode) for the given
     *         descriptor.
     */
    private DrbNode createOccurrence(PhysicalAttribute occurs_count) {

        // This always returns a node. It holds a query with a constant flag, a constant count as a
        // Long value, or the literal "unbounded".
        DrbNode occurs_node = new DrbDefaultMutableNode("occurrence");
        occurs_node.setNamespaceURI(AbstractBlock.SDF_NAMESPACE);
    
        DrbDefaultAttributeList occurs_attribs = new DrbDefaultAttributeList();
        long occurs;
    
        if (occurs_count.query != null) {
            // scalar occurrence
            occurs_attribs.add(new DrbDefaultAttribute("query", new fr.garrador.drb.value.String(occurs_count.query),
                    occurs_node));
            // compute occurrence type based on occurrence count
            if (occurs_count.getOccurrenceType() == 1)
                occurs_attribs.add(new DrbDefaultAttribute("constant", new fr.garrador.drb.value.Boolean(true),
                        occurs_node));
            else
                occurs_attribs.add(new DrbDefaultAttribute("constant", new fr.garrador.drb.value.Boolean(false),
                        occurs_node));
        } else if (occurs_count.getType() == 1) {
            occurs = occurs_count.getValue(null);
            occurs_node.setValue(new fr.garrador.drb.value.Long(occurs));
        } else { // unbounded
            occurs_node.setValue(new fr.garrador.drb.value.String("unbounded"));
        }
    
        occurs_node.setAttributes(occurs_attribs);
    
        return occurs_node;
    }

    /**
     * Creates the SDR delimiter representation (DrbNode) for the given delimiter.
     * 
     * @param delimiter The delimiter.
     * @return The SDR delimiter representation (DrbNode), or null if the
     *         delimiter is empty.
     */
    private DrbNode createDelimiter(String delimiter) {
        
        // delimiter must not be null. The empty string means no delimiter element.
        if (delimiter.length() == 0) return null;
        
        DrbNode delim_node = new DrbDefaultMutableNode("delimiter");
        delim_node.setNamespaceURI(AbstractBlock.SDF_NAMESPACE);

        DrbDefaultAttributeList delim_attribs = new DrbDefaultAttributeList();
        delim_attribs.add(new DrbDefaultAttribute("value", new fr.garrador.drb.value.String(delimiter), delim_node));

        delim_node.setAttributes(delim_attribs);
            
        return delim_node;
    }

    /**
     * Creates the SDR padding representation (DrbNode) for the given
     * descriptor.
     * 
     * @param desc The descriptor holding the header padding.
     * @return The SDR padding representation (DrbNode) for the given
     *         descriptor.
     */
    private DrbNode createHeaderPadding(Descriptor desc) {

        // Zero-length padding produces no element. The caller skips the null.
        if (desc.headerPadding.length == 0) return null;

        DrbNode padding_node = new DrbDefaultMutableNode("padding");
        padding_node.setNamespaceURI(AbstractBlock.SDF_NAMESPACE);

        DrbDefaultAttributeList padding_attribs = new DrbDefaultAttributeList();
        padding_attribs.add(new DrbDefaultAttribute("type", new fr.garrador.drb.value.String("header"), padding_node));

        // An empty content string writes no content attribute, and only the length is kept.
        if (desc.headerPadding.content.length() > 0)
            padding_attribs.add(new DrbDefaultAttribute("content", new fr.garrador.drb.value.String(desc.headerPadding.content), padding_node));

        // The element value is the padding length.
        padding_node.setValue(new Int(desc.headerPadding.length));
        padding_node.setAttributes(padding_attribs);

        return padding_node;
    }

    /**
     * Creates the SDR encoding representation (DrbNode) for the given descriptor.
     * 
     * @param desc The descriptor holding the encoding.
     * @return The SDR encoding representation (DrbNode) for the given
     *         descriptor.
     */
    private DrbNode createEncoding(Descriptor desc) {
    	// Value type -1 gets no encoding. Encodings other than 2 and 1 also return null below.
    	if (desc.valueType == XsdAtomicType.NO_VALUE) return null;
    	DrbNode encoding_node = new DrbDefaultMutableNode("encoding");
    	encoding_node.setNamespaceURI(AbstractBlock.SDF_NAMESPACE);
    	
    	// encoding 2: ASCII, encoding 1: binary
    	if (desc.getEncoding() == 2)
        {
    		encoding_node.setValue(new fr.garrador.drb.value.String("ASCII"));
    	} else if ( desc.getEncoding() == 1) {
    		encoding_node.setValue(new fr.garrador.drb.value.String("BINARY"));
    	}
    	else return null;
    	
        return encoding_node;
    }


    /**
     * Creates the SDR padding representation (DrbNode) for the given
     * descriptor.
     * 
     * @param desc The descriptor holding the footer padding.
     * @return The SDR padding representation (DrbNode) for the given
     *         descriptor.
     */
    private DrbNode createFooterPadding(Descriptor desc) {

         // This mirrors createHeaderPadding with type "footer". Zero length gives null.
         if (desc.footerPadding.length == 0) return null;

        DrbNode padding_node = new DrbDefaultMutableNode("padding");
        padding_node.setNamespaceURI(AbstractBlock.SDF_NAMESPACE);
    
        DrbDefaultAttributeList padding_attribs = new DrbDefaultAttributeList();
        padding_attribs.add(new DrbDefaultAttribute("type", new fr.garrador.drb.value.String("footer"), padding_node));

        if (desc.footerPadding.content.length() > 0)
            padding_attribs.add(new DrbDefaultAttribute("content", new fr.garrador.drb.value.String(desc.footerPadding.content), padding_node));

        padding_node.setValue(new Int(desc.footerPadding.length));
        padding_node.setAttributes(padding_attribs);

        return padding_node;
    }
    
    
    // --- main methods -----------------------------------------------------------------------
    
    /**
     * @param args The program arguments (command line)
     */
    public static void main(String args[]) {
        // construct the input node from the command line argument
        DrbNode input_node = DrbFactory.open(args[0]);
        // args[0] must name an input openable by DrbFactory. Running without arguments throws
        // ArrayIndexOutOfBoundsException. The XSD is written to standard output.
        XmlSchemaBuilder xsd_builder = new SdfSchemaBuilder();
        XmlSchema xml_schema = xsd_builder.createSchema(input_node);
        // dump the DRB-compatible XSD
        XmlWriter.writeXML(xml_schema.toNode(), System.out);
    }



}
