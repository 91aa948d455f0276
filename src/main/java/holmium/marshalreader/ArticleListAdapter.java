/*
 * Shows the static article list in a RecyclerView and picks a layout for each row: a null entry is
 * an ad slot, and an article gets a collapsed, image or text-only layout. It fills each row with
 * the title, feed name, time, extract and image, and opens the article on tap. Read state lives in
 * each article's "lastStatus" flag. Rows recycled while scrolling down are queued, then marked
 * read and saved when scrolling stops; the rows on screen are also marked once the list cannot
 * scroll further. A single shared banner view moves between ad rows: a bind attaches and resumes
 * it, a recycle detaches and pauses it.
 */
package holmium.marshalreader;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import holmium.marshalreader.Storage.Article;
import holmium.marshalreader.Storage.Feed;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

class ArticleListAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener{
    /**
     * A null element marks an ad row. Positions here are adapter positions, and onClick passes one
     * on as "article_index".
     */
    public static List<Article> articles = new ArrayList<>();
    /**
     * Articles whose rows were recycled during the current downward scroll. It may hold nulls from
     * ad rows, which the marking loop skips. It is cleared on any upward step and, with
     * auto-marking on, once scrolling stops.
     */
    private List<Article> pendingMarks = new LinkedList<>();
    private final ActivityArticleList activity;
    ArticleListAdapter(final ActivityArticleList activity){
        this.activity = activity;
        activity.articleList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Direction of the latest scroll step: onScrolled writes it and onScrollStateChanged
            // reads it when motion ends.
            private boolean scrollingDown = false;
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if(ActivityArticleList.markReadAuto){
                        // Only a downward scroll counts, because the rows recycled then have left
                        // at the top and were scrolled past.
                        if(scrollingDown)
                            for (Article a: pendingMarks) {
                                if (a == null) continue;
                                a.putBoolean(true, "lastStatus");
                                a.save();
                                // The position at recycle time is not kept, so the row is found
                                // again by looking the article up in the list.
                                notifyItemChanged(articles.indexOf(a));
                            }
                        // At the bottom nothing more gets recycled, so the visible rows are marked
                        // directly. canScrollVertically(1) is false once no content lies below.
                        if(articles.size() > 0 && !recyclerView.canScrollVertically(1)) {
                            int firstVisible = activity.layoutManager.findFirstVisibleItemPosition(), lastVisible = activity.layoutManager.findLastVisibleItemPosition();
                            for (int i = firstVisible;i<=lastVisible;++i) {
                                Article a = articles.get(i);
                                if (a == null) continue;
                                a.putBoolean(true, "lastStatus");
                                a.save();
                                notifyItemChanged(i);
                            }
                        }
                        pendingMarks.clear();
                    }
                    // This check runs even with auto-marking off: back at the first row, the
                    // jump-to-top button is hidden.
                    if(articles.size() > 0 && activity.layoutManager.findFirstVisibleItemPosition() == 0)
                        activity.toTopButton.setVisibility(View.GONE);
                }
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int horizontalScroll, int verticalScroll) {
                // A zero vertical step, such as a horizontal-only scroll, counts as not scrolling
                // down and clears the queue.
                scrollingDown = verticalScroll > 0;
                if(!scrollingDown) pendingMarks.clear();
            }
        });
    }
    /**
     * The view type is a layout resource id from getItemViewType, so it is inflated directly. The
     * adapter itself handles clicks and long clicks for every row.
     */
    public ArticleHolder createHolder(ViewGroup parent, int viewType) {
        ConstraintLayout layout = (ConstraintLayout) LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        layout.setOnClickListener(this);
        layout.setOnLongClickListener(this);
        return new ArticleHolder(layout);
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindArticle((ArticleHolder)viewHolder, position);
    }
    /**
     * The row's article is queued for auto-marking. An ad row also detaches the shared banner so
     * the next ad row can attach it, and the banner stays paused while off screen.
     */
    public void recycleHolder(ArticleHolder holder) {
        pendingMarks.add(holder.article);
        if(!holder.isAdHolder() || ActivityArticleList.adView == null) return;
        ConstraintLayout adContainer = holder.layout.findViewById(R.id.ad_container);
        adContainer.removeView(ActivityArticleList.adView);
        ActivityArticleList.adView.pause();
    }
    public void bindArticle(final ArticleHolder holder, int position) {
        // holder.article is set first so that isAdHolder and the extract callback see which item
        // this row now shows.
        final Article a = articles.get(position);
        holder.article = a;
        if(a == null) {
            // The banner is built only once, at half opacity and banner size, then kept in a
            // static field and reused by every ad row.
            if(ActivityArticleList.adView == null) {
                ActivityArticleList.adView = new AdView(activity);
                ActivityArticleList.adView.setAlpha(0.5f);
                AdRequest adRequest = new AdRequest.Builder().build();
                ActivityArticleList.adView.setAdSize(AdSize.BANNER);
                ActivityArticleList.adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                ActivityArticleList.adView.loadAd(adRequest);
            }
            ConstraintLayout adContainer = holder.layout.findViewById(R.id.ad_container);
            // Skipped when the container already has a child, such as the banner from an earlier
            // bind of this same row.
            if(adContainer.getChildCount() == 0)
                adContainer.addView(ActivityArticleList.adView, 0, AppUtils.wrapContentParams);
            ActivityArticleList.adView.resume();
        }else {
            a.reload();
            final String title = a.getNonEmptyString("title");
            // Without a non-empty title, only the title is set (to empty) and the row's other
            // views are left as they are.
            if (title == null) {
                holder.setTitle("");
                return;
            }
            holder.setTitle(title);
            holder.setFeedName(a.getFeed().getString("", Feed.TITLE_KEY));
            holder.setTime(a.getTimestamp());
            if(ActivityArticleList.showExtract){
                // With extracts on, the summary is loaded asynchronously and the callback receives
                // the text as its first argument. With extracts off, the extract view is hidden.
                a.loadSummaryAsync(new AppUtils.Combiner<String>() {
                    @Override
                    public String combine(String... ss) {
                        // A holder reused for another article meanwhile keeps that article's text.
                        if (holder.article == a) holder.setExtract(ss[0]);
                        return null;
                    }
                });
            } else {
                holder.setExtract(null);
            }
            // Read rows get normal weight at half opacity; unread rows get bold at full opacity.
            holder.setRead(a.getBoolean(false, "lastStatus"));
            // Text-only layouts have no image view, so image loading stops here.
            if (holder.image == null) return;
            String imgUrl = a.getHeadImage(null, false);
            if (imgUrl == null) return;
            // Uses the shared Picasso instance, whose downloader serves only cached files, so an
            // uncached image ends on the error drawable. Images are resized to 256x256 and
            // centre-cropped, and failures are logged as non-fatal.
            PicassoHolder.picasso.load(imgUrl).placeholder(R.drawable.feed_list_image_loading).error(R.drawable.feed_list_image_error).resize(256, 256).centerCrop().into(holder.image, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {}
                @Override
                public void onError(Exception e) {
                    ErrorLog.logError(e, false);
                }
            });
        }
    }
    @Override
    public int getItemCount() {
        return articles.size();
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }
    @Override
    public int getItemViewType(int position) {
        // The order of the tests matters. A null entry is always an ad row. A collapsible article,
        // when collapsing is on, wins over the image layout. The image layout needs both a head
        // image and the settings' approval to load it.
        Article a = articles.get(position);
        if(a == null) return R.layout.activity_article_list_item_ads;
        a.reload();
        String headImage = a.getHeadImage(null, false);
        if(ActivityArticleList.collapseRead && a.getBoolean(false, "collapsable")) return R.layout.activity_article_list_item_read_collapsed;
        if(headImage != null && Storage.settings.shouldLoadImage(headImage, a))
            return R.layout.activity_article_list_item_i;
        else
            return R.layout.activity_article_list_item_t;
    }
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleHolder((ArticleHolder) holder);
    }
    @Override
    public void onClick(View view) {
        // The tapped view's adapter position indexes the list directly; tapping an ad row does
        // nothing.
        int position = activity.articleList.getChildAdapterPosition(view);
        Article a = articles.get(position);
        if (a == null) return;
        // A closed article is reported as deleted instead of being opened.
        if(a.isClosed()){
            AppUtils.showToast(R.string.article_has_been_deleted, activity);
            return;
        }
        Intent intent = new Intent(activity, ActivityArticle.class);
        // The article screen receives the list index and is started for a result with request code
        // 1.
        intent.putExtra("article_index", position);
        activity.startActivityForResult(intent, 1);
        // The row is shown as read at once. If no holder is found, the null cast result throws,
        // and the row at that position is rebound instead.
        try {
            ((ArticleHolder) activity.articleList.findViewHolderForAdapterPosition(position)).setRead(true);
        }catch (Throwable ignore) {
            notifyItemChanged(position);
        }
        a.save();
    }
    @Override
    public boolean onLongClick(View view) {
        int position = activity.articleList.getChildAdapterPosition(view);
        Article a = articles.get(position);
        if (a == null) return false;
        // Clearing "collapsable" makes getItemViewType choose a full layout when the row is
        // rebound. Returning true consumes the press; otherwise false lets it pass on.
        if (ActivityArticleList.collapseRead && a.getBoolean(false, "collapsable")) {
            a.putBoolean(false, "collapsable");
            notifyItemChanged(position);
            return true;
        } else {
            return false;
        }
    }
    /**
     * Finds whichever views the inflated layout has. Views missing from a layout stay null and
     * every setter checks for that, so one holder serves all row layouts.
     */
    public static class ArticleHolder extends RecyclerView.ViewHolder {
        public TextView title, feedName, time, extract;
        public ImageView image;
        private ConstraintLayout layout;
        /**
         * Null both for ad rows and before the first bind, so isAdHolder is true in both cases.
         */
        private Article article = null;
        ArticleHolder(ConstraintLayout layout) {
            super(layout);
            this.layout = layout;
            this.image = this.layout.findViewById(R.id.article_image);
            this.title = this.layout.findViewById(R.id.article_title);
            this.feedName = this.layout.findViewById(R.id.article_feed_name);
            this.time = this.layout.findViewById(R.id.article_time);
            this.extract = this.layout.findViewById(R.id.extract);
        }
        /**
         * The time view is not faded, so it keeps full opacity on read rows.
         */
        public void setItemAlpha(float alpha) {
            if(image != null)
                image.setAlpha(alpha);
            if(title != null)
                title.setAlpha(alpha);
            if(feedName != null)
                feedName.setAlpha(alpha);
            if(extract != null)
                extract.setAlpha(alpha);
        }
        /**
         * Formats epoch milliseconds in the device's time zone; for example, 0 shows as 1970-01-01
         * 00:00:00 in UTC.
         */
        public void setTime(long time) {
            if(this.time != null)
                this.time.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(time)));
        }
        public void setTitle(String title) {
            if(this.title != null)
                this.title.setText(title);
        }
        public void setRead(boolean readStatus) {
            float  f;
            if(readStatus) {
                if(title != null)
                    title.setTypeface(null, Typeface.NORMAL);
                f = 0.5f;
            } else {
                if(title != null)
                    title.setTypeface(null, Typeface.BOLD);
                f = 1f;
            }
            setItemAlpha(f);
        }
        public boolean isAdHolder() {
            return article == null;
        }
        public void setFeedName(String feedName) {
            if(this.feedName != null)
                this.feedName.setText(feedName);
        }
        public void setExtract(String extract) {
            if(this.extract == null) return;
            // A null or empty extract hides the view instead of leaving a blank gap.
            if(extract == null || extract.length() == 0) {
                this.extract.setVisibility(View.GONE);
            } else {
                this.extract.setVisibility(View.VISIBLE);
                this.extract.setText(extract);
            }
        }
    }
}
