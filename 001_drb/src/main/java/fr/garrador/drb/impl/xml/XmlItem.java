/*
 * Wraps a W3C DOM Node as a DrbItem: name and namespace are read from the node, the item type maps
 * DOM node type codes onto the constants below, and the value is read and written as the node's
 * text value. Renaming and changing the namespace are refused.
 */
package fr.garrador.drb.impl.xml;

import fr.garrador.drb.DrbItem;
import fr.garrador.drb.value.Value;

import org.w3c.dom.Node;

class XmlItem implements DrbItem
{
    public static final int ELEMENT_ITEM                = 1;
    public static final int TEXT_ITEM                   = 3;
    public static final int COMMENT_ITEM                = 4;
    public static final int PROCESSING_INSTRUCTION_ITEM = 5;
    
    public static final int NOTATION_ITEM               = 6;
    public static final int ENTITY_ITEM                 = 7;
    public static final int DOCUMENT_TYPE_ITEM          = 8;
    
    private Node node;
    
    XmlItem(Node node)
    { this.node = node; }
    
    /**
     * DOM returns null here for nodes built without namespace awareness, so the name can be null.
     */
    @Override
    public String getName() { return node.getLocalName(); }

    @Override
    public void rename(String name) throws NullPointerException, UnsupportedOperationException
    { throw new UnsupportedOperationException("Cannot rename an XML item"); }

    @Override
    public int getItemType()
    {
        switch (node.getNodeType())
        {
            case Node.ELEMENT_NODE: return XmlItem.ELEMENT_ITEM;
            // Attribute nodes map to 2, which has no named constant in this class.
            case Node.ATTRIBUTE_NODE: return 2;
            case Node.TEXT_NODE:
            // CDATA sections collapse into TEXT_ITEM, so callers cannot tell them from plain text.
            case Node.CDATA_SECTION_NODE: return XmlItem.TEXT_ITEM;
            case Node.COMMENT_NODE: return XmlItem.COMMENT_ITEM;
            case Node.NOTATION_NODE: return XmlItem.NOTATION_ITEM;
            case Node.PROCESSING_INSTRUCTION_NODE: return XmlItem.PROCESSING_INSTRUCTION_ITEM;
            case Node.DOCUMENT_TYPE_NODE: return XmlItem.DOCUMENT_TYPE_ITEM;
            case Node.ENTITY_NODE: return XmlItem.ENTITY_ITEM;
            // Other DOM types, such as document or entity reference nodes, give 0.
            default: return 0;
        }
    }

    @Override
    public String getNamespaceURI()
    { return node.getNamespaceURI(); }

    @Override
    public void setNamespaceURI(String namespace_uri) throws NullPointerException, UnsupportedOperationException
    { throw new UnsupportedOperationException("Cannot rename an XML item"); }

    @Override
    public Value getValue()
    {
        String text = node.getNodeValue();
        // Element and document nodes have a null DOM value, so they yield null rather than an
        // empty string value.
        if (text == null)
            return null;
        return new fr.garrador.drb.value.String(text);
    }

    @Override
    public Value setValue(Value value) throws NullPointerException, ClassCastException, UnsupportedOperationException
    {
        if (value == null)
            throw new NullPointerException("The value shall not be null.");
        
        // The node keeps only the toString form of the value, so any type information is lost.
        node.setNodeValue(value.toString());
        return value.convertTo(7);
    }

    @Override
    public String toString()
    { return "@" + getName() + "=" + getValue(); 
    }
}
