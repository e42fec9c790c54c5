/*
 * Unchecked exception that either wraps a caught exception as its cause or carries only a message.
 */
package jp.ne.wi2.psa.common.exception;

/**
 * アプリ内で発生した例外をラッピングするクラス.
 *
 */
public class PSARuntimeException extends RuntimeException {
    private static final long serialVersionUID = -2848399596527043955L;
    
    public PSARuntimeException(Exception e) {
        super(e);
    }

    public PSARuntimeException(String message) {
        super(message);
    }
}
