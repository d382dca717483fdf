package fr.garrador.drb.impl.sds;

/**
 * Exception raised when the SDR is not well-formed. Throwing this exception
 * avoid to blot up the catch clauses in the constructors of all static node
 * classes.
 */
public class StaticException extends RuntimeException {

    /**
     * @param message The exception's message.
     */
    protected StaticException(String message) {
        // Being a RuntimeException, this passes through constructors that declare no throws
        // clause.
        super(message);
    }
}
