package fr.garrador.drb.xsd;

/**
 * An xs:annotation: its appinfos and its documentations, each array possibly null.
 */
public class XsdAnnotation
{
   private XsdAppinfo[] appinfos;

   private XsdDocumentation[] documentations;

   /**
    * Both arrays are kept as given; XsdFactory passes null, never an empty array, when there are
    * none.
    */
   public XsdAnnotation(XsdAppinfo[] appinfos, XsdDocumentation[] documentations)
   {
      this.appinfos = appinfos;
      this.documentations = documentations;
   }

   public XsdAppinfo[] getAppinfos()
   {
      return appinfos;
   }

   public XsdDocumentation[] getDocumentations()
   {
      return documentations;
   }
}
