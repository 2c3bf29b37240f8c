/*
 * A SAX handler that adds, for each Information element, a language-tagged BGM title and
 * description onto the Music object passed in.
 */
package com.symerel.photomoviecreator_core.xmlparser;

import com.symerel.photomoviecreator_core.models.Constants;
import com.symerel.photomoviecreator_core.models.Music;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the BGM title and description of each language from template XML
 */
public class TemplateBGMHandler extends DefaultHandler {
    private Music mMusic = null;
    private boolean mFinishInformationEn = false;
    private boolean mFinishInformationJp = false;

    public TemplateBGMHandler(Music music) {
        super();
        mMusic = music;
    }

    @Override
    public final void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        if (mFinishInformationJp && mFinishInformationEn) {
            CommonUtils.logError("TemplateBGMHandler", "endDocument");
            this.endDocument();
        }
        // Only Information elements are read.
        if (localName.equals("Information")) {
            String language = attributes.getValue("language");
            CommonUtils.logError("TemplateBGMHandler", "language = " + language);
            // Each element appends ";", the parsing prefix, the language, ":" and the value to the
            // existing text, so two languages give two segments. The artist field carries
            // BGMDescription and the title carries BGMTitle.
            mMusic.setArtist(mMusic.getArtist() + ";" + Constants.LANGUAGE_PARCING_PREFIX
                    + language + ":" + attributes.getValue("BGMDescription"));
            mMusic.setTitle(mMusic.getTitle() + ";" + Constants.LANGUAGE_PARCING_PREFIX + language
                    + ":" + attributes.getValue("BGMTitle"));
        }
    }

}
