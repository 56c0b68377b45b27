/*
 * Button that applies a custom letter spacing, read from the LSText spacing attribute or given to
 * setSpacing and scaled by the user's font and letter scales. On Lollipop and newer, outside the
 * layout editor, it uses platform letter spacing. Otherwise, for text of two or more characters
 * with spacing outside -1..1, it wraps the whole text in a ReplacementSpan that draws one
 * character at a time with extra gaps. The last text passed to setText is cached, and getText
 * returns it instead of the spanned copy.
 */
package com.bridanix.fm.bridanix.views.LSTexts.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;

import com.bridanix.fm.bridanix.R;
import com.bridanix.fm.bridanix.TextStyleables;
import com.bridanix.fm.bridanix.views.text.utils.FontScaleUtils;

public class LSButton extends AppCompatButton {

    private CharSequence text = null;
    private boolean allCaps = false;
    private float spacing = 0.f;
    private float fontScale = 1.f;
    private float letterScale = 1.f;

    public LSButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void applySpacing() {
        // A spacing of 0 returns early and leaves any spacing applied earlier in place.
        if (spacing == 0) {
            return;
        }
        if (!isInEditMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Letter spacing is in ems, so spacing 2.2 at font scale 1 gives 2.2 / 11 = 0.2 em.
            setLetterSpacing(spacing * fontScale / 11.0f);
        } else if (!TextUtils.isEmpty(text) && text.length() >= 2 && (!(spacing >= -1.f) || !(spacing <= 1.f))) {
            // Fallback: draw the characters one by one with extra space between them
            CharSequence originalText = text;
            // Platform caps are switched off and the text is upper-cased here instead, using the
            // allCaps value read from XML.
            setAllCaps(false);
            SpannableString spannableString;
            if (allCaps) {
                spannableString = new SpannableString(originalText.toString().toUpperCase());
            } else {
                spannableString = new SpannableString(originalText);
            }
            // The gap is spacing times letterScale, so spacing 3 with letterScale 1.5 gives 4.5 px
            // between characters.
            spannableString.setSpan(new LetterSpacingSpan(spacing * letterScale),
                    0, spannableString.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            // super.setText is called so the cache is not overwritten with the spanned copy and
            // applySpacing is not entered again.
            super.setText(spannableString, BufferType.SPANNABLE);
        }
    }

    private void init(Context context, AttributeSet attrs) {
        fontScale = FontScaleUtils.getFontScale(context);
        letterScale = FontScaleUtils.getLetterScale(context);
        // Field initializers run after the superclass constructor, so any text it set through
        // setText is read back into the cache here.
        text = getText();
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, TextStyleables.LSText);
            // textAllCaps is read straight from the android namespace because the span path has to
            // upper-case the text itself.
            allCaps = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "textAllCaps", false);
            spacing = typedArray.getFloat(R.styleable.LSText_spacing, 0.0f);
            applySpacing();
            typedArray.recycle();
        }
    }

    @Override
    public CharSequence getText() {
        // An empty cache falls back to the superclass text.
        return !TextUtils.isEmpty(text) ? text : super.getText();
    }

    public void setFontSize(float size) {
        if (size != 0) {
            // Size is in sp times the font scale, so 14 at scale 1.2 gives 16.8 sp; a size of 0 is
            // ignored.
            setTextSize(TypedValue.COMPLEX_UNIT_SP, size * fontScale);
        }
    }

    public void setSpacing(float spacing) {
        this.spacing = spacing;
        applySpacing();
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // Cached after super.setText so applySpacing always starts from the unspaced text.
        this.text = text;
        applySpacing();
    }

    private static class LetterSpacingSpan extends ReplacementSpan {
        private float spacing;

        LetterSpacingSpan(float spacing) {
            this.spacing = spacing;
        }

        @Override
        public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
            // Draws each character separately and advances x by its own width plus the gap, so the
            // gap also follows the last character.
            for (int i = start; i < end; ++i) {
                canvas.drawText(text, i, i + 1, x, y, paint);
                x += paint.measureText(text, i, i + 1) + spacing;
            }
        }

        @Override
        public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fontMetricsInt) {
            // Width is the measured run plus one gap per adjacent pair, so 4 characters with
            // spacing 3 add 9 px, truncated to int.
            return (int) (paint.measureText(text, start, end) + spacing * (end - start - 1));
        }
    }
}
