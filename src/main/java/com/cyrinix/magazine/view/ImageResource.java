/*
 * Holds the magazine's page list and produces page and thumbnail bitmaps from it, as one lazily
 * created shared instance. Its constructor parses the images.xml asset into page records with
 * their link rectangles and sets the app name and publish id. init() then opens each PDF that
 * type-1 pages refer to, copying it from assets to the magazine root when absent, and sets the
 * ready flag. Type-0 pages are decoded straight from assets, while type-1 pages are rendered from
 * the shared open documents under a lock on each document. Until init() has opened a page's
 * document, getImage and loadFuzzy return a 1×1 placeholder for it.
 */
package com.cyrinix.magazine.view;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.cyrinix.magazine.embedded.EmbeddedInfo;
import com.cyrinix.magazine.embedded.LinkEmbeddedInfo;
import com.cyrinix.magazine.main.R;
import com.cyrinix.magazine.util.Application;
import com.cyrinix.magazine.util.Constants;
import com.poqop.document.codec.CodecDocument;
import com.poqop.document.codec.CodecPage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.vudroid.pdfdroid.codec.PdfContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImageResource 
{

	/**
	 * Created by the first Instance() call, whose constructor parses the whole page list, so that
	 * first call does asset I/O.
	 */
	private static ImageResource __resource;
	/**
	 * Set by init() once its loop completes, or by setReady(); init() leaves it false when it
	 * returns early for a missing SD card.
	 */
	private boolean __ready = false;
	
	/**
	 * Open PDF documents keyed by the file name from images.xml. Several pages may share one
	 * document and are told apart by their image index. Filled by init() and emptied by freePDF().
	 */
	private HashMap<String, CodecDocument> __pdfs = new HashMap<String, CodecDocument>();
	/**
	 * Page records in XML order; a record's position here is the page index that every
	 * index-taking method uses.
	 */
	private ArrayList<ImageInfo> __images = new ArrayList<ImageInfo>();

	public boolean ready()
	{
		return __ready;
	}
	public void setReady()
	{
		__ready = true;
	}
	public static ImageResource Instance()
	{
		if(__resource == null) __resource = new ImageResource();
		return __resource;
	}
	
	private ImageResource()
	{
		loadImages();
	}
	
	/**
	 * Any failure (missing asset, missing attribute, bad number) is logged, and pages parsed
	 * before the failure stay in the list. A malformed entry therefore truncates the magazine.
	 */
	private void loadImages()
	{
		DocumentBuilderFactory domfac = DocumentBuilderFactory.newInstance();
		try
		{
			DocumentBuilder dombuilder = domfac.newDocumentBuilder();
			InputStream is = Application.LoadAssetFile(Constants.IMAGE_RESOURCE);
			Document doc = dombuilder.parse(is);
			Element root = doc.getDocumentElement();

            // getAttributeNode returns null for a missing attribute, so a root without these
            // attributes throws before any page is added and the list stays empty.
            String appName = root.getAttributeNode(Constants.ATTR_APP_NAME).getValue();
            Application.setName(appName);
            String publishId = root.getAttributeNode(Constants.ATTR_PUBLISHID).getValue();
            Application.setPublishId(publishId);
            // Child nodes include whitespace text and other nodes, which the case-insensitive name
            // test below skips.
            NodeList configs = root.getChildNodes();
                    
            if (configs != null)
            {
                for (int i = 0; i < configs.getLength(); i++)
                {
                	Node config = configs.item(i);
                    if (config.getNodeName().equalsIgnoreCase(Constants.NODE_IMAGE))
                    {
                        ImageInfo info = new ImageInfo();

                        String imageName = getAttrValue(config,Constants.ATTR_IMAGE_SOURCE);
                        info.setImageFile(imageName);
                        
                        String sImageType = getAttrValue(config,Constants.ATTR_IMAGE_TYPE);
                        // Type 0 marks a bitmap asset decoded with BitmapFactory; type 1 marks a
                        // page of a PDF looked up in __pdfs.
                        int iImageType = Integer.parseInt(sImageType);
                        info.setImageType(iImageType);
                        
                        // For PDF pages this is the page number passed to CodecDocument.getPage.
                        String sImageIndex = getAttrValue(config,Constants.ATTR_IMAGE_INDEX);
                        int iImageIndex = Integer.parseInt(sImageIndex);
                        info.setImageIndex(iImageIndex);
                        
                        String sThumbFile = getAttrValue(config,Constants.ATTR_THUMBNAIL_SOURCE);
                        info.setThumbnailFile(sThumbFile);
                        
                        String sAudioFile = getAttrValue(config,Constants.ATTR_IMAGE_AUDIO);
                        info.setAudioFile(sAudioFile);
                        
                        // Each image element needs an embeddeds child: getChildByName returns null
                        // otherwise, and the next call throws and ends parsing.
                        Node embeddedRoot = getChildByName(config,Constants.NODE_EMBEDDEDS);
                        NodeList embeddeds = embeddedRoot.getChildNodes();
                        if (embeddeds != null)
                        {
                            for (int j = 0; j < embeddeds.getLength(); j++)
                            {
                            	Node embedded = embeddeds.item(j);
                                if (embedded.getNodeName().equalsIgnoreCase(Constants.NODE_EMBEDDED))
                                {
                                    String sEmbeddedType = getAttrValue(embedded,Constants.ATTR_EMBEDDEDTYPE);
                                    int iEmbeddedType = Integer.parseInt(sEmbeddedType);
                                    
                                    EmbeddedInfo emInfo = null;
                                    // Only embedded type 0 (a link) is built; any other type
                                    // leaves emInfo null, and the entry is dropped without reading
                                    // its geometry.
                                    switch(iEmbeddedType)
                                    {
                                    case 0://link
                                        LinkEmbeddedInfo lemInfo = new LinkEmbeddedInfo();
                                        
                                        String sLinkType = getAttrValue(embedded,Constants.ATTR_EMBEDDED_LINK_TYPE);
                                        lemInfo.setLinkType(Integer.parseInt(sLinkType));
                                        
                                        String sLinkValue = getNodeValue(embedded);
                                        lemInfo.setLinkValue(sLinkValue);
                                        
                                        emInfo = lemInfo;
                                        break;
                                    }
                                    
                                    if (emInfo != null)
                                    {
                                        String sLeft = getAttrValue(embedded,Constants.ATTR_EMBEDDED_LEFT);
                                        String sTop = getAttrValue(embedded,Constants.ATTR_EMBEDDED_TOP);
                                        String sWidth = getAttrValue(embedded,Constants.ATTR_EMBEDDED_WIDTH);
                                        String sHeight = getAttrValue(embedded,Constants.ATTR_EMBEDDED_HEIGHT);
                                        // These doubles are compared directly against the x and y
                                        // passed to isInLinkArea and getLinkValue, so they must
                                        // use the caller's coordinate space.
                                        double dLeft = Double.parseDouble(sLeft);
                                        double dTop = Double.parseDouble(sTop);
                                        double dWidth = Double.parseDouble(sWidth);
                                        double dHeight = Double.parseDouble(sHeight);
                                        emInfo.setLeft(dLeft);
                                        emInfo.setTop(dTop);
                                        emInfo.setWidth(dWidth);
                                        emInfo.setHeight(dHeight);
                                   
                                        info.getEmbedded().add(emInfo);
                                    }
                                }
                                    
                            }
                        }
                        // A page is appended only after all its attributes and embeddeds have
                        // parsed, so a failure never adds a half-built record.
                        __images.add(info)	;                    	
                    }
                }
            }
		}
		catch(Exception e)
		{
			Log.e("ImageResource", "images.xml is malformed; the magazine ends before it", e);
		}
	}
	
	/**
	 * Walks the children in order and returns the first node value that is not blank: a whitespace
	 * text node followed by a text node "abc" yields "abc". Returns an empty string when there are
	 * no children or all are blank.
	 */
	private String getNodeValue(Node node)
	{
		String sValue = "";
		Node child = node.getFirstChild();
		for( ; child != null; child = child.getNextSibling())
		{
			sValue = child.getNodeValue();
			if(!sValue.trim().equals(""))
			{
				return sValue;
			}
		}
		return "";
	}
	
	/**
	 * Every attribute read through here is required: getNamedItem returns null for a missing one,
	 * the call throws, and loadImages stops there.
	 */
	private String getAttrValue(Node node, String attrName)
	{
		return node.getAttributes().getNamedItem(attrName).getNodeValue();
	}
	
	/**
	 * Returns the first direct child whose node name matches case-insensitively, or null when none
	 * does.
	 */
	private Node getChildByName(Node node, String name)
	{
		Node child = node.getFirstChild();
		for( ; child != null; child = child.getNextSibling())
		{
			String sValue = child.getNodeName();
			if(sValue.equalsIgnoreCase(name)) return child;
		}	
		return null;
	}
	
	/**
	 * Opens each distinct PDF referenced by the pages, copying it from assets to the magazine root
	 * first if needed.
	 */
	public void init()
	{
		for(int i=0; i<__images.size(); i++)
		{
			ImageInfo info = __images.get(i);
			if(info.getImageType() == 1)
			{
				String sPDF = info.getImageFile();
				// Pages that share one PDF file open it only once; later pages find it already in
				// the map.
				if(__pdfs.get(sPDF) == null)
				{
					String pdfPath = Application.magazineRoot() + sPDF;
					File pdfFile = new File(pdfPath);
					if(!pdfFile.exists())
					{
						// Without an SD card, init stops at once, so every later PDF stays
						// unopened and the ready flag is not set.
						if(!Application.SDCardExists()) return;
						// A failed copy skips only this page; a later page naming the same file
						// finds it absent from the map and tries the copy again.
						if(!copyPDF(sPDF)) continue;
					}
					
					PdfContext pdfContext = new PdfContext();
					CodecDocument document = pdfContext.openDocument(pdfPath);
					__pdfs.put(sPDF, document);
				}
			}
		}
		__ready = true;
	}
	
	public void freePDF()
	{
		freePDFInHashMap(__pdfs);
	}
	
	/**
	 * Recycles every open document, then clears the map so a later init() reopens them instead of
	 * reusing recycled ones.
	 */
	private void freePDFInHashMap(HashMap<String, CodecDocument> pdfs)
	{
        Iterator<Map.Entry<String, CodecDocument>> it = pdfs.entrySet().iterator();  
        while (it.hasNext())  
        {  
            Map.Entry<String, CodecDocument> entry = it.next();  
            CodecDocument document = entry.getValue();
            document.recycle();
        } 
        pdfs.clear();
	}
	
	/**
	 * Streams the asset to disk in 1 KB chunks. On an exception the streams are closed and the
	 * partial file is removed, so that a later init copies the PDF again.
	 */
	private boolean copyPDF(String pdf)
	{	
		// Stays false on failure; the success path returns true directly from the try block.
		boolean result = false;
		InputStream in = null;
		OutputStream out = null;
		String pdfPath = Application.magazineRoot() + pdf;
		try
		{
			AssetManager asset = Application.context.getAssets();
			in = asset.open(pdf);
			
			// The magazine root must exist before FileOutputStream can create the file inside it.
			forceDirectory(Application.magazineRoot());
			
			out = new FileOutputStream(pdfPath);
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream, which ends the loop; only the len bytes actually
			// read are written.
			while((len=in.read(buf))>0)
			{
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			
			return true;
		}
		catch(Exception e)
		{
			try
			{
				if(out != null) out.close();
				if(in != null) in.close();
			}
			catch(Exception closeError)
			{
			}
			new File(pdfPath).delete();
		}
		return result;
	}
	
	/**
	 * Returns true when the directory already exists or mkdirs creates it; any exception yields
	 * false. Callers in this class ignore the result.
	 */
	private boolean forceDirectory(String path)
	{
		boolean result = false;
		try
		{
			File file = new File(path);
			if(!file.exists())
			{
				result = file.mkdirs();
			}
			else result = true;
		}
		catch(Exception e)
		{
		}
		return result;
	}
	
	/**
	 * Page indices are zero-based but the name format receives index+1, so page 0 maps to the name
	 * formatted with 1.
	 */
	public String imagePath(int index)
	{
		String sImageName = String.format(Constants.IMAGE_NAME_FORMAT, index+1);
		return Application.magazineImageRoot() + sImageName;
	}
	
	/**
	 * Builds the thumbnail file for a page once; an existing file at thumbnailPath(index) makes
	 * the call do nothing.
	 */
	public void preloadThumbnail(int index, int thumbWidth, int thumbHeight)
	{
		forceDirectory(Application.magazineThumbRoot());
		
		ImageInfo info = __images.get(index);
		
		String sThumbPath = thumbnailPath(index);
		File thumb = new File(sThumbPath);
		if(!thumb.exists())
		{
			Bitmap thumbBmp = null;
			if(info.getImageType() == 0)
			{
				InputStream stream = Application.LoadAssetFile(info.getImageFile());
				
				Bitmap origBmp = BitmapFactory.decodeStream(stream);			
				if(origBmp == null) return;
				int iWidth = origBmp.getWidth();
				
				// The stream has already been read to get the width, so the decode below reads the
				// asset from a new stream.
				origBmp.recycle();
				
				// Integer division, e.g. a 1200-pixel-wide image and 200-pixel thumbnail give 6.
				// When the image is narrower than the thumbnail the result is 0, which
				// BitmapFactory treats as 1, a full-size decode.
				int iSampleSize = iWidth / thumbWidth;
				
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = iSampleSize;
				stream = Application.LoadAssetFile(info.getImageFile());
				thumbBmp = BitmapFactory.decodeStream(stream, null, options);
				
				// The sampled bitmap is stretched to exactly thumbWidth × thumbHeight on a white
				// background, so the source aspect ratio is not kept.
				Bitmap tempBmp = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.RGB_565);
				Canvas canvas = new Canvas(tempBmp);
				canvas.drawColor(Color.WHITE);
				Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
				Rect src = new Rect(0, 0, thumbBmp.getWidth(), thumbBmp.getHeight());
				Rect dst = new Rect(0, 0, thumbWidth, thumbHeight);
				canvas.drawBitmap(thumbBmp, src, dst, paint);
				thumbBmp.recycle();
				
				thumbBmp = tempBmp;
			}
			else
			{
				String sPDF = info.getImageFile();
				CodecDocument document = __pdfs.get(sPDF);
				// The lock serialises rendering with getImage and loadFuzzy, which share the same
				// document object.
				synchronized(document)
				{
					CodecPage page = document.getPage(info.getImageIndex());
					RectF bounds = new RectF(0, 0, 1, 1);
					// Bounds 0..1 on both axes render the whole page at thumbnail size.
					thumbBmp = page.renderBitmap(thumbWidth, thumbHeight, bounds);
				}
			}
			if(thumbBmp!=null)
			{
				// saveBitmap recycles the bitmap, so it must not be used after this call.
				saveBitmap(thumbBmp, sThumbPath);
			}
			
		}
	}
	
	public String thumbnailPath(int index)
	{
		String sImageName = String.format(Constants.IMAGE_NAME_FORMAT, index+1);
		return Application.magazineThumbRoot() + sImageName;
	}

    /**
     * Writing to a ".temp" file and renaming it afterwards means the final path appears only once
     * the PNG is complete, so the exists check in preloadThumbnail never accepts a partial file.
     * PNG is lossless, so the quality value 90 has no effect.
     */
    private boolean saveBitmap(Bitmap bitmap, String savedPath)
    {
    	boolean result = false;
		try
		{
		    String sTempSavedPath = savedPath + ".temp";
        	FileOutputStream out = new FileOutputStream(sTempSavedPath);
        	bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
        	out.close();
        	bitmap.recycle();

            File temp = new File(sTempSavedPath);
            File saved = new File(savedPath);
            temp.renameTo(saved);
            result = true;
        }
        catch(Exception e)
        {

        }
		return result;
    }
	
	/**
	 * Type-0 pages count as present because they live in assets; other types check for a rendered
	 * file at imagePath(index).
	 */
	public boolean imageExists(int index)
	{
		ImageInfo info = __images.get(index);
		if(info.getImageType() == 0)
		{
			return true;
		}
		String sImagePath = imagePath(index);
		File image = new File(sImagePath);
		return image.exists();
	}
	
	public Bitmap getImage(int index)
	{
        Bitmap bitmap;
        try
        {
        	ImageInfo info = __images.get(index);
        	
        	if(info.getImageType() == 0)
        	{
	        	String sImage = info.getImageFile();
				InputStream stream = Application.LoadAssetFile(sImage);
				
				BitmapFactory.Options opts = new BitmapFactory.Options();

				// First pass reads only the dimensions so the sample size can be picked before any
				// pixels are allocated. The second decode reads the asset from a new stream.
				opts.inJustDecodeBounds = true;  
				BitmapFactory.decodeStream(stream, null, opts);
				stream.close();

				// computeSampleSize works from the dimensions found by the bounds-only pass and
				// the byte limit in Constants.MAX_BITMAP_BYTE.
				int iSampleSize = Application.computeSampleSize(opts, -1, Constants.MAX_BITMAP_BYTE);
				Log.i(null, String.format("load bitmap, sample size:%d", iSampleSize));

				// Clamped so that a result of 0 or less decodes at full size rather than passing a
				// non-positive sample size.
				opts.inSampleSize = Math.max(1, iSampleSize);
				opts.inJustDecodeBounds = false;  
				
				stream = Application.LoadAssetFile(sImage);
				bitmap = BitmapFactory.decodeStream(stream, null, opts);
				stream.close();
        	}
        	else
        	{
        		String sPDF = info.getImageFile();
        		CodecDocument document = __pdfs.get(sPDF);
        		// No document means init() has not opened this PDF, for example after a failed
        		// copy or a missing SD card, so a 1×1 placeholder is returned.
        		if(document == null)
        		{
        			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        		}
        		else
        		{
        			synchronized(document)
        			{
	            		CodecPage page = document.getPage(info.getImageIndex());
	            		
	            		// Adding 0.5 before the cast rounds to the nearest pixel: a product of
	            		// 901.5 becomes 902, and 901.4 becomes 901.
	            		int iWidth = (int)(page.getWidth() * Constants.PDF_PAGE_SCALE + 0.5f);
	            		int iHeight = (int)(page.getHeight() * Constants.PDF_PAGE_SCALE + 0.5f);
	            		
	            		RectF bounds = new RectF(0, 0, 1, 1);
	            		bitmap = page.renderBitmap(iWidth, iHeight, bounds);
        			}
        		}
        	}             	
		}
		catch(Exception | OutOfMemoryError e)
		{
			Application.showHint(R.string.bitmap_outoutmemory);
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
		}
		return bitmap;
	}
	
	/**
	 * Starts from the default thumbnail. When the page names a non-blank thumbnail asset, it
	 * decodes that asset and scales it onto a white bitmap with the default's dimensions. Any
	 * failure, including a bad index, returns the default.
	 */
	public Bitmap getThumbnail(int index)
	{
		Bitmap thumbBmp = Application.loadThumbnailBitmap();
		try {
            ImageInfo info = __images.get(index);
            String sThumbnail = info.getThumbnailFile();
			if (!sThumbnail.trim().equals("")) {
				InputStream stream = Application.LoadAssetFile(sThumbnail);

                thumbBmp = BitmapFactory.decodeStream(stream);		
                stream.close();

			int iThumbWidth = Application.loadThumbnailBitmap().getWidth();
			int iThumbHeight = Application.loadThumbnailBitmap().getHeight();
			Bitmap tempBmp = Bitmap.createBitmap(iThumbWidth, iThumbHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(tempBmp);
			canvas.drawColor(Color.WHITE);
			Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
			Rect src = new Rect(0, 0, thumbBmp.getWidth(), thumbBmp.getHeight());
			Rect dst = new Rect(0, 0, iThumbWidth, iThumbHeight);
			canvas.drawBitmap(thumbBmp, src, dst, paint);
			thumbBmp.recycle();
			
			thumbBmp = tempBmp;
			}
		} catch (Exception e) {
			thumbBmp = Application.loadThumbnailBitmap();
		}
		return thumbBmp;
	}	
	
	/**
	 * Returns an empty string when the index is out of range, because the list lookup throws and
	 * the exception is swallowed.
	 */
	public  String getAudioName(int index)
	{
        String audioName = "";
		try
		{
            ImageInfo info = __images.get(index);
            audioName = info.getAudioFile();

		} catch (Exception e) {

		}
		return audioName;		
	}	
	
	/**
	 * Renders a PDF page at reduced size, each dimension integer-divided by PRELOAD_REDUCE: with a
	 * value of 4, a 1000×1400 page gives 250×350. Type-0 pages have no entry in __pdfs, so they
	 * get the 1×1 placeholder; needLoadFuzzy tells callers which pages this applies to.
	 */
	public Bitmap loadFuzzy(int index)
	{
		Bitmap bitmap;
		try
		{
			ImageInfo info = __images.get(index);
			
			String sPDF = info.getImageFile();
    		CodecDocument document = __pdfs.get(sPDF);
    		if(document == null){
    			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
    		}
    		else{
    			synchronized(document)
    			{
            		CodecPage page = document.getPage(info.getImageIndex());
            		
            		int iWidth = page.getWidth();
            		int iHeight = page.getHeight();
            		
            		RectF bounds = new RectF(0, 0, 1, 1);
            		bitmap = page.renderBitmap(iWidth / Constants.PRELOAD_REDUCE, iHeight / Constants.PRELOAD_REDUCE, bounds);
    			}
    		}			
		}
		catch(Exception | OutOfMemoryError e)
		{
			Application.showHint(R.string.bitmap_outoutmemory);
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
		}
		return bitmap;
	}
	
	/**
	 * Tests that index+step is a valid page: with 10 pages, index 9 and step 1 give 10, which is
	 * out of range, so the result is false.
	 */
	public boolean canFlip(int index, int step)
	{
		int iDest = index+step;
		return (iDest >= 0) && (iDest < __images.size());
	}
	
	public boolean isEffective(int index)
	{
		return (index >= 0) && (index < imageCount());
	}
	
	public int imageCount()
	{
		return __images.size();
	}

	public boolean needLoadFuzzy(int index)
	{
		ImageInfo info = __images.get(index);
		return info.getImageType() != 0;
	}
	
	/**
	 * True as soon as one PDF page is found, since PDFs are copied to and opened from the magazine
	 * root, which init() requires an SD card for.
	 */
	public boolean needSDCard()
	{
		for(int i=0; i<imageCount(); i++)
		{			
			ImageInfo info = __images.get(i);
			if(info.getImageType() == 1)
			{
				return true;
			}
		}	
		return false;
	}
	
	/**
	 * Bounds are inclusive on all sides: a link with left 10 and width 20 covers x from 10 to 30.
	 * The class-name test matches any embedded whose class name contains "LinkEmbeddedInfo".
	 */
	public boolean isInLinkArea(double x, double y, int index)
	{
		ImageInfo info = __images.get(index);
		ArrayList<EmbeddedInfo> embeddeds = info.getEmbedded();
		for(int i=0;i<embeddeds.size();i++)
		{
			EmbeddedInfo embedded = embeddeds.get(i);
			if(embedded.getClass().getName().indexOf("LinkEmbeddedInfo") != -1)
			{
				double left = embedded.getLeft();
				double right = left + embedded.getWidth();
				double top = embedded.getTop();
				double bottom = top + embedded.getHeight();
				
				if((left <= x) && (right >= x) && (top <= y) && (bottom >= y) )
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Uses the same inclusive test as isInLinkArea and returns the first matching link in XML
	 * order, or null when no link covers the point.
	 */
	public LinkEmbeddedInfo getLinkValue(double x, double y, int index)
	{
		ImageInfo info = __images.get(index);
		ArrayList<EmbeddedInfo> embeddeds = info.getEmbedded();
		for(int i=0;i<embeddeds.size();i++)
		{
			EmbeddedInfo embedded = embeddeds.get(i);
			if(embedded.getClass().getName().indexOf("LinkEmbeddedInfo") != -1)
			{
				double left = embedded.getLeft();
				double right = left + embedded.getWidth();
				double top = embedded.getTop();
				double bottom = top + embedded.getHeight();
				
				if((left <= x) && (right >= x) && (top <= y) && (bottom >= y) )
				{
					return (LinkEmbeddedInfo)embedded;
				}
			}
		}
		
		return null;
	}
}
