/*
 * Feeds MixiParser.parsePhoto JSON answers from in-memory UTF-8 streams.
 */
package com.symerel.photomoviecreator_core.xmlparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.symerel.photomoviecreator_core.exception.UnexpectedException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MixiParserTest {

    private static ByteArrayInputStream json(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void photoIsTheEntrysFirstObjectAndAnAnswerWithoutEntryIsUnexpected() throws Exception {
        MixiParser parser = new MixiParser();
        // The photo's content is the entry's url, not its thumbnailUrl.
        assertEquals("http://mixi.example/p1.jpg", parser.parsePhoto(json(
                "{\"entry\":[{\"id\":\"p1\",\"url\":\"http://mixi.example/p1.jpg\",\"thumbnailUrl\":\"t\"}]}"))
                .getContent());
        // Neither answer has an entry array, so each must raise UnexpectedException. fail names
        // any answer that was accepted, and any other exception escapes the catch and fails the
        // test.
        for (String answer : new String[] {"{\"error\":\"invalid_request\"}", "{}"}) {
            try {
                parser.parsePhoto(json(answer));
                fail(answer);
            } catch (UnexpectedException expected) {
            }
        }
    }
}
