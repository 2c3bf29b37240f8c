/*
 * SAX handler that fills one Template while a template XML streams past. startElement reads the
 * root's attributes, counts Photo elements and picks the title and description by language;
 * endDocument stores the count. The static helpers elementName, readRoot and parseInt are shared
 * with EngineHandler, which reads the same root element.
 */
package com.symerel.photomoviecreator_core.xmlparser;

import android.text.TextUtils;

import com.symerel.photomoviecreator_core.models.Template;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Fills a Template from a template XML (assets/PCTX): the root element's id, category, frame, BGM,
 * title font colour and duration, the number of Photo elements, and the title and description of
 * the Information element of the given language ("en" when that language has none).
 */
public class ListTemplateHandler extends DefaultHandler {
    private static final String DEFAULT_LANGUAGE = "en";

    private Template mTemplate;

    private String mLanguage;

    /**
     * True once an element in the asked language has been taken; from then on an "en" element is
     * ignored.
     */
    private boolean mFoundLanguage = false;

    /**
     * Counted over the whole document and stored only at its end.
     */
    private int mNumberPhotos = 0;

    public ListTemplateHandler(Template template, String language) {
        super();
        mTemplate = template;
        mLanguage = language;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        String name = elementName(localName, qName);
        if ("PictMovie".equals(name)) {
            readRoot(mTemplate, attributes);
        } else if ("Photo".equals(name)) {
            mNumberPhotos++;
        } else if ("Information".equals(name)) {
            String language = attributes.getValue("language");
            // The asked language wins; "en" is only taken while the asked one has not been seen.
            boolean isAsked = TextUtils.equals(language, mLanguage);
            // For example, with "fr" asked: elements en, fr take en first, then fr overwrites it;
            // elements fr, en take fr and skip en; a lone de element leaves the title unset. When
            // "en" itself is asked, isAsked holds on the en element.
            if (isAsked || (!mFoundLanguage && DEFAULT_LANGUAGE.equals(language))) {
                mTemplate.setTitle(attributes.getValue("title"));
                mTemplate.setDescription(attributes.getValue("description"));
                // Taking "en" leaves the flag false, so a later element in the asked language
                // still replaces it.
                mFoundLanguage = isAsked;
            }
        }
    }

    @Override
    public void endDocument() throws SAXException {
        mTemplate.setNumberPhotos(mNumberPhotos);
    }

    /**
     * The element's name whether or not the parser is namespace aware: a namespace-aware parser
     * gives it as localName, another one only as qName.
     */
    static String elementName(String localName, String qName) {
        return TextUtils.isEmpty(localName) ? qName : localName;
    }

    /** Copies the root element's attributes that describe the template itself. */
    static void readRoot(Template template, Attributes attributes) {
        template.setId(attributes.getValue("id"));
        template.setCategoryId(attributes.getValue("category"));
        template.setFrame(attributes.getValue("frame"));
        template.setBGMEmbededPath(attributes.getValue("bgm"));
        template.setFontColor(attributes.getValue("fontColor"));
        // duration goes through parseInt, so a missing value is 0; the string fields stay null
        // when their attribute is absent.
        template.setDuration(parseInt(attributes.getValue("duration")));
    }

    /** A missing or empty number counts as 0. */
    static int parseInt(String value) {
        // trim lets " 12 " parse as 12; a non-integer such as "1.5" throws NumberFormatException.
        return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value.trim());
    }
}
