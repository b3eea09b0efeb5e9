/*
 * Describes one page set's thumbnail and layout data within an edition and resolves where its
 * thumbnail image lives on disk. Instances come only from Builder, whose package-private buildWith
 * requires an edition and a non-empty pageSetUid before constructing. The file name combines
 * pageSetUid with a suffix chosen by orientation and sits in the edition's thumbnail directory
 * from Esd. grabThumbnail and getGrabThumbnailTask hand this object and its edition to
 * GrabPageThumbTask, and thumbnail() later loads the file through the shared in-memory bitmap
 * cache keyed by the raw thumbnail URI.
 */
package br.com.galvidor.reader.content;

import android.graphics.Bitmap;

import br.com.galvidor.commons.image.BitmapInMemoryCache;
import br.com.galvidor.commons.log.LogU;
import br.com.galvidor.commons.math.BoundsUtils;
import br.com.galvidor.commons.math.Vector2D;
import br.com.galvidor.commons.net.UriBuilder;
import br.com.galvidor.commons.util.ApplicationException;
import br.com.galvidor.commons.util.Validate;
import br.com.galvidor.reader.content.integrator.Esd;
import br.com.galvidor.reader.content.tasks.GrabPageThumbTask;
import br.com.galvidor.reader.security.SecurityParameterFactory;

import java.io.File;

public class PageInfo {
    private static final String LOG_TAG = "PageInfo";
    /**
     * A shared 1x1 ALPHA_8 bitmap returned whenever no real thumbnail can be loaded, so callers
     * always get a non-null Bitmap; it is created once when the class loads.
     */
    private static final Bitmap EMPTY_THUMBNAIL = Bitmap.createBitmap(1,1, Bitmap.Config.ALPHA_8);

    
    private final String thumbUri;
    private final String orientation;
    private final long linkPage;
    private final String analyticsPage;
    private final Edition edition;
    private final String pageSetUid;
    private final String size;
	
	private PageInfo(Builder builder) {
	    this.thumbUri = builder.thumbUri;
	    this.orientation = builder.orientation;
	    this.linkPage = builder.linkPage;
	    this.analyticsPage = builder.analyticsPage;
	    this.edition = builder.edition;
	    this.pageSetUid = builder.pageSetUid;
	    this.size = builder.size;
    }

    public String orientation() {
        return orientation;
    }
	
	/**
	 * On each call, gets a query string from SecurityParameterFactory computed for the raw URI and
	 * appends it to that URI; rawThumbUri() returns the stored value unchanged.
	 */
	public String thumbUri() {
        final String secQuery = SecurityParameterFactory.getInstance().getSecureQueryStringFor(thumbUri);
        return new UriBuilder(thumbUri).addQuery(secQuery).build();
    }
	
	public String rawThumbUri() {
        return thumbUri;
    }
	
	public String analyticsPage() {
	    return analyticsPage;
	}
	
	public long linkPage() {
	    return linkPage;
	}

	public Vector2D size() {
	    return BoundsUtils.wh(size);
	}

    public String pageSetUid() {
        return pageSetUid;
    }
    
    /**
     * Runs the task on the calling thread by invoking call() directly; an InterruptedException is
     * logged and not rethrown.
     */
    public void grabThumbnail() {
        try {
            new GrabPageThumbTask(this, edition).call();
        } catch (InterruptedException e) {
            LogU.e(LOG_TAG, e);
        }
    }
	
    /**
     * Returns EMPTY_THUMBNAIL when the file is missing or the cache throws an
     * ApplicationException. The cache is keyed by the raw thumbUri, not the signed form from
     * thumbUri().
     */
    public Bitmap thumbnail(){
        final File file = thumb();
        if (!file.exists()) {
            LogU.i(LOG_TAG, "Unavailable thumbnail for", this, ": File does not exists");
            return EMPTY_THUMBNAIL;
        }
        Bitmap thumb = EMPTY_THUMBNAIL;
        try {
            thumb = BitmapInMemoryCache.get().putIfAbsent(thumbUri, file);
        } catch (ApplicationException ae) {
            LogU.i(LOG_TAG, "Unavailable thumbnail for", this,":",ae.getMessage());
        }
        return thumb;
    }
	
    /**
     * Builds the same path as thumbFile(): the edition's thumbnail directory plus thumbFileName().
     */
    public File thumb() {
        return new File(Esd.thumbnailsDirOf(edition), thumbFileName());
    }
    /**
     * Compares exactly with "portrait"; null or any other value yields false, as it does in
     * isLandscape.
     */
    public boolean isPortrait() {
        return "portrait".equals(orientation);
    }
    
    public boolean isLandscape() {
        return "landscape".equals(orientation);
    }

    @Override
    public int hashCode() {
        // Combines linkPage, orientation and thumbUri, the same fields equals compares, so equal
        // objects hash alike; edition, pageSetUid, size and analyticsPage play no part.
        return 31 * (31 * (31 + (int) (linkPage ^ (linkPage >>> 32))) + ((orientation == null) ? 0 : orientation.hashCode())) + ((thumbUri != null) ? thumbUri.hashCode() : 0);
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof PageInfo))
            return false;
        PageInfo other = (PageInfo) obj;
        if (linkPage != other.linkPage)
            return false;
        if (orientation == null) {
            if (other.orientation != null)
                return false;
        } else if (!orientation.equals(other.orientation))
            return false;
        if (thumbUri == null) {
            if (other.thumbUri != null)
                return false;
        } else if (!thumbUri.equals(other.thumbUri))
            return false;
        
        return true;
    }

    @Override
    public String toString() {
        return "PageInfo [thumbUri=" + thumbUri + ", orientation="
                + orientation + ", linkPage=" + linkPage + "]";
    }

	/**
	 * Anything other than "landscape", including null, gets the portrait suffix; for example,
	 * pageSetUid "ab" gives "ab-land" in landscape and "ab-port" otherwise.
	 */
	public String thumbFileName() {
	    return isLandscape() ? landscapeThumbFileName() : portraitThumbFileName();
	}
	
	public File thumbFile() {
	    return new File(Esd.thumbnailsDirOf(edition), thumbFileName());
	}

    public GrabPageThumbTask getGrabThumbnailTask() {
        return new GrabPageThumbTask(this, edition);
    }

    private String landscapeThumbFileName() {
	     return new StringBuilder(pageSetUid).append("-").append("land").toString();
	}
	private String portraitThumbFileName() {
	    return new StringBuilder(pageSetUid).append("-").append("port").toString();
	}

    /**
     * Optional fields left unset stay null, or 0 for linkPage.
     */
    public static final class Builder {

        private String thumbUri;
        private String orientation;
        private long linkPage;
        private String analyticsPage;
        private Edition edition;
        private String pageSetUid;
        private String size;

        public Builder thumbUri(final String thumbUri) {
            this.thumbUri = thumbUri;
            return this;
        }

        public Builder size(String size) {
            this.size = size;
            return this;
        }

        public Builder orientation(final String orientation) {
            this.orientation = orientation;
            return this;
        }
	    
        public Builder linkPage(final long linkPage) {
	        this.linkPage = linkPage;
	        return this;
	    }
		
		/**
		 * The only way to construct a PageInfo, and package-private; edition and pageSetUid are
		 * supplied here rather than through setters, so both are checked with Validate before the
		 * object is made.
		 */
		PageInfo buildWith(final Edition edition, final String pageSetUid) {
		    Validate.notNull(edition, "edition cannot be null");
		    Validate.notEmpty(pageSetUid, "pageSetUid cannot be empty");
		    this.edition = edition;
		    this.pageSetUid = pageSetUid;
			return new PageInfo(this);
		}

		public Builder analyticsPage(String analyticsPage) {
		    this.analyticsPage = analyticsPage;
		    return this;
		}
		
    }

	
}
