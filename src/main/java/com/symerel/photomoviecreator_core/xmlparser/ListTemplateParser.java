/*
 * Loads every template file under an asset folder and groups the templates by category. For each
 * name in the asset listing, a fresh Template gets its file name set, and then a
 * ListTemplateHandler built with the language reads that file's XML into it. The template is then
 * appended to the caller's list. The returned map sends each category id to a comma-separated list
 * of positions in that list: categories A, B, A give "A" to "0,2" and "B" to "1". One XMLReader is
 * reused, with a new handler for each file, and any parser or I/O error becomes
 * UnexpectedException.
 */
package com.symerel.photomoviecreator_core.xmlparser;

import android.content.Context;
import android.content.res.AssetManager;

import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Template;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ListTemplateParser {

    /**
     * @param context context
     * @param path path of asset folder
     * @param templates list template
     * @throws UnexpectedException
     */
    public static HashMap<String, String> getListTemplates(Context context, String path,
            ArrayList<Template> templates, String languague) throws UnexpectedException {
        AssetManager assetManager = context.getAssets();

        HashMap<String, String> categories = new HashMap<String, String>();

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();

            XMLReader xr = sp.getXMLReader();

            // A null listing returns null before templates is touched; an empty folder yields an
            // empty map.
            String[] templatesName = assetManager.list(path);
            if (templatesName == null) {
                return null;
            }
            for (int i = 0; i < templatesName.length; i++) {
                Template template = new Template();

                String fileName = path + "/" + templatesName[i];
                template.setFileName(fileName);

                ListTemplateHandler ch = new ListTemplateHandler(template, languague);
                xr.setContentHandler(ch);
                InputStream inputStream = assetManager.open(fileName);
                xr.parse(new InputSource(inputStream));

                templates.add(template);
                String key = template.getCategoryId();
                // The position comes from the list's full size, so if templates already held
                // entries, the numbers continue after them.
                String value = Integer.toString(templates.size() - 1);

                // A known category gets the new position appended after a comma.
                if (categories.containsKey(key)) {
                    value = categories.get(key) + "," + value;
                    categories.remove(key);
                    categories.put(key, value);

                } else {
                    categories.put(key, value);

                }
            }
        } catch (ParserConfigurationException pce) {
            throw new UnexpectedException();
        } catch (SAXException e) {
            throw new UnexpectedException();
        } catch (IOException e) {
            throw new UnexpectedException();
        }

        return categories;
    }
}
