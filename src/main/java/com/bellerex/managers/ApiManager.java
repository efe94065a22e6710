/*
 * Builds one shared Retrofit client for the REST API and hands it out through getRestApi. The
 * private constructor wires together three pieces: a Gson instance with custom deserializers for
 * User, Vote, Notification, Place and Game; an OkHttp client that adds device, app and user
 * headers to each request; and a 10 MiB disk cache. It then creates the WinksRestApi proxy.
 * getInstance creates the manager on its first call and returns that same instance afterwards.
 */
package com.bellerex.managers;

import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.bellerex.WinksApplication;
import com.bellerex.config.Config;
import com.bellerex.models.Game;
import com.bellerex.models.GameDeserializer;
import com.bellerex.models.Notification;
import com.bellerex.models.NotificationDeserializer;
import com.bellerex.models.Place;
import com.bellerex.models.PlaceDeserializer;
import com.bellerex.models.User;
import com.bellerex.models.UserDeserializer;
import com.bellerex.models.Vote;
import com.bellerex.models.VoteDeserializer;
import com.bellerex.utilities.WinksRestApi;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiManager {

    /**
     * Set on the first getInstance call and reused by all later calls.
     */
    private static ApiManager INSTANCE;
    private WinksRestApi winksRestApi;

    public static ApiManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ApiManager();
        }
        return INSTANCE;
    }

    private ApiManager() {

        // Retrofit's converter uses this Gson, so responses containing these types go through the
        // custom deserializers; User here is built with UserDeserializer(true).
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(User.class, new UserDeserializer(true))
                .registerTypeAdapter(Vote.class, new VoteDeserializer())
                .registerTypeAdapter(Notification.class, new NotificationDeserializer())
                .registerTypeAdapter(Place.class, new PlaceDeserializer())
                .registerTypeAdapter(Game.class, new GameDeserializer())
                .create();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        Interceptor headerInterceptor = new Interceptor() {

            @Override
            public Response intercept(Chain chain) throws IOException {

                // Read on every request, so a web id stored after the client was built is still
                // sent; a missing value goes out as an empty x-webid header.
                String userWebId = SharedPrefManager.INSTANCE.getStringSharedPreference(SharedPrefManager.INSTANCE.getUSER_WEB_ID());
                userWebId = (userWebId == null) ? "" : userWebId;
                Request original = chain.request();

                // header() replaces any same-named header already on the request.
                Request request = original.newBuilder()
                        .header("x-ostype", "Android")
                        .header("x-osversion", "" + Build.VERSION.SDK_INT)
                        .header("x-appversion", "5.0.3")
                        .header("x-webid", userWebId)
                        .build();

                return chain.proceed(request);
            }
        };

        builder.addInterceptor(headerInterceptor);
        // createCache returns null when the cache directory can't be used, and OkHttp then runs
        // without a cache.
        builder.cache(createCache());
        OkHttpClient client = builder.build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(Config.INSTANCE.getSERVER_URL())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build();

        winksRestApi = retrofit.create(WinksRestApi.class);
    }

    /**
     * Places the cache in an http-cache folder under the app cache directory; any exception is
     * logged and null is returned instead.
     */
    private Cache createCache() {
        Cache cache = null;

        try {
            cache = new Cache(new File(WinksApplication.INSTANCE.getCacheDir(), "http-cache"), 10 * 1024 * 1024); // 10 MiB
        } catch (Exception e) {
            Log.e(Config.INSTANCE.getLOG_TAG(), "Could not create Cache!");
        }

        return cache;
    }

    public WinksRestApi getRestApi() {
        return winksRestApi;
    }
}
