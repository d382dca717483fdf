package fr.garrador.drb.impl;

import fr.garrador.drb.DrbAbstractNode;
import fr.garrador.drb.DrbAttributeList;
import fr.garrador.drb.DrbDefaultMutableNode;
import fr.garrador.drb.DrbNode;
import fr.garrador.drb.DrbNodeList;
import fr.garrador.drb.impl.xml.XmlFactory;
import fr.garrador.drb.value.Value;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * A file or a folder. A folder's children are its entries sorted by name; a file whose content is
 * XML (first non-blank character '&lt;') has the root element of its document as only child. The
 * file need not exist: the node then stands for the file to be written.
 */
public class FileNode extends DrbAbstractNode implements DrbNodeImpl
{
   private static Logger logger = Logger.getLogger(FileNode.class);

   /** The absolute file */
   private File file;

   /** The node of the folder, made when first asked for */
   private DrbNode parent;

   /** The children, listed or parsed when first asked for */
   private DrbDefaultMutableNode.NodeList children = null;

   /**
    * @param file an absolute file
    */
   public FileNode(File file)
   {
      // The parent node is made from the folder when first asked.
      this(file, null);
   }

   private FileNode(File file, DrbNode parent)
   {
      this.file = file;
      this.parent = parent;
   }

   public String getName()
   {
      return file.getName();
   }

   public String getNamespaceURI()
   {
      return null;
   }

   public Value getValue()
   {
      return null;
   }

   public DrbAttributeList getAttributes()
   {
      return null;
   }

   /**
    * The absolute path of the file.
    */
   public String getPath()
   {
      // The absolute file path, not the name-based path. Nodes below, such as the XML root, build
      // their paths on it.
      return file.getPath();
   }

   public DrbNode getParent()
   {
      // A root has no parent folder and keeps null. The folder's node lists new FileNodes, not
      // this one, so the inherited getIndex finds no match and gives 1.
      if ((parent == null) && (file.getParentFile() != null))
         parent = new FileNode(file.getParentFile());
      return parent;
   }

   public DrbNodeList getChildren()
   {
      // The children are computed once, so entries added or removed later are not seen by this
      // node.
      if (children == null)
      {
         children = new DrbDefaultMutableNode.NodeList();
         // list() is null for a plain or missing file, so only those are tried as XML.
         String[] names = file.list();
         if (names != null)
         {
            // Sorted so that the order, and with it the indexes in paths, does not depend on the
            // file system.
            Arrays.sort(names);
            // The entries get this node as parent instead of making a second node for the folder.
            for (String name : names)
               children.add(new FileNode(new File(file, name), this));
         }
         else if (isXml())
         {
            DrbNode root = new XmlFactory().open(this);
            // A null root leaves the file without children.
            if (root != null)
               children.add(root);
         }
      }
      return children;
   }

   /**
    * Tells whether the file exists and its first non-blank character is '&lt;'.
    */
   private boolean isXml()
   {
      // A missing file or a folder fails to open and is not XML.
      try (InputStream stream = new FileInputStream(file))
      {
         int c = stream.read();
         // read() gives -1 at the end, so an empty or blank file is not XML.
         while ((c >= 0) && Character.isWhitespace(c))
            c = stream.read();
         return c == '<';
      }
      catch (IOException e)
      {
         return false;
      }
   }

   /**
    * Opens an InputStream, an OutputStream (creating or truncating the file) or a RandomAccessFile
    * ("rw", or "r" when the file cannot be written) on the file; null for other classes or when
    * the file cannot be opened so.
    */
   public Object getImpl(Class impl)
   {
      try
      {
         if (impl == InputStream.class)
            return new FileInputStream(file);
         // The output stream creates or truncates the file as soon as it is asked for. The caller
         // owns and closes the returned streams.
         if (impl == OutputStream.class)
            return new FileOutputStream(file);
         // An existing read-only file opens in "r"; "rw" creates a missing file.
         if (impl == RandomAccessFile.class)
            return new RandomAccessFile(file, (file.exists() && !file.canWrite())? "r" : "rw");
      }
      catch (IOException e)
      {
         logger.debug("Cannot open " + impl.getName() + " on " + file + ": " + e.getMessage());
      }
      // Also returned for any other class.
      return null;
   }

   public boolean hasImpl(Class impl)
   {
      if (impl == InputStream.class)
         return file.isFile();
      if (impl == OutputStream.class)
         return !file.isDirectory() && (!file.exists() || file.canWrite());
      if (impl == RandomAccessFile.class)
         return !file.isDirectory();
      return false;
   }
}
