/*
 * Robolectric tests that pin the behaviour of DateHelper, TextFormatHelper and WindowUtils. The
 * date helpers must format as dd/MM/yy, either from ISO-style strings or from today plus an offset
 * in days. The text helpers must detect sup and sub tags, wrap their content in small tags, match
 * by regex and check e-mail addresses. The window test runs at xhdpi, where density is 2. There
 * the width must be capped at 600dp, other widths and the layout constants must be left alone, and
 * a null window must be accepted.
 */
package com.fennovio.fennovio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {
    @Test
    public void dateHelperFormatsDayMonthShortYear() {
        // Anything after the day, such as the time, is ignored: "2021-03-05T10:00:00Z" gives
        // "05/03/21".
        assertEquals("05/03/21", DateHelper.toDisplayDate("2021-03-05T10:00:00Z"));
        assertEquals("31/12/99", DateHelper.toDisplayDate("1999-12-31"));
        // The offsets cover zero, a negative value and more than a year, each checked against
        // Calendar formatted with the same pattern in the default locale.
        for (int days : new int[]{0, 5, -2, 400}) {
            Calendar expected = Calendar.getInstance();
            expected.add(Calendar.DAY_OF_YEAR, days);
            String want = new SimpleDateFormat("dd/MM/yy").format(expected.getTime());
            assertEquals(want, DateHelper.getDateAfterDays(days));
        }
        // Only ArrayIndexOutOfBoundsException passes; any other exception, or none, fails the
        // test.
        try {
            DateHelper.toDisplayDate("2021-03");
            throw new AssertionError("a date without a day must throw");
        } catch (ArrayIndexOutOfBoundsException expected) {
            // fewer than three parts throws
        }
    }

    @Test
    public void textFormatHelperWrapsSupAndSubInSmall() {
        // Index 2 puts "X" before the third character: "ab" + "X" + "cd".
        assertEquals("abXcd", TextFormatHelper.insertAt("abcd", "X", 2));
        assertTrue(TextFormatHelper.hasSuperscript("x<sup>2</sup>"));
        assertFalse(TextFormatHelper.hasSubscript("x<sup>2</sup>"));
        assertTrue(TextFormatHelper.hasSuperOrSub("H<sub>2</sub>O"));
        assertFalse(TextFormatHelper.hasSuperOrSub("plain <b>text</b>"));

        // Every sup and sub pair is wrapped, not only the first one.
        assertEquals("x<sup><small>2</small></sup>+y<sup><small>3</small></sup>",
                TextFormatHelper.replaceSupSubWithSmall("x<sup>2</sup>+y<sup>3</sup>"));
        assertEquals("H<sub><small>2</small></sub>SO<sub><small>4</small></sub> cm<sup><small>3</small></sup>",
                TextFormatHelper.replaceSupSubWithSmall("H<sub>2</sub>SO<sub>4</sub> cm<sup>3</sup>"));
        assertEquals("no tags", TextFormatHelper.replaceSupSubWithSmall("no tags"));
        // A tag with attributes is not matched and stays as it is.
        assertEquals("x<sup class=\"a\">2</sup>", TextFormatHelper.replaceSupSubWithSmall("x<sup class=\"a\">2</sup>"));

        // Each start index of a match is returned; "ab" in "abab" matches at 0 and 2.
        assertEquals(Arrays.asList(0, 2), TextFormatHelper.findMatchIndexes("abab", "ab"));
        // The pattern is a regex: "." matches every character.
        assertEquals(Arrays.asList(0, 1, 2), TextFormatHelper.findMatchIndexes("a.b", "."));

        assertTrue(TextFormatHelper.isEmail("amy.lee@fennovio-academy.example"));
        assertFalse(TextFormatHelper.isEmail("amy.lee"));
        assertFalse(TextFormatHelper.isEmail("amy lee@school"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void limitWindowWidthCapsAt600dp() {
        // A Dialog built from the application context gives a real Window to change.
        Window window = new Dialog(RuntimeEnvironment.getApplication()).getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = 1500; // 750dp at density 2
        window.setAttributes(attributes);
        WindowUtils.limitWindowWidth(window, RuntimeEnvironment.getApplication());
        // 1500 px is 750dp, over the cap, so the width becomes 600dp × 2 = 1200 px.
        assertEquals(1200, window.getAttributes().width);

        // 1000 px is 500dp, below the cap. MATCH_PARENT and WRAP_CONTENT are negative constants,
        // which must come back unchanged.
        for (int width : new int[]{1000, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT}) {
            attributes.width = width;
            window.setAttributes(attributes);
            WindowUtils.limitWindowWidth(window, RuntimeEnvironment.getApplication());
            assertEquals(width, window.getAttributes().width);
        }
        // A null window must not throw.
        WindowUtils.limitWindowWidth(null, RuntimeEnvironment.getApplication());
        // 749 px at density 2 is 374.5dp, and the result is expected as 375.
        assertEquals(375, WindowUtils.pxToDp(749, RuntimeEnvironment.getApplication()));
    }
}
