/*
 * Shows one page of a book reader in a WebView and passes page loads, scrolling and taps to the
 * hosting activity. onAttach requires that host to implement OnUrlLoadedListener. A tap toggles
 * the host toolbar only if it did not follow a link and moved little. setBookmark restores a
 * scroll position once the page has a height. One handler carries both the delayed tap checks and
 * the bookmark retries, and onDestroyView clears it.
 */
package com.zalvonix.vkdocs;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BookReaderFragment extends Fragment implements View.OnTouchListener {

  int position;
  String contentUrl;
  WebView webView;
  boolean urlClicked;
  boolean touchedDown;
  OnUrlLoadedListener activityListener;
  private float touchX;
  private float touchY;
  private final Handler handler = new Handler();

  /**
   * Position and URL travel in the arguments bundle, and onCreate reads them back from it.
   */
  public static BookReaderFragment newInstance(int position, String contentUrl) {

    BookReaderFragment fragment = new BookReaderFragment();
    Bundle args = new Bundle();
    args.putInt("position", position);
    args.putString("content_url", contentUrl);
    fragment.setArguments(args);

    return fragment;
  }

  public BookReaderFragment() {
    urlClicked = false;
    touchedDown = false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    if (getArguments() != null) {
      position = getArguments().getInt("position");
      contentUrl = getArguments().getString("content_url");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View rootView = inflater
        .inflate(R.layout.fragment_book_reader, container, false);

    webView = (WebView) rootView.findViewById(R.id.bookFragmentWebView);
    webView.setOnTouchListener(this);
    webView.getSettings().setJavaScriptEnabled(true);

    webView.loadUrl(contentUrl);

    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        // The host decides after each finished load whether the page should return to contentUrl,
        // for example after a link led elsewhere.
        boolean reloadUrl =
            activityListener.onUrlLoaded(position, url);
        if (reloadUrl) {
          webView.loadUrl(contentUrl);
        }
      }

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load the link itself. The flag makes the pending tap
        // check ignore this touch and reset the flag.
        urlClicked = true;
        return false;
      }
    });

    return rootView;
  }

  @Override
  public void onAttach(Context context) {

    super.onAttach(context);

    if (!(context instanceof OnUrlLoadedListener)) {
      throw new RuntimeException(context.toString()
          + " must implement OnUrlLoadedListener");
    }

    activityListener = (OnUrlLoadedListener) context;
  }

  @Override
  public boolean onTouch(View view, final MotionEvent motionEvent) {

    // The press point is kept so the delayed check on release can measure how far the finger
    // moved.
    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
      touchX = motionEvent.getX();
      touchY = motionEvent.getY();
    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
      // The 100 ms delay gives shouldOverrideUrlLoading time to set urlClicked. A touch counts as
      // a tap only if it moved under 100 px on both axes. The lift point is read now, as the
      // event is recycled once it has been dispatched.
      final float upX = motionEvent.getX();
      final float upY = motionEvent.getY();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (urlClicked) {
            urlClicked = false;
          } else {
            float diffX = Math.abs(upX - touchX);
            float diffY = Math.abs(upY - touchY);
            if (diffX < 100 && diffY < 100) {
              activityListener.toggleToolbar();
            }
          }
        }
      }, 100);
    } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
      // Each move event sends the current WebView scroll offset together with this page's
      // position.
      activityListener.onBookFragmentScrollChanged(position, webView.getScrollY());
    }

    // Returning false leaves the touch to the WebView, so scrolling and link clicks still work.
    return false;
  }

  @Override
  public void onDestroyView() {
    // A pending tap check or bookmark retry would otherwise outlive the page.
    handler.removeCallbacksAndMessages(null);
    super.onDestroyView();
  }

  public int getContentHeight() {
    return webView.getContentHeight();
  }

  public int getScrollY() {
    return webView.getScrollY();
  }

  /**
   * Ratio of scroll offset to content height, for example 300 over 1200 gives 0.25.
   */
  public double getScrollPercent() {
    double scrollY = getScrollY();
    double contentHeight = webView.getContentHeight();
    return scrollY / contentHeight;
  }

  public void setBookmark(BookReaderActivity.Bookmark bookmark) {

    // Orientation is read from the application context and chooses which conversion is applied to
    // the bookmark.
    boolean landscape = App.context.getResources().getConfiguration().orientation ==
        Configuration.ORIENTATION_LANDSCAPE;
    final int contentHeight = getContentHeight();

    // This retries every 200 ms until the WebView reports a nonzero height or the page's view is
    // destroyed.
    if (contentHeight == 0)  { // content has not yet loaded
      // retry after a short delay
      Log.i("bookreader", "setBookmark: contentHeight == 0");
      final BookReaderActivity.Bookmark finalBookmark = bookmark;
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          setBookmark(finalBookmark);
        }
      }, 200);
      return;
    }

    // The bookmark is converted for the current orientation using the loaded content height, and
    // its scrollY is then applied to the WebView.
    bookmark = landscape ?
        bookmark.toLandscape(contentHeight) :
        bookmark.toPortrait(contentHeight);
    webView.setScrollY(bookmark.scrollY);
    Log.i("bookreader", "setBookmark: " + contentHeight);
    Log.i("bookreader", "setBookmark: " + bookmark.scrollY
        + " " + bookmark.scrollPercent);
  }

  /**
   * The hosting activity implements this: onUrlLoaded returns true to reload the page's own URL,
   * toggleToolbar handles a tap, and onBookFragmentScrollChanged receives move events.
   */
  public interface OnUrlLoadedListener {

    boolean onUrlLoaded(int position, String url);
    void toggleToolbar();
    void onBookFragmentScrollChanged(int position, int scrollY);
  }
}
