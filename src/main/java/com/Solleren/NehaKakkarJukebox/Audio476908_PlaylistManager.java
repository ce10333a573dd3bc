/*
 * Loads, expands and saves one playlist on the IntentService worker thread, records each phase as
 * a PlaylistStatus in private shared preferences, and reports each outcome through local
 * broadcasts. A load reads a PlaylistFile, checks its age, builds a Playlist and keeps it in the
 * static loadedPlaylist. An expand takes that static playlist, reads four string-array resources
 * and rebuilds it through a PlaylistBuilder, optionally saving it afterwards. A save writes the
 * static playlist. A cancel intent is acted on in onStartCommand on the main thread, which flags
 * the instance and cancels the current store or builder; the volatile fields are shared between
 * the two threads.
 */
package com.Solleren.NehaKakkarJukebox;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.Solleren.NehaKakkarJukebox.Playlist.PlaylistBuilder;
import com.Solleren.NehaKakkarJukebox.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio476908_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names carry a segment that EXTRA_PREFIX lacks, so senders must use
	 * these constants rather than building names by hand.
	 */
	private static final String ACTION_PREFIX = ("com.Solleren.NehaKakkarJukebox." + "Audio476908" ) + ".PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.Solleren.NehaKakkarJukebox.PlaylistManager.";
	/**
	 * Preference file holding only the STATUS key, so the last status outlives this service
	 * instance and can be read by readStatus.
	 */
	private static final String PREFERENCES_NAME = "com.Solleren.NehaKakkarJukebox.Audio476908.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Static so that an expand or save handled by a later instance still sees the playlist stored
	 * by an earlier successful load or expand.
	 */
	private static Playlist loadedPlaylist = null;
	/**
	 * Written by onHandleIntent on the worker thread and read by onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistFile playlistStore=null;
	private volatile PlaylistBuilder playlistExpander = null;
	/**
	 * Set by a cancel intent and never reset within this instance, so any later load or expand in
	 * the same instance reports itself as cancelled.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcastManager=null;
	
	public Audio476908_PlaylistManager()
	{
		super("Audio476908_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which loadPlaylist treats as "accept any age", unlike the one-day
	 * default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio476908_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, failed or cancelled. In the failed
	 * and cancelled cases no status is set here, so the caller sees whatever status was set before
	 * the call.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		
		// Stored in the field before load() so that onStartCommand and onDestroy can mark it
		// cancelled while the read is running.
		playlistStore = new PlaylistFile();
		if( playlistStore != null )
		{
			try
			{
				// Taken before load() so that the file's age is measured from the start of the
				// load.
				long timeNow = System.currentTimeMillis();

				// Attempt to load the playlist file
				playlistStore.load(this, filename );

				// Only a store that is neither cancelled nor FAILED after load() is turned into a
				// Playlist. A cancel from onStartCommand or onDestroy changes its state, so the
				// Playlist is skipped.
				if( false==playlistStore.isCancelled() && playlistStore.state!=PlaylistFile.FileState.FAILED ) 
				{
					// Example with the one-day default of 86,400,000 ms: a file modified 2 h ago
					// gives an age of 7,200,000 and is FRESH, while one modified 25 h ago gives
					// 90,000,000 and is STALE. A negative age, meaning lastModified lies in the
					// future, also counts as STALE unless maxAgeMillis is 0 or less.
					long fileAge = timeNow - playlistStore.lastModified;
					if( maxAgeMillis <=0 || (fileAge >= 0 && fileAge <= maxAgeMillis) )
					{
						// Instantiate an immutable version of the loaded file
						result = new Playlist( playlistStore, this);

						setStatus( PlaylistStatus.FRESH );
						AudioService.setActivePlaylist( result );

					}
					else
						setStatus( PlaylistStatus.STALE);
				}
			}
			catch(FileNotFoundException e)
			{
				// Caught ahead of IOException, of which it is a subclass, so that a missing file
				// gets its own NOT_FOUND status.
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return result;
	}

	/**
	 * Returns UNKNOWN when the key is absent. Enum valueOf throws IllegalArgumentException if the
	 * stored string does not name a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE);
		if( preferences!=null && preferences.contains( PREFERENCE_STATUS ))
		{
			status = PlaylistStatus.valueOf( preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}
	
	public static String getActionPrefix() { return ACTION_PREFIX; }

	static void setLoadedPlaylist( Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Starts false so that the rejected-input branch below falls through to the single error
		// broadcast at the end of the method.
		boolean success = false;
		if( playlist==null || filename==null || "".equals(filename)) // fails
			setStatus( PlaylistStatus.ERROR_SAVING );
		else
		{
			success = true;
			setStatus( PlaylistStatus.SAVING );

			// Not marked cancelled by onDestroy, because status stays SAVING for the whole write.
			playlistStore = new PlaylistFile(playlist);
			if( playlistStore != null )
			{
				try
				{
					DataOutputStream datastream = null;
					playlistStore.state = PlaylistFile.FileState.SAVING;
					try
					{
						// openFileOutput in MODE_PRIVATE creates the file in app-private storage
						// or truncates an existing one.
						datastream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
						playlistStore.write( datastream);
						playlistStore.state = PlaylistFile.FileState.SAVED;
					}
					catch(IOException e)
					{
						// Marks the store FAILED, then rethrows to the outer catch, which clears
						// success.
						playlistStore.state = PlaylistFile.FileState.FAILED;
						throw e;
					}
					finally
					{
						// The close runs even if the flush throws. An exception from either one
						// reaches the outer catch and marks the save as failed.
						if (datastream != null)
						{
							try
							{
								datastream.flush();
							} catch (IOException e)
							{
								throw e;
							}
							finally
							{
								datastream.close();
							}
							datastream = null;
						}
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					success = false;
				}
			}
			else
				return;
			
			if( success )
			{
				setStatus( PlaylistStatus.SAVED );
				Intent broadcast = new Intent();
				broadcast.setAction( BROADCAST_PLAYLIST_SAVED );
				broadcast.addCategory( Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast( broadcast );
			}
			else
				setStatus( PlaylistStatus.ERROR_SAVING );
		}
		// Reached with success false both for rejected input and for an I/O failure, so each
		// failed save sends exactly one ERROR broadcast.
		if( success == false)
			broadcastError( filename, null );
	}

	/**
	 * commit() writes synchronously, so readStatus sees the new value as soon as this returns.
	 * Every shown caller runs on the worker thread.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if( preferences!=null )
		{
			SharedPreferences.Editor editor = preferences.edit();
			if( editor!=null )
			{
				editor.putString( PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status name, so callers must call setStatus first to say which failure
	 * occurred.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction( BROADCAST_ERROR );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if( filename!=null )
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if( playlistId!=null )
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		broadcastManager.sendBroadcast( broadcast );
	}
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Convenience method to look up the saved status of this service manager to determine if a load or expand operation is under way.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method to look up the saved status of this service manager to determine if an expand operation is under way.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method to look up the saved status of this service manager to determine if a save operation is under way.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		// EXPANDING also counts here, since an expand ends in savePlaylist when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		PlaylistStatus status = readStatus(context);
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any onHandleIntent, so every broadcast path can use
		// broadcastManager without a null check.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Mark the playlist file as cancelled, if we're in the process of loading or saving.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.state == PlaylistFile.FileState.LOADING || 
				playlistStore.state == PlaylistFile.FileState.SAVING ))
			playlistStore.state = PlaylistFile.FileState.CANCELLED;

		// Runs on the main thread, possibly while the worker is inside build(). A builder that is
		// already done is left untouched.
		if (playlistExpander != null && (playlistExpander.sourceKind == PlaylistBuilder.BuilderSourceKind.PENDING || 
				playlistExpander.sourceKind == PlaylistBuilder.BuilderSourceKind.BUILDING ))
			playlistExpander.cancel();

		super.onDestroy();
	}

	/**
	 * Processes the intent to load, expand or save a playlist
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set before the extras are checked so that isLoading reports true for the whole
				// request.
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				final long maxAgeMillisecs = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY); // 1 day in milliseconds 

				if (filename != null && false==("".equals(filename)))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// A cancel that arrives after loadPlaylist has returned a playlist still wins
					// here, so no LOADED broadcast is sent. A cancelled builder left over from an
					// earlier expand in this instance also counts.
					if( cancelled || (this.playlistStore!=null && this.playlistStore.isCancelled()) || (this.playlistExpander!=null && this.playlistExpander.isCancelled() ))
					{
						setStatus( PlaylistStatus.CANCELLED_LOADING);
						broadcastError( filename, null );
					}
					else if( playlist!=null )
					{
						if( playlist!=null )
						{
							Intent broadcast = new Intent();
							broadcast.setAction( BROADCAST_PLAYLIST_LOADED );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT);
							// Stored statically only on success, so that later EXPAND and SAVE
							// intents act on this playlist.
							Audio476908_PlaylistManager.setLoadedPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId );

							broadcastManager.sendBroadcast( broadcast );
						}
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
						broadcast.addCategory( Intent.CATEGORY_DEFAULT);
						// Status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the
						// store ended FAILED without an exception.
						broadcast.putExtra(EXTRA_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast( broadcast );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
					
					broadcastError( filename, null );
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus( PlaylistStatus.EXPANDING );

				Playlist expandedPlaylist = null;
				
				// Without an earlier successful load or expand this is null, and the request goes
				// to the error branch at the bottom.
				Playlist playlist = Audio476908_PlaylistManager.loadedPlaylist;
				String playlistId=null;
				if( playlist != null )
				{
					playlistId = playlist.playlistId;
	
					// All four IDs must be supplied, because a missing one defaults to 0 and
					// getStringArray(0) throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra( EXTRA_FILENAME );
					// A null filename still passes, since "".equals(null) is false; with the flag
					// set, savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpand = false==("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					String[] files = null;
					String[] titles = null;
					String[] descriptions = null;
					String[] trackTypes = null;
					
					// The cancelled flag was set by onStartCommand while this intent was waiting
					// in the queue.
					if( cancelled ) // was cancelled while waiting
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, playlist.playlistId );
					}
					else if( playlist != null )
					{
						Resources resources = this.getResources();
						if( resources!=null )
						{
							// Stored in the field so that onStartCommand and onDestroy can cancel
							// it during build().
							playlistExpander = new PlaylistBuilder(playlist.playlistId, playlist.name);
							if( playlistExpander != null )
							{
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);

								// Carries the source fields of the loaded playlist over to the
								// rebuilt one.
								playlistExpander.filesSource = playlist.filesSource;
								playlistExpander.descriptionsSource = playlist.descriptionsSource;
								playlistExpander.titlesSource = playlist.titlesSource;
								playlistExpander.trackTypesSource = playlist.trackTypesSource;
								
								expandedPlaylist = playlistExpander.setTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel while waiting was reported above. A cancel during build() takes
					// priority over any result it returned.
					if( status==PlaylistStatus.CANCELLED_EXPANDING )
					{
					}
					else if( playlistExpander!=null && playlistExpander.isCancelled()  )
					{
						setStatus( PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError( null, playlistId );
					}
					else if( expandedPlaylist!=null )
					{
						setStatus( PlaylistStatus.EXPANDED );
						// AudioService and the static playlist are updated before the EXPANDED
						// broadcast goes out.
						AudioService.updatePlaylist( expandedPlaylist );
						
						if( expandedPlaylist!=null )
						{
							Intent broadcast = new Intent();
							broadcast.setAction( BROADCAST_PLAYLIST_EXPANDED );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT);
							Audio476908_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId );
	
							broadcastManager.sendBroadcast( broadcast );
						}

						// Runs after the EXPANDED broadcast, so status moves from EXPANDED through
						// SAVING to SAVED or ERROR_SAVING.
						if( saveAfterExpand )
							savePlaylist(expandedPlaylist, filename );			
					}
					else
					{
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						
						broadcastError( null, playlistId );
					}
	
				}
				else
				{
					// No playlist was loaded so could not expand
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
				}
			}
			else if( ACTION_SAVE.equals(action) )
			{
				setStatus( PlaylistStatus.SAVING );
				// Saves the statically held playlist; if none exists, savePlaylist sets
				// ERROR_SAVING and broadcasts an error.
				Playlist playlist = Audio476908_PlaylistManager.loadedPlaylist;
				String filename = intent.getStringExtra( EXTRA_FILENAME );

				savePlaylist(playlist, filename);
			}
			else if( ACTION_CANCEL.equals( action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Processes the intent to cancel loading or building the playlist, if either operation is underway
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so a cancel takes effect even while
		// the worker is busy.
		if( intent!=null )
		{
			String action = intent.getAction();
			if( ACTION_CANCEL.equals( action ))
			{
				cancelled = true;
				if( playlistStore!=null )
					playlistStore.state = PlaylistFile.FileState.CANCELLED;

				if( playlistExpander!=null )
					playlistExpander.cancel();
				// Stops the service, which leads to onDestroy. The cancel intent still goes
				// through super and is queued, but onHandleIntent ignores it.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
