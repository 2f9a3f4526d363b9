/*
 * Builds and shows a dialog from one inflated template view, and turns a small bracket markup
 * inside a SpannableStringBuilder into styling spans, links, icons, images and resource strings. A
 * UDialog inflates its template when it is constructed, so content can be placed with setContent
 * before show. show reads the three flags, then sets the window options, sets the content view and
 * displays the dialog, in that order. applyMarkup edits the text in place in a single
 * left-to-right scan: it deletes each recognised tag and its closing tag and attaches a span to
 * the text between them. The nested span classes do the drawing: a sized bullet, an icon in the
 * leading margin of a paragraph, and an image scaled to fit a box.
 */
package com.mimeno.zensweeper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.LineHeightSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.imaging.Utils;

import java.lang.ref.WeakReference;

public class UDialog
{
    /**
     * Layout flags read only by show; compact turns off both the title-height and the
     * button-height adjustments there.
     */
    boolean fixTitle;

    boolean fixButtonHeight;
    boolean compact;
    Context context;
    Dialog dialog;
    View dialogView;

    /**
     * The Dialog is created and the template inflated right away, so dialogView exists for
     * setContent and show from construction on.
     */
    public UDialog(Context context)
    {
        this.context = context;
        dialog = new Dialog(context);
        inflateView();
    }

    /**
     * Returns the index just past the next newline at or after i, or the length if there is none;
     * e.g. "ab\ncd" from 0 gives 3, so a span ending there includes the newline.
     */
    private static int skipToLineEnd(SpannableStringBuilder style, int i)
    {
        int length = style.length();
        while (i < length)
        {
            if (style.charAt(i) == '\n')
                return i + 1;
            i++;
        }
        return length;
    }

    /**
     * Scans from i for the first bracketed tag whose inner text equals tag (with a leading slash
     * when slash is set) and returns the index of its '['; with erase the whole tag is deleted
     * first. Returns -1 when i is at or past the end or no such tag exists. Example: looking for
     * "/b" in "bold[/b]x" from 0, '[' is at 4, ']' brings countFromTag to 4, the inner text is
     * chars 5..6 "/b", chars 4..7 are removed and 4 is returned, which is where the bold text
     * ends.
     */
    private static int findCloseTag(SpannableStringBuilder style, int i, String tag, boolean slash, boolean erase)
    {
        int length = style.length();
        if (slash)
            tag = "/" + tag;
        if (i >= length)
            return -1;

        boolean inTag = false;
        int countFromTag = 0;
        int cursorTag = 0;
        do
        {
            char c = style.charAt(i);
            if (inTag)
            {
                countFromTag ++;
                if (c == ']') {
                    // countFromTag counts both brackets, so the inner text lies between
                    // cursorTag+1 and cursorTag+countFromTag-1.
                    String t = style.subSequence(cursorTag + 1, cursorTag + countFromTag - 1).toString();
                    if (Utils.stringsEqual(t, tag))
                    {
                        if (erase)
                            style.delete(cursorTag, cursorTag + countFromTag);
                        return cursorTag;
                    }
                    // Any other tag is passed over and the scan looks for the next '['.
                    inTag = false;
                }
            } else
            {
                if (c == '[')
                {
                    inTag = true;
                    cursorTag = i;
                    countFromTag = 1;
                }
            }
            i++;
        } while (i < length);
        return -1;
    }

    /**
     * A purely numeric id is used as the resource id itself, e.g. "123" gives 123; otherwise it is
     * looked up by name under the given type in the package, which yields 0 when nothing matches,
     * so 0 means no resource.
     */
    private static int resolveResId(Resources res, String id, String packageName, String type)
    {
        if (Utils.isEmpty(id)) return 0;
        int resId = 0;
        try
        {
            resId = Integer.parseInt(id);
        } catch (NumberFormatException e)
        {
            resId = res.getIdentifier(id, type, packageName);
        }
        return resId;
    }

    /**
     * Inflated with no parent, so layout attributes on the template's root are not applied until
     * setContentView attaches it.
     */
    private void inflateView()
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogView = inflater.inflate(R.layout.dlg_templ, null);
    }

    /**
     * cancelOnDismiss drives both back-key cancelling and cancelling by a touch outside the
     * window. requestWindowFeature must run before the dialog gets its content, which is why show
     * calls this before setContentView.
     */
    public static void configureDialog(Dialog d, boolean cancelOnDismiss)
    {
        Window window = d.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setCancelable(cancelOnDismiss);
        d.setCanceledOnTouchOutside(cancelOnDismiss);
    }

    /**
     * Links become URLSpans that open their target, as no click handler is passed.
     */
    public static void applyMarkupDefault(Context context, SpannableStringBuilder style)
    {
        applyMarkup(context, style, null);
    }

    /**
     * Tags handled: [b], [sdesc], [bullet], and [a] or [a:url], each with a matching closing tag;
     * [align_left] up to the end of the text; [legend:], [legend_pad:] and [legend_free:] naming a
     * drawable, up to the end of the line; and [img:name] and [str:name]. Unknown tags stay as
     * text. An opening tag ends at the first matching closing tag after it.
     */
    public static void applyMarkup(Context context, SpannableStringBuilder style, ClickableSpan clickableSpan)
    {
        if (style.length() <= 0)
            return;

        Resources res = context.getResources();
        String packageName = context.getPackageName();

        // STD_SPACE is 8 dp in pixels, e.g. 16 at a density of 2; it is the gap after bullets and
        // legend icons.
        float scale = res.getDisplayMetrics().density;
        int STD_SPACE = (int) (scale * 8);

        boolean inTag = false;
        int countFromTag = 0;
        int cursorTag = 0;
        // The end test is at the bottom of the loop because i is rewritten inside it. After a tag
        // is deleted, i = bIdx - 1 makes the next pass start on the character that followed the
        // tag, so tags between an opening and a closing tag are still processed.
        for (int i = 0; ; i++)
        {
            char c = style.charAt(i);
            if (inTag)
            {
                countFromTag++;
                if (c == ']')
                {
                    String t = style.subSequence(cursorTag + 1, cursorTag + countFromTag - 1).toString();
                    if (!Utils.isEmpty(t))
                    {
                        if (t.equals("b"))
                        {
                            int bIdx = cursorTag;
                            style.delete(bIdx, bIdx + countFromTag);
                            i = bIdx - 1;
                            /// find the corresponding [/b] and add bold flag to the in-between text
                            int endIdx = findCloseTag(style, bIdx, "b", true, true);
                            if (endIdx != -1)
                            {
                                StyleSpan span = new StyleSpan(Typeface.BOLD);
                                style.setSpan(span, bIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        } else
                            if (t.equals("sdesc"))
                            {
                                int bIdx = cursorTag;
                                style.delete(bIdx, bIdx + countFromTag);
                                i = bIdx - 1;

                                /// find the corresponding [/sdesc]
                                int endIdx = findCloseTag(style, bIdx, "sdesc", true, true);
                                if (endIdx != -1) {
                                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xFF484848);
                                    style.setSpan(colorSpan, bIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    // The indent equals the leading margin of a [legend:] or
                                    // [legend_pad:] line (icon size plus STD_SPACE), so the grey
                                    // description lines up under the text after the icon.
                                    LeadingMarginSpan.Standard indentedSpan = new LeadingMarginSpan.Standard((int)res.getDimension(R.dimen.legend_ico_sz) + STD_SPACE);
                                    style.setSpan(indentedSpan, bIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            } else if (t.equals("bullet")) {
                                int bIdx = cursorTag;
                                // [bullet]this is a list item[/bullet]
                                style.delete(bIdx, bIdx + countFromTag);
                                i = bIdx - 1;

                                /// find the corresponding [/bullet]
                                int endIdx = findCloseTag(style, bIdx, "bullet", true, true);
                                // Bullet radius is 2 dp and the gap is STD_SPACE, giving a margin
                                // of 4 dp plus 8 dp.
                                if (endIdx != -1)
                                    style.setSpan(
                                            new BulletSpanRad((int)(2*scale), STD_SPACE),
                                            bIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else if (t.equals("align_left")) {
                                int bIdx = cursorTag;
                                style.delete(bIdx, bIdx + countFromTag);
                                i = bIdx - 1;
                                // Left alignment runs from the tag's place to the current end of
                                // the text.
                                style.setSpan(
                                        new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL),
                                        bIdx, style.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            } else if (t.equals("a") || t.startsWith("a:"))
                            {
                                int bIdx = cursorTag;
                                style.delete(bIdx, bIdx + countFromTag);
                                i = bIdx - 1;

                                // With [a:url] the target follows the colon; with plain [a] it is
                                // the trimmed link text itself, read once the closing tag has been
                                // found.
                                String u = t.startsWith("a:") ? t.substring(2, t.length()).trim() : null;
                                /// find the corresponding [/a]
                                int endIdx = findCloseTag(style, bIdx, "a", true, true);
                                if (endIdx != -1)
                                {
                                    if (u == null) {
                                        CharSequence ch = style.subSequence(bIdx, endIdx);
                                        u = (ch.toString()).trim();
                                    }
                                    // When a handler is given, each link gets its own span that
                                    // passes clicks and drawing on to it, as one span instance can
                                    // stand on one range only.
                                    ClickableSpan span = (clickableSpan != null) ? /* using click handler */ new ClickableSpan() {
                                            public void onClick(View widget) { clickableSpan.onClick(widget); }
                                            public void updateDrawState(TextPaint ds) { clickableSpan.updateDrawState(ds); }
                                        } :
                                        new URLSpan(u);
                                    style.setSpan(span, bIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }

                            else if (t.startsWith("legend_free:")
                                    || t.startsWith("legend_pad:") || t.startsWith("legend:"))
                            {
                                // The prefix lengths 7, 11 and 12 are the lengths of "legend:",
                                // "legend_pad:" and "legend_free:". legend uses the default icon
                                // size; legend_pad uses the default size with 3 dp of padding
                                // inside it; legend_free uses the bitmap's own size (a size of 0
                                // makes LegendIconSpan fall back to it) and no padding.
                                boolean dropDefaultIcoSz = t.startsWith("legend_pad:");
                                boolean dropDefaultIcoSzAndPadding = t.startsWith("legend_free:");
                                int nPrefixLen = 7;
                                if (dropDefaultIcoSz)
                                    nPrefixLen = 11;
                                if (dropDefaultIcoSzAndPadding)
                                    nPrefixLen = 12;
                                int bIdx = cursorTag;
                                String legendImg = t.substring(nPrefixLen, t.length()).trim();
                                // The tag is removed even when the drawable cannot be resolved,
                                // leaving the line without an icon.
                                style.delete(bIdx, bIdx + countFromTag);
                                i = bIdx - 1;
                                // The span covers the rest of the line including its newline, so
                                // it is a paragraph span over exactly that line.
                                int endIdx = skipToLineEnd(style, bIdx); //find EOL
                                int resId = resolveResId(res, legendImg, packageName, "drawable");
                                if (resId != 0)
                                {
                                    Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
                                    int icoSz = dropDefaultIcoSzAndPadding ? 0 :
                                            (int)res.getDimension(R.dimen.legend_ico_sz);
                                    LegendIconSpan ics = new LegendIconSpan(bitmap, STD_SPACE,
                                            icoSz,
                                            icoSz,
                                            dropDefaultIcoSz ? (int)(3 * scale) : 0
                                    );
                                    style.setSpan(ics, bIdx, endIdx, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }
                        else if (t.startsWith("img:"))
                        {
                            // The tag text is not deleted: the image span covers the tag's own
                            // characters and draws the image in their place, and the scan goes on
                            // after its ']'.
                            int bIdx = cursorTag;
                            String imgName = t.substring(4, t.length()).trim();
                            int resId = resolveResId(res, imgName, packageName, "drawable");
                            if (resId != 0)
                            {
                                Drawable drawable = res.getDrawable(resId);
                                if (drawable != null)
                                {
                                    int WIDTH = drawable.getIntrinsicWidth();
                                    int HEIGHT = drawable.getIntrinsicHeight();
                                    // The box is the drawable's intrinsic size with no padding, so
                                    // the image is drawn at that size.
                                    ScaledImageSpan span = new ScaledImageSpan(drawable, WIDTH, HEIGHT, 0, 0);
                                    style.setSpan(span, bIdx, cursorTag + countFromTag, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }
                        }
                        else if (t.startsWith("str:"))
                        {
                            int bIdx = cursorTag;
                            String strId = t.substring(4, t.length()).trim();
                            int resId = resolveResId(res, strId, packageName, "string");
                            if (resId != 0)
                            {
                                String s = res.getString(resId);
                                if (s != null)
                                {
                                    // The tag is swapped for the resource string, and i moves to
                                    // the string's last character, so markup inside the inserted
                                    // string is not scanned. E.g. "[str:x]" at 5 replaced by "Hi"
                                    // sets i to 6, and scanning resumes at 7.
                                    style.replace(bIdx, bIdx + countFromTag, s);
                                    i = bIdx + s.length() - 1;
                                }
                            }
                        }
                    }
                    inTag = false;
                }
            } else
            {
                if (c == '[')
                {
                    inTag = true;
                    cursorTag = i;
                    countFromTag = 1;
                }
            }

            // This test also covers text shortened to nothing: deleting a lone "[b]" leaves length
            // 0 and i = -1, which ends the loop before charAt is called again.
            if (i >= style.length() - 1)
                break;
        }
    }

    /**
     * Bullet span whose circle radius and following gap are set in pixels.
     */
    private static class BulletSpanRad extends BulletSpan
    {
        private int radius;
        private int gap;

        BulletSpanRad(int radius, int gap)
        {
            this.radius = radius;
            this.gap = gap;
        }

        /**
         * Recreates a span with radius 1 and gap 1; the parcel's contents are not read.
         */
        public static final Parcelable.Creator<BulletSpanRad> CREATOR = new Parcelable.Creator<BulletSpanRad>() {
            @Override
            public BulletSpanRad createFromParcel(Parcel in) {
                return new BulletSpanRad(1,1);
            }

            @Override
            public BulletSpanRad[] newArray(int size)
            {
                return new BulletSpanRad[size];
            }
        };

        @Override
        public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir,
                                      int top, int baseline, int bottom,
                                      CharSequence text, int start, int end,
                                      boolean first, Layout layout) {
            // The bullet is drawn only on the line where the span starts, so a wrapped item gets
            // one bullet. The paint style is restored afterwards because the same Paint goes on to
            // draw text.
            if (((Spanned) text).getSpanStart(this) == start) {
                Paint.Style style = paint.getStyle();

                paint.setStyle(Paint.Style.FILL);

                // dir is -1 for right-to-left, so on either side the centre sits one radius inside
                // the margin from x.
                canvas.drawCircle(x + dir * radius,
                        (top + bottom) * 0.5f, radius, paint);

                paint.setStyle(style);
            }
        }

        @Override
        public int getLeadingMargin(boolean first) {
            // Diameter plus gap; e.g. radius 4 and gap 16 reserve 24 px.
            return radius * 2 + gap;
        }

    }

    public void dismiss()
    {
        dialog.dismiss();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener)
    {
        dialog.setOnDismissListener(listener);
    }

    /**
     * Replaces whatever was in the content holder. With useScrollView the content is wrapped in a
     * ScrollView that is full width and as tall as its content. content must not already have a
     * parent, since addView throws in that case.
     */
    void setContent(View content, boolean useScrollView)
    {
        ViewGroup v = dialogView.findViewById(R.id.contentHolder);
        v.removeAllViews();
        if (useScrollView) {
            ScrollView sv = new ScrollView(context);
            sv.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT)
            );
            v.addView(sv);
            content.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT)
            );
            sv.addView(content);
        } else
        {
            v.addView(content);
        }
        v.setVisibility(View.VISIBLE);
    }

    /**
     * The title and button adjustments run on each call, before the window is configured and the
     * content is set.
     */
    public void show(boolean cancelOnDismiss)
    {
        if (fixTitle && !compact)
        {
            /// reserve room for two title lines
            LinearLayout textHolder = dialogView.findViewById(R.id.textHolder);
            TextView textTitle = dialogView.findViewById(R.id.textTitle);
            // The paint only measures the title's line height: bottom minus top plus leading at
            // the title's text size.
            float tHeight = textTitle.getTextSize();
            Paint paint = new Paint();
            paint.setTextSize(tHeight);
            Paint.FontMetrics fm = paint.getFontMetrics();
            float titleHeight = fm.bottom-fm.top+fm.leading;

            // The cast applies before the doubling: a line height of 26.7 becomes 26, giving 52
            // plus the paddings.
            textHolder.setMinimumHeight((int) titleHeight * 2
                            + textTitle.getPaddingTop() + textTitle.getPaddingBottom()
            );

            LinearLayout buttonsHolder = dialogView.findViewById(R.id.buttonsHolder);
            if (buttonsHolder.getChildCount() == 1) { // align a single button to the right
                buttonsHolder.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                View btn = buttonsHolder.getChildAt(0);
                btn.setMinimumWidth((int) context.getResources().getDimension(R.dimen.dlg_single_btn_w));
                // New params with no weight replace the old ones, so the button keeps its own
                // width of at least dlg_single_btn_w.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                btn.setLayoutParams(lp);
            }
        }

        if (fixButtonHeight && !compact)
        {
            /// give all children buttons the std height
            final int stdBtnMinHeight = (int) context.getResources().getDimension(R.dimen.std_btn_min_height);
            LinearLayout buttonsHolder = dialogView.findViewById(R.id.buttonsHolder);
            for (int i = 0; i < buttonsHolder.getChildCount(); i++)
            {
                View btn = buttonsHolder.getChildAt(i);
                ViewGroup.LayoutParams lp = btn.getLayoutParams();
                // Sets an exact height, not a minimum; requestLayout makes the change take effect.
                lp.height = stdBtnMinHeight;
                btn.requestLayout();
            }
        }
        configureDialog(dialog, cancelOnDismiss);
        dialog.setContentView(dialogView);
        dialog.show();
    }

    /**
     * Draws a bitmap in the leading margin beside a paragraph and makes the paragraph at least as
     * tall as the icon box. A width or height of 0 means the bitmap's own size.
     */
    public static class LegendIconSpan implements LeadingMarginSpan, LineHeightSpan
    {
        private Bitmap bitmap;
        private Rect bounds;
        private int indent;
        private int padding;
        private int iconWidth, iconHeight;

        public LegendIconSpan(Bitmap bitmap, int indentMargin, int w, int h, int padding)
        {
            this.bitmap = bitmap;
            this.bounds = new Rect();
            this.indent = indentMargin;
            this.iconWidth = w == 0 ? bitmap.getWidth() : w;
            this.iconHeight = h == 0 ? bitmap.getHeight() : h;
            this.padding = padding;
        }

        @Override
        public int getLeadingMargin(boolean first)
        {
            // Icon box width plus indent; with the default icon size this matches the [sdesc]
            // indent.
            return iconWidth + indent;
        }

        @Override
        public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout)
        {
            Spanned spanned = (Spanned) text;
            // The icon is placed from the span's first line, whichever line is being drawn, so it
            // stays beside the top of the paragraph.
            int lineFirst = layout.getLineForOffset(spanned.getSpanStart(this));

            int lineTop = layout.getLineTop(lineFirst);
            int lineBottom = layout.getLineBottom(lineFirst);

            // For right-to-left, x is the margin's right edge, so the box starts one icon width to
            // its left.
            x += (dir < 0 ? -iconWidth : 0);

            int y = (int) ((lineBottom + lineTop) * 0.5f - iconHeight * 0.5f); // center on the span's first line
            // The icon is centred on the first line but never placed above its top, so a box
            // taller than the line grows downward.
            y = Math.max(y, lineTop);

            int wWithPadding = iconWidth - padding * 2;
            int hWithPadding = iconHeight - padding * 2;
            int srcWidth = bitmap.getWidth();
            int srcHeight = bitmap.getHeight();
            // Fits the bitmap into the box inside the padding, keeping its aspect ratio. E.g. a
            // 48x48 box with padding 6 leaves 36x36; a 100x50 bitmap gives dstHeight 18, below 36,
            // so the width is 36 and the bitmap is drawn 36x18 with its top at y + 6 + 9.
            int dstHeight = (int) (wWithPadding * (float) srcHeight / (float) srcWidth), dstWidth;
            if (dstHeight < hWithPadding)
            {
                dstWidth = wWithPadding;
            } else
            {
                dstWidth = (int) (hWithPadding * (float) srcWidth / (float) srcHeight);
                dstHeight = hWithPadding;
            }

            this.bounds.left = x + padding + (wWithPadding - dstWidth) / 2;
            this.bounds.top = y + padding + (hWithPadding - dstHeight) / 2;
            this.bounds.right = x + padding + (wWithPadding + dstWidth) / 2;
            this.bounds.bottom = y + padding + (hWithPadding + dstHeight) / 2;

            c.drawBitmap(bitmap, null, bounds, p);
        }

        @Override
        public void chooseHeight(CharSequence text, int start, int end, int istartv, int v, Paint.FontMetricsInt fm)
        {
            Spanned spanned = (Spanned) text;
            int sTop = fm.top;
            int sBottom = fm.bottom;
            int sDescentA=fm.descent, sAscentA=fm.ascent;

            int iHeight = iconHeight;
            if (end == spanned.getSpanEnd(this))
            {
                int remain = iHeight - (v + fm.descent-fm.ascent - istartv);
                if (remain > 0)
                {
                    sDescentA += remain / 2;
                    sAscentA -= remain - (remain / 2);
                }
                remain = iHeight - (v + fm.bottom-fm.top - istartv);
                if (remain > 0)
                {
                    sBottom += remain / 2;
                    sTop -= remain - (remain / 2);
                }
            }
            fm.ascent = sAscentA;
            fm.descent= sDescentA;
            fm.top = sTop;
            fm.bottom = sBottom;
        }

    }

    /**
     * Image span that draws its drawable fitted into a w by h box, centred vertically on the line,
     * and advances by the box width plus padding.
     */
    public static class ScaledImageSpan extends ImageSpan
    {
        private WeakReference<Drawable> cachedDrawable;
        private int width, height;
        private int padding;

        public ScaledImageSpan(Drawable drawable, int w, int h, int innerPadding, int padding)
        {
            super(drawable);
            this.width = w;
            this.height = h;
            this.padding = padding;

            // Fits the drawable inside the box less innerPadding on each side, keeping its aspect
            // ratio, and stores the result as its bounds. E.g. intrinsic 64x32 into a 64x32 box:
            // dstHeight 32 is not below 32, so the width is 64 and the bounds are 0,0,64,32.
            int doubledPadding = innerPadding * 2;
            w -= doubledPadding;
            h -= doubledPadding;
            int srcWidth = drawable.getIntrinsicWidth();
            int srcHeight = drawable.getIntrinsicHeight();
            int dstWidth, dstHeight;
            dstHeight = (int) (w * (float) srcHeight / (float) srcWidth);
            if (dstHeight < h)
            {
                dstWidth = w;
            } else
            {
                dstWidth = (int) (h * (float) srcWidth / (float) srcHeight);
                dstHeight = h;
            }

            (drawable).setBounds((w - dstWidth) / 2 + innerPadding,
                    (h - dstHeight) / 2 + innerPadding,
                    (w + dstWidth) / 2 + innerPadding,
                    (h + dstHeight) / 2 + innerPadding
            );
        }

        /**
         * Keeps the drawable only weakly; once it has been collected, getDrawable is called again
         * and the result is cached.
         */
        private Drawable getCachedDrawable()
        {
            WeakReference<Drawable> wr = cachedDrawable;
            Drawable d = null;
            if (wr != null)
            {
                d = wr.get();
            }
            if (d == null)
            {
                d = getDrawable();
                cachedDrawable = new WeakReference<Drawable>(d);
            }
            return d;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float X, int top, int y, int bottom, Paint paint)
        {
            Drawable b = getCachedDrawable();
            if (b == null)
            {
                return;
            }
            canvas.save();
            // Centres the box's height between the line's top and bottom; save and restore keep
            // the translation from reaching later drawing.
            int transY = (int) ((top + bottom) * 0.5f - height * 0.5f);
            canvas.translate(X, transY);

            b.draw(canvas);
            canvas.restore();
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
        {
            // Line metrics are set so the image's height is centred on the middle of the text,
            // offset being the midpoint of ascent and descent. E.g. ascent -30 and descent 8 give
            // an offset of -11; a height of 32 then gives ascent -27 and descent 5.
            if (fm != null)
            {
                Paint.FontMetricsInt wfm = paint.getFontMetricsInt();
                float offset = ((wfm.ascent + wfm.descent)) * 0.5f;
                fm.ascent = (int) (-height * 0.5f + offset);
                fm.top = (int) (-height * 0.5f + offset);
                fm.descent = (int) (height * 0.5f + offset);
                fm.bottom = (int) (height * 0.5f + offset);
            }
            // The advance is the box width plus padding, whatever the drawable's bounds are.
            return this.width + padding;
        }
    }
}
