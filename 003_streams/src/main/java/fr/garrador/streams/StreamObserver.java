package fr.garrador.streams;

/**
 * Receives the progress of the reads made on its thread.
 */
public interface StreamObserver {
	/**
	 * @param info "originBytes|bufferBytes"
	 */
	void update(String info);
}
