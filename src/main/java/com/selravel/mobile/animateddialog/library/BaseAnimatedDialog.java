/*
 * Reads the placement and animation types once from the subclass's AnimatorConfig in the
 * constructor, then builds the view tree in onCreate. onStart slides the content in on its first
 * pre-draw, when its position is known; dismiss slides it out, and dismissNow then does the real
 * Dialog dismiss, resets the translation and tells the waiting listeners. The exiting flag, shared
 * by onStart, dismiss and dismissNow, folds repeated dismiss calls during one exit into a single
 * animation and stops a pending enter slide from starting. Dismiss calls from other threads are
 * first posted to the main thread.
 */
package com.selravel.mobile.animateddialog.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.selravel.mobile.animateddialog.library.annotation.AnimatorConfig;
import com.selravel.mobile.animateddialog.library.config.ContentViewGravity;
import com.selravel.mobile.animateddialog.library.config.EnterAnimationType;
import com.selravel.mobile.animateddialog.library.config.ExitAnimationType;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog with a transparent full-screen window. The layout of {@link #getLayoutId()} is placed in
 * a full-screen RelativeLayout with {@link #createLayoutParams()}; without placement rules it is
 * placed by the subclass's {@link AnimatorConfig#contentGravity()}. The content plays the enter
 * animation when shown; {@link #dismiss()} plays the exit animation and then dismisses. A tap
 * outside the content cancels the dialog when it is cancelable and cancelable on outside touch.
 */
public abstract class BaseAnimatedDialog extends Dialog {

    /**
     * Length of both the enter and the exit slide.
     */
    private static final long DURATION_MS = 250L;

    private final ContentViewGravity contentGravity;
    private final EnterAnimationType enterType;
    private final ExitAnimationType exitType;

    private RelativeLayout rootView;
    private View contentView;
    private boolean cancelable = true;
    private boolean canceledOnTouchOutside = true;
    private boolean exiting;
    /**
     * Listeners from every dismiss(listener) call made during one exit; dismissNow drains them
     * together.
     */
    private final List<OnDialogAnimatedListener> exitListeners = new ArrayList<>();

    public BaseAnimatedDialog(Context context) {
        super(context);
        // AnimatorConfig is @Inherited, so a subclass of an annotated dialog gets its settings;
        // with no annotation the annotation's default values are used.
        AnimatorConfig config = getClass().getAnnotation(AnimatorConfig.class);
        contentGravity = config == null ? ContentViewGravity.CENTER : config.contentGravity();
        enterType = config == null ? EnterAnimationType.FROM_DOWN : config.enterType();
        exitType = config == null ? ExitAnimationType.TO_DOWN : config.exitType();
    }

    /** The content layout. */
    public abstract int getLayoutId();

    /** Size and placement of the content inside the full-screen root. */
    public RelativeLayout.LayoutParams createLayoutParams() {
        // BOTTOM content spans the full width; CENTER content wraps in both directions.
        if (contentGravity == ContentViewGravity.BOTTOM) {
            return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        rootView = new RelativeLayout(getContext());
        // The XML root's layout_width and layout_height are discarded, because addView below uses
        // createLayoutParams instead.
        contentView = LayoutInflater.from(getContext()).inflate(getLayoutId(), rootView, false);
        // taps on the content must not reach the root (outside touch)
        contentView.setClickable(true);
        RelativeLayout.LayoutParams params = createLayoutParams();
        applyGravity(params);
        rootView.addView(contentView, params);
        // The root fills the window, so any tap not consumed by the content lands here.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelable && canceledOnTouchOutside) {
                    cancel();
                }
            }
        });
        setContentView(rootView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Window window = getWindow();
        if (window != null) {
            // A transparent background and a full-screen window let rootView cover the screen,
            // making the area around the content tappable as outside.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    private void applyGravity(RelativeLayout.LayoutParams params) {
        // getRules holds 0 for every unset rule, so any non-zero entry means a subclass placed the
        // content and its rules are kept.
        for (int rule : params.getRules()) {
            if (rule != 0) {
                return; // placed by the subclass
            }
        }
        if (contentGravity == ContentViewGravity.BOTTOM) {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else {
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reset for each showing so a later dismiss starts its exit slide instead of returning
        // early.
        exiting = false;
        // With animations off, the content simply appears in place.
        if (contentView == null || !animatorsEnabled()) {
            return;
        }
        final View content = contentView;
        // Stops any slide still running from an earlier showing.
        content.animate().cancel();
        // The enter offset needs the root height and the content top, which exist only after
        // layout; starting at pre-draw also keeps the content from flashing in its final place for
        // one frame.
        content.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // One-shot: removed first so later frames do not restart the slide.
                content.getViewTreeObserver().removeOnPreDrawListener(this);
                // A dismiss that arrived before the first frame already started the exit slide,
                // which is left alone.
                if (exiting) {
                    return true;
                }
                content.setTranslationY(enterOffset());
                content.animate().translationY(0f).setDuration(DURATION_MS)
                        .setInterpolator(new DecelerateInterpolator()).setListener(null).start();
                return true;
            }
        });
    }

    /** Start translation of the enter animation. */
    private float enterOffset() {
        switch (enterType) {
            case FROM_DOWN:
            default:
                // Moves the content's top edge to the root's bottom edge, e.g. root 1920 px tall
                // and content top 1400 gives 520, fully below the screen.
                return rootView.getHeight() - contentView.getTop();
        }
    }

    /** End translation of the exit animation. */
    private float exitOffset() {
        switch (exitType) {
            case TO_DOWN:
            default:
                // Same distance as the enter offset, so the exit ends where the enter began.
                return rootView.getHeight() - contentView.getTop();
        }
    }

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
        // Mirrored locally for the outside-tap check in the root's click listener.
        cancelable = flag;
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
        // Enabling outside-touch cancel also makes the dialog cancelable, as Dialog itself does;
        // disabling it leaves cancelable as it was.
        if (cancel) {
            cancelable = true;
        }
        canceledOnTouchOutside = cancel;
    }

    /** Plays the exit animation, then dismisses. */
    @Override
    public void dismiss() {
        dismiss(null);
    }

    /** Plays the exit animation, then dismisses and tells the listener. */
    public void dismiss(final OnDialogAnimatedListener listener) {
        // Dialog and view animations must be driven from the main thread, so calls from elsewhere
        // come back through a main-thread post with the same listener.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dismiss(listener);
                }
            });
            return;
        }
        if (listener != null) {
            // Added before the exiting check so a second dismiss during an exit still gets its
            // callback when the one running slide ends.
            exitListeners.add(listener);
        }
        if (exiting) {
            return;
        }
        // With nothing visible to animate, or animations off, the dialog dismisses at once and the
        // listeners are still told through dismissNow.
        if (!isShowing() || contentView == null || !contentView.isAttachedToWindow()
                || !animatorsEnabled()) {
            dismissNow();
            return;
        }
        exiting = true;
        // Cancels a running enter slide; the exit starts from wherever the content is.
        contentView.animate().cancel();
        contentView.animate().translationY(exitOffset()).setDuration(DURATION_MS)
                .setInterpolator(new AccelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    // Makes sure this animation dismisses at most once.
                    private boolean done;

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!done) {
                            done = true;
                            dismissNow();
                        }
                    }
                }).start();
    }

    private void dismissNow() {
        // Cleared first so a show or dismiss made from a listener callback starts fresh.
        exiting = false;
        // Copied and cleared before dismissing so each waiting listener is told once and listeners
        // added during the callbacks wait for the next dismiss.
        List<OnDialogAnimatedListener> listeners = new ArrayList<>(exitListeners);
        exitListeners.clear();
        try {
            super.dismiss();
        } catch (RuntimeException e) {
            // Each waiting listener gets onError and the translation is not reset; a null
            // exception message arrives as the text "null".
            for (OnDialogAnimatedListener l : listeners) {
                l.onError(String.valueOf(e.getMessage()));
            }
            return;
        }
        if (contentView != null) {
            // The view's animator keeps its listener for later animations; clearing it stops the
            // next enter slide from calling dismissNow when it ends.
            contentView.animate().setListener(null);
            contentView.setTranslationY(0f); // ready for the next show
        }
        for (OnDialogAnimatedListener l : listeners) {
            l.onFinished();
        }
    }

    private static boolean animatorsEnabled() {
        // areAnimatorsEnabled exists from API 26 and is false when the system animator duration
        // scale is 0; earlier versions count as enabled.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled();
    }

    /** Told when an animated dismiss has finished. */
    public interface OnDialogAnimatedListener {
        void onFinished();

        void onError(String msg);
    }
}
