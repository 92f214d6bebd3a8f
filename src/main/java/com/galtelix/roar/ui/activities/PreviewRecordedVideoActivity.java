/*
 * Plays back a recorded video passed as the intent's data URI, and lets the user copy it into a
 * public movies folder and share it. createIntent packs the URI and a share URL into the intent,
 * and onCreate reads them back. Playback starts as soon as the video is prepared, and the play
 * button stays visible only while the video is paused or finished. Sharing checks that external
 * storage is mounted, that write permission is held and that more than 10 MiB is free. It then
 * copies the file on a worker thread and hands the copy to ShareHelper on the UI thread. When
 * permission is missing, onRequestPermissionsResult either resumes the copy or sends the user to
 * the app's settings page.
 */
package com.galtelix.roar.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import android.widget.VideoView;

import com.galtelix.roar.helpers.ShareHelper;
import com.uc.alchemy.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PreviewRecordedVideoActivity extends AppCompatActivity {

	public static final String TAG = PreviewRecordedVideoActivity.class.getSimpleName();

	/**
	 * Intent extra key under which createIntent stores the share URL and onCreate reads it back.
	 */
	private static final String ARG_SHARE_URL = "SHARE_URL_PARAM";
	/**
	 * Request code given to requestPermissions. onRequestPermissionsResult does not compare it, so
	 * any permission result that reaches this activity is handled as the share request.
	 */
	private static final int REQUEST_PERMISSION_RW_SHARE = 1122;

	/**
	 * Shows the play button again once playback reaches the end, so the user can replay.
	 */
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener(){

		@Override
		public void onCompletion(MediaPlayer mp) {
			playButton.setVisibility(View.VISIBLE);
		}
	};

	private SimpleDateFormat dateFormat;
	/**
	 * Set when no rationale was due at request time. onRequestPermissionsResult reads it to decide
	 * whether to open the settings page, and clears it after every result.
	 */
	private boolean permissionRequested;
	private View playButton;
	private Drawable background;
	private String shareUrl;
	private String filePrefix;
	private Uri videoUri;
	private VideoView videoView;
	private Toolbar toolbar;
	/**
	 * Hides the play button and starts playback as soon as the video is ready, so the video plays
	 * on opening.
	 */
	private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			playButton.setVisibility(View.GONE);
			videoView.start();
		}
	};

	/**
	 * Returns null for a null context. The video URI travels as the intent data and the share URL
	 * as an extra.
	 */
	public static Intent createIntent( Context context, Uri uri, String shareUrl ) {
		if ( context == null ) return null;

		Intent intent = new Intent( context, PreviewRecordedVideoActivity.class );
		intent.setData( uri );
		intent.putExtra( ARG_SHARE_URL, shareUrl );

		return intent;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out );

		background = getResources().getDrawable( R.drawable.background );
		findViewById(android.R.id.content).setBackgroundDrawable(background);

		setContentView( R.layout.activity_preview_share_video );
		playButton = findViewById( R.id.play_btn );
		this.toolbar = (Toolbar) findViewById( R.id.toolbar );
		setSupportActionBar( toolbar );
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		getSupportActionBar().setTitle( "" );
		videoView = (VideoView) findViewById( R.id.video );

		videoUri = getIntent().getData();
		shareUrl = getIntent().getStringExtra( ARG_SHARE_URL );

		videoView.setVideoURI( videoUri );
		videoView.setOnCompletionListener( completionListener );
		videoView.setOnPreparedListener( preparedListener );
		// Timestamp pattern for shared file names: the date with dashes, a literal dash, then
		// hours, minutes and seconds joined by underscores, so the name holds no colons.
		dateFormat = new SimpleDateFormat( "yyyy-MM-dd'-'HH_mm_ss", Locale.US );
		filePrefix = getResources().getString( R.string.video_record_file_name_prefix );
	}

	@Override
	protected void onPause() {
		// Leaves the button visible on pause, so the paused state shows when the user returns.
		playButton.setVisibility( View.VISIBLE );
		videoView.pause();
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Restores full opacity after onBackPressed has set the background to alpha 0, in case the
		// activity is shown again.
		background.setAlpha( 255 );
	}

	/**
	 * Toggles playback and keeps the play button visible exactly when the video is not playing.
	 */
	public void clickOnPlayBtn( View view ) {
		if ( videoView.isPlaying() ) {
			playButton.setVisibility( View.VISIBLE );
			videoView.pause();
		} else {
			playButton.setVisibility( View.GONE );
			videoView.start();
		}
	}

	public void clickOnShareBtn( View view ) {
		if ( Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED ) ) {
			// The copy needs write access, so permission is requested here and the share resumes
			// from onRequestPermissionsResult.
			if ( android.support.v4.app.ActivityCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_DENIED ) {
				String[] strings = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				// No rationale is due on a first request or after the user chose not to be asked
				// again; only then is the flag set.
				if (!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale( this, strings[0] )) permissionRequested = true;
				android.support.v4.app.ActivityCompat.requestPermissions( this, strings, REQUEST_PERMISSION_RW_SHARE );
			} else {
				File directory = getMoviesDirectory();
				StatFs stat = new StatFs( directory.getAbsolutePath() );
				// Free space in whole MiB. For example, 5000 available blocks of 4096 bytes give
				// 20,480,000 bytes, which divide down to 19; since 19 is over 10, the copy goes
				// ahead.
				long availableSpace = stat.getAvailableBlocksLong() * stat.getBlockSizeLong() / ( 1024 * 1024 );
				if ( availableSpace > 10 ) copyAndShare( directory );
				else Toast.makeText( this, R.string.error_not_enough_memory_on_sd_card_msg, Toast.LENGTH_LONG ).show();
			}
		} else Toast.makeText( this, R.string.error_sd_card_unavailable_msg, Toast.LENGTH_LONG ).show();
	}

	private File getMoviesDirectory(){
		// Prefers the public movies folder when it already exists.
		File directory = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_MOVIES );
		if ( !directory.exists() ) {
			// fall back to a folder in the root of the external storage
			directory = new File( Environment.getExternalStorageDirectory(), "Sample Movies" );
			if ( !directory.exists() ) directory.mkdir();
		}

		return directory;
	}

	/**
	 * Copies all of src into dst through file channels with one transferTo call from offset 0. dst
	 * is created or overwritten, and both streams close even when an IOException propagates.
	 */
	public void copyFile( File src, File dst ) throws IOException {
		try ( FileInputStream inputStream = new FileInputStream( src );
				FileOutputStream outputStream = new FileOutputStream( dst ) ) {
			FileChannel inChannel = inputStream.getChannel();
			FileChannel outChannel = outputStream.getChannel();
			inChannel.transferTo( 0, inChannel.size(), outChannel );
		}
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		if ( item.getItemId() == android.R.id.home ) {
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected( item );
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
		super.onRequestPermissionsResult( requestCode, permissions, grantResults );

		// A grant goes straight to copyAndShare, using the same directory lookup as
		// clickOnShareBtn.
		if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
			copyAndShare( getMoviesDirectory() );
		} else if(grantResults.length > 0 && !android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale( this, permissions[0]) && permissionRequested) {
			Intent intent = new Intent( Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
			Uri uri = Uri.fromParts( "package", getPackageName(), null );
			intent.setData( uri );
			startActivityForResult(intent, 2211);
		}

		// Cleared after every result so the flag does not carry over into the next request.
		permissionRequested = false;
	}

	private void copyAndShare( final File directory ) {
		// The name is the prefix plus the current second, so two shares in the same second map to
		// one name, and the delete below replaces the earlier file.
		final  File target = new File( directory, String.format(Locale.US, "%s-%s.mp4", filePrefix, dateFormat.format( new Date() ) ) );
		if ( target.exists() ) target.delete();

		// The copy runs off the main thread, and the copy is shared once it is complete. An
		// IOException is only logged, and nothing is shared.
		new Thread( new Runnable() {
			@Override
			public void run() {
				try {
					// Reads the source from the URI's path, so the copy relies on the data URI
					// naming a file on disk.
					copyFile( new File(videoUri.getPath()), target );
					runOnUiThread( () -> ShareHelper.shareVideo(PreviewRecordedVideoActivity.this, target, shareUrl ) );
				} catch( IOException ioe ){
					Log.e( TAG, null, ioe );
				}
			}
		}).start();
	}

	@Override
	public void onBackPressed() {
		// Makes the background transparent before leaving; onStart sets it back to 255 if the
		// activity is shown again.
		background.setAlpha( 0 );
		super.onBackPressed();
	}
}
