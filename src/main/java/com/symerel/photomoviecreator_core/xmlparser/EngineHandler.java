/*
 * SAX handler that rebuilds a movie's animation list from an XML document, keeping a list of photo
 * slots in step with it. startDocument empties every list it was given; startElement then appends
 * one Animation and one slot for each Photo or Text element, in document order. endDocument writes
 * the counted photos into the template. The root element's attributes fill the template and, in
 * timeline mode, also the title, description and owner. The movie, photosIndex, captionMaterial
 * and photos belong to the caller and are filled in place, so the caller reads them once the parse
 * returns.
 */
package com.symerel.photomoviecreator_core.xmlparser;

import android.text.TextUtils;

import com.symerel.photomoviecreator_core.engine.animation.Animation;
import com.symerel.photomoviecreator_core.models.Movie;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.models.Template;
import com.symerel.photomoviecreator_core.models.User;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a template or a timeline (the same XML) into a movie. Each Photo element adds
 * an Animation and a photosIndex entry, each Text element an Animation and -3, so photosIndex runs
 * parallel to the movie's animations. A Photo's note maps to its animation position in
 * captionMaterial.
 * When photos is not null the document is a timeline: its Photo elements name the chosen photos,
 * which are collected into photos (one entry per distinct src), and each photosIndex entry is
 * that photo's index. For a template every photo slot gets 0, to be assigned by EngineParser.
 */
public class EngineHandler extends DefaultHandler {
    /** photosIndex value of a Text animation. */
    public static final int TEXT_INDEX = -3;

    private Movie mMovie;

    private ArrayList<Integer> mPhotosIndex;

    /**
     * May be null; then notes are not recorded.
     */
    private HashMap<String, Integer> mCaptionMaterial;

    /**
     * Null selects template mode and non-null selects timeline mode; in timeline mode it is also
     * the list that timelinePhotoIndex searches for duplicates.
     */
    private ArrayList<Photo> mPhotos;

    /**
     * Counts Photo elements, duplicates included. A timeline that names one src twice counts 2
     * here but has only 1 entry in mPhotos.
     */
    private int mNumberPhotos = 0;

    /**
     * @param movie movie whose animations and template are filled
     * @param photosIndex photo slot of each animation
     * @param parentWith width of the movie view (the stand-in engine draws nothing)
     * @param parentHeight height of the movie view
     * @param captionMaterial note to animation position
     * @param photos the timeline's photos, or null for a template
     */
    public EngineHandler(Movie movie, ArrayList<Integer> photosIndex, int parentWith,
            int parentHeight, HashMap<String, Integer> captionMaterial, ArrayList<Photo> photos) {
        super();
        mMovie = movie;
        mPhotosIndex = photosIndex;
        mCaptionMaterial = captionMaterial;
        mPhotos = photos;
    }

    @Override
    public void startDocument() throws SAXException {
        // The document replaces what the lists held, so animations and photosIndex stay parallel.
        if (mMovie.getAnimations() == null) {
            // The list is created when the movie has none, so addAnimation can always call add.
            mMovie.setAnimations(new ArrayList<Animation>());
        }
        mMovie.getAnimations().clear();
        // photosIndex must not be null: it is cleared without a check, unlike captionMaterial and
        // photos.
        mPhotosIndex.clear();
        if (mCaptionMaterial != null) {
            mCaptionMaterial.clear();
        }
        if (mPhotos != null) {
            mPhotos.clear();
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        // The name is compared whether or not the parser is namespace aware.
        String name = ListTemplateHandler.elementName(localName, qName);
        if ("PictMovie".equals(name)) {
            // Without a template, the root's template attributes are ignored. With one, it is
            // filled here exactly as ListTemplateHandler fills it.
            if (mMovie.getTemplate() != null) {
                ListTemplateHandler.readRoot(mMovie.getTemplate(), attributes);
            }
            if (mPhotos != null) {
                // A missing attribute gives a null title, description or owner name.
                mMovie.setTitle(attributes.getValue("title"));
                mMovie.setDescription(attributes.getValue("description"));
                User owner = new User();
                owner.setName(attributes.getValue("owner"));
                mMovie.setOwner(owner);
            }
        } else if ("Photo".equals(name)) {
            String note = attributes.getValue("note");
            if (!TextUtils.isEmpty(note) && mCaptionMaterial != null) {
                // The value is the animation's index before it is added, so the third animation
                // maps to 2. A repeated note keeps only its last position.
                mCaptionMaterial.put(note, mMovie.getAnimations().size());
            }
            // In template mode every Photo slot is 0; in timeline mode it is the index of the
            // element's src in mPhotos.
            addAnimation(attributes, mPhotos == null ? 0 : timelinePhotoIndex(attributes));
            mNumberPhotos++;
        } else if ("Text".equals(name)) {
            // Text adds an animation too, so in photosIndex the photo slots and the TEXT_INDEX
            // entries interleave in document order.
            addAnimation(attributes, TEXT_INDEX);
        }
    }

    @Override
    public void endDocument() throws SAXException {
        Template template = mMovie.getTemplate();
        if (template != null) {
            // Set only at the end, so the count covers every Photo element of the document.
            template.setNumberPhotos(mNumberPhotos);
        }
    }

    private void addAnimation(Attributes attributes, int photoIndex) {
        // start is read with ListTemplateHandler.parseInt, so a missing value gives 0 and a
        // non-numeric one throws NumberFormatException out of the parse.
        mMovie.getAnimations().add(new Animation(
                ListTemplateHandler.parseInt(attributes.getValue("start")),
                attributes.getValue("note")));
        // Added right after the animation, so both lists always keep the same length.
        mPhotosIndex.add(photoIndex);
    }

    /** The index in mPhotos of the photo this element names, added when first seen. */
    private int timelinePhotoIndex(Attributes attributes) {
        String src = attributes.getValue("src");
        // Linear search by content. TextUtils.equals also matches two null values, so Photo
        // elements without src share one entry.
        for (int i = 0; i < mPhotos.size(); i++) {
            if (TextUtils.equals(mPhotos.get(i).getContent(), src)) {
                return i;
            }
        }
        Photo photo = new Photo();
        photo.setContent(src);
        photo.setThumbnail(attributes.getValue("thumbnail"));
        // A missing orientation becomes 0 through parseInt.
        photo.setOrientation(ListTemplateHandler.parseInt(attributes.getValue("orientation")));
        photo.setCaption(attributes.getValue("caption"));
        // orderNumber equals the photo's index in mPhotos: the first new photo gets 0, the next 1.
        photo.setOrderNumber(mPhotos.size());
        mPhotos.add(photo);
        return mPhotos.size() - 1;
    }
}
