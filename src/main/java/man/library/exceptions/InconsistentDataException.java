/*
 * Unchecked exception for inconsistent data, with a default or caller-supplied message.
 */
package man.library.exceptions;

public class InconsistentDataException extends RuntimeException {
    
    public InconsistentDataException() {
        super("Data in not consistent");
    }
    
    public InconsistentDataException(String message) {
        super(message);
    }

}
