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

import cn.jzvd.JZVideoPlayer;
import cn.jzvd.JZVideoPlayerStandard;

import kitchen.a.tasteshop.R;

public class JCVideoPlayerAK extends JZVideoPlayerStandard {

    public ImageView backButton;
    public ImageView thumbView;
    public ImageView backTinyButton;
    public ProgressBar bottomProgressBar, loadingProgressBar;
    public TextView titleView;
    public TextView retryTextView;
    public boolean repeat;

    public JCVideoPlayerAK(Context context) {
        super(context);
    }

    public JCVideoPlayerAK(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The views are looked up after super.c so the inflated layout exists; thumbnail, back and
     * tiny-back clicks all go to onClick below.
     */
    @Override
    public void c(Context context) {
        super.c(context);
        bottomProgressBar = (ProgressBar) findViewById(R.id.bottom_progress);
        titleView = (TextView) findViewById(R.id.title);
        backButton = (ImageView) findViewById(R.id.back);
        thumbView = (ImageView) findViewById(R.id.thumb);
        loadingProgressBar = (ProgressBar) findViewById(R.id.loading);
        backTinyButton = (ImageView) findViewById(R.id.back_tiny);
        retryTextView = (TextView) findViewById(R.id.retry_text);
        thumbView.setOnClickListener(this);
        backButton.setOnClickListener(this);
        backTinyButton.setOnClickListener(this);
        titleView.setVisibility(GONE);
        backButton.setVisibility(GONE);
        az.setVisibility(GONE);

    }

    @Override
    public int getLayoutId() {
        return R.layout.jz_layout_standard;
    }

    @Override
    public void a(String url, int seekToInAdvance, Object... objects) {
        // The caller's seekToInAdvance is passed on as the third argument, and the second argument
        // is always 0.
        super.a(url, 0, seekToInAdvance, objects);

    }

    @Override
    public void h() {
        super.h();
        N();
    }

    @Override
    public void i() {
        super.i();
        O();
    }

    /**
     * After the base handling, the loading bar is shown and L is hidden, whatever state is passed.
     */
    @Override
    public void a(int state, int widthRatio) {
        super.a(state, widthRatio);
        loadingProgressBar.setVisibility(View.VISIBLE);
        L.setVisibility(View.INVISIBLE);
    }

    @Override

    public void k() {
        super.k();
        Q();
    }

    @Override
    public void l() {
        super.l();
        R();
        X();
    }

    @Override
    public void m() {
        super.m();
        U();
    }

    /**
     * The inherited listener C is passed because Android matches the abandon call by listener; a
     * different listener object would not release focus taken with C.
     */
    public void releaseAudioFocus() {
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(C);
    }


    @Override
    public void n() {
        // After T() and X(), the hidden bottom bar is set full (100).
        super.n();
        T();
        X();
        bottomProgressBar.setProgress(100);
    }

    /**
     * On finger-up over surface_container, a(102) and K() run only when neither ah nor ag is set.
     * The bottom bar is hidden for every touch, before the base handler runs.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.surface_container) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    break;
                case MotionEvent.ACTION_UP:
                    if (!ah && !ag) {
                        a(102);
                        K();
                    }
                    break;
            }
        }
        bottomProgressBar.setVisibility(GONE);
        return super.onTouch(v, event);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int i = v.getId();
        if (i == R.id.thumb) {
            // A null an or an empty resolved URL stops here with a toast, so nothing below sees an
            // empty URL.
            if (an == null || TextUtils.isEmpty(cn.jzvd.e.a(an, ao))) {
                Toast.makeText(getContext(), getResources().getString(R.string.no_url), Toast.LENGTH_SHORT).show();
                return;
            }
            if (F == 0) {
                // URLs starting with "file" or "/" skip the check. Other URLs go to the b(101)
                // dialog unless cn.jzvd.e.a(getContext()) is true or u is set.
                if (!cn.jzvd.e.a(an, ao).startsWith("file") && !cn.jzvd.e.a(an, ao).startsWith("/") &&
                        !cn.jzvd.e.a(getContext()) && !u) {
                    b(101);
                    return;
                }
                a(101);
                f();

            } else if (F == 6) {
                K();
            }
        } else if (i == R.id.back) {
            b();
        }
        bottomProgressBar.setVisibility(GONE);
    }

    @Override
    public void b(int state) {
        super.b(state);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getResources().getString(R.string.tips_not_wifi));
        builder.setPositiveButton(getResources().getString(R.string.tips_not_wifi_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                a(101);
                f();
                // JZVideoPlayer.u is static, and it is the u checked in onClick, so after one
                // confirm every player instance skips the dialog.
                JZVideoPlayer.u = true;
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.tips_not_wifi_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (JCVideoPlayerAK.super.G == 2) {
                    dialog.dismiss();
                    u();
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                if (JCVideoPlayerAK.super.G == 2) {
                    dialog.dismiss();
                    u();
                }
            }
        });
        builder.create().show();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        super.onStartTrackingTouch(seekBar);
        X();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        super.onStopTrackingTouch(seekBar);
        // Y() runs only when F is 3; every other state runs W().
        if (F == 3) {
            Y();
        } else {
            W();
        }

    }

    @Override
    public void K() {
        if (S.getVisibility() != View.VISIBLE) {
            L();
            aD.setText(cn.jzvd.e.c(an, ao));
        }
        if (F == 1) {
            O();
            if (S.getVisibility() != View.VISIBLE) {
                L();
            }
        } else if (F == 3) {
            if (S.getVisibility() == View.VISIBLE) {
                Q();
            } else {
                P();
            }
        } else if (F == 5) {
            if (S.getVisibility() == View.VISIBLE) {
                S();
            } else {
                R();
            }
        }
    }

    @Override
    public void M() {
        if (F == 1) {
            if (S.getVisibility() == View.VISIBLE) {
                O();
            }
        } else if (F == 3) {
            if (S.getVisibility() == View.VISIBLE) {
                Q();
            }
        } else if (F == 5) {
            if (S.getVisibility() == View.VISIBLE) {
                S();
            }
        } else if (F == 6) {
            if (S.getVisibility() == View.VISIBLE) {
                T();
            }
        }
    }


    @Override
    public void b(int progress, int secProgress, int currentTime) {
        super.b(progress, secProgress, currentTime);
        if (progress != 0) bottomProgressBar.setProgress(progress);
        bottomProgressBar.setVisibility(GONE);
    }

    @Override
    public void setBufferProgress(int bufferProgress) {
        super.setBufferProgress(bufferProgress);
        if (bufferProgress != 0) bottomProgressBar.setSecondaryProgress(bufferProgress);
        bottomProgressBar.setVisibility(GONE);
    }

    @Override
    public void z() {
        // Clears both progress values so the next play starts the bar from 0.
        super.z();
        bottomProgressBar.setProgress(0);
        bottomProgressBar.setSecondaryProgress(0);
        bottomProgressBar.setVisibility(GONE);
    }

    @Override
    public void N() {
        switch (G) {
            case 0:
            case 1:
                a(View.VISIBLE, View.INVISIBLE, View.VISIBLE,
                        View.INVISIBLE, View.VISIBLE, View.INVISIBLE);
                V();
                break;
            case 2:
                a(View.VISIBLE, View.INVISIBLE, View.VISIBLE,
                        View.INVISIBLE, View.VISIBLE, View.INVISIBLE);
                V();
                break;
        }
    }

    @Override
    public void O() {
        switch (G) {
            case 0:
            case 1:
                a(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.VISIBLE, View.VISIBLE, View.INVISIBLE);
                break;
            case 2:
                a(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.VISIBLE, View.VISIBLE, View.INVISIBLE);
                break;
        }
    }

    @Override
    public void P() {
        switch (G) {
            case 0:
            case 1:
                a(View.VISIBLE, View.VISIBLE, View.VISIBLE,
                        View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
                V();
                break;
            case 2:
                a(View.VISIBLE, View.VISIBLE, View.VISIBLE,
                        View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
                V();
                break;
        }
    }

    @Override
    public void Q() {
        switch (G) {
            case 0:
            case 1:
                a(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.INVISIBLE, View.GONE, View.VISIBLE);
                break;

            case 2:
                a(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
                break;
        }
    }

    @Override
    public void R() {
        switch (G) {
            case 0:
            case 1:
                a(View.VISIBLE, View.VISIBLE, View.VISIBLE,
                        View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
                V();
                break;
            case 2:
                a(View.VISIBLE, View.VISIBLE, View.VISIBLE,
                        View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
                V();
                break;
        }
    }

    @Override
    public void S() {
        switch (G) {
            case 0:
            case 1:
                a(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
                break;
            case 2:
                a(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE,
                        View.INVISIBLE, View.INVISIBLE, View.VISIBLE);
                break;
        }
    }


    @Override
    public void T() {
        // repeat matters only for G 0 or 1. There, L and the thumbnail are hidden while R_2 stays
        // visible.
        switch (G) {
            case 0:
            case 1:
                if (repeat) {
                    a(View.VISIBLE, View.INVISIBLE, View.INVISIBLE,
                            View.INVISIBLE, View.GONE, View.INVISIBLE);
                } else {
                    a(View.VISIBLE, View.INVISIBLE, View.VISIBLE,
                            View.INVISIBLE, View.VISIBLE, View.INVISIBLE);
                }
                V();
                break;
            case 2:
                a(View.VISIBLE, View.INVISIBLE, View.VISIBLE,
                        View.INVISIBLE, View.VISIBLE, View.INVISIBLE);
                V();
                break;
        }
    }

    @Override
    public void U() {
        switch (G) {
            case 0:
            case 1:
                a(View.INVISIBLE, View.INVISIBLE, View.VISIBLE,
                        View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
                V();
                break;
            case 2:
                a(View.INVISIBLE, View.INVISIBLE, View.VISIBLE,
                        View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
                V();
                break;
        }
    }

    @Override
    public void a(int topCon, int bottomCon, int startBtn, int loadingPro, int posterImg, int retryLayout) {
        R_2.setVisibility(topCon);
        S.setVisibility(bottomCon);
        L.setVisibility(startBtn);
        loadingProgressBar.setVisibility(loadingPro);
        thumbView.setVisibility(posterImg);
        bottomProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void V() {
        if (F == 3) {
            L.setImageResource(R.drawable.jz_click_pause_selector);
        } else if (F == 7) {
            L.setImageResource(R.drawable.jz_click_error_selector);
        } else if (F == 6) {
            L.setImageResource(R.mipmap.icon_play);
        } else {
            L.setImageResource(R.mipmap.icon_play);
        }
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }


}
