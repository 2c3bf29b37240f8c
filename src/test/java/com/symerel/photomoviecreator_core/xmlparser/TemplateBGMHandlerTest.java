/*
 * Parses PCTX/t01.xml with TemplateBGMHandler as the SAX content handler and checks that it adds
 * the template's BGM title and description to the Music it was given.
 */
package com.symerel.photomoviecreator_core.xmlparser;

import static org.junit.Assert.assertEquals;

import com.symerel.photomoviecreator_core.models.Music;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@RunWith(RobolectricTestRunner.class)
public class TemplateBGMHandlerTest {

    @Test
    public void appendsTheTemplatesBgmTitleAndDescription() throws Exception {
        // The title starts as the BGM file name and the artist as empty; afterwards each must hold
        // text that parseBGMInfoByLocale splits per language.
        Music music = new Music();
        music.setTitle("t01.m4a");
        music.setArtist("");
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness makes SAX report local names to the handler.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(new TemplateBGMHandler(music));

        reader.parse(new InputSource(
                RuntimeEnvironment.getApplication().getAssets().open("PCTX/t01.xml")));

        assertEquals("Quiet Morning", CommonUtils.parseBGMInfoByLocale(music.getTitle(), "ja"));
        assertEquals("Soft piano", CommonUtils.parseBGMInfoByLocale(music.getArtist(), "en"));
    }
}
