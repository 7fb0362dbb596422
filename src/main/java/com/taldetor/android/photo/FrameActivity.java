package com.taldetor.android.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.taldetor.android.L;
import com.taldetor.android.PhotoContext;
import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.ads.TaldetorAdManager;
import com.taldetor.android.ads.TaldetorAdView;
import com.taldetor.android.photo.view.FrameView;
import com.taldetor.android.ui.share.SaveExportActivity;

import java.io.File;

import org.json.JSONObject;

/**
 * Edits the photo inside the frame chosen in SelectFrameActivity (int extra "frame": 0..10, or -1
 * for Frame.downloadedBitmap): effects picked in SelectEffectActivity, undo, preview of the
 * composite and the way to SaveExportActivity.
 */
public class FrameActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	public static final String TAG = "FrameActivity - ";

	/**
	 * Matched in onActivityResult; other results are ignored.
	 */
	private static final int REQUEST_SELECT_EFFECT = 1;

	/** True while the preview is shown; FrameView then leaves touches alone. */
	public static boolean isOpenPreviewDialog = false;

	final Handler handler = new Handler();
	Activity self = this;

	private FrameView frameView = null;
	private TextView effectText = null;
	private ViewGroup seekPanel = null;
	private Button undoButton = null;
	private View previewPanel = null, previewLoading = null, previewBody = null;
	private ImageView previewImage = null;
	private Bitmap previewBitmap = null;
	/**
	 * Matches the zoom panel that onCreate opens.
	 */
	private int currentEffect = Effects.ZOOM;
	private TaldetorAdView taldetorAdView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// FrameView fits itself to the whole screen, so no title and no status bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.frame_layout);

		// Static, so a previous editor instance may have left it true.
		isOpenPreviewDialog = false;

		// FrameView closes this activity itself when the photo or frame cannot be loaded.
		frameView = new FrameView(this, getIntent().getIntExtra("frame", 0));
		((ViewGroup) findViewById(R.id.framePanelId)).addView(frameView);

		findViewById(R.id.button_effects_id).setOnClickListener(this);
		findViewById(R.id.button_preview_id).setOnClickListener(this);
		findViewById(R.id.button_save_id).setOnClickListener(this);
		findViewById(R.id.shareButtonId).setOnClickListener(this);
		undoButton = (Button) findViewById(R.id.button_undo_id);
		undoButton.setOnClickListener(this);

		effectText = (TextView) findViewById(R.id.effect_text_id);
		seekPanel = (ViewGroup) findViewById(R.id.seek_panel_id);
		previewPanel = findViewById(R.id.preview_panel_id);
		previewLoading = findViewById(R.id.preview_loading_id);
		previewBody = findViewById(R.id.preview_window_body_id);
		previewImage = (ImageView) findViewById(R.id.img);

		// ADs
		taldetorAdView = new TaldetorAdView(this);
		((RelativeLayout) findViewById(R.id.ad_panel)).addView(taldetorAdView);
		TaldetorAdManager.onCreate(this);
		JSONObject jsonConf = SinContext.getContext().getJsonConfig();
		// Applied only if a remote configuration is already held.
		if (jsonConf != null)
			AdUtil.onSinConfigurationChange(this, jsonConf, taldetorAdView, handler);

		// Zoom (list position 0) is the slider shown at start.
		showEffect(Effects.ZOOM, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_effects_id:
			// The pick comes back in onActivityResult under REQUEST_SELECT_EFFECT.
			startActivityForResult(new Intent(self, SelectEffectActivity.class), REQUEST_SELECT_EFFECT);
			break;
		case R.id.button_undo_id:
			// Undo codes 1..8 are the Effects ids BLACK_AND_WHITE..SEPIA.
			frameView.revertEffect(currentEffect);
			undoButton.setEnabled(false);
			break;
		case R.id.button_preview_id:
			compose(false);
			break;
		case R.id.button_save_id:
			compose(true);
			break;
		case R.id.shareButtonId:
			// The preview is closed first so its bitmap is recycled before the next screen opens.
			closePreview();
			openSaveExport();
			break;
		case R.id.undoButtonId:
			// These two buttons exist only while the rotate panel is shown.
			frameView.rotate(FrameView.ROTATE_UNDO);
			break;
		case R.id.reduButtonId:
			frameView.rotate(FrameView.ROTATE_REDO);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Back in SelectEffectActivity returns RESULT_CANCELED without extras.
		if (requestCode == REQUEST_SELECT_EFFECT && resultCode == RESULT_OK && data != null) {
			// Missing extras fall back to zoom at list position 0.
			showEffect(data.getIntExtra("selectedEffect", Effects.ZOOM), data.getIntExtra("selectedEffectIndex", 0));
		}
	}

	/**
	 * Shows the effect's name and its panel. Effects with a slider are applied at once with the
	 * progress FrameView keeps for them (never -1: blackAndWhite, hue and invert have no re-apply
	 * guard); sepia and original have no panel and are applied at once.
	 */
	private void showEffect(int effect, int index) {
		L.d(TAG, "showEffect() - effect:", effect);
		currentEffect = effect;
		// index selects the title, effect the behaviour; both come from the same pick.
		effectText.setText(Effects.titles[index]);
		// The previous panel is removed so only one slider is ever inflated.
		seekPanel.removeAllViews();
		switch (effect) {
		case Effects.ZOOM:
			showSeekBar(R.layout.top_menu_zoom, R.id.seekZoomId, frameView.getZoomProgress());
			break;
		case Effects.ROTATE:
			getLayoutInflater().inflate(R.layout.top_menu_rotate, seekPanel);
			seekPanel.findViewById(R.id.undoButtonId).setOnClickListener(this);
			seekPanel.findViewById(R.id.reduButtonId).setOnClickListener(this);
			break;
		case Effects.SATURATION:
			showSeekBar(R.layout.top_menu_saturation, R.id.seekSaturationId, frameView.getSaturationProgress());
			break;
		case Effects.BRIGHTNESS:
			showSeekBar(R.layout.top_menu_brightness, R.id.seekBrightnessId, frameView.getBrightnessProgress());
			break;
		case Effects.CONTRAST:
			showSeekBar(R.layout.top_menu_contrast, R.id.seekContrastId, frameView.getContrastProgress());
			break;
		case Effects.BLACK_AND_WHITE:
			showSeekBar(R.layout.top_menu_black_and_white, R.id.seekBlackAndWhiteId, frameView.getBlackAndWhiteProgress());
			break;
		case Effects.HUE:
			showSeekBar(R.layout.top_menu_hue, R.id.seekHueId, frameView.getHueProgress());
			break;
		case Effects.INVERT:
		case Effects.COLORIZE:
			// Colorize has no panel of its own; it shares the invert slider and progress.
			showSeekBar(R.layout.top_menu_invert, R.id.seekInvertId, frameView.getInvertProgress());
			break;
		case Effects.SEPIA:
			frameView.sepiaTone();
			break;
		case Effects.ORIGINAL:
			frameView.original();
			break;
		}
		// Only the colour effects (ids 1..8, up to SEPIA) can be undone.
		undoButton.setEnabled(effect <= Effects.SEPIA);
	}

	private void showSeekBar(int layoutId, int seekBarId, int progress) {
		getLayoutInflater().inflate(layoutId, seekPanel);
		SeekBar seekBar = (SeekBar) seekPanel.findViewById(seekBarId);
		// Set before the listener is attached, so no callback fires here; the call below applies
		// it once.
		seekBar.setProgress(progress);
		seekBar.setOnSeekBarChangeListener(this);
		// Applies the stored progress now, with fromUser false.
		onProgressChanged(seekBar, progress, false);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		switch (seekBar.getId()) {
		case R.id.seekZoomId:
			frameView.zoom(progress);
			// Kept in FrameView so reopening the effect restores the slider position.
			frameView.setZoomProgress(progress);
			break;
		case R.id.seekSaturationId:
			frameView.saturation(progress);
			frameView.setSaturationProgress(progress);
			break;
		case R.id.seekBrightnessId:
			frameView.brightness(progress);
			frameView.setBrightnessProgress(progress);
			break;
		case R.id.seekContrastId:
			frameView.contrast(progress);
			frameView.setContrastProgress(progress);
			break;
		case R.id.seekBlackAndWhiteId:
			frameView.blackAndWhite(progress);
			frameView.setBlackAndWhiteProgress(progress);
			break;
		case R.id.seekHueId:
			frameView.hue(progress);
			frameView.setHueProgress(progress);
			break;
		case R.id.seekInvertId:
			// True only for invert; colorize passes false while sharing the slider.
			frameView.invert(progress, currentEffect == Effects.INVERT);
			frameView.setInvertProgress(progress);
			break;
		}
		// Re-enabled after any slider move, including one right after an undo.
		undoButton.setEnabled(currentEffect <= Effects.SEPIA);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Writes the composite (FrameView.save(), off the UI thread) while the preview panel shows
	 * the loading sign, then shows it, or for Save goes on to SaveExportActivity.
	 */
	private void compose(final boolean share) {
		// Set before the thread so Back during composing closes the panel and the posted result is
		// dropped.
		isOpenPreviewDialog = true;
		previewBody.setVisibility(View.GONE);
		previewLoading.setVisibility(View.VISIBLE);
		previewPanel.setVisibility(View.VISIBLE);

		new Thread() {
			@Override
			public void run() {
				// Runs off the UI thread and must not touch views.
				frameView.save();
				// handler was made on the UI thread, so the result runs there.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Closed with Back while composing.
						if (!isOpenPreviewDialog)
							return;
						if (share) {
							closePreview();
							openSaveExport();
						} else {
							// Kept so closePreview can recycle it; a null from an unreadable file
							// leaves the image empty.
							previewBitmap = BitmapFactory.decodeFile(PhotoContext.getContext().getRecentImagePath());
							previewImage.setImageBitmap(previewBitmap);
							previewLoading.setVisibility(View.GONE);
							previewBody.setVisibility(View.VISIBLE);
						}
					}
				});
			}
		}.start();
	}

	private void closePreview() {
		isOpenPreviewDialog = false;
		previewPanel.setVisibility(View.GONE);
		// Detached before recycling so the view never draws a recycled bitmap.
		previewImage.setImageBitmap(null);
		if (previewBitmap != null) {
			previewBitmap.recycle();
			previewBitmap = null;
		}
	}

	private void openSaveExport() {
		String path = PhotoContext.getContext().getRecentImagePath();
		L.d(TAG, "openSaveExport() - path:", path);

		Intent intent = new Intent(self, SaveExportActivity.class);
		// The same recent image the preview shows; the share button sends it without composing
		// again.
		intent.setData(Uri.fromFile(new File(path)));
		intent.putExtra(SaveExportActivity.FLICKR_APP_KEY, getString(R.string.flickr_app_key));
		intent.putExtra(SaveExportActivity.FLICKR_APP_SECRET_KEY, getString(R.string.flickr_app_secret));
		intent.putExtra(SaveExportActivity.FB_APP_ID_KEY, getString(R.string.facebook_app_id));
		intent.putExtra(SaveExportActivity.FB_APP_NAME_KEY, getString(R.string.app_name));
		intent.putExtra(SaveExportActivity.APP_TYPE_KEY, getString(R.string.app_type));
		intent.putExtra(SaveExportActivity.APP_UID_KEY, getString(R.string.app_name_short));
		intent.putExtra(SaveExportActivity.APP_GALLERY_NAME, getString(R.string.gallery_name));
		intent.putExtra(SaveExportActivity.FOLDER_NAME_KEY, getString(R.string.image_dir));
		intent.putExtra(SaveExportActivity.SUBJECT_KEY, getString(R.string.email_text));
		intent.putExtra(SaveExportActivity.BODY_KEY, getString(R.string.msg_email_text));
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes the preview, then leaves the editor.
		if (keyCode == KeyEvent.KEYCODE_BACK && isOpenPreviewDialog) {
			closePreview();
			// Consumed so the activity stays open.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the preview bitmap and FrameView's bitmaps; the static preview flag is reset as
		// well.
		closePreview();
		frameView.clearBitmaps();
	}
}
