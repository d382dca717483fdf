package fr.garrador.drb;

import fr.garrador.drb.impl.FileNode;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Opens the nodes of local files.
 */
public class DrbFactory
{
   private static Logger logger = Logger.getLogger(DrbFactory.class);

   /** A step of a path into a document: a name and an optional 1-based occurrence */
   private static final Pattern STEP = Pattern.compile("(.*)\\[([0-9]+)\\]");

   /**
    * Opens a local path or a file: URL. A file or folder gives its FileNode, also when it does not
    * exist yet. The part of the path beyond an existing file goes on through the children by name,
    * with an optional 1-based "[n]": "pom.xml/project/modules/module[2]".
    * @return the node, or null when the URL is malformed or a child of the path is missing
    */
   public static DrbNode open(String path)
   {
      // A null path throws NullPointerException here.
      if (path.startsWith("file:"))
      {
         try
         {
            // "[n]" steps are not legal in a URI: encoded, they are decoded back with the rest
            path = new URI(path.replace("[", "%5B").replace("]", "%5D")).getSchemeSpecificPart();
         }
         catch (URISyntaxException e)
         {
            logger.error("Cannot open " + path + ". " + e.getMessage());
            return null;
         }
      }
      // The path is made absolute and normalized so that ".." steps are gone before it is split,
      // and getParentFile ends at the root.
      File file = new File(path).getAbsoluteFile().toPath().normalize().toFile();

      // the steps beyond the longest existing part of the path
      LinkedList<String> steps = new LinkedList<String>();
      File existing = file;
      // The root has no parent, so the walk ends even when nothing of the path exists.
      while (!existing.exists() && (existing.getParentFile() != null))
      {
         steps.addFirst(existing.getName());
         existing = existing.getParentFile();
      }
      // When nothing lies beyond, or what lies beyond is under a folder, the node of the whole
      // path is returned even if it does not exist.
      if (steps.isEmpty() || !existing.isFile())
         return new FileNode(file);

      DrbNode node = new FileNode(existing);
      for (String step : steps)
      {
         // The greedy name group takes all but the last brackets: "a[1][2]" gives the name "a[1]"
         // and occurrence 2. A step without brackets is occurrence 1.
         Matcher matcher = STEP.matcher(step);
         if (matcher.matches())
            node = node.getNamedChild(matcher.group(1), Integer.parseInt(matcher.group(2)));
         else
            node = node.getNamedChild(step, 1);
         // A missing child, or an occurrence 0, ends the walk with null.
         if (node == null)
            return null;
      }
      return node;
   }
}
