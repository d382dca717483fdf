package fr.garrador.drb.query;

import fr.garrador.drb.xsd.Namespace;

/**
 * The context in which an expression is evaluated. An inner context starts from copies of the
 * outer one, so the bindings made in it stay in its scope.
 */
public class DynamicContext
{
   /** The namespace bindings in scope, null when none was set */
   private Namespace namespace = null;

   /** The bindings declared by the enclosing element constructors, never null */
   Namespace elementNamespace = new Namespace();

   /** The URI of unprefixed element names, null when none */
   private String defaultElementNamespaceURI = null;

   /**
    * @param outer The enclosing context, or null for a top-level context
    */
   public DynamicContext(DynamicContext outer)
   {
      if(outer != null)
      {
         if(outer.namespace != null)
            namespace = outer.namespace.cloneNamespace();
         // elementNamespace is never null, so it is always copied. namespace is copied only when
         // it is set.
         elementNamespace = outer.elementNamespace.cloneNamespace();
         defaultElementNamespaceURI = outer.defaultElementNamespaceURI;
      }
   }

   public Namespace getNamespace()
   {
      return namespace;
   }

   public void setNamespace(Namespace namespace)
   {
      // The given object is stored as it is, so later changes to it show up in this context.
      this.namespace = namespace;
   }

   public String getDefaultElementNamespaceURI()
   {
      return defaultElementNamespaceURI;
   }

   public void setDefaultElementNamespaceURI(String uri)
   {
      defaultElementNamespaceURI = uri;
   }
}
