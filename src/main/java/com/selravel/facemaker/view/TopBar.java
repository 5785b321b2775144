/*
 * Builds every child in code in the constructor: the back ImageView, the right-hand button row
 * and, last, the title, whose layout rules refer to the ids generated for the other two. Styled
 * attributes decide which parts show, the title text, the back icon and one text colour shared by
 * the title and every right text button. Right buttons are found by tag, so adding with a tag
 * already in use updates that view in place, and a view of the other kind under the same tag is
 * swapped for a new one.
 */
package com.selravel.facemaker.view;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.selravel.facemaker.R;

/**
 * Title bar: a left back button (finishes the host Activity unless another listener is set), a
 * title, and a right-side row of text or icon buttons, each keyed by a tag. Which parts show is
 * set by the topBarFunction flags (see TopBarKt); default left button and centred title.
 */
public class TopBar extends RelativeLayout {

    private final ImageView leftBtn;
    private final TextView titleView;
    private final LinearLayout rightContainer;
    /**
     * Kept so right text buttons created later use the same colour as the title.
     */
    private final int textColor;

    public TopBar(Context context) {
        this(context, null);
    }

    public TopBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.TopBar);
        // With no topBarFunction attribute the bar shows the left button and a centred title.
        int function = array.getInt(R.styleable.TopBar_topBarFunction,
                TopBarKt.FUNCTION_LEFT_BTN | TopBarKt.FUNCTION_TITLE);
        String title = array.getString(R.styleable.TopBar_topBarTitle);
        Drawable leftIcon = array.getDrawable(R.styleable.TopBar_topBarLeftIcon);
        textColor = array.getColor(R.styleable.TopBar_topBarTextColor,
                ContextCompat.getColor(context, R.color.textTitle));
        array.recycle();

        // 48dp square, used for the back button and for each right icon button.
        int size = dp(48);
        leftBtn = new ImageView(context);
        leftBtn.setId(View.generateViewId());
        leftBtn.setScaleType(ImageView.ScaleType.CENTER);
        leftBtn.setImageDrawable(leftIcon != null ? leftIcon : ContextCompat.getDrawable(context, R.drawable.ic_back));
        // Default action only; setOnLeftClickListener replaces it.
        leftBtn.setOnClickListener(v -> {
            Activity activity = findActivity();
            if (activity != null) {
                activity.finish();
            }
        });
        LayoutParams leftParams = new LayoutParams(size, size);
        leftParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        leftParams.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(leftBtn, leftParams);
        // Visibility is set here because the left-title branch below reads it to pick the title
        // margin.
        leftBtn.setVisibility((function & TopBarKt.FUNCTION_LEFT_BTN) != 0 ? VISIBLE : GONE);

        rightContainer = new LinearLayout(context);
        rightContainer.setId(View.generateViewId());
        rightContainer.setOrientation(LinearLayout.HORIZONTAL);
        rightContainer.setGravity(Gravity.CENTER_VERTICAL);
        // Full bar height lets right text buttons, which are MATCH_PARENT tall, fill the bar as
        // touch targets.
        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        rightParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        addView(rightContainer, rightParams);

        titleView = new TextView(context);
        titleView.setTextColor(textColor);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_VERTICAL);
        if ((function & TopBarKt.FUNCTION_LEFT_TITLE) != 0) {
            // next to the left button
            titleParams.addRule(RelativeLayout.END_OF, leftBtn.getId());
            titleParams.addRule(RelativeLayout.START_OF, rightContainer.getId());
            // When the left button is GONE, END_OF falls back to the parent's start edge instead
            // of a hidden anchor.
            titleParams.alignWithParent = true;
            // No margin beside a visible button; with the button gone, 16dp keeps the title off
            // the screen edge.
            titleParams.setMarginStart(leftBtn.getVisibility() == VISIBLE ? 0 : dp(16));
        } else {
            titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // The centred title may use the screen width minus 96dp on each side, e.g. 1080px at
            // density 3 gives 1080 - 2*288 = 504px; longer text is cut with an ellipsis.
            titleView.setMaxWidth(getResources().getDisplayMetrics().widthPixels - 2 * dp(96));
        }
        addView(titleView, titleParams);
        // Either title flag shows the title; FUNCTION_LEFT_TITLE only changes where it sits.
        titleView.setVisibility((function & (TopBarKt.FUNCTION_TITLE | TopBarKt.FUNCTION_LEFT_TITLE)) != 0 ? VISIBLE : GONE);
        // A missing topBarTitle attribute gives null, shown as empty text.
        setTitle(title);
    }

    public void setTitle(String title) {
        titleView.setText(title == null ? "" : title);
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    /**
     * Replaces the default action of the left button (finishing the Activity).
     */
    public void setOnLeftClickListener(View.OnClickListener listener) {
        leftBtn.setOnClickListener(listener);
    }

    /**
     * Adds a text button on the right, or updates the one with the same tag.
     */
    public void addRightText(String text, String tag, View.OnClickListener listener) {
        View old = rightContainer.findViewWithTag(tag);
        // A view under this tag that is not a TextView counts as absent.
        TextView view = old instanceof TextView ? (TextView) old : null;
        if (view == null) {
            // Removes that other-kind view so only one view holds the tag; removeRight ignores
            // null when nothing had the tag.
            removeRight(old);
            view = new TextView(getContext());
            view.setTag(tag);
            view.setGravity(Gravity.CENTER);
            view.setTextColor(textColor);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            view.setPadding(dp(12), 0, dp(12), 0);
            // New buttons are appended, so the row keeps the order of first addition; updating an
            // existing tag keeps its place.
            rightContainer.addView(view, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        view.setText(text);
        view.setOnClickListener(listener);
    }

    /**
     * Adds an icon button on the right, or updates the one with the same tag.
     */
    public void addRightIcon(Drawable icon, String tag, View.OnClickListener listener) {
        View old = rightContainer.findViewWithTag(tag);
        ImageView view = old instanceof ImageView ? (ImageView) old : null;
        if (view == null) {
            removeRight(old);
            view = new ImageView(getContext());
            view.setTag(tag);
            view.setScaleType(ImageView.ScaleType.CENTER);
            int size = dp(48);
            // Same 48dp square as the back button; icons are centred, not scaled.
            rightContainer.addView(view, new LinearLayout.LayoutParams(size, size));
        }
        view.setImageDrawable(icon);
        view.setOnClickListener(listener);
    }

    private void removeRight(View view) {
        if (view != null) {
            rightContainer.removeView(view);
        }
    }

    private Activity findActivity() {
        Context context = getContext();
        // The view's context may wrap the Activity, e.g. in a themed ContextWrapper, so the chain
        // is walked; a non-Activity context yields null and the default back click then does
        // nothing.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private int dp(float value) {
        // The cast truncates, e.g. 16dp at density 1.5 gives 24 px and 0.5dp gives 0.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
