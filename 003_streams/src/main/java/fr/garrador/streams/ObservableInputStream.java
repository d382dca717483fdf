package fr.garrador.streams;

import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base class for streams that report progress to one observer per thread, keyed by thread id.
 */
public abstract class ObservableInputStream extends InputStream {

	// Registered observers
	protected static Map<Long, StreamObserver> observers = new ConcurrentHashMap<>();

	public static void addStreamObserver(Long key, StreamObserver observer) {
		observers.put(key, observer);
	}

	public static void removeStreamObserver(Long key, StreamObserver observer) {
		// The entry is removed only if it is still mapped to this observer, so a newer
		// registration is left in place.
		observers.remove(key, observer);
	}

	/**
	 * Informs the observer registered for the current thread about progress.
	 * WARNING ! Number of bytes read in bytes can be greater than total amount
	 * of bytes needing to be read
	 */
	public static void informObservers(String info) {
	    // Only the calling thread's observer is told. Reads on other threads report nothing to it.
	    StreamObserver myObserver = observers.get(Thread.currentThread().getId());
	    if (myObserver != null) {
	        myObserver.update(info);
	    }
	}

}
