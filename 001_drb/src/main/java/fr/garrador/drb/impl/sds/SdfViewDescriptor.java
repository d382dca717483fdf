/*
 * Builds a tree of view descriptors from an XML schema element. Each descriptor takes the element
 * name, uses that name as its query, and uses "." as its value query. It then overrides these from
 * the element's first external node named "view": its "query" and "value" children set the two
 * queries, and its "base" attribute selects a schema type. Child descriptors are built recursively
 * from the element particles of the element's complex content. A hashtable keyed by schema
 * element, shared across the recursion, lets a repeated or recursive element reuse the descriptor
 * already built.
 */
package fr.garrador.drb.impl.sds;

import fr.garrador.drb.DrbAttribute;
import fr.garrador.drb.DrbAttributeList;
import fr.garrador.drb.DrbNode;
import fr.garrador.drb.DrbNodeList;
import fr.garrador.drb.value.Value;
import fr.garrador.drb.xsd.XsdComplexType;
import fr.garrador.drb.xsd.XsdElement;
import fr.garrador.drb.xsd.XsdModelGroup;
import fr.garrador.drb.xsd.XsdParticle;
import fr.garrador.drb.xsd.XsdSimpleType;
import fr.garrador.drb.xsd.XsdType;

import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/**
 * Encapsulates a view defined by an XML schema element.
 *
 */
public class SdfViewDescriptor
{
	// --- attributes -------------------------------------------------------------------------
    
    /**
     * Log4J log object.
     */
    private static Logger logger = Logger.getLogger(SdfViewDescriptor.class);
	
	/**
	 * Namespace of the mapping declaration inside the XML schema.
	 */
	public static final String NAMESPACE = "sdf";

	/**
	 * Identifier of the mapping declaration inside the XML schema.
	 */
	public static final String MAP_ID = "view";

	/**
	 * Default target, kept unless the view's "query" node carries a "target" attribute equal to
	 * "self".
	 */
	public static final int CONTEXT_TARGET = 0;

	/**
	 * Set only when the "query" child of the view node has a "target" attribute whose value is
	 * "self".
	 */
	public static final int SELF_TARGET = 1;
    
    /**
     * Reference to the parent descriptor  (null if root)
     */
    protected SdfViewDescriptor parent;
	
	/**
	 * Reference to a base type if any
	 */
    protected XsdType baseType;
	
	/**
	 * Starts as the element name and is replaced by the value of the view's "query" child, which
	 * can make it null.
	 */
	protected String query;
	protected int target=CONTEXT_TARGET;
	
	/**
	 * Starts as "." and is replaced by the value of the view's "value" child, or null if that
	 * child has no value.
	 */
	protected String valueQuery;

	/**
	 * Name of this element
	 */
	protected String name;

	/**
	 * Holds the simple datatype's type id when there is one, -2 when the type has no complex
	 * structure, and -1 for complex content without a datatype or for an element without a type.
	 */
	protected int valueType = -1;
	/**
	 * Child descriptors in particle order; stays null when the element has no type or no complex
	 * structure.
	 */
	protected ArrayList children = null;

	// --- constructor ------------------------------------------------------------------------
	
    /**
     * @param element The XsdElement defining the view
     */
    public SdfViewDescriptor(XsdElement element)
    {
    	// A fresh table means reuse of descriptors is shared only within the tree built from this
    	// element.
    	this(element, new Hashtable());
    }
    
    // --- constructor ------------------------------------------------------------------------
	
    /**
     * @param element The XsdElement defining the view
     * @param element_hash The descriptors already built, by element
     */
    protected SdfViewDescriptor(XsdElement element, Hashtable element_hash)
    {
        // Registering before recursing lets a particle that refers back to this element find this
        // descriptor, so a recursive schema does not recurse forever.
        element_hash.put(element, this);
        
    	// Retrieve the name of the view element
        name = element.getName();
    	query = name;
    	valueQuery = ".";
		target = CONTEXT_TARGET;
    	
    	// Retrieve the map node
    	DrbNodeList ext_children = element.getExternalNodes();
    	// Only the first external node named "view" is used; the loop breaks on it.
    	DrbNode map_node = null;
    	
    	if (ext_children != null)
    	{
    		for (int i=0; i<ext_children.getLength(); i++) 
			{
				DrbNode ext_child = ext_children.item(i);
				
				if (ext_child != null)
				{					
					String ext_child_name = ext_child.getName();
					if (ext_child_name != null && ext_child_name.equals(MAP_ID))
					{
						map_node = ext_child;
						break;
					}
				}
			}
    	}
    	
        if (map_node != null)
        	{
	            // Retrieve the query and value children of the map tag:
	    		DrbNodeList children = map_node.getChildren();
	    		
	            if ( children != null)
	            {
		    		DrbNode queryNode = null;
		    		DrbNode valueNode = null;
	
		    		// The "base" attribute is read only when the view node has a child list.
		    		DrbAttribute baseAttr = map_node.getAttribute("base");
		    		System.err.println("SdvViewDescriptor: baseAttr " + baseAttr);
		    		if (baseAttr!=null)
		    		{
			    		String baseTypeName = baseAttr.getValue().toString();
			    		// Resolves the type name in the schema of the element's own type.
			    		baseType = element.getType().getSchema().getType(baseTypeName);
			    		System.err.println("SdvViewDescriptor: baseTypeAttr " + baseType);
		    		}
		    		
	         		// No break here, so when several children share a name the last one wins.
	         		for (int i=0; i<children.getLength();i++) 
	         		{
	        			DrbNode child = children.item(i);
	        			
	        			if (child != null)
	        			{
		        			String name = child.getName();
		        			
		        			if ( name != null)
		        			{
			        			if (name.equals("query")) queryNode = child;
			        			if (name.equals("value")) valueNode = child;
		        
		        			}
	        			}
	        		}		            		
		            		
		            if (queryNode != null) 
		        	{
		                Value v = queryNode.getValue();
		                // A query node with no value sets the query to null rather than back to
		                // the element name.
		                if (v != null) query = v.toString();
		                else query = null;
		                
		                DrbAttributeList attribs = queryNode.getAttributes();
		                if ( attribs != null)
		                    {
	                		for (int j=0; j< attribs.getLength(); j++)
	                		{
	                		    DrbAttribute attr = attribs.item(j);
	                		    if (attr != null)
	                		    {
	                		    		if (attr.getName() != null && 
	                		    				attr.getValue() != null &&
	                		    				attr.getName().equals("target"))
	                		    	{
	                		    			Value valTarget =  attr.getValue();
	                		    			// Any other target value leaves the target unchanged.
	                		    			if (valTarget.toString() != null &&
	                 		    				    valTarget.toString().equals("self"))
	                 		    				target = SELF_TARGET;
	                		    	}
	                		    }
	                		}
		                    }		
		                }
		            
		            if (valueNode != null) 
		        	{
		                Value v = valueNode.getValue();
		                if (v !=null) valueQuery = v.toString();
		                else valueQuery= null;
		            }		            
	            }
             }
        
        // proceed with children
        
        if (element.getType() != null)
        {
	    	XsdComplexType complexType = element.getType().getStructure();
	    	XsdSimpleType simpleType =
	    		complexType==null ? null : complexType.getDatatype();
	    	if (simpleType != null)
	    		valueType = simpleType.getTypeId();
	    	else if (complexType==null)
	    		valueType = -2;
			else
				valueType = -1;

			// No complex structure means no children, and the children list stays null.
			if (complexType == null) return; // no children				
        	children = new ArrayList();			
        	XsdModelGroup modelGroup = complexType.getComplexContent();
        	for (int ichild=0; ichild < modelGroup.getLength(); ichild++)
        	{
        		XsdParticle particle = modelGroup.getParticle(ichild);
        		if (particle instanceof XsdElement)
        		{
        			XsdElement child = (XsdElement) particle;
        			// Reuses a descriptor already built for the same schema element instead of
        			// building a second one.
        			Object mapChild = element_hash.get(child);
                    if (mapChild != null)
                    {
                        children.add(mapChild);
                    }
        			else children.add(new SdfViewDescriptor(child, element_hash));
        		}
        		else logger.error("group inside group not supported");
        	}
        }
	}
	
	/**
	 * Prints the header and the name, then each child with three more spaces of header, so a root
	 * printed with "" shows its child as "   child".
	 */
	public void print(String header)
	{
		System.out.println(header +name);
		if (children != null)
		{
            for (int i=0; i< children.size(); i++)
            {
                ((SdfViewDescriptor)children.get(i)).print(header+"   ");
            }
		}
	}
}
