/*
 * Runs network requests and file downloads on a shared thread pool and reports back through a
 * Handler. execute picks a Runnable by the Behavior's type. Each Runnable reads its inputs from
 * behavior.data, may write its result back into data[0], and posts a completion message whose arg1
 * is 1 or 0. The handler passes that to BehaviorManager.endBehavior with the behavior's seq. The
 * three download runnables also post TYPE_DOWNLOAD_INFO messages carrying a percentage, which the
 * handler hands to the behavior's callback.onInfo, and the Telrilin download unpacks zip files
 * after checking that every entry stays inside the target folder.
 */
package com.telrilin.zhaonimeigonglue.common;

import android.os.Handler;
import android.os.Message;

import com.telrilin.zhaonimeigonglue.bean.RecommendApp;
import com.telrilin.zhaonimeigonglue.common.BehaviorManager.Behavior;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AsyncTaskManager {

    /**
     * Holds the single instance, created by getInstance on its first call and reused afterwards.
     */
    public static AsyncTaskManager mInstance;
    
    /**
     * These codes serve both as Behavior types and as message codes. TYPE_DOWNLOAD_INFO is only a
     * message code: execute has no case for it and returns false.
     */
    public static final int TYPE_GET_DATA = 1001;
    public static final int TYPE_POST_DATA = 1002;
    public static final int TYPE_DOWNLOAD_TELRILIN = 1000;
    public static final int TYPE_DOWNLOAD_INFO = 1003;
    public static final int TYPE_DOWNLOAD_RECOMMEND_APP = 1004;
    public static final int TYPE_DOWNLOAD_RECOMMEND_APP_BITMAP = 1005;
    
    /**
     * With a bounded queue of 50, the pool stays at 4 threads until the queue fills and grows to 6
     * only then; the extra idle threads stop after 10 seconds. When 6 tasks run and 50 wait, a
     * further task is rejected by the executor's default policy with RejectedExecutionException.
     */
    private final int CORE_POOL_SIZE = 4;
    private final int MAXIMUM_POOL_SIZE = 6;
    private final int KEEP_ALIVE_TIME = 10;
    private final int BLOCKING_QUEUE_SIZE = 50;
    
    public ThreadPoolExecutor mExecutor;
    
    /**
     * Built without a Looper argument, it binds to the looper of the thread that first calls
     * getInstance. Completion and progress callbacks therefore run on that thread, which must have
     * a Looper, or construction throws.
     */
    Handler mHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            
            switch (msg.what) {
                case TYPE_DOWNLOAD_TELRILIN:
                case TYPE_GET_DATA:
                case TYPE_POST_DATA:
                case TYPE_DOWNLOAD_RECOMMEND_APP:
                case TYPE_DOWNLOAD_RECOMMEND_APP_BITMAP:
                    // arg1 is 1 only when the runnable reached the point where it set result to
                    // true.
                    boolean success = msg.arg1 == 1;
                    Behavior bh = (Behavior) msg.obj;
                    BehaviorManager.getInstance().endBehavior(bh.seq, success);
                    break;
                case TYPE_DOWNLOAD_INFO:
                    Behavior bhInfo = (Behavior) msg.obj;
                    // Here arg1 carries the latest download percentage, not a success flag, and
                    // the behavior is not ended.
                    bhInfo.callback.onInfo(bhInfo, msg.arg1);
                    break;
            }
        }
    };
    
    public static AsyncTaskManager getInstance () {
        if (mInstance == null) {
            mInstance = new AsyncTaskManager();
        }
        return mInstance;
    }
    
    private AsyncTaskManager() {
        mExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_TIME, 
                TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(BLOCKING_QUEUE_SIZE));
    }

    /**
     * Throws ZipException if any entry, once resolved against dest, lands outside dest; nothing is
     * extracted here.
     */
    private static void checkZipEntries(File zipFile, String dest) throws IOException {
        String baseDir = new File(dest).getCanonicalPath();
        String base = baseDir + File.separator;
        ZipFile zf = new ZipFile(zipFile);
        try {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                // Canonicalising resolves .. and symbolic links, so an entry named ../x resolves
                // to dest's parent and fails the check below.
                String path = new File(dest, entries.nextElement().getName()).getCanonicalPath();
                // The separator is appended so that a sibling folder whose name merely starts with
                // the target's name, such as dir2 beside dir, does not pass; an entry resolving to
                // dest itself is allowed.
                if (!path.equals(baseDir) && !path.startsWith(base)) {
                    throw new ZipException("Zip entry outside target folder: " + path);
                }
            }
        } finally {
            // Closed in finally, so the archive handle is released whether the scan passes or
            // throws.
            zf.close();
        }
    }
    
    /**
     * For an unknown type it returns false without queuing anything. Otherwise the runnable is
     * queued and true is returned before the work has run; the outcome arrives later through
     * mHandler.
     */
    public boolean execute(Behavior behavior) {
        boolean handled = true;
        Runnable run = null;
        
        switch (behavior.type) {
            case TYPE_GET_DATA:
                run = new GetData(behavior);
                break;
            case TYPE_POST_DATA:
                run = new PostData(behavior); 
                break;
                
            case TYPE_DOWNLOAD_TELRILIN:
                run = new TelrilinDownload(behavior);
                break;
            case TYPE_DOWNLOAD_RECOMMEND_APP:
                run = new RecommendAppDownload(behavior);
                break;
            case TYPE_DOWNLOAD_RECOMMEND_APP_BITMAP:
                run = new RecommendAppBitmapDownload(behavior);
                break;
            default:
                handled = false;
                break;
        }
        
        if (handled) {
            mExecutor.execute(run);
            return true;
        }
        
        return false;
    }
    
    class PostData implements Runnable {

        Behavior mBehavior;
        
        public PostData(Behavior behavior) {
            mBehavior = behavior;
        }
        
        @Override
        public void run() {
            Logs.e("kke", "PostData");
            // Expects data[0] to be the URL, data[1] the body and data[2] the content type;
            // data[0] is overwritten with the outcome.
            String url = (String) mBehavior.data[0];
            String body = (String) mBehavior.data[1];
            String content_type = (String) mBehavior.data[2];
            
            Logs.e("kke", "post url:" + url);
            Logs.e("kke", "post body:"+body);
            Logs.e("kke", "post content_type:"+content_type);
            
            HttpPost httpRequest = new HttpPost(url);

            ByteArrayEntity entity;
            try {
                // If UTF-8 encoding fails, the request is still sent, with no body.
                entity = new ByteArrayEntity(body.getBytes("UTF-8"));
                entity.setContentType(content_type);
                httpRequest.setEntity(entity);
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
            }
    
            boolean result = false;
            
            HttpClient httpClient = new DefaultHttpClient();
            try {
               HttpResponse httpResponse = httpClient.execute(httpRequest);

                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity httpEntity = httpResponse.getEntity();
                    
                     String jsonString = EntityUtils.toString(httpEntity);
                     mBehavior.data[0] = jsonString;
                } else {
                    mBehavior.data[0] = ConstantClass.CLEAR_LIST;
                }

                // A non-200 reply also counts as success, with CLEAR_LIST in data[0] in place of a
                // body; only an exception leaves result false.
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            Message msg = new Message();
            msg.obj = mBehavior;
            msg.what = TYPE_POST_DATA;
            msg.arg1 = result ? 1 : 0;
            mHandler.sendMessage(msg);
        }
    }
    
    /**
     * Unlike PostData, only a 200 reply counts as success; on any other status or on an exception,
     * data[0] keeps the request URL.
     */
    class GetData implements Runnable {

        Behavior mBehavior;
        
        public GetData(Behavior behavior) {
            mBehavior = behavior;
        }
        
        @Override
        public void run() {
            Logs.e("kke", "GetData");
            String url = (String) mBehavior.data[0];
            
            Logs.e("kke", "get url:"+url);
    
            HttpGet httpRequest = new HttpGet(url);
    
            boolean result = false;
    
            HttpClient httpClient = new DefaultHttpClient();
            try {
                HttpResponse httpResponse = httpClient.execute(httpRequest);
    
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity httpEntity = httpResponse.getEntity();
                    byte[] b = EntityUtils.toByteArray(httpEntity);
                    String jsonString = "";
                    try {
                        // The body is always decoded as UTF-8, whatever charset the reply
                        // declares.
                        jsonString = new String(b, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    mBehavior.data[0] = jsonString;
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            Message msg = new Message();
            msg.obj = mBehavior;
            msg.what = TYPE_GET_DATA;
            msg.arg1 = result ? 1 : 0;
            mHandler.sendMessage(msg);
        }
    }
    
    /**
     * Saves the file at data[0] to the path Utils.getTelrilinLocalPath derives from that URL,
     * posts progress, and unpacks the file when its name ends in zip.
     */
    class TelrilinDownload implements Runnable {

        Behavior mBehavior;
        /**
         * Last reported percentage; a message is sent only when the whole-percent value rises, so
         * at most one goes out per percent.
         */
        int mProgressRate=0;
        
        public TelrilinDownload(Behavior behavior) {
            mBehavior = behavior;
        }
        
        @Override
        public void run() {
            Logs.e("kke", "TelrilinDownload");
            String url = (String) mBehavior.data[0];

            Logs.e("kke", "download url:"+url);

            boolean result = false;
            try {
                URL u = new URL(url);
                URLConnection conn = u.openConnection();
                conn.connect();
                InputStream is = conn.getInputStream();
                // getContentLength gives -1 when the server sends no length. That case, like an
                // empty body, skips the write and leaves result false.
                int fileSize = conn.getContentLength();
                int downloadSize = 0;
                Logs.e("kke", "fileSize = "+fileSize);
                if (fileSize >= 1 && is != null) {
                    File file = new File(Utils.getTelrilinLocalPath(url));
                    if (file.exists()) {
                        file.delete();
                    }
                    FileOutputStream fos = new FileOutputStream(file);
                    byte[] bytes = new byte[1024];
                    int len = -1;
                    while ((len = is.read(bytes)) != -1) {
                        fos.write(bytes, 0, len);

                        downloadSize += len;
                        // The 100L makes the product a long, so large files don't overflow int:
                        // 30,000,000 bytes times 100 exceeds Integer.MAX_VALUE. For 512 of 2048
                        // bytes the rate is 25.
                        int newRate = (int) (downloadSize * 100L / fileSize);
                        if (newRate > mProgressRate) {
                            mProgressRate = newRate;
                            Message crtMsg = new Message();
                            crtMsg.obj = mBehavior;
                            crtMsg.what = TYPE_DOWNLOAD_INFO;
                            crtMsg.arg1 = newRate;
                            mHandler.sendMessage(crtMsg);
                        }
                    }

                    is.close();
                    fos.close();

                    String name = file.getName();
                    Logs.e("kke", "name.substring(name.lastIndexOf('.') + 1) = "+name.substring(name.lastIndexOf(".") + 1));
                    // The extension is the text after the last dot; for example, guide.v2.zip
                    // gives zip.
                    if (name.substring(name.lastIndexOf(".") + 1).equals("zip")) {
                        String dest = ConstantClass.AppDataPath + "/" + ConstantClass.TelrilinDirectoryName + "/";
                        try {
                            // Entries are checked before upZipFile is called, so when the check
                            // throws, extraction never starts.
                            checkZipEntries(file, dest);
                            Utils.upZipFile(file, dest);
                            // This path cuts the name at its first dot, not its last: guide.v2.zip
                            // gives dest plus guide/bodycss.css.
                            Utils.modifyBodyCss(dest+name.substring(0, name.indexOf("."))+"/bodycss.css");
                        } catch (ZipException e) {
                            e.printStackTrace();
                            // Rethrown so that the outer catch turns it into a failed result; the
                            // downloaded zip stays on disk.
                            throw e;
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw e;
                        }
                    }

                    // Reached only after the file is fully written and, for a zip, unpacked.
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Sent after success and after any caught exception, so the behavior is ended either
            // way.
            Message msg = new Message();
            msg.obj = mBehavior;
            msg.what = TYPE_DOWNLOAD_TELRILIN;
            msg.arg1 = result ? 1 : 0;
            mHandler.sendMessage(msg);
        }
    }
    
    /**
     * Downloads the image at data[0] for the RecommendApp in data[1] to the path that
     * Utils.getRecommendAppImageLocalPath gives for that app.
     */
    class RecommendAppBitmapDownload implements Runnable {

        Behavior mBehavior;
        int mProgressRate=0;
        
        public RecommendAppBitmapDownload(Behavior behavior) {
            mBehavior = behavior;
        }
        
        @Override
        public void run() {
            Logs.e("kke", "RecommendAppBitmapDownload");
            String url = (String) mBehavior.data[0];
            RecommendApp ra = (RecommendApp) mBehavior.data[1];
            Logs.e("kke", "download url:"+url);
            
            // Only the file name part of the url is encoded
            int index = url.lastIndexOf("/");
            // URLEncoder writes spaces as +, which a path does not read as a space, so they become
            // %20: .../my icon.png turns into .../my%20icon.png. With no slash, index is -1 and
            // the whole string is encoded.
            url = url.substring(0, index+1)+ URLEncoder.encode(url.substring(index+1, url.length())).replace("+", "%20");
            Logs.e("kke", "encode url:"+url);

            boolean result = false;
            try {
                URL u = new URL(url);
                URLConnection conn = u.openConnection();
                conn.connect();
                InputStream is = conn.getInputStream();
                int fileSize = conn.getContentLength();
                int downloadSize = 0;
                Logs.e("kke", "fileSize = "+fileSize);
                if (fileSize >= 1 && is != null) {
                    File file = new File(Utils.getRecommendAppImageLocalPath(ra));
                    if (file.exists()) {
                        file.delete();
                    }
                    FileOutputStream fos = new FileOutputStream(file);
                    byte[] bytes = new byte[1024];
                    int len = -1;
                    while ((len = is.read(bytes)) != -1) {
                        fos.write(bytes, 0, len);

                        downloadSize += len;
                        int newRate = (int) (downloadSize * 100L / fileSize);
                        if (newRate > mProgressRate) {
                            mProgressRate = newRate;
                            Message crtMsg = new Message();
                            crtMsg.obj = mBehavior;
                            crtMsg.what = TYPE_DOWNLOAD_INFO;
                            crtMsg.arg1 = newRate;
                            mHandler.sendMessage(crtMsg);
                        }
                    }

                    is.close();
                    fos.close();
                    
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            Message msg = new Message();
            msg.obj = mBehavior;
            msg.what = TYPE_DOWNLOAD_RECOMMEND_APP_BITMAP;
            msg.arg1 = result ? 1 : 0;
            mHandler.sendMessage(msg);
        }
    }
    
    /**
     * Downloads the file for the RecommendApp in data[1] to the path from
     * Utils.getRecommendAppLocalPath, posting progress more coarsely than the other downloads.
     */
    class RecommendAppDownload implements Runnable {

        Behavior mBehavior;
        int mProgressRate=0;
        
        public RecommendAppDownload(Behavior behavior) {
            mBehavior = behavior;
        }
        
        @Override
        public void run() {
            Logs.e("kke", "RecommendAppDownload");
            String url = (String) mBehavior.data[0];
            RecommendApp ra = (RecommendApp) mBehavior.data[1];
            // URLs starting with ServerFilePrefix are rewritten through Utils.getFileServerPath
            // before connecting; other URLs are used as given.
            if (url.startsWith(ConstantClass.ServerFilePrefix)) {
                url = Utils.getFileServerPath(url);
            }

            Logs.e("kke", "download url:"+url);

            boolean result = false;
            try {
                URL u = new URL(url);
                URLConnection conn = u.openConnection();
                conn.connect();
                InputStream is = conn.getInputStream();
                
                int fileSize = conn.getContentLength();
                int downloadSize = 0;
                Logs.e("kke", "fileSize = "+fileSize);
                if (fileSize >= 1 && is != null) {
                    File file = new File(Utils.getRecommendAppLocalPath(ra));
                    if (file.exists()) {
                        file.delete();
                    }
                    FileOutputStream fos = new FileOutputStream(file);
                    byte[] bytes = new byte[1024];
                    int len = -1;
                    while ((len = is.read(bytes)) != -1) {
                        fos.write(bytes, 0, len);

                        downloadSize += len;
                        int newRate = (int) (downloadSize * 100L / fileSize);
                        // Progress is reported only in steps of more than 10 percent
                        if (newRate > mProgressRate+10) {
                            // Starting from 0, reports go out at 11 or more and then each time the
                            // rate passes the last report plus 10, for example 11, 22, 33. A final
                            // 100 is not sent if it lies within 10 of the last report.
                            mProgressRate = newRate;
                            Message crtMsg = new Message();
                            crtMsg.obj = mBehavior;
                            crtMsg.what = TYPE_DOWNLOAD_INFO;
                            crtMsg.arg1 = newRate;
                            mHandler.sendMessage(crtMsg);
                        }
                    }

                    is.close();
                    fos.close();

                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            Message msg = new Message();
            msg.obj = mBehavior;
            msg.what = TYPE_DOWNLOAD_RECOMMEND_APP;
            msg.arg1 = result ? 1 : 0;
            mHandler.sendMessage(msg);
        }
    }
}
