/*
 * Drives a JavaFX wallpaper changer. A button click starts a background thread that fetches random
 * search-result pages with Jsoup and turns each thumbnail address into a full-size image address.
 * It then downloads the images into the save directory and sets them as the Windows desktop
 * wallpaper through user32. Cache size and save path are kept in config.json, read by show() into
 * the static cacheText and path and rewritten on each click. The static path is shared by
 * clickButton, downImg and delete, so they all use whichever directory was last loaded or clicked.
 */
package sample;

import com.alibaba.fastjson.JSON;
import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javafx.application.Platform;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

import javax.net.ssl.HttpsURLConnection;

import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import sample.pojo.Config;

/**
 * 功能:自动下载图片
 */
public class Controller {

    /**
     * Holds the last search page address requested; the worker thread overwrites it on every page
     * fetch.
     */
    public static String url ="" ;
    /**
     * 当前更换图片
     */
    public Label label ;
    /**
     * 更换方式
     */
    public CheckBox checkBox  ;
    /**
     * 最小化到托盘
     */
    public CheckBox min ;
    /**
     * Starts as an unselected box of its own, so hiding the window exits the program until
     * minMain() replaces it with the bound checkbox.
     */
    public static CheckBox minMain = new CheckBox() ;
    /**
     * 自定义更换时间
     */
    public TextField textField;

    public TextField cache;
    /**
     * Cache limit text loaded by show() and copied into the cache field by defaultConfig().
     */
    public  static  String cacheText ;
    /**
     * 获取数量
     */
    public TextField pagesize ;
    public Pane pane ;
    /**
     * 搜索过的图片
     */
    public static List<String> knownList = new ArrayList<>() ;

    /**
     * 下载结束前按下按钮置true 阻塞下载
     */
    public volatile boolean threadBool;
    /**
     * 壁纸保存路径
     */
    public TextField savePath ;

    /**
     * Save directory used by the worker, downImg and delete; clickButton makes a typed value end
     * in '/' so file names can be appended directly.
     */
    public  static String path ;

    /**
     * 读取配置，不存在则写入默认配置
     */
    public static void show() {
        // readConfig returns null when config.json is missing, unreadable or has a blank first
        // line; the defaults are then written back so the next start finds a file.
        Config config = readConfig();
        if(config==null){
            config  = new Config() ;
            config .setCache("3");
            config .setSavePath("D:/back/");
            setConfig(config);
        }
        cacheText = config.getCache() ;
        path  = config.getSavePath() ;
    }

    /**
     * Fills the two fields from the statics set by show(), so show() must have run first.
     */
    public void defaultConfig(){
        cache .setText(cacheText);
        savePath .setText(path);
    }

    /**
     * 更换壁纸
     */

    public void  clickButton(){
        label.setText("已开始更换");
        // The label is changed before this check, so a refused click overwrites the start text
        // with the warning.
        if(threadBool){
            label.setText("请勿重复点击！");
            return;
        }
        path = savePath.getText() ;
        // A blank field falls back to the prompt text as is; a typed path gets a trailing slash,
        // e.g. "D:/pics" becomes "D:/pics/".
        if(StringUtil.isBlank(path)){
            path  = savePath .getPromptText() ;
        }else{
            if(!(path.lastIndexOf("/")==path.length() - 1)){
                path = path+"/" ;
            }
        }
        /*更新配置*/
        Config config = new Config() ;
        // The raw field texts are saved, not the normalized path.
        config .setCache(this.cache.getText());
        config .setSavePath(this.savePath.getText());
        setConfig(config);
        // Set before the thread starts, so that a second click in between is refused too.
        threadBool=true;
        new Thread(()->{
            try{
                Map<String,String> urlMap = new HashMap<>();
                String text = pagesize.getText();
                // Page count defaults to 20. With the checkbox off it is forced to 2, so the outer
                // loop (n from 1 to size-1) fetches exactly one page.
                int size= 20;
                if(!StringUtil.isBlank(text)){
                    size =Integer.parseInt(text) ;
                }
                if(!checkBox.isSelected())size=2 ;
                List<Integer>ridlist = new ArrayList<>();
                for (int n = 1; n < size; n++) {
                    Random random = new Random();
                    Document parse = null;
                    	try {
							int ranpage = 1;
							// Makes up to size draws in 0..599 and keeps the first that is
							// non-zero and not yet used in this run; if no draw qualifies, the
							// last one drawn is used.
							for (int nn = 1; nn < (size + 1); nn++) {
								ranpage = random.nextInt(600);
								if ((ranpage != 0 && (!ridlist.contains(ranpage)))) {
									ridlist.add(ranpage);
									break;
								}
							}
							url = "https://wallhaven.cc/search?categories=110&purity=100&atleast=2560x1440&topRange=1y&sorting=toplist&order=desc&page=" + ranpage;
							parse = Jsoup.connect(url).get();
						}catch (Exception e){
						// A failed page fetch moves on to the next page instead of ending the run.
						continue;
					        }
                    // Thumbnails carry their address in data-src; elements with an empty one are
                    // skipped.
                    Elements img = parse.getElementsByClass("lazyload");

                    for (Element e:img) {
                        String src = e.attr("data-src");
                        try {
                            if(!"".equals(src)){
                                // Example: a data-src ending "th.host/small/ab/abc.jpg" becomes
                                // "w.host/full/ab/wallhaven-abc.jpg" under the key "abc.jpg". That
                                // key is also the local file name, so the same name found on two
                                // pages is kept only once.
                                String replace = src.replace("th.", "w.");
                                replace=replace.replace("small","full") ;
                                String imgName = replace.substring(replace.lastIndexOf("/")+1);
                                String url  = replace.substring(0,replace.lastIndexOf("/")+1);
                                String value  =  url+"wallhaven-"+imgName;
                                urlMap.put(imgName,value) ;
                                System.out.println(value);
                            }
                        }catch (Exception ex){
                            Platform.runLater(()->label.setText("出现异常"+ex));
                        }
                    }

                }
                // Single mode tries map entries in HashMap order until one downloads, sets it as
                // wallpaper and stops.
                if(!checkBox.isSelected()){
                    int n= 0 ;
                    for (String s: urlMap.keySet()) {
                        if(n!=0)continue ;
                        if(!downImg(urlMap.get(s), s))continue;
                        n++;
                        knownList.add(s);
                        String pathname = path+s ;
                        //设置壁纸
                        updateWallpaper(pathname);
                        break;
                    }
                    threadBool=false;
                }else{
                    for (String s : urlMap.keySet()) {
                        long start = System.currentTimeMillis();
                        // Interval in seconds, rounded up to milliseconds: "1.5" gives 1500 ms,
                        // and a 400 ms download leaves a 1100 ms sleep. Text that cannot be parsed
                        // throws, which ends the run through the outer catch.
                        int time  = (int) Math.ceil(Double.parseDouble(textField.getText())*1000);
                        String url  = urlMap.get(s);
                        if(downImg(url,s)){
                            Platform.runLater(()->label.setText(url));
                        }else{
                            continue;
                        }
                        String pathname = path+s ;
                        knownList.add(s);
                        long end = System.currentTimeMillis();
                        if(time-(end-start)>0){
                            Thread.sleep(time-(end-start));
                        }
                        updateWallpaper(pathname);
                    }
                    threadBool = false ;
                }
                Platform.runLater(()->label.setText("全部结束！"));
            }catch (Exception e){
                e.printStackTrace();
                threadBool=false;
            }
        }).start();
    }

    /**
     * 是否最小化
     */


    public void minMain(){
        // Publishes this controller's checkbox into the static field that Main reads when the
        // window is hidden.
        minMain = min ;
    }

    /**
     * 设置壁纸
     */

    private interface MyUser32 extends StdCallLibrary {
        /**
         * Binds user32 through JNA with the stdcall convention; SystemParametersInfoA takes an
         * ANSI path string.
         */
        MyUser32 INSTANCE = Native.loadLibrary("user32", MyUser32.class);

        boolean SystemParametersInfoA(int uiAction, int uiParam, String pvParam, int fWinIni);
    }

    boolean updateWallpaper(String filename) {
        // Rejects null and any name containing a double quote before it reaches the reg command.
        if (filename == null || filename.indexOf('"') >= 0) {
            return false;
        }
        Runtime runtime = Runtime.getRuntime();
        try {
            // The registry value is written here; the call below sets the wallpaper to the file.
            runtime.exec(new String[]{
                    "reg", "add", "hkcu\\control panel\\desktop",
                    "/v", "wallpaper", "/d", filename, "/f"});

            int SPI_SETDESKWALLPAPER = 0x0014;
            int SPIF_UPDATEINIFILE = 0x0001;
            int SPIF_SENDWININICHANGE = 0x0002;
            // Returns the Windows call's result; the two flags persist the change and broadcast it
            // to running windows.
            return MyUser32.INSTANCE.SystemParametersInfoA(
                    SPI_SETDESKWALLPAPER, 0, filename, SPIF_UPDATEINIFILE
                            | SPIF_SENDWININICHANGE);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * 下载URL指向的图片
     * @param url 图片地址
     */
    private Boolean downImg(String url ,String imageName) {
        // Before each download, if the directory already holds at least the cache count of files,
        // the one with the oldest modification time is deleted. For example, with cache "3" and
        // three files present, the oldest is removed before the new one is written. Cache text
        // that is not an integer throws out of this method to the worker's catch.
        File file  = new File(path) ;
        //判断文件路径是否存在，不存在的话新建
        if (!file .exists()){
            file.mkdirs() ;
            Platform.runLater(()->label.setText("文件路径不存在，已自动创建！"));
        } else{
            File[] files = file.listFiles();
            if (files != null && files.length>=Integer.parseInt(cache.getText())) {
                long first = 0 ;
                File oldest = null ;
                for (File file1:files) {
                    if(first==0||first>file1.lastModified()){
                        first=file1.lastModified();
                        oldest  = file1 ;
                    }
                }
                if (oldest!=null&&oldest.delete() ) {
                    File finalOldest = oldest ;
                    Platform.runLater(()->label.setText("缓存已满,删除"+finalOldest.getName()));
                }
            }
        }
        String pathname = path+imageName ;
        //判断对应文件是否已经存在
        File file1 = new File(pathname);

        // The .png name is checked too, so an image stored under either extension counts as done
        // without a request.
        File file2 = new File(pathname.replace(".jpg",".png"));

        if(file1.exists()||file2.exists()){
            //存在则不下载，返回true
            return true ;
        }
        URL uri = null;
        try {
            uri = new URL(url);

            //保存图片到磁盘
            // 打开连接
            HttpsURLConnection httpsConn = (HttpsURLConnection) uri.openConnection();
            // 设置通用的请求属性
            httpsConn.setRequestProperty("accept", "*/*");
            httpsConn.setRequestProperty("connection", "Keep-Alive");
            httpsConn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            // 建立实际的连接
            httpsConn.connect();
            int status = httpsConn.getResponseCode();
            // A 403, 404 or 500 on the .jpg address leads to one retry with .png; any other status
            // is read as image data.
            if(404==status||500==status||403==status){
                httpsConn.disconnect();
                uri = new URL(url.replace(".jpg",".png"));
                httpsConn = (HttpsURLConnection) uri.openConnection();
                httpsConn.setRequestProperty("accept", "*/*");
                httpsConn.setRequestProperty("connection", "Keep-Alive");
                httpsConn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
                // 建立实际的连接
                httpsConn.connect();
                status = httpsConn.getResponseCode();
            }
            if(404==status||500==status||403==status){
                System.out.println(url + ",有误！");
                return false ;
            }else{
                //  写到本地磁盘
                try (InputStream in = httpsConn.getInputStream();
                     FileOutputStream fo = new FileOutputStream(file1)) {
                    // Copies the body in 1 KB chunks; both streams close and the connection is
                    // dropped even if copying fails.
                    byte[] buf = new byte[1024];
                    int length = 0;
                    Platform.runLater(()->label.setText("开始下载:"+url));
                    while ((length = in.read(buf, 0, buf.length)) != -1) {
                        fo.write(buf, 0, length);
                    }
                } finally {
                    httpsConn.disconnect();
                }
                Platform.runLater(()->label.setText(imageName+"下载完成"));
            }
            // Only a finished download returns true; an error status from both attempts or an
            // exception gives false, and a partly written file is removed.
            return true ;
        }catch (Exception e){
            e.printStackTrace();
            file1.delete();
        }
        return false ;
    }

    /**
     * 删除目录下所有图片
     */
    public void delete(){
        // Removes only names containing ".jpg" or ".png" from the directory in the static path;
        // the label ends on the last name deleted.
        File file = new File(path);
        //文件存在则删除
        if(file .exists()){
            File[] files = file.listFiles();
            if(files !=null&&files.length>0){
                for (File file1 : files) {
                    String name = file1 .getName();
                    if((name.contains(".jpg")||name.contains(".png"))){
                       if(file1 .delete()){
                           label.setText("已删除"+name);
                       }
                    }
                }
            }
        }
    }
    /**
     * 复制
     */
    public  void copy (){
        // Copies whatever the label shows, such as the current image address in timed mode.
        setClipboardString(label .getText());
    }

    /**
     * 设置剪贴板内容
     *
     */
    public static void setClipboardString(String text) {
        // 获取系统剪贴板
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // 封装文本内容
        Transferable trans = new StringSelection(text);
        // No ownership callback is registered.
        clipboard.setContents(trans, null);
    }
    public static void setConfig (Config config){
        // Resolves against the working directory; the content is replaced with one line of JSON,
        // which readConfig reads back as its first line.
        File file = new File("config.json");
        try{
            if(!file .exists()){
                //创建新的空文件
                file .createNewFile();
            }

           try(BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
               bw.write(JSON.toJSONString(config));
            }catch (Exception e){
               e.printStackTrace();
           }
        } catch (IOException e) {

        }
    }
    /**
     * 读取配置
     *
     */
    public static Config  readConfig (){
        // Only the first line is parsed; a missing file throws inside the try, is printed, and
        // gives null.
        File file = new File("config.json");
        try(BufferedReader br = new BufferedReader(new FileReader(file))){
            String s = br.readLine();
            if(StringUtil.isBlank(s))return null;
            return JSON.parseObject(s,Config.class);
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
