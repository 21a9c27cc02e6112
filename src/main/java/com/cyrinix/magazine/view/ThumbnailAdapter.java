/*
 * Supplies the thumbnail grid: each position maps to the page index of the same number, and each
 * view shows that page's thumbnail from the shared ImageResource, falling back to the default
 * thumbnail bitmap.
 */
package com.cyrinix.magazine.view;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cyrinix.magazine.util.Application;

public class ThumbnailAdapter extends BaseAdapter
{
	public ThumbnailAdapter(int imageCount)
	{
		// Identity mapping, so position i shows page i for every page from 0 to imageCount-1.
		__imageIndexs = new int[imageCount];
		for(int i=0; i<imageCount; i++)
		{
			__imageIndexs[i] = i;
		}
	}
	
	public int getCount()
	{
		return __imageIndexs.length;
	}

	public Object getItem(int position)
	{
		return __imageIndexs[position];
	}

	public long getItemId(int position)
	{
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// convertView is ignored, so each call builds and decodes a fresh view.
		BorderImageView view = new BorderImageView(parent.getContext());
		
		int  iIndex = __imageIndexs[position];
		view.setIndex(iIndex);
		
		Bitmap thumb = ImageResource.Instance().getThumbnail(iIndex);
		if(thumb == null)
		{
			thumb = Application.loadThumbnailBitmap();
		}
		view.setImageBitmap(thumb);
		
		return view;
	}
	
	private int[] __imageIndexs;
	
}
