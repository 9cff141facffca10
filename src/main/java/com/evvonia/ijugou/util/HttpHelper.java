/*
 * Handles the app's calls to its backend. When the class loads, one shared instance picks a base
 * URL, either read from a saved file or set after a lookup on an IP location service, and builds
 * every endpoint URL from it. The public request methods build form-encoded bodies or query
 * strings and send them through httpGet or httpPost. They return parsed JSON, a Bitmap, a string
 * or null. The access token and the Handler are set on the instance first and read by later
 * requests; tagRequest reports its products through that Handler instead of returning them.
 * setDebugServerIp swaps the base URL at runtime and can save it so the next launch uses it.
 */
package com.evvonia.ijugou.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import com.evvonia.ijugou.entity.HandlerMessage;
import com.evvonia.ijugou.entity.ProductItem;
import com.evvonia.ijugou.entity.User;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpHelper {
    /**
     * Both timeouts are in milliseconds, 20 s each, and every connection opened in this class sets
     * both of them.
     */
    private static final int CONNECT_TIME_OUT = 20000;
    private static final int READ_TIME_OUT = 20000;

    // AWS服务器地址
    private static final String AMAZON_SERVER = "http://203.0.113.10:3001";
    private static final String AMAZON_SHARE_SERVER = "http://203.0.113.10:3001/share?pid=";

    // Ali服务器地址
    private static final String ALI_SERVER = "http://203.0.113.10:3001";
    private static final String ALI_SHARE_SERVER = "http://203.0.113.10:3001/share?pid=";

    /**
     * Name of the file under User.APPLICATION_DIR that holds the base URL on its first line; the
     * constructor checks whether it exists to decide if the location lookup runs at all.
     */
    private static final String SERVER_URL_FILE = "server_url";

    private String SERVER_URL;
    /**
     * Returns a JSON object whose "country" field chooseServer reads.
     */
    private static final String IP_LOCATION_SERVER = "http://ip-api.com/json";

    // API Urls;
    private static String GUEST_LOGIN_URL;
    /**
     * These endpoint fields stay null until setServerApiUrls runs. Those ending in "=" or "?"
     * expect the caller to append a value directly, with no separator.
     */
    private static String SCENE_URL;
    private static String SCENE_IMG_URL;
    private static String SCENE_BANNER_IMG_URL;
    private static String SHOP_IMG_URL;
    private static String VIDEO_IMG_URL;
    private static String STAR_AVATAR_URL;
    private static String STAR_BANNER_URL;



    private static String SCENE_PRODUCT_URL;
    private static String CATEGORY_PRODUCT_LIST_URL;
    private static String FAVORITE_PRODUCT_LIST_URL;

    private static String REQUEST_URL;
    private static String LOGIN_URL;
    private static String REGISTRATION_URL;
    private static String CHECK_ACCOUNT_URL;
    private static String AVATAR_URL;
    private static String RESET_PROFILE_URL;
    private static String RESET_PWD_URL;
    private static String UPLOAD_PHOTO_URL;
    private static String FORGET_PWD_URL;
    private static String SET_FAVORITE_URL;
    private static String CANCEL_FAVORITE_URL;
    private static String GET_HISTORY_URL;
    private static String GET_FAVORITE_URL;
    private static String GET_COUNTER_URL;
    private static String UPDATE_SHARE_URL;
    private static String CLEAR_FAVORITE_URL;
    private static String CLEAR_HISTORY_URL;

    private static String SHOPPING_URL;
    private static String SHARE_URL;

    private static String APP_USAGE_URL;

    // init run once when class is loaded
    private static HttpHelper helper = new HttpHelper();

    /**
     * Stays null until setAccessToken is called. Requests that put it into the body with %s then
     * send the literal text "null", while requests that pass it to URLEncoder.encode throw
     * NullPointerException, catch it and return null.
     */
    private String accessToken = null;
    /**
     * Only handleProducts reads this. If it is still null when tagRequest runs, the
     * NullPointerException in handleProducts is thrown again from its own catch block and reaches
     * the caller.
     */
    private Handler handler = null; // a handler for handling returned products for data task

    /**
     * Runs during static initialisation, when the helper field is created. The URL fields declared
     * after helper have no initialisers, so the values set here are not overwritten. chooseServer
     * does network I/O on the calling thread, so the first use of the class can block until the
     * timeouts expire.
     */
    private HttpHelper() {
        if (new File(User.APPLICATION_DIR, SERVER_URL_FILE).exists())
            loadServerUrl();
        else
            chooseServer();
    }

    /**
     * 获取Instance
     *
     */
    public static HttpHelper getInstance() {
        // Returns the same eagerly created instance on every call.
        return helper;
    }

    /**
     * 识别location，使用国内/国外的服务器地址
     *
     */
    private void chooseServer() {
        // Downloads the whole body of the location service, decodes it as UTF-8 and parses it as a
        // JSON object before reading "country".
        try {
            URL url = new URL(IP_LOCATION_SERVER);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIME_OUT);
            conn.setReadTimeout(READ_TIME_OUT);
            conn.setRequestProperty("User-Agent",
                    "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_1) "
                            + "AppleWebKit/600.1.25 (KHTML, like Gecko) Version/8.0 Safari/600.1.25");

            InputStream is = new BufferedInputStream(conn.getInputStream());
            byte[] buffer = new byte[8192];
            ByteArrayOutputStream bb = new ByteArrayOutputStream();
            int hasRead = 0;
            while ((hasRead = is.read(buffer)) != -1)
                bb.write(buffer, 0, hasRead);
            is.close();
            conn.disconnect();
            JSONObject data = new JSONObject(new String(bb.toByteArray(), "UTF-8"));
            Log.e("iJugou", "COUNTRY: " + data.getString("country"));
            if ("China".equals(data.getString("country")))
                SERVER_URL = ALI_SERVER;
            else
                SERVER_URL = ALI_SERVER;
        } catch (Exception e) {
            // Any failure here, such as no network, a timeout, a body that is not JSON or a
            // missing "country" key, falls back to ALI_SERVER. So SERVER_URL is never null when
            // this method finishes.
            SERVER_URL = ALI_SERVER;
            e.printStackTrace();
        }

        Log.e("iJugou", "SERVER_URL: " + SERVER_URL);
        // Endpoints are built only after SERVER_URL is settled on every path, so no request field
        // is left null.
        setServerApiUrls();
    }

    private void setServerApiUrls() {
        GUEST_LOGIN_URL = SERVER_URL + "/guest_login";
        SCENE_URL = SERVER_URL + "/tag_list";
        SCENE_IMG_URL = SERVER_URL + "/scene_image?sid=";
        SCENE_BANNER_IMG_URL = SERVER_URL + "/scene_banner?sid=";
        SHOP_IMG_URL = SERVER_URL + "/shop_image?sid=";
        VIDEO_IMG_URL = SERVER_URL + "/show_image?show=";
        STAR_AVATAR_URL = SERVER_URL + "/celebrity_avatar?celebrity=";
        STAR_BANNER_URL = SERVER_URL + "/celebrity_banner?celebrity=";

        SCENE_PRODUCT_URL = SERVER_URL + "/scene";
        CATEGORY_PRODUCT_LIST_URL = SERVER_URL + "/product_list";
        // Same path as GET_FAVORITE_URL: favoriteProductRequest POSTs to it, while
        // getFavoriteRequest uses the GET form with a query string.
        FAVORITE_PRODUCT_LIST_URL = SERVER_URL + "/get_favorite";

        REQUEST_URL = SERVER_URL + "/product?id=";
        LOGIN_URL = SERVER_URL + "/login?";
        REGISTRATION_URL = SERVER_URL + "/registration";
        CHECK_ACCOUNT_URL = SERVER_URL + "/check_account";
        AVATAR_URL = SERVER_URL + "/avatar?access_token=";
        RESET_PROFILE_URL = SERVER_URL + "/reset_profile";
        RESET_PWD_URL = SERVER_URL + "/reset_password";
        UPLOAD_PHOTO_URL = SERVER_URL + "/upload_photo";
        FORGET_PWD_URL = SERVER_URL + "/forget_password";
        SET_FAVORITE_URL = SERVER_URL + "/set_favorite";
        CANCEL_FAVORITE_URL = SERVER_URL + "/cancel_favorite";
        GET_HISTORY_URL = SERVER_URL + "/get_history";
        GET_FAVORITE_URL = SERVER_URL + "/get_favorite";
        UPDATE_SHARE_URL = SERVER_URL + "/update_share";
        CLEAR_FAVORITE_URL = SERVER_URL + "/truncate_favorite";
        CLEAR_HISTORY_URL = SERVER_URL + "/truncate_history";

        // The trailing "?" lets getCounterRequest append "pid=...&access_token=..." with no
        // separator.
        GET_COUNTER_URL = SERVER_URL + "/get_counters?";

        APP_USAGE_URL = SERVER_URL + "/app_usage";

        SHOPPING_URL = SERVER_URL + "/shopping_url";
        SHARE_URL = SERVER_URL + "/share";


    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * Get请求
     */
    public String httpGet(String strUrl) {
        // Returns the response body as a UTF-8 string, or null on any exception. That includes a
        // malformed or null URL and HTTP error statuses, because HttpURLConnection.getInputStream
        // throws IOException for 4xx and 5xx replies.
        try {
            URL url = new URL(strUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIME_OUT);
            conn.setReadTimeout(READ_TIME_OUT);

            InputStream is = new BufferedInputStream(conn.getInputStream());
            byte[] buffer = new byte[8192];
            ByteArrayOutputStream bb = new ByteArrayOutputStream();
            int hasRead = 0;
            // read returns -1 at end of stream, and only hasRead bytes are copied, because the
            // last chunk rarely fills the 8192-byte buffer.
            while ((hasRead = is.read(buffer)) != -1)
                bb.write(buffer, 0, hasRead);
            is.close();
            conn.disconnect();
            return new String(bb.toByteArray(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Post请求
     */
    public String httpPost(String strUrl, String data) {
        // The body must be fully written and the writer closed before getInputStream is called,
        // since reading the response is what completes the request. A null data throws
        // NullPointerException here, which is caught and gives null.
        try {
            URL url = new URL(strUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIME_OUT);
            conn.setReadTimeout(READ_TIME_OUT);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "keep-alive");
            // 固定使用"application/x-www-form-urlencoded"
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The length counts bytes in the platform default charset, the same charset
            // PrintWriter uses to write data, so the header and the body agree.
            conn.setRequestProperty("Content-Length",
                    String.valueOf(data.getBytes().length));
            // http post
            conn.setDoOutput(true);
            conn.setDoInput(true);
            PrintWriter pw = new PrintWriter(conn.getOutputStream());
            pw.print(data);
            pw.flush();
            pw.close();
            // 处理返回的结果
            InputStream is = new BufferedInputStream(conn.getInputStream());
            byte[] buffer = new byte[8192];
            ByteArrayOutputStream bb = new ByteArrayOutputStream();
            int hasRead = 0;
            while ((hasRead = is.read(buffer)) != -1)
                bb.write(buffer, 0, hasRead);
            is.close();
            conn.disconnect();
            return new String(bb.toByteArray(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 返回json格式的数据
     */
    public JSONObject httpGetJSONObject(String strUrl) {
        // Returns null when the body is null or is not a JSON object; a null response makes the
        // JSONObject constructor throw, and that is caught.
        String response = httpGet(strUrl);
        JSONObject result = null;

        if (strUrl != null)
            try {
                result = new JSONObject(response);
            } catch (Exception e) {
                // 失败了继续
            }

        return result;
    }

    /**
     * 返回json格式的数据
     */
    public JSONObject httpPostJSONObject(String strUrl, String data) {
        String response = httpPost(strUrl, data);
        JSONObject result = null;

        if (strUrl != null)
            try {
                result = new JSONObject(response);
            } catch (Exception e) {
                // 失败了继续
            }

        return result;
    }

    public JSONObject guestLoginRequest() {
        // Posts an empty body, so Content-Length is 0.
        return httpPostJSONObject(GUEST_LOGIN_URL, "");
    }

    /**
     * Shared by the scene, video and star requests. All of them post to SCENE_URL and differ only
     * in the body parameters. Returns null if the body is missing or is not a JSON array.
     */
    public JSONArray tagListRequest(String data) {
        String strResult = httpPost(SCENE_URL, data);
        JSONArray result = null;
        if (strResult != null)
            try {
                result = new JSONArray(strResult);
            } catch (Exception e) {
                // 失败了继续
                e.printStackTrace();
            }
        return result;
    }

    public String sceneImgUrl(String sid) {
        // The id is appended raw, without URL encoding, so the caller must pass a value safe for a
        // query string.
        return SCENE_IMG_URL + sid;
    }

    public String sceneBannerImgUrl(String sid) {
        return SCENE_BANNER_IMG_URL + sid;
    }

    public String shopImgUrl(String sid) {
        return SHOP_IMG_URL + sid;
    }

    public String videoImageUrl(String tag) {
        return VIDEO_IMG_URL + tag;
    }

    public String starAvatarUrl(String tag) {
        return STAR_AVATAR_URL + tag;
    }

    public String starBannerUrl(String tag) {
        return STAR_BANNER_URL + tag;
    }

    public synchronized JSONArray homeLatestSceneRequest(long time) {
        // time goes in through %d and the token through %s, neither of them encoded. For example,
        // token "T" with time 0 gives "access_token=T&start=0".
        String data = String.format("access_token=%s&start=%d", accessToken, time);
        return tagListRequest(data);
    }

    public JSONArray videoSceneRequest(String tag, long time) {
        // tag is inserted without URLEncoder, so an "&" or "=" inside it would split the form
        // fields.
        String data = String.format("access_token=%s&show=%s&start=%d", accessToken, tag, time);
        return tagListRequest(data);
    }

    public JSONArray starSceneRequest(String tag, long time) {
        String data = String.format("access_token=%s&celebrity=%s&start=%d", accessToken, tag, time);
        return tagListRequest(data);
    }

    /**
     * synchronized locks on the singleton. Two synchronized requests therefore run one after the
     * other, while the unsynchronized ones can overlap with them.
     */
    public synchronized JSONArray videoRequest(String tag, long time) {
        String data = String.format("access_token=%s&video_category=%s&start=%d", accessToken, tag, time);
        return tagListRequest(data);
    }

    public synchronized JSONArray starRequest(String tag, long time) {
        String data = String.format("access_token=%s&celebrity_category=%s&start=%d", accessToken, tag, time);
        return tagListRequest(data);
    }

    /**
     * 请求商品
     */
    public JSONArray productRequest(String tag) {
        // Unlike the category and favorite variants, parse failures here are dropped without a
        // stack trace, and the method returns null.
        String data = String.format("access_token=%s&sid=%s", accessToken, tag);
        String strResult = httpPost(SCENE_PRODUCT_URL, data);
        JSONArray result = null;

        if (strResult != null)
            try {
                result = new JSONArray(strResult);
            } catch (Exception e) {
                // 失败了继续
            }

        return result;
    }

    /**
     * 请求某一类商品，category为类型，start为起始点
     */
    public JSONArray categoryProductRequest(String category, int start) {
        // For example, category "shoes" with start 20 posts
        // "access_token=T&category=shoes&start=20" and expects a JSON array back.
        String data = String.format("access_token=%s&category=%s&start=%d", accessToken, category, start);
        String strResult = httpPost(CATEGORY_PRODUCT_LIST_URL, data);
        JSONArray result = null;

        if (strResult != null)
            try {
                result = new JSONArray(strResult);
            } catch (Exception e) {
                // 失败了继续
                e.printStackTrace();
            }

        return result;
    }

    /**
     * 请求喜欢的商品，category为类型，start为起始点
     */
    public JSONArray favoriteProductRequest(String category, int start) {
        String data = String.format("access_token=%s&category=%s&start=%d", accessToken, category, start);
        String strResult = httpPost(FAVORITE_PRODUCT_LIST_URL, data);
        JSONArray result = null;

        if (strResult != null)
            try {
                result = new JSONArray(strResult);
            } catch (Exception e) {
                // 失败了继续
                e.printStackTrace();
            }

        return result;
    }

    /**
     * 验证用户名和密码
     */
    public JSONObject loginRequest(String data) {
        // The caller must supply a body that is already form-encoded; nothing is encoded here.
        return httpPostJSONObject(LOGIN_URL, data);
    }

    /**
     * 查询账号是否存在
     */
    public JSONObject checkAccountRequest(String username) {
        JSONObject result = null;
        try {
            // A null username makes URLEncoder.encode throw; the exception is caught and null is
            // returned without any request.
            String data = String.format("username=%s", URLEncoder.encode(username, "UTF-8"));
            result = httpPostJSONObject(CHECK_ACCOUNT_URL, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 注册，注册后不会自动登录
     */
    public JSONObject registerRequest(String email, String username,
                                      String password, String gender, String birthday,
                                      String location) {
        JSONObject result = null;
        try {
            // All six values are percent-encoded, so "&" or "=" inside a password or location
            // cannot break the form into extra fields.
            String data = String.format(
                    "email=%s&username=%s&password=%s&gender=%s&birthday=%s&location=%s",
                    URLEncoder.encode(email, "UTF-8"),
                    URLEncoder.encode(username, "UTF-8"),
                    URLEncoder.encode(password, "UTF-8"),
                    URLEncoder.encode(gender, "UTF-8"),
                    URLEncoder.encode(birthday, "UTF-8"),
                    URLEncoder.encode(location, "UTF-8"));
            result = httpPostJSONObject(REGISTRATION_URL, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 从服务器下载头像
     */
    public Bitmap avatarRequest() {
        Bitmap result = null;

        try {
            URL url = new URL(AVATAR_URL + accessToken);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIME_OUT);
            conn.setReadTimeout(READ_TIME_OUT);
            // decodeStream returns null when the bytes are not a decodable image; connection
            // failures also leave the result null.
            result = BitmapFactory.decodeStream(conn.getInputStream());
            conn.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 重置用户资料
     */
    public JSONObject resetProfileRequest(String username,
                                          String gender, String birthday, String location) {
        JSONObject result = null;

        try {
            String data = String.format(
                    "username=%s&gender=%s&birthday=%s&location=%s&access_token=%s",
                    URLEncoder.encode(username, "UTF-8"),
                    URLEncoder.encode(gender, "UTF-8"),
                    URLEncoder.encode(birthday, "UTF-8"),
                    URLEncoder.encode(location, "UTF-8"),
                    URLEncoder.encode(accessToken, "UTF-8"));

            result = httpPostJSONObject(RESET_PROFILE_URL, data);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 重置密码
     */
    public JSONObject resetPwdRequest(String oldPwd, String newPwd) {
        JSONObject result = null;

        try {
            String data = String.format("old_password=%s&new_password=%s&access_token=%s",
                    URLEncoder.encode(oldPwd, "UTF-8"),
                    URLEncoder.encode(newPwd, "UTF-8"),
                    URLEncoder.encode(accessToken, "UTF-8"));
            result = httpPostJSONObject(RESET_PWD_URL, data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 上传头像
     */
    public JSONObject uploadAvatarRequest(Bitmap avatarBitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect on the output.
        avatarBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] bytes = bos.toByteArray();

        try {
            bos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Base64编码
        String avatarData = Base64.encodeToString(bytes, Base64.URL_SAFE);
        // 多出来一个字段"avatar"
        // Base64编码格式: "data:image/png;base64,...."
        String data = String.format("access_token=%s&avatar=%s",
                accessToken, "data:image/png;base64," + avatarData);
        return httpPostJSONObject(UPLOAD_PHOTO_URL, data);
    }

    /**
     * 忘记密码，并发邮件的请求
     */
    public JSONObject forgetPwdRequest(String email) {
        JSONObject result = null;

        try {
            String data = "email=" + URLEncoder.encode(email, "UTF-8");
            result = httpPostJSONObject(FORGET_PWD_URL, data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 获取具体某一商品
     */
    public void tagRequest(long id) {
        // Builds a GET URL such as ".../product?id=42&access_token=T". It returns nothing; the
        // outcome reaches the caller only as a Handler message.
        String request = String.format("%s%d&access_token=%s", REQUEST_URL, id, accessToken);
        JSONObject response = httpGetJSONObject(request);
        handleProducts(response);
    }

    public JSONArray server_version() {
        // Fetches the bare base URL. Unlike the other requests, it returns an empty JSONArray
        // instead of null when the body is missing or cannot be parsed.
        String resource = httpGet(SERVER_URL);
        Log.e("iJugou", SERVER_URL + resource);
        JSONArray version_array = new JSONArray();
        try {
            version_array = new JSONArray(resource);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version_array;
    }

    /**
     * 处理任务中请求到的商品
     */
    private void handleProducts(JSONObject response) {
        // The response must contain the arrays "products", "counter" and "liked". If any of them
        // is absent, getJSONArray throws and the whole result is reported as a connection failure.
        try {
            // 服务器返回null代表数据请求错了
            if (response == null) {
                handler.sendEmptyMessage(HandlerMessage.MSG_CONNECT_SERVER_FAILED);
            } else {
                JSONArray productArray = response.getJSONArray("products");
                int productCount = productArray.length();
                ArrayList<ProductItem> productList = new ArrayList<ProductItem>();
                for (int i = 0; i < productCount; i++) {
                    JSONObject productObj = productArray.getJSONObject(i);
                    ProductItem product = new ProductItem(productObj.getString("pid"),
                            productObj.getString("title"),
                            productObj.getString("description"),
                            productObj.getString("img_url"),
                            productObj.getString("shopping_url"),
                            productObj.getString("classification"));
                    productList.add(product);
                }

                JSONArray counterArray = response.getJSONArray("counter");
                int c = counterArray.length();
                for (int i = 0; i < c; i++) {
                    JSONObject counterObj = counterArray.getJSONObject(i);
                    // Each counter entry updates only the first product with a matching pid, and
                    // then breaks. For example, products "a" and "b" with counter [{pid:"b",
                    // like_counter:"3", share_counter:"1"}] and liked ["a"] end as a favorite, b
                    // with 3 likes and 1 share.
                    for (ProductItem product : productList) {
                        if (product.pid.equals(counterObj.getString("pid"))) {
                            try {
                                // If like_counter parses but share_counter does not, favoriteCount
                                // keeps its new value and shareCount keeps its old one; the error
                                // does not stop the loop.
                                product.favoriteCount = Integer.parseInt(counterObj.getString("like_counter"));
                                product.shareCount = Integer.parseInt(counterObj.getString("share_counter"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                }

                JSONArray favoriteArray = response.getJSONArray("liked");
                c = favoriteArray.length();
                for (int i = 0; i < c; i++) {
                    String pid = favoriteArray.getString(i);
                    for (ProductItem product : productList)
                        if (product.pid.equals(pid)) {
                            product.isFavorite = true;
                            break;
                        }
                }
                // The message obj is the ArrayList<ProductItem>, and it is delivered on the thread
                // of the Handler's Looper, not the thread that made the request.
                Message message = handler.obtainMessage(HandlerMessage.MSG_PRODUCT_DOWNLOADED, productList);
                message.sendToTarget();
            }
        } catch (Exception e) {
            // Any JSON error throws away the partly built list and sends only the failure code.
            handler.sendEmptyMessage(HandlerMessage.MSG_CONNECT_SERVER_FAILED);
            e.printStackTrace();
        }
    }

    /**
     * 设置喜欢
     */
    public JSONObject favoriteRequest(String pid, boolean isFavorite) {
        JSONObject response = null;

        try {
            String data = String.format("pid=%s&access_token=%s",
                    URLEncoder.encode(pid, "UTF-8"),
                    URLEncoder.encode(accessToken, "UTF-8"));
            // The same body goes to either the set or the cancel endpoint; only isFavorite picks
            // which one.
            if (isFavorite)
                response = httpPostJSONObject(SET_FAVORITE_URL, data);
            else
                response = httpPostJSONObject(CANCEL_FAVORITE_URL, data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Same as the two-argument version, with an extra encoded category field.
     */
    public JSONObject favoriteRequest(String pid, String category, boolean isFavorite) {
        JSONObject response = null;

        try {
            String data = String.format("pid=%s&category=%s&access_token=%s",
                    URLEncoder.encode(pid, "UTF-8"),
                    URLEncoder.encode(category, "UTF-8"),
                    URLEncoder.encode(accessToken, "UTF-8"));
            if (isFavorite)
                response = httpPostJSONObject(SET_FAVORITE_URL, data);
            else
                response = httpPostJSONObject(CANCEL_FAVORITE_URL, data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * 获取搜索记录
     */
    public JSONObject getHistoryRequest(String search, long start, long count) {
        try {
            String params = "";
            // An empty search leaves out the search parameter. A null search fails the equals
            // check and then makes URLEncoder.encode throw, which returns null. For example,
            // search "", start 0 and count 20 gives "?access_token=T&start=0&end=20"; count is
            // sent under the name "end".
            if ("".equals(search))
                params = String.format("?access_token=%s&start=%d&end=%d",
                        accessToken, start, count);
            else
                params = String.format("?access_token=%s&search=%s&start=%d&end=%d",
                        accessToken, URLEncoder.encode(search, "utf-8"), start, count);

            String request = GET_HISTORY_URL + params;
            return httpGetJSONObject(request);
        } catch (Exception e) {
            // failed to get history
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 获取喜欢商品记录
     */
    public JSONObject getFavoriteRequest(String search, long start, long count) {
        try {
            String params = "";
            // Same parameter rules as getHistoryRequest, sent as a GET to the favorites path.
            if ("".equals(search))
                params = String.format("?access_token=%s&start=%d&end=%d",
                        accessToken, start, count);
            else
                params = String.format("?access_token=%s&search=%s&start=%d&end=%d",
                        accessToken, URLEncoder.encode(search, "utf-8"), start, count);
            String request = GET_FAVORITE_URL + params;
            return httpGetJSONObject(request);
        } catch (Exception e) {
            // failed to get favorites
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 分享请求
     */
    public JSONObject shareRequest(String pid) {
        JSONObject result = null;

        try {
            // pid编码
            String data = String.format("pid=%s&access_token=%s",
                    URLEncoder.encode(pid, "UTF-8"),
                    URLEncoder.encode(accessToken, "UTF-8"));
            result = httpPostJSONObject(UPDATE_SHARE_URL, data);
        } catch (Exception e) {
            // failed to share
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 清空喜欢
     */
    public JSONObject clearFavoriteRequest() {
        JSONObject result = null;
        try {
            // Encoding the token means a null token throws here, and the method returns null
            // without sending anything.
            String data = String.format("access_token=%s", URLEncoder.encode(accessToken, "UTF-8"));
            result = httpPostJSONObject(CLEAR_FAVORITE_URL, data);
        } catch (Exception e) {
            // failed to clear favorites
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 清除历史
     */
    public JSONObject clearHistoryRequest() {
        JSONObject result = null;
        try {
            String data = String.format("access_token=%s", URLEncoder.encode(accessToken, "UTF-8"));
            result = httpPostJSONObject(CLEAR_HISTORY_URL, data);
        } catch (Exception e) {
            // failed to clear history
            e.printStackTrace();
        }
        return result;
    }

    public String getShoppingURL(String pid) {
        // The product id is sent under the parameter name "sid".
        return SHOPPING_URL + "?sid=" + pid;
    }

    public String getShareURL(String pid) {
        return SHARE_URL + "?pid=" + pid;
    }

    public String getShareLink(String pid) {
        return SHARE_URL + pid;
    }

    /**
     * 获取喜欢次数和分享次数
     */
    public JSONObject getCounterRequest(String pid) {
        JSONObject result = null;
        try {
            // pid编码
            String params = String.format("pid=%s&access_token=%s",
                    URLEncoder.encode(pid, "UTF-8"),
                    URLEncoder.encode(accessToken, "UTF-8"));
            // Returns null if encoding fails, the request fails, or the body is not a JSON object.
            result = httpGetJSONObject(GET_COUNTER_URL + params);
        } catch (Exception e) {
            // failed to get counter
            e.printStackTrace();
        }

        return result;
    }


    /**
     * 报告使用情况
     */
    public void postAppUsage(String currentMonth, String datetime, String device, String deviceType,
                             String data) {
        try {
            // param编码
            String params = String.format("month=%s&time=%s&device=%s&device_type=%s&data=%s&access_token=%s",
                    URLEncoder.encode(currentMonth, "UTF-8"),
                    URLEncoder.encode(datetime, "UTF-8"),
                    URLEncoder.encode(device, "UTF-8"),
                    URLEncoder.encode(deviceType, "UTF-8"),
                    URLEncoder.encode(data, "UTF-8"),
                    URLEncoder.encode(accessToken, "UTF-8"));
            // The response is ignored; the caller cannot tell whether the report reached the
            // server.
            httpPost(APP_USAGE_URL, params);
        } catch (Exception e) {
            // failed to post app usage
            e.printStackTrace();
        }
    }

    /**
     * 设置debug服务器地址
     */
    public void setDebugServerIp(String serverIP, boolean save) {
        SERVER_URL = String.format("http://%s", serverIP);
        setServerApiUrls();

        REQUEST_URL = SERVER_URL + "/product?id=";
        LOGIN_URL = SERVER_URL + "/login?";
        REGISTRATION_URL = SERVER_URL + "/registration";
        // After setServerApiUrls, this reassigns the account endpoints; only CHECK_ACCOUNT_URL
        // differs from before, gaining a "?username=" suffix.
        CHECK_ACCOUNT_URL = SERVER_URL + "/check_account?username=";
        AVATAR_URL = SERVER_URL + "/avatar?access_token=";
        RESET_PROFILE_URL = SERVER_URL + "/reset_profile";
        RESET_PWD_URL = SERVER_URL + "/reset_password";
        UPLOAD_PHOTO_URL = SERVER_URL + "/upload_photo";
        FORGET_PWD_URL = SERVER_URL + "/forget_password";
        SET_FAVORITE_URL = SERVER_URL + "/set_favorite";
        CANCEL_FAVORITE_URL = SERVER_URL + "/cancel_favorite";
        GET_HISTORY_URL = SERVER_URL + "/get_history";
        GET_FAVORITE_URL = SERVER_URL + "/get_favorite";
        UPDATE_SHARE_URL = SERVER_URL + "/update_share";
        CLEAR_FAVORITE_URL = SERVER_URL + "/truncate_favorite";
        CLEAR_HISTORY_URL = SERVER_URL + "/truncate_history";
        GET_COUNTER_URL = SERVER_URL + "/get_counters?";

        // The full URL, scheme included, is written to the file. On the next launch the
        // constructor finds it, loads it as-is and skips chooseServer.
        if (save) {
            try {
                File file = new File(User.APPLICATION_DIR, SERVER_URL_FILE);
                BufferedWriter bw = new BufferedWriter(new FileWriter(file));
                bw.write(SERVER_URL);
                bw.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getServerUrl() {
        return SERVER_URL.replace("http://", "");
    }

    /**
     * 从文件中获取Server URL
     */
    private void loadServerUrl() {
        // Only the first line is read. An empty file makes readLine return null, and every
        // endpoint then starts with the text "null". If reading throws before setServerApiUrls
        // runs, the endpoint fields stay null.
        try {
            File file = new File(User.APPLICATION_DIR, SERVER_URL_FILE);
            if (file.exists()) {
                BufferedReader br = new BufferedReader(new FileReader(file));
                SERVER_URL = br.readLine();
                setServerApiUrls();
                Log.e("iJugou", "loaded server url from file, url: " + SERVER_URL);
                br.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("iJugou", "failed to load server url from file!");
        }
    }
}
