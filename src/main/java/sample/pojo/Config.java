/*
 * Holds the two settings, both as strings: how many pictures the save folder may keep and the
 * folder they are saved into.
 */
package sample.pojo;

/**
 * 配置:缓存数量与壁纸保存路径，以一行 JSON 存于 config.json
 */
public class Config {

    private String cache ;

    private String savePath ;

    public String getCache() {
        return cache;
    }

    public void setCache(String cache) {
        this.cache = cache;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }
}
