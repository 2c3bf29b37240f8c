/*
 * Runs EngineParser over the PCTX template assets t01.xml and t02.xml for a 480x320 movie. It then
 * inspects what the parser writes into a Movie and into a list of photo indices, one per
 * animation. JUnit makes a new instance per test, so both start empty, except that the update test
 * reuses them from its first parse. Negative indices mark slots without an album photo, and chosen
 * keeps only the album ones.
 */
package com.symerel.photomoviecreator_core.xmlparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.symerel.photomoviecreator_core.engine.animation.Animation;
import com.symerel.photomoviecreator_core.models.Movie;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EngineParserTest {

    private final Movie mMovie = new Movie();
    private final ArrayList<Integer> mPhotosIndex = new ArrayList<Integer>();

    private static InputStream asset(String name) throws Exception {
        return RuntimeEnvironment.getApplication().getAssets().open("PCTX/" + name);
    }

    private HashMap<String, Integer> parse(String name, int albumPhotos, boolean isAutoMovie)
            throws Exception {
        // The timeline flag is static, so it is reset before each parse and no earlier call's
        // value carries over.
        EngineParser.setIsTimeline(false);
        // No timeline photo list is passed; the returned map ties caption notes to animation
        // positions.
        return EngineParser.parseTemplate(asset(name), mMovie, mPhotosIndex, albumPhotos, 480, 320,
                null, isAutoMovie);
    }

    private List<Integer> starts() {
        ArrayList<Integer> starts = new ArrayList<Integer>();
        for (Animation animation : mMovie.getAnimations()) {
            starts.add(animation.getOffsetStart());
        }
        return starts;
    }

    /** The photo numbers of the slots, in order of start time. */
    private List<Integer> chosen() {
        ArrayList<Integer> chosen = new ArrayList<Integer>();
        for (int index : mPhotosIndex) {
            if (index >= 0) {
                chosen.add(index);
            }
        }
        return chosen;
    }

    @Test
    public void parseTemplate_sortsByStartAndWrapsAlbumSmallerThanTemplate() throws Exception {
        // Three album photos fill five photo slots by wrapping: after the leading -3 slot come 0,
        // 1, 2, then 0, 1 again.
        HashMap<String, Integer> captions = parse("t02.xml", 3, false);

        assertEquals(Arrays.asList(0, 2000, 3000, 6000, 8000, 10000), starts());
        assertEquals(Arrays.asList(-3, 0, 1, 2, 0, 1), mPhotosIndex);
        // Notes p1 to p5 map to animations 1 to 5, and those animations carry the same notes.
        for (int i = 1; i <= 5; i++) {
            assertEquals(Integer.valueOf(i), captions.get("p" + i));
            assertEquals("p" + i, mMovie.getAnimations().get(i).getNote());
        }
        assertEquals(5, mMovie.getTemplate().getNumberPhotos());
        assertEquals("travel", mMovie.getTemplate().getCategoryId());
        assertEquals("t02.m4a", mMovie.getTemplate().getBGMEmbededPath());
        assertEquals("t02.png", mMovie.getTemplate().getFrame());
        assertEquals("#FFCC00", mMovie.getTemplate().getFontColor());
    }

    @Test
    public void parseTemplate_autoMovieTakesTheLastPhotosOfTheAlbum() throws Exception {
        // Auto movie with 10 photos and 4 slots: the slots get 6, 7, 8 and 9, counting from 10 - 4
        // onward, in album order.
        parse("t01.xml", 10, true);

        assertEquals(Arrays.asList(0, 1000, 4000, 7000, 10000, 12000), starts());
        assertEquals(Arrays.asList(-3, 6, 7, 8, 9, -3), mPhotosIndex);
    }

    @Test
    public void parseTemplate_otherwisePicksDistinctPhotosAtRandomInAlbumOrder() throws Exception {
        // The four slots must get distinct indices from 0 to 9 in rising order, while the first
        // and last slots stay -3.
        parse("t01.xml", 10, false);

        List<Integer> chosen = chosen();
        assertEquals(4, chosen.size());
        for (int i = 0; i < chosen.size(); i++) {
            assertTrue(chosen.get(i) >= 0 && chosen.get(i) < 10);
            assertTrue(i == 0 || chosen.get(i - 1) < chosen.get(i));
        }
        assertEquals(-3, (int) mPhotosIndex.get(0));
        assertEquals(-3, (int) mPhotosIndex.get(5));
    }

    @Test
    public void parseToUpdateNewTemplate_keepsThePhotosChosenBefore() throws Exception {
        // The later calls update this same mMovie and mPhotosIndex; captions starts empty and is
        // filled by the update.
        parse("t01.xml", 10, false);
        List<Integer> before = chosen();
        HashMap<String, Integer> captions = new HashMap<String, Integer>();

        // More slots: every earlier photo stays and one more joins.
        EngineParser.parseToUpdateNewTemplate(asset("t02.xml"), mMovie, mPhotosIndex, 10, 480, 320,
                captions);
        List<Integer> after = chosen();
        assertEquals(5, mMovie.getTemplate().getNumberPhotos());
        assertEquals(Arrays.asList(0, 2000, 3000, 6000, 8000, 10000), starts());
        assertEquals(Integer.valueOf(1), captions.get("p1"));
        assertEquals(5, after.size());
        assertTrue(after.containsAll(before));

        // Fewer slots: only earlier photos are used.
        EngineParser.parseToUpdateNewTemplate(asset("t01.xml"), mMovie, mPhotosIndex, 10, 480, 320,
                captions);
        assertEquals(4, chosen().size());
        assertTrue(after.containsAll(chosen()));
    }
}
