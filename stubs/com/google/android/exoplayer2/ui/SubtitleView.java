// Stand-in for ExoPlayer 2.x (forked, about 2.14/2.15): SubtitleView. Only the members the app calls.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.TextOutput;

import java.util.List;

/** Shows the current cues' text in one TextView with the given style. */
public final class SubtitleView extends FrameLayout implements TextOutput {
    private final TextView text;

    public SubtitleView(Context context) {
        this(context, null);
    }

    public SubtitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        text = new TextView(context);
        addView(text, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM));
    }

    public void setCues(List<Cue> cues) {
        StringBuilder sb = new StringBuilder();
        if (cues != null)
            for (Cue c : cues) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(c.text);
            }
        text.setText(sb);
    }

    @Override
    public void onCues(List<Cue> cues) { setCues(cues); }

    public void setStyle(CaptionStyleCompat style) {
        text.setTextColor(style.foregroundColor);
        text.setBackgroundColor(style.backgroundColor);
        if (style.typeface != null) text.setTypeface(style.typeface);
    }

    public void setFractionalTextSize(float fractionOfHeight, boolean ignorePadding) {
        int h = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, h * fractionOfHeight);
    }
}
