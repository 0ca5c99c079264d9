/*
 * Editor widget that paints a line-number gutter over an EditText. After the normal text drawing,
 * onDraw writes 1, 2, 3 … one line height apart, starting at the text baseline. It then sets the
 * left padding to the width of the last number drawn plus paddingExtra, which keeps the text clear
 * of the numbers.
 */
package lt.symelin.a8086simulator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.EditText;

public class CodeEditText extends EditText {

    public Paint linePaint;

    public int paddingExtra = 2;

    public int textSizeInset = 2;

    public Rect lineBounds = new Rect();

    public CodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setColor(Color.BLACK);
        linePaint.setTextSize(18);


    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Numbers are drawn textSizeInset pixels smaller than the text, so 40px text gives 38px
        // numbers. This replaces the 18 set in the constructor on every draw.
        linePaint.setTextSize(getTextSize() - textSizeInset);
        int baseTextY = getBaseline();
        String maxText = "";
        // draw a line number in front of every line
        for (int i = 0; i < getLineCount(); i++) {
            // maxText ends as the last and widest number, such as "12" for twelve lines. With no
            // lines it stays "", and the padding becomes just paddingExtra.
            maxText = "" + (i + 1);
            canvas.drawText(
                    maxText,
                    lineBounds.left,
                    baseTextY,
                    linePaint);
            // Each number moves down by one line height, so number n sits on the baseline of text
            // line n.
            baseTextY += getLineHeight();
        }
        // keep the text clear of the widest line number
        setPadding((int) linePaint.measureText(maxText) + paddingExtra, getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }
}
