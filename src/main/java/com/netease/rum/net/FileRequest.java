/*
 * Uploads one local file as a multipart form POST and deletes the local copy when the server
 * accepts it. exce runs the whole path on the caller's thread (normally the NetProxy worker):
 * createRequestBody picks a data_type from the file name, createRequest wraps the body with the
 * URL, OkHttpProxy sends it synchronously, and handleResponse deletes the file when appropriate
 * and reports the status to the callback. A file name that matches no known kind yields a null
 * body. That null passes through createRequest and execute_syn, so it ends as a -1 callback rather
 * than an exception.
 */
package com.netease.rum.net;

import android.text.TextUtils;

import com.netease.ntunisdk.okhttp3.MediaType;
import com.netease.ntunisdk.okhttp3.MultipartBody;
import com.netease.ntunisdk.okhttp3.Request;
import com.netease.ntunisdk.okhttp3.RequestBody;
import com.netease.ntunisdk.okhttp3.Response;
import com.netease.rum.plugin.common.CommonDataProxy;
import com.netease.rum.util.LogUtil;

import java.io.File;
import java.util.UUID;

import org.json.JSONObject;

// 上传文件到服务器
public class FileRequest extends BaseRequest {
    private static final String TAG = "FileRequest";
    private String mFileName = null;
    private String mFilePath = null;

    /**
     * filePath is both the upload source and the file deleted after a successful upload. fileName
     * is the multipart file name and selects data_type.
     */
    public FileRequest(String filePath,String fileName){
        this.mFilePath = filePath;
        this.mFileName = fileName;
    }

    public String getmFileName() {
        return mFileName;
    }

    public void setmFileName(String mFileName) {
        this.mFileName = mFileName;
    }

    public String getmFilePath() {
        return mFilePath;
    }

    public void setmFilePath(String mFilePath) {
        this.mFilePath = mFilePath;
    }

    /**
     * 创建请求体
     */
    private RequestBody createRequestBody(String filePath,String fileName) {
        LogUtil.i("RUM","FileRequest [createRequestBody] start");
        LogUtil.i("RUM","FileRequest [createRequestBody] mFilePath = " + mFilePath + ", mFileName=" + mFileName);

        // Checks the arguments rather than the fields. exce passes the fields, so here they are
        // the same values.
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(fileName)) {
            LogUtil.i("RUM","FileRequest [createRequestBody] param error");
            return null;
        }

        // project and app_key come from the shared common data and are sent as plain form fields
        // next to the file.
        String getproject = CommonDataProxy.getInstance().getCommonData().getStringKey("project");
        String getAppkey = CommonDataProxy.getInstance().getCommonData().getStringKey("app_key");

        LogUtil.i("RUM","FileRequest [createRequestBody] getProject = " + getproject + ", getAppkey=" + getAppkey);

        RequestBody body = null;

        // The substring tests run in order and the first match wins. For example, "common_epi.zip"
        // contains "epi", so it gets data_type 1 even though it also contains "common". The
        // mapping is epi→1, common→0, ftime→2, jank→3, context→4, unexpected_crash→5.
        if( fileName.contains("epi")){
            body= new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("project", getproject)
                    .addFormDataPart("app_key", getAppkey)
                    .addFormDataPart("data_type", "1")
                    .addFormDataPart("file", fileName, RequestBody.create(MediaType.parse("multipart/form-data"), new File(filePath)))
                    .build();

        }else if ( fileName.contains("common")){
            body= new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("project", getproject)
                    .addFormDataPart("app_key", getAppkey)
                    .addFormDataPart("data_type", "0")
                    .addFormDataPart("file", fileName, RequestBody.create(MediaType.parse("multipart/form-data"), new File(filePath)))
                    .build();

        }else if ( fileName.contains("ftime")){
            body= new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("project", getproject)
                    .addFormDataPart("app_key", getAppkey)
                    .addFormDataPart("data_type", "2")
                    .addFormDataPart("file", fileName, RequestBody.create(MediaType.parse("multipart/form-data"), new File(filePath)))
                    .build();

        }else if ( fileName.contains("jank")){
            body= new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("project", getproject)
                    .addFormDataPart("app_key", getAppkey)
                    .addFormDataPart("data_type", "3")
                    .addFormDataPart("file", fileName, RequestBody.create(MediaType.parse("multipart/form-data"), new File(filePath)))
                    .build();

        }else if ( fileName.contains("context")){
            body= new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("project", getproject)
                    .addFormDataPart("app_key", getAppkey)
                    .addFormDataPart("data_type", "4")
                    .addFormDataPart("file", fileName, RequestBody.create(MediaType.parse("multipart/form-data"), new File(filePath)))
                    .build();

        }else if (fileName.contains("unexpected_crash")) {
            body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("project", getproject)
                    .addFormDataPart("app_key", getAppkey)
                    .addFormDataPart("data_type", "5")
                    .addFormDataPart("file", fileName, RequestBody.create(MediaType.parse("multipart/form-data"), new File(filePath)))
                    .build();

        }

        // null when no branch matched, or when the arguments were empty.
        return body;
    }

    private Request createRequest(RequestBody body) {
        LogUtil.i("RUM","FileRequest [createRequest] start");

        // Propagates the null body as a null request. execute_syn then fails inside its try block
        // and returns null, so handleResponse reports -1.
        if (body == null) {
            LogUtil.i("RUM","FileRequest [createRequest] param error");

            return null;
        }

        // Each request carries a fresh random UUID in its Authorization header. mUrl must be set
        // through setmUrl before exce runs.
        Request request = new Request.Builder()
                .header("Authorization", "Client-ID " + UUID.randomUUID())
                .url(mUrl)
                .post(body)
                .build();

        return request;
    }

    @Override
    public void exce() {
        LogUtil.i("RUM","FileRequest [exce] start");

        // Runs synchronously: the network call and the callback both finish before exce returns,
        // which keeps the NetProxy worker busy for the whole upload.
        RequestBody body = createRequestBody(mFilePath,mFileName);

        Request request = createRequest(body);

        Response response = OkHttpProxy.getInstance().execute_syn(request);

        handleResponse(response);
    }

    @Override
    public void handleResponse(Response response) {
        LogUtil.i("RUM","FileRequest [handleResponse] start");
        LogUtil.i("RUM","FileRequest [handleResponse] mFilePath = " + mFilePath + ", mFileName=" + mFileName);

        NetCallbackImpl callback = getmNetCallbackImpl();

        // 网络出错,timeout等出错时
        if (response == null) {
            // A null response covers timeouts, connection errors and the null-request case. The
            // file stays on disk and the callback gets -1.
            LogUtil.i("RUM","FileRequest [handleResponse] mFilePath = " + mFilePath + ", mFileName=" + mFileName + ", 上传失败");
            if (callback != null) {
                LogUtil.i("RUM","FileRequest [handleResponse] onNetCallback  mFilePath = " + mFilePath + ", mFileName=" + mFileName);

                callback.onNetCallback(-1,"mFilePath = " + mFilePath + ", mFileName=" + mFileName);
            }

            return;
        }

        // 获取状态码
        int code = response.code();

        // 对于响应数据处理
        if (200 == code) { // 成功
            LogUtil.i("RUM","NetZipRequest [onResponseHandle] mFilePath = " + mFilePath + ", mFileName=" + mFileName + ", 上传成功 code=" + code);
            // Only the status code is needed here, so the response is closed without reading the
            // body.
            response.close();

            File file = new File(mFilePath);
            if (file.exists()) {
                LogUtil.i("RUM","NetZipRequest [onResponseHandle] 已上传成功，本地删除zip包=" + mFilePath + ", mFileName=" + mFileName);

                // The local file is removed only after a 200. The boolean result is logged but not
                // acted on.
                boolean result = file.delete();
                LogUtil.i("RUM","NetZipRequest [onResponseHandle] 删除结果 result=" + result);
            }
        } else { // 错误
            try {
                String message = response.body().string();// 注意，response只能被read一次
                LogUtil.i("RUM","NetZipRequest [onResponseHandle] mFilePath = " + mFilePath + ", mFileName=" + mFileName + ", 上传失败 code=" + code + ", response=" + message);

                // A non-JSON body throws here and is caught below, so the file is kept.
                JSONObject js = new JSONObject(message);
                // Error bodies whose JSON "code" is 1100 or more cause the local file to be
                // deleted. For example, {"code":1101} deletes it, while {"code":1000} or a body
                // without "code" keeps it.
                if (js.has("code") && js.optInt("code") >= 1100) {
                    boolean result = new File(mFilePath).delete();
                    LogUtil.i("RUM","NetZipRequest [onResponseHandle] 上传失败 删除结果 result=" + result);
                }

            } catch (Exception e) {
                LogUtil.i("RUM","NetZipRequest [onResponseHandle] Exception=" + e.toString());
                e.printStackTrace();
            }
        }

        // Reached for every non-null response, including errors and JSON failures, with the HTTP
        // status such as 200, 400 or 500.
        if (callback != null) {
            LogUtil.i("RUM","FileRequest [handleResponse] onNetCallback  mFilePath = " + mFilePath + ", mFileName=" + mFileName);

            callback.onNetCallback(code,"mFilePath = " + mFilePath + ", mFileName=" + mFileName);
        }
    }
}
