package com.pelvevik.autorun.tiezi.image;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.pelvevik.autorun.network.ApiConfig;

import java.io.File;

/**
 * gif图片的本地缓存：文件为cacheDir + getCacheKey(url)
 */
public class ImageLoader2 {

    public static String cacheDir = ApiConfig.storageDir + "gifcache" + File.separator;

    public static String getCacheKey(String url) {
        return new Md5FileNameGenerator().generate(url);
    }
}
