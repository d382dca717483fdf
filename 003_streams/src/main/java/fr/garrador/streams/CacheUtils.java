package fr.garrador.streams;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;
import net.sf.ehcache.config.DiskStoreConfiguration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static holder for the shared disk-buffer cache. The cache is null when the configuration could
 * not be read, and every cache helper except getTotalSize and updateTotalSize checks for that
 * first.
 */
public class CacheUtils {
	private static Logger LOGGER = LogManager.getLogger(CacheUtils.class);

	private static Cache cache;

	// Maximum size of cache in bytes
	public static long MAX_SIZE = Long.getLong("fr.garrador.streams.disk_cache.size", 10_000_000_000L).longValue();

	// Identifier of the total cache size stored in cache
	public static final String CACHED_SIZE = "CACHE_SIZE";

	// Map instance of every currently opened stream
	private static final Map<String, RandomAccessInputStream> openedStreams = new HashMap<>();

	static {
		try {
			// The system class loader is tried first and the context class loader second. If
			// neither finds the resource, the cache is left null.
			URL configLocation = ClassLoader.getSystemResource("temporary_files_ehcache.xml");
			if (configLocation == null) {
				configLocation = Thread.currentThread().getContextClassLoader()
						.getResource("temporary_files_ehcache.xml");
			}
			InputStream is = configLocation == null ? null : configLocation.openStream();
			if (is != null) {
				try {
					// Try first with library EHCACHE 2.10.x
					cache = CacheManager.newInstance(is).getCache("TemporaryFilesCache");
				} catch (NoSuchMethodError e) {
					// The first attempt may have consumed part of the stream, so the 2.5.x parse
					// reads from whatever is left of it.
					LOGGER.debug("EHCache 2.10.x not supported, trying with 2.5.x calls.");
					try {
						// Then try with library EHCACHE 2.5.x
						Configuration conf = ConfigurationFactory.parseConfiguration(is);
						// On this path the disk store is pointed at TMP_DIR explicitly, so the
						// cache's disk files live beside the buffer files.
						DiskStoreConfiguration dsc = new DiskStoreConfiguration();
						dsc.setPath(RandomAccessInputStream.TMP_DIR);
						conf.addDiskStore(dsc);
						cache = new CacheManager(conf).getCache("TemporaryFilesCache");
					} catch (Throwable ex) {
						// If we reach this case, we can't get any library of CACHE
						LOGGER.error("Cannot initialize cache.", e);
						// The exception logged here is the earlier NoSuchMethodError, while the
						// one rethrown is the 2.5.x failure.
						throw ex;
					}
				} catch (Throwable e) {
					LOGGER.error("Cannot initialize Cache.", e);
					throw e;
				} finally {
					// Try to close the stream, also when the cache cannot be made
					try {
						is.close();
					} catch (IOException e) {
					}
				}

				// Check the parameters maxBytesLocalDisk.
				long maxBytesLocalDisk = cache.getCacheConfiguration().getMaxBytesLocalDisk();
				// A positive maxBytesLocalDisk from the XML overrides the system property. Zero or
				// a negative value keeps the property value, or the 10_000_000_000 default.
				MAX_SIZE = maxBytesLocalDisk > 0 ? maxBytesLocalDisk : MAX_SIZE;
				LOGGER.info("Initializing cache with size of " + MAX_SIZE + " bytes in "
						+ RandomAccessInputStream.TMP_DIR);

				// Initialize Cache size
				File cacheDir = new File(RandomAccessInputStream.TMP_DIR);
				// Single-element array so the anonymous visitor can add to a total that is still
				// readable after the walk.
				List<Element> elements = new ArrayList<>();
				long[] totalSize = new long[1];
				Files.walkFileTree(cacheDir.toPath(), new SimpleFileVisitor<Path>() {
					@Override
					public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
						// Unreadable entries are skipped so one denied file does not abort the
						// size count. Any other failure rethrows through the default behaviour.
						if (exc instanceof AccessDeniedException) {
							return FileVisitResult.CONTINUE; // Continue
															 // walking
						}
						return super.visitFileFailed(file, exc); // Use
																 // default
																 // behavior.
					}

					@Override
					public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
						// Only buffer files are counted. Each is registered under its name without
						// the suffix, which is the key a stream later looks up.
						if (file.toString().endsWith(RandomAccessInputStream.BUFFER_SUFFIX)) {
							Element element = createElementFromPath(file);
							if (element != null) {
								totalSize[0] += ((CachedFile) element.getObjectValue()).getSize();
								elements.add(element);
							}
						}
						return super.visitFile(file, attrs);
					}
				});
				// When no buffer file exists, CACHED_SIZE is left unset and getTotalSize reports
				// 0.
				if (!elements.isEmpty()) {
					LOGGER.info("Initialize cache with existing files (" + elements.size() + ")");
					cache.putAll(elements);
					// This overwrites any total the cache restored, so the size reflects what is
					// on disk now.
					cache.put(new Element(CACHED_SIZE, totalSize[0]));
					LOGGER.info("Cache current size is {} bytes", totalSize[0]);
				}
			} else {
				cache = null;
			}
		} catch (IOException e) {
			cache = null;
		}
	}

	private CacheUtils() {
		// Do not instantiate anything
	}

	/**
	 * Process a file to generate an Element for this file.
	 */
	private static Element createElementFromPath(Path path) {
		String fileName = path.getFileName().toString();
		// This cuts at the first occurrence of the suffix. For example, "ab.dat" becomes "ab".
		fileName = fileName.substring(0, fileName.indexOf(RandomAccessInputStream.BUFFER_SUFFIX));
		try {
			BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
			return new Element(fileName,
					new CachedFile(fileName, attributes.size(), attributes.lastAccessTime().toMillis()));

		} catch (IOException e) {
			LOGGER.error("Cannot initialize properly the file " + fileName + " in cache", e);
			return null;
		}
	}

	/**
	 * Add a new cache file by creating its CachedFile object.
	 */
	public static void putInCache(String fileName) {
		if (isCacheAvailable()) {
			Element element = new Element(fileName, new CachedFile(fileName));
			// An existing entry is kept, so its size and lock state are not reset when the same
			// file is reopened.
			if (cache.get(fileName) == null) {
				LOGGER.debug("Adding file to cache " + fileName);
				cache.put(element);
			}
		}
	}

	/**
	 * Test whether the Ehcache is available or not. Returns false if the cache
	 * was not able to start.
	 */
	private static boolean isCacheAvailable() {
		return cache != null;
	}

	/**
	 * Get the CachedFile object from the cache if exists. Otherwise, return
	 * null.
	 */
	public static CachedFile getFromCache(String fileName) {
		if (isCacheAvailable()) {
			Element e = cache.get(fileName);
			if (e == null) {
				return null;
			}
			return (CachedFile) e.getObjectValue();
		}
		return null;
	}

	/**
	 * Update or add a new CachedFile into the Cache.
	 */
	public static void updateInCache(String fileName, CachedFile file) {
		if (isCacheAvailable()) {
			Element element = new Element(fileName, file);
			// The pending size delta is moved into the total and then zeroed. This keeps one delta
			// from being counted twice on later puts.
			if (file.getUpdatedSize() != 0L) {
				updateTotalSize(file.getUpdatedSize());
				file.setUpdatedSize(0L);
			}
			cache.put(element);
		}
	}

	/**
	 * Returns the complete name for a cache file. This name is the absolute
	 * path in which the cached file is stored or will be stored.
	 */
	public static String getCompleteFileName(String fileName) {
		// The name must have at least two characters, or the substring calls below throw.
		Objects.requireNonNull(fileName);

		// Split the file name in order to
		// create the direct path
		String fst_rep = fileName.substring(0, 1).toLowerCase();
		String sec_rep = fileName.substring(1, 2).toLowerCase();

		// Construct the complete path
		String name = RandomAccessInputStream.TMP_DIR + "/" + fst_rep + "/" + sec_rep;
		// This handles a TMP_DIR or second level ending in '/', so no double slash is produced.
		if (!name.endsWith("/")) {
			return name + "/" + fileName + RandomAccessInputStream.BUFFER_SUFFIX;
		}
		return name + fileName + RandomAccessInputStream.BUFFER_SUFFIX;
	}

	/**
	 * Get the total size (in bytes) of cache.
	 */
	public static long getTotalSize() {
		// This method does not check for a null cache, so it throws when the cache failed to
		// start.
		Element element = cache.get(CACHED_SIZE);
		if (element != null) {
			return ((Long) element.getObjectValue()).longValue();
		}
		return 0L;
	}

	/**
	 * Update the total size of the cache.
	 */
	public static void updateTotalSize(long size) {
		// Read and write are separate steps with no lock, so two concurrent updates can lose one
		// delta.
		cache.put(new Element(CACHED_SIZE, getTotalSize() + size));
	}

	/**
	 * Register an opened stream in the map structure.
	 */
	public static void registerOpenedStream(RandomAccessInputStream stream) {
		// Streams are keyed by their key lock, so a second stream for the same file replaces the
		// first entry. The map is a plain HashMap with no synchronisation.
		openedStreams.put(stream.getKeyLock(), stream);
	}

	/**
	 * Remove the key of an opened stream from the map structure.
	 */
	public static void deregisterOpenedStream(String key) {
		openedStreams.remove(key);
	}

	/**
	 * Close (and remove) the opened stream corresponding to the key if exists.
	 */
	public static void deregisterAndCloseOpenedStream(String key) {
		RandomAccessInputStream stream = openedStreams.get(key);
		if (stream != null) {
			try {
				LOGGER.info("Closing stream {}", key);
				// The stream's close removes its own map entry, so the remove below only covers a
				// close that threw.
				stream.close();
			} catch (IOException e) {
				LOGGER.error("An I/O error while closing stream", e);
			}
			openedStreams.remove(key);
		}
	}
}
