/*
 * Loads an AudioCacheMap from a named file on the IntentService worker thread, registers it with
 * AudioCacheService, and reports LOADED, CANCELLED, FILE_NOT_FOUND or ERROR through local
 * broadcasts that copy the request's extras. A CANCEL intent is handled on the main thread in
 * onStartCommand by cancelling the signal of the load in progress; onDestroy does the same. Each
 * load gets a new signal, so a cancel stops only the current load, not loads queued after it.
 */
package com.Solleren.NehaKakkarJukebox;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading audio cache files
 */
public class AudioCacheLoader extends IntentService
{
	private LocalBroadcastManager broadcastManager=null;
	/**
	 * Replaced at the start of each load and read by onStartCommand and onDestroy on the main
	 * thread.
	 */
	private Cancellable cancelSignal;

	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		if( cancelSignal!=null )
		{
			cancelSignal.cancel();
			cancelSignal = null;
		}
		super.onDestroy();
	}

	/**
	 * Loads a cache file and broadcasts a message when complete
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A cancel was handled in onStartCommand; it is queued only so the service stops after
		// the loads queued before it.
		if( "com.Solleren.NehaKakkarJukebox.AudioCacheLoader.action.CANCEL".equals(intent.getAction()) )
			return;

		// This key differs from the PlaylistManager's EXTRA_FILENAME.
		String filename = intent.getStringExtra("com.Solleren.NehaKakkarJukebox.extra.FILENAME");

		if( filename==null || filename.length()<=0 )
		{
			Intent broadcast = new Intent();
			broadcast.setAction( "com.Solleren.NehaKakkarJukebox.AudioCacheLoader.broadcast.ERROR" );
			broadcast.addCategory( Intent.CATEGORY_DEFAULT);
			if( intent==null )
				broadcastManager.sendBroadcast(broadcast);
			else
			{
				// Copies every extra of the request, so receivers can match the error to their own
				// request.
				broadcast.putExtras( intent );
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		else
		{
			// Kept in a local too, since onDestroy clears the field while this load runs.
			Cancellable signal = new CancelSignal();
			cancelSignal = signal;
			try
			{
				AudioCacheMap map = new AudioCacheMap(null);
				map.load(this, filename, signal);

				// Checked after load() returns; a cancelled map is never registered with
				// AudioCacheService.
				if( signal.isCancelled() )
				{
					Intent broadcast = new Intent();
					broadcast.setAction( "com.Solleren.NehaKakkarJukebox.AudioCacheLoader.broadcast.CANCELLED" );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT);
					if( intent!=null )
						broadcast.putExtras( intent.getExtras() );

					broadcast.putExtra("com.Solleren.NehaKakkarJukebox.extra.FILENAME", filename);

					broadcastManager.sendBroadcast(broadcast);
				}
				else
				{
					// Registered before the LOADED broadcast, so receivers can look the map up as
					// soon as it arrives.
					AudioCacheService.putCacheMap(filename, map);

					Intent broadcast = new Intent();
					broadcast.setAction( "com.Solleren.NehaKakkarJukebox.AudioCacheLoader.broadcast.LOADED" );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT);
					if( intent!=null )
						broadcast.putExtras( intent.getExtras() );

					broadcastManager.sendBroadcast(broadcast);
				}

			}
			catch( FileNotFoundException e )
			{
				Intent broadcast = new Intent();
				broadcast.setAction( "com.Solleren.NehaKakkarJukebox.AudioCacheLoader.broadcast.FILE_NOT_FOUND" );
				broadcast.addCategory( Intent.CATEGORY_DEFAULT);
				if( intent==null )
					broadcastManager.sendBroadcast(broadcast);
				else
				{
					broadcast.putExtras( intent.getExtras() );
					broadcastManager.sendBroadcast(broadcast);
				}

			}
			catch (IOException e)
			{
				e.printStackTrace();
				Intent broadcast = new Intent();
				broadcast.setAction( "com.Solleren.NehaKakkarJukebox.AudioCacheLoader.broadcast.ERROR" );
				broadcast.addCategory( Intent.CATEGORY_DEFAULT);
				if( intent==null )
					broadcastManager.sendBroadcast(broadcast);
				else
				{
					broadcast.putExtras( intent.getExtras() );
					broadcastManager.sendBroadcast(broadcast);
				}
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if( intent!=null )
		{
			String action = intent.getAction();
			// Cancels only the load in progress. The intent still passes through super, so it is
			// queued and then ignored by onHandleIntent.
			if( action!=null && action.equals("com.Solleren.NehaKakkarJukebox.AudioCacheLoader.action.CANCEL" ))
			{
				if( cancelSignal!=null )
					cancelSignal.cancel();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
