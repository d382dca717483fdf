package fr.garrador.drb;

import java.net.URL;

/**
 * A factory building a node tree over a resource of its format.
 */
public interface DrbFactoryImpl
{
   String getIdentifier();

   String getName();

   DrbNode open(URL uri);

   DrbNode open(DrbNode base_node);

   DrbNode open(URL uri, DrbNode base_node);
}
