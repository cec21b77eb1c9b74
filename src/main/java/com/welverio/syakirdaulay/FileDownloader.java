package com.welverio.syakirdaulay;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads run one at a time on the IntentService worker thread, while cancel requests are
 * checked on the main thread in onStartCommand. Every broadcast carries the extras of the request
 * that caused it.
 */
public class FileDownloader extends IntentService
{
	// actions to handle
	public static final String ACTION_CANCEL = "com.welverio.syakirdaulay.FileDownloader.action.CANCEL";

	// broadcasts to send
	public static final String BROADCAST_DOWNLOADING = "com.welverio.syakirdaulay.FileDownloader.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.welverio.syakirdaulay.FileDownloader.broadcast.DOWNLOADED";
	public static final String BROADCAST_PROGRESS = "com.welverio.syakirdaulay.FileDownloader.broadcast.PROGRESS";
	public static final String BROADCAST_CANCELLED = "com.welverio.syakirdaulay.FileDownloader.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.welverio.syakirdaulay.FileDownloader.broadcast.ERROR";

	// parameters
	private static final String EXTRA_FROM_URI = "com.welverio.syakirdaulay.extra.FROM_URI";
	private static final String EXTRA_TIMESTAMP = "com.welverio.syakirdaulay.extra.TIMESTAMP";
	private static final String EXTRA_TO_PATH = "com.welverio.syakirdaulay.extra.TO_PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.welverio.syakirdaulay.extra.ACCEPT_HEADER";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.welverio.syakirdaulay.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_OVERWRITE = "com.welverio.syakirdaulay.extra.OVERWRITE";
	private static final String EXTRA_PROGRESS_BYTES = "com.welverio.syakirdaulay.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.welverio.syakirdaulay.extra.TOTAL_BYTES";
	private static final String EXTRA_ERROR_MESSAGE = "com.welverio.syakirdaulay.extra.ERROR_MESSAGE";

	public FileDownloader()
	{
		super( "FileDownloader" );
	}

	/**
	 * Written on the worker thread and read on the main thread when matching cancel requests,
	 * hence volatile.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	ProgressListener progressListener;
	LocalBroadcastManager localBroadcast;

	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcast = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// Both flags are set so a transfer still running stops at its next progress report.
		cancelled = true;
		if (progressListener != null)
		{
			progressListener.cancelled = true;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (action != null)
			{
				if (action.equals( ACTION_CANCEL ))
				{
					// check this request
					final String requestedUri = intent.getStringExtra( EXTRA_FROM_URI );
					final long requestedTimestamp = intent.getLongExtra( EXTRA_TIMESTAMP, 0 );

					// if timestamps aren't supported, assume it applies, otherwise verify it doesn't apply to
					// a different request
					boolean matches = (requestedTimestamp == 0 || timestamp == 0 || requestedTimestamp >= timestamp);

					// A null URI cancels whatever is running. An empty URI never cancels anything.
					// The worker reports the cancelled download; the requests still queued run after it.
					if (requestedUri == null || (requestedUri.length() > 0 && requestedUri.equals( this.fromUri ) && matches))
					{
						cancelled = true;
						if (progressListener != null)
						{
							progressListener.cancelled = true;
						}
					}
				}
			}
		}

		// The cancel intent is still handed on, so it is also queued for onHandleIntent, which skips it.
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		if (ACTION_CANCEL.equals( intent.getAction() ))
		{
			return;
		}
		// A cancel for an earlier request does not carry over to this one.
		cancelled = false;
		// Stored in fields so a later cancel can be matched against the request running now.
		fromUri = intent.getStringExtra( EXTRA_FROM_URI );
		timestamp = intent.getLongExtra( EXTRA_TIMESTAMP, 0 );
		final String toPath = intent.getStringExtra( EXTRA_TO_PATH );
		final String acceptHeader = intent.getStringExtra( EXTRA_ACCEPT_HEADER );
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra( EXTRA_UNACCEPTABLE_MIME_TYPES );
		final boolean overwrite = intent.getBooleanExtra( EXTRA_OVERWRITE, true );

		if (fromUri == null || toPath == null)
		{
			broadcastError( fromUri, getString( R.string.error_invalid_parameters ), intent );
			return;
		}

		File toFile = downloadFile( fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent );
		// Checked before the result, so a cancelled download reports cancelled rather than
		// downloaded, even if a file came back.
		if (cancelled)
		{
			broadcastCancelled( fromUri, intent );
			return;
		}

		// A null result means an error broadcast was already sent.
		if (toFile != null)
		{
			broadcastDownloaded( fromUri, toFile.getAbsolutePath(), intent );
		}
	}

	/**
	 * Downloads a resource at the specified location to the specified path. The path can either refer to an exact
	 * filename or to a directory. An already existing file is replaced unless overwrite is false.
	 *
	 * @param acceptHeader Will be sent as the Accept header of the request
	 * @param overwrite    Whether to overwrite the file if it already exists
	 * @param intent       Request intent whose extras will be added to the broadcasts
	 * @return the downloaded file, or null if the download failed
	 */
	@Nullable
	private File downloadFile( String fromUrl, String toPath, String acceptHeader,
			Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent )
	{
		if (fromUrl == null || toPath == null)
		{
			return null;
		}

		File toFile = new File( toPath );
		// For a directory the file name is guessed from the URL.
		if (toFile.isDirectory())
		{
			String filename = URLUtil.guessFileName( fromUrl, null, null );
			if (filename == null)
			{
				throw new IllegalArgumentException( getString( R.string.unable_to_determine_filename ) );
			}
			toFile = new File( toFile, filename );
		}

		// An existing file is reported as downloaded without any downloading broadcast.
		if (!overwrite && toFile.exists())
		{
			return toFile;
		}

		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService( Context.WIFI_SERVICE );
		// Not reference counted, so one release frees the lock however often it was acquired.
		WifiManager.WifiLock lock = wifiManager.createWifiLock( WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader" );
		try
		{
			if (lock != null)
			{
				lock.setReferenceCounted( false );
				try
				{
					lock.acquire();
				}
				catch (UnsupportedOperationException ex)
				{
					ex.printStackTrace();
				}
			}

			String toFileName = toFile.getAbsolutePath();
			broadcastDownloading( fromUrl, toFileName, intent );

			// The progress listener keeps its own copy of the request intent, and a cancel that came first.
			progressListener = new ProgressListener( fromUrl, new Intent( intent ) );
			progressListener.cancelled = cancelled;
			HttpDownloader.download( fromUrl, toFile, acceptHeader, unacceptableMimeTypes, progressListener );
			return toFile;
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			broadcastError( fromUrl, ex.getMessage(), intent );
		}
		finally
		{
			// Checked because the acquire may have failed.
			if (lock != null && lock.isHeld())
			{
				lock.release();
			}
		}

		return null;
	}

	final class ProgressListener
			implements HttpDownloader.ProgressCallback
	{
		private long totalBytes;
		boolean cancelled;
		private String fromUri;
		private Intent requestIntent;

		ProgressListener( String fromUri, Intent requestIntent )
		{
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}

		/**
		 * A 100 MB total gives 5 MB chunks. A 10 MB total gives 0.5 MB, which is raised to the 2
		 * MB floor. An unknown total of 0 also gives 2 MB.
		 */
		@Override
		public final int getChunkSize()
		{
			// use 5% interval but never smaller than 2mb
			return Math.max( (int) (totalBytes * 0.05), 2 * 1024 * 1024 );
		}

		@Override
		public final void setTotalBytes( long totalBytes )
		{
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean reportProgress( long transferredBytes )
		{
			// Once cancelled, no more progress is sent; the flag itself is returned to the caller.
			if (!cancelled)
			{
				broadcastProgress( fromUri, transferredBytes, totalBytes, requestIntent );
			}

			return cancelled;
		}
	}
	/**
	 * Called when a file has been saved locally.
	 */
	private void broadcastDownloaded( String fromUrl, String toPath, Intent requestIntent )
	{
		// Request extras are copied first, so the URI and path put after them override any request
		// extras with the same keys.
		Intent intent = new Intent();
		intent.setAction( BROADCAST_DOWNLOADED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		if (requestIntent != null)
		{
			intent.putExtras( requestIntent );
		}

		intent.putExtra( EXTRA_FROM_URI, fromUrl );
		intent.putExtra( EXTRA_TO_PATH, toPath );

		localBroadcast.sendBroadcast( intent );
	}

	/**
	 * Called when download of a file has started.
	 */
	private void broadcastDownloading( String fromUrl, String toPath, Intent requestIntent )
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_DOWNLOADING );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		if (requestIntent != null)
		{
			intent.putExtras( requestIntent );
		}

		intent.putExtra( EXTRA_FROM_URI, fromUrl );
		intent.putExtra( EXTRA_TO_PATH, toPath );

		localBroadcast.sendBroadcast( intent );
	}

	/**
	 * Called to report download progress.
	 */
	private void broadcastProgress( String fromUrl, long transferredBytes, long totalBytes, Intent requestIntent )
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_PROGRESS );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		if (requestIntent != null)
		{
			intent.putExtras( requestIntent );
		}

		intent.putExtra( EXTRA_FROM_URI, fromUrl );
		intent.putExtra( EXTRA_PROGRESS_BYTES, transferredBytes );
		intent.putExtra( EXTRA_TOTAL_BYTES, totalBytes );

		localBroadcast.sendBroadcast( intent );
	}

	/**
	 * Called when the download is cancelled.
	 */
	private void broadcastCancelled( String fromUrl, Intent requestIntent )
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_CANCELLED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		if (requestIntent != null)
		{
			intent.putExtras( requestIntent );
		}

		intent.putExtra( EXTRA_FROM_URI, fromUrl );

		localBroadcast.sendBroadcast( intent );
	}

	/**
	 * Called when the download errors.
	 */
	private void broadcastError( String fromUrl, String errorMessage, Intent requestIntent )
	{
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		if (requestIntent != null)
		{
			intent.putExtras( requestIntent );
		}

		intent.putExtra( EXTRA_FROM_URI, fromUrl );
		intent.putExtra( EXTRA_ERROR_MESSAGE, errorMessage );

		localBroadcast.sendBroadcast( intent );
	}

}
