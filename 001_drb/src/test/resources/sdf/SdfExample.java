import fr.garrador.drb.DrbDefaultMutableNode;
import fr.garrador.drb.DrbFactory;
import fr.garrador.drb.DrbNode;
import fr.garrador.drb.impl.sds.SdfFactory;
import fr.garrador.drb.impl.sds.SdfSchemaBuilder;
import fr.garrador.drb.impl.xml.XmlWriter;
import fr.garrador.drb.value.Value;

/**
 * Usage: SdfExample data schema new_file. Prints the data as XML and the SDF schema derived from
 * it, then writes new_file (absent or empty) with one measure.
 */
public class SdfExample {

   public static void main(String[] args) {
      // args[1] is the schema. It is used both for reading the data and for writing the new file.
      DrbNode schema = DrbFactory.open(args[1]);

      // read the data as the schema describes it
      DrbNode root = new SdfFactory().open(DrbFactory.open(args[0]), schema);
      XmlWriter.writeXML(root, System.out);
      System.out.println();
      // This fails with an exception if the data has fewer than three measure nodes.
      System.out.println("third temperature: " +
         root.getNamedChild("measure", 3).getNamedChild("temperature", 1).getValue());

      // derive an SDF schema from the tree
      XmlWriter.writeXML(new SdfSchemaBuilder().createSchema(root).toNode(), System.out);
      System.out.println();

      // write a new file with the same schema, in schema order
      DrbNode measure = new SdfFactory().open(DrbFactory.open(args[2]), schema)
         .appendChild(new DrbDefaultMutableNode("measure"));
      measure.appendChild(node("station", new fr.garrador.drb.value.String("Nantes")));
      measure.appendChild(node("hour", new fr.garrador.drb.value.Int(18)));
      measure.appendChild(node("temperature", new fr.garrador.drb.value.Double(21.5)));
   }

   /**
    * This builds a detached node carrying a value, for appending afterwards.
    */
   static DrbNode node(String name, Value value) {
      DrbNode node = new DrbDefaultMutableNode(name);
      node.setValue(value);
      return node;
   }
}
