/*
 * Client for the movie server's endpoints under MovieServerService: configuration, movies by
 * genre, movie details, recommendations and playback links. Static getters create each Retrofit
 * proxy from AppUtils.getApiClient. Static builders fill the matching protobuf request, each
 * beginning with the auth string, and the interfaces themselves sit at the bottom of the class.
 * The interface names repeat ones in MediaServerApi but post to different paths and use the
 * MovieServer proto types.
 */
package com.ua.obvalin.rnet.api2;

import com.ua.obvalin.rnet.AppUtils;
import com.ua.obvalin.tv_client.proto.MovieServer.GetConfigurationRequest;
import com.ua.obvalin.tv_client.proto.MovieServer.GetConfigurationResponse;
import com.ua.obvalin.tv_client.proto.MovieServer.GetGenreMoviesRequest;
import com.ua.obvalin.tv_client.proto.MovieServer.GetGenreMoviesResponse;
import com.ua.obvalin.tv_client.proto.MovieServer.GetLinkRequest;
import com.ua.obvalin.tv_client.proto.MovieServer.GetLinkResponse;
import com.ua.obvalin.tv_client.proto.MovieServer.GetMovieInfoRequest;
import com.ua.obvalin.tv_client.proto.MovieServer.GetMovieInfoResponse;
import com.ua.obvalin.tv_client.proto.MovieServer.GetRecommendedMoviesRequest;
import com.ua.obvalin.tv_client.proto.MovieServer.GetRecommendedMoviesResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

import java.util.List;

public class MovieServerApi
{
    static public ConfigurationService getConfigurationService()
    {
        // Each getter here creates a new proxy per call; the Call it produces must still be run by
        // the caller.
        return AppUtils.getApiClient().create(ConfigurationService.class);
    }

    static public GetConfigurationRequest buildConfigurationRequest(String auth)
    {
        return GetConfigurationRequest.newBuilder().setAuth(auth).build();
    }

    static public GenreMoviesService getGenreMoviesService()
    {
        return AppUtils.getApiClient().create(GenreMoviesService.class);
    }

    static public GetGenreMoviesRequest buildGenreMoviesRequest(String auth, int genre)
    {
        // Only the genre id is set; no sort mode exists in this request, unlike the media
        // server's.
        return GetGenreMoviesRequest.newBuilder().setAuth(auth).setGenreId(genre).build();
    }

    static public GetMovieInfoRequest buildPagedMovieInfoRequest(String auth, List<Integer> movies, int offset)
    {
        // Sends every given id with the caller's offset and a fixed limit of 50; paging forward is
        // up to the caller changing offset.
        return GetMovieInfoRequest.newBuilder().setAuth(auth).addAllMovies(movies).setOffset(offset).setLimit(50)
                .build();
    }

    static public MovieInfoService getMovieInfoService()
    {
        return AppUtils.getApiClient().create(MovieInfoService.class);
    }

    static public GetMovieInfoRequest buildMovieInfoRequest(String auth, List<Integer> movies)
    {
        // Unpaged form: neither offset nor limit is set.
        return GetMovieInfoRequest.newBuilder().setAuth(auth).addAllMovies(movies).build();
    }

    static public RecommendedMoviesService getRecommendedMoviesService()
    {
        return AppUtils.getApiClient().create(RecommendedMoviesService.class);
    }

    static public GetRecommendedMoviesRequest buildRecommendedMoviesRequest(String auth)
    {
        return GetRecommendedMoviesRequest.newBuilder().setAuth(auth).build();
    }

    static public LinkService getLinkService()
    {
        return AppUtils.getApiClient().create(LinkService.class);
    }

    static public GetLinkRequest buildLinkRequest(String auth, int movie, int partner)
    {
        // partner is sent as the ownerId; episode and session are left unset.
        return GetLinkRequest.newBuilder().setAuth(auth).setMovieId(movie).setOwnerId(partner).build();
    }

    static public GetLinkRequest buildEpisodeLinkRequest(String auth, int movie, int partner, int series)
    {
        // Same as buildLinkRequest with series added as the episodeId.
        return GetLinkRequest.newBuilder().setAuth(auth).setMovieId(movie).setOwnerId(partner).setEpisodeId(series)
                .build();
    }

    static public GetLinkRequest buildSessionLinkRequest(String auth, int movie, int partner, String sessionId)
    {
        // Same as buildLinkRequest with the session id added; no episode is set.
        return GetLinkRequest.newBuilder().setAuth(auth).setMovieId(movie).setOwnerId(partner)
                .setSessionId(sessionId).build();
    }

    public interface LinkService
    {
        /**
         * Link endpoint shared by all three link builders above.
         */
        @POST("MovieServerService/GetLink")
        Call<GetLinkResponse> getLink(@Body GetLinkRequest request);
    }

    public interface MovieInfoService
    {
        @POST("MovieServerService/GetMovieInfo")
        Call<GetMovieInfoResponse> getMovieInfo(@Body GetMovieInfoRequest request);
    }

    public interface RecommendedMoviesService
    {
        @POST("MovieServerService/GetRecommendedMovies")
        Call<GetRecommendedMoviesResponse> getRecommendedMovies(@Body GetRecommendedMoviesRequest request);
    }

    public interface GenreMoviesService
    {
        @POST("MovieServerService/GetGenreMovies")
        Call<GetGenreMoviesResponse> getGenreMovies(@Body GetGenreMoviesRequest request);
    }

    public interface ConfigurationService
    {
        @POST("MovieServerService/GetConfiguration")
        Call<GetConfigurationResponse> getConfiguration(@Body GetConfigurationRequest request);
    }
}
