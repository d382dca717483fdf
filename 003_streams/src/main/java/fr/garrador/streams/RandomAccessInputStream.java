package fr.garrador.streams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main class used to read a file from a given origin input stream. You have to
 * provide an origin Function which return the InputStream instance used by the
 * RandomAccessInputStream to retrieve the bytes to read.
 *
 * This class uses a java.io.File as service. This service is stored in a
 * temporary directory pointed out by the system value <code>fr.garrador.streams.tmpdir</code> and
 * registered into an EHCACHE instance to manage its size. If the java system property <code>java.io.tmpdir</code> is
 * set and the system property <code>fr.garrador.streams.tmpdir</code> is not set, the buffer is stored in the
 * <code>java.io.tmpdir</code> directory.
 *
 * One File instance is used by object instance. You can choose to close stream
 * and keep the buffer for a later query without recreating it.
 *
 * You can manage <code>Lock</code> on the object instance if you plan to use
 * parallelism for read the stream. The lock act as a mutex in order to prevent
 * access during an update of the buffer.
 *
 * Some properties can be customized in order to control this class especially :
 * <code>fr.garrador.streams.disk_cache.size</code> for the maximum size of the cache. By default : 10Go
 * <code>fr.garrador.streams.cache.inactive</code> in order to inactive cache. By default : false
 * <code>fr.garrador.streams.tmpdir</code> The path of the cache. By default : java.io.tmpdir
 */
public class RandomAccessInputStream extends ObservableInputStream {

	/**
	 * Origin InputStream instance used as origin to bufferize it.
	 */
	protected InputStream origin;

	/**
	 * Current position (offset in number of bytes) in the original input stream
	 * to be able to skip data to the target position.
	 */
	protected long originCursor;

	/**
	 * Current position (offset in number of bytes) in buffer
	 */
	private long bufferCursor;

	/**
	 * File used to stores (and later to access) all bytes read by this object.
	 * Its suffix ends with {@link #BUFFER_SUFFIX}.
	 */
	protected File fileCache;

	/**
	 * Key used to identify this object and its buffer information into the EHCACHE.
	 */
	private String keyLock;

	/**
	 * True while this instance holds the shared lock of its buffer.
	 */
	private boolean lockHeld;

	/**
	 * The maximum number of bytes to read from origin at the same time. By
	 * default, store 2Mb in order to compute others threads.
	 */
	protected static final int CHUNK = 2_097_152;

	/**
	 * Suffix name of the local file.
	 */
	public static final String BUFFER_SUFFIX = ".dat";

	/**
	 * Directory used by this Class to store all usefull files
	 */
	public static final String TMP_DIR = System.getProperty("fr.garrador.streams.tmpdir",
			System.getProperty("java.io.tmpdir"));

	/**
	 * Maximum waiting budget for the lock, consumed by LOOP_INTERVAL at each
	 * waiting loop.
	 */
	private static final int MAX_WAIT = Integer.getInteger("fr.garrador.streams.lock.waiting", 15 * 60).intValue();

	/**
	 * This is the budget units charged per 42 ms sleep. With the default MAX_WAIT of 900, the wait
	 * is 300 loops, about 12.6 seconds.
	 */
	private static final int LOOP_INTERVAL = 3;

	/**
	 * Logger
	 */
	private static Logger LOGGER = LogManager.getLogger(RandomAccessInputStream.class);

	// Regulation expression to simplify filename
	private static final String REG_EXP_BEG_URL_QUERY = "^(http|https)://[^/]+/v[^/]+/[^/]+/[^/]+/";
	/**
	 * This strips the temporary-URL signature and expiry, so the same object maps to the same key
	 * across signed links.
	 */
	private static final String REG_EXP_END_URL_QUERY = "\\?temp_url_sig=[^&]+&temp_url_expires=\\d+";

	// By default, the cache is activated
	private boolean cache_active;

	// Function which gives an origin InputStream instance
	private Function<Void, InputStream> constructor;

	// Must check if the file is .XML or .SAFE file because a specific code will be applied
	private boolean isXmlFile;

	/**
	 * Create a random access stream with buffer storage directory in
	 * {@link #TMP_DIR}.
	 *
	 * @param constructor
	 *            a function or supplier who provides a new instance of the
	 *            origin InputSTream.
	 * @param fileName
	 *            the name of the file which will be buffered.
	 * @throws IOException
	 *             if the cache file cannot be created
	 */
	public RandomAccessInputStream(Function<Void, InputStream> constructor, String fileName) throws IOException {
		// Some edition must be made on the filename
		fileName = cleanFileName(fileName);

		// Check for XML or SAFE files because the origin is skipped differently for them
		String name = fileName.toLowerCase();
		// For these types, catching up on the origin skips one extra byte (see readFromOrigin).
		if (name.endsWith(".xml") || name.endsWith(".safe") || name.endsWith(".xsl") || name.endsWith(".xsd")) {
			isXmlFile = true;
		}

		LOGGER.debug("RAIS : " + fileName);

		// Check if the cache is active
		this.cache_active = !Boolean.getBoolean("fr.garrador.streams.cache.inactive");

		// Generate keyLock from the fileName
		keyLock = DigestUtils.md5Hex(fileName);

		// When the cache is inactive, fileCache stays null and the stream is not registered. Every
		// read then goes straight to the origin, and seekAndRead fails.
		if (cache_active) {
			// Create a temporary file
			String file_cache = createCacheFile(keyLock);

			LOGGER.debug("Creating " + file_cache + " from path " + fileName);

		}

		// Register the constructor
		this.constructor = constructor;
	}

	/**
	 * Update fileName to remove some unusefull characters as '&temp_url_sig',
	 * 'temp_url_expires'.
	 */
	private String cleanFileName(String fileName) {
		Objects.requireNonNull(fileName);

		fileName = fileName.replaceAll(REG_EXP_BEG_URL_QUERY, "");
		fileName = fileName.replaceAll(REG_EXP_END_URL_QUERY, "");
		fileName = fileName.replace("/.value", "");

		return fileName;
	}

	/**
	 * Create the cache file based on the keyLock.
	 */
	private String createCacheFile(String fileName) throws IOException {

		// Serialize the creation and registration of cache files
		synchronized (BUFFER_SUFFIX) {
			// Check the path
			String completeFileName = CacheUtils.getCompleteFileName(fileName);
			this.fileCache = new File(completeFileName);
			// This strips the file name to leave its parent directories, which are created before
			// the file.
			String directories = completeFileName.replace(this.fileCache.toPath().getFileName().toString(), "");
			Files.createDirectories(Paths.get(directories));

			// Add a new cached file
			if (fileCache.createNewFile()) {
				CacheUtils.putInCache(fileName);
			}

			// Registered the stream
			CacheUtils.registerOpenedStream(this);

			return fileCache.getPath();
		}
	}

	/**
	 * {@inheritDoc} This method is not concurrent protected.
	 */
	@Override
	public int read() throws IOException {
		if (!cache_active) {
			InputStream in = getOrigin();
			int read = in.read();
			if (read != -1) {
				originCursor++;
			}
			return read;
		}
		// The buffer file is reopened on every call, so other instances' appends are seen through
		// length().
		try (RandomAccessFile buffer = new RandomAccessFile(fileCache, "rw");) {
			buffer.seek(bufferCursor);
			// If direct read to buffer succeed
			int read = readFromBuffer(buffer);
			if (read != -1) {
				return read;
			}
			// Otherwise read from origin input and read again from buffer
			readFromOrigin(buffer, originCursor + 1); // + 1 because we
													  // want to get one more
			buffer.seek(bufferCursor);

			return readFromBuffer(buffer);
		}
	}

	/**
	 * Read a byte from the buffer
	 *
	 * @param buffer
	 * @return the read byte.
	 * @throws IOException
	 */
	private int readFromBuffer(RandomAccessFile buffer) throws IOException {

		// Try to acquire the lock on UUID.
		waitForLock();

		int read = buffer.read();
		if (read != -1) {
			bufferCursor++;
			updateLastAccess();
		}
		return read;
	}

	/**
	 * Read {@code len} bytes into {@code b} from the buffer.
	 *
	 * @param buffer
	 *            the buffer
	 * @param b
	 *            output array
	 * @param off
	 *            the start offset in array b
	 * @param len
	 *            the maximum number of bytes read.
	 * @return read bytes
	 * @throws IOException
	 */
	private int readFromBuffer(RandomAccessFile buffer, byte[] b, int off, int len) throws IOException {

		// Try to acquire the lock on UUID.
		waitForLock();

		int read = buffer.read(b, off, len);
		if (read != -1) {
			// The last-access time is updated even at end of buffer, unlike the single-byte read.
			bufferCursor = bufferCursor + read;
		}
		updateLastAccess();
		return read;
	}

	/**
	 * Positional read that leaves bufferCursor unchanged. It does not wait for the lock.
	 */
	protected int readFromBuffer(RandomAccessFile buffer, long n, byte[] b, int off, int len) throws IOException {
		buffer.seek(n);

		int read = buffer.read(b, off, len);
		updateLastAccess();
		return read;
	}

	/**
	 * {@inheritDoc}. Warning : This method is concurrent protected.
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (b == null) {
			throw new NullPointerException();
		}
		if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return 0;
		}

		if (!cache_active) {
			InputStream in = getOrigin();
			int read = in.read(b, off, len);
			if (read != -1) {
				originCursor = originCursor + read;
			}
			// Format is "origin bytes|buffer bytes". When the cache is bypassed, the origin count
			// can be -1.
			informObservers(String.format("%d|0", read)); // Inform observers
			return read;
		}

		try (RandomAccessFile buffer = new RandomAccessFile(fileCache, "rw");) {
			buffer.seek(bufferCursor);

			// Read further from production needed
			long cachedSize = 0L;
			long bufferLength = buffer.length();
			// Only the shortfall is fetched. For example, a length of 100, cursor 90 and len 20
			// fetch 10 bytes.
			if (bufferLength - bufferCursor < len) {
				cachedSize = readFromOrigin(buffer, len - (bufferLength - bufferCursor));
				buffer.seek(bufferCursor);
			}

			// Only read from buffer after that !
			int read = readFromBuffer(buffer, b, off, len);

			informObservers(String.format("%d|%d", cachedSize, read)); // Inform
			// observers
			// of
			// good
			// progress
			return read;
		}

	}

	/**
	 * Read {@code len} bytes from an {@code RandomAccessFile} after moving to
	 * {@code n} position.
	 *
	 * @param n
	 *            the position in bytes where to move to before reading.
	 * @param b
	 *            the target output to fill in
	 * @param off
	 *            the start offset in the target array
	 * @param len
	 *            the requested amount of bytes to write
	 * @return the number of bytes actually read, or -1 if the end of the
	 *         buffer is reached.
	 * @throws IOException
	 *             in case of I/O errors
	 */
	public int seekAndRead(long n, byte[] b, int off, int len) throws IOException {

		try (RandomAccessFile buffer = new RandomAccessFile(fileCache, "rw");) {

			// Read further from production needed
			long cachedSize = 0;
			if (n + len > buffer.length()) {
				// Synchronize to prevent to request an amount of bytes more
				// than 2 times on the origin if 2 threads call this method
				// almost at the same tim
				synchronized (this) {
					// The request is measured from originCursor, not from the buffer length, and
					// it can be zero or negative once other callers have filled the buffer.
					cachedSize = readFromOrigin(buffer, n + len - originCursor);
				}
			}

			// Only read from buffer after that !
			int read = readFromBuffer(buffer, n, b, off, len);

			informObservers(String.format("%d|%d", cachedSize, read)); // Inform
			// observers
			// of
			// good
			// progress
			return read;
		}

	}

	/**
	 * Skip {@code n} bytes on origin input InputStream.
	 *
	 * @param n
	 *            amount of bytes to skip.
	 * @return the total of skipped bytes.
	 * @throws IOException
	 */
	private long skipBytes(long n) throws IOException {
		byte[] skipBuf = new byte[8192];

		long num = n;

		// This stops at end of origin. The value returned is then only the bytes actually skipped.
		while (num > 0) {
			int ct = getOrigin().read(skipBuf, 0, num > skipBuf.length ? skipBuf.length : (int) num);
			if (ct == -1) {
				n -= num;
				break;
			} else {
				num -= ct;
				originCursor += ct;
			}
		}

		return n;
	}

	/**
	 * Move the bufferCursor to the position given in the argument. <br/>
	 * If n exceeding the end of buffer, it << fills >> the gap with some
	 * original input bytes.
	 *
	 * @param n
	 *            the target position in bytes.
	 */
	public void seek(long n) throws IOException {

		if (!cache_active) {
			if (originCursor == n) {
				return;
			}
			// A backward seek cannot rewind the origin, so a fresh stream is opened from the
			// constructor and the stream is read again from zero.
			if (originCursor > n) {
				if (this.origin != null) {
					this.origin.close();
				}
				this.origin = constructor.apply(null);
				this.originCursor = 0;
			}
			// Read from the origin to keep the origin cursor coherent
			skipBytes(n - originCursor);
			return;
		}
		try (RandomAccessFile buffer = new RandomAccessFile(fileCache, "rw");) {

			long bufferLength = buffer.length();
			// Fill the buffer from the origin up to position n
			if (n > bufferLength) {
				// The gap is filled up to n. readFromOrigin first catches the origin up to the
				// buffer length.
				readFromOrigin(buffer, n - originCursor);
			}
			buffer.seek(n);
			bufferCursor = n;
		}
	}

	@Override
	public long skip(long n) throws IOException {
		// Without the cache, the position is the origin cursor
		long start = cache_active ? bufferCursor : originCursor;
		seek(start + n);
		// Only the bytes before the end of the data are counted as skipped.
		if (cache_active) {
			return Math.min(bufferCursor, Math.max(start, fileCache.length())) - start;
		}
		return originCursor - start;
	}

	/**
	 * Read {@code bytesToRead} bytes from original InputStream.
	 *
	 * @param buffer
	 *            the cache file used for bufferization
	 * @param bytesToRead
	 *            the number of bytes wanted to be added to the buffer
	 * @return the number of actually read bytes.
	 * @throws IOException
	 */
	protected long readFromOrigin(RandomAccessFile buffer, long bytesToRead) throws IOException {

		/*
		 * Wait for the lock on UUID, then mark the bufferRead as locked to forbid any
		 * other concurrent thread to read from the buffer. If another instance took
		 * the lock in between, wait again.
		 */
		do {
			waitForLock();
		} while (!lockBuffer());

		try {
			// The buffer length is read after locking, so a length grown by another instance is
			// taken into account.
			long totalRead = 0, bufferLength = buffer.length();
			int read;

			// It is possible that between computing 'bufferLength' and send
			// 'getStream()' request on origin, the buffer grows.
			// 'originCursor' is up to date by mean of mutual exclusion.

			// if originCursor == bufferLength, we don't need to skip bytes on
			// origin input as it has already been read
			if (originCursor < bufferLength) {
				if (isXmlFile) {
					// XML-like origins are skipped one byte further, and originCursor is then set
					// to the buffer length regardless.
					skipBytes(bufferLength - originCursor + 1);
				} else {
					skipBytes(bufferLength - originCursor);
				}
				originCursor = bufferLength;
			}

			long cachedSize = 0;
			// Whole chunks are read, so the buffer can grow past bytesToRead by up to CHUNK minus
			// one byte. A request of zero or less reads nothing.
			while (totalRead < bytesToRead && (read = readOneChunk(buffer, CHUNK)) != -1) {
				totalRead += read;
				cachedSize += read;
				// Ask to flush (but don't release the lock write)
				if (cachedSize >= 100_000_000) {
					updateFileInCache(buffer.length());
					cachedSize = 0;
				}
			}

			// Unlock the buffer (=> update size in the same time)
			unlockBuffer(buffer.length());

			return totalRead;
		} catch (Exception e) {
			// On failure the lock is released without a size update, so the size recorded in the
			// cache can lag the file.
			unlockBuffer();
			throw e;
		}
	}

	private int readOneChunk(RandomAccessFile buffer, int n) throws IOException {
		int read;
		byte[] b = new byte[n];
		int offset = 0; // offset to pass for the next read request because
						// some reads can return 0
		while (offset < n && (read = getOrigin().read(b, offset, n - offset)) != -1) {
			offset += read;
		}
		if (offset == 0) {
			// No byte read and EOF reached
			return -1;
		}
		// Writes always append at the current end, whatever the caller's seek position was.
		buffer.seek(buffer.length());
		if (offset > n) {
			buffer.write(b, 0, n);
		} else {
			buffer.write(b, 0, offset);
		}
		originCursor += offset;
		return offset;
	}

	/**
	 * Retrieve the corresponding CachedFile object and update its last access
	 * value.
	 */
	private void updateLastAccess() {
		CachedFile f = CacheUtils.getFromCache(keyLock);
		if (f != null) {
			f.setLastAccess(System.currentTimeMillis());
			CacheUtils.updateInCache(keyLock, f);
		}
	}

	/**
	 * Retrieve the corresponding CachedFile object and update its last access
	 * value.
	 */
	public void updateLastAccess(Long lastAccess) {
		CachedFile f = CacheUtils.getFromCache(keyLock);
		if (f != null) {
			f.setLastAccess(lastAccess);
			CacheUtils.updateInCache(keyLock, f);
		}
	}

	/**
	 * Mark the bufferCache as locked to prevent reading while difference
	 * between bufferLength and originCursor is greater than 0.
	 *
	 * @return false if another instance already holds the lock
	 */
	protected boolean lockBuffer() {
		CachedFile f = CacheUtils.getFromCache(keyLock);
		if (f != null) {
			synchronized (f) {
				if (f.isLock()) {
					return false;
				}
				f.lock();
			}
			lockHeld = true;
			f.setLastAccess(System.currentTimeMillis());
			CacheUtils.updateInCache(keyLock, f);
		}
		return true;
	}

	/**
	 * Mark the bufferCache as unlocked.
	 */
	protected void unlockBuffer() {
		lockHeld = false;
		CachedFile f = CacheUtils.getFromCache(keyLock);
		if (f != null) {
			f.unlock();
			f.setLastAccess(System.currentTimeMillis());
			CacheUtils.updateInCache(keyLock, f);
		}
	}

	/**
	 * Update the bufferCache size and mark it as unlocked.
	 */
	protected void unlockBuffer(long bufferLength) {
		lockHeld = false;
		CachedFile f = CacheUtils.getFromCache(keyLock);
		if (f != null) {
			f.unlock();
			f.setSize(bufferLength);
			f.setLastAccess(System.currentTimeMillis());
			CacheUtils.updateInCache(keyLock, f);
		}
	}

	/**
	 * Update the bufferCache size without releasing the lock.
	 *
	 * @param bufferLength the new size of the buffer
	 */
	protected void updateFileInCache(long bufferLength) {
		CachedFile f = CacheUtils.getFromCache(keyLock);
		if (f != null) {
			f.setSize(bufferLength);
			f.setLastAccess(System.currentTimeMillis());
			CacheUtils.updateInCache(keyLock, f);
		}
	}

	/**
	 * The lock flag lives in the shared cache entry, so it is seen by every instance using the
	 * same key.
	 */
	private boolean isBufferLocked() {
		CachedFile f = CacheUtils.getFromCache(keyLock);
		if (f != null) {
			return f.isLock();
		}
		return false;
	}

	/**
	 * Wait the buffer is free for being read.<br/>
	 * We don't need to "lock" because basically, as production greater than the
	 * bytes asked, the lock will be release anyway.<br/>
	 * If the lock is still held once the MAX_WAIT budget is consumed, the lock
	 * is released.
	 */
	protected void waitForLock() throws IOException {
		boolean locked = isBufferLocked();
		if (locked) {
			int current = 0;
			while (locked) {
				try {
					LOGGER.debug(Thread.currentThread() + " waiting for " + keyLock);
					// Each 42 ms sleep charges LOOP_INTERVAL units against MAX_WAIT, not elapsed
					// seconds.
					Thread.sleep(42L); // wait a little bit before checking again
					current = current + LOOP_INTERVAL;
				} catch (InterruptedException e) {
					LOGGER.warn(String.format("Lock '%s' interrupted by user call.", keyLock));
					Thread.currentThread().interrupt();
					throw new InterruptedIOException("Interrupted while waiting for lock " + keyLock);
				}
				if (current >= MAX_WAIT) {
					LOGGER.warn("Potential deadlock detected. Releasing lock '" + keyLock + "'.");
					// After the budget is used up, another instance's lock is forcibly cleared,
					// and the read proceeds.
					unlockBuffer();
					break;
				}
				locked = isBufferLocked();
			}
			// refresh the buffer information
			fileCache = new File(fileCache.getAbsolutePath());
			LOGGER.debug("refresh buffer");
		}
	}

	/**
	 * Get the origin input, opening it if needed.
	 *
	 * @throws IOException
	 */
	private InputStream getOrigin() throws IOException {
		if (origin != null) {
			return origin;
		}
		// A newly opened origin starts at position 0, so the cursor is reset with it.
		origin = constructor.apply(null);
		if (origin == null) {
			throw new IOException("Unable to get stream");
		}
		originCursor = 0;
		return origin;
	}

	/**
	 * Getter on keyLock.
	 */
	public String getKeyLock() {
		return keyLock;
	}

	/**
	 * Release the lock, close the origin stream and deregister this stream.
	 */
	@Override
	public void close() throws IOException {
		// This clears any lock this instance may still hold, so waiters are not left waiting until
		// timeout.
		if (lockHeld) {
			unlockBuffer();
		}
		if (origin != null) {
			origin.close();
		}
		CacheUtils.deregisterOpenedStream(keyLock);
	}

	/**
	 * To save resources, the origin InputStream can be closed. Then, an
	 * internal method {@link #getOrigin()} will retrieve the InputStream on
	 * next usefull call.
	 */
	public void releaseOrigin() throws IOException {
		// The buffer file and cache entry are kept. The next origin access reopens from position 0
		// and skips forward. Only a lock this instance holds is released.
		if (lockHeld) {
			unlockBuffer();
		}
		if (origin != null) {
			origin.close();
			origin = null;
			// The next origin starts at 0, so readFromOrigin skips it up to the buffer length
			originCursor = 0;
		}
	}

}
