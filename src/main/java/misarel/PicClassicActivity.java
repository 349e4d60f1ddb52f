/*
 * Shows a chapter's pictures one at a time. onCreate builds the views and asks Hub for the picture
 * list of the chapter URL held in globals. When that succeeds, getPic turns the entry at _index
 * into an image URL, and setContent updates the counter, seek bar and arrows and loads the image
 * with Glide. Once the image is ready, the Glide listener shows it, resets the zoom helper,
 * requests an ad and prefetches the next picture. The arrows and the seek panel change _index and
 * go back through getPic; the zoom buttons go to the helper.
 */
package misarel;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.misarel.play.R;
import com.calrotor.ads.AdEngine;

import misarel.clases.Pics;
import misarel.clases.ViewPicUtils;
import misarel.fetcher.Hub;
import misarel.fetcher.Responses;

public class PicClassicActivity extends BaseActivity {

  /**
   * Zero-based position of the shown picture within _pics.
   */
  private int                             _index;
  private Pics                            _pics;
  /**
   * Image URL for the current picture as returned by Hub. It is empty until the first lookup
   * succeeds.
   */
  private String                          _pic;
  private ImageView                       _img;
  private TextView                        _txCurrent;
  private ProgressBar                     _progress;
  private SeekBar                         _seekBar;
  private TextView                        _seekPage;
  private ViewPicUtils                    _imageTools;
  private AdEngine                        _adEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    _index = 0;
    _pic   = "";
    setupUI();
    getPics();
  }

  @Override
  protected void onResume() {
    super.onResume();
    track("/pic-classic-content");
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    setupUI();
    setContent();
  }

  @Override
  protected void onDestroy() {
    _adEngine.destroy();
    super.onDestroy();
  }

  private void setupUI() {
    setContentView(R.layout.activity_pic_classic);
    _img       = (ImageView)   findViewById(R.id.pic);
    _progress  = (ProgressBar) findViewById(R.id.progress);
    _txCurrent = (TextView)    findViewById(R.id.pic_tx);
    _seekBar   = (SeekBar)     findViewById(R.id.pic_seekbar);
    _seekPage  = (TextView)    findViewById(R.id.pic_seekpage);

    ImageButton btDrc = (ImageButton) findViewById(R.id.btNavDrc);
    btDrc.setOnClickListener(btNavNextClick);

    ImageButton btIzq = (ImageButton) findViewById(R.id.btNavIzq);
    btIzq.setOnClickListener(btNavBackClick);

    _imageTools = new ViewPicUtils(this, _img);
    _img.setOnTouchListener(_imageTools);

    _seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
    _adEngine = (AdEngine) findViewById(R.id.ad_engine);
  }

  private void getPics() {
    _progress.setVisibility(View.VISIBLE);
    // The progress bar stays visible until the list request resolves. getPic only starts after
    // _pics has been assigned.
    Hub.getPics(globals.getUrlChapter(), new Responses.respPics() {
      @Override
      public void onSuccess(Pics pics) {
        _pics = pics;
        _progress.setVisibility(View.GONE);
        getPic();
      }
      @Override
      public void onFail(int code, String trace) {
        _progress.setVisibility(View.GONE);
        showError(PicClassicActivity.this, "We could not get pics for this chapter. Try again", trace);
      }
    });
  }

  private void getPic() {
    _progress.setVisibility(View.VISIBLE);
    // Each page change first asks Hub for the URL of the entry at _index. setContent runs only
    // after that URL has been stored in _pic.
    Hub.getPic(_pics.get(_index), new Responses.respString() {
      @Override
      public void onSuccess(String pic) {
        _progress.setVisibility(View.GONE);
        _pic = pic;
        setContent();
      }
      @Override
      public void onFail(int code, String trace) {
        _progress.setVisibility(View.GONE);
        showError(PicClassicActivity.this, "Unable to get the pic. Try again", trace);
      }
    });

  }

  private void setContent() {
    try {
      ImageButton btBack = (ImageButton) findViewById(R.id.btNavIzq);
      ImageButton btNext = (ImageButton) findViewById(R.id.btNavDrc);

      // The counter is one-based: with _index 0 and 12 pictures it reads "1/12". The seek bar's
      // max of 11 lets its progress equal _index directly.
      _txCurrent.setText(String.format("%d/%d", _index + 1, _pics.size()));
      _seekBar.setMax(_pics.size()-1);
      _seekBar.setProgress(_index);
      _seekPage.setText(String.format("%d", _index + 1));

      // skipMemoryCache makes each redraw read from the disk cache or the network rather than from
      // memory.
      Glide.with(getApplicationContext())
        .load(_pic)
        .skipMemoryCache(true)
        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
        .placeholder(R.drawable.placeholder)
        .dontAnimate()
        .listener(glideListener)
        .into(_img);

      // Both arrows are shown first, then hidden at the ends. With 12 pictures, back hides at
      // _index 0 and next hides at _index 11, because 11+1 reaches the size.
      btBack.setVisibility(View.VISIBLE);
      btNext.setVisibility(View.VISIBLE);
      if(_index == 0)
        btBack.setVisibility(View.INVISIBLE);

      if( (_index+1) >= _pics.size())
        btNext.setVisibility(View.INVISIBLE);

    } catch(Exception ex) {
      showError(PicClassicActivity.this, "We can't set the content", ex.getMessage());
    }
  }

  /**
   * Looks up the next picture's URL and downloads it at original size into Glide's cache without
   * showing it, so moving forward can use the cached copy. Failures are ignored. Callers must keep
   * _index+1 within the list.
   */
  private void cacheNext() {
    Hub.getPic(_pics.get(_index + 1), new Responses.respString() {
      @Override
      public void onSuccess(String pic) {
        Glide.with(getApplicationContext()).load(pic).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
      }
      @Override
      public void onFail(int code, String trace) { }
    });
  }

  /**
   * Toggles the seek panel with a 300 ms fade in or out. Fill-after holds the final alpha once the
   * animation ends.
   */
  public void btJumpPageClick(View v) {
    LinearLayout tools = (LinearLayout) findViewById(R.id.pic_seek_tools);
    AlphaAnimation anim = null;

    if(tools.getVisibility() == View.GONE) {
      tools.setVisibility(View.VISIBLE);
      anim = new AlphaAnimation(0.0f, 1.0f);
    } else {
      anim = new AlphaAnimation(1.0f, 0.0f);
      tools.setVisibility(View.GONE);
    }
    anim.setFillAfter(true);
    anim.setDuration(300);
    tools.startAnimation(anim);
  }

  public void btJumpPageOkClick(View v) {
    // The seek bar's progress is already zero-based, so it becomes the new index without any
    // conversion.
    _index = _seekBar.getProgress();
    getPic();
    LinearLayout tools = (LinearLayout) findViewById(R.id.pic_seek_tools);
    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
    anim.setDuration(300);
    tools.startAnimation(anim);
    tools.setVisibility(View.GONE);
  }

  public void btZoomInClick(View v) {
    _imageTools.zoomIn();
  }

  public void btZoomOutClick(View v) {
    _imageTools.zoomOut();
  }

  private final RequestListener<String, GlideDrawable> glideListener = new RequestListener<String, GlideDrawable>() {

    @Override
    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
      // Returning false leaves Glide's default failure handling in place.
      return false;
    }

    @Override
    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
      // The drawable is set here by hand, because returning true below stops Glide from updating
      // the target itself.
      _img.setImageDrawable(resource);
      _imageTools.initPic();

      _adEngine.getAdByFillRate();
      // Prefetches only when a next picture exists.
      if(_index < _pics.size()-1) cacheNext();

      return true;
    }
  };

  private View.OnClickListener btNavNextClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The index moves only while the new one is still within the list.
      if(_index < _pics.size()-1) { _index++; getPic(); }
    }
  };

  private View.OnClickListener btNavBackClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Mirrors the next button: the index moves back only while it is above zero.
      if(_index > 0) { _index--; getPic(); }
    }
  };

  private final SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      // Only drags made by the user update the one-based page label. _index itself changes only
      // when the OK button is pressed.
      if(fromUser)
        _seekPage.setText(String.format("%d", progress+1));
    }
  };
}
