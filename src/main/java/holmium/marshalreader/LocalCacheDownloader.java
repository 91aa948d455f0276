package holmium.marshalreader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import holmium.marshalreader.Storage.Article;

import okhttp3.ab;

/**
 * 从文章的本地缓存中提供图片，无缓存时返回403
 */
class LocalCacheDownloader implements com.squareup.picasso.j {
    @Override
    public okhttp3.aa a(okhttp3.y request) throws IOException {
        String url = request.a().toString();
        Article article = Article.fromUrl(url);
        okhttp3.aa.a_2 builder;
        File image;
        // Only the article's local cache is used. A missing article or image gives 403 and never
        // falls back to the network.
        if(article == null || (image = article.getCachedImage(url)) == null)
            return new okhttp3.aa.a_2().a(request).a(okhttp3.w.HTTP_1_1).a("Forbidden").a(403).a();
        builder = new okhttp3.aa.a_2().a(request).a(okhttp3.w.HTTP_1_1).a("OK");
        // The stream is closed when this block ends, so the body must already be read by then.
        try (FileInputStream input = new FileInputStream(image)) {
            builder = builder.a(200).a(ab.a(okhttp3.u.b(article.getMimeType(image)), image.length(), new a.c().a(input)));
        }
        return builder.a();
    }
}
