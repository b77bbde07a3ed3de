/*
 * Shows one RSS feed as a grid list with swipe-to-refresh, set up by overriding the layout,
 * decoration and content hooks of RSSActivityBase. The feed URL and title come from string
 * resources. Pulling the refresh container calls refreshFeed(true), and the base class drives the
 * spinner through startRefreshing and stopRefreshing.
 */
package com.garleno.skssf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss31969 extends RSSActivityBase
{
  private SwipeRefreshLayout refreshLayout;
  private boolean refreshEnabled = true;


  /**
   * Created lazily on the first call and then shared by every instance of this activity.
   */
  private static RssItemBindingUtils itemBindingUtils = null;
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  @Override
  protected float getDecorationSize()
  {
    return 4;
  }

  @Override
  protected int getDecorationType()
  {
    return 1;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected int getLayoutColumns()
  {
    // Together with the span hooks below, this sets the grid size: 4 to 4 spans in portrait, up to
    // 5 in landscape, with a minimum span size of 180.
    return 4;
  }

  @Override
  protected boolean getLayoutMatchNaturalSpanSize()
  {
    return true;
  }

  @SuppressWarnings("MagicNumber")
  @Override
  protected float getLayoutMaxSpanSize()
  {
    return 0.0f;
  }

  @Override
  protected int getLayoutMaxSpansLandscape()
  {
    return 5;
  }

  @Override
  protected int getLayoutMaxSpansPortrait()
  {
    return 4;
  }

  @Override
  protected float getLayoutMinSpanSize()
  {
    return 180f;
  }

  @Override
  protected int getLayoutMinSpans()
  {
    return 4;
  }

  @Override
  protected int getLayoutStyle()
  {
    return 0;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isRefreshEnabled()
  {
    return refreshEnabled;
  }

  @Override
  protected RecyclerView.Adapter createAdapter()
  {
    // The adapter receives the refresh flag and a 16:9 aspect ratio for its items.
    return new RssListAdapter(this, this, this, refreshEnabled, "16:9");
  }

  @Override
  public ItemBindingUtils getItemBindingUtils()
  {
    if(itemBindingUtils == null)
    {
      itemBindingUtils = new RssItemBindingUtils();
    }
    return itemBindingUtils;
  }

  /**
   * Not final, unlike the getters, so the content type can change at run time.
   */
  RSSActivityBase.ContentType contentType = RSSActivityBase.ContentType.SHOW_RSS_CONTENT;

  @Override
  protected final Class<?> getContentActivityClass()
  {
    return RSSClassicContentActivity.class;
  }

  @Override
  protected final RSSActivityBase.ContentType getContentType()
  {
    return contentType;
  }

  @Override
  protected final String getFeedUrl()
  {
    return getString(R.string.Rss31969_rss_feed_url);
  }

  @Override
  protected final String getTypeName()
  {
    return "RSS";
  }

  @Override
  protected final String getActivityTitle()
  {
    return getString(R.string.Rss31969_activity_title);
  }

  @Override
  protected final Intent createHomeIntent()
  {
    Intent intent = new Intent(this, Rss31969.class);
    // The two flags are separate bits, so adding them gives the same value as OR.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_NEW_TASK);
    // The HomeAsUp extra is set to true on this intent.
    intent.putExtra("HomeAsUp", true);
    return intent;
  }

  @Override
  protected final void stopRefreshing()
  {
    // The null check keeps both refresh calls harmless when the layout has no swipe_container.
    if (refreshLayout != null)
    {
      refreshLayout.setRefreshing(false);
    }
  }

  @Override
  protected final void startRefreshing()
  {
    if (refreshLayout != null)
    {
      refreshLayout.setRefreshing(true);
    }
  }

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Rss31969_activity_title);

    // Looked up after super.onCreate, so this assumes the base class has set the layout by then.
    refreshLayout = findViewById(R.id.swipe_container);
    if (refreshLayout != null)
    {
      refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
      {
        @Override
        public final void onRefresh()
        {
          Rss31969.this.refreshFeed(true);
        }
      });
    }
  }

  @Override
  public boolean onCreateOptionsMenu(android.view.Menu menu)
  {
    getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
    // Inflates the menu first, then returns whatever the superclass returns.
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    // Always call the superclass so it can restore the view hierarchy
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    // Always call the superclass so it can save the view hierarchy state
    super.onSaveInstanceState(savedInstanceState);
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.rss_main);
  }

}
