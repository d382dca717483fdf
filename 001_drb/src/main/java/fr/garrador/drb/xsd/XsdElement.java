package fr.garrador.drb.xsd;

import fr.garrador.drb.DrbDefaultMutableNode;
import fr.garrador.drb.DrbNodeList;

/**
 * An element declaration. Two declarations are equal only when they are the same object.
 */
public class XsdElement extends XsdParticle
{
   protected String name;

   protected XsdType type;

   /**
    * XsdFactory sets this for global elements and refs only; local elements keep null.
    */
   protected String targetNamespace = null;

   protected XsdAnnotation annotation = null;

   /**
    * @param min_occurs the minimum occurrence count.
    * @param max_occurs the maximum occurrence count, Integer.MAX_VALUE for unbounded.
    * @param name the element name.
    * @param type the element type, null when not given.
    */
   public XsdElement(int min_occurs, int max_occurs, String name, XsdType type)
   {
      super(min_occurs, max_occurs);
      this.name = name;
      this.type = type;
   }

   public String getName()
   {
      return name;
   }

   public XsdType getType()
   {
      return type;
   }

   public String getTargetNamespace()
   {
      return targetNamespace;
   }

   public void setTargetNamespace(String namespace_uri)
   {
      targetNamespace = namespace_uri;
   }

   public XsdAnnotation getAnnotation()
   {
      return annotation;
   }

   public void setAnnotation(XsdAnnotation annotation)
   {
      this.annotation = annotation;
   }

   /**
    * The nodes held by the appinfos of this element's annotation, in order; an empty list when
    * there are none.
    */
   public DrbNodeList getExternalNodes()
   {
      // A new list on each call; null appinfo and annotation both give it empty.
      DrbDefaultMutableNode.NodeList nodes = new DrbDefaultMutableNode.NodeList();
      if (annotation != null && annotation.getAppinfos() != null)
      {
         XsdAppinfo[] appinfos = annotation.getAppinfos();
         for (int i = 0; i < appinfos.length; i++)
         {
            nodes.add(appinfos[i].getNode());
         }
      }
      return nodes;
   }
}
