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
            builder.connectTimeout(1L, TimeUnit.MINUTES).readTimeout(1L, TimeUnit.MINUTES).writeTimeout(1L, TimeUnit.MINUTES);

            // The base URL ends in "/" as Retrofit requires; the relative paths in RoarApi resolve
            // under it. The roar.server.url system property, when set, replaces the server.
            String server = System.getProperty("roar.server.url");
            retrofit = new Retrofit.Builder()
                    .baseUrl(server != null ? server + "/apiv2/" : "https://www.service.example/apiv2/")
                    .client(builder.build())
                    .addConverterFactory(JacksonConverterFactory.create())
                    .build();
        }

        return retrofit;
    }
}
