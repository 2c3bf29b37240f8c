/*
 * Lists the templates shipped under the PCTX asset folder for the language ja. getListTemplates
 * fills the given list and returns each category id with its template's position in that list, as
 * a string.
 */
package com.symerel.photomoviecreator_core.xmlparser;

import static org.junit.Assert.assertEquals;

import com.symerel.photomoviecreator_core.models.Template;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ListTemplateParserTest {

    @Test
    public void getListTemplates_listsTheShippedTemplatesByCategory() throws Exception {
        ArrayList<Template> templates = new ArrayList<Template>();

        HashMap<String, String> categories = ListTemplateParser.getListTemplates(
                RuntimeEnvironment.getApplication(), "PCTX", templates, "ja");

        assertEquals(2, templates.size());
        assertEquals(2, categories.size());
        Template basic = templates.get(Integer.parseInt(categories.get("basic")));
        // The file name includes the asset folder prefix.
        assertEquals("PCTX/t01.xml", basic.getFileName());
        // The templates have no Japanese text: the English one stands in.
        assertEquals("Simple", basic.getTitle());
        // The photo count, BGM and frame agree with what EngineParserTest reads from the same
        // file.
        assertEquals(4, basic.getNumberPhotos());
        assertEquals("t01.m4a", basic.getBGMEmbededPath());
        assertEquals("t01.png", basic.getFrame());
        Template travel = templates.get(Integer.parseInt(categories.get("travel")));
        assertEquals("PCTX/t02.xml", travel.getFileName());
        assertEquals("Journey", travel.getTitle());
        assertEquals(5, travel.getNumberPhotos());
    }
}
