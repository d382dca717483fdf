package fr.garrador.drb;

import java.net.URL;

/**
 * A factory that can write a node tree in its format.
 */
public interface DrbUpdateImpl
{
   void put(DrbNode input, URL uri);

   void put(DrbNode input, DrbNode target_node);

   void put(DrbNode input, URL uri, DrbNode base_node);
}
