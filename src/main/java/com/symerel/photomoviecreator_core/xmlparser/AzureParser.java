/*
 * Reads XML responses from the movie web service with an XmlPullParser, each method building its
 * own factory and parser over the given stream and stepping through events until END_DOCUMENT or
 * an early exit. Three methods look only at the text of a Result element: the add parser returns
 * it as a string, while the update and delete parsers map it to a boolean. parseToMovie routes the
 * text of named elements into a Movie, its Template and an owner User, decrypting owner fields and
 * the timeline content with Crypto. Every method logs any exception and falls back to null, false
 * or a Result holding whatever was set so far. None of them close the stream, so the caller keeps
 * ownership of it.
 */
package com.symerel.photomoviecreator_core.xmlparser;

import android.text.TextUtils;

import com.symerel.photomoviecreator_core.models.Movie;
import com.symerel.photomoviecreator_core.models.Result;
import com.symerel.photomoviecreator_core.models.Template;
import com.symerel.photomoviecreator_core.models.User;
import com.symerel.photomoviecreator_core.utils.CommonUtils;
import com.symerel.photomoviecreator_core.utils.Crypto;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AzureParser {
    private static final String TAG = "AzureParser";

    /**
     * This method is to parse movie id, result after uploading to Azure.
     * 
     * @param inputStream the inputstream from web service response
     * 
     * @return returns movie's ID or null if the search was failed.
     */
    public final synchronized String parseToAddMovieResult(InputStream inputStream) {
	try {
	    XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
	    XmlPullParser parser = parserFactory.newPullParser();
	    parser.setInput(new InputStreamReader(inputStream));

	    boolean parsing = true;
	    // The flag is never cleared, so the first text event after a Result start tag is what gets
	    // returned.
	    boolean isResultTag = false;
	    while (parsing) {
		int type = parser.next();
		switch (type) {
		case XmlPullParser.START_TAG:
		    if ("Result".equalsIgnoreCase(parser.getName())) {
			isResultTag = true;
		    }
		    break;
		case XmlPullParser.TEXT:
		    if (isResultTag) {
			// Returned untrimmed, and the rest of the stream is left unread.
			return parser.getText();
		    }
		    break;
		case XmlPullParser.END_DOCUMENT:
		    parsing = false;
		    break;
		}
	    }
	} catch (Exception ex) {
	    CommonUtils.logError(TAG, "Can not parse movie id from stream");
	}
	// Reached when the document ends without Result text or when parsing throws.
	return null;
    }
    
    /**
     * This method is to parse the result after updating a movie to Azure.
     * 
     * @param inputStream the inputstream from web service response
     * 
     * @return result true or false
     */
    public final synchronized boolean parseToUpdateMovieResult(InputStream inputStream) {
	boolean result = false;
	try {
	    XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
	    XmlPullParser parser = parserFactory.newPullParser();
	    parser.setInput(new InputStreamReader(inputStream));

	    boolean parsing = true;
	    boolean isResultTag = false;
	    while (parsing) {
		int type = parser.next();
		switch (type) {
		case XmlPullParser.START_TAG:
		    if ("Result".equalsIgnoreCase(parser.getName())) {
			isResultTag = true;
		    }
		    break;
		case XmlPullParser.TEXT:
		    if (isResultTag) {
			String text = parser.getText();
			if(!TextUtils.isEmpty(text)) {
			    // Trimmed and compared without case, so " TRUE\n" gives true and "1" gives false;
			    // empty text leaves the earlier value, and parsing continues, so a later text
			    // event can overwrite it.
			    result = "true".equalsIgnoreCase(text.trim()) ? true : false;
			}
		    }
		    break;
		case XmlPullParser.END_DOCUMENT:
		    parsing = false;
		    break;
		}
	    }
	} catch (Exception ex) {
	    CommonUtils.logError(TAG, "Can not parse updating movie result from stream");
	}
	return result;
    }

    /**
     * This method is parses a xml content into an object movie.
     * 
     * @param inputStream an inputStream containing xml data
     *
     * @return returns a result containing the parsed movie or an error.
     */
    public final synchronized Result parseToMovie(InputStream inputStream) {
	// Always returned; a movie is attached only when XmlContent closes, and an error only when
	// ErrorMessage closes with text.
	Result result = new Result();
	com.symerel.photomoviecreator_core.models.Error error = null;
	Movie movie = new Movie();
	Template template = new Template();
	movie.setTemplate(template);
	
	try {
	    // One Crypto per call serves the OwnerName, OwnerID and XmlContent values.
	    Crypto crypto = new Crypto("YOUR_DECRYPT_KEY", "YOUR_DECRYPT_IV");
	    XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
	    XmlPullParser parser = parserFactory.newPullParser();
	    parser.setInput(new InputStreamReader(inputStream));

	    boolean isTemplateId = false;
	    boolean isCreationDate = false;
	    boolean isLastViewedDate = false;
	    boolean isLastUpdatedDate = false;
	    boolean isDescription = false;
	    boolean isDuration = false;
	    boolean isOwnerName = false;
	    boolean isOwnerId = false;
	    boolean isMovieId = false;
	    boolean isThumbnail = false;
	    boolean isTitle = false;
	    boolean isXmlContent= false;
	    boolean isErroMessage = false;

	    // Filled from owner elements but attached to the movie only at the end of XmlContent.
	    User user = new User();

	    boolean parsing = true;
	    while (parsing) {
		int type = parser.next();
		switch (type) {
		// Each known start tag raises its flag and the matching end tag lowers it, so text goes to
		// the field whose element is open; names match without case.
		case XmlPullParser.START_TAG:
		    if ("ErrorMessage".equalsIgnoreCase(parser.getName())) {
			isErroMessage = true;
		    } else if ("CreationDate".equalsIgnoreCase(parser.getName())) {
			isCreationDate = true;
		    } else if ("LastTimeViewed".equalsIgnoreCase(parser.getName())) {
			isLastViewedDate = true;
		    } else if ("LastUpdate".equalsIgnoreCase(parser.getName())) {
			isLastUpdatedDate = true;
		    } else if ("Description".equalsIgnoreCase(parser.getName())) {
			isDescription = true;
		    } else if ("Duration".equalsIgnoreCase(parser.getName())) {
			isDuration = true;
		    } else if ("OwnerName".equalsIgnoreCase(parser.getName())) {
			isOwnerName = true;
		    } else if ("OwnerID".equalsIgnoreCase(parser.getName())) {
			isOwnerId = true;
		    } else if ("TemplateID".equalsIgnoreCase(parser.getName())) {
			isTemplateId = true;
		    } else if ("RowKey".equalsIgnoreCase(parser.getName())) {
			isMovieId = true;
		    } else if ("Thumbnail".equalsIgnoreCase(parser.getName())) {
			isThumbnail = true;
		    } else if ("Title".equalsIgnoreCase(parser.getName())) {
			isTitle = true;
		    } else if ("XmlContent".equalsIgnoreCase(parser.getName())) {
			isXmlContent = true;
		    }
		    break;
		case XmlPullParser.TEXT:
		    // With nested flags raised together, the first matching branch wins, so an open
		    // ErrorMessage takes the text over every other field.
		    String currentValue = parser.getText();
		    if(isErroMessage) {
			error = new com.symerel.photomoviecreator_core.models.Error();
			error.setMessage(currentValue);
		    } else if (isCreationDate) {
			movie.setPublishDate(currentValue);
		    } else if (isLastUpdatedDate) {
			movie.setUpdateDate(currentValue);
		    } else if (isLastViewedDate) {
			movie.setLastViewedDate(currentValue);
		    } else if (isDescription) {
			movie.setDescription(currentValue);
		    } else if (isDuration) {
			movie.setDuration(currentValue);
		    } else if (isOwnerName) {
			// The owner name is decrypted then trimmed; the owner ID is trimmed both before and
			// after decryption.
			user.setName(crypto.decryptAsBase64(currentValue).trim());
		    } else if (isOwnerId) {
			user.setId(crypto.decryptAsBase64(currentValue.trim()).trim());
		    } else if (isMovieId) {
			movie.setId(currentValue);
		    } else if (isThumbnail) {
			movie.setThumbnail(currentValue.trim());
		    } else if (isTitle) {
			movie.setTitle(currentValue.trim());
		    } else if (isXmlContent) {
			// After decryption, anything before the first "<Pict" is dropped, so "ab<Pict..."
			// becomes "<Pict..."; without that marker the whole text is kept.
			String content = crypto.decryptAsBase64(currentValue).trim();
			int index = content.indexOf("<Pict");
			if (index >= 0) {
			    content = content.substring(index);
			}
			movie.setTimeLineContent(content);
		    } else if (isTemplateId) {
			template.setId(currentValue);
		    }
		    break;
		case XmlPullParser.END_TAG:
		    if ("ErrorMessage".equalsIgnoreCase(parser.getName())) {
			isErroMessage= false;
			// Stops parsing only when an error message was read, leaving the result with the error
			// and no movie.
			if (error != null) {
			    result.setError(error);
			    parsing = false;
			}
		    } else if ("CreationDate".equalsIgnoreCase(parser.getName())) {
			isCreationDate = false;
		    } else if ("LastTimeViewed".equalsIgnoreCase(parser.getName())) {
			isLastViewedDate = false;
		    } else if ("LastUpdate".equalsIgnoreCase(parser.getName())) {
			isLastUpdatedDate = false;
		    } else if ("Description".equalsIgnoreCase(parser.getName())) {
			isDescription = false;
		    } else if ("Duration".equalsIgnoreCase(parser.getName())) {
			isDuration = false;
		    } else if ("OwnerName".equalsIgnoreCase(parser.getName())) {
			isOwnerName = false;
		    } else if ("OwnerID".equalsIgnoreCase(parser.getName())) {
			isOwnerId = false;;
		    } else if ("RowKey".equalsIgnoreCase(parser.getName())) {
			isMovieId = false;
		    } else if ("TemplateID".equalsIgnoreCase(parser.getName())) {
			isTemplateId = false;
		    } else if ("Thumbnail".equalsIgnoreCase(parser.getName())) {
			isThumbnail = false;
		    } else if ("Title".equalsIgnoreCase(parser.getName())) {
			isTitle = false;
		    } else if ("XmlContent".equalsIgnoreCase(parser.getName())) {
			// The end of XmlContent completes the movie and stops parsing, so elements after it
			// are never read; a document without it yields a result with no movie.
			isXmlContent = false;
			movie.setOwner(user);
			result.setResult(movie);
			parsing = false; // break out last entry
		    }
		    break;
		case XmlPullParser.END_DOCUMENT:
		    parsing = false;
		    break;
		}                           
	    }
	} catch (Exception ex) {
	    // Logs and falls through, returning the result with whatever was set before the failure.
	    CommonUtils.logError(TAG, "Can not parse movie from stream-" + ex.getMessage());
	}
	return result;
    }
    
    /**
     * This method is on how to parse movie delete result 
     * 
     * @param is the inputstream from web service response.
     * 
     * @return the result true or false
     */
    public boolean parseToDeleleMovieResult(InputStream is) {
	// Stays false unless Result text matches; a missing tag or any exception also gives false.
	boolean isDeleted = false;
	try {
	    XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
	    XmlPullParser parser = parserFactory.newPullParser();
	    parser.setInput(new InputStreamReader(is));

	    boolean keepParsing = true;
	    boolean isResultTag = false;
	    while (keepParsing ) {
		int type = parser.next();
		switch (type) {
		case XmlPullParser.START_TAG:
		    // Only untrimmed text equal to "true", in any case, counts as deleted.
		    if ("Result".equalsIgnoreCase(parser.getName())) {
			isResultTag = true;
		    }
		    break;
		case XmlPullParser.TEXT:
		    if (isResultTag) {
			String response = parser.getText();
			if ("true".equalsIgnoreCase(response)) {
			    isDeleted = true;
			}
		    }
		    break;
		case XmlPullParser.END_DOCUMENT:
		    keepParsing = false;
		    break;
		}
	    }
	} catch (Exception ex) {
	    CommonUtils.logError(TAG, "Can not parse updating movie result from stream");
	}
	return isDeleted;
    }
}
