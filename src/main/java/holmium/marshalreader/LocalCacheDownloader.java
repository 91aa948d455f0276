/*
 * Lets Picasso load only what is on disk. The request URL is matched to an article and to that
 * article's cached copy, and the file is wrapped in a built HTTP response.
 */
package holmium.marshalreader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import holmium.marshalreader.Storage.Article;

import okhttp3.ResponseBody;

/**
 * 从文章的本地缓存中提供图片，无缓存时返回403
 */
class LocalCacheDownloader implements com.squareup.picasso.Downloader {
    @Override
    public okhttp3.Response load(okhttp3.Request request) throws IOException {
        String url = request.url().toString();
        Article article = Article.fromUrl(url);
        okhttp3.Response.Builder builder;
        File image;
        // A URL with no matching article and an uncached image both get the same 403, so the load
        // fails.
        if(article == null || (image = article.getCachedImage(url)) == null)
            return new okhttp3.Response.Builder().request(request).protocol(okhttp3.Protocol.HTTP_1_1).message("Forbidden").code(403).build();
        builder = new okhttp3.Response.Builder().request(request).protocol(okhttp3.Protocol.HTTP_1_1).message("OK");
        try (FileInputStream input = new FileInputStream(image)) {
            // The whole file is read into memory. The body length is the file size, and the media
            // type comes from the article.
            builder = builder.code(200).body(ResponseBody.create(okhttp3.MediaType.parse(article.getMimeType(image)), image.length(), new okio.Buffer().readFrom(input)));
        }
        return builder.build();
    }

    /**
     * Nothing is held open, so there is nothing to release.
     */
    @Override
    public void shutdown() {
    }
}
