package com.cyrinix.magazine.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.cyrinix.magazine.embedded.LinkEmbeddedInfo;
import com.cyrinix.magazine.util.Point;

public class ImagePaint {

	float __distance;
	public static final int  POINT_CENTER = 0;
	public static final int  POINT_BORDER = 1;
	
	Point __finger;
	float __moveRatioX;
	float __moveRatioY;
	float __maxRatioX; // the max ratio of moveRatioX
	float __minRatioX; // the min ratio of moveRatioX
	float __maxRatioY; // the max ratio of moveRatioY
	float __minRatioY; // the min ratio of moveRatioY
	float __zoom;      // current zoom ratio
	boolean __initFlag;
	float __minZoom;
	float __minWidthZoom;
	float __imageWidth;
	float __imageHeight;
	
	/**
	 * Constructor
	 */
	public ImagePaint(){
	   init();
	}
	
	/**
	 * Init local data.
	 */
	public void init(){
	   __distance = 0;
	   __moveRatioX = 0.5f;
	   __moveRatioY = 0.5f;
	   __zoom = 1f;
   	   __initFlag = true;
	}
	
	/**
	 * Set the moveRatioX and moveRatioY.
	 */
	public void moveToTopLeft(){
	   __moveRatioX = -1f;
	   __moveRatioY = -1f;
	}
	
	/**
	 * Check if this view is init.
	 * @return true if it haven't paint bitmap, else false.
	 */
	public boolean isInit(){
		return __initFlag;
	}
	
	/**
	 * Set initFlag to be false.
	 */
	public void endInit(){
		__initFlag = false;
	}
	
	/**
	 * Fit the bitmap to view at the first time.
	 * @param widthScreen
	 * @param heightScreen
	 * @param bitmap
	 */
	public void fit(int widthScreen, int heightScreen, Bitmap bitmap){
		__imageWidth = bitmap.getWidth();
		__imageHeight = bitmap.getHeight();
		
		float zoomWidth = widthScreen / __imageWidth;
		float zoomHeight = heightScreen / __imageHeight;
		
		__zoom = Math.min(zoomWidth, zoomHeight);
		__minZoom = __zoom;
		setRange(__imageWidth, __imageHeight, __zoom, widthScreen, heightScreen);
		__moveRatioX = __minRatioX;
		__moveRatioY = __minRatioY;
	}
	
	/**
	 * Compute the min zoom of a bitmap.
	 * @param widthScreen
	 * @param heightScreen
	 * @param bitmap
	 */
	public void getMinZoom(int widthScreen, int heightScreen, Bitmap bitmap){
	   __imageWidth = bitmap.getWidth();
       __imageHeight = bitmap.getHeight();
	    
       float zoomWidth = widthScreen / __imageWidth;
       float zoomHeight = heightScreen / __imageHeight;
	   
       __minZoom = Math.min(zoomWidth, zoomHeight);
	}
	
	/**
	 * Draw the bitmap on the view.
	 * @param widthScreen
	 * @param heightScreen
	 * @param bitmap
	 * @param canvas
	 */
	public void draw(int widthScreen, int heightScreen, Bitmap bitmap, Canvas canvas){
		if(bitmap != null){
			int imageWidth = bitmap.getWidth();
			int imageHeight = bitmap.getHeight();
			// Keeps zoom from dropping below the fit zoom, which zoomIncreaseTo, zoomReduceTo and
			// saveZoom do not enforce.
			__zoom = Math.max(__minZoom, __zoom);
			setRange(imageWidth, imageHeight, __zoom, widthScreen, heightScreen);
			
			float zoomX, zoomY;
			zoomX = zoomY = __zoom;
			
			Rect rectSrc = new Rect();
			Rect rectDst = new Rect();
			
			//Get the src rect from a bitmap
			rectSrc.left = (int)(__moveRatioX*imageWidth - widthScreen/(2*zoomX));
			rectSrc.top = (int)(__moveRatioY*imageHeight - heightScreen/(2*zoomY));
			rectSrc.right = (int)(rectSrc.left + widthScreen/zoomX);
	        rectSrc.bottom = (int)(rectSrc.top + heightScreen/zoomY);
	        
	        //Get the dst rect from a view
	        rectDst.left = 0;
	        rectDst.top = 0;
	        rectDst.right = widthScreen;
	        rectDst.bottom = heightScreen;
	        
	        // Where the source rect runs off the bitmap, clip it and shrink the destination by the
	        // overflow times zoom, so the bitmap keeps its scale and the uncovered band stays
	        // empty.
	        if(rectSrc.left < 0) {
	        	rectDst.left += (-rectSrc.left)*zoomX;
	        	rectSrc.left = 0;
	        }
	        if(rectSrc.right > imageWidth) {
	        	rectDst.right -= (rectSrc.right - imageWidth)*zoomX;
	        	rectSrc.right = imageWidth;
	        }
	        if(rectSrc.top < 0) {
	        	rectDst.top += (-rectSrc.top)*zoomY;
	        	rectSrc.top = 0;
	        }
	        if(rectSrc.bottom > imageHeight) {
	        	rectDst.bottom -= (rectSrc.bottom - imageHeight)*zoomY;
	        	rectSrc.bottom = imageHeight;
	        }
	        
	        //filter the image
	        Paint paint = new Paint();
	        paint.setAntiAlias(true);  
	        paint.setLinearText(true);
	        paint.setFakeBoldText(true);
	        paint.setFilterBitmap(true);
	        
			canvas.drawBitmap(bitmap, rectSrc, rectDst, paint);		
		}
	}
	
	/**
	 * Draw the loading page.
	 * @param paintContext
	 */
	public void paintLoading(PaintContext paintContext, Bitmap image){
	    paintContext.setColor(Color.BLACK, Color.WHITE);
	    paintContext.initTypeface(20, Typeface.ITALIC);
	    paintContext.clear();
	    String loading = "Loading,please wait...";
	    int strLength = paintContext.getStringWidth(loading);
	    int strHeight = paintContext.getStringHeight();
	    
	    //draw the loading icon
	    int wIcon = image.getWidth();
	    int hIcon = image.getHeight();
	    // The icon is centred and placed one to two icon heights above the text.
	    int widthLeftIcon = (paintContext.getWidth() - wIcon)/2;
	    
	    int widthleft = (paintContext.getWidth() - strLength) / 2;
	    int strTop = (paintContext.getHeight() - strHeight) / 2;
	    
	    Rect mSrc = new Rect(0,0,wIcon,hIcon);
		Rect mDst = new Rect(widthLeftIcon,strTop-hIcon*2,widthLeftIcon+wIcon,strTop-hIcon); 
	    paintContext.drawBitmap(image, mSrc, mDst);
	    
		paintContext.drawString(widthleft, strTop, loading);
	}
	
	/**
	 * Save a zoom to local zoom.
	 * @param zoom
	 */
	public void saveZoom(float zoom){
		this.__zoom = zoom;
	}
	
	/**
	 * Get the distance between two points.
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @return
	 */
    public float distanceBetween(float x1, float y1, float x2, float y2){
		return (float) Math.pow(Math.pow(x1-x2, 2)+Math.pow(y1-y2, 2), 0.5);
	}
    
    /**
     * Move to a position of X.
     * @param toX
     */
	public void setMoveRatioX(float toX){
		this.__moveRatioX = toX;
	}
	
	/**
     * Move to a position of Y.
     * @param toY
     */
	public void setMoveRatioY(float toY){
		this.__moveRatioY = toY;
	}
	
	public float getMoveRatioX(){
		return this.__moveRatioX;
	}
	
	public float getMoveRatioY(){
		return this.__moveRatioY;
	}
	
	public float getZoom(){
		return this.__zoom;
	}
	
	/**
	 * Zoom the image.
	 * @param zoom
	 */
	public void setZoom(float zoom){
		__zoom = Math.max(__minZoom, zoom); //update __zoom
	}
	
	/**
	 * Increase zoom
	 * @param zoom
	 */
	public void addZoom(float zoom){
		__zoom = Math.max(__minZoom, __zoom+zoom); //update __zoom
	}
	
	/**
	 * Times by a int
	 * @param fold
	 */
	public void zoomIncreaseTo(int fold){
		__zoom = __zoom * fold;
	}
	
	/**
	 * Divide by a int
	 * @param fold
	 */
	public void zoomReduceTo(int fold){
		__zoom = __zoom / fold;
	}
	
	/**
	 * Set move ratio 
	 * @param widthBitmap	the width of a bitmap
	 * @param heightBitmap	the height of a bitmap
	 * @param zoom	current zoom of a bitmap
	 * @param widthScreen	the width of a view to show a bitmap
	 * @param heightScreen	the height of a view to show a bitmap
	 */
	private void setRange(float widthBitmap, float heightBitmap, float zoom, float widthScreen, float heightScreen){
		float zoomWidth = zoom * widthBitmap;
		if(zoomWidth >= widthScreen) {
			// Half the view width as a fraction of the zoomed width. E.g. view 800, zoomed width
			// 2000 gives min 0.2 and max 0.8.
			__minRatioX = widthScreen/2/zoomWidth;
			__maxRatioX = 1 - __minRatioX;
		} else {
			__minRatioX = __maxRatioX = 0.5f;
		}
		// Clamping here also turns the -1 set by moveToTopLeft into the minimum ratio, the
		// top-left limit.
		__moveRatioX = Math.max(__minRatioX, __moveRatioX);
		__moveRatioX = Math.min(__maxRatioX, __moveRatioX);	
		
		float zoomHeight = zoom * heightBitmap;
		if(zoomHeight >= heightScreen) {
			__minRatioY = heightScreen/2/zoomHeight;
			__maxRatioY = 1 - __minRatioY;
		} else {
			__maxRatioY = __minRatioY = 0.5f;
		}
		__moveRatioY = Math.max(__minRatioY, __moveRatioY);
		__moveRatioY = Math.min(__maxRatioY, __moveRatioY);
        		
	}
	
	/**
	 * Get the zoom on the direction of width to lock the aspectQuotient.
	 * @param aspectQuotient
	 * @return
	 */
	public float getZoomX(float aspectQuotient){
	   return Math.min(__zoom, __zoom*aspectQuotient);
	}
	
	/**
	 * Get the zoom on the direction of height to lock the aspectQuotient.
	 * @param aspectQuotient
	 * @return
	 */
	public float getZoomY(float aspectQuotient){
		return Math.min(__zoom, __zoom/aspectQuotient);
	}
	
	/**
	 * Save a new point of finger.
	 * @param x
	 * @param y
	 */
	public void setFinger(float x, float y){
	   if(__finger == null){
	      __finger = new Point(x, y);
	   }else{
	      __finger.setX(x);
	      __finger.setY(y);
	   }
	}
	
	/**
	 * Get a point of finger.
	 * @return
	 */
	public Point getFinger(){
		return __finger;
	}
	
	/**
	 * Set distance between two points.
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 */
	public void setDistance(float x1, float y1, float x2, float y2){
	   __distance = distanceBetween(x1, y1, x2, y2);
	}
	
	/**
	 * Get distance between two points.
	 * @return
	 */
	public float getDistance(){
	   return __distance;
	}
	
	public void setDistance(float distance){
	   __distance = distance;
	}
	
	/**
	 * Check if the image is moved to its left limit.
	 * @return
	 */
	public boolean isMinRatioX(){
		return __moveRatioX <= __minRatioX;
	}
	
	/**
	 * Check if the image is moved to its right limit.
	 * @return
	 */
	public boolean isMaxRatioX(){
		return __moveRatioX >= __maxRatioX;
	}
	
	public boolean isMinZoom(){
		return __zoom <= __minZoom;
	}
	
	public float shownWidth(){
		return __imageWidth * __zoom;
	}
	
	/**
	 * Check the position of one point.
	 * 
	 * The check depends on the shown width of a bitmap compared to the width of the view.
	 * We check the border only in a image which is larger than the width of screen,
	 * while we check the middle of whole bitmap view is smaller than the width of screen.
	 *  
	 * @param x			a X value of a point according to a view
	 * @param y			a Y value of a point according to a view
	 * @param viewWidth	the width of a view to show a bitmap
	 * @param viewHeight the height of a view to show a bitmap
	 * @return	
	 * 			0	The point is in the middle area of screen.
	 * 			1	We want to flip the page.
	 */
	public int pointPosition(float x, float y, float viewWidth, float viewHeight){
		int result = POINT_CENTER;
		
		float widthShown = this.shownWidth();
		float offsetX = (viewWidth - widthShown) / 2;
		
		//if the bitmap is wider than the view, check the border of the view width,
		//not the middle of the bitmap
		float limitImageWidth = 10f;	//bitmap is larger than view width for 10 pixel at least
		// The 10 pixel margin keeps a bitmap that barely overflows the view on the centred-page
		// rule.
		if(widthShown > (viewWidth + limitImageWidth)){
			//here is a bitmap page which is bigger than view width, and we'd better to use the border of a view width
			float widthMiddleLeft = viewWidth / 5;
			float widthMiddleRight = widthMiddleLeft * 4;
			float heightTop = viewHeight / 5;
			float heightBottom = heightTop * 4;
			
			// Only the four corner areas, each a fifth of the width and height, count as border
			// here.
			if((x < widthMiddleLeft || x > widthMiddleRight) && (y < heightTop || y > heightBottom)){
				result = POINT_BORDER;
			}else{
				//it is always in the middle 
				result = POINT_CENTER;
			}
		}else{
			//here is a bitmap page which is smaller than view width, and we'd better to use the middle of a bitmap view width
			float widthMiddleLeft = offsetX + widthShown/3;
			float widthMiddleRight = offsetX + (widthShown/3)*2;
			
			if(x < widthMiddleLeft || x > widthMiddleRight){
				result = POINT_BORDER;
			}else{
				result = POINT_CENTER;
			}
		}
		
		return result;
	}
	

	/**
	 * Check if we should flip page by a click.
	 * If we could flip page, return 1 or -1.
	 * -1 : clicked on the left border.
	 * 1 : clicked on the right border.
	 * 0 : don't flip.
	 *
	 * @param x
	 * @param y
	 * @param viewWidth
	 * @param viewHeight
	 * @return
	 */
	public int clickToFlip(float x, float y, float viewWidth, float viewHeight){
		int step = 0;
		
		float widthMiddleLeft = viewWidth / 5;
		float widthMiddleRight = widthMiddleLeft * 4;
		float heightTop = viewHeight / 5;
		float heightBottom = heightTop * 4;
		
		// The middle three fifths of the height never flip, whatever x is. A point in the top or
		// bottom band but between the side fifths returns 0 too.
		if(y > heightTop && y < heightBottom){
		   step = 0;
		} else if (x <= widthMiddleLeft) {
		   step = -1;
		} else if (x >= widthMiddleRight) {
		   step = 1;
		}
		
		return step;
	}
	
	/**
	 * setZoom clamps the copied zoom to this instance's own minimum zoom.
	 */
	public void copyFrom(ImagePaint other){
		this.setZoom(other.getZoom());
		this.setMoveRatioX(other.getMoveRatioX());
		this.setMoveRatioY(other.getMoveRatioY());
	}
	
	public void copyPosition(ImagePaint other){
		this.setMoveRatioX(other.getMoveRatioX());
		this.setMoveRatioY(other.getMoveRatioY());
	}
	
	/*
	 * x,y : The coordinates based on screen.
	 */
	public boolean isInLinkArea(float viewWidth, float viewHeight, float x, float y,
			int liveImageIndex) {
		float l = __moveRatioX * __imageWidth + (2 * x - viewWidth)
				/ (__zoom * 2);
		float t = __moveRatioY * __imageHeight + (2 * y - viewHeight)
				/ (__zoom * 2);
		double rX = l / __imageWidth;
		double rY = t / __imageHeight;
		return ImageResource.Instance().isInLinkArea(rX, rY,
				liveImageIndex);
	}

	public LinkEmbeddedInfo getLinkValue(float viewWidth, float viewHeight, float x, float y,
            int liveImageIndex) {
		float l = __moveRatioX * __imageWidth + (2 * x - viewWidth)
				/ (__zoom * 2);
		float t = __moveRatioY * __imageHeight + (2 * y - viewHeight)
				/ (__zoom * 2);
		double rX = l / __imageWidth;
		double rY = t / __imageHeight;
		return ImageResource.Instance().getLinkValue(rX, rY,
				liveImageIndex);
	}
	
	public void drawLinkRect(float viewWidth, float viewHeight,
			LinkEmbeddedInfo emInfo, Canvas canvas) {

		double dLeft = emInfo.getLeft() * __imageWidth;
		double dRight = dLeft + emInfo.getWidth() * __imageWidth;
		double dTop = emInfo.getTop() * __imageHeight;
		double dBottom = dTop + emInfo.getHeight() * __imageHeight;

		// Inverse of the mapping in isInLinkArea: bitmap pixels relative to the centre, times
		// zoom, plus half the view.
		float fLeft = (float) (__zoom * (dLeft - __moveRatioX
				* __imageWidth) + viewWidth / 2);
		float fRight = (float) (__zoom * (dRight - __moveRatioX
				* __imageWidth) + viewWidth / 2);
		float fTop = (float) (__zoom * (dTop - __moveRatioY
				* __imageHeight) + viewHeight / 2);
		float fBottom = (float) (__zoom * (dBottom - __moveRatioY
				* __imageHeight) + viewHeight / 2);

		Paint paint = new Paint();
		paint.setColor(Color.BLUE);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		RectF rect = new RectF(fLeft, fTop, fRight, fBottom);
		canvas.drawRoundRect(rect, 5, 5, paint);

	}

}
