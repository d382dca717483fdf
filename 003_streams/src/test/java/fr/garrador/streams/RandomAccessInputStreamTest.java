/*
 * Tests RandomAccessInputStream, which reads an origin stream into a buffer file under TMP_DIR and
 * serves reads, seeks and skips from it. CacheUtils keeps each buffer's size and lock, and the
 * total cache size. Origins come from a Function that counts each opening and each close, so the
 * tests can tell buffered reads from reopened origins. Each test uses a fresh name because earlier
 * runs' buffers stay on disk. A system property turns the cache off, and reads then go to the
 * origin.
 */
package fr.garrador.streams;

import static java.util.Arrays.copyOfRange;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.Test;

public class RandomAccessInputStreamTest {
	static {
		// CacheUtils scans the buffer folder when it loads, so it must exist first
		new File(RandomAccessInputStream.TMP_DIR).mkdirs();
	}

	// opens[0]: origins opened, opens[1]: origins closed
	private final int[] opens = new int[2];

	/**
	 * The Function's argument is ignored; each call counts one opening and returns a new stream
	 * over the same bytes whose close only counts.
	 */
	private Function<Void, InputStream> origin(byte[] data) {
		return v -> {
			opens[0]++;
			return new ByteArrayInputStream(data) {
				@Override
				public void close() {
					opens[1]++;
				}
			};
		};
	}

	private static byte[] data(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			// The i/251 term shifts values every 251 bytes, so the data does not repeat with the
			// 256-byte period of i*7 alone and a read from a wrong offset shows.
			b[i] = (byte) (i * 7 + i / 251);
		}
		return b;
	}

	/** A stream made while the cache is inactive. */
	private RandomAccessInputStream inactive(byte[] data, String base) throws IOException {
		// The property only matters while the stream is built: it is cleared right after, yet the
		// tests still see the stream behave as inactive.
		System.setProperty("fr.garrador.streams.cache.inactive", "true");
		try {
			return new RandomAccessInputStream(origin(data), name(base));
		} finally {
			System.clearProperty("fr.garrador.streams.cache.inactive");
		}
	}

	// The buffer folder keeps earlier runs' buffers, so each run uses new names
	private static String name(String base) {
		return base + System.nanoTime() + ".bin";
	}

	@Test
	public void readsSeeksAndSkipsThroughTheBuffer() throws Exception {
		byte[] data = data(1000);
		RandomAccessInputStream s = new RandomAccessInputStream(origin(data), name("job1-"));
		byte[] b = new byte[10];
		assertEquals(data[0] & 0xff, s.read());
		assertEquals(10, s.read(b, 0, 10));
		assertArrayEquals(copyOfRange(data, 1, 11), b);
		String key = s.getKeyLock();
		// The buffer file sits at TMP_DIR/first key char/second key char/key.dat, and after the
		// first read it holds all 1000 bytes.
		File file = new File(RandomAccessInputStream.TMP_DIR + "/" + key.charAt(0) + "/" + key.charAt(1) + "/"
				+ key + ".dat");
		assertArrayEquals(data, Files.readAllBytes(file.toPath()));

		s.seek(1);
		b = new byte[10];
		assertEquals(10, s.read(b, 0, 10));
		assertArrayEquals(copyOfRange(data, 1, 11), b);
		// Five bytes from position 500 go to offsets 2 to 6 of b.
		assertEquals(5, s.seekAndRead(500, b, 2, 5));
		assertArrayEquals(copyOfRange(data, 500, 505), copyOfRange(b, 2, 7));
		// seekAndRead leaves the stream position at 11, where the earlier read from 1 ended, so
		// skipping 100 lands on byte 111.
		assertEquals(100, s.skip(100));
		assertEquals(data[111] & 0xff, s.read());

		// Seeking to the length is allowed, and both read forms then return -1.
		s.seek(1000);
		assertEquals(-1, s.read());
		assertEquals(-1, s.read(b, 0, 10));
		// Every read above was served by a single opening of the origin.
		assertEquals(1, opens[0]);
		s.close();
	}

	@Test
	public void secondStreamOfTheSameFileReadsTheBuffer() throws Exception {
		byte[] data = data(300);
		// The two names differ only in their query string, and the second stream gets the first
		// one's bytes, not its own origin's zeros, without opening that origin.
		String url = "https://host/v1/account/container/" + name("job2-");
		RandomAccessInputStream first = new RandomAccessInputStream(origin(data),
				url + "?temp_url_sig=aa&temp_url_expires=1");
		byte[] b = new byte[300];
		first.read(b, 0, 300);
		RandomAccessInputStream second = new RandomAccessInputStream(origin(new byte[300]),
				url + "?temp_url_sig=bb&temp_url_expires=2");
		b = new byte[300];
		assertEquals(300, second.read(b, 0, 300));
		assertArrayEquals(data, b);
		assertEquals(1, opens[0]);
	}

	@Test
	public void cacheAccountingAndReleasedOrigin() throws Exception {
		// Larger than one chunk, so the first read buffers only part of it
		byte[] data = data(3_000_000);
		// The total is taken first, since earlier tests and runs may already count toward it.
		long before = CacheUtils.getTotalSize();
		RandomAccessInputStream s = new RandomAccessInputStream(origin(data), name("job3-"));
		String key = s.getKeyLock();
		byte[] b = new byte[10];
		s.read(b, 0, 10);
		// The origin is dropped after only the first part was buffered, so the read at 2,500,000
		// must reopen it, making two openings.
		s.releaseOrigin();
		assertEquals(5, s.seekAndRead(2_500_000, b, 0, 5));
		assertArrayEquals(copyOfRange(data, 2_500_000, 2_500_005), copyOfRange(b, 0, 5));
		assertEquals(2, opens[0]);

		// The cache total and the file's entry both end up counting all 3,000,000 bytes, and the
		// entry is unlocked.
		assertEquals(before + data.length, CacheUtils.getTotalSize());
		CachedFile f = CacheUtils.getFromCache(key);
		assertEquals(data.length, f.getSize());
		assertFalse(f.isLock());
		// The count of closes reaches 2, matching both openings of the origin.
		CacheUtils.deregisterAndCloseOpenedStream(key);
		assertEquals(2, opens[1]);
	}

	@Test
	public void inactiveCacheReadsTheOrigin() throws Exception {
		byte[] data = data(100);
		RandomAccessInputStream s = inactive(data, "job4-");
		byte[] b = new byte[10];
		assertEquals(10, s.read(b, 0, 10));
		s.seek(50);
		assertEquals(data[50] & 0xff, s.read());
		s.seek(5);
		assertEquals(data[5] & 0xff, s.read());
		// Two openings in all means the two seeks cost one reopening between them, and with the
		// cache off no buffer file is created.
		assertEquals(2, opens[0]);
		assertFalse(new File(CacheUtils.getCompleteFileName(s.getKeyLock())).exists());
	}

	@Test
	public void inactiveCacheSkipsFromTheReadPosition() throws Exception {
		byte[] data = data(100);
		RandomAccessInputStream s = inactive(data, "job6-");
		byte[] b = new byte[10];
		assertEquals(10, s.read(b, 0, 10));
		// With the cache off, the skip moves on from position 10, so the next read returns byte
		// 15, and the origin is not reopened.
		s.skip(5);
		assertEquals(data[15] & 0xff, s.read());
		assertEquals(1, opens[0]);
	}

	@Test
	public void originSkippingFewerBytesStillFillsTheBufferInOrder() throws Exception {
		// Larger than one chunk; the reopened origin skips at most 1000 bytes per call
		byte[] data = data(3_000_000);
		// This origin's skip returns at most 1000 bytes per call, so reaching 2,500,000 after the
		// reopening takes many skip calls, and the buffer must still receive the right bytes.
		RandomAccessInputStream s = new RandomAccessInputStream(v -> new ByteArrayInputStream(data) {
			@Override
			public synchronized long skip(long n) {
				return super.skip(Math.min(n, 1000));
			}
		}, name("job7-"));
		byte[] b = new byte[10];
		s.read(b, 0, 10);
		s.releaseOrigin();
		assertEquals(5, s.seekAndRead(2_500_000, b, 0, 5));
		assertArrayEquals(copyOfRange(data, 2_500_000, 2_500_005), copyOfRange(b, 0, 5));
	}

	@Test
	public void otherStreamOfTheFileKeepsTheLockOfTheOneFillingTheBuffer() throws Exception {
		String name = name("job8-");
		RandomAccessInputStream[] other = new RandomAccessInputStream[1];
		List<Boolean> locked = new ArrayList<>();
		// While s fills the buffer, the other stream releases its origin, then closes
		RandomAccessInputStream s = new RandomAccessInputStream(v -> new ByteArrayInputStream(data(10)) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				if (pos == 0) {
					try {
						other[0].releaseOrigin();
						locked.add(CacheUtils.getFromCache(other[0].getKeyLock()).isLock());
						other[0].close();
						locked.add(CacheUtils.getFromCache(other[0].getKeyLock()).isLock());
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				}
				return super.read(b, off, len);
			}
		}, name);
		other[0] = new RandomAccessInputStream(origin(data(10)), name);
		assertEquals(data(10)[0] & 0xff, s.read());
		// The lock stays set through the other stream's release and close because s is still
		// filling the buffer; s clears it once done.
		assertEquals(Arrays.asList(true, true), locked);
		assertFalse(CacheUtils.getFromCache(s.getKeyLock()).isLock());
	}

	@Test
	public void observerReceivesOriginAndBufferCounts() throws Exception {
		List<String> infos = new ArrayList<>();
		StreamObserver observer = infos::add;
		// Observers are registered by thread id, so only reads made on this thread are reported.
		Long id = Thread.currentThread().getId();
		ObservableInputStream.addStreamObserver(id, observer);
		try {
			RandomAccessInputStream s = new RandomAccessInputStream(origin(data(100)), name("job5-"));
			byte[] b = new byte[10];
			s.read(b, 0, 10);
			s.read(b, 0, 10);
		} finally {
			ObservableInputStream.removeStreamObserver(id, observer);
		}
		// The first read reports 100 bytes fetched from the origin and 10 given from the buffer;
		// the second fetches nothing new, hence "0|10".
		assertEquals(Arrays.asList("100|10", "0|10"), infos);
	}
}
