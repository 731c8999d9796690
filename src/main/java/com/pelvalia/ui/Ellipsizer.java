/*
 * Snapshots the view's ellipsizing inputs: reset copies them from the view, and isDirty compares
 * the view's current values against that copy.
 */
package com.pelvalia.ui;

/**
 * Remembers what an EllipsizingTextView last ellipsized (text, lines, spacing, width), so the view
 * ellipsizes again only when one of them changed.
 */
class Ellipsizer {

    private final EllipsizingTextView view;
    private String fullText;
    private int maxLines;
    private float lineSpacingMultiplier;
    private float lineSpacingExtra;
    private int width;

    Ellipsizer(EllipsizingTextView view) {
        this.view = view;
    }

    boolean isDirty() {
        // Before the first reset the stored text is null, so this is true whenever the view's text
        // is set; the view's fullText must not be null here, since equals is called on it. Floats
        // are compared exactly.
        return !view.fullText.equals(fullText) || view.maxLines != maxLines
                || view.lineSpacingMultiplier != lineSpacingMultiplier
                || view.lineSpacingExtra != lineSpacingExtra || view.getWidth() != width;
    }

    void reset() {
        fullText = view.fullText;
        maxLines = view.maxLines;
        lineSpacingMultiplier = view.lineSpacingMultiplier;
        lineSpacingExtra = view.lineSpacingExtra;
        width = view.getWidth();
    }
}
