package com.galtelix.roar.network.provider.api;

import com.galtelix.roar.network.provider.ApiProvider;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class RoarRetrofitProvider implements ApiProvider<Retrofit> {

    private Retrofit retrofit;

    @Override
    public Retrofit create() {
        // Caches per provider instance. RetrofitManager keeps the result, so this normally builds
        // once per class.
        if (retrofit == null) {
            OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
            builder.a(1L, TimeUnit.MINUTES).b(1L, TimeUnit.MINUTES).c(1L, TimeUnit.MINUTES);

            // The base URL ends in "/" as Retrofit requires; the relative paths in RoarApi resolve
            // under it.
            retrofit = new Retrofit.Builder()
                    .baseUrl("https://www.service.example/apiv2/")
                    .client(builder.build())
                    .addConverterFactory(JacksonConverterFactory.create())
                    .build();
        }

        return retrofit;
    }
}
