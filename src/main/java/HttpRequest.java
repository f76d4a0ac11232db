/*
 * Runs one HTTP GET or POST at a time on a background thread and leaves the UTF-8 decoded body in
 * response, or sets failed on error. startRequest waits until no request is busy, resets the
 * shared state, builds the URL and starts run on a new thread. Callers poll isBusy and then read
 * response or failed. A 302 reply makes run start a follow-up request to the Location header.
 * closeConnection is shared by cancellation, error paths and normal completion.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpRequest implements Runnable
{
	/**
	 * When true, the POST body is sent as "b=" followed by postData.
	 */
	private boolean wrapPostData;
	private Thread worker;
	private String url;
	private String postData;
	private HttpConnection connection;
	private InputStream inputStream;
	private OutputStream outputStream;
	public String response;
	private byte[] responseBytes;

	private int requestMethod;

	private boolean busy;
	private boolean redirected;
	private boolean cancelled;
	public boolean failed;

	private int responseCode;
	private String instanceId;
	private String contentType;

	public HttpRequest()
	{
		this(true);
	}

	public HttpRequest(boolean wrapPostData)
	{
		this.wrapPostData = wrapPostData;
		contentType = "application/x-www-form-urlencoded";
		instanceId = (new StringBuffer()).append("").append(hashCode()).toString();
	}

	public final boolean isBusy()
	{
		return busy;
	}

	public final synchronized void closeConnection()
	{
		// The cancelled flag makes only the first call after a request starts release the streams.
		// Later calls return at once until startRequest clears the flag again.
		if (cancelled)
		{
			return;
		}

		cancelled = true;
		if (connection != null)
		{
			if (inputStream != null)
			{
				try
				{
					synchronized (connection)
					{
						inputStream.close();
					}
				} catch (Exception _ex)
				{
				}
			}
			if (connection != null)
			{
				try
				{
					synchronized (connection)
					{
						connection.close();
					}
				} catch (Exception _ex)
				{
				}
			}
			if (outputStream != null)
			{
				try
				{
					synchronized (outputStream)
					{
						outputStream.close();
					}
				} catch (Exception _ex)
				{
				}
			}
			outputStream = null;
		}
		inputStream = null;
		connection = null;
		busy = false;
		worker = null;
		System.gc();
	}

	public final void startRequest(String baseUrl, String query, int method)
	{
		requestMethod = method;
		if (Config.gcBeforeLoad)
		{
			System.gc();
		}
		// Polls every 50 ms so that a second caller blocks until the running request has finished
		// or been closed.
		while (busy)
		{
			try
			{
				synchronized (this)
				{
					wait(50L);
				}
			} catch (Exception _ex)
			{
			}
		}

		closeConnection();
		failed = false;
		response = null;
		responseBytes = null;
		busy = true;
		cancelled = false;
		if (method == 1)
		{
			url = baseUrl;
			postData = query;
		} else if (query != null && !"".equals(query))
		{
			if (!query.startsWith("?") && !baseUrl.endsWith("?"))
			{
				query = (new StringBuffer()).append("?").append(query).toString();
			}
			url = (new StringBuffer()).append(baseUrl).append(query).toString();
		} else
		{
			url = baseUrl;
		}
		failed = false;
		worker = new Thread(this);
		worker.start();
	}

	public final void run()
	{
		if (url == null)
		{
			failed = true;
			closeConnection();
			busy = false;
			return;
		}
		if (requestMethod == 1 && postData == null)
		{
			failed = true;
			closeConnection();
			busy = false;
			return;
		}
		try
		{
			failed = false;
			// Cancellation is checked before connecting, after the status is read and before each
			// chunk, so closeConnection from another thread ends the transfer.
			if (cancelled)
			{
				busy = false;
				return;
			}

			connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
			if (requestMethod == 1)
			{
				connection.setRequestMethod("POST");
			} else if (requestMethod == 0)
			{
				connection.setRequestMethod("GET");
			}
			connection.setRequestProperty("Connection", "close");
			if (requestMethod == 1)
			{
				connection.setRequestProperty("Content-Type", contentType);
				String postData = !wrapPostData ? this.postData : (new StringBuffer()).append("b=").append(this.postData).toString();
				byte[] body = postData.getBytes("UTF-8");
				connection.setRequestProperty("Content-Length", String.valueOf(body.length));



				outputStream = connection.openOutputStream();
				outputStream.write(body, 0, body.length);
				outputStream.flush();
			}
			responseCode = connection.getResponseCode();
			connection.getResponseMessage();
			connection.getDate();
			// busy is cleared before calling startRequest, because its wait loop would otherwise
			// block this thread on itself. redirected stops the finally block from closing the
			// follow-up request.
			if (responseCode == HttpConnection.HTTP_MOVED_TEMP)
			{
				busy = false;
				redirected = true;
				startRequest(connection.getHeaderField("Location"), requestMethod == 1 ? postData : null, requestMethod);
				return;
			}
			// Only 200 and 202 count as success. Any other status marks the request failed.
			if (responseCode != HttpConnection.HTTP_OK && responseCode != HttpConnection.HTTP_ACCEPTED)
			{
				failed = true;
				closeConnection();
				busy = false;
				return;
			}
			if (cancelled)
			{
				busy = false;
				return;
			}

			synchronized (connection)
			{
				inputStream = connection.openInputStream();
			}
			Thread.yield();

			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The body is read in 256-byte chunks into a growing buffer until the stream reports
			// -1.
			final byte[] array = new byte[256];
			int count = 0;
			while (count != -1)
			{
				if (cancelled)
				{
					busy = false;
					return;
				}
				if (!Config.reuseReadBuffer)
				{
					for (int j1 = 0; j1 < 256; j1++)
					{
						array[j1] = 0;
					}

				}
				count = inputStream.read(array, 0, 256);
				if (count == -1)
				{
					break;
				}
				if (!Config.reuseReadBuffer)
				{
					// drop the trailing zero bytes of the cleared buffer
					for (count = 255; count >= 0 && array[count] == 0; count--)
					{
					}
					count++;
				}
				bytes.write(array, 0, count);
			}
			responseBytes = bytes.toByteArray();
			response = new String(responseBytes, "UTF-8");

		} catch (Exception _ex)
		{
			failed = true;
			busy = false;
		} finally
		{
			// finally also runs after the redirect return, so the flag is reset here for the next
			// request.
			if (!redirected)
			{
				closeConnection();
			}
			redirected = false;
		}
	}

	/**
	 * Shows the hash-based id taken at construction, followed by the current URL.
	 */
	public final String toString()
	{
		return (new StringBuffer()).append(instanceId).append(": ").append(url).toString();
	}
}
