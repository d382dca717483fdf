package fr.garrador.streams;

import java.io.Serializable;

/**
 * Cache value describing one buffer file: its size, lock flag and last access time.
 */
public class CachedFile implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String name;
	private long size;
	// Size change not yet added to the cache total (see CacheUtils.updateInCache)
	private long updatedSize;
	private long lastAccess;
	private boolean lock;

	public CachedFile(String name) {
		// A new entry starts empty and stamped as accessed now.
		this(name, 0L, System.currentTimeMillis());
	}

	public CachedFile(String name, long size, long lastAccess) {
		this.name = name;
		this.size = size;
		this.lastAccess = lastAccess;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		// This accumulates the change since updatedSize was last set. For example, 100→150→120
		// adds 50, then −30, for a pending 20.
		updatedSize += size - this.size;
		this.size = size;
	}

	public long getUpdatedSize() {
		return updatedSize;
	}

	public void setUpdatedSize(long updatedSize) {
		this.updatedSize = updatedSize;
	}

	public void setLastAccess(long lastAccess) {
		this.lastAccess = lastAccess;
	}

	public void lock() {
		lock = true;
	}

	public void unlock() {
		lock = false;
	}

	public boolean isLock() {
		return lock;
	}
}
