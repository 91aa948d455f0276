/*
 * Builds the app-wide Picasso instance once, when the class is first used, with the local cache
 * downloader and logging turned on.
 */
package holmium.marshalreader;

import android.annotation.SuppressLint;

public class PicassoHolder {
    /**
     * 全局Picasso模块，需同时使用LocalCacheDownloader实现文章图片的本地化存储
     */
    @SuppressLint("StaticFieldLeak")
    public static final com.squareup.picasso.Picasso picasso;
    static {
        picasso = new com.squareup.picasso.Picasso.Builder(ContextHelper.getAppContext().getApplicationContext())
                .downloader(new LocalCacheDownloader())
                .loggingEnabled(true)
                .build();
    }
}
