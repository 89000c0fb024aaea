/*
 * Stand-in for the JumpingBeans library (net.frakbot:jumpingbeans), which no registry here serves:
 * appends three dots to a TextView's text and lets them jump one after the other until
 * stopJumping() is called. Only the members this app calls are present.
 */
package net.frakbot.jumpingbeans;

import android.animation.ValueAnimator;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.widget.TextView;

public final class JumpingBeans {
    private static final String DOTS = "...";
    private static final long PERIOD_MS = 1300;

    private final TextView textView;
    private final DotSpan[] spans;
    private final ValueAnimator animator;

    private JumpingBeans(TextView textView, DotSpan[] spans) {
        this.textView = textView;
        this.spans = spans;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(PERIOD_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(animation -> {
            if (!showsDots()) {
                animation.cancel();
                return;
            }
            float phase = (float) animation.getAnimatedValue();
            float height = textView.getTextSize() / 3;
            for (int i = 0; i < spans.length; i++) {
                // Each dot rises and falls in its own third of the first half of the period.
                float t = (phase - i / 6f) * 3;
                spans[i].shift = t > 0 && t < 1 ? (int) (-height * Math.sin(Math.PI * t)) : 0;
            }
            textView.invalidate();
        });
    }

    public static Builder with(TextView textView) {
        return new Builder(textView);
    }

    /**
     * Stops the dots and takes them off the text again, unless the text has been replaced since.
     */
    public void stopJumping() {
        animator.cancel();
        if (!showsDots()) return;
        Spanned text = (Spanned) textView.getText();
        SpannableStringBuilder stripped = new SpannableStringBuilder(text);
        stripped.delete(text.getSpanStart(spans[0]), text.getSpanEnd(spans[spans.length - 1]));
        for (DotSpan span : spans) stripped.removeSpan(span);
        textView.setText(stripped);
    }

    private boolean showsDots() {
        CharSequence text = textView.getText();
        return text instanceof Spanned && ((Spanned) text).getSpanStart(spans[0]) >= 0;
    }

    public static final class Builder {
        private final TextView textView;

        private Builder(TextView textView) {
            this.textView = textView;
        }

        public Builder appendJumpingDots() {
            return this;
        }

        public JumpingBeans build() {
            DotSpan[] spans = new DotSpan[DOTS.length()];
            SpannableStringBuilder text = new SpannableStringBuilder(textView.getText());
            int start = text.length();
            text.append(DOTS);
            for (int i = 0; i < spans.length; i++) {
                spans[i] = new DotSpan();
                text.setSpan(spans[i], start + i, start + i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            textView.setText(text);
            JumpingBeans beans = new JumpingBeans(textView, spans);
            beans.animator.start();
            return beans;
        }
    }

    /**
     * Lifts one dot by its current shift.
     */
    private static final class DotSpan extends MetricAffectingSpan {
        int shift;

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.baselineShift += shift;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.baselineShift += shift;
        }
    }
}
