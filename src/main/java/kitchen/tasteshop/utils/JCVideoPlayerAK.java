/*
 * A video player view built on JZVideoPlayerStandard that uses its own thumbnail, loading bar and
 * back buttons, and keeps the thin bottom progress bar hidden. Each playback-state callback first
 * lets the library handle the change, then calls the matching changeUiTo* method. Those methods
 * route through the six-argument setAllControlsVisiblity to show or hide the top bar, bottom bar,
 * start button, loading bar and thumbnail for the current screen mode. Taps on the surface and the
 * thumbnail go to onClickUiToggle, which picks a show or a clear layout depending on whether
 * bottomContainer is visible. Starting from the thumbnail first checks that there is a URL, and
 * for a URL that is not local and with no wifi it shows a confirmation dialog.
 */
package kitchen.tasteshop.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.jzvd.JZUserActionStandard;
import cn.jzvd.JZUtils;
import cn.jzvd.JZVideoPlayer;
import cn.jzvd.JZVideoPlayerStandard;

import java.util.LinkedHashMap;

import kitchen.a.tasteshop.R;

public class JCVideoPlayerAK extends JZVideoPlayerStandard {

    /**
     * These view fields are filled by init from the inflated layout, so they are null until init
     * has run.
     */
    public ImageView backButton;
    public ImageView thumbView;
    public ImageView backTinyButton;
    /**
     * bottomProgressBar still receives progress and buffer values, but every path in this class
     * sets it to GONE.
     */
    public ProgressBar bottomProgressBar, loadingProgressBar;
    public TextView titleView;
    public TextView retryTextView;
    /**
     * repeat is read only by changeUiToComplete; when it is true, the start button and thumbnail
     * stay hidden at completion in normal and list screens.
     */
    public boolean repeat;

    public JCVideoPlayerAK(Context context) {
        super(context);
    }

    public JCVideoPlayerAK(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The views are looked up after super.init so the inflated layout exists; thumbnail, back and
     * tiny-back clicks all go to onClick below.
     */
    @Override
    public void init(Context context) {
        super.init(context);
        bottomProgressBar = findViewById(R.id.bottom_progress);
        titleView = findViewById(R.id.title);
        backButton = findViewById(R.id.back);
        thumbView = findViewById(R.id.thumb);
        loadingProgressBar = findViewById(R.id.loading);
        backTinyButton = findViewById(R.id.back_tiny);
        retryTextView = findViewById(R.id.retry_text);
        thumbView.setOnClickListener(this);
        backButton.setOnClickListener(this);
        backTinyButton.setOnClickListener(this);
        // The title, the back button and the battery/time row start hidden.
        titleView.setVisibility(GONE);
        backButton.setVisibility(GONE);
        batteryTimeLayout.setVisibility(GONE);

    }

    @Override
    public int getLayoutId() {
        // This layout must contain every id that init looks up; a missing one leaves a null field,
        // and the setOnClickListener calls in init would then throw.
        return R.layout.jz_layout_standard;
    }

    @Override
    public void setUp(String url, int screen, Object... objects) {
        // The caller's screen is passed on as the third argument, and the second argument
        // is always 0. dataSourceObjects[1] is the looping flag the player reads when it prepares.
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        // The map holds one URL under URL_KEY_DEFAULT, so the data source has a single entry to
        // choose from.
        map.put(URL_KEY_DEFAULT, url);
        super.setUp(new Object[]{map, false}, 0, screen, objects);

    }

    /**
     * Each onState* override below runs the library's state handling first and then applies this
     * class's visibility set for that state.
     */
    @Override
    public void onStateNormal() {
        super.onStateNormal();
        changeUiToNormal();
    }

    @Override
    public void onStatePreparing() {
        super.onStatePreparing();
        changeUiToPreparing();
    }

    /**
     * After the base handling, the loading bar is shown and startButton is hidden, whatever index is passed.
     */
    @Override
    public void onStatePreparingChangingUrl(int urlMapIndex, long seekToInAdvance) {
        super.onStatePreparingChangingUrl(urlMapIndex, seekToInAdvance);
        loadingProgressBar.setVisibility(View.VISIBLE);
        startButton.setVisibility(View.INVISIBLE);
    }

    @Override

    public void onStatePlaying() {
        super.onStatePlaying();
        changeUiToPlayingClear();
    }

    @Override
    public void onStatePause() {
        // In pause, the controls are shown and the dismiss timer is cancelled, so they stay
        // visible until the user acts.
        super.onStatePause();
        changeUiToPauseShow();
        cancelDismissControlViewTimer();
    }

    @Override
    public void onStateError() {
        super.onStateError();
        changeUiToError();
    }

    /**
     * The inherited onAudioFocusChangeListener is passed because Android matches the abandon call by
     * listener; a different listener object would not release focus taken with it.
     */
    public void releaseAudioFocus() {
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(onAudioFocusChangeListener);
    }


    @Override
    public void onStateAutoComplete() {
        // After changeUiToComplete() and cancelDismissControlViewTimer(), the hidden bottom bar is set full (100).
        super.onStateAutoComplete();
        changeUiToComplete();
        cancelDismissControlViewTimer();
        bottomProgressBar.setProgress(100);
    }

    /**
     * On finger-up over surface_container, onEvent(ON_CLICK_BLANK) and onClickUiToggle() run only when neither
     * mChangePosition nor mChangeVolume is set.
     * The bottom bar is hidden for every touch, before the base handler runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches on other views skip the click handling, but they still hide the bottom bar and
        // reach the base handler.
        if (v.getId() == R.id.surface_container) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    if (!mChangePosition && !mChangeVolume) {
                        onEvent(JZUserActionStandard.ON_CLICK_BLANK);
                        onClickUiToggle();
                    }
                    break;
            }
        }
        bottomProgressBar.setVisibility(GONE);
        // The return value from the base handler decides whether the touch is consumed.
        return super.onTouch(v, event);
    }

    @Override
    public void onClick(View v) {
        // The inherited handler runs first for every clicked view; the branches below only add the
        // thumbnail and back behaviour.
        super.onClick(v);
        int i = v.getId();
        if (i == R.id.thumb) {
            // A null dataSourceObjects or an empty resolved URL stops here with a toast, so nothing
            // below sees an empty URL.
            if (dataSourceObjects == null || TextUtils.isEmpty(currentUrl())) {
                Toast.makeText(getContext(), getResources().getString(R.string.no_url), Toast.LENGTH_SHORT).show();
                return;
            }
            if (currentState == CURRENT_STATE_NORMAL) {
                // URLs starting with "file" or "/" skip the check. Other URLs go to the wifi
                // dialog unless JZUtils.isWifiConnected(getContext()) is true or WIFI_TIP_DIALOG_SHOWED is set.
                if (!currentUrl().startsWith("file") && !currentUrl().startsWith("/") &&
                        !JZUtils.isWifiConnected(getContext()) && !WIFI_TIP_DIALOG_SHOWED) {
                    showWifiDialog();
                    return;
                }
                onEvent(JZUserActionStandard.ON_CLICK_START_THUMB);
                startVideo();

            } else if (currentState == CURRENT_STATE_AUTO_COMPLETE) {
                onClickUiToggle();
            }
        } else if (i == R.id.back) {
            // backPress is the library's back handling, the same path the back key takes.
            backPress();
        }
        // This runs after every click except the two early returns, at the missing-URL toast and
        // the wifi dialog.
        bottomProgressBar.setVisibility(GONE);
    }

    /** The current URL of dataSourceObjects as text ("" when there is none). */
    private String currentUrl() {
        // Each call looks the entry up again, so the thumbnail branch resolves the URL up to three
        // times per click.
        Object url = JZUtils.getCurrentFromDataSource(dataSourceObjects, currentUrlMapIndex);
        return url == null ? "" : url.toString();
    }

    @Override
    public void showWifiDialog() {
        // The library's dialog handling runs first, and then this builder shows a dialog with this
        // app's strings and buttons.
        super.showWifiDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getResources().getString(R.string.tips_not_wifi));
        // Confirming dismisses the dialog and starts playback the same way a thumbnail tap on wifi
        // would.
        builder.setPositiveButton(getResources().getString(R.string.tips_not_wifi_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onEvent(JZUserActionStandard.ON_CLICK_START_THUMB);
                startVideo();
                // JZVideoPlayer.WIFI_TIP_DIALOG_SHOWED is static, and it is the one checked in
                // onClick, so after one confirm every player instance skips the dialog.
                JZVideoPlayer.WIFI_TIP_DIALOG_SHOWED = true;
            }
        });
        // Declining only closes the dialog and leaves the video unstarted. In fullscreen it also
        // leaves the fullscreen layout.
        builder.setNegativeButton(getResources().getString(R.string.tips_not_wifi_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (currentScreen == SCREEN_WINDOW_FULLSCREEN) {
                    dialog.dismiss();
                    clearFullscreenLayout();
                }
            }
        });
        // Cancelling with the back key or an outside tap does the same as the negative button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                if (currentScreen == SCREEN_WINDOW_FULLSCREEN) {
                    dialog.dismiss();
                    clearFullscreenLayout();
                }
            }
        });
        builder.create().show();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        super.onStartTrackingTouch(seekBar);
        // The auto-hide timer is cancelled while the user drags the seek bar, so the controls
        // don't vanish mid-drag.
        cancelDismissControlViewTimer();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        super.onStopTrackingTouch(seekBar);
        // dissmissControlView() runs only when currentState is CURRENT_STATE_PLAYING; every other state runs startDismissControlViewTimer().
        if (currentState == CURRENT_STATE_PLAYING) {
            dissmissControlView();
        } else {
            startDismissControlViewTimer();
        }

    }

    @Override
    public void onClickUiToggle() {
        // When the controls are hidden and about to be shown, the clock and battery are refreshed,
        // and the clarity label gets the key of the current data-source entry.
        if (bottomContainer.getVisibility() != View.VISIBLE) {
            setSystemTimeAndBattery();
            clarity.setText(JZUtils.getKeyFromDataSource(dataSourceObjects, currentUrlMapIndex));
        }
        // In preparing, the preparing layout is applied again whatever is visible. In playing and
        // pause, a visible bottom bar means clear and a hidden one means show. For example,
        // tapping while playing with the bar up gives changeUiToPlayingClear. Normal, error and
        // auto-complete states change nothing here.
        if (currentState == CURRENT_STATE_PREPARING) {
            changeUiToPreparing();
            if (bottomContainer.getVisibility() != View.VISIBLE) {
                setSystemTimeAndBattery();
            }
        } else if (currentState == CURRENT_STATE_PLAYING) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                changeUiToPlayingClear();
            } else {
                changeUiToPlayingShow();
            }
        } else if (currentState == CURRENT_STATE_PAUSE) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                changeUiToPauseClear();
            } else {
                changeUiToPauseShow();
            }
        }
    }

    @Override
    public void onCLickUiToggleToClear() {
        if (currentState == CURRENT_STATE_PREPARING) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                changeUiToPreparing();
            }
        } else if (currentState == CURRENT_STATE_PLAYING) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                changeUiToPlayingClear();
            }
        } else if (currentState == CURRENT_STATE_PAUSE) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                changeUiToPauseClear();
            }
        } else if (currentState == CURRENT_STATE_AUTO_COMPLETE) {
            if (bottomContainer.getVisibility() == View.VISIBLE) {
                changeUiToComplete();
            }
        }
    }


    @Override
    public void setProgressAndText(int progress, long position, long duration) {
        super.setProgressAndText(progress, position, duration);
        // A zero progress report leaves the previous value in place; only resetProgressAndTime
        // sets it back to zero.
        if (progress != 0) bottomProgressBar.setProgress(progress);
        bottomProgressBar.setVisibility(GONE);
    }

    @Override
    public void setBufferProgress(int bufferProgress) {
        super.setBufferProgress(bufferProgress);
        // As in setProgressAndText, a zero buffer value does not overwrite the secondary progress.
        if (bufferProgress != 0) bottomProgressBar.setSecondaryProgress(bufferProgress);
        bottomProgressBar.setVisibility(GONE);
    }

    @Override
    public void resetProgressAndTime() {
        super.resetProgressAndTime();
        bottomProgressBar.setProgress(0);
        bottomProgressBar.setSecondaryProgress(0);
        bottomProgressBar.setVisibility(GONE);
    }

    @Override
    public void changeUiToNormal() {
        // The arguments are in the order top, bottom, start, loading, thumbnail, retry. Screen
        // modes other than the three listed leave visibility unchanged, and the same holds in
        // every changeUiTo* method below.
        switch (currentScreen) {
            case SCREEN_WINDOW_NORMAL:
            case SCREEN_WINDOW_LIST:
                setAllControlsVisiblity(View.VISIBLE, View.INVISIBLE, View.VISIBLE,
                        View.INVISIBLE, View.VISIBLE, View.INVISIBLE);
                updateStartImage();
                break;
            case SCREEN_WINDOW_FULLSCREEN:
                setAllControlsVisiblity(View.VISIBLE, View.INVISIBLE, View.VISIBLE,
                        View.INVISIBLE, View.VISIBLE, View.INVISIBLE);
                updateStartImage();
                break;
        }
    }

    @Override
    public void changeUiToPreparing() {
        // While preparing, only the loading bar and the thumbnail are visible.
        switch (currentScreen) {
            case SCREEN_WINDOW_NORMAL:
            case SCREEN_WINDOW_LIST:
                setAllControlsVisiblity(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.VISIBLE, View.VISIBLE, View.INVISIBLE);
                break;
            case SCREEN_WINDOW_FULLSCREEN:
                setAllControlsVisiblity(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.VISIBLE, View.VISIBLE, View.INVISIBLE);
                break;
        }
    }

    @Override
    public void changeUiToPlayingShow() {
        // Top bar, bottom bar and start button are visible, and the loading bar and thumbnail are
        // hidden.
        switch (currentScreen) {
            case SCREEN_WINDOW_NORMAL:
            case SCREEN_WINDOW_LIST:
                setAllControlsVisiblity(View.VISIBLE, View.VISIBLE, View.VISIBLE,
                        View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
                updateStartImage();
                break;
            case SCREEN_WINDOW_FULLSCREEN:
                setAllControlsVisiblity(View.VISIBLE, View.VISIBLE, View.VISIBLE,
                        View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
                updateStartImage();
                break;
        }
    }

    @Override
    public void changeUiToPlayingClear() {
        // Everything is hidden. Normal and list screens set the thumbnail to GONE, so it takes no
        // layout space, while fullscreen keeps it INVISIBLE.
        switch (currentScreen) {
            case SCREEN_WINDOW_NORMAL:
            case SCREEN_WINDOW_LIST:
                setAllControlsVisiblity(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.INVISIBLE, View.GONE, View.VISIBLE);
                break;

            case SCREEN_WINDOW_FULLSCREEN:
                setAllControlsVisiblity(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
                break;
        }
    }

    @Override
    public void changeUiToPauseShow() {
        switch (currentScreen) {
            case SCREEN_WINDOW_NORMAL:
            case SCREEN_WINDOW_LIST:
                setAllControlsVisiblity(View.VISIBLE, View.VISIBLE, View.VISIBLE,
                        View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
                updateStartImage();
                break;
            case SCREEN_WINDOW_FULLSCREEN:
                setAllControlsVisiblity(View.VISIBLE, View.VISIBLE, View.VISIBLE,
                        View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
                updateStartImage();
                break;
        }
    }

    @Override
    public void changeUiToPauseClear() {
        switch (currentScreen) {
            case SCREEN_WINDOW_NORMAL:
            case SCREEN_WINDOW_LIST:
                setAllControlsVisiblity(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
                break;
            case SCREEN_WINDOW_FULLSCREEN:
                setAllControlsVisiblity(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
                break;
        }
    }


    @Override
    public void changeUiToComplete() {
        // repeat matters only for SCREEN_WINDOW_NORMAL or SCREEN_WINDOW_LIST. There, startButton and the thumbnail are
        // hidden while topContainer stays visible.
        switch (currentScreen) {
            case SCREEN_WINDOW_NORMAL:
            case SCREEN_WINDOW_LIST:
                if (repeat) {
                    setAllControlsVisiblity(View.VISIBLE, View.INVISIBLE, View.INVISIBLE,
                            View.INVISIBLE, View.GONE, View.INVISIBLE);
                } else {
                    // Without repeat, completion looks like the normal state: top bar, start
                    // button and thumbnail visible.
                    setAllControlsVisiblity(View.VISIBLE, View.INVISIBLE, View.VISIBLE,
                            View.INVISIBLE, View.VISIBLE, View.INVISIBLE);
                }
                updateStartImage();
                break;
            case SCREEN_WINDOW_FULLSCREEN:
                // Fullscreen ignores repeat and always shows the normal-state layout at
                // completion.
                setAllControlsVisiblity(View.VISIBLE, View.INVISIBLE, View.VISIBLE,
                        View.INVISIBLE, View.VISIBLE, View.INVISIBLE);
                updateStartImage();
                break;
        }
    }

    @Override
    public void changeUiToError() {
        // On error only the start button remains, and updateStartImage gives it the error image.
        switch (currentScreen) {
            case SCREEN_WINDOW_NORMAL:
            case SCREEN_WINDOW_LIST:
                setAllControlsVisiblity(View.INVISIBLE, View.INVISIBLE, View.VISIBLE,
                        View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
                updateStartImage();
                break;
            case SCREEN_WINDOW_FULLSCREEN:
                setAllControlsVisiblity(View.INVISIBLE, View.INVISIBLE, View.VISIBLE,
                        View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
                updateStartImage();
                break;
        }
    }

    /** The library's setAllControlsVisiblity without its retry-layout argument. */
    public void setAllControlsVisiblity(int topCon, int bottomCon, int startBtn, int loadingPro, int posterImg, int retryLayout) {
        topContainer.setVisibility(topCon);
        bottomContainer.setVisibility(bottomCon);
        startButton.setVisibility(startBtn);
        loadingProgressBar.setVisibility(loadingPro);
        thumbView.setVisibility(posterImg);
        // bottomProgressBar is forced to GONE on every call, so no layout in this class shows it.
        bottomProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void updateStartImage() {
        // Playing gets the pause image and error gets the error image; auto-complete and every
        // other state get the same play icon.
        if (currentState == CURRENT_STATE_PLAYING) {
            startButton.setImageResource(R.drawable.jz_click_pause_selector);
        } else if (currentState == CURRENT_STATE_ERROR) {
            startButton.setImageResource(R.drawable.jz_click_error_selector);
        } else if (currentState == CURRENT_STATE_AUTO_COMPLETE) {
            startButton.setImageResource(R.mipmap.icon_play);
        } else {
            startButton.setImageResource(R.mipmap.icon_play);
        }
    }

    /**
     * The new value is used at the next changeUiToComplete; the current layout is not refreshed.
     */
    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }


}
