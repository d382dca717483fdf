package fr.garrador.drb.query;

import fr.garrador.drb.DrbAbstractNode;
import fr.garrador.drb.DrbAttribute;
import fr.garrador.drb.DrbAttributeList;
import fr.garrador.drb.DrbDefaultAttribute;
import fr.garrador.drb.DrbDefaultAttributeList;
import fr.garrador.drb.DrbDefaultSequence;
import fr.garrador.drb.DrbItem;
import fr.garrador.drb.DrbNode;
import fr.garrador.drb.DrbSequence;
import fr.garrador.drb.value.Value;
import fr.garrador.drb.value.ValueArray;
import fr.garrador.drb.xsd.Namespace;

import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Expression constructing a new element node from child and attribute expressions.
 */
class ConstructorExpression extends AbstractExpression
{
   /** The log4j logger */
   private static Logger logger = Logger.getLogger(ConstructorExpression.class);

   /** The name of the element to construct */
   protected QName name = null;

   /** The children of the element to construct */
   protected Vector expressions = new Vector();

   /** The attributes of the element to construct */
   private Vector attributeNames = new Vector();
   
   /** The attibutes expressions*/
   private Vector attributeExpressions = new Vector();

   /** Bindings declared inside the scope of the element being constructed */
   protected Namespace declaredNamespaces = new Namespace();
   
   /** The default namespace URI of the elements to construct */
   String elementDefaultNamespaceURI = null;

   /** If true, the string value of the expression must not be evaluated as childed nodes values but only as one new value (ex: a boolean, an instance of DrbDate, etc.) */
   private boolean is_string_value = false;

   /**
    * Constructor
    * 
    * @param token The token being checked during the element constructor construction
    * @param name The name of the element to construct
    */
   public ConstructorExpression(Token token, String name)
   {
      super("Element constructor", token);
      this.name = new QName(name);
   } // constructor(Token, String)

   /**
    * Constructor
    * 
    * @param name The name of the sub-class
    * @param token The token being checked during the element constructor construction
    */
   public ConstructorExpression(String name, Token token)
   {
      // This constructor leaves name null. evaluate dereferences it, so a subclass must set it
      // first; toString handles null.
      super(name, token);
   }
   
   /**
    * Add an expression to be executed to get the children of the element to construct
    * 
    * @param child_expression The expression to be executed. The evaluated expression is used as children of the element to construct.
    */
   public void addChildExpression(Expression child_expression)
   {
      expressions.add(child_expression);
   } // addChildExpression(Expression)
   
   /**
    * Add an expression to be executed to get the value of an attribute of the element to construct
    * 
    * @param name The name of the attribute to add
    * @param expressions The expressions to be executed. The evaluated expressions are concatenated to get the attribute value.
    */
   public void addAttributeExpressions(String name, Vector expressions)
   {
      QName attribute_name = new QName(name); // Check the passed name
      // Names and expression vectors are parallel: entry i of one pairs with entry i of the other,
      // so they are always appended together.
      attributeNames.add(attribute_name);
      attributeExpressions.add(expressions);
   } // addAttributeExpressions(String, Vector)

   /**
    * Bind a namespace to the expression.
    * 
    * @param prefix The prefix
    * @param uri The URI associated to the prefix
    */
   public void bindNamespace(String prefix, String uri)
   {
      declaredNamespaces.bind(prefix, uri);
   } // bindNamespace(String, String)
   
   /**
    * Bind a namespace to the given context and to the expression.
    * If there is a namespace associated with the same prefix, it may be hidden.
    * 
    * @param context The context to bind to the namespace to.
    * @param prefix The prefix of the namespace. Must be not null.
    * @param uri The URI of the namespace. Must not be null.
    */
   public void bindNamespace(DynamicContext context, String prefix, String uri)
   {
   	// A null prefix or URI is ignored silently instead of raising.
   	if((uri == null) || (prefix == null))
   	{
   		return;
   	}
   	// A prefix already bound to the same URI in the element scope is not redeclared, so only new
   	// or changed bindings are written on the node.
   	String element_uri = context.elementNamespace.resolveNamespace(prefix);
   	if(element_uri != null)				
		{		
			if(!element_uri.equals(uri))
   		{
   			// The binding goes both to this expression's declarations, which end up on the node,
   			// and to the context element scope, where nested constructors see it.
   			// During evaluate, declaredNamespaces is a copy made for that evaluation.
   			declaredNamespaces.bind(prefix, uri);
   			context.elementNamespace.bind(prefix, uri);
   		}            				
		}
   	else
   	{
   		declaredNamespaces.bind(prefix, uri);
			context.elementNamespace.bind(prefix, uri);
   	}         	              
   } // bindNamespace(DynamicContext, String, String)

	/**
	 * Set the default namespace URI of the element used when a children expression returns an atomic value, or a DrbItem without namespace settings.
	 * This value will be used by DrbNode values set to this element as children.
	 * 
	 * @param uri The default element namespace URI
	 */
	public void setElementDefaultNamespaceURI(String uri)
	{
		elementDefaultNamespaceURI = uri;
	} // setElementDefaultNamespaceURI()

	/**
    * Evaluate the expression
    * 
    * @param outer_context The context of execution of the expression. It is left unchanged: the evaluation binds in an inner context
    * made from it.
    * @return The result of the evaluation, a sequence holding the constructed node.
    */
   public DrbSequence evaluate(DynamicContext outer_context)
   {
      DynamicContext context = new DynamicContext(outer_context);
      // Bindings made while evaluating go to a copy, so a later evaluation starts again from the
      // declared ones.
      Namespace declared_namespaces = declaredNamespaces;
      declaredNamespaces = declared_namespaces.cloneNamespace();
      
      ConstructorNode node = new ConstructorNode(name.getLocalName());
      Namespace namespaces = context.getNamespace();
      if(namespaces!= null)
      {
      	// The static declarations are merged into the context namespace when one exists; otherwise
      	// they become the context namespace.
      	namespaces.addNamespaces(declaredNamespaces);
      }
      else
	   {
	   	context.setNamespace(declaredNamespaces);   	
	   }
      
      // The element scope also receives the static declarations, so that bindNamespace(context,
      // ...) does not bind again a prefix that is already in scope.
      context.elementNamespace.addNamespaces(declaredNamespaces);    
      
      
    	// The default element namespace is overridden only when one was set; otherwise the
    	// inherited one applies.
    	if(this.elementDefaultNamespaceURI != null)
      {
    		context.setDefaultElementNamespaceURI(elementDefaultNamespaceURI);
      }
    	
   	// Order matters: the element URI, the attributes and the content can each add bindings to
   	// declaredNamespaces through bindNamespace, so the bindings are handed to the node only after
   	// all three steps, or the later ones would be missing.
   	setNodeURI(context, node, name);
   	processAttributes(context, node);
   	processContent(context, node);
   	node.setNamespaceBindings(declaredNamespaces);
   	declaredNamespaces = declared_namespaces;
   	
      // The result is always a one-item sequence.
      return new DrbDefaultSequence(node);
   } // evaluate(DynamicContext)
   
   /**
    * An unprefixed name takes the default element namespace if there is one, and stays without a
    * URI otherwise. A prefixed name must resolve in the context namespace, or XQDY0074 is raised.
    */
   protected void setNodeURI(DynamicContext context, ConstructorNode node, QName name)
   {
   	Namespace namespace = context.getNamespace();
   	if((name.getPrefix() == null) && (context.getDefaultElementNamespaceURI() != null))
   	{
   		String prefix = namespace.resolvePrefix(context.getDefaultElementNamespaceURI());
   		// A null or empty prefix found for the default URI is not bound.
   		if(prefix != null && !prefix.equals(""))
   		{
   			bindNamespace(context, prefix, context.getDefaultElementNamespaceURI());
   		}
      	node.setNamespaceURI(context.getDefaultElementNamespaceURI());
   	}
   	else if(name.getPrefix() != null)
   	{
   		String nURI = namespace.resolveNamespace(name.getPrefix());
   		if(nURI == null)
   		{
     			throw new DynamicException
     			(
     					this, 
     					"XQDY0074 - The prefix \"" + name.getPrefix() + "\" has not been bound."
     			);
   		}
     	node.setNamespaceURI(nURI);
   		// The prefix bound here is the one resolvePrefix returns for nURI.
   		bindNamespace(context, namespace.resolvePrefix(nURI), nURI);
  		}			
   }
   
   /**
    * Process the content of the node
    * 
    * @param context The dynamic context for the evaluation of this expression
    * @param node The node being processed
    */
   protected void processContent(DynamicContext context, DrbNode node)
   {
  	   // Text is gathered in two parallel forms: content keeps text runs interleaved with nodes
  	   // and attributes, and valueArray becomes the node value. Example, not in string mode: child
  	   // expressions yielding ("a","b") then 1 give the value array ["a b", 1]; in string mode
  	   // they give the single string "a b1".
  	   StringBuffer content_final_string = new StringBuffer();   	
  	   StringBuffer value_final_string = new StringBuffer();   	
  	
   	DrbDefaultSequence content = new DrbDefaultSequence();
   	DrbDefaultSequence valueArray = new DrbDefaultSequence();
   	
   	for(int iexpression = 0; iexpression < expressions.size(); iexpression++)
      {
         DrbSequence expression_sequence = ((Expression) expressions.get(iexpression)).evaluate(context);
      
         if(expression_sequence == null) 
         {
            logger.warn("Error while evaluating sub-expression #" + (iexpression + 1) + " value for element constructor " + name + ".");
         }
         else
         {
         	StringBuffer content_item_string = new StringBuffer();
         	StringBuffer value_item_string = new StringBuffer();
         	
            for(int iitem = 0; iitem < expression_sequence.getLength(); iitem++)
            {
               DrbItem item = expression_sequence.getItem(iitem);
               // A node or attribute item first flushes the pending text as one String entry, so
               // text stays in document order relative to the item. Its own value is never added
               // to valueArray.
               if(item.getItemType() == 1) // node item
               {
               	//value children check && concatenate string value
               	content_final_string.append(content_item_string);
               	if(content_final_string.length()!=0)
               	{
               		content.addItem(new fr.garrador.drb.value.String(content_final_string.toString()));
               		content_final_string = new StringBuffer();
               		content_item_string = new StringBuffer();
               	}
               	if(!isStringValue())
               	{
	               	value_final_string.append(value_item_string);
	               	if(value_final_string.length()!=0)
	               	{
	               		valueArray.addItem(new fr.garrador.drb.value.String(value_final_string.toString()));
	               		value_final_string = new StringBuffer();
	               		value_item_string = new StringBuffer();
	               	}
               	}
               	// Only nodes produced by a nested ConstructorExpression are added with
               	// appendChild; every other node goes through appendReference.
               	if(expressions.get(iexpression) instanceof ConstructorExpression)
               	{
               		node.appendChild((DrbNode) item);
               	}
               	else
               	{
               		((DrbAbstractNode) node).appendReference((DrbNode) item);
               	}
               	// content should contain this node
               	content.addItem(item);
               }
               else if(item.getItemType() == 2) // attribute item
               {
            		//value children check && concatenate string value
               	content_final_string.append(content_item_string);
               	if(content_final_string.length()!=0)
               	{
               		content.addItem(new fr.garrador.drb.value.String(content_final_string.toString()));
               		content_final_string = new StringBuffer();
               		content_item_string = new StringBuffer();
               	}
               	if(!isStringValue())
               	{
	               	value_final_string.append(value_item_string);
	               	if(value_final_string.length()!=0)
	               	{
	               		valueArray.addItem(new fr.garrador.drb.value.String(value_final_string.toString()));
	               		value_final_string = new StringBuffer();
	               		value_item_string = new StringBuffer();
	               	}
               	}
               	DrbAttributeList list = node.getAttributes();
               	if(list == null)
               	{
               		list = new DrbDefaultAttributeList();
               	}
               	// Attribute items from the content are appended after the constructor's own
               	// attributes. A name and namespace clash with any existing attribute raises
               	// XQDY0025.
               	checkExistingAttribute(list, (DrbAttribute) item);
               	list.addItem(list.getLength(), item);
               	node.setAttributes(list);
               	String attr_uri = ((DrbAttribute) item).getNamespaceURI();
               	if(attr_uri != null)
               	{
               		// The attribute's namespace is bound in the element scope so that its
               		// declaration appears on the constructed node.
               		bindNamespace(context, context.getNamespace().resolvePrefix(attr_uri), attr_uri);
               	}
               }
               else if(item.getItemType() == 3) // value item
               {
                  Value item_value = (Value) item;
                  // may be a string value which may be concatenate as a value
                  
           			try
	               {
           				// The separator goes only between items of one sequence; pending text from
           				// consecutive expressions is joined with no separator.
           				if(iitem >=1)
           				{
           					content_item_string.append(getAdjacentTextNodeSeparator());
           				}
           				content_item_string.append(item_value.convertTo(7)); // string type
                  	
	               	// In string mode every value is converted and merged into the text. Otherwise
	               	// only String values are merged, and any other value is kept typed as its own
	               	// entry, after the pending text is flushed.
	               	if(isStringValue())
		               {
	               		if(value_item_string.length()!=0)
	               		{
	               			value_item_string.append(getAdjacentTextNodeSeparator());
	               		}
	               		value_item_string.append(item_value.convertTo(7));
		               }
		             	else if(item_value instanceof fr.garrador.drb.value.String )
	                  {
		             		if(value_item_string.length()!=0)
		               	{
		             			value_item_string.append(getAdjacentTextNodeSeparator());
		               	}
		             		value_item_string.append(item_value);                  	
	                  }
	             		else
		            		{
		             			//concatenating to value string before adding a new value
	                  	value_final_string.append(value_item_string);
	                  	if(value_final_string.length()!=0)
	                  	{
	                  		valueArray.addItem(new fr.garrador.drb.value.String(value_final_string.toString()));
	                  		value_final_string = new StringBuffer();
	                  		value_item_string = new StringBuffer();
	                  	}
	             			//adding new value
	             			valueArray.addItem(item_value);
		            		}
	                      
	               } // try
	               catch(ClassCastException e)
	               {
	                  // A ClassCastException raised while converting a value to a string is
	                  // reported with the 1-based item number.
	                  throw new DynamicException
	                  (
	                        this,
	                        "Unable to convert item #" + (iitem + 1) + " to string (element constructor " + name + ")"
	                  );
	               } // catch
               }
               else
               {
                  // Not valid
                  logger.warn("Attribute items are not supported nested in an element constructor " + name + ".");   
               }
            } // foreach item
            //concatenating remaining value string
          	content_final_string.append(content_item_string);
          	// Text left at the end of one expression carries over and is joined directly to the
          	// next expression's text.
          	value_final_string.append(value_item_string);
         } // else valid expression sequence
      } // foreach expression
   	//adding value if remaining string
   	if(content_final_string.length()!=0)
   	{
   		content.addItem(new fr.garrador.drb.value.String(content_final_string.toString()));
   	}
   	if(value_final_string.length()!=0)
   	{
   		valueArray.addItem(new fr.garrador.drb.value.String(value_final_string.toString()));
   	}
   	
   	//setting value
   	ValueArray array = valueArray.atomize();
   	// The value is set only if something was gathered: one value is set as is, several as the
   	// array.
   	if(array.length() != 0)
   	{
   		((DrbAbstractNode) node).setValue((array.getLength() == 1)? (Value) array.getItem(0):array);
   	}   	
   } // processContent(DynamicContext, DrbNode)

   /**
    * Evaluate the attribute expressions and set the resulting attributes to the node
    *
    * @param context The dynamic context for the evaluation of this expression
    * @param node The node being processed
    */
   private void processAttributes(DynamicContext context, DrbNode node)
   {
      DrbDefaultAttributeList attribute_list = null;
      
   	for(int iattr = 0; iattr < attributeNames.size(); iattr++)
   	{
   		DrbDefaultAttribute attribute = new DrbDefaultAttribute(((QName) attributeNames.get(iattr)).getLocalName(), null, node);
   		   
   		Vector expressions = (Vector) attributeExpressions.get(iattr); 
   		
   		boolean value_initialized = false;
   		boolean concatenation_performed = false;
   		
   		if(expressions == null)
   		{
   			throw new DynamicException
   			(
   					this,
   					"Invalid expression vector for attribute " + ((QName) attributeNames.get(iattr)).getName()
   			);
   		}
   		// Rules for the attribute value: the first item across all expressions sets the typed
   		// value, and any further item turns the value into a String of all items. Items of one
   		// expression are joined by one space, and expressions are joined with no separator.
   		// Example: expressions "a" and (1,2) give "a1 2"; a single item 5 stays typed.
   		String attribute_string = "";
   		//for every sub expression
   		for(int iexpression = 0; iexpression < expressions.size(); iexpression++)
   		{
   			Expression current_expression = (Expression) expressions.get(iexpression);
   			if(current_expression == null)
   			{
   				throw new DynamicException
   				(
   						this,
   						"The nested expression #" + (iexpression + 1) + " of attribute \"" + ((QName) attributeNames.get(iattr)).getName() + "\" is null"
   				);
   			}
   			DrbSequence attribute_item = current_expression.evaluate(context);
   			
   			if(attribute_item != null)
   			{
   				// Atomizing first means node results contribute their values rather than the nodes
   				// themselves.
   				attribute_item = attribute_item.atomize();
				}
   			if(attribute_item == null)
   			{
   				throw new DynamicException
   				(
   						this,
   						"Error while evaluating sub-expression #" + (iexpression + 1) + " value for attribute " + ((QName) attributeNames.get(iattr)).getName()
   				);
   			}            	
   			
   			String attribute_string_item = "";   			
   			
   			for(int iitem = 0; iitem < attribute_item.getLength(); iitem++)
   			{
   				DrbItem item = attribute_item.getItem(iitem);
   				if(item == null)
   				{
      				throw new DynamicException
      				(
      						this,
      						"Null item resulting from evaluation of attribute " + ((QName) attributeNames.get(iattr)).getName()
      				);
   				}
            Value attribute_value = (Value) item;
            if(attribute_value == null)
            {
   				   throw new DynamicException
               (
                     this,
                     "Null value resulting from evaluation of attribute " + ((QName) attributeNames.get(iattr)).getName()
               );
            }
            
            if(!value_initialized) // First value
            {
            	attribute.setValue(attribute_value);
            	value_initialized = true;
            	attribute_string_item = attribute_string_item + ((fr.garrador.drb.value.String)attribute_value.convertTo(7)).toString();
            }
            else
            {
            	// Value already initialized
               // Convert the item to a string value
               try
               {
               	//adding whitespace separator if some characters are already present
               	if(!attribute_string_item.equals(""))
               	{
               		attribute_string_item += " ";
               	}
               	attribute_string_item += ((fr.garrador.drb.value.String)attribute_value.convertTo(7)).toString();
               	concatenation_performed = true;
               } catch (ClassCastException e)
               {
            	   throw new DynamicException
                   (
                         this,
                         "XQ0052 - Unable to cast item #" + (iitem + 1) + " to string (attribute " + ((QName) attributeNames.get(iattr)).getName() + ")"
                   );
               }
            }
            
   			} // End for(nested items)
   			attribute_string += attribute_string_item;   				
   	  }
   	  // This also covers an attribute whose expressions yield no items: it gets the String of an
   	  // empty concatenation.
   	  if(!value_initialized || concatenation_performed) // Not initialized with the first binary form value
   		{
   			attribute.setValue(new fr.garrador.drb.value.String(attribute_string));
   		}
   		setAttributeURI(context, attribute, (QName) attributeNames.get(iattr));
   		if(attribute_list == null)
   		{
   			attribute_list = new DrbDefaultAttributeList();
   		}
   		// The duplicate check runs after setAttributeURI, so the comparison uses the resolved
   		// namespace.
   		checkExistingAttribute(attribute_list, attribute);
   		QName attr_name = (QName) attributeNames.get(iattr);
   		if(attr_name.getPrefix() != null)
   		{
   			// Only prefixed attributes add a binding. Unprefixed ones have no namespace and ignore
   			// the default element namespace.
   			bindNamespace(context, context.getNamespace().resolvePrefix(attribute.getNamespaceURI()), attribute.getNamespaceURI());
   		}
   		attribute_list.add(attribute);         		
   	}
      
      // Set the attributes
      if(attribute_list != null)
      {
         // The node's attribute list is replaced only when the constructor declares at least one
         // attribute.
         node.setAttributes(attribute_list);
      } // else has no attibutes
   } // processAttributes(DynamicContext, DrbNode)
   
   /**
    * Check an attribute constructed from an expression doesn't already exist. In order to be valid, 2 attributes cannot have the same local names and
    * namespaces. Otherwise an unchecked exception is thrown.
    * 
    * @param attribute_list The attributes already constructed
    * @param attribute The attribute to check
    */
   private void checkExistingAttribute(DrbAttributeList attribute_list, DrbAttribute attribute)
   {
   	for(int i = 0; i < attribute_list.getLength(); i++)
   	{
   		DrbItem current_item = attribute_list.getItem(i);
   		// A name clash is an error when both URIs are null, or when the existing URI is non-null
   		// and equal to the new one. A null URI against a non-null one, or two different URIs, are
   		// both allowed.
   		if(current_item.getName().equals(attribute.getName()))
   		{
   			if(current_item.getNamespaceURI() == null && attribute.getNamespaceURI() == null)
   			{
   				throw new DynamicException
               (
                     this,
                     "XQDY0025 - Impossible to declare two attributes with the same name " + current_item.getName()
               );
   			}
   			if((current_item.getNamespaceURI() != null) && 
   				(current_item.getNamespaceURI().equals(attribute.getNamespaceURI())))
   			{
   				throw new DynamicException
               (
                     this,
                     "XQDY0025 - Impossible to declare two attributes with the same name " + current_item.getName()
               );
   			}
   		}
   	}
   } // checkExistingAttribute(DrbAttributeList, DrbAttribute)
   
   private void setAttributeURI(DynamicContext context, DrbDefaultAttribute attribute, QName name)
   {
   	Namespace namespace = context.getNamespace();
   	// Unprefixed attribute names never take a namespace. A prefix must be bound in the context, or
   	// XQDY0074 is raised.
   	if(name.getPrefix() == null)
   	{
   			attribute.setNamespaceURI(null);
   	}	
   	else if(name.getPrefix() != null)
   	{
   		String nURI = namespace.resolveNamespace(name.getPrefix());
   		if(nURI == null)
   		{
     			throw new DynamicException
     			(
     					this, 
     					"XQDY0074 - The prefix \"" + name.getPrefix() + "\" has not been bound."
     			);
   		}
     	attribute.setNamespaceURI(nURI);
   	}
   } // setAttributeURI(DynamicContext, DrbDefaultAttribute, QName)
   
   /**
    * Set whether this expression is a string value or not. If it is a string value, the values of its content are concatenated as
    * a string value instead of being kept as separate values.
    * 
    * @param bool If true, the element will be considered as a string value
    */
   public void setIsStringValue(boolean bool)
   {
      is_string_value = bool;
   } // setIsStringValue(boolean)
   
   /**
    * Check if this expression is a string value.
    * 
    * @return If true, the element will be considered as a string value
    */
   public boolean isStringValue()
   {
      return is_string_value;
   } // isStringValue()
   
   /**
    * Used between adjacent values of one sequence; subclasses may override it.
    */
   protected String getAdjacentTextNodeSeparator()
   {
   	return " ";
   } // getAdjacentTextNodeSeparator()
   
   /**
    * The string representation of the element to construct. Very useful for logging.
    * @return The string representation of the element
    */
   public String toString()
   {
      QName effective_name = name;
      if(name == null)
      {
      	effective_name = new QName("unnamed") ;
      }
      String output = "<" + effective_name + ">\n   ";
      if(expressions.size() > 0)
      {
         for(int iexpression = 0; iexpression < expressions.size(); iexpression++) output += expressions.get(iexpression); 
      }
		output += "\n</" + effective_name + ">";
		
   	return output;
   } // toString()
} // class ConstructorExpression
