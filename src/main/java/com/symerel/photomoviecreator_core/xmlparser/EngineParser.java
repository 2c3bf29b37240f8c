/*
 * Builds a movie's animation timeline from template XML through a SAX EngineHandler, then puts the
 * animations in start-time order and maps each photo slot to an album photo. parseTemplate and
 * parseToUpdateNewTemplate follow the same path: parse into the movie, the slot list photosIndex
 * and the caption map, sort all three together with shortAsIncreaseStartTime, then fill the slots
 * either by cycling through the album or through randomPhotosForMovie. Only non-negative
 * photosIndex entries are photo slots; other entries keep their values. Static state is shared
 * across calls: the force-pause flag stops parseTemplate before parsing, and the timeline flag
 * steers its slot assignment. A parse failure passes the outputs to clearAllData and raises
 * UnexpectedException.
 */
package com.symerel.photomoviecreator_core.xmlparser;

import android.text.TextUtils;

import com.symerel.photomoviecreator_core.engine.animation.Animation;
import com.symerel.photomoviecreator_core.exception.UnexpectedException;
import com.symerel.photomoviecreator_core.models.Movie;
import com.symerel.photomoviecreator_core.models.Photo;
import com.symerel.photomoviecreator_core.utils.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/* timeline parser */
public class EngineParser {
    // force pause for update timeline
    private static boolean misForcePause = false;
    /**
     * Holds the last isAutoMovie value given to parseTemplate; here it is only read back through
     * getAutoMovieStatus.
     */
    private static boolean misAutoMovie = false;
    
    /**
     * When true, parseTemplate skips the auto-movie offset branch, so an album larger than the
     * template falls through to random selection.
     */
    private static boolean mIsTimeline = false;

    /**
     * Returns the caption map filled during the parse (caption note to animation position), or
     * null when force pause is already set. When photos is non-null, slot values are left as the
     * parse produced them.
     */
    public static HashMap<String, Integer> parseTemplate(InputStream stream, Movie movie,
            ArrayList<Integer> photosIndex, int numberPhotos, int parentWith,
            int parentHeight, ArrayList<Photo> photos, boolean isAutoMovie)
            throws UnexpectedException {
        HashMap<String, Integer> captionMaterial = new HashMap<String, Integer>();
        SAXParserFactory spf = SAXParserFactory.newInstance();

        try {
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Checked before the handler is built, so a paused call leaves movie, photosIndex and
            // the static auto-movie flag untouched.
            if (EngineParser.getForcePauseStatus()) {
                return null;
            }
            setAutoMovieStatus(isAutoMovie);
            EngineHandler ch = new EngineHandler(movie, photosIndex, parentWith, parentHeight,
                    captionMaterial, photos);
            xr.setContentHandler(ch);

            // With a null stream nothing is parsed, but the sort and slot assignment below still
            // run on whatever the lists already hold.
            if (stream != null && !getForcePauseStatus()) {
                if (xr.getContentHandler() != null) {
                    xr.parse(new InputSource(stream));
                }
            }

            // Sorting runs whenever both are non-null; shortAsIncreaseStartTime itself returns on
            // empty lists.
            if (movie != null && photosIndex != null) {
                if (photosIndex.size() >= 0) {
                    shortAsIncreaseStartTime(movie.getAnimations(), photosIndex, captionMaterial);
                }
            }

            if (photos == null) {
                // When the template has at least as many slots as the album has photos, the slots
                // cycle through the album in order: with numberPhotos 3 and five slots they get 0,
                // 1, 2, 0, 1.
                if (movie.getTemplate().getNumberPhotos() >= numberPhotos) {
                    int index = 0;
                    for (int i = 0; i < photosIndex.size(); i++) {
                        int nPhotos = photosIndex.get(i);
                        if (nPhotos >= 0) {
                            photosIndex.set(i, index);
                            index++;
                            if (index >= numberPhotos) {
                                index = 0;
                            }
                        }
                    }
                } else if (isAutoMovie && !mIsTimeline) {
                    int mNumberPhotos = numberPhotos - movie.getTemplate().getNumberPhotos();
                    int index = 0;
                    for (int i = 0; i < photosIndex.size(); i++) {
                        int nPhotos = photosIndex.get(i);
                        if (nPhotos >= 0) {
                            photosIndex.set(i, mNumberPhotos + index);
                            index++;
                        }
                    }
                } else {
                    // Otherwise a random, sorted subset of album positions fills the slots.
                    randomPhotosForMovie(photosIndex, null, movie.getTemplate().getNumberPhotos(),
                            numberPhotos);
                }
            }

        } catch (ParserConfigurationException pce) {
            // Each failure empties the animations, photosIndex and the caption map before
            // rethrowing, so callers get no half-built timeline; clearAllData skips this when any
            // of them is null.
            clearAllData(movie, photosIndex, captionMaterial);
            CommonUtils.logError("bug 81", "[parse timeline] ParserConfigurationException: Error happens when parse timeline");
            throw new UnexpectedException();
        } catch (SAXException e) {
            clearAllData(movie, photosIndex, captionMaterial);
            CommonUtils.logError("bug 81", "[parse timeline] SAXException: Error happens when parse timeline");
            throw new UnexpectedException();
        } catch (IOException e) {
            clearAllData(movie, photosIndex, captionMaterial);
            CommonUtils.logError("bug 81", "[parse timeline] IOException: Error happens when parse timeline");
            throw new UnexpectedException();
        }
        return captionMaterial;
    }

    /** 
     * Update the movie when change template
     * @param stream inputstream template.xml
     * @throws UnexpectedException
     */
    public static void parseToUpdateNewTemplate(InputStream stream, Movie movie,
            ArrayList<Integer> photosIndex, int numberPhotos, int parentWith,
            int parentHeight, HashMap<String, Integer> captionMaterial)
            throws UnexpectedException {

        // Nothing happens when the movie has no animation list. Otherwise the old timeline is
        // discarded, and the distinct album positions it used are kept in photosSelected in order
        // of first appearance, so randomPhotosForMovie can reuse them.
        if (movie.getAnimations() != null) {
            movie.getAnimations().clear();
            if (captionMaterial != null) {
                captionMaterial.clear();
            }
            ArrayList<Integer> photosSelected = new ArrayList<Integer>();
            // strPos records each seen index wrapped in brackets, so "[1]" cannot match inside
            // "[11]"; slots 2, -1, 5, 2 give photosSelected 2, 5.
            String strPos = "";
            for (int i = 0; i < photosIndex.size(); i++) {
                int index = photosIndex.get(i);
                if (index >= 0) {
                    if (!strPos.contains("[" + index + "]")) {
                        strPos += "[" + index + "]";
                        photosSelected.add(index);
                    }
                }
            }

            // The slot list is emptied so the new parse starts from nothing.
            photosIndex.clear();
            // updat template but keep nummber add/remove image
            photosIndex.clear();

            SAXParserFactory spf = SAXParserFactory.newInstance();
            try {
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();

                EngineHandler ch = new EngineHandler(movie, photosIndex, parentWith, parentHeight,
                        captionMaterial, null);
                xr.setContentHandler(ch);
                xr.parse(new InputSource(stream));
                shortAsIncreaseStartTime(movie.getAnimations(), photosIndex, captionMaterial);
                
                // This is the same cycling as in parseTemplate, with no auto-movie branch; with a
                // larger album, the previously used photos are kept as far as the template's count
                // allows.
                if (movie.getTemplate().getNumberPhotos() >= numberPhotos) {
                    int index = 0;
                    for (int i = 0; i < photosIndex.size(); i++) {
                        int nPhotos = photosIndex.get(i);
                        if (nPhotos >= 0) {
                            photosIndex.set(i, index);
                            index++;
                            if (index >= numberPhotos) {
                                index = 0;
                            }
                        }
                    }
                } else {
                    randomPhotosForMovie(photosIndex, photosSelected, movie.getTemplate().getNumberPhotos(), numberPhotos);
                }

            } catch (ParserConfigurationException pce) {
                CommonUtils.logError("bug 81", "[parse timeline] ParserConfigurationException: Error happens when parse timeline");

                clearAllData(movie, photosIndex, captionMaterial);
                throw new UnexpectedException();
            } catch (SAXException e) {
                CommonUtils.logError("bug 81", "[parse timeline] SAXException: Error happens when parse timeline");
                clearAllData(movie, photosIndex, captionMaterial);
                throw new UnexpectedException();
            } catch (IOException e) {
                CommonUtils.logError("bug 81", "[parse timeline] IOException: Error happens when parse timeline");
                clearAllData(movie, photosIndex, captionMaterial);
                throw new UnexpectedException();
            }
        }
    }

    /* clear all data */
    private static void clearAllData(Movie movie, ArrayList<Integer> photosIndex,
            HashMap<String, Integer> captionMaterial) {
        // Returns without clearing anything when any argument is null.
        if (movie == null || photosIndex == null || captionMaterial == null) {
            return;
        }
        if (movie.getAnimations() != null) {
            movie.getAnimations().clear();
        }
        photosIndex.clear();
        captionMaterial.clear();
    }

    /** sort animations by increasing start time, keeping photo indexes and captions in step */
    private static void shortAsIncreaseStartTime(ArrayList<Animation> anims,
            ArrayList<Integer> photosIndex, HashMap<String, Integer> captionMaterial) {
        // Selection sort on getOffsetStart: for each position i, the earliest animation at or
        // after i is swapped in, and its photosIndex entry and caption position move with it. With
        // start times 30, 10, 20 and slots 0, 1, -1, the first pass gives 10, 30, 20 with slots 1,
        // 0, -1, and the second gives 10, 20, 30 with slots 1, -1, 0.
        if (anims == null || anims.size() == 0) {
            return;
        }
        if (photosIndex == null || photosIndex.size() == 0) {
            return;
        }

        if (photosIndex == null || photosIndex.size() == 0) {
            return;
        }

        for (int i = 0; i < anims.size() - 1; i++) {
            int posMin = i;
            for (int j = i + 1; j < anims.size(); j++) {
                if (anims.get(j).getOffsetStart() < anims.get(posMin).getOffsetStart()) {
                    posMin = j;
                }
            }

            // Sorting stops when the minimum lies past the end of photosIndex, because no slot
            // entry exists to swap with it; the remaining animations keep their current order.
            if (posMin >= photosIndex.size()) {
                return;
            }

            if (posMin != i) {
                Animation tempAnimation = anims.get(i);
                int index = photosIndex.get(i);
                // Captions are moved before the swap, because updateCaptionMaterial reads the
                // animation still at its old position. A TEXT_INDEX entry passes this check, but
                // updateCaptionMaterial only moves non-negative entries.
                if (index >= 0 || index == EngineHandler.TEXT_INDEX) {
                    updateCaptionMaterial(anims, photosIndex, captionMaterial, i, posMin);
                }
                index = photosIndex.get(posMin);
                if (index >= 0 || index == EngineHandler.TEXT_INDEX) {
                    updateCaptionMaterial(anims, photosIndex, captionMaterial, posMin, i);
                }
                // Both lists are swapped at the same two positions, so photosIndex.get(k) keeps
                // describing anims.get(k).
                anims.set(i, anims.get(posMin));
                anims.set(posMin, tempAnimation);
                int tempIndex = photosIndex.get(i);
                photosIndex.set(i, photosIndex.get(posMin));
                photosIndex.set(posMin, tempIndex);

            }
        }
    }

    /** move the caption entry of the animation at oldPos to newPos */
    private static void updateCaptionMaterial(ArrayList<Animation> anims,
            ArrayList<Integer> mPhotosIndex, HashMap<String, Integer> captionMaterial, int oldPos,
            int newPos) {

        if (anims == null || anims.size() == 0) {
            return;
        }
        if (mPhotosIndex == null || mPhotosIndex.size() == 0) {
            return;
        }

        // The caption is keyed by the animation's note. Its value becomes newPos only when the
        // slot at oldPos is non-negative and the note is already a key; an empty or unknown note
        // leaves the map unchanged.
        Animation anim = anims.get(oldPos);
        String note = anim.getNote();
        if (mPhotosIndex.get(oldPos) >= 0) {
            if (!TextUtils.isEmpty(note) && captionMaterial.containsKey(note)) {
                captionMaterial.remove(note);
                captionMaterial.put(note, newPos);
            }
        }
    }

    /**
     * Random photos from album add to movie
     * @param mPhotosIndex index of photos in movie
     * @param photosPreviousSelected list photos already selected
     * @param numberPhotosOfTemplate number photos of template
     * @param numberPhotos number photos of ablum
     */
    private static void randomPhotosForMovie(ArrayList<Integer> mPhotosIndex,
            ArrayList<Integer> photosPreviousSelected, int numberPhotosOfTemplate,
            int numberPhotos) {
        // Callers reach here only when the album is larger than the template.
        if (numberPhotosOfTemplate >= numberPhotos) {
            return;
        }
        // photosSelected holds numberPhotosOfTemplate album positions; each random pick removes
        // its value from indexes, so no position repeats.
        int[] photosSelected = new int[numberPhotosOfTemplate];
        Random random = new Random();
        ArrayList<Integer> indexes = new ArrayList<Integer>();
        if (photosPreviousSelected != null) {
            int numberPhotosPreviousSelected = photosPreviousSelected.size();
            // When exactly as many photos were used before as the template has slots, they are
            // reused unchanged.
            if (numberPhotosOfTemplate == numberPhotosPreviousSelected) {
                for (int i = 0; i < numberPhotosOfTemplate; i++) {
                    photosSelected[i] = photosPreviousSelected.get(i);
                }
            } else if (numberPhotosOfTemplate < numberPhotosPreviousSelected) {
                // When more photos were used before than there are slots, a random subset of them
                // is kept.
                for (int i = 0; i < numberPhotosPreviousSelected; i++) {
                    indexes.add(photosPreviousSelected.get(i));
                }
                for (int i = 0; i < numberPhotosOfTemplate; i++) {
                    int randomPos = random.nextInt(indexes.size());// range:[0,indexes.size() - 1]
                    photosSelected[i] = indexes.get(randomPos);
                    indexes.remove(randomPos);
                }
            } else {
                // When fewer photos were used before than there are slots, all of them are kept
                // and the rest are drawn from the unused album positions. With numberPhotos 5, a
                // template of 3 and previous 4, 1, the pool becomes 0, 2, 3, and one of these
                // fills the last entry.
                for (int i = 0; i < numberPhotos; i++) {
                    indexes.add(i);
                }
                for (int i = 0; i < photosPreviousSelected.size(); i++) {
                    int pos = photosPreviousSelected.get(i);
                    photosSelected[i] = pos;
                    // Boxing selects remove(Object), which deletes the value pos rather than the
                    // element at index pos.
                    indexes.remove(new Integer(pos));
                }

                for (int i = photosPreviousSelected.size(); i < numberPhotosOfTemplate; i++) {
                    int randomPos = random.nextInt(indexes.size());// range:[0,indexes.size() - 1]
                    photosSelected[i] = indexes.get(randomPos);
                    indexes.remove(randomPos);
                }
            }
        } else {
            // With no previous selection, distinct positions are drawn at random from the whole
            // album.
            for (int i = 0; i < numberPhotos; i++) {
                indexes.add(i);
            }
            for (int i = 0; i < numberPhotosOfTemplate; i++) {

                int randomPos = random.nextInt(indexes.size());// range:[0,indexes.size() - 1]
                photosSelected[i] = indexes.get(randomPos);
                indexes.remove(randomPos);
            }
        }
        // Sorting puts the picks in album order along the timeline: picks 4, 1, 3 become 1, 3, 4.
        Arrays.sort(photosSelected);

        // Non-negative slots take the sorted picks in turn, so there must be no more such slots
        // than numberPhotosOfTemplate, since each slot reads the next array entry.
        int index = 0;
        for (int i = 0; i < mPhotosIndex.size(); i++) {
            int nPhotos = mPhotosIndex.get(i);
            if (nPhotos >= 0) {
                int nPos = photosSelected[index];
                mPhotosIndex.set(i, nPos);
                index++;
            }
        }
    }

    public static void setForcePauseStatus(Boolean isForcePause) {
        // A null argument counts as false.
        misForcePause = Boolean.TRUE.equals(isForcePause);
    }

    public static boolean getForcePauseStatus() {
        return misForcePause;
    }
    
    public static void setAutoMovieStatus(Boolean isAutoMovie) {
        misAutoMovie = isAutoMovie;
    }

    public static boolean getAutoMovieStatus() {
        return misAutoMovie;
    }

    private void clearAllDataBase() {
    }

    /**
     * parseTemplate reads this to decide whether an auto movie may use the offset branch.
     */
    public static void setIsTimeline(boolean b) {
        mIsTimeline = b;
    }

    

}
