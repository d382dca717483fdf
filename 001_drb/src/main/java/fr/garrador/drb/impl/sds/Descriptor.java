package fr.garrador.drb.impl.sds;

import fr.garrador.drb.DrbFactory;
import fr.garrador.drb.DrbNode;
import fr.garrador.drb.DrbNodeList;
import fr.garrador.drb.impl.DrbNodeImpl;
import fr.garrador.drb.value.DefaultValueArray;
import fr.garrador.drb.value.Numeric;
import fr.garrador.drb.value.Value;
import fr.garrador.drb.value.ValueArray;
import fr.garrador.drb.xsd.XsdAtomicType;
import fr.garrador.drb.xsd.XsdDocumentation;
import fr.garrador.drb.xsd.XsdElement;
import fr.garrador.drb.xsd.XsdListType;
import fr.garrador.drb.xsd.XsdSimpleType;
import fr.garrador.drb.xsd.XsdType;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Layout of the blocks of one schema element, read from its sdf:block annotation, and the
 * positions of its blocks in the data. Positions and lengths are counted in bits; a block is
 * placed by its key (see IntMap), and the positions, ends and counts already computed are kept so
 * that reaching occurrence n does not walk every earlier one again.
 * <p>
 * A block is, in order: header padding, content, footer padding, delimiter.
 */
class Descriptor {

    /**
     * Log4J log object.
     */
    private static Logger logger = Logger.getLogger(Descriptor.class);

    /**
     * A padding: its length in bytes and the text it is filled with ("" for zeros).
     */
    static class Padding {
        int length = 0;
        String content = "";
    }

    // --- schema ----------------------------------------------------------------------------

    /**
     * The data holding the blocks of this element.
     */
    RandomAccessData file;

    /**
     * True when the data is being written.
     */
    boolean createMode;

    String name;
    String namespaceURI;
    int maxOccurs;

    Descriptor parent;
    Descriptor previousSibling;
    Descriptor nextSibling;
    ArrayList<Descriptor> children = new ArrayList<Descriptor>();

    /**
     * Path, relative to the folder of the data, of the file holding this block, null when it is
     * in the file of its parent.
     */
    String fileNodePath = null;

    /**
     * Type 2 counts the blocks found in the data; any other type reads the count through getValue.
     */
    PhysicalAttribute occurrenceCount = new PhysicalAttribute();
    OffsetAttribute blockOffset = new OffsetAttribute();
    LengthAttribute contentLength = new LengthAttribute();
    String delimiter = "";

    /**
     * 1: binary, 2: ASCII.
     */
    int encoding = 1;

    /**
     * The simple type id of the value, 10 for a list, -1 for an element without a value.
     */
    int valueType = XsdAtomicType.NO_VALUE;

    /**
     * The type id of the items of a list.
     */
    int itemType = XsdAtomicType.NO_VALUE;
    PhysicalAttribute itemCount = new PhysicalAttribute();
    LengthAttribute itemLength = new LengthAttribute();
    String arrayDelimiter = "";

    Padding headerPadding = new Padding();
    Padding footerPadding = new Padding();

    /**
     * The xs:documentation text, null when there is none.
     */
    String documentation = null;

    /**
     * The data node, for the root.
     */
    DrbNode baseNode = null;

    /**
     * The folder of the schema, for the root.
     */
    String schemaPath = null;

    // --- computed positions ----------------------------------------------------------------

    private IntMap starts = new IntMap();
    /**
     * Keyed by block key. A negative value from get means the key is not stored yet.
     */
    private IntMap ends = new IntMap();

    /**
     * Occurrence counts, by the key of the parent block.
     */
    private IntMap counts = new IntMap();

    /**
     * Shared by all descriptors.
     */
    private static SimpleValueFormat format = new SimpleValueFormat();

    // --- constructor -----------------------------------------------------------------------

    /**
     * @param data The data holding the blocks.
     * @param create_mode True when the data is being written.
     * @param element The schema element.
     * @param depth The depth of the element's particle in the schema.
     */
    Descriptor(RandomAccessData data, boolean create_mode, XsdElement element, int depth) {

        file = data;
        createMode = create_mode;
        name = element.getName();
        namespaceURI = element.getTargetNamespace();
        maxOccurs = element.getMaxOccurs();

        XsdType type = element.getType();
        XsdSimpleType simple_type = null;
        if (type instanceof XsdSimpleType) {
            simple_type = (XsdSimpleType)type;
        } else if (type!=null && type.getStructure()!=null) {
            simple_type = type.getStructure().getDatatype();
        }
        if (simple_type!=null) {
            valueType = simple_type.getTypeId();
            if (simple_type instanceof XsdListType) {
                itemType = ((XsdListType)simple_type).getItemType().getTypeId();
            }
        }

        // Without sdf:occurrence, equal bounds give a constant count, else as many as the data
        // holds up to maxOccurs.
        if (element.getMinOccurs()==element.getMaxOccurs()) {
            occurrenceCount.type = 1;
            occurrenceCount.value = element.getMinOccurs();
        }

        if (element.getAnnotation()!=null) {
            XsdDocumentation[] documentations = element.getAnnotation().getDocumentations();
            if (documentations!=null && documentations.length>0 &&
                    documentations[0].getValue()!=null) {
                // Only the first documentation is kept.
                documentation = documentations[0].getValue().toString();
            }
        }

        DrbNodeList external_nodes = element.getExternalNodes();
        for (int i=0; external_nodes!=null && i<external_nodes.getLength(); i++) {
            DrbNode node = external_nodes.item(i);
            // Only the first sdf:block is read. Its "query" attribute gives the file of the
            // blocks.
            if (node!=null && "block".equals(node.getName())) {
                fileNodePath = PhysicalAttribute.getAttribute(node, "query");
                parseBlock(node, false);
                break;
            }
        }
        logger.debug("Descriptor "+name+" at depth "+depth);
    }

    /**
     * Reads the children of sdf:block, or of sdf:array when in_array.
     */
    private void parseBlock(DrbNode block, boolean in_array) {
        DrbNodeList list = block.getChildren();
        for (int i=0; list!=null && i<list.getLength(); i++) {
            DrbNode node = list.item(i);
            String node_name = node.getName();
            // The text is trimmed, so " 4 " parses as 4 for a padding.
            String text = node.getValue()==null ? "" : node.getValue().toString().trim();
            // Inside sdf:array the same names describe the list items, not the block.
            if (node_name.equals("occurrence")) {
                (in_array ? itemCount : occurrenceCount).parse(node);
            } else if (node_name.equals("length")) {
                (in_array ? itemLength : contentLength).parse(node);
            } else if (node_name.equals("delimiter")) {
                String value = PhysicalAttribute.getAttribute(node, "value");
                if (in_array) arrayDelimiter = value;
                else delimiter = value;
            } else if (node_name.equals("offset")) {
                // sdf:offset always applies to the block, even inside sdf:array.
                blockOffset.parse(node);
            } else if (node_name.equals("encoding")) {
                // Any text but "ASCII" gives binary.
                encoding = text.equals("ASCII") ? 2 : 1;
            } else if (node_name.equals("padding")) {
                // Any type but "footer", including none, is the header padding.
                Padding padding = "footer".equals(PhysicalAttribute.getAttribute(node, "type")) ?
                        footerPadding : headerPadding;
                // An empty or non-numeric length throws NumberFormatException.
                padding.length = Integer.parseInt(text);
                String content = PhysicalAttribute.getAttribute(node, "content");
                // Without content the padding stays zeros.
                if (content!=null) padding.content = content;
            } else if (node_name.equals("array")) {
                parseBlock(node, true);
            }
        }
    }

    // --- tree ------------------------------------------------------------------------------

    void setParent(Descriptor parent) {
        this.parent = parent;
    }

    void addChild(Descriptor child) {
        children.add(child);
    }

    void setNextSibling(Descriptor sibling) {
        nextSibling = sibling;
    }

    void setPreviousSibling(Descriptor sibling) {
        previousSibling = sibling;
    }

    int getChildrenCount() {
        return children.size();
    }

    Descriptor getChildAt(int index) {
        return children.get(index);
    }

    int getMaxOccurs() {
        return maxOccurs;
    }

    int getEncoding() {
        return encoding;
    }

    boolean isSame(String name) {
        return this.name.equals(name);
    }

    /**
     * @return The schema path of the element, as "/root/record/id".
     */
    String getPath() {
        return (parent==null ? "" : parent.getPath())+"/"+name;
    }

    int getOccurrenceCountType() {
        return occurrenceCount.getType();
    }

    void setOccurrenceCountType(int type) {
        occurrenceCount.type = type;
    }

    void setOccurrenceCount(String query, long value) {
        occurrenceCount.query = query;
        occurrenceCount.value = value;
    }

    void setOffsetType(int type) {
        blockOffset.type = type;
    }

    void setOffset(String query, long value) {
        blockOffset.query = query;
        blockOffset.value = value;
    }

    /**
     * Makes this descriptor the root of the data node and opens the files of the blocks whose
     * data is in another file, relative to the folder of the data node.
     */
    void setAsRoot(DrbNode base_node, String schema_path) {
        baseNode = base_node;
        schemaPath = schema_path;
        // Block files are relative to the folder of the data node, so base_node must have a
        // parent.
        setFile(file, base_node.getParent().getPath());
    }

    private void setFile(RandomAccessData data, String folder) {
        // A block in another file switches the data for itself and its descendants.
        if (fileNodePath!=null) {
            DrbNode node = DrbFactory.open(folder+"/"+fileNodePath);
            if (!(node instanceof DrbNodeImpl)) {
                throw new StaticException(getPath()+": cannot open \""+fileNodePath+"\".");
            }
            DrbNodeImpl impl = (DrbNodeImpl)node;
            // Random access is preferred, and a readable stream is the fallback. Otherwise the
            // schema cannot be used.
            RandomAccessFile random_file = (RandomAccessFile)impl.getImpl(RandomAccessFile.class);
            if (random_file!=null) data = new RandomAccessFileData(random_file);
            else if (impl.hasImpl(InputStream.class)) data = new RandomAccessStreamData(impl);
            else throw new StaticException(getPath()+": cannot read \""+fileNodePath+"\".");
        }
        file = data;
        // A descendant without a file of its own reads the data chosen here.
        for (Descriptor child : children) child.setFile(data, folder);
    }

    // --- reading ---------------------------------------------------------------------------

    /**
     * @return The parent block of the key's block, the context of queries; null for the root.
     */
    private DrbNode getContext(int[] key) {
        if (parent==null) return null;
        // The parent descriptor with the key shortened by one is the block holding this one.
        return new DefaultBlock(parent, Arrays.copyOf(key, key.length-1));
    }

    /**
     * @return The number of blocks of this element in the parent block of the given key.
     */
    int getCount(int[] parent_key) {
        long count = counts.get(parent_key);
        if (count>=0) return (int)count;
        // In create mode nothing is counted from the data: blocks exist only once written, and
        // create stores the count.
        if (createMode) return 0;

        // The root's count is read without a context block.
        if (occurrenceCount.getType()!=2) {
            count = occurrenceCount.getValue(
                    parent==null ? null : new DefaultBlock(parent, parent_key));
        } else {
            // As many as the data holds: up to the end of a parent of given length, else of
            // the file.
            long limit = getFileLength();
            // The parent's length bounds the count only when the parent is in the same file.
            if (parent!=null && parent.file==file && parent.contentLength.specified) {
                limit = parent.getContentStart(parent_key)+
                        parent.contentLength.getBits(parent.getContext(parent_key));
            }
            count = 0;
            // With 16-bit blocks from 0 and a limit of 48, the starts 0, 16 and 32 are counted and
            // 48 stops: count 3.
            while (count<maxOccurs) {
                int[] key = IntMap.getChildKey(parent_key, (int)count);
                long start = getStart(key);
                if (start>=limit) break;
                count++;
                // A block ending where it starts would repeat forever, so it is counted once and
                // the walk stops.
                if (getEnd(key)<=start) break;
            }
        }
        // Stored even when 0, so the data is walked once per parent block.
        counts.put(parent_key, count);
        return (int)count;
    }

    /**
     * @return The position of the block, in bits from the start of its file.
     */
    long getStart(int[] key) {
        long start = starts.get(key);
        if (start>=0) return start;
        if (key.length==0) {
            // The root's offset is read without a context.
            start = blockOffset.getBits(null);
        } else {
            int[] parent_key = Arrays.copyOf(key, key.length-1);
            int index = key[key.length-1];
            if (index==0) {
                start = getFirstStart(parent_key);
            } else {
                // Back to the nearest occurrence already placed, then forward from it.
                int placed = index-1;
                while (placed>0 && starts.get(IntMap.getChildKey(parent_key, placed))<0) placed--;
                // The walk back stops at 0 at the latest, and getFirstStart places that one. This
                // call makes sure the anchor is placed.
                getStart(IntMap.getChildKey(parent_key, placed));
                for (int i=placed; i<index; i++) {
                    // Each block starts at the end of the previous one.
                    start = getEnd(IntMap.getChildKey(parent_key, i));
                    // For origin 3 the offset is counted from the end of the previous occurrence.
                    if (blockOffset.specified && blockOffset.getOrigin()==3) {
                        start += blockOffset.getBits(getContext(key));
                    }
                    // Every start in between is stored, so later calls begin near their index.
                    starts.put(IntMap.getChildKey(parent_key, i+1), start);
                }
            }
        }
        starts.put(key, start);
        return start;
    }

    /**
     * The first block follows the previous sibling in the same file, else starts the content of
     * the parent, unless its offset is counted from the root or the parent. The other ones
     * follow the previous occurrence.
     */
    private long getFirstStart(int[] parent_key) {
        int[] key = IntMap.getChildKey(parent_key, 0);
        // The offset is read in the context of the first block's parent, so a query can use it.
        long offset = blockOffset.specified ? blockOffset.getBits(getContext(key)) : 0;
        // Origin 1 counts from the start of the file.
        if (blockOffset.specified && blockOffset.getOrigin()==1) return offset;
        // Origin 2 counts from the start of the parent block, before its header padding.
        if (blockOffset.specified && blockOffset.getOrigin()==2) {
            return parent.getStart(parent_key)+offset;
        }
        // A block in a file of its own starts at the offset in that file.
        if (fileNodePath!=null) return offset;
        // Otherwise the block follows the last block of the earlier siblings in this file, or,
        // with none, the parent's content start. parent is never null here, because a root key is
        // empty and never reaches this method.
        return getEndOf(previousSibling, parent_key, file, parent.getContentStart(parent_key))+
                offset;
    }

    /**
     * @return The end of the last block, in the given data, of the descriptor or the siblings
     *         before it; otherwise when there is none.
     */
    private static long getEndOf(Descriptor descriptor, int[] parent_key, RandomAccessData data,
            long otherwise) {
        for (Descriptor d=descriptor; d!=null; d=d.previousSibling) {
            // Siblings in other files take no space in this one.
            if (d.file!=data) continue;
            // An element with no occurrence passes on to an earlier sibling.
            int count = d.getCount(parent_key);
            if (count>0) return d.getEnd(IntMap.getChildKey(parent_key, count-1));
        }
        return otherwise;
    }

    long getContentStart(int[] key) {
        // The header padding is in bytes: 4 bytes put the content 32 bits after the start.
        return getStart(key)+8L*headerPadding.length;
    }

    /**
     * @return The end of the block, after its footer padding and delimiter.
     */
    long getEnd(int[] key) {
        long end = ends.get(key);
        if (end>=0) return end;
        // Start 0, a 2-byte header, 32 content bits, a 1-byte footer and a one-character delimiter
        // end at 16+32+8+8 = 64.
        end = getContentStart(key)+getContentBits(key)+8L*footerPadding.length+
                8L*delimiter.length();
        ends.put(key, end);
        return end;
    }

    /**
     * The content is the given length, or the extent of the children, or of the list items, or
     * the width of the binary type, or else what comes before the delimiter.
     */
    private long getContentBits(int[] key) {
        long content_start = getContentStart(key);
        // A given length wins over every other rule.
        if (contentLength.specified) return contentLength.getBits(getContext(key));
        if (!children.isEmpty()) {
            // The content ends with the last block of the last child element that has one. With no
            // block, the content is empty.
            return getEndOf(children.get(children.size()-1), key, file, content_start)-
                    content_start;
        }
        // Type 10 is a list.
        if (valueType==10) return readList(key, null)-content_start;
        if (valueType==XsdAtomicType.NO_VALUE) return 0;
        int width = getWidth(valueType);
        // Fixed-width binary values need no delimiter.
        if (encoding==1 && width>0) return width;
        // ASCII text or a variable-width value runs up to the delimiter. With no delimiter it runs
        // to the end of the file.
        long stop = scan(content_start, delimiter, "", getFileLength())-content_start;
        // The footer padding lies before the delimiter, so it is taken off, never below 0.
        return Math.max(0, stop-8L*footerPadding.length);
    }

    /**
     * @return The value of the block, null for an element without one.
     */
    Value getValue(int[] key) {
        if (valueType==XsdAtomicType.NO_VALUE) return null;
        if (valueType==10) {
            ArrayList<Value> values = new ArrayList<Value>();
            readList(key, values);
            // The array carries the item type along with its values.
            return new DefaultValueArray(itemType, values.toArray(new Value[values.size()]));
        }
        return decode(getContentStart(key), getContentBits(key), valueType);
    }

    /**
     * Walks the items of a list: itemCount items, each itemLength long, or as wide as its binary
     * type, or ended by the array delimiter (the element's delimiter for the last one); the array
     * delimiter separates the items.
     *
     * @param values Receives the items, unless null.
     * @return The end of the last item.
     */
    private long readList(int[] key, ArrayList<Value> values) {
        DrbNode context = getContext(key);
        long position = getContentStart(key);
        long limit = contentLength.specified ?
                position+contentLength.getBits(context) : getFileLength();
        // With type 2, Long.MAX_VALUE marks that no count is known, and the items run until the
        // limit or the delimiter.
        long count = itemCount.getType()==2 ? Long.MAX_VALUE : itemCount.getValue(context);
        // -1 for ASCII or a variable width; each item is then scanned.
        long item_bits = itemLength.specified ? itemLength.getBits(context) :
            (encoding==1 ? getWidth(itemType) : -1);
        for (long i=0; i<count; i++) {
            long next = position;
            if (i>0 && arrayDelimiter.length()>0) {
                // A missing array delimiter ends the list early.
                if (!isAt(position, arrayDelimiter)) break;
                next += 8L*arrayDelimiter.length();
            }
            // Only an open count looks for the end; a given count reads exactly that many items.
            if (count==Long.MAX_VALUE && (next>=limit ||
                    (delimiter.length()>0 && isAt(next, delimiter)))) break;
            // An item ends at the next array delimiter or element delimiter, whichever comes
            // first.
            long bits = item_bits>=0 ? item_bits :
                scan(next, arrayDelimiter, delimiter, limit)-next;
            if (values!=null) values.add(decode(next, bits, itemType));
            position = next+bits;
        }
        return position;
    }

    /**
     * @return The value of the given type read at the position.
     */
    private Value decode(long position, long bits, int type) {
        if (encoding==2) {
            String text = new String(readBytes(position, bits), StandardCharsets.ISO_8859_1);
            // Type 7 keeps its blanks, and the other types are trimmed before conversion.
            if (type!=7) text = text.trim();
            return new fr.garrador.drb.value.String(text).convertTo(type);
        }
        switch (type) {
        case 1:
            // Read unsigned, so any non-zero bit gives true.
            return new fr.garrador.drb.value.Boolean(
                    readInteger(position, bits, false).signum()!=0);
        case 2: case 3: case 4: case 5: case 27:
            // Types 2 to 5 and 27 are read signed.
            return new fr.garrador.drb.value.Integer(
                    readInteger(position, bits, true)).convertTo(type);
        case 11: case 12: case 13: case 14:
            // Types 11 to 14 are read unsigned.
            return new fr.garrador.drb.value.Integer(
                    readInteger(position, bits, false)).convertTo(type);
        case 6:
            // The raw bits are reinterpreted as IEEE 754, not converted from an integer.
            return new fr.garrador.drb.value.Float(
                    Float.intBitsToFloat(readInteger(position, bits, true).intValue()));
        case 9:
            return new fr.garrador.drb.value.Double(
                    Double.longBitsToDouble(readInteger(position, bits, true).longValue()));
        default:
            String text = new String(readBytes(position, bits), StandardCharsets.ISO_8859_1);
            return new fr.garrador.drb.value.String(text).convertTo(type);
        }
    }

    /**
     * @return The width in bits of the binary types of fixed width, else -1.
     */
    static int getWidth(int type) {
        switch (type) {
        case 1: case 2: case 11: return 8;
        case 3: case 12: return 16;
        case 4: case 13: case 6: return 32;
        case 5: case 14: case 9: return 64;
        default: return -1;
        }
    }

    // --- data access -----------------------------------------------------------------------

    private long getFileLength() {
        try {
            // length() is in bytes, while positions are in bits.
            return 8*file.length();
        } catch (IOException e) {
            throw new StaticException(getPath()+": "+e.getMessage());
        }
    }

    private BigInteger readInteger(long position, long bits, boolean signed) {
        try {
            file.seek(new Length(0, position));
            return file.readInteger(new Length(0, bits), signed);
        } catch (IOException e) {
            throw new StaticException(getPath()+": "+e.getMessage());
        }
    }

    private byte[] readBytes(long position, long bits) {
        try {
            // Rounded up to whole bytes: 12 bits need 2 bytes.
            byte[] buffer = new byte[(int)((bits+7)/8)];
            file.seek(new Length(0, position));
            file.readFully(buffer, 0, new Length(0, bits));
            return buffer;
        } catch (IOException e) {
            throw new StaticException(getPath()+": "+e.getMessage());
        }
    }

    /**
     * @return True when the text is at the position.
     */
    private boolean isAt(long position, String text) {
        // A text that would run past the end of the file is not there.
        if (position+8L*text.length()>getFileLength()) return false;
        return text.equals(new String(readBytes(position, 8L*text.length()),
                StandardCharsets.ISO_8859_1));
    }

    /**
     * @return The position of the first of the texts found from the position on (an empty text
     *         is not searched), else the limit or the end of the file.
     */
    private long scan(long position, String text1, String text2, long limit) {
        long end = Math.min(limit, getFileLength())/8;
        long at = position/8;
        StringBuilder read = new StringBuilder();
        while (at<end) {
            int size = (int)Math.min(1024, end-at);
            // Reads 1024 bytes at a time and searches all the text read so far, so a text split
            // across two chunks is still found.
            read.append(new String(readBytes(8*at, 8L*size), StandardCharsets.ISO_8859_1));
            at += size;
            int found = text1.length()>0 ? read.indexOf(text1) : -1;
            int found2 = text2.length()>0 ? read.indexOf(text2) : -1;
            // The earlier of the two texts wins; indexOf gives -1 for a text not found.
            if (found<0 || (found2>=0 && found2<found)) found = found2;
            if (found>=0) return position+8L*found;
        }
        // When neither is found, the result is the limit, capped at the end of the file.
        return 8*end;
    }

    // --- writing ---------------------------------------------------------------------------

    /**
     * Writes the node's value as a new block of this element, after the blocks already written,
     * then the footer padding and delimiter of the enclosing blocks after it, so that the data is
     * complete after each block.
     *
     * @param node The node giving the value.
     * @param key The key of the new block.
     * @param recursive True to write the node's children too.
     * @param depth The depth of the node among the written ones, for the log.
     */
    void create(DrbNode node, int[] key, boolean recursive, int depth) throws IOException {

        logger.debug("create "+depth+": "+getPath()+Arrays.toString(key));
        // key must not be empty: the root block is never created here.
        int[] parent_key = Arrays.copyOf(key, key.length-1);
        // getStart places the new block after the blocks already written, from their stored ends
        // and counts.
        long start = getStart(key);
        long position = start+8L*headerPadding.length;
        writePadding(start, headerPadding);

        Value value = node.getValue();
        // A value is written only for an element that has one.
        if (valueType!=XsdAtomicType.NO_VALUE && value!=null) {
            if (valueType==10) {
                // A list value must be a ValueArray, otherwise a ClassCastException is thrown.
                ValueArray array = (ValueArray)value;
                DrbNode context = getContext(key);
                for (int i=0; i<array.length(); i++) {
                    // The array delimiter goes between items, never before the first.
                    if (i>0) {
                        position = write(position,
                                arrayDelimiter.getBytes(StandardCharsets.ISO_8859_1));
                    }
                    position = writeValue(position, array.getElement(i), itemType, itemLength,
                            context);
                }
            } else {
                position = writeValue(position, value, valueType, contentLength, getContext(key));
            }
        } else if (contentLength.specified) {
            // A content of given length without a value is skipped, not written.
            position += contentLength.getBits(getContext(key));
        }
        position = writeTrailer(position);

        // Stored so that the reader and the next block find this block where it was written.
        starts.put(key, start);
        ends.put(key, position);
        // The max keeps a rewritten earlier occurrence from lowering the count.
        counts.put(parent_key, Math.max(getCount(parent_key), key[key.length-1]+1));

        // The enclosing blocks now end after this one.
        Descriptor ancestor = parent;
        int[] ancestor_key = parent_key;
        // Only ancestors in the same file without a fixed length move their end with each new
        // block.
        while (ancestor!=null && ancestor.file==file && !ancestor.contentLength.specified) {
            // At the root, its header padding at position 0 is written as well.
            if (ancestor.parent==null) ancestor.writePadding(0, ancestor.headerPadding);
            // Each ancestor trailer is written after the new block, and the next block written
            // here overwrites it.
            position = ancestor.writeTrailer(position);
            ancestor.ends.put(ancestor_key, position);
            ancestor = ancestor.parent;
            // The max keeps the key from going negative above the root, where the loop ends.
            ancestor_key = Arrays.copyOf(ancestor_key, Math.max(0, ancestor_key.length-1));
        }

        DrbNodeList list = node.getChildren();
        for (int i=0; recursive && list!=null && i<list.getLength(); i++) {
            DrbNode child = list.item(i);
            for (Descriptor descriptor : children) {
                // A child whose name matches no element is not written; the first matching element
                // takes it.
                if (descriptor.isSame(child.getName())) {
                    // Appended as the next occurrence: the current count is its 0-based index.
                    descriptor.create(child, IntMap.getChildKey(key, descriptor.getCount(key)),
                            true, depth+1);
                    break;
                }
            }
        }
    }

    /**
     * Writes a value as the reader reads it: ASCII text, or binary by type (integers of a given
     * length through writeInteger), padded or cut to the given length.
     *
     * @return The position after the value.
     */
    private long writeValue(long position, Value value, int type, LengthAttribute length,
            DrbNode context) throws IOException {
        // -1 when no length is given, and the value then takes its own size.
        long bits = length.specified ? length.getBits(context) : -1;
        byte[] buffer;
        if (encoding==2) {
            buffer = format.formatString(value).getBytes(StandardCharsets.ISO_8859_1);
        } else {
            value = value.convertTo(type);
            // Integers of given length go through writeInteger, so widths that are not whole
            // types, such as 12 bits, can be written.
            if (bits>=0 && (type>=2 && type<=5 || type>=11 && type<=14 || type==27)) {
                file.seek(new Length(0, position));
                // Signed for types 2 to 5 and 27, as the reader reads them.
                file.writeInteger((Numeric)value, new Length(0, bits), type<11 || type==27);
                return position+bits;
            }
            buffer = format.formatBytes(value);
        }
        if (bits>=0) {
            // Cut or zero-filled to the given length in whole bytes, so 20 bits give 2 bytes.
            // ASCII is filled with spaces instead.
            byte[] sized = new byte[(int)(bits/8)];
            if (encoding==2) Arrays.fill(sized, (byte)' ');
            System.arraycopy(buffer, 0, sized, 0, Math.min(buffer.length, sized.length));
            buffer = sized;
        }
        return write(position, buffer);
    }

    /**
     * Writes the footer padding and the delimiter.
     *
     * @return The position after them.
     */
    private long writeTrailer(long position) throws IOException {
        writePadding(position, footerPadding);
        position += 8L*footerPadding.length;
        return write(position, delimiter.getBytes(StandardCharsets.ISO_8859_1));
    }

    private void writePadding(long position, Padding padding) throws IOException {
        byte[] buffer = new byte[padding.length];
        // The content repeats: "ab" over 5 bytes gives "ababa". Empty content leaves zeros.
        for (int i=0; i<buffer.length && padding.content.length()>0; i++) {
            // Each char is cut to its low byte.
            buffer[i] = (byte)padding.content.charAt(i%padding.content.length());
        }
        write(position, buffer);
    }

    private long write(long position, byte[] buffer) throws IOException {
        // With nothing to write there is no seek, and the position is unchanged.
        if (buffer.length==0) return position;
        file.seek(new Length(0, position));
        file.write(buffer, 0, buffer.length);
        return position+8L*buffer.length;
    }
}
