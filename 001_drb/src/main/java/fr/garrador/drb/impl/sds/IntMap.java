package fr.garrador.drb.impl.sds;

import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Maps block keys to the positions or counts already computed. A key is the array of the
 * occurrence indexes, from 0, of a block and its ancestors below the root: the root's key is
 * empty, the key of its second child of a kind is {1}.
 */
class IntMap {

    /**
     * The wrapped arrays compare by content. A key must not change once stored.
     */
    private HashMap<IntBuffer, Long> map = new HashMap<IntBuffer, Long>();

    /**
     * @return The value stored for the key, -1 when there is none.
     */
    long get(int[] key) {
        Long value = map.get(IntBuffer.wrap(key));
        return value==null ? -1 : value.longValue();
    }

    void put(int[] key, long value) {
        map.put(IntBuffer.wrap(key), value);
    }

    /**
     * @return A new key: the key followed by index.
     */
    static int[] getChildKey(int[] key, int index) {
        int[] child_key = Arrays.copyOf(key, key.length+1);
        child_key[key.length] = index;
        return child_key;
    }
}
