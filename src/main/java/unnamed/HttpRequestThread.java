/*
 * Runs one HTTP request on a background thread and retries it up to six times until a body is
 * accepted. Callers poll getStatus for the outcome. A caller constructs it with a URL and an
 * optional body, may set one extra header, then calls startRequest. Each attempt sends the body as
 * a POST when there is one, reads a 200 response in full, and rejects any body that contains the
 * marker text. The status is 0 while running, 1 once getResponse holds the accepted bytes, and 2
 * after every attempt fails; cancel stops further retries.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

public final class HttpRequestThread extends Thread {
	/**
	 * 0 while the request runs, 1 after a body was accepted, 2 once the loop ends with no
	 * response, including after cancel.
	 */
	private byte state = 0;

	private byte[] response = null;

	private byte[] requestBody = null;

	private String url = null;

	/**
	 * Flips between 0 and 1 after each attempt that leaves no response; starting at 0 it is 1
	 * after one failed attempt and 0 after two.
	 */
	private byte failed = 0;

	private byte attempts;

	/**
	 * Compared byte by byte against the marker's chars, so only characters 0 to 127 can ever match
	 * a response byte.
	 */
	private String marker = "<wml>";

	private String headerName;

	private String headerValue;

	private HttpConnection connection = null;

	public HttpRequestThread(String url, byte[] body, byte failed) {
		this(url, body, failed, "<wml>");
	}

	private HttpRequestThread(String url, byte[] body, byte failed, String marker) {
		this.state = 0;
		this.url = url;
		this.failed = failed;
		this.requestBody = body;
		this.marker = marker;
	}

	public final byte getStatus() {
		return this.state;
	}

	public final byte[] getResponse() {
		return this.response;
	}

	/**
	 * Only one extra header is held and a second call replaces it; set it before startRequest so
	 * every attempt carries it.
	 */
	public final void setHeader(String name, String value) {
		this.headerName = name;
		this.headerValue = value;
	}

	public final void startRequest() {
		this.start();
	}

	public final void run() {
		// Ends after six attempts, as soon as a body is accepted, or once cancel has raised
		// attempts to 6.
		while(this.attempts < 6 && this.response == null) {
			try {
				++this.attempts;
				InputStream inputStream = null;

				try {
					this.connection = (HttpConnection)Connector.open(this.url);
					if(this.headerName != null) {
						this.connection.setRequestProperty(this.headerName, this.headerValue);
					}

					if(this.requestBody != null) {
						this.connection.setRequestMethod("POST");
						this.connection.setRequestProperty("Content-Type", "application/octet-stream");
						this.connection.setRequestProperty("Content-Length", "" + this.requestBody.length);
						OutputStream outputStream = ((OutputConnection)this.connection).openOutputStream();
						try {
							outputStream.write(this.requestBody);
						} finally {
							outputStream.close();
						}
					}

					int responseCode;
					if((responseCode = this.connection.getResponseCode()) == 200) {
						inputStream = ((InputConnection)this.connection).openInputStream();
						int length;
						byte[] resultBytes;
						// getLength gives -1 when the server sends no length, so the body is read
						// to end of stream; otherwise exactly that many bytes are read, and an
						// early end throws EOFException, which fails this attempt.
						if((length = (int)((ContentConnection)this.connection).getLength()) == -1) {
							ByteArrayOutputStream buffer = new ByteArrayOutputStream();

							int value;
							while((value = inputStream.read()) != -1) {
								buffer.write(value);
							}

							resultBytes = buffer.toByteArray();
							buffer.close();
						} else {
							resultBytes = new byte[length];

							for(int index = 0; index < length; ++index) {
								int value;
								if((value = inputStream.read()) == -1) {
									throw new EOFException();
								}
								resultBytes[index] = (byte)value;
							}
						}

						// A response containing the marker is not accepted.
						boolean contentMissing = false;
						if(this.marker != null) {
							length = resultBytes.length;

							int index;
							// Tries every start index; with marker "<wml>" a hit needs five
							// consecutive equal bytes, and the inner loop stops at the buffer end,
							// so a partial marker at the tail is not counted.
							for(index = 0; index < length; ++index) {
								int offset;
								for(offset = 0; offset < this.marker.length() && offset + index < length && resultBytes[offset + index] == this.marker.charAt(offset); ++offset) {
									;
								}

								if(offset == this.marker.length()) {
									contentMissing = true;
								}
							}
						}

						if(!contentMissing) {
							this.response = resultBytes;
						}
					}
				} finally {
					if(inputStream != null) {
						inputStream.close();
					}

					if(this.connection != null) {
						this.connection.close();
					}
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			} finally {
				// Exceptions, non-200 codes and rejected bodies all reach here with response still
				// null.
				if(this.response == null) {
					this.failed = (byte)(this.failed == 0 ? 1 : 0);
				}
			}
		}

		if(this.response == null) {
			this.state = 2;
		} else {
			this.state = 1;
		}

	}

	public final void cancel() {
		try {
			this.attempts = 6;
			// Raising attempts prevents any further retry; if run has not opened a connection yet,
			// connection is null and the resulting exception is only printed.
			this.connection.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}
}
