/*
 * Adapts an ExoPlayer-based HLS pipeline to the android.media.MediaPlayer call surface, so callers
 * drive it with setDataSource, prepareAsync, start, seekTo and the MediaPlayer listener types.
 * setDataSource picks a renderer builder from the uri and moves the state to initialized.
 * prepareAsync then builds an ExoPlayerWrapper around that builder, wires in the surface, the
 * volume and any first-seek position, and prepares it paused. Playback events come back through
 * two inner listeners, which turn ExoPlayer states and load callbacks into the app's MediaPlayer
 * callbacks and update the shared mState bit set. Many MediaPlayer features are not supported and
 * throw UnsupportedOperationException.
 */
package com.letv.spo.mediaplayerex;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.TimeRange;
import com.google.android.exoplayer.chunk.Format;
import com.letv.spo.mediaplayerex.exo.ExoPlayerWrapper;
import com.letv.spo.mediaplayerex.exo.HlsRendererBuilder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An instance plays another source only after reset, since prepareAsync requires the state to be
 * exactly INITIALIZED.
 */
public class SpoPlayer extends MediaPlayerEx {

	private final static String TAG = "SpoPlayer";

	/**
	 * Shared by all instances; each constructor takes the next value, starting at 1, so mConnId
	 * tags this player's log lines uniquely within the process.
	 */
	static private AtomicInteger mNextConnId = new AtomicInteger(1);

	private int mConnId;
	private int mPid;
	private Uri mUrl;
	private Context mContext;
	private EventLogger mEventLogger;
	private Surface msurface;
	private ExoPlayerWrapper mPlayer;
	private ExoPlayerListener mPlayerListener;
	private ExoPlayerInfoListener mPlayerInfoListener;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private SurfaceHolder mSurfaceHolder;
    /**
     * Start position in ms taken from the "first-seek" header; zero means start from the
     * beginning, and reset sets it back to zero.
     */
    private long firstSeek;
    /**
     * Set by seekTo and cleared when the player reaches ready, so onStateChanged reports a seek
     * completion once per seek.
     */
    private boolean isSeeking;

	public SpoPlayer() {
		super();

		mConnId = mNextConnId.getAndIncrement();
		mPid = android.os.Process.myPid();
		// A plain assignment, not a bit: IDLE and INITIALIZED are whole values, while prepareAsync
		// and the listener OR further flags on top of INITIALIZED.
		mState = MEDIA_PLAYER_IDLE;
	}

	// android.media.MediaPlayer methods
	public void setDataSource(Context context, Uri uri) throws IOException {
		// getRendererBuilder throws IllegalStateException for a uri without m3u8; the fields above
		// it are already assigned then, but the state stays unchanged.
		Log.d(TAG, "[" + mConnId + "] setDataSource(" + uri.toString() + ")");

		mContext = context;
		mUrl = uri;
		// Fresh listener objects per data source; prepareAsync registers these with the new
		// wrapper.
		mPlayerListener = new ExoPlayerListener();
		mPlayerInfoListener = new ExoPlayerInfoListener();
		mEventLogger = new EventLogger();
		mRendererBuilder = getRendererBuilder(mContext, uri);
		mState = MEDIA_PLAYER_INITIALIZED;

		Log.d(TAG, "[" + mConnId + "] setDataSource done");
	}

	/**
	 * Unlike the Context overload, it keeps the existing mContext, which is null unless a Context
	 * overload ran before, and passes that to getRendererBuilder for the user agent.
	 */
	public void setDataSource(String path) {
		Log.d(TAG, "[" + mConnId + "] setDataSource(" + path + ")");

		mUrl = Uri.parse(path);
		mPlayerListener = new ExoPlayerListener();
		mPlayerInfoListener = new ExoPlayerInfoListener();
		mEventLogger = new EventLogger();
		mRendererBuilder = getRendererBuilder(mContext, Uri.parse(path));
		mState = MEDIA_PLAYER_INITIALIZED;

		Log.d(TAG, "[" + mConnId + "] setDataSource done");
	}

	/**
	 * Delegates to the two-argument overload, then reads the optional start position from the
	 * "first-seek" header.
	 */
	public void setDataSource(Context context, Uri uri,
			Map<String, String> headers) {
		Log.d(TAG, "[" + mConnId + "] setDataSource(" + uri.toString() + ")");

		try {
			setDataSource(context, uri);
			if (headers != null) {
                Iterator<Map.Entry<String, String>> iterator = headers.entrySet().iterator();
                while(iterator.hasNext()){
                	Map.Entry<String, String> entry = iterator.next();
                    Log.d(TAG, "\t" + entry.getKey() + " : " + entry.getValue());
                }
                // A headers map without "first-seek" gives parseLong(null), whose
                // NumberFormatException lands in the last catch; for example {"first-seek":
                // "30000"} sets firstSeek to 30000 ms.
                String first_seek = headers.get("first-seek");
                firstSeek = Long.parseLong(first_seek);
                Log.d(TAG, "[" + mConnId + "] first-seek at time " + firstSeek + " ms");
			}
		} catch (IOException e) {
			// An IOException from the delegate is only printed; the method still returns normally.
			e.printStackTrace();

		} catch (IllegalStateException e) {
			// A non-m3u8 uri is refused here, as by the two-argument overload.
			throw e;
		}catch (Exception e) {
			// Any other non-IO failure falls back to starting at 0.
			firstSeek = 0;
		}

		Log.d(TAG, "[" + mConnId + "] setDataSource done");
	}

	/**
	 * File descriptors are rejected, both with and without offset and length; only uris reach a
	 * renderer builder.
	 */
	public void setDataSource(FileDescriptor fd) {
		Log.d(TAG, "[" + mConnId + "] setDataSource fd=" + fd.toString());
		throw new UnsupportedOperationException();
	}

	public void setDataSource(FileDescriptor fd, long offset, long length) {
		Log.d(TAG, "[" + mConnId + "] setDataSource fd=" + fd.toString()
				+ ", offset=" + offset + ", length=" + length);
		throw new UnsupportedOperationException();
	}

	/**
	 * Chooses the pipeline by substring: any uri whose text contains m3u8 anywhere, the query
	 * included, gets an HlsRendererBuilder; anything else is refused.
	 */
	private ExoPlayerWrapper.RendererBuilder getRendererBuilder(Context context, Uri uri) {
		String userAgent = Utils.getUserAgent(context, "ExoPlayerWrapper");
		if (uri.toString().contains("m3u8")) {
			return new HlsRendererBuilder(context, userAgent, uri.toString());
		} else {
			throw new IllegalStateException("Unsupported source: " + uri);
		}
	}

	public void prepareAsync() {
		Log.d(TAG, "[" + mConnId + "] prepareAsync");
		// Cleared so a seek flag left from an earlier session does not report a seek completion
		// when the new player first becomes ready.
		isSeeking = false;
		synchronized (mStateLock) {
			// Exact equality: a second call made while PREPARING (2|4 = 6) or later fails, as does
			// a call before setDataSource or after reset.
			if (mState != MEDIA_PLAYER_INITIALIZED) {
				throw new IllegalStateException("prepare failed from the state: " + mState);
			}
			mPlayer = new ExoPlayerWrapper(mRendererBuilder);
			// The start position is set on the wrapper before prepare, so playback begins there
			// instead of at 0.
			if (firstSeek != 0) {
			   mPlayer.setCurrentPosition(firstSeek);
			}
	        mPlayer.addListener(mPlayerListener);
	        mPlayer.addListener(mEventLogger); 
	        mPlayer.setInfoListener(mPlayerInfoListener);

			// When both a holder and a Surface are stored, the Surface is applied second.
			if (mSurfaceHolder != null) {
				mPlayer.setSurface(mSurfaceHolder.getSurface());
			}
			
			if (msurface != null) {
				mPlayer.setSurface(msurface);
			}

			mPlayer.prepare();
			mPlayer.setVolume(mLeftVolume, mRightVolume);
			// Prepared paused; start() later sets playWhenReady to true.
			mPlayer.setPlayWhenReady(false);
			// OR keeps INITIALIZED, giving 2 | 4 = 6; onStateChanged swaps PREPARING for PREPARED
			// when the player first reports ready.
			mState |= MEDIA_PLAYER_PREPARING;
		}

		Log.d(TAG, "[" + mConnId + "] prepareAsync done");
	}

	/**
	 * Returns as soon as prepareAsync has started preparation; readiness is reported later through
	 * the OnPreparedListener, since this call does not wait for it.
	 */
	public void prepare() {
		Log.d(TAG, "[" + mConnId + "] prepare");

		prepareAsync();

		Log.d(TAG, "[" + mConnId + "] prepare done");
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	/**
	 * Replaces any SurfaceHolder, so keep-screen-on handling stops applying; the surface is stored
	 * for a later prepareAsync and passed on now if a player already exists.
	 */
	public void setSurface(Surface surface) {
		Log.v(TAG, "[" + mConnId + "] setSurface()");
		msurface = surface;
		if (mScreenOnWhilePlaying && surface != null) {
			Log.w(TAG, "[" + mConnId
					+ "] setScreenOnWhilePlaying(true) is ineffective for Surface");
		}
		mSurfaceHolder = null;
		if(mPlayer != null) {
		    mPlayer.setSurface(surface);
		}
		updateSurfaceScreenOn();
	}
	
	/**
	 * Keep-screen-on works only through a SurfaceHolder; with a bare Surface nothing happens.
	 */
	private void updateSurfaceScreenOn() {
        if (mSurfaceHolder != null) {
            mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying);
        }
	}

	/**
	 * A null holder detaches the player's output surface.
	 */
	public void setDisplay(SurfaceHolder surfaceHolder) {
		Log.d(TAG, "[" + mConnId + "] setDisplay");

		mSurfaceHolder = surfaceHolder;

		Surface surface = null;
		if (surfaceHolder != null) {
			surface = surfaceHolder.getSurface();
		}
		
		if(mPlayer != null) {
		    mPlayer.setSurface(surface);
		}

        updateSurfaceScreenOn();

		Log.d(TAG, "[" + mConnId + "] setDisplay done");
	}

	public void start() throws IllegalStateException {
		Log.d(TAG, "[" + mConnId + "] start");

		// Allowed while still preparing as well as when prepared: with 10 (INITIALIZED|PREPARED)
		// the mask 8|4 gives 8, so it proceeds; from 2, before prepareAsync, it throws.
		if ((mState & (MEDIA_PLAYER_PREPARED | MEDIA_PLAYER_PREPARING)) == 0) {
			throw new IllegalStateException("start failed from the state: "
					+ mState);
		}

		// If still preparing, playback begins as soon as the player becomes ready.
		mPlayer.setPlayWhenReady(true);
		mState |= MEDIA_PLAYER_STARTED;
		
		Log.d(TAG, "[" + mConnId + "] start done");
	}
	
    /**
     * Drops every listener reference before releasing the wrapper, so callbacks arriving
     * afterwards reach none of the app's listeners; mState is left as it was.
     */
    public void release() {
        Log.d(TAG, "disconnect(" + mConnId + ") from pid " + mPid);

        mOnPreparedListener = null;
        mOnInfoListener = null;
        mPlayerInfoListener = null;
        mPlayerListener = null;
        mOnBufferingUpdateListener = null;
        mOnCompletionListener = null;
        mOnSeekCompleteListener = null;
        mOnErrorListener = null;
        mOnVideoSizeChangedListener = null;
        mOnTimedTextListener = null;

        if (mPlayer != null) {
           mPlayer.release();
           mPlayer = null;
        }
        
        Log.d(TAG, "[" + mConnId + "] disconnect done");
    }

	/**
	 * After reset a new setDataSource is needed, since prepareAsync demands the INITIALIZED state.
	 */
	public void reset() {
		Log.d(TAG, "[" + mConnId + "] reset");
		// The app's listeners stay set, as MediaPlayer's reset keeps them.
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		firstSeek = 0;
		mState = MEDIA_PLAYER_IDLE;
	}

	/**
	 * Needs a player from prepareAsync; the wrapper's long millisecond duration is narrowed to
	 * int.
	 */
	public int getDuration() {
		int duration = (int) mPlayer.getDuration();

		Log.d(TAG, "[" + mConnId + "] getDuration:" + duration);

		return duration;
	}

	/**
	 * Returns 0 before prepareAsync and after release or reset.
	 */
	public int getCurrentPosition() {
		Log.v(TAG, "[" + mConnId + "] getCurrentPosition");
		if (mPlayer != null) {
			int currentposition = (int) mPlayer.getCurrentPosition();
			Log.v(TAG, "\t " + currentposition);
			return currentposition;
		}
		return 0;
		
	}
	
	/**
	 * Ignored without a player; otherwise an info event carrying the target ms goes out before the
	 * seek, and isSeeking makes the next ready state report the seek as complete.
	 */
	public void seekTo(int msec) {
        if (mPlayer == null) {
            return;
        }    
	    Log.d(TAG, "[" + mConnId + "] seekTo(" + msec + ")");
	    // seeking start
	    notifyOnInfo(901, msec);
        mPlayer.seekTo(msec);
        isSeeking = true;
	}

	public boolean isPlaying() {
		Log.d(TAG, "[" + mConnId + "] isPlaying");
		if (mPlayer != null) {
			int playbackstate = mPlayer.getPlaybackState();
			boolean playwhenready = mPlayer.getPlayWhenReady();
			// True while buffering or still preparing after start(), false once playback has ended.
			if (playwhenready && playbackstate != ExoPlayer.STATE_ENDED) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Like stop, needs a player from prepareAsync; only playWhenReady changes, and mState gets no
	 * PAUSED bit.
	 */
	public void pause() {
		Log.d(TAG, "[" + mConnId + "] pause");

		mPlayer.setPlayWhenReady(false);

		Log.d(TAG, "[" + mConnId + "] pause done");
	}

	/**
	 * Stops the wrapper; mState is left unchanged.
	 */
	public void stop() {
		Log.d(TAG, "[" + mConnId + "] stop");

		mPlayer.stop();

		Log.d(TAG, "[" + mConnId + "] stop done");
	}

	// listener
	private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
	private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
	private MediaPlayer.OnTimedTextListener mOnTimedTextListener;
	private MediaPlayer.OnErrorListener mOnErrorListener;
	private MediaPlayer.OnInfoListener mOnInfoListener;

	public void setOnBufferingUpdateListener(
			MediaPlayer.OnBufferingUpdateListener listener) {
		mOnBufferingUpdateListener = listener;
	}

	public void setOnSeekCompleteListener(
			MediaPlayer.OnSeekCompleteListener listener) {
		mOnSeekCompleteListener = listener;
	}

	public void setOnVideoSizeChangedListener(
			MediaPlayer.OnVideoSizeChangedListener listener) {
		mOnVideoSizeChangedListener = listener;
	}

	public void setOnTimedTextListener(MediaPlayer.OnTimedTextListener listener) {
		mOnTimedTextListener = listener;
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
		mOnInfoListener = listener;
	}

	public void setOnCompletionListener(
			MediaPlayer.OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	/**
	 * Receives the wrapper's diagnostic callbacks; only buffering percent, the first drawn frame
	 * and seek completion reach the app, while the load callbacks are only logged.
	 */
	private class ExoPlayerInfoListener implements
			ExoPlayerWrapper.InfoListener {

		@Override
		public void onVideoFormatEnabled(Format format, int trigger,
				long mediaTimeMs) {
		}

		@Override
		public void onAudioFormatEnabled(Format format, int trigger,
				long mediaTimeMs) {
		}

		@Override
		public void onDroppedFrames(int count, long elapsedMs) {
		}

		@Override
		public void onBandwidthSample(int elapsedMs, long bytes,
				long bitrateEstimate) {
		}

		@Override
		public void onLoadStarted(int sourceId, long length, int type,
				int trigger, Format format, long mediaStartTimeMs,
				long mediaEndTimeMs) {
			Log.d(TAG, "[" + mConnId + "] onLoadStarted mediaStartTimeMs="
					+ mediaStartTimeMs + ", mediaEndTimeMs=" + mediaEndTimeMs);
		}

		@Override
		public void onLoadCompleted(int sourceId, long bytesLoaded, int type,
				int trigger, Format format, long mediaStartTimeMs,
				long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs) {
			Log.d(TAG, "[" + mConnId + "] onLoadCompleted mediaStartTimeMs="
					+ mediaStartTimeMs + ", mediaEndTimeMs=" + mediaEndTimeMs +
					", elapsedRealtimeMs=" + elapsedRealtimeMs +
					", loadDurationMs=" + loadDurationMs);
		}

		@Override
		public void onBufferingUpdate(int percent) {
			Log.d(TAG, "onBufferingUpdate, percent=" + percent);
			notifyOnBufferingUpdate(percent);
		}

		@Override
		public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {
		}

		@Override
		public void onAvailableRangeChanged(TimeRange availableRange) {
		}

		@Override
		public void onLoadingChanged(boolean loading) {
		}

		@Override
		public void onDrawnToSurface(Surface surface) {
			Log.d(TAG, "[" + mConnId + "] render start");
			notifyOnInfo(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
		}

		/**
		 * Forwards each seek completion from the wrapper, whatever the value of isSeeking.
		 */
		@Override
		public void onSeekComplete() {
			Log.d(TAG, "[" + mConnId + "] seekComplete");
			if (null != mOnSeekCompleteListener) {
				mOnSeekCompleteListener.onSeekComplete(SpoPlayer.this);
			}
		}

	}

	/**
	 * Values 1 and 2 are assigned whole; from 4 up each is a single bit that can be ORed onto the
	 * state.
	 */
	public static final int MEDIA_PLAYER_IDLE = 1;
	public static final int MEDIA_PLAYER_INITIALIZED = 2;
	public static final int MEDIA_PLAYER_PREPARING = 1 << 2;
	public static final int MEDIA_PLAYER_PREPARED = 1 << 3;
	public static final int MEDIA_PLAYER_STARTED = 1 << 4;
	public static final int MEDIA_PLAYER_PAUSED = 1 << 5;
	public static final int MEDIA_PLAYER_STOPPED = 1 << 6;
	public static final int MEDIA_PLAYER_PLAYBACK_COMPLETE = 1 << 7;

	/**
	 * Guards only the check-and-build in prepareAsync; the listener and start() change mState
	 * without it.
	 */
	private final Object mStateLock = new Object();
	private int mState;
	/**
	 * True from a BUFFERING_START info, which is sent only after preparation, until the matching
	 * BUFFERING_END.
	 */
	private boolean mIsBuffering = false;

	private ExoPlayerWrapper.RendererBuilder mRendererBuilder;

	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	private boolean mScreenOnWhilePlaying;
	private float mLeftVolume = 1.0f;
	private float mRightVolume = 1.0f;

	/**
	 * Turns the wrapper's playback state changes into MediaPlayer-style callbacks in three passes:
	 * closing a buffering episode, finishing preparation, then handling each state.
	 */
	private class ExoPlayerListener implements
			ExoPlayerWrapper.Listener {

		@Override
		public void onStateChanged(boolean playWhenReady, int playbackState) {
			Log.d(TAG, "onStateChanged: " + playbackState);

			// Leaving buffering into ready or ended closes the buffering episode. Any
			// pending seek is completed here and isSeeking is cleared, so the ready case below
			// will not report it a second time.
			if (mIsBuffering) {
				switch (playbackState) {
				case ExoPlayer.STATE_READY:
                case ExoPlayer.STATE_ENDED:
					if (mIsBuffering) {
						notifyOnInfo(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
						mIsBuffering = false;
					}
					if (isSeeking) {
						isSeeking = false;
						Log.d(TAG, "[" + mConnId + "], Seek Complete");
						if(null != mOnSeekCompleteListener) {
							mOnSeekCompleteListener.onSeekComplete(SpoPlayer.this);
						}		
					}		
					break;
				default:
					break;
				}
			}

			// Runs once per preparation: after the first READY clears PREPARING, later READY
			// states skip this block. Example: 6 becomes 14, then 10.
			if ((mState & MEDIA_PLAYER_PREPARING) != 0) {
				switch (playbackState) {
				case ExoPlayer.STATE_READY:
					Log.d(TAG, "[" + mConnId + "] prepared");
					mState |= MEDIA_PLAYER_PREPARED;
					mState &= ~MEDIA_PLAYER_PREPARING;
					notifyOnPrepared();
					break;

				default:
					break;
				}
			}

			switch (playbackState) {
			// An idle report counts as playback completion and sets that bit.
			case ExoPlayer.STATE_IDLE:
				mState |= MEDIA_PLAYER_PLAYBACK_COMPLETE;
				notifyOnCompletion();
				break;
			case ExoPlayer.STATE_PREPARING:
				if ((mState & MEDIA_PLAYER_PREPARING) == 0) {
					Log.e(TAG, "[" + mConnId + "] mState is not preparing (" + mState + ") when receive preparing from exo");
				}
				break;
			case ExoPlayer.STATE_BUFFERING:
				// maybe be triggerd when first prepare
				if ((mState & MEDIA_PLAYER_PREPARING) == 0) { 
					if (!mIsBuffering) {
						mIsBuffering = true;
						notifyOnInfo(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
					}
				}
				break;
			case ExoPlayer.STATE_READY:
				if (isSeeking) {
					Log.d(TAG, "[" + mConnId + "], Seek Complete");
					isSeeking = false;
					if(null != mOnSeekCompleteListener) {
						mOnSeekCompleteListener.onSeekComplete(SpoPlayer.this);
					}
				}
			    break;
			// When buffering ends straight into ENDED, the app gets BUFFERING_END first, then
			// completion.
			case ExoPlayer.STATE_ENDED:
				notifyOnCompletion();
				break;
			default:
				break;
			}
		}

		/**
		 * Each error is reported as MEDIA_ERROR_UNKNOWN with extra MEDIA_ERROR_IO, whatever the
		 * exception.
		 */
		@Override
		public void onError(Exception e) {
			Log.d(TAG, "onError: Exception");
			notifyOnError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}

		/**
		 * Stores the size for getVideoWidth and getVideoHeight before telling the app; rotation
		 * and pixel ratio are not passed on.
		 */
		@Override
		public void onVideoSizeChanged(int width, int height,
				int unappliedRotationDegrees, float pixelWidthHeightRatio) {
			mVideoWidth = width;
			mVideoHeight = height;
			if (mOnVideoSizeChangedListener != null) {
				mOnVideoSizeChangedListener.onVideoSizeChanged(SpoPlayer.this,
						width, height);
			}

		}

		/**
		 * Progress is forwarded only inside a buffering episode started by onStateChanged.
		 */
		@Override
		public void onMediaInfoBufferingUpdated(final int progress) {
			if (mIsBuffering) {
				Log.d(TAG, "MEDIA_INFO_BUFFERING_PERCENT(704), progress=" + progress);
				notifyOnInfo(704, progress);
			}
		}

	}

	/**
	 * Each notify helper skips silently when no listener is set, as after release.
	 */
	private void notifyOnCompletion() {
		if (mOnCompletionListener != null) {
			mOnCompletionListener.onCompletion(this);
		}
	}
	
	private void notifyOnPrepared() {
		if (mOnPreparedListener != null) {
			mOnPreparedListener.onPrepared(this);
		}
	}
	
	private void notifyOnInfo(int what, int extra) {
		Log.d(TAG, "[" + mConnId + "] notify(" + what + ", " + extra + ")");
		if (mOnInfoListener != null) {
			mOnInfoListener.onInfo(this, what, extra);
		}
	}
	
	private void notifyOnError(int what, int extra) {
		Log.d(TAG, "[" + mConnId + "] notify Error(" + what + ", " + extra + ")");
		if (mOnErrorListener != null) {
			mOnErrorListener.onError(this, what, extra);
		}
	}
	
	private void notifyOnBufferingUpdate(int percent) {
		if (mOnBufferingUpdateListener != null) {
			mOnBufferingUpdateListener.onBufferingUpdate(this, percent);
		}
	}

	// getter
	public ExoPlayerWrapper getExoPlayer() {
		return mPlayer;
	}

	/**
	 * Acts only on a change; the flag is stored even without a holder and applied when setDisplay
	 * supplies one.
	 */
	public void setScreenOnWhilePlaying(boolean screenOn) {
		if (mScreenOnWhilePlaying != screenOn) {
			if (screenOn && mSurfaceHolder == null) {
				Log.w(TAG, "[" + mConnId
						+ "] setScreenOnWhilePlaying(true) is ineffective without SurfaceHolder");
			}
			mScreenOnWhilePlaying = screenOn;
			updateSurfaceScreenOn();
		}
	}

	public int getVideoWidth() {
		return mVideoWidth;
	}

	public int getVideoHeight() {
		return mVideoHeight;
	}

	/**
	 * Like the other unsupported features below, throws instead of silently ignoring the request.
	 */
	public void setVideoScalingMode(int scalingmode) {
		throw new UnsupportedOperationException();
	}

	public void setWakeMode(Context context, int mode) {
		throw new UnsupportedOperationException();
	}

	public void setNextMediaPlayer(MediaPlayer next) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Accepted and ignored, so callers that set a stream type before preparing do not fail.
	 */
	public void setAudioStreamType(int streamtype) {
		// do nothing
	}

	public void setAudioAttributes(AudioAttributes attributes)
			throws IllegalArgumentException {
		throw new UnsupportedOperationException();
	}

	public void setLooping(boolean looping) {
		throw new UnsupportedOperationException();
	}

	public boolean isLooping() {
		throw new UnsupportedOperationException();
	}

	public void setVolume(float leftVolume, float rightVolume) {
		// Kept, so that a volume set before prepareAsync reaches the player it makes.
		mLeftVolume = leftVolume;
		mRightVolume = rightVolume;
		if (mPlayer != null) {
			mPlayer.setVolume(leftVolume, rightVolume);
		}
	}

	public void setAudioSessionId(int sessionId)
			throws IllegalArgumentException, IllegalStateException {
		throw new UnsupportedOperationException();
	}

	public int getAudioSessionId() {
		return super.getAudioSessionId();
	}

	public void attachAuxEffect(int effectId) {
		throw new UnsupportedOperationException();
	}

	public void setAuxEffectSendLevel(float level) {
		throw new UnsupportedOperationException();
	}

	public MediaPlayer.TrackInfo[] getTrackInfo()
			throws IllegalStateException {
		throw new UnsupportedOperationException();
	}

	@Override
	public void addTimedTextSource(String path, String mimeType) {
	    throw new UnsupportedOperationException();
	}

	public void addTimedTextSource(Context context, Uri uri, String mimeType) {
		throw new UnsupportedOperationException();
	}

	public void addTimedTextSource(FileDescriptor fd, String mimeType) {
		throw new UnsupportedOperationException();
	}

	public void addTimedTextSource(FileDescriptor fd, long offset, long length,
			String mime) {
		throw new UnsupportedOperationException();
	}

	public int getSelectedTrack(int trackType)
			throws IllegalStateException {
		throw new UnsupportedOperationException();
	}

	public void selectTrack(int index) throws IllegalStateException {
		throw new UnsupportedOperationException();
	}

	public void deselectTrack(int index) throws IllegalStateException {
		throw new UnsupportedOperationException();
	}
}
