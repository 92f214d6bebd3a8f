/*
 * Builds an E; RetrofitManager caches the Retrofit that providers return.
 */
package com.galtelix.roar.network.provider;

public interface ApiProvider<E> {
    E create();
}
