/*
 * Prepares the search call on the shared API client: buildSearchRequest puts the auth token and
 * query text into the protobuf request, and getSearchService returns a Retrofit service that posts
 * that request to the search endpoint.
 */
package com.ua.obvalin.rnet;

import com.ua.obvalin.tv_client.proto.Search;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public class SearchRequests {

    public interface SearchService {
        @POST("SearchServerService/Search")
        Call<Search.SuperSearchResponse> search(@Body Search.SuperSearchRequest request);
    }

    public static SearchService getSearchService() {
        return AppUtils.getApiClient().create(SearchService.class);
    }

    public static Search.SuperSearchRequest buildSearchRequest(String token, String query) {
        return Search.SuperSearchRequest.newBuilder()
                .setAuth(token)
                .setQuery(query)
                .build();
    }
}
