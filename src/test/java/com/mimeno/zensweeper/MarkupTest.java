/*
 * Applies UDialog's markup to spannable text in a Robolectric context and checks, tag by tag, the
 * text that remains and the spans laid over it. The fields derive expected sizes from the
 * resources: icon is the legend icon dimension in pixels and space is 8 dp truncated to pixels.
 * markup applies the default markup in place; only asserts that exactly one span of a type exists
 * and checks its range. Tests cover paired and nested tags, links with and without a click
 * handler, legend icons, image and string tags, and input that leaves the text bare.
 */
package com.mimeno.zensweeper;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** UDialog.applyMarkup, rule by rule. */
@RunWith(RobolectricTestRunner.class)
public class MarkupTest {
    final Context context = RuntimeEnvironment.getApplication();
    final float density = context.getResources().getDisplayMetrics().density;
    /**
     * The cast truncates the pixel size to whole pixels.
     */
    final int icon = (int) context.getResources().getDimension(R.dimen.legend_ico_sz);
    final int space = (int) (density * 8);

    SpannableStringBuilder markup(String text) {
        SpannableStringBuilder style = new SpannableStringBuilder(text);
        UDialog.applyMarkupDefault(context, style);
        return style;
    }

    static <T> T only(Spanned text, Class<T> type, int start, int end) {
        T[] spans = text.getSpans(0, text.length(), type);
        // Exactly one span of the type, over exactly the given range.
        assertEquals(1, spans.length);
        assertEquals(start, text.getSpanStart(spans[0]));
        assertEquals(end, text.getSpanEnd(spans[0]));
        return spans[0];
    }

    @Test
    public void pairedTagsSpanTheirTextAndNest() {
        // After the tags go, "bold desc" runs from 2 to 11, "desc" from 7 to 11 and "item" from 12
        // to 16.
        SpannableStringBuilder text = markup("x [b]bold [sdesc]desc[/sdesc][/b] [bullet]item[/bullet]");
        assertEquals("x bold desc item", text.toString());
        assertEquals(android.graphics.Typeface.BOLD, only(text, StyleSpan.class, 2, 11).getStyle());
        // A description gets a grey colour and an indent of one icon plus the gap.
        assertEquals(0xFF484848, only(text, ForegroundColorSpan.class, 7, 11).getForegroundColor());
        assertEquals(icon + space, only(text, LeadingMarginSpan.Standard.class, 7, 11).getLeadingMargin(true));
        // A bullet's margin is twice its radius plus its gap, the radius being 2 dp truncated and
        // the gap 8 dp.
        assertEquals((int) (2 * density) * 2 + space, only(text, BulletSpan.class, 12, 16).getLeadingMargin(true));

        SpannableStringBuilder left = markup("a[align_left]b\nc");
        assertEquals("ab\nc", left.toString());
        // The alignment tag is removed and its span runs from there to the end of the text, across
        // the line break.
        only(left, AlignmentSpan.class, 1, 4);
    }

    @Test
    public void linksTakeTheirUrlFromTheTagOrTheirTextOrUseTheGivenHandler() {
        SpannableStringBuilder text = markup("[a] http://a.example [/a] and [a:http://b.example]here[/a]");
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        assertEquals(2, links.length);
        // Without an address in the tag the link uses its own text, without the surrounding
        // spaces; otherwise the tag's address.
        assertEquals("http://a.example", links[0].getURL());
        assertEquals("http://b.example", links[1].getURL());
        // A link with an address in the tag spans only its visible text.
        assertEquals("here", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());

        int[] clicks = {0};
        ClickableSpan handler = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                clicks[0]++;
            }
        };
        SpannableStringBuilder handled = new SpannableStringBuilder("[a:x]one[/a] [a]two[/a]");
        UDialog.applyMarkup(context, handled, handler);
        // Given a handler, links get no URL spans at all.
        assertEquals(0, handled.getSpans(0, handled.length(), URLSpan.class).length);
        // every link keeps its own span, and each hands its click to the handler
        ClickableSpan[] spans = handled.getSpans(0, handled.length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        assertEquals("one", handled.subSequence(handled.getSpanStart(spans[0]), handled.getSpanEnd(spans[0])).toString());
        assertEquals("two", handled.subSequence(handled.getSpanStart(spans[1]), handled.getSpanEnd(spans[1])).toString());
        for (ClickableSpan span : spans)
            span.onClick(null);
        assertEquals(2, clicks[0]);
    }

    @Test
    public void legendsSpanTheirLineAtTheirSize() {
        SpannableStringBuilder text = markup("[legend:sound_on]one\n[legend_pad:sound_on]two\n[legend_free:sound_on]three");
        assertEquals("one\ntwo\nthree", text.toString());
        UDialog.LegendIconSpan[] legends = text.getSpans(0, text.length(), UDialog.LegendIconSpan.class);
        assertEquals(3, legends.length);
        // A legend span covers its line including the line break, so "one\n" ends at 4.
        assertEquals(4, text.getSpanEnd(legends[0]));
        assertEquals(icon + space, legends[0].getLeadingMargin(true));
        // legend_pad indents by the same icon size as legend.
        assertEquals(icon + space, legends[1].getLeadingMargin(true));
        // legend_free keeps the bitmap's own size: sound_on.png is 48 pixels wide
        assertEquals(48 + space, legends[2].getLeadingMargin(true));
        // The last legend runs to the end of the text, 13.
        assertEquals(13, text.getSpanEnd(legends[2]));
    }

    @Test
    public void imagesAndStringsReplaceTheirTags() {
        SpannableStringBuilder text = markup("[img:sound_off] is [str:app_name]!");
        // An image tag keeps its text and is drawn over by the image; a string tag is replaced by
        // the string's text.
        assertEquals("[img:sound_off] is Hex Mines!", text.toString());
        // The image span covers all 15 characters of its tag.
        only(text, UDialog.ScaledImageSpan.class, 0, 15);
    }

    @Test
    public void unknownNamesMissingClosingTagsAndEmptyTextLeaveTheTextBare() {
        // An unknown legend name drops the tag without a span, while unknown image and string tags
        // stay as literal text.
        assertEquals("x [img:none] [str:none]", markup("[legend:none]x [img:none] [str:none]").toString());
        SpannableStringBuilder open = markup("[b]no end [bullet]either");
        assertEquals("no end either", open.toString());
        // Tags without a closing tag are removed and leave no spans.
        assertEquals(0, open.getSpans(0, open.length(), Object.class).length);
        assertEquals("", markup("").toString());
    }
}
