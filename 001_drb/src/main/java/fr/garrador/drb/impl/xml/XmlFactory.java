package fr.garrador.drb.impl.xml;

import fr.garrador.drb.DrbFactory;
import fr.garrador.drb.DrbFactoryImpl;
import fr.garrador.drb.DrbNode;
import fr.garrador.drb.DrbUpdateImpl;
import fr.garrador.drb.impl.DrbNodeImpl;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Loads a generic XML document into a compliant DRB structure for future processing. The resulting input stream
 * processing capabilities depend on the nature of the resource and its associated input stream.
 * @see fr.garrador.drb.DrbNode
 */
public class XmlFactory implements DrbFactoryImpl, DrbUpdateImpl
{
    /**
     * MAXIMUM_DOM_SIZE is used to decide which implementation of XML implementation to use whether it is DOM or SAX.
     */
    protected static long MAXIMUM_DOM_SIZE = 1000000;
    
    /**
     * Logger for XmlFactory class.
     */
    private static Logger logger = Logger.getLogger(XmlFactory.class);
    
    /**
     * @see fr.garrador.drb.DrbFactoryImpl#getIdentifier()
     */
    @Override
    public String getIdentifier()
    { return "xml"; }
    
    /**
     * @see fr.garrador.drb.DrbFactoryImpl#getName()
     */
    @Override
    public String getName()
    { return "eXtensible Markup Language (XML)"; }
    
    /**
     * @see fr.garrador.drb.DrbFactoryImpl#open(java.net.URL)
     */
    @Override
    public DrbNode open(URL uri)
    {
        // The URL is first resolved to a generic node; a null result stops here before any XML
        // parsing.
        DrbNode baseNode = DrbFactory.open(uri.toString());
        if (baseNode == null)
            return null;
        return open(baseNode);
    }
    
    /**
     * @see fr.garrador.drb.DrbFactoryImpl#open(fr.garrador.drb.DrbNode)
     */
    @Override
    public DrbNode open(DrbNode base_node)
    {
        // A stream can only be obtained through DrbNodeImpl.getImpl, so null or other node types
        // give null.
        if ((base_node == null) || !(base_node instanceof DrbNodeImpl))
            return null;
        
        DrbNodeImpl baseImpl = (DrbNodeImpl) base_node;
        InputStream stream;
        if ((stream = (InputStream) baseImpl.getImpl(InputStream.class)) != null)
        {
            try
            {
                // Branches on available(), which only estimates the bytes readable without
                // blocking; above MAXIMUM_DOM_SIZE (1000000) SAX is used, so a stream reporting 0
                // always takes the DOM path.
                if (stream.available() > XmlFactory.MAXIMUM_DOM_SIZE)
                {
                    logger.debug("Using SAX for '" + base_node.getPath() + "'");
                    return (new SaxDocument(base_node)).getFirstChild();
                }
                else
                {
                    // The DOM document is built from base_node, not from this stream, so the probe
                    // stream is closed first; on the SAX path it is left open.
                    stream.close();
                    return (new XmlDocument(base_node)).getFirstChild();
                }
            }
            catch (Exception e)
            {
                logger.error("Problem occurred while parsing " + base_node.getPath() + ". " + e.getMessage());
                return null;
            }
        }
        else
            return null;
    }
    
    /**
     * @see fr.garrador.drb.DrbFactoryImpl#open(java.net.URL, fr.garrador.drb.DrbNode)
     */
    @Override
    public DrbNode open(URL uri, DrbNode base_node)
    { return open(base_node); }
    
    /**
     * @see fr.garrador.drb.DrbUpdateImpl#put(fr.garrador.drb.DrbNode, java.net.URL)
     */
    @Override
    public void put(DrbNode input, URL uri)
    { put(input, DrbFactory.open(uri.toString())); }
    
    /**
     * @see fr.garrador.drb.DrbUpdateImpl#put(fr.garrador.drb.DrbNode, fr.garrador.drb.DrbNode)
     */
    @Override
    public void put(DrbNode input, DrbNode target_node)
    {
        // A null target, which includes a URL that failed to open, fails the instanceof test, so
        // the call silently does nothing.
        if ((input == null) || !(target_node instanceof DrbNodeImpl))
            return;
        
        DrbNodeImpl baseImpl = (DrbNodeImpl) target_node;
        OutputStream stream;
        if ((stream = (OutputStream) baseImpl.getImpl(OutputStream.class)) != null)
        {
            try
            {
                // The output stream is not closed here.
                XmlFactory.writeXML(input, stream);
            }
            catch (Exception e)
            {
                logger.error("Problem occurred while parsing " + target_node.getPath() + ". " + e.getMessage());
                throw e;
            }
        }
    }
    
    /**
     * @throws UnsupportedOperationException This operation is not supported by this implementation.
     * @see fr.garrador.drb.DrbUpdateImpl#put(fr.garrador.drb.DrbNode, java.net.URL, fr.garrador.drb.DrbNode)
     */
    @Override
    public void put(DrbNode input, URL uri, DrbNode base_node)
    { throw new UnsupportedOperationException("XmlFactory.put(input, uri, base) : This operation is not supported by this implementation."); }
    
    /**
     * see the {@link XmlWriter#writeXML(DrbNode, OutputStream)}.
     */
    public static void writeXML(DrbNode node, OutputStream file)
    { XmlWriter.writeXML(node, file); }
    
    /**
     * Writes the XML form of the node opened from the first argument to the standard output.
     * @param args the first argument is the path of the node to open
     */
    public static void main(String[] args)
    {
        // args[0] is required; calling with no argument throws ArrayIndexOutOfBoundsException.
        DrbNode inputNode = DrbFactory.open(args[0]);
        XmlFactory.writeXML(inputNode, System.out);
    }
}
