package fr.garrador.drb.xsd;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of prefix/URI bindings with a default namespace URI.
 */
public class Namespace
{
   /** The bindings of the declared prefixes, in declaration order */
   private LinkedHashMap<String, String> bindings = new LinkedHashMap<String, String>();

   /** The default namespace URI, null when none */
   private String defaultNamespaceURI = null;

   /**
    * Binds the prefix to the URI, replacing a previous binding; a null or empty prefix sets the
    * default namespace URI.
    */
   public void bind(String prefix, String uri)
   {
      if((prefix == null) || prefix.equals(""))
         defaultNamespaceURI = uri;
      else
      {
         // Removing first moves a rebound prefix to the end of the order. A plain put would keep
         // its old place, and resolvePrefix relies on the last binding.
         bindings.remove(prefix);
         bindings.put(prefix, uri);
      }
   }

   public void unbind(String prefix)
   {
      // A null or empty prefix matches nothing here; the default namespace URI stays.
      bindings.remove(prefix);
   }

   /**
    * The URI bound to the prefix, the default namespace URI for a null or empty prefix, or null
    * when the prefix is not bound.
    */
   public String resolveNamespace(String prefix)
   {
      if((prefix == null) || prefix.equals(""))
         return defaultNamespaceURI;
      return bindings.get(prefix);
   }

   /**
    * The most recently bound prefix of the URI, as an inner declaration hides an outer one, else ""
    * when the URI is the default namespace, else null.
    */
   public String resolvePrefix(String uri)
   {
      if(uri == null)
         return null;
      String prefix = null;
      // No early exit, so the last matching binding wins: with a and then b bound to the URI, b is
      // returned.
      for(Map.Entry<String, String> binding : bindings.entrySet())
      {
         if(uri.equals(binding.getValue()))
            prefix = binding.getKey();
      }
      // A prefix binding is preferred over the default namespace.
      if((prefix == null) && uri.equals(defaultNamespaceURI))
         return "";
      return prefix;
   }

   /** The declared prefixes, the default namespace excluded */
   public String[] getDeclaredPrefixes()
   {
      // A new array each call; changing it leaves the bindings alone.
      return bindings.keySet().toArray(new String[bindings.size()]);
   }

   public String getDefaultNamespaceURI()
   {
      return defaultNamespaceURI;
   }

   public void setDefaultNamespaceURI(String uri)
   {
      defaultNamespaceURI = uri;
   }

   /**
    * Adds the bindings of the other namespace to these ones, its bindings winning, and its default
    * namespace URI when it has one. A null namespace adds nothing.
    */
   public void addNamespaces(Namespace other)
   {
      if(other == null)
         return;
      for(Map.Entry<String, String> binding : other.bindings.entrySet())
         bind(binding.getKey(), binding.getValue());
      // A null default in the other namespace keeps this one.
      if(other.defaultNamespaceURI != null)
         defaultNamespaceURI = other.defaultNamespaceURI;
   }

   public Namespace cloneNamespace()
   {
      Namespace clone = new Namespace();
      // Same bindings in the same order, but in separate maps, so changing the clone leaves this
      // one alone.
      clone.addNamespaces(this);
      return clone;
   }
}
