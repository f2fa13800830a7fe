/*
 * Handles the sync engine's HTTP traffic over an OkHttp client. connect() only reports whether a
 * Wi-Fi or APN link is up. getAsyncEx and postAsyncEx each build a fresh client, use the
 * configured HTTP proxy when its port is not -1, copy the caller's header table onto the
 * connection, and read the whole response into the caller's output stream. Length and status go
 * back through IntHolder out-parameters, and the boolean return signals success. Exceptions are
 * logged rather than thrown. The static syncmlCallCount is shared by all instances and only ever
 * grows here.
 */
package app.sync;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.cylevan.core.mobile.datatypes.IntHolder;
import com.cylevan.core.syncml.handler.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

public final class OkHttpTransport implements HttpHandler
{
	
	/**
	 * Used only for the connectivity checks and the proxy port lookup.
	 */
	private Context context;

	/**
	 * Counts POSTs whose URL contains "/syncml", across every instance; nothing in this class
	 * resets it.
	 */
	public static int syncmlCallCount = 0;

	public OkHttpTransport(Context context)
	{
		this.context = context;
	}

	/**
	 * Does nothing, so a request already running continues until it completes, fails or times out.
	 */
	@Override
	public final void abort()
	{
		
	}

	/**
	 * Always reports success; each request releases its own streams in its finally block.
	 */
	@Override
	public final boolean close()
	{
		return true;
	}

	/**
	 * The url argument is ignored; the answer depends only on the two connectivity checks.
	 */
	@Override
	public final boolean connect(String url)
	{
		return SsoPreferences.isWifiConnected(context) || SsoPreferences.isApnConnected(context);
	}

	@Override
	public final boolean getAsyncEx(String urlString, ByteArrayOutputStream output, IntHolder length, IntHolder responseCode, Hashtable requestHeaders)
	{
		AppLogger.writeTrace("HTTP GET: " + urlString);
		long startTS = System.currentTimeMillis();
		boolean success = false;
		InputStream inputStream = null;
		// A new client per call, so a proxy set below applies to this request only.
		OkHttpClient client = new OkHttpClient();

		try
		{
			URL url = new URL(urlString);
		
			String proxyHost = ProxyInfo.getProxyHost();
			int proxyPort = ProxyInfo.getProxyPort(context);
		
			// A port of -1 means no proxy; the host is read but only used when a port is
			// configured.
			if (proxyPort != -1)
			{
				AppLogger.writeTrace("HTTP USING PROXY: " + proxyHost + ":" + proxyPort);
				InetSocketAddress addr = new InetSocketAddress(proxyHost, proxyPort);
				Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);
				client.setProxy(proxy);
			}
			else
			{
				AppLogger.writeTrace("HTTP NOT USING PROXY");
			}

		   	HttpURLConnection connection = client.open(url);
		   	connection.setUseCaches(false);
      		connection.setRequestMethod("GET");
      
      		// 300000 ms is a five-minute connect timeout; no read timeout is set here.
      		connection.setConnectTimeout(300000);
			// Every table entry becomes a request property; a non-String key or value fails the
			// cast, which the generic catch turns into a false return.
			Enumeration headerKeys = requestHeaders.keys();

			while (headerKeys.hasMoreElements())
			{
				String key = (String)headerKeys.nextElement();
				connection.setRequestProperty(key, (String)requestHeaders.get(key));
			}

		  	connection.connect();
		  	// HttpURLConnection throws here for error statuses (400 and above), so those responses
		  	// reach the IOException catch and return false rather than a body.
		  	inputStream = connection.getInputStream();

			if (responseCode != null)
			{ 
				responseCode.value = connection.getResponseCode();
				AppLogger.writeTrace("HTTP RECEIVED RESPONSE CODE " + responseCode.value + " FROM: " + url);
			}
			else
			{
				AppLogger.writeTrace("HTTP RECEIVED RESPONSE FROM: " + url);
			}
		
			boolean done = false;
			// The body accumulates in a 10 KB buffer that doubles whenever the next 1 KB read
			// would not fit. Since a read never exceeds 1024 bytes and the buffer is never under
			// 10240, one doubling always suffices. Example: 10000 bytes held plus a 1024-byte read
			// gives 11024 > 10240, so the buffer grows to 20480.
			byte[] payloadBuf = new byte[10 * 1024]; 
			int payloadAddrPtr = 0; 
			int chunkSize = 0;
			byte[] buf = null;
			byte[] chunk = null;

			do
			{
				chunkSize = 0; 
				buf = new byte[1024];
				// read returns -1 at end of stream, which ends the loop; any byte count above zero
				// is appended.
				chunkSize = inputStream.read(buf); 

				if (chunkSize > 0)
				{
					if (payloadBuf.length < (payloadAddrPtr + chunkSize))
					{
						chunk = new byte[2 * payloadBuf.length]; 
						System.arraycopy(payloadBuf, 0, chunk, 0, payloadBuf.length); 
						payloadBuf = chunk; 
					}

					System.arraycopy(buf, 0, payloadBuf, payloadAddrPtr, chunkSize);
					payloadAddrPtr += chunkSize; 
				}
				else
				{
					done = true;
				}
			} while (!done);

			// Trims the buffer to the exact received size before handing it to the caller.
			byte[] completeByte = new byte[payloadAddrPtr];
			System.arraycopy(payloadBuf, 0, completeByte, 0, payloadAddrPtr); 
			output.write(completeByte);
			length.value = payloadAddrPtr;	
			success = true;
		
			AppLogger.writeTrace("HTTP RESPONSE LENGTH: " + payloadAddrPtr);
			// The full body is decoded with the platform charset only when tracing is on, to avoid
			// building large strings otherwise.
			if(AppLogger.tracingEnabled) AppLogger.writeTrace("HTTP RESPONSE: " + new String(completeByte));
		}
		catch (MalformedURLException malformedurlexception)
		{
			AppLogger.writeTrace("HTTP ERROR: message => " + malformedurlexception.getMessage() + " Exception => " + malformedurlexception);
		}
		catch (IOException ioexception)
		{
			AppLogger.writeTrace("HTTP ERROR: message => " + ioexception.getMessage() + " Exception => " + ioexception);
		}
		catch (Exception exception)
		{
			AppLogger.writeTrace("HTTP ERROR: message => " + exception.getMessage() + " Exception => " + exception);
		}
		finally
		{
			AppLogger.writeTrace("HTTP GET duration: " + (System.currentTimeMillis() - startTS) + "ms");

			// The stream is closed on every path; a failure while closing is ignored so it cannot
			// change the result.
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (Exception exception2) { }
			}
		}

		if (!success)
		{
			// On any failure the status holder is forced to -1, overwriting a code that may
			// already have been read before the body failed.
			if (responseCode != null)
			{
				responseCode.value = -1;
			}
		}

		return success;
	}

	@Override
	public final Hashtable getDefaultHeader()
	{
		// A new table on each call, so callers can add their own headers without affecting later
		// calls.
		Hashtable hashtable = new Hashtable();
		hashtable.put("Cache-Control", "no-cache, no-store");
		hashtable.put("Pragma", "no-cache");
		hashtable.put("Accept", "*/*");

		// Off Wi-Fi, the server is asked to close the connection after each response instead of
		// keeping it alive.
		if (!SsoPreferences.isWifiConnected(context))
		{
			hashtable.put("Connection", "Close");
		}

		return hashtable;
	}

	@Override
	public final boolean postAsyncEx(String urlString, byte[] message, int payloadLength, ByteArrayOutputStream output, IntHolder length, IntHolder responseCode, Hashtable requestHeaders)
	{
		OkHttpClient client = new OkHttpClient();
		Boolean success = false;
 		AppLogger.writeTrace("HTTP POST: " + urlString);

		// Only URLs containing "/syncml" are counted; other POSTs pass through uncounted.
		if (urlString.indexOf("/syncml") != -1)
		{
			syncmlCallCount++;
			AppLogger.writeTrace("HTTP SYNCML CALL COUNT: " + syncmlCallCount);
		}

		long startTS = System.currentTimeMillis();

		InputStream inputStream = null;
		OutputStream outputStream = null;
		HttpURLConnection connection = null;

		try
		{
			URL url = new URL(urlString);
		
			String proxyHost = ProxyInfo.getProxyHost();
			int proxyPort = ProxyInfo.getProxyPort(context);
		
			if (proxyPort != -1)
			{
				AppLogger.writeTrace("HTTP USING PROXY: " + proxyHost + ":" + proxyPort);
				InetSocketAddress addr = new InetSocketAddress(proxyHost, proxyPort);
				Proxy proxy = new Proxy(Proxy.Type.HTTP, addr);
				client.setProxy(proxy);
			}
			else
			{
				AppLogger.writeTrace("HTTP NOT USING PROXY");
			}

		   	connection = client.open(url);
		   	HttpConnectionFactory connectionFactory = new HttpConnectionFactory();
		   	// The connection returned by enableTls replaces the one opened by the client and is
		   	// the one used from here on.
		   	connection = connectionFactory.enableTls(connection, url);

			connection.setDoInput(true);
      		connection.setDoOutput(true);
      		connection.setUseCaches(false);
      		connection.setAllowUserInteraction(false);
			connection.setInstanceFollowRedirects(true);
      		connection.setRequestMethod("POST");
      
      		connection.setConnectTimeout(300000);
      		// setFollowRedirects is static and changes the default for every HttpURLConnection
      		// created later in the process, not just this one.
      		HttpURLConnection.setFollowRedirects(true);

			Enumeration headerKeys = requestHeaders.keys();

			while (headerKeys.hasMoreElements())
			{
				String key = (String)headerKeys.nextElement();
				String value = (String)requestHeaders.get(key);
				connection.setRequestProperty(key, value);
				// Header values are written to the trace log as they are added.
				AppLogger.writeTrace("HTTP ADDING HEADER: " + key + "=>" + value);
			}

			// A failed connect is only logged. getOutputStream below connects again if needed, and
			// its failure ends in the outer catch.
			try
			{
				connection.connect();
			}
			catch (IOException ioexception1)
			{
				AppLogger.writeTrace("HTTP ERROR: message => " + ioexception1.getMessage() + " Exception => " + ioexception1);
			}


			// The outgoing size is recorded from the full message array before sending.
			SyncCallback.logDataAmount(message.length, true);

			outputStream = connection.getOutputStream();

			outputStream.write(message);
			outputStream.flush();
			try
			{
				outputStream.close();
			}
			catch (Exception e) { e.printStackTrace(); return false; }

	  	  	// As in getAsyncEx, an error status throws here. Unlike getAsyncEx, a failure leaves
	  	  	// the caller's responseCode holder untouched.
	  	  	inputStream = connection.getInputStream();

			if (responseCode != null)
			{ 
				responseCode.value = connection.getResponseCode();
				AppLogger.writeTrace("HTTP RECEIVED RESPONSE CODE " + responseCode.value + " FROM: " + url);
			}
			else
			{
				AppLogger.writeTrace("HTTP RECEIVED RESPONSE FROM: " + url);
			}
			
			boolean done = false;
			// Same growth rule as getAsyncEx: 10 KB to start, doubling when a 1 KB read would
			// overflow.
			byte[] payloadBuf = new byte[10 * 1024]; 
			int payloadAddrPtr = 0;
			int chunkSize = 0;
			byte[] buf = null;
			byte[] chunk = null;

			do 
			{
				chunkSize = 0; 
				buf = new byte[1024]; 
				chunkSize = inputStream.read(buf); 
				if (chunkSize > 0 )
				{
					if (payloadBuf.length < (payloadAddrPtr + chunkSize))
					{
						chunk = new byte[2 * payloadBuf.length]; 
						System.arraycopy(payloadBuf, 0, chunk, 0, payloadBuf.length); 
						payloadBuf = chunk; 
					}
					System.arraycopy(buf, 0, payloadBuf, payloadAddrPtr, chunkSize);
					payloadAddrPtr += chunkSize; 
				} 
				else
				{
					done = true;
				} 
			} while (!done); 

			byte[] completeByte = new byte[payloadAddrPtr];
			System.arraycopy(payloadBuf, 0, completeByte, 0, payloadAddrPtr); 

			// Received size is recorded only after the whole body has been read successfully.
			SyncCallback.logDataAmount(completeByte.length, false);

		
			output.write(completeByte);
			AppLogger.writeTrace("HTTP RESPONSE LENGTH: " + payloadAddrPtr);
			length.value = payloadAddrPtr;	
			success = true;
		}
		catch (MalformedURLException malformedurlexception)
		{
			AppLogger.writeTrace("HTTP ERROR: message => " + malformedurlexception.getMessage() + " Exception => " + malformedurlexception);
		}
		catch (IOException ioexception)
		{
			AppLogger.writeTrace("HTTP ERROR: message => " + ioexception.getMessage() + " Exception => " + ioexception);
			ioexception.printStackTrace();
		}
		catch (Exception exception)
		{
			AppLogger.writeTrace("HTTP ERROR: message => " + exception.getMessage() + " Exception => " + exception);
		}
		finally
		{
			AppLogger.writeTrace("HTTP GET duration: " + (System.currentTimeMillis() - startTS) + "ms");

			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (Exception exception1) { }
			}

			if(connection != null)
			{
				// The connection is released whether the request succeeded or failed.
				connection.disconnect();
			}
		}

		return success;
	}

}
