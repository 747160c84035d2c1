package com.ua.obvalin.rnet.api2;

import com.ua.obvalin.rnet.AppUtils;
import com.ua.obvalin.tv_client.proto.MediaServer.GetFavoriteMovieRequest;
import com.ua.obvalin.tv_client.proto.MediaServer.GetFavoriteMovieResponse;
import com.ua.obvalin.tv_client.proto.MediaServer.GetGenreMoviesRequest;
import com.ua.obvalin.tv_client.proto.MediaServer.GetGenreMoviesResponse;
import com.ua.obvalin.tv_client.proto.MediaServer.GetGenresRequest;
import com.ua.obvalin.tv_client.proto.MediaServer.GetGenresResponse;
import com.ua.obvalin.tv_client.proto.MediaServer.GetLastWatchListRequest;
import com.ua.obvalin.tv_client.proto.MediaServer.GetLastWatchListResponse;
import com.ua.obvalin.tv_client.proto.MediaServer.GetMovieInfoRequest;
import com.ua.obvalin.tv_client.proto.MediaServer.GetMovieInfoResponse;
import com.ua.obvalin.tv_client.proto.MediaServer.GetMovieLinkRequest;
import com.ua.obvalin.tv_client.proto.MediaServer.GetMovieLinkResponse;
import com.ua.obvalin.tv_client.proto.MediaServer.GetMovieWatchInfoRequest;
import com.ua.obvalin.tv_client.proto.MediaServer.GetMovieWatchInfoResponse;
import com.ua.obvalin.tv_client.proto.MediaServer.GetRecommendedMoviesRequest;
import com.ua.obvalin.tv_client.proto.MediaServer.GetRecommendedMoviesResponse;
import com.ua.obvalin.tv_client.proto.MediaServer.MediaSortMode;
import com.ua.obvalin.tv_client.proto.MediaServer.MovieWatchInfo;
import com.ua.obvalin.tv_client.proto.MediaServer.UpdateFavoriteMovieRequest;
import com.ua.obvalin.tv_client.proto.MediaServer.UpdateFavoriteMovieResponse;
import com.ua.obvalin.tv_client.proto.MediaServer.UpdateMovieWatchInfoRequest;
import com.ua.obvalin.tv_client.proto.MediaServer.UpdateMovieWatchInfoResponse;

import d.b.o;

import java.util.List;

/**
 * Several nested type names (GenreMoviesService, MovieInfoService, RecommendedMoviesService) also
 * exist in MovieServerApi with different endpoints. Check which outer class an import refers to.
 */
public class MediaServerApi
{
    /**
     * Endpoint paths are relative to the base of the shared client from AppUtils.getApiClient().
     */
    public interface GenresService
    {
        @o(a = "MediaServerService/GetGenres")
        d.b_2<GetGenresResponse> getGenres(@d.b.a_2 GetGenresRequest request);
    }

    static public GenresService getGenresService()
    {
        return AppUtils.getApiClient().a(GenresService.class);
    }

    /**
     * Icons are always requested for genres.
     */
    static public GetGenresRequest buildGenresRequest(String auth)
    {
        return GetGenresRequest.newBuilder().setAuth(auth).setNeedIcons(true).build();
    }

    public interface GenreMoviesService
    {
        @o(a = "MediaServerService/GetGenreMovies")
        d.b_2<GetGenreMoviesResponse> getGenreMovies(@d.b.a_2 GetGenreMoviesRequest request);
    }

    public interface MovieInfoService
    {
        @o(a = "MediaServerService/GetMovieInfo")
        d.b_2<GetMovieInfoResponse> getMovieInfo(@d.b.a_2 GetMovieInfoRequest request);
    }

    static public MovieInfoService getMovieInfoService()
    {
        return AppUtils.getApiClient().a(MovieInfoService.class);
    }

    public interface MovieLinkService
    {
        @o(a = "MediaServerService/GetMovieLink")
        d.b_2<GetMovieLinkResponse> getMovieLink(@d.b.a_2 GetMovieLinkRequest request);
    }

    static public MovieLinkService getMovieLinkService()
    {
        return AppUtils.getApiClient().a(MovieLinkService.class);
    }

    /**
     * All three ids are always set. The request has no optional parts.
     */
    static public GetMovieLinkRequest buildMovieLinkRequest(String auth, int movieId, int releaseId, int linkId)
    {
        return GetMovieLinkRequest.newBuilder().setAuth(auth).setMovieId(movieId).setReleaseId(releaseId)
                .setLinkId(linkId).build();
    }

    public interface FavoriteMovieService
    {
        @o(a = "MediaServerService/GetFavoriteMovie")
        d.b_2<GetFavoriteMovieResponse> getFavoriteMovie(@d.b.a_2 GetFavoriteMovieRequest request);
    }

    static public FavoriteMovieService getFavoriteMovieService()
    {
        return AppUtils.getApiClient().a(FavoriteMovieService.class);
    }

    static public GetFavoriteMovieRequest buildFavoriteMovieRequest(String auth)
    {
        return GetFavoriteMovieRequest.newBuilder().setAuth(auth).build();
    }

    public interface UpdateFavoriteService
    {
        @o(a = "MediaServerService/UpdateFavoriteMovie")
        d.b_2<UpdateFavoriteMovieResponse> updateFavoriteMovie(@d.b.a_2 UpdateFavoriteMovieRequest request);
    }

    static public UpdateFavoriteService getUpdateFavoriteService()
    {
        return AppUtils.getApiClient().a(MediaServerApi.UpdateFavoriteService.class);
    }

    /**
     * The request carries exactly one movie id, in either the add list or the delete list, never
     * both. To change several favourites, send several requests or build the message directly.
     */
    static public UpdateFavoriteMovieRequest buildUpdateFavoriteMovieRequest(String auth, boolean add, int movieId)
    {
        if (add)
            return UpdateFavoriteMovieRequest.newBuilder().setAuth(auth).addToAdd(movieId).build();
        else
            return UpdateFavoriteMovieRequest.newBuilder().setAuth(auth).addToDelete(movieId).build();
    }

    public interface LastWatchListService
    {
        @o(a = "MediaServerService/GetLastWatchList")
        d.b_2<GetLastWatchListResponse> getLastWatchList(@d.b.a_2 GetLastWatchListRequest request);
    }

    static public LastWatchListService getLastWatchListService()
    {
        return AppUtils.getApiClient().a(MediaServerApi.LastWatchListService.class);
    }

    /**
     * At most 200 entries are requested, and the limit is fixed here.
     */
    static public GetLastWatchListRequest buildLastWatchListRequest(String auth)
    {
        return GetLastWatchListRequest.newBuilder().setAuth(auth).setCountLimit(200).build();
    }

    public interface MovieWatchInfoService
    {
        @o(a = "MediaServerService/GetMovieWatchInfo")
        d.b_2<GetMovieWatchInfoResponse> getMovieWatchInfo(@d.b.a_2 GetMovieWatchInfoRequest request);
    }

    static public MediaServerApi.MovieWatchInfoService getMovieWatchInfoService()
    {
        return AppUtils.getApiClient().a(MediaServerApi.MovieWatchInfoService.class);
    }

    static public GetMovieWatchInfoRequest buildGetMovieWatchInfoRequest(String auth)
    {
        return GetMovieWatchInfoRequest.newBuilder().setAuth(auth).build();
    }

    public interface UpdateWatchInfoService
    {
        @o(a = "MediaServerService/UpdateMovieWatchInfo")
        d.b_2<UpdateMovieWatchInfoResponse> updateMovieWatchInfo(@d.b.a_2 UpdateMovieWatchInfoRequest request);
    }

    /**
     * Wraps exactly one MovieWatchInfo entry. Several positions need several calls.
     */
    static public UpdateMovieWatchInfoRequest buildUpdateMovieWatchInfoRequest(String auth, int movieId,
                                                                               int releaseId, int linkId,
                                                                               long lastTime, int lastPos)
    {
        return UpdateMovieWatchInfoRequest.newBuilder().setAuth(auth)
                .addInfo(buildMovieWatchInfo(movieId, releaseId, linkId, lastTime, lastPos)).build();
    }

    /**
     * lastTime is a long and lastPos an int. Both are passed through unchanged.
     */
    static private MovieWatchInfo buildMovieWatchInfo(int movieId, int releaseId, int linkId, long lastTime, int lastPos)
    {
        return MovieWatchInfo.newBuilder().setMovieId(movieId).setReleaseId(releaseId).setLinkId(linkId)
                .setLastTime(lastTime).setLastPos(lastPos).build();
    }

    static public UpdateWatchInfoService getUpdateWatchInfoService()
    {
        return AppUtils.getApiClient().a(MediaServerApi.UpdateWatchInfoService.class);
    }

    public interface RecommendedMoviesService
    {
        @o(a = "MediaServerService/GetRecommendedMovies")
        d.b_2<GetRecommendedMoviesResponse> getRecommendedMovies(@d.b.a_2 GetRecommendedMoviesRequest request);
    }

    static public RecommendedMoviesService getRecommendedMoviesService()
    {
        return AppUtils.getApiClient().a(MediaServerApi.RecommendedMoviesService.class);
    }

    static public GetRecommendedMoviesRequest buildRecommendedMoviesRequest(String auth)
    {
        return GetRecommendedMoviesRequest.newBuilder().setAuth(auth).build();
    }

    static public GenreMoviesService getGenreMoviesService()
    {
        return AppUtils.getApiClient().a(GenreMoviesService.class);
    }

    /**
     * sortMode is passed straight into the builder.
     */
    static public GetGenreMoviesRequest buildGenreMoviesRequest(String auth, int genreId,
                                                                MediaSortMode sortMode)
    {
        return GetGenreMoviesRequest.newBuilder().setAuth(auth).setGenreId(genreId).setSortMode(sortMode).build();
    }

    static public GetMovieInfoRequest buildMovieInfoRequest(String auth, List<Integer> movies)
    {
        return GetMovieInfoRequest.newBuilder().setAuth(auth).addAllMovies(movies).build();
    }
}
