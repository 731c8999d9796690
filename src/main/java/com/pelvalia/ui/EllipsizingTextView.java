/*
 * Replaces TextView's built-in ellipsizing with its own. The untruncated text is kept in fullText,
 * and before drawing it is cut back word by word until it plus "..." fits in maxLines at the
 * current width and line spacing. Text, max-line and layout changes mark the result stale, and
 * onDraw recomputes it. The settingText flag keeps the shortened text written back by setText from
 * overwriting fullText.
 */
package com.pelvalia.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that ellipsizes its text to fit a set number of lines
 */
public class EllipsizingTextView extends TextView {
    public EllipsizingTextView(final Context context) {
        super(context);
    }

    public EllipsizingTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizingTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Starts true so the first draw computes the shortened text.
     */
    private boolean ellipsizeNeeded = true;
    /**
     * Last text set from outside; the displayed text may be a truncated copy of it.
     */
    String fullText;
    /**
     * Default of 3 lines; -1 turns truncation off in ellipsize.
     */
    int maxLines = 3;
    /**
     * Copies of the spacing values so buildLayout measures lines the same way the view draws them.
     */
    float lineSpacingMultiplier = 1.0F;
    float lineSpacingExtra = 0.0F;
    private boolean settingText;
    private Ellipsizer ellipsizer;

    @Override
    public void setMaxLines(final int maxLines) {
        this.maxLines = maxLines;
        ellipsizeNeeded = true;
        super.setMaxLines(maxLines);
    }

    public int getMaxLines() {
        return this.maxLines;
    }

    @Override
    public void setLineSpacing(final float add, final float mult) {
        this.lineSpacingMultiplier = mult;
        this.lineSpacingExtra = add;
        super.setLineSpacing(add, mult);
    }

    @Override
    protected void onTextChanged(
            final CharSequence text, final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        // Skipped while ellipsize writes the shortened text; otherwise fullText would become the
        // truncated text and each pass would shorten it further.
        if (!settingText) {
            fullText = text.toString();
            ellipsizeNeeded = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (ellipsizeNeeded) {
            // This has to happen before onDraw to avoid the default ellipsizer being used in the case where layout is already
            // done.
            if (super.getEllipsize() != null) {
                super.setEllipsize(null);
            }
            ellipsize();
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A new size can change the line breaks, so the next draw is flagged to recompute; whether
        // it does work then also depends on the Ellipsizer's dirty state.
        ellipsizeNeeded = true;
    }

    /**
     * Calls are dropped, so only this class's ellipsizing applies.
     */
    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
    }

    private void ellipsize() {
        if (ellipsizer != null && !ellipsizer.isDirty()) {
            // Do nothing until text has changed.
        } else {
            if (ellipsizer == null) {
                ellipsizer = new Ellipsizer(this);
            }
            ellipsizer.reset();

            String ellipsizedText = fullText;
            boolean needEllipsis = true;
            // A value of -1 skips measuring, and fullText is shown unchanged.
            if (this.maxLines != -1) {
                Layout layout = buildLayout(ellipsizedText);
                if (layout.getLineCount() <= this.maxLines) {
                    needEllipsis = false;
                } else {
                    // getLineEnd(maxLines - 1) is the character offset just past the last allowed
                    // line.
                    ellipsizedText = fullText.substring(0, layout.getLineEnd(this.maxLines - 1));
                    ellipsizedText = ellipsizedText.trim();
                    while (buildLayout(ellipsizedText + "...").getLineCount() > this.maxLines) {
                        int lastSpace = ellipsizedText.lastIndexOf(' ');
                        // A remainder with no spaces cannot be shortened by words, so the loop
                        // stops and the result may still exceed maxLines.
                        if (lastSpace == -1) {
                            break;
                        } else {
                            ellipsizedText = ellipsizedText.substring(0, lastSpace);
                        }
                    }
                    ellipsizedText = ellipsizedText + "...";
                }
            }

            // setText runs only when the text differs; settingText is reset in finally so an
            // exception cannot leave onTextChanged ignoring later text.
            if (!ellipsizedText.equals(getText())) {
                settingText = true;
                try {
                    setText(ellipsizedText);
                } finally {
                    settingText = false;
                }
            }
        }
        // Cleared on both paths, so later draws skip this until the text, max lines or layout
        // change again.
        ellipsizeNeeded = false;
    }

    /**
     * Measures with the view's paint, its width minus horizontal padding, and the stored spacing;
     * includepad is false.
     */
    private Layout buildLayout(String fullText) {
        return new StaticLayout(
                fullText,
                getPaint(),
                getWidth() - getPaddingLeft() - getPaddingRight(),
                Layout.Alignment.ALIGN_NORMAL,
                lineSpacingMultiplier,
                lineSpacingExtra,
                false);
    }
}
