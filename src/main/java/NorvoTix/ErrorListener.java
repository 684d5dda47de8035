/*
 * Callback through which the licence code reports an error code, a message and a link.
 */
package NorvoTix;

/**
 * Receives the errors that the licence library reports: a code, the message and a help URL.
 */
public interface ErrorListener {
	void fireError(int code, String msg, String url);
}
