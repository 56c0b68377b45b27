/*
 * Text view with the same custom letter spacing as LSButton, scaled by the user's font and letter
 * scales. On Lollipop and newer, outside the editor, it uses platform letter spacing. Otherwise,
 * for text of two or more characters with spacing outside -1..1, it puts a non-breaking space
 * before every character, stretches those spaces with ScaleXSpan so each gap matches the wanted
 * width, and shifts the left padding. The unspaced text is cached from setText and returned by
 * getText.
 */
package com.bridanix.fm.bridanix.views.LSTexts.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ScaleXSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.bridanix.fm.bridanix.R;
import com.bridanix.fm.bridanix.TextStyleables;
import com.bridanix.fm.bridanix.views.text.utils.FontScaleUtils;

public class LSTextView extends AppCompatTextView {
    private static final String TAG = LSTextView.class.getSimpleName();
    private CharSequence text = null;
    private boolean allCaps = false;
    private float spacing = 0.f;
    private float fontScale = 1.f;
    private float letterScale = 1.f;
    /**
     * Left padding as laid out from XML, the base from which the fallback derives its padding.
     */
    private int basePaddingLeft;

    public LSTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void applySpacing() {
        if (spacing == 0) {
            return;
        }
        if (!isInEditMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Letter spacing is in ems, so spacing 2.2 at font scale 1 gives 0.2 em.
            setLetterSpacing(spacing * fontScale / 11.0f);
        } else if (!TextUtils.isEmpty(text) && text.length() >= 2 && (!(spacing >= -1.f) || !(spacing <= 1.f))) {
            // Fallback: put a non-breaking space before every character and scale those spaces to the wanted width
            CharSequence originalText = text;
            setAllCaps(false);
            StringBuilder stringBuilder;
            if (allCaps) {
                // Puts a non-breaking space before every character, line breaks included, so "ab"
                // becomes NBSP a NBSP b and spaces sit at even indices.
                stringBuilder = new StringBuilder(originalText.toString().toUpperCase().replaceAll("(?s)(.)", "\u00A0$1"));
            } else {
                stringBuilder = new StringBuilder(originalText.toString().replaceAll("(?s)(.)", "\u00A0$1"));
            }

            // Width in px of one non-breaking space at the current paint size.
            float nonBreakingSpaceWidth = getPaint().measureText("\u00A0");
            Log.d(TAG, "nonBreakingSpace = " + nonBreakingSpaceWidth);

            // Factor that stretches one space to the wanted gap, so spacing 6 with letterScale 1
            // and a 4 px space gives 1.5.
            float dy = spacing * letterScale / nonBreakingSpaceWidth;
            Log.d(TAG, "scale = " + dy);
            // A factor between 0.9 and 1 is close enough to a plain space, so the text is shown
            // unscaled and the padding is left unchanged.
            if (dy > 0.9 && dy < 1) {
                super.setText(stringBuilder, BufferType.NORMAL);
                return;
            }
            SpannableString spannableString = new SpannableString(stringBuilder);
            if (stringBuilder.length() > 1) {
                // Steps by 2 because the spaces sit at even indices; each span covers exactly one
                // space.
                for (int i = 0; i < stringBuilder.length(); i += 2) {
                    spannableString.setSpan(new ScaleXSpan(dy), i, i + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
            super.setText(spannableString, BufferType.SPANNABLE);
            // Moves the original left padding by the extra spacing letterScale adds, offsetting the
            // leading space once however often this runs.
            setPadding(basePaddingLeft - (int) (letterScale * spacing - spacing), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        }
    }

    private void init(Context context, AttributeSet attrs) {
        fontScale = FontScaleUtils.getFontScale(context);
        letterScale = FontScaleUtils.getLetterScale(context);
        text = getText();
        // Captured before applySpacing can change the padding.
        basePaddingLeft = getPaddingLeft();
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, TextStyleables.LSText);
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
            // Size is in sp times the font scale; a size of 0 is ignored.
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
        // Cached after super.setText so applySpacing always rebuilds from the unspaced text.
        this.text = text;
        applySpacing();
    }
}
