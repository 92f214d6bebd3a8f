/*
 * Hands out one Retrofit instance per ApiProvider class, building it on first request and caching
 * it in a process-wide singleton.
 */
package com.galtelix.roar.network;

import android.util.Log;

import com.galtelix.roar.network.provider.ApiProvider;

import retrofit2.Retrofit;

public class RetrofitManager {

    private static final String TAG = "a";

    private android.support.v4.util.ArrayMap<Class<? extends ApiProvider<Retrofit>>, Retrofit> retrofitCache = new android.support.v4.util.ArrayMap<>();

    private RetrofitManager() {
    }

    public static RetrofitManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The provider is instantiated through its public no-argument constructor only on a cache
     * miss; if that or create() throws, the exception is logged, null is returned and nothing is
     * cached, so the next call tries again.
     */
    public Retrofit getRetrofit(Class<? extends ApiProvider<Retrofit>> serverClass) {
        Retrofit retrofit = retrofitCache.get(serverClass);

        if (retrofit == null) {
            try {
                ApiProvider<Retrofit> provider = serverClass.getConstructor().newInstance();
                retrofit = provider.create();
                retrofitCache.put(serverClass, retrofit);

            } catch (Exception e) {
                Log.d(TAG, null, e);
            }
        }

        return retrofit;
    }

    public static class SingletonHolder {
        public static final RetrofitManager INSTANCE = new RetrofitManager();
    }
}
