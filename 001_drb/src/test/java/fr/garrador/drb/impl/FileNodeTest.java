/*
 * Exercises DrbFactory.open on local paths: stepping into an XML file's elements with indexed
 * steps, both plain and file: forms, listing a folder's children, and getting streams for a file
 * that does not exist yet.
 */
package fr.garrador.drb.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fr.garrador.drb.DrbFactory;
import fr.garrador.drb.DrbNode;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileNodeTest
{
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   @Test
   public void opensPathsIntoDocuments() throws Exception
   {
      String dir = folder.getRoot().getPath();
      Files.writeString(new File(dir, "f.xml").toPath(), " <a><b>1</b><c/><b>2</b></a>");
      // Indexes count from 1 among same-named siblings only, so b[2] is the second b, with value
      // 2, and the c between them is not counted.
      DrbNode node = DrbFactory.open(dir + "/f.xml/a/b[2]");
      assertEquals("2", node.getValue().toString());
      assertEquals(dir + "/f.xml/a/b[2]", node.getPath());
      assertEquals("1", DrbFactory.open("file:" + dir + "/f.xml/a/b[1]").getValue().toString());
      // With only two b elements, b[3] gives null.
      assertNull(DrbFactory.open(dir + "/f.xml/a/b[3]"));
   }

   @Test
   public void listsFoldersAndWritesNewFiles() throws Exception
   {
      for (String name : new String[] {"b.txt", "a.xml", "C"})
         Files.writeString(folder.newFile(name).toPath(), "text");
      DrbNode dir = DrbFactory.open(folder.getRoot().toURI().toString());
      assertEquals(3, dir.getChildrenCount());
      // Children are in character order, so uppercase C comes before a.xml and b.txt.
      assertEquals("C", dir.getChildAt(0).getName());
      assertEquals("b.txt", dir.getLastChild().getName());
      // a file not XML has no child
      assertFalse(dir.getChildAt(1).hasChild());
      assertEquals(folder.getRoot().getPath(), dir.getChildAt(1).getParent().getPath());

      // The path names no existing file, so it can be written but not read.
      FileNode file = (FileNode) DrbFactory.open(folder.getRoot() + "/new.bin");
      assertFalse(file.hasImpl(java.io.InputStream.class));
      assertNull(file.getImpl(java.io.InputStream.class));
      assertTrue(file.hasImpl(OutputStream.class));
      // Three bytes go in first through the RandomAccessFile, so a final length of 2 shows the
      // OutputStream started from an empty file.
      try (RandomAccessFile data = (RandomAccessFile) file.getImpl(RandomAccessFile.class))
      {
         data.write(new byte[3]);
      }
      try (OutputStream stream = (OutputStream) file.getImpl(OutputStream.class))
      {
         stream.write(new byte[] {1, 2});
      }
      // truncated
      assertEquals(2, new File(folder.getRoot(), "new.bin").length());
   }
}
