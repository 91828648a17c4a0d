/*
 * Lazily created singleton that sends asynchronous HTTP requests through one shared OkHttp client,
 * with a 10-second connect timeout and a 20-second read timeout. Each request copies token and
 * lang from the "login" SharedPreferences into headers, defaulting to an empty token and zh_cn.
 * Results reach the caller's Callback on OkHttp's background thread, not the UI thread.
 */
package com.zentetor.honglinapp;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class OkHttpManager {
    private static final OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();
    private Application application;
    public void setApplication(Application application) {
        this.application = application;
    }
    
    /**
     * The JVM initializes this holder only on the first getInstance call, which gives lazy,
     * thread-safe creation without locking.
     */
    private static class OkHttpManagerHolder{
        private static final OkHttpManager manager=new OkHttpManager();
    }

    
    public static OkHttpManager getInstance(){
        return OkHttpManagerHolder.manager;
    }
    
    public void postOkHttpRequest(Context context,  String url,  RequestBody body,  Callback callback) {
        SharedPreferences loginpref = context.getSharedPreferences("login", Context.MODE_PRIVATE);
        Request.Builder builder =new Request.Builder()
                .addHeader("token",loginpref.getString("token",""))
                .addHeader("lang",loginpref.getString("lang","zh_cn"))
                .url(url);
        // With a null body the builder keeps its default GET method, so the same entry point also
        // serves GET requests.
        if (body!=null){
            builder.post(body);
        }
        Request request =builder.build();
        okHttpClient.newCall(request).enqueue(callback);
    }
}
