package com.welverio.syakirdaulay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL over HTTP(S) into a file, through a temporary file beside it that is renamed into
 * place only once the whole body has arrived, reporting progress to a callback that can stop it.
 */
public final class HttpDownloader
{
	private static final int MAX_REDIRECTS = 5;

	/**
	 * Receives the total length and the progress of a download.
	 */
	public interface ProgressCallback
	{
		/** Number of bytes between progress reports. */
		int getChunkSize();

		/** Called before the body is read with its length, or 0 if unknown. */
		void setTotalBytes( long totalBytes );

		/** Called after every chunk and at the end; returning true stops the download. */
		boolean reportProgress( long transferredBytes );
	}

	private HttpDownloader()
	{
	}

	/**
	 * Downloads fromUrl to toFile. A stopped download returns normally and leaves no file.
	 *
	 * @param acceptHeader          Sent as the Accept header, if not null
	 * @param unacceptableMimeTypes Content types (without parameters) that are refused, may be null
	 * @throws IOException on an HTTP error status, an unacceptable content type or a failed transfer
	 */
	public static void download( String fromUrl, File toFile, String acceptHeader,
			Collection<String> unacceptableMimeTypes, ProgressCallback callback ) throws IOException
	{
		URL url = new URL( fromUrl );
		HttpURLConnection connection;
		int status;
		// HttpURLConnection follows redirects only within one protocol, so http<->https hops are
		// followed here.
		for (int redirects = 0; ; redirects++)
		{
			connection = (HttpURLConnection) url.openConnection();
			if (acceptHeader != null)
			{
				connection.setRequestProperty( "Accept", acceptHeader );
			}
			status = connection.getResponseCode();
			String location = connection.getHeaderField( "Location" );
			if (status < 300 || status >= 400 || location == null || redirects >= MAX_REDIRECTS)
			{
				break;
			}
			connection.disconnect();
			url = new URL( url, location );
		}

		File tempFile = null;
		try
		{
			if (status < 200 || status >= 300)
			{
				throw new IOException( "HTTP error " + status + " " + connection.getResponseMessage() + " for " + url );
			}

			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null)
			{
				String mimeType = contentType.split( ";" )[0].trim().toLowerCase( Locale.US );
				for (String unacceptable : unacceptableMimeTypes)
				{
					if (mimeType.equalsIgnoreCase( unacceptable ))
					{
						throw new IOException( "Unacceptable content type " + mimeType + " for " + url );
					}
				}
			}

			callback.setTotalBytes( Math.max( connection.getContentLength(), 0 ) );
			int chunkSize = callback.getChunkSize();

			tempFile = File.createTempFile( toFile.getName(), ".tmp", toFile.getAbsoluteFile().getParentFile() );
			long transferred = 0;
			long nextReport = chunkSize;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream( tempFile ))
			{
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read( buffer )) != -1)
				{
					out.write( buffer, 0, count );
					transferred += count;
					if (transferred >= nextReport)
					{
						nextReport = transferred + chunkSize;
						if (callback.reportProgress( transferred ))
						{
							return;
						}
					}
				}
			}

			if (callback.reportProgress( transferred ))
			{
				return;
			}
			if (!tempFile.renameTo( toFile ))
			{
				throw new IOException( "Unable to rename " + tempFile + " to " + toFile );
			}
			tempFile = null;
		}
		finally
		{
			connection.disconnect();
			if (tempFile != null)
			{
				tempFile.delete();
			}
		}
	}
}
