/*
 * Shows a chapter's pictures in a swipeable pager. onCreate starts with a fresh Pics and an
 * adapter whose page count reads _pics. When Hub returns the chapter list, the adapter is attached
 * and the counter and seek bar are set to the first page. Each page the pager creates looks up its
 * own image URL through setPageContent and loads it with MisaRelApp.downloadImg. Page changes
 * update _index, the labels and the seek bar and request an ad, while pinch zoom locks or unlocks
 * swiping on the deactivable pager.
 */
package misarel;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.misarel.play.R;
import com.calrotor.ads.AdEngine;
import com.calrotor.tools.deactivableviewpager.DeactivableViewPager;
import com.calrotor.tools.imageviewtouch.ImageViewTouch;

import misarel.clases.Pics;
import misarel.fetcher.Hub;
import misarel.fetcher.Responses;

public class PicSwipingActivity extends BaseActivity {

  /**
   * Static, so it is shared across instances of this activity. onCreate resets it to 0.
   */
  private static int _index;

  private DeactivableViewPager            _viewPager;
  private SeekBar                         _seekBar;
  private TextView                        _seekPage;
  private ViewPagerAdapter                _adapter;
  private Pics                            _pics = null;
  private ProgressBar                     _progress;
  private AdEngine                        _adEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    _index   = 0;
    // Gives the adapter a list to count before the request returns.
    _pics    = new Pics();
    _adapter = new ViewPagerAdapter(this);
    setupUI();
    getPics();
  }

  @Override
  protected void onResume() {
    super.onResume();
    track("/pic-swiping-content");
  }

  private void setupUI() {
    setContentView(R.layout.activity_pic_swiping);
    _progress = (ProgressBar) findViewById(R.id.progress);
    _viewPager = (DeactivableViewPager) findViewById(R.id.pic_pager);
    _seekBar  = (SeekBar) findViewById(R.id.pic_seekbar);
    _seekPage = (TextView) findViewById(R.id.pic_seekpage);
    // Listeners are attached to whichever pager setupUI has just found, including one created
    // after a configuration change.
    _viewPager.addOnPageChangeListener(onPageChangeListener);
    _seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
    _adEngine = (AdEngine) findViewById(R.id.ad_engine);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    setupUI();
    // The newly inflated pager has no adapter, so the same adapter is attached again and the page
    // at _index is restored.
    _viewPager.setAdapter(_adapter);
    _viewPager.setCurrentItem(_index);
  }

  @Override
  protected void onDestroy() {
    _adEngine.destroy();
    super.onDestroy();
  }

  private void getPics() {
    _progress.setVisibility(View.VISIBLE);
    Hub.getPics(globals.getUrlChapter(), new Responses.respPics() {
      @Override
      public void onSuccess(Pics pics) {
        _pics = pics;
        try {
          _progress.setVisibility(View.GONE);
          // The adapter is attached only after _pics has been replaced, so its count reflects the
          // loaded list.
          _viewPager.setAdapter(_adapter);
          _adapter.notifyDataSetChanged();

          TextView txt = (TextView) findViewById(R.id.pic_tx);
          txt.setText(String.format("%d/%d", 1, _pics.size()));

          // A max of size-1 keeps the seek bar's progress equal to the zero-based page.
          _seekBar.setMax(_pics.size()-1);
          _seekBar.setProgress(0);
          _seekPage.setText(String.format("%d", 1));
        } catch(Exception ex) {
          showError(PicSwipingActivity.this, "We can't get pages of the chapter. Try again", ex.getMessage());
        }
      }
      @Override
      public void onFail(int code, String trace) {
        _progress.setVisibility(View.GONE);
        showError(PicSwipingActivity.this, "We can't get pages of the chapter. Try again", trace);
      }
    });
  }


  private final SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
      if(fromUser)
        _seekPage.setText(String.format("%d", progress+1));
    }
  };

  /**
   * Resolves page id to a URL and loads it into img. Each page view gets the scale listener so that
   * zoom can lock the pager.
   */
  private void setPageContent(int id, final ImageViewTouch img) {
    // The id passed in is the pager position, used directly as the index into _pics.
    Hub.getPic(_pics.get(id), new Responses.respString() {
      @Override
      public void onSuccess(String pic) {
        try {
          img.setOnScaleListener(onPageScaleListener);
          MisaRelApp.downloadImg(PicSwipingActivity.this, pic, img);
        }catch(Exception ex) {
          ex.printStackTrace();
        }
      }
      @Override
      public void onFail(int code, String trace) {
        // A failed URL lookup shows an error, but the page stays in the pager without an image.
        showError(PicSwipingActivity.this, "We can't load the pic. Try again.", trace);
      }
    });
  }

  /**
   * A pinch locks swiping when it starts. When it ends, the pager stays locked if the scale is
   * above 1.0 and unlocks otherwise. For example, ending at 1.8 keeps the page fixed for panning,
   * while ending at 1.0 allows swiping again.
   */
  private final ImageViewTouch.OnPageScaleListener onPageScaleListener = new ImageViewTouch.OnPageScaleListener() {
    @Override
    public void onScaleBegin() {
      _viewPager.deactivate();
    }
    @Override
    public void onScaleEnd(float scale) {
      if (scale > 1.0)
        _viewPager.deactivate();
      else
        _viewPager.activate();
    }
  };

  private final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
    @Override
    public void onPageScrolled(int pos, float posOff, int posOffPix) {
    }

    @Override
    public void onPageSelected(int position) {
      // _index follows the pager, so a later configuration change restores this page.
      _index = position;
      _seekBar.setMax(_pics.size()-1);
      _seekBar.setProgress(_index);
      _seekPage.setText(String.format("%d", _index+1));
      TextView txt = (TextView) findViewById(R.id.pic_tx);
      txt.setText(String.format("%d/%d", position+1, _pics.size()));
      // An ad is requested on every page selection.
      _adEngine.getAdByFillRate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
  };

  /**
   * Toggles the seek panel with a 300 ms fade. Fill-after keeps the final alpha once the animation
   * ends.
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
    _index = _seekBar.getProgress();
    // Smooth-scrolls to the chosen page. The page change listener then updates the labels and the
    // seek bar.
    _viewPager.setCurrentItem(_index, true);
    LinearLayout tools = (LinearLayout) findViewById(R.id.pic_seek_tools);
    AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
    anim.setDuration(300);
    tools.startAnimation(anim);
    tools.setVisibility(View.GONE);
  }

  /**
   * Builds pager pages on demand from the activity's _pics.
   */
  private final class ViewPagerAdapter extends PagerAdapter {

    private LayoutInflater inflater;

    public ViewPagerAdapter(Context context) {
      inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
      // Reads the activity's current _pics each time, so replacing the list and calling
      // notifyDataSetChanged changes the page count.
      return _pics.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
      // Pager items are the FrameLayout roots of pager_item_pic.
      return view == obj;
    }

    @Override
    public Object instantiateItem(View collection, int id) {
      // Each page is inflated new, and its image lookup starts before the view joins the pager.
      View view = inflater.inflate(R.layout.pager_item_pic, null);
      ImageViewTouch pic = (ImageViewTouch) view.findViewById(R.id.pager_pic);
      setPageContent(id, pic);

      ((ViewPager) collection).addView(view, 0);

      return view;
    }

    /**
     * The object passed in is the view returned by instantiateItem, so it can be removed directly.
     */
    @Override
    public void destroyItem(View collection, int position, Object view) {
      ((ViewPager) collection).removeView((FrameLayout) view);
    }
  }
}
