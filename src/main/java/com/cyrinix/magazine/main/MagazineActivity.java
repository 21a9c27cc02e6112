/*
 * Runs a full-screen, page-flipping magazine reader. The layout's page widget shows the pages, and
 * a toolbar below it holds back and next buttons, a page-number label and a thumbnail gallery.
 * onCreate finds the views and attaches the listeners. onResume measures the button images, builds
 * the thumbnails, restores the saved toolbar flag and posts onShow. onShow creates the handler and
 * then posts the resource initialization task, whose result message either shows the toolbar and
 * refreshes the page or shows an SD-card error. setImageProgress takes the current page index and
 * updates the label, thumbnail selection, button states, page audio and ad, while the __busy flag
 * set through setBusy blocks page controls during animation.
 */
package com.cyrinix.magazine.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrinix.magazine.util.Application;
import com.cyrinix.magazine.util.MagazineConfig;
import com.cyrinix.magazine.view.ImagePageWidget;
import com.cyrinix.magazine.view.ImageResource;
import com.cyrinix.magazine.view.ThumbnailAdapter;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

/**
 * 品杂志模板主Activity
 * 说明：
 * 1、界面包括：书籍主显示区（支持翻页），下面工具栏，工具栏显示当前页码，前后翻页按钮和缩略图。
 * 2、基本操作包括：书籍翻页（通过手指拖动书页，或者工具条上的前后翻页按钮），跳转到指定页，显示当前页码，播放页面声音等。
 */
public class MagazineActivity extends Activity {
    /**
     * 是否注册访问
     */
    private final boolean REGISTER_FLAG = true;
    /**
     * 主页面，用于展示页面和控制页面拖动
     */
    private ImagePageWidget __view;
    /**
     * 前页按钮
     */
    ImageView __backBtn = null;
    /**
     * 后页按钮
     */
    ImageView __nextBtn = null;
    /**
     * 显示当前页/总页的view，选中后会弹出输入对话框，允许快捷跳转到指定页
     */
    TextView __indexView = null;
    /**
     * 初始化时，保存当前使用的前页按钮的宽度
     */
    private int __backButtonWidth = 0;
    /**
     * 初始化时，保存当前使用的后页按钮的宽度
     */
    private int __nextButtonWidth = 0;
    /**
     * 标识工具栏是否显示
     */
    private boolean __showFlag = true;
    /**
     * 显示缩略图
     */
    private Gallery __thumbView = null;
    /**
     * 处理资源初始化完成的消息
     */
    Handler __handler = null;
    /**
     * admob view
     */
    private AdView __adView = null;
    /**
     * 广告请求
     */
    private AdRequest __adRequest = null;

    /**
     * 点击缩略图处理函数，处理翻页事件
     */
    private OnItemClickListener __thumbListener = new OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id){
            // A tap on the thumbnail of the page already shown does nothing. Otherwise the flip
            // starts only if the resource manager reports that index as effective, so an invalid
            // tap is silently ignored.
            if (position != MagazineConfig.getImageIndex()){
                if (ImageResource.Instance().isEffective(position)){
                    __view.autoFlipTo(position);
                }
            }
        }
    };

    /**
     * 播放页面声音
     */
    private MediaPlayer __player = null;
    /**
     * 初始化页面数据，完成后向__handler发送结果消息
     */
    Runnable __initTask = new Runnable(){
        // The handler posts this task, so run() executes on the UI thread. Result code 0 means
        // ready; -1 means an SD card is needed but absent.
        @Override
        public void run(){
            // init runs first so that needSDCard is answered by the initialized resource manager.
            ImageResource.Instance().init();
            // Result -1 is sent only when a card is needed and absent. If a card is present, 0 is
            // sent whatever needSDCard says. Both messages come from __handler, so they return to
            // the handler built in onShow.
            if (!Application.SDCardExists() && ImageResource.Instance().needSDCard()){
                Message msg = __handler.obtainMessage();
                msg.arg1 = -1;
                __handler.sendMessage(msg);
            } else{
                Message msg = __handler.obtainMessage();
                msg.arg1 = 0;
                __handler.sendMessage(msg);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // These static fields let other code reach this activity; __indexListener later builds its
        // dialog on Application.mainActivity.
        Application.context = getApplicationContext();
        Application.mainActivity = this;
        // Must run before setContentView, because Android rejects requestWindowFeature once
        // content has been set.
        setFullScreen();
        setContentView(R.layout.main);
        __view = (ImagePageWidget) findViewById(R.id.main_view);
        __thumbView = (Gallery) findViewById(R.id.thumb_view);
        __thumbView.setOnItemClickListener(__thumbListener);

        __backBtn = (ImageView) findViewById(R.id.btn_back);
        __nextBtn = (ImageView) findViewById(R.id.btn_next);
        __indexView = (TextView) findViewById(R.id.text_index);
        __backBtn.setOnClickListener(__backClick);
        __nextBtn.setOnClickListener(__nextClick);
    }

    /**
     * Keep the widths of the back and next button images.<br>
     */
    private void getInitParams(){
        Resources res = getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.back);
        __backButtonWidth = bitmap.getWidth();
        bitmap = BitmapFactory.decodeResource(res, R.drawable.next);
        __nextButtonWidth = bitmap.getWidth();
    }

    @Override
    public void onResume(){
        super.onResume();
        // The button widths come from the drawable bitmaps. resetToolbarPosition subtracts them
        // from the view width, so they must be known before the toolbar is first shown.
        getInitParams();
        // A new adapter sized from the current image count replaces the gallery's adapter on every
        // resume.
        initThumbnails();
        // Restores the visibility that the no-argument showOrHideToolbar saves to MagazineConfig
        // on each toggle.
        __showFlag = MagazineConfig.getShowToolbar();
        // Posting to the page view moves onShow to a later turn of the UI thread's message queue,
        // so it does not run inside onResume itself.
        __view.post(new Runnable(){
            public void run(){
                onShow();
            }
        });
    }

    /**
     * Launch the showing after the activity on resumed.<br>
     * Create the handler that shows the toolbar and refreshes the view after the resource is initialized,
     * or shows an error if the SD card is needed but missing.<br>
     */
    private void onShow(){
        // A fresh handler is made on every show. Because onShow runs on the UI thread, the
        // no-argument Handler binds to that thread's looper. Both result codes from __initTask
        // arrive here.
        __handler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                // On success the saved toolbar state is applied and the page is redrawn. The
                // label's click listener, which opens the go-to-page dialog, is attached only at
                // this point.
                if (msg.arg1 == 0){
                    showOrHideToolbar(__showFlag);
                    __view.refresh();
                    __indexView.setOnClickListener(__indexListener);
                }
                // The error dialog's OK button finishes the activity, so the reader closes when
                // the needed card is missing.
                if (msg.arg1 == -1){
                    showError(R.string.error_need_sdcard);
                }
            }
        };
        // initResource posts through __handler, so the handler must exist before this call.
        initResource();
    }

    @Override
    protected void onStop(){
        // Bitmaps and audio are dropped while the activity is hidden. The next onResume rebuilds
        // them through onShow, initResource and refresh.
        __view.freeBitmaps();
        stopAudio();
        super.onStop();
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation){
        super.setRequestedOrientation(requestedOrientation);
    }

    @Override
    public int getRequestedOrientation(){
        return super.getRequestedOrientation();
    }

    @Override
    public void onConfigurationChanged(Configuration _newConfig){
        super.onConfigurationChanged(_newConfig);
    }

    /**
     * Hide the toolbar and post the resource initialization to the handler.<br>
     * When the resource has been initialized, the handler receives the result message.<br>
     */
    public void initResource(){
        // The toolbar stays hidden until the handler receives the result message.
        showOrHideToolbar(false);
        // Posting instead of calling directly makes the task run on a later turn of the handler's
        // queue, after onShow returns.
        __handler.post(__initTask);
    }

    /**
     * Show or hide the tool bar in turns.<br>
     * if __showFlag is true, hide the tool bar, and vise vasa..<br>
     */
    public void showOrHideToolbar(){
        // Example: with __showFlag true, the toolbar is hidden, false is stored in MagazineConfig,
        // and the flag becomes false. All three steps use the old flag value, so the flag is
        // flipped last.
        showOrHideToolbar(!__showFlag);
        MagazineConfig.setShowToolbar(!__showFlag);
        __showFlag = !__showFlag;
    }

    /**
     * 显示或隐藏工具条
     * 
     * @param show
     *            is true, while show the toolbar, else hide it.
     */
    private void showOrHideToolbar(boolean show){
        // Hiding uses GONE so the four controls take no space. Showing brings each control in
        // front of the page view and then recomputes the label width.
        if (!show){
            __thumbView.setVisibility(View.GONE);
            __nextBtn.setVisibility(View.GONE);
            __indexView.setVisibility(View.GONE);
            __backBtn.setVisibility(View.GONE);
        } else{
            __backBtn.setVisibility(View.VISIBLE);
            __backBtn.bringToFront();
            __indexView.setVisibility(View.VISIBLE);
            __indexView.bringToFront();
            __nextBtn.setVisibility(View.VISIBLE);
            __nextBtn.bringToFront();
            __thumbView.setVisibility(View.VISIBLE);
            __thumbView.bringToFront();
            resetToolbarPosition();
        }
    }

    /**
     * Reset the surplus width of the toolbar.<br>
     * Set the surplus width into the indexView control.<br>
     * Set the indexView's background picture.<br>
     */
    private void resetToolbarPosition(){
        // The label fills the width left between the two buttons. Example: a view width of 480
        // with 60-pixel buttons gives 360. The +0.5 before the int cast rounds a fractional result
        // to the nearest pixel, so 359.6 becomes 360.
        int iProgressWidth = (int) (__view.ViewWidth() - __backButtonWidth - __nextButtonWidth + 0.5);
        ViewGroup.LayoutParams lp = __indexView.getLayoutParams();
        lp.width = iProgressWidth;
        __indexView.setLayoutParams(lp);
        __indexView.setBackgroundResource(R.drawable.progress_bg);
    }

    /**
     * 设置当前页码，当前页面拖动时，改变页码进度显示
     * 此处，处理前后翻页按钮
     * 
     * @param currentIndex
     *            the index of the current image
     */
    public void setImageProgress(int currentIndex){
        int iTotalCount = __view.ImageCount();
        // The index is zero-based and the label is one-based, so index 4 of 12 pages shows "5 /
        // 12".
        String sProgress = String.format("%d / %d", currentIndex + 1, iTotalCount);
        __indexView.setText(sProgress);
        __thumbView.setSelection(currentIndex);
        // 稍后把选中项设为-1，缩略图不自动滚动
        __thumbView.post(new Runnable(){
            @Override
            public void run(){
                __thumbView.setSelection(-1);
            }
        });
        // The label width is recomputed on every page change, using the widths measured in
        // onResume.
        resetToolbarPosition();
        // Example: with 12 pages, index 0 disables back and index 11 disables next.
        enableButtons(currentIndex, iTotalCount);
        // Each page change restarts audio: playAudio first stops the previous page's sound.
        playAudio(currentIndex);
        // A new ad load is requested on every page change. The ad view itself is created only
        // once.
        requestAdmob();
    }

    /**
     * Init the thumbnails from the resource manager.
     */
    private void initThumbnails(){
        int iImageCount = ImageResource.Instance().imageCount();
        ThumbnailAdapter adapter = new ThumbnailAdapter(iImageCount);
        __thumbView.setAdapter(adapter);
    }

    /**
     * 取屏幕宽度，
     * 
     * @return width of the screen
     */
    @SuppressWarnings("unused")
    private int getScreenWidth(){
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        return metric.widthPixels;
    }

    /**
     * 取屏幕高度，
     * 
     * @return the height of the screen
     */
    @SuppressWarnings("unused")
    private int getScreenHeight(){
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        return metric.heightPixels;
    }

    /*
     * Set the screen to full screen
     */
    private void setFullScreen(){
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * 显示demo提示信息
     */
    @SuppressWarnings("unused")
    private void showDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.demo_message);
        builder.setTitle(R.string.demo_title);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 显示错误提示信息，
     * 
     * @param errorDescription
     *            message to show
     */
    private void showError(int errorDescription){
        // The OK button both dismisses the dialog and finishes the activity, so every error shown
        // here ends the reader.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errorDescription);
        builder.setTitle(R.string.error_title);
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which){
                dialog.dismiss();
                finish();
            }
        });
        builder.create().show();
    }

    private void enableButtons(int index, int count){
        // Only index 0 or lower disables back, and only the last index or beyond disables next. A
        // one-page book disables both, and with a count of 0, index 0 still disables next because
        // 0 >= -1.
        if (index <= 0){
            __backBtn.setEnabled(false);
            __backBtn.setImageResource(R.drawable.back_disable);
        } else{
            __backBtn.setEnabled(true);
            __backBtn.setImageResource(R.drawable.back);
        }
        if (index >= count - 1){
            __nextBtn.setEnabled(false);
            __nextBtn.setImageResource(R.drawable.next_disable);
        } else{
            __nextBtn.setEnabled(true);
            __nextBtn.setImageResource(R.drawable.next);
        }
    }

    /**
     * set property __busy
     * 
     * @param busy
     *            is true while the page is animating, otherwise false.
     */
    public void setBusy(boolean busy){
        __busy = busy;
    }

    /**
     * 当前页面是否繁忙标志
     */
    private boolean __busy;
    /**
     * 翻页按钮点击事件，
     * */
    private OnClickListener __backClick = new OnClickListener(){
        public void onClick(View v){
            // A tap during animation is dropped, not queued.
            if (!__busy){
                __view.autoFlipBy(-1);
            }
        }
    };
    /**
     * 翻页按钮点击事件，
     * */
    private OnClickListener __nextClick = new OnClickListener(){
        public void onClick(View v){
            if (!__busy){
                __view.autoFlipBy(1);
            }
        }
    };
    /**
     * 打开对话框，输入指定显示页
     */
    private OnClickListener __indexListener = new OnClickListener(){
        @Override
        public void onClick(View v){
            if (!__busy){
                // The dialog is built on the activity stored in Application.mainActivity during
                // onCreate.
                Activity activity = Application.mainActivity;
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                final EditText input = new EditText(activity);
                // The input is prefilled with the current page in one-based form.
                String sPageText = Integer.toString(MagazineConfig.getImageIndex() + 1);
                input.setText(sPageText);
                alert.setTitle(R.string.input_page);
                alert.setView(input);
                alert.setPositiveButton(R.string.button_ok,
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int whichButton){
                                String value = input.getText().toString().trim();
                                try{
                                    // The entry is one-based, so "7" becomes index 6. Non-numeric
                                    // text throws NumberFormatException, which is swallowed, and
                                    // the dialog closes with no flip. A number outside the book
                                    // fails isEffective and is ignored.
                                    int index = Integer.parseInt(value) - 1;
                                    if (ImageResource.Instance().isEffective(index)){
                                        __view.autoFlipTo(index);
                                    }
                                } catch (Exception e){
                                }
                            }
                        });
                alert.setNegativeButton(R.string.button_cancel,
                        new DialogInterface.OnClickListener(){
                            public void onClick(DialogInterface dialog, int whichButton){
                                dialog.cancel();
                            }
                        });
                alert.show();
            }
        }
    };

    /**
     * 打开网页
     * 
     * @param url
     *            string of the url link
     */
    public void startUrl(String url){
        // A blank or whitespace-only URL is ignored. The url must not be null, because trim is
        // called on it.
        if (!url.trim().equals("")){
            try{
                // A bad URI, or no installed app able to view it, raises an exception that is
                // swallowed, so the tap has no visible effect.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } catch (Exception e){
            }
        }
    }

    /**
     * 声音播放完成监听器
     */
    private OnCompletionListener __onAudioComplete = new OnCompletionListener(){
        public void onCompletion(MediaPlayer mp){
            // The player is released as soon as the clip finishes.
            stopAudio();
        }
    };

    /**
     * 播放此页声音
     * 
     * @param index
     *            the index of the image
     */
    public void playAudio(int index){
        // The previous player is stopped before anything else, even when the new page has no
        // sound, so leaving a page always silences it.
        stopAudio();
        try{
            String sAudio = ImageResource.Instance().getAudioName(index);
            // An empty or blank name means the page has no audio and no player is created. Any
            // exception from the lookup is caught below and only printed.
            if (!sAudio.trim().equals("")){
                __player = new MediaPlayer();
                __player.setOnCompletionListener(__onAudioComplete);
                __player.setLooping(false);
                AssetManager assetMgr = getAssets();
                // The audio name is a path inside the app's assets. Android can open a descriptor
                // this way only for assets stored uncompressed.
                AssetFileDescriptor afd = assetMgr.openFd(sAudio);
                __player.reset();
                // The offset and length mark where the asset sits inside the package file that the
                // descriptor refers to.
                __player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                // prepare is synchronous, so the UI thread waits here until the clip is ready to
                // play.
                __player.prepare();
                __player.start();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 停止播放声音
     */
    public void stopAudio(){
        // The released player stays referenced, and stop() on it throws. The empty catch absorbs
        // that exception, here and for a player that never got prepared, and release still runs.
        if (__player != null){
            try{
                __player.stop();
            } catch (Exception e){
            } finally{
                __player.release();
            }
        }
    }

    /**
     * 获取广告，显示广告
     */
    public void requestAdmob(){
        // The ad view is created on the first page change and inserted at position 0 of the top
        // layout, ahead of its other children. The request object is built once and reused for
        // every load.
        if (__adView == null){
            /**
             * A view that displays ad banners.
             **/
            String sPublishId = Application.getPublishId();
            Log.i(null, sPublishId);
            __adView = new AdView(this, AdSize.BANNER, sPublishId);
            LinearLayout topLayout = (LinearLayout) findViewById(R.id.top_layout);
            topLayout.addView(__adView, 0);
        }
        if (__adRequest == null){
            /**
             * A base class for ad requests.
             **/
            __adRequest = new AdRequest();
        }
        /** Starts fetching an ad. */
        __adView.loadAd(__adRequest);
    }
}
