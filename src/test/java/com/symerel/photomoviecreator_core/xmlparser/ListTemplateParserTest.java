package com.symerel.photomoviecreator_core.xmlparser;

import static org.junit.Assert.assertEquals;

import com.symerel.photomoviecreator_core.models.Template;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@RunWith(RobolectricTestRunner.class)
public class ListTemplateParserTest {

    @Test
    public void getListTemplates_listsTheShippedTemplatesByCategory() throws Exception {
        ArrayList<Template> templates = new ArrayList<Template>();

        HashMap<String, String> categories = ListTemplateParser.getListTemplates(
                RuntimeEnvironment.getApplication(), "PCTX", templates, "en");

        assertEquals(2, templates.size());
        assertEquals(2, categories.size());
        Template basic = templates.get(Integer.parseInt(categories.get("basic")));
        assertEquals("PCTX/t01.xml", basic.getFileName());
        assertEquals("Simple", basic.getTitle());
        assertEquals(4, basic.getNumberPhotos());
        assertEquals("t01.m4a", basic.getBGMEmbededPath());
        assertEquals("t01.png", basic.getFrame());
        Template travel = templates.get(Integer.parseInt(categories.get("travel")));
        assertEquals("PCTX/t02.xml", travel.getFileName());
        assertEquals("Journey", travel.getTitle());
        assertEquals(5, travel.getNumberPhotos());
    }

    private static Template read(String language) throws Exception {
        String xml = "<PictMovie id=\"x\" category=\"c\">"
                + "<Information language=\"fr\" title=\"Simple fr\" description=\"d fr\"/>"
                + "<Information language=\"en\" title=\"Simple\" description=\"d en\"/>"
                + "<Photo start=\"0\"/></PictMovie>";
        Template template = new Template();
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(new ListTemplateHandler(template, language));
        reader.parse(new InputSource(new StringReader(xml)));
        return template;
    }

    @Test
    public void listTemplateHandler_takesTheLanguageElseEnglish() throws Exception {
        assertEquals("Simple fr", read("fr").getTitle());
        assertEquals("d fr", read("fr").getDescription());
        assertEquals("Simple", read("ja").getTitle());
    }
}
