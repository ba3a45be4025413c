/*
 * Checked exception that carries a string code next to the message and, optionally, the underlying
 * cause.
 */
package cn.com.norronix.zjessc.tools;

public class ZjEsscException extends Exception {

    public String code;

    public ZjEsscException(String code, String message) {
        super(message);
        this.code = code;
    }

    public ZjEsscException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
