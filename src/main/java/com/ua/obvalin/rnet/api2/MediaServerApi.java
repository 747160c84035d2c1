/*
 * Client for the media server's movie catalogue, covering genres, movies by genre, movie details,
 * playback links, favourites, the last-watched list, watch progress and recommendations. Each
 * endpoint is a Retrofit interface that posts a protobuf request to a MediaServerService path.
 * Each interface has a static getter that creates its proxy from AppUtils.getApiClient, and the
 * public builders fill the request starting with the auth string. Callers build a request, get the
 * service and execute or enqueue the Call; the class holds no state of its own. MovieServerApi
 * declares interfaces with the same names on different paths, so references need the outer class
 * name.
 */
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

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

import java.util.List;

public class MediaServerApi
{
    /**
     * Genre list endpoint; its builder always asks for icons along with the genres.
     */
    public interface GenresService
    {
        @POST("MediaServerService/GetGenres")
        Call<GetGenresResponse> getGenres(@Body GetGenresRequest request);
    }

    static public GenresService getGenresService()
    {
        // Creates a new proxy on every call, like every other getter in this class.
        return AppUtils.getApiClient().create(GenresService.class);
    }

    static public GetGenresRequest buildGenresRequest(String auth)
    {
        return GetGenresRequest.newBuilder().setAuth(auth).setNeedIcons(true).build();
    }

    /**
     * Posts to the genre movies path; its getter and builder sit at the end of the class.
     */
    public interface GenreMoviesService
    {
        @POST("MediaServerService/GetGenreMovies")
        Call<GetGenreMoviesResponse> getGenreMovies(@Body GetGenreMoviesRequest request);
    }

    public interface MovieInfoService
    {
        @POST("MediaServerService/GetMovieInfo")
        Call<GetMovieInfoResponse> getMovieInfo(@Body GetMovieInfoRequest request);
    }

    static public MovieInfoService getMovieInfoService()
    {
        return AppUtils.getApiClient().create(MovieInfoService.class);
    }

    public interface MovieLinkService
    {
        @POST("MediaServerService/GetMovieLink")
        Call<GetMovieLinkResponse> getMovieLink(@Body GetMovieLinkRequest request);
    }

    static public MovieLinkService getMovieLinkService()
    {
        return AppUtils.getApiClient().create(MovieLinkService.class);
    }

    /**
     * Identifies one playable link by movie, release and link id, the same triple that
     * buildUpdateMovieWatchInfoRequest later sends back with watch progress.
     */
    static public GetMovieLinkRequest buildMovieLinkRequest(String auth, int movieId, int releaseId, int linkId)
    {
        return GetMovieLinkRequest.newBuilder().setAuth(auth).setMovieId(movieId).setReleaseId(releaseId)
                .setLinkId(linkId).build();
    }

    public interface FavoriteMovieService
    {
        @POST("MediaServerService/GetFavoriteMovie")
        Call<GetFavoriteMovieResponse> getFavoriteMovie(@Body GetFavoriteMovieRequest request);
    }

    static public FavoriteMovieService getFavoriteMovieService()
    {
        return AppUtils.getApiClient().create(FavoriteMovieService.class);
    }

    static public GetFavoriteMovieRequest buildFavoriteMovieRequest(String auth)
    {
        // Reading favourites needs only the auth string.
        return GetFavoriteMovieRequest.newBuilder().setAuth(auth).build();
    }

    public interface UpdateFavoriteService
    {
        @POST("MediaServerService/UpdateFavoriteMovie")
        Call<UpdateFavoriteMovieResponse> updateFavoriteMovie(@Body UpdateFavoriteMovieRequest request);
    }

    static public UpdateFavoriteService getUpdateFavoriteService()
    {
        return AppUtils.getApiClient().create(MediaServerApi.UpdateFavoriteService.class);
    }

    /**
     * With add true the movie id goes into the toAdd list, otherwise into toDelete, so each
     * request carries exactly one id in exactly one list. Example: add false, movieId 12 gives an
     * empty toAdd and toDelete holding 12.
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
        @POST("MediaServerService/GetLastWatchList")
        Call<GetLastWatchListResponse> getLastWatchList(@Body GetLastWatchListRequest request);
    }

    static public LastWatchListService getLastWatchListService()
    {
        return AppUtils.getApiClient().create(MediaServerApi.LastWatchListService.class);
    }

    static public GetLastWatchListRequest buildLastWatchListRequest(String auth)
    {
        // Always sends a count limit of 200; no other limit can be chosen through this builder.
        return GetLastWatchListRequest.newBuilder().setAuth(auth).setCountLimit(200).build();
    }

    public interface MovieWatchInfoService
    {
        @POST("MediaServerService/GetMovieWatchInfo")
        Call<GetMovieWatchInfoResponse> getMovieWatchInfo(@Body GetMovieWatchInfoRequest request);
    }

    static public MediaServerApi.MovieWatchInfoService getMovieWatchInfoService()
    {
        return AppUtils.getApiClient().create(MediaServerApi.MovieWatchInfoService.class);
    }

    static public GetMovieWatchInfoRequest buildGetMovieWatchInfoRequest(String auth)
    {
        // Only auth is set; no movie ids are added to the request.
        return GetMovieWatchInfoRequest.newBuilder().setAuth(auth).build();
    }

    public interface UpdateWatchInfoService
    {
        @POST("MediaServerService/UpdateMovieWatchInfo")
        Call<UpdateMovieWatchInfoResponse> updateMovieWatchInfo(@Body UpdateMovieWatchInfoRequest request);
    }

    /**
     * Sends a single MovieWatchInfo built from the arguments; lastTime and lastPos pass through
     * unchanged, so the caller decides their units.
     */
    static public UpdateMovieWatchInfoRequest buildUpdateMovieWatchInfoRequest(String auth, int movieId,
                                                                               int releaseId, int linkId,
                                                                               long lastTime, int lastPos)
    {
        return UpdateMovieWatchInfoRequest.newBuilder().setAuth(auth)
                .addInfo(buildMovieWatchInfo(movieId, releaseId, linkId, lastTime, lastPos)).build();
    }

    /**
     * Builds the one info record, always setting all five fields.
     */
    static private MovieWatchInfo buildMovieWatchInfo(int movieId, int releaseId, int linkId, long lastTime, int lastPos)
    {
        return MovieWatchInfo.newBuilder().setMovieId(movieId).setReleaseId(releaseId).setLinkId(linkId)
                .setLastTime(lastTime).setLastPos(lastPos).build();
    }

    static public UpdateWatchInfoService getUpdateWatchInfoService()
    {
        return AppUtils.getApiClient().create(MediaServerApi.UpdateWatchInfoService.class);
    }

    public interface RecommendedMoviesService
    {
        @POST("MediaServerService/GetRecommendedMovies")
        Call<GetRecommendedMoviesResponse> getRecommendedMovies(@Body GetRecommendedMoviesRequest request);
    }

    static public RecommendedMoviesService getRecommendedMoviesService()
    {
        return AppUtils.getApiClient().create(MediaServerApi.RecommendedMoviesService.class);
    }

    /**
     * Recommendations need only the auth string.
     */
    static public GetRecommendedMoviesRequest buildRecommendedMoviesRequest(String auth)
    {
        return GetRecommendedMoviesRequest.newBuilder().setAuth(auth).build();
    }

    static public GenreMoviesService getGenreMoviesService()
    {
        return AppUtils.getApiClient().create(GenreMoviesService.class);
    }

    /**
     * genreId picks the genre and sortMode is forwarded unchanged as the requested ordering.
     */
    static public GetGenreMoviesRequest buildGenreMoviesRequest(String auth, int genreId,
                                                                MediaSortMode sortMode)
    {
        return GetGenreMoviesRequest.newBuilder().setAuth(auth).setGenreId(genreId).setSortMode(sortMode).build();
    }

    /**
     * Puts every id into one request with no offset or limit, unlike MovieServerApi's paged
     * variant.
     */
    static public GetMovieInfoRequest buildMovieInfoRequest(String auth, List<Integer> movies)
    {
        return GetMovieInfoRequest.newBuilder().setAuth(auth).addAllMovies(movies).build();
    }
}
