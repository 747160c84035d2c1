// Stand-in for MaskedEditText (br.com.sapereaude.maskedEditText.MaskedEditText), which no registry
// serves: an EditText that lays what is typed into a mask. Each char_representation character
// ('#' unless set) of the mask takes one typed character; the other characters of the mask are
// put in between by the view. getRawText() gives the typed characters alone. The mask and the
// other settings come from the layout (app:mask, app:char_representation, app:allowed_chars,
// app:denied_chars).
package br.com.sapereaude.maskedEditText;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;

public class MaskedEditText extends AppCompatEditText {

    private String mask = "";
    private char charRepresentation = '#';
    private String allowedChars;
    private String deniedChars;
    private final StringBuilder rawText = new StringBuilder();
    private boolean formatting;
    private int cursorRawIndex;

    public MaskedEditText(Context context) {
        this(context, null);
    }

    public MaskedEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.support.v7.appcompat.R.attr.editTextStyle);
    }

    public MaskedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            String maskAttr = readAttribute(context, attrs, "mask");
            String representation = readAttribute(context, attrs, "char_representation");
            allowedChars = readAttribute(context, attrs, "allowed_chars");
            deniedChars = readAttribute(context, attrs, "denied_chars");
            if (representation != null && representation.length() > 0) {
                charRepresentation = representation.charAt(0);
            }
            if (maskAttr != null) {
                mask = maskAttr;
            }
        }
        addTextChangedListener(new MaskWatcher());
        if (getText() != null && getText().length() > 0) {
            setText(getText());
        }
    }

    /** The value of one of the app's (res-auto) attributes, read by name; null when not set. */
    private static String readAttribute(Context context, AttributeSet attrs, String name) {
        int id = context.getResources().getIdentifier(name, "attr", context.getPackageName());
        if (id == 0) {
            return null;
        }
        TypedArray values = context.obtainStyledAttributes(attrs, new int[]{id});
        try {
            return values.getString(0);
        } finally {
            values.recycle();
        }
    }

    /** The typed characters, without the mask's own characters. */
    public String getRawText() {
        return rawText.toString();
    }

    private int placeholderCount() {
        int count = 0;
        for (int i = 0; i < mask.length(); i++) {
            if (mask.charAt(i) == charRepresentation) {
                count++;
            }
        }
        return count;
    }

    /** How many typed characters stand before the given position of the shown text. */
    private int rawIndexAt(int position) {
        int count = 0;
        for (int i = 0; i < position && i < mask.length(); i++) {
            if (mask.charAt(i) == charRepresentation) {
                count++;
            }
        }
        return Math.min(count, rawText.length());
    }

    /** The length of the shown text up to and including the given number of typed characters. */
    private int formattedLength(int rawCount) {
        if (rawCount == 0) {
            return 0;
        }
        int placed = 0;
        for (int i = 0; i < mask.length(); i++) {
            if (mask.charAt(i) == charRepresentation && ++placed == rawCount) {
                return i + 1;
            }
        }
        return mask.length();
    }

    /** The mask filled with the typed characters, up to the last of them. */
    private String format() {
        StringBuilder shown = new StringBuilder();
        int next = 0;
        for (int i = 0; i < mask.length() && next < rawText.length(); i++) {
            char c = mask.charAt(i);
            shown.append(c == charRepresentation ? rawText.charAt(next++) : c);
        }
        return shown.toString();
    }

    /** Puts the shown text in place; the mask's own characters pass the input filters (such as
     * the digits-only filter of a number field), as they are not typed. */
    private static void replaceText(Editable text, String shown) {
        InputFilter[] filters = text.getFilters();
        text.setFilters(new InputFilter[0]);
        text.replace(0, text.length(), shown);
        text.setFilters(filters);
    }

    private boolean isAllowed(char c) {
        if (allowedChars != null && allowedChars.indexOf(c) < 0) {
            return false;
        }
        if (deniedChars != null && deniedChars.indexOf(c) >= 0) {
            return false;
        }
        return c != charRepresentation && !Character.isWhitespace(c);
    }

    private void truncateRawText() {
        int max = placeholderCount();
        if (rawText.length() > max) {
            rawText.setLength(max);
        }
    }

    private final class MaskWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (formatting) {
                return;
            }
            int rawStart = rawIndexAt(start);
            int removed = rawIndexAt(start + before) - rawStart;
            if (before > 0 && removed == 0 && count == 0 && rawStart > 0) {
                // Deleting only mask characters deletes the typed character before them.
                rawStart--;
                removed = 1;
            }
            rawText.delete(rawStart, rawStart + removed);
            StringBuilder inserted = new StringBuilder();
            for (int i = start; i < start + count; i++) {
                if (isAllowed(s.charAt(i))) {
                    inserted.append(s.charAt(i));
                }
            }
            rawText.insert(rawStart, inserted);
            truncateRawText();
            cursorRawIndex = Math.min(rawStart + inserted.length(), rawText.length());
        }

        @Override
        public void afterTextChanged(Editable text) {
            if (formatting) {
                return;
            }
            formatting = true;
            String shown = format();
            if (!shown.contentEquals(text)) {
                replaceText(text, shown);
            }
            formatting = false;
            if (text == getText()) {
                setSelection(Math.min(formattedLength(cursorRawIndex), text.length()));
            }
        }
    }
}
