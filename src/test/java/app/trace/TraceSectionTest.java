/*
 * Uses Robolectric's trace shadow to check that TraceSection pairs begin and end calls. It covers
 * closeable sections, async sections with cookies, and how long labels are cut.
 */
package app.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrace;

@RunWith(RobolectricTestRunner.class)
public class TraceSectionTest {
    @Test
    public void sectionOpensAndClosesWithTryWithResources() {
        // Closing the section at the end of try-with-resources has to pop it, leaving the stack
        // empty and the label among finished sections.
        try (TraceSection ignored = TraceSection.beginSection("load")) {
            assertEquals("load", ShadowTrace.getCurrentSections().peek());
        }
        assertTrue(ShadowTrace.getCurrentSections().isEmpty());
        assertEquals(List.of("load"), List.copyOf(ShadowTrace.getPreviousSections()));
    }

    @Test
    public void asyncSectionsKeepTheirCookieAndLongLabelsAreCutAlikeOnBothEnds() {
        String label = "x".repeat(200);
        TraceSection.beginAsyncSection(label, 7);
        ShadowTrace.AsyncTraceSection open = ShadowTrace.getCurrentAsyncSections().iterator().next();
        // A 200-character label becomes its first 124 characters plus "...", 127 in all. Ending
        // with the same long label still finds the section, so both ends cut it alike.
        assertEquals("x".repeat(124) + "...", open.getSectionName());
        assertEquals(7, open.getCookie());
        TraceSection.endAsyncSection(label, 7);
        assertTrue(ShadowTrace.getCurrentAsyncSections().isEmpty());
        assertEquals(open, ShadowTrace.getPreviousAsyncSections().iterator().next());

        // A 123-character label passes through unchanged.
        TraceSection.begin("y".repeat(123));
        assertEquals("y".repeat(123), ShadowTrace.getCurrentSections().peek());
        TraceSection.endSection();
    }
}
