/*
 * Loads catalogue content for the app's screens and fetches the remote app config. The bulk screen
 * loaders (home, TV, movies) build one blocking Retrofit task per row and run them on a shared
 * five-thread pool through executeParallelTasks. Each task writes its list into one field of a
 * content holder, and a single result is posted to the main thread once every task has finished.
 * Detail, search and translation lookups instead enqueue single Retrofit calls, and a successful
 * details call is followed by an images call. fetchAppConfig reads a wrapper JSON over
 * HttpURLConnection and base64url-decodes its payload into AppConfig.
 */
package com.norrotec.rplayer.features.home;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.norrotec.rplayer.features.api.TmdbApiService;
import com.norrotec.rplayer.features.appconfig.AppConfigManager;
import com.norrotec.rplayer.features.search.SearchFilters;
import com.norrotec.rplayer.helpers.DomainHelper;
import com.norrotec.rplayer.models.Actor;
import com.norrotec.rplayer.models.AppConfig;
import com.norrotec.rplayer.models.Constants;
import com.norrotec.rplayer.models.ImagesResponse;
import com.norrotec.rplayer.models.Keys;
import com.norrotec.rplayer.models.Movie;
import com.norrotec.rplayer.models.PaginatedResponse;
import com.norrotec.rplayer.models.SeasonDetails;
import com.norrotec.rplayer.models.TvShow;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ContentRepository {

    static {
        // Runs once, when the class is first initialised, and loads the native library behind the
        // native methods declared below. If the library cannot be found, it throws
        // UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("reezn");
    }

    /**
     * Holds the application context, so keeping it for the repository's whole lifetime does not
     * hold on to an Activity. It is used only to read shared preferences.
     */
    private final Context context;
    /**
     * Package-private so the nested handler classes can start image calls through
     * repository.apiService. The reference is captured once, in the constructor.
     */
    final TmdbApiService apiService;
    /**
     * Shared by the bulk loaders and fetchAppConfig. With nine home tasks, at most five run at
     * once and the rest wait in the pool's queue.
     */
    private final ExecutorService executor;
    private final Gson gson = new Gson();
    /**
     * Posts results from executeParallelTasks and fetchAppConfig onto the main looper, so those
     * callbacks always run on the UI thread.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Gson target for the config reply. Only payload is read in this class; fetchAppConfig decodes
     * it.
     */
    public static class EncryptedPayloadWrapper {
        @SerializedName("updated")
        public String updated;
        @SerializedName("payload")
        public String payload;
        @SerializedName("signature")
        public String signature;

        /**
         * Gson can still build instances through this private no-arg constructor, while other code
         * cannot.
         */
        private EncryptedPayloadWrapper() {}
    }

    public ContentRepository(Context context) {
        this.context = context.getApplicationContext();
        this.apiService = AppConfigManager.getApiService();
        this.executor = Executors.newFixedThreadPool(5);
    }
    /**
     * Translation methods only ever call onDetailsLoaded, using null to mean no translation. The
     * other lookups call onDataNotAvailable on failure, and the message can be null when it comes
     * from Throwable.getMessage().
     */
    public interface DetailsCallback<T> {
        void onDetailsLoaded(T details);
        void onDataNotAvailable(String error);
    }
    public interface  LoadDataCallback{ void onDataLoaded (HomeContent content); void onDataLoadFailed(String error); }
    /**
     * Each field is written by exactly one task in fetchAllHomeContent. A field can stay null when
     * a response carries null results.
     */
    public static class  HomeContent{
        public List<Movie>  popularMovies; public List<TvShow>  popularTvShows;
        public List<TvShow>  bestTvShows; public List<TvShow>   topRatedTvShows;
        public List<Movie>  kidsMovies; public List<TvShow>  animeShows;
        public List<TvShow>  koreanDramas;
        public List<Movie>  bollywoodMovies; public List<TvShow>  turkishShows;
    }
    public interface AppConfigCallback { void onConfigLoaded(AppConfig config); void onConfigFailed(String error); }

    /**
     * The returned Runnable calls call.execute() on whichever pool thread runs it. A non-2xx
     * status, an empty body or an IOException all end up thrown as a RuntimeException, which
     * executeParallelTasks catches to mark the batch failed. On success the handler receives
     * body.results.
     */
    private <T> Runnable createApiTask(Call<TmdbApiService.ApiResponse<T>> call, Consumer<List<T>> successHandler) {
        return () -> {
            try {
                Response<TmdbApiService.ApiResponse<T>> response = call.execute();
                if (!response.isSuccessful() || response.body() == null) {
                    throw new RuntimeException("API Call Failed");
                }
                successHandler.accept(response.body().results);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    /**
     * Same contract as createApiTask, but for PaginatedResponse bodies. It blocks, throws on any
     * failure, and passes results to the handler.
     */
    private <T> Runnable createPaginatedTask(Call<PaginatedResponse<T>> call, Consumer<List<T>> successHandler) {
        return () -> {
            try {
                Response<PaginatedResponse<T>> response = call.execute();
                if (!response.isSuccessful() || response.body() == null) {
                    throw new RuntimeException("API Call Failed");
                }
                successHandler.accept(response.body().results);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    /**
     * The latch is sized to the task count, and each pool job counts down once whether it ran,
     * failed or was skipped, so await returns after the last job. Example: with nine tasks where
     * the third throws, the flag is set, jobs that have not started yet skip run, the latch
     * reaches zero, and onFailure receives the generic message. Jobs already running still finish
     * and may write their fields. An empty list gives a zero latch, so onSuccess is posted at
     * once.
     */
    private void executeParallelTasks(@NonNull List<Runnable> tasks, @NonNull Runnable onSuccess, @NonNull Consumer<String> onFailure) {
        CountDownLatch latch = new CountDownLatch(tasks.size());
        final AtomicBoolean isAnyTaskFailed = new AtomicBoolean(false);

        for (Runnable task : tasks) {
            // Once any task has failed, the remaining ones are skipped but still counted down
            executor.submit(() -> {
                if (!isAnyTaskFailed.get()) {
                    try {
                        task.run();
                    } catch (Exception e) {
                        isAnyTaskFailed.set(true);
                    }
                }
                // The countdown sits outside the if and the try, so skipped and failed jobs still
                // release the latch. Without that, await would never return.
                latch.countDown();
            });
        }

        // A separate thread does the waiting, so the blocking await ties up none of the five pool
        // threads the tasks run on.
        new Thread(() -> {
            try {
                latch.await();
                // Every countDown happens-before await returns, so the fields the tasks wrote are
                // visible to the main-thread callback.
                mainThreadHandler.post(() -> {
                    if (isAnyTaskFailed.get()) {
                        onFailure.accept("An error occurred during network execution.");
                    } else {
                        onSuccess.run();
                    }
                });
            } catch (InterruptedException e) {
                // Interruption while waiting is reported as a failure, with its own message.
                mainThreadHandler.post(() -> onFailure.accept("Execution interrupted."));
            }
        }).start();
    }

    /**
     * Runs on the pool. Any exception during fetch, parse or decode is swallowed and leaves config
     * null. A config counts as loaded only when it parsed and has non-null appDetails.
     */
    public void fetchAppConfig(@NonNull AppConfigCallback callback) {
        // The reply wraps the config: payload is the config JSON in base64url.
        executor.execute(() -> {
            AppConfig config = null;
            try {
                String json = fetchFromNetwork(DomainHelper.getConfigUrlNative());
                // fetchFromNetwork returns null on any failure. In that case the wrapper stays
                // null, decoding is skipped and the failure branch runs.
                EncryptedPayloadWrapper wrapper = json == null ? null : gson.fromJson(json, EncryptedPayloadWrapper.class);
                if (wrapper != null && wrapper.payload != null && !wrapper.payload.isEmpty()) {
                    // The flags accept the URL-safe alphabet ('-' and '_') with no '=' padding and
                    // no line breaks. Every four characters become three bytes, so a 10-character
                    // payload decodes to 6 + 1 = 7 bytes.
                    byte[] decoded = android.util.Base64.decode(wrapper.payload,
                            android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
                    config = gson.fromJson(new String(decoded, java.nio.charset.StandardCharsets.UTF_8), AppConfig.class);
                }
            } catch (Exception ignored) {
            }
            if (config != null && config.appDetails != null) {
                // An effectively final copy, so the posted lambda can capture it.
                AppConfig loaded = config;
                mainThreadHandler.post(() -> callback.onConfigLoaded(loaded));
            } else {
                // On failure the callback is handed to a DeferredCall with the value 2 and posted
                // to the main thread. onConfigFailed is not called directly here.
                mainThreadHandler.post(new DeferredCall(callback, 2));
            }
        });

    }


    private String fetchFromNetwork(String urlString) {
        // Blocking GET; null for any failure or a non-2xx status.
        java.net.HttpURLConnection connection = null;
        try {
            connection = (java.net.HttpURLConnection) new java.net.URL(urlString).openConnection();
            // Each timeout is 15 s, applied to the connect and to each read separately, so a slow
            // body can take longer than 15 s in total.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // No method is set, so the request is a GET, and getResponseCode sends it. Integer
            // division keeps 200–299: 204 / 100 = 2 passes, while 304 / 100 = 3 returns null.
            if (connection.getResponseCode() / 100 != 2) return null;
            try (java.io.InputStream in = connection.getInputStream()) {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies the stream in 8 KB chunks until read returns -1, so the whole body is
                // held in memory before it is decoded as UTF-8.
                for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
                return out.toString("UTF-8");
            }
        } catch (Exception e) {
            return null;
        } finally {
            // Runs after the return value has been computed, on the success, null-status and
            // exception paths alike.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Reads the user's content language code. When none is stored it falls back to "en-US", and
     * the translation methods treat that as no translation needed.
     */
    private String getAppLanguage() {
        return context
                .getSharedPreferences("user_data", Context.MODE_PRIVATE)
                .getString("content_language_api_code", "en-US");
    }

    /**
     * The nine Retrofit calls are created here on the caller's thread but executed on the pool.
     * The callback runs on the main thread, either with the filled holder or with one failure
     * message if any row failed.
     */
    public void fetchAllHomeContent(@NonNull LoadDataCallback callback) {
        HomeContent content = new HomeContent();
        List<Runnable> tasks = new ArrayList<>();
        tasks.add(createApiTask(apiService.getMovieList(Constants.buildUrl(Constants.URL_POPULAR)), list -> content.popularMovies = list));
        tasks.add(createApiTask(apiService.getTvShowList(Constants.buildUrl(Constants.POPULAR_TV_ENDPOINT)), list -> content.popularTvShows = list));
        tasks.add(createApiTask(apiService.getTvShowList(Constants.buildUrl(Constants.URL_BEST_TV)), list -> content.bestTvShows = list));
        tasks.add(createApiTask(apiService.getTvShowList(Constants.buildUrl(Constants.URL_TOP_RATED)), list -> content.topRatedTvShows = list));
        tasks.add(createApiTask(apiService.getMovieList(Constants.buildUrl(Constants.URL_KIDS)), list -> content.kidsMovies = list));
        tasks.add(createApiTask(apiService.getTvShowList(Constants.buildUrl(Constants.URL_ANIME)), list -> content.animeShows = list));
        tasks.add(createApiTask(apiService.getTvShowList(Constants.buildUrl(Constants.URL_KDRAMA)), list -> content.koreanDramas = list));
        tasks.add(createApiTask(apiService.getMovieList(Constants.buildUrl(Constants.URL_BOLLYWOOD)), list -> content.bollywoodMovies = list));
        tasks.add(createApiTask(apiService.getTvShowList(Constants.buildUrl(Constants.URL_TURKISH)), list -> content.turkishShows = list));
        executeParallelTasks(tasks, () -> callback.onDataLoaded(content), callback::onDataLoadFailed);
    }

    /**
     * Thirteen TV-list tasks feed a TvShowsContent. They use the same all-or-nothing reporting as
     * the home loader.
     */
    public void fetchAllTvShowsContent(@NonNull LoadTvShowsCallback callback) {
        TvShowsContent content = new TvShowsContent();
        List<Runnable> tasks = new ArrayList<>();
        tasks.add(createApiTask(apiService.getTvShowList(Constants.buildUrl(Constants.AIRING_TODAY_TV_ENDPOINT)), list -> content.airingToday = list));
        tasks.add(createApiTask(apiService.getTvShowList(Constants.buildUrl(Constants.ON_THE_AIR_TV_ENDPOINT)), list -> content.onTheAir = list));
        tasks.add(createApiTask(apiService.getTvShowList(Constants.buildUrl(Constants.TOP_RATED_TV_ENDPOINT)), list -> content.topRated = list));
        tasks.add(createApiTask(apiService.getTvShowList(Constants.buildUrl(Constants.ACTION_ADVENTURE_TV_ENDPOINT)), list -> content.actionAdventure = list));
        tasks.add(createApiTask(apiService.getTvShowList(Constants.buildUrl(Constants.ANIMATION_TV_ENDPOINT)), list -> content.animation = list));
        tasks.add(createApiTask(apiService.getTvShowList(Constants.buildUrl(Constants.COMEDY_TV_ENDPOINT)), list -> content.comedy = list));
        tasks.add(createApiTask(apiService.getTvShowList(Constants.buildUrl(Constants.CRIME_TV_ENDPOINT)), list -> content.crime = list));
        tasks.add(createApiTask(apiService.getTvShowList(Constants.buildUrl(Constants.DRAMA_TV_ENDPOINT)), list -> content.drama = list));
        tasks.add(createApiTask(apiService.getTvShowList(Constants.buildUrl(Constants.SCIFI_FANTASY_TV_ENDPOINT)), list -> content.sciFiFantasy = list));
        tasks.add(createApiTask(apiService.getTvShowList(Constants.buildUrl(Constants.CHINESE_TV_ENDPOINT)), list -> content.chinese = list));
        tasks.add(createApiTask(apiService.getTvShowList(Constants.buildUrl(Constants.HINDI_TV_ENDPOINT)), list -> content.hindi = list));
        tasks.add(createApiTask(apiService.getTvShowList(Constants.buildUrl(Constants.SPANISH_TV_ENDPOINT)), list -> content.spanish = list));
        tasks.add(createApiTask(apiService.getTvShowList(Constants.buildUrl(Constants.CARTOON_TV_ENDPOINT)), list -> content.cartoon = list));
        executeParallelTasks(tasks, () -> callback.onDataLoaded(content), callback::onDataLoadFailed);
    }

    /**
     * Eight movie-list tasks feed a MoviesContent. Any single failed row makes the whole load
     * report failure.
     */
    public void fetchAllMoviesContent(@NonNull LoadMoviesCallback callback) {
        MoviesContent content = new MoviesContent();
        List<Runnable> tasks = new ArrayList<>();
        tasks.add(createApiTask(apiService.getMovieList(Constants.buildUrl(Constants.ENDPOINT_NOW_PLAYING)), list -> content.nowPlaying = list));
        tasks.add(createApiTask(apiService.getMovieList(Constants.buildUrl(Constants.ENDPOINT_UPCOMING)), list -> content.upcoming = list));
        tasks.add(createApiTask(apiService.getMovieList(Constants.buildUrl(Constants.ENDPOINT_TOP_RATED)), list -> content.topRated = list));
        tasks.add(createApiTask(apiService.getMovieList(Constants.buildUrl(Constants.ACTION_MOVIES_ENDPOINT)), list -> content.action = list));
        tasks.add(createApiTask(apiService.getMovieList(Constants.buildUrl(Constants.COMEDY_MOVIES_ENDPOINT)), list -> content.comedy = list));
        tasks.add(createApiTask(apiService.getMovieList(Constants.buildUrl(Constants.HORROR_MOVIES_ENDPOINT)), list -> content.horror = list));
        tasks.add(createApiTask(apiService.getMovieList(Constants.buildUrl(Constants.ROMANCE_MOVIES_ENDPOINT)), list -> content.romance = list));
        tasks.add(createApiTask(apiService.getMovieList(Constants.buildUrl(Constants.SCIFI_MOVIES_ENDPOINT)), list -> content.sciFi = list));
        executeParallelTasks(tasks, () -> callback.onDataLoaded(content), callback::onDataLoadFailed);
    }

    private native String getNorrotecPinNative();
    private native String getReeznPinNative();
    private native String getPrimaryDomainNative();
    private native String getFallbackDomainNative();

    /**
     * The language is fixed to "en-US" here; translations come separately through
     * fetchTranslatedTvOverview. The details call must succeed before the images call is made. An
     * images failure is not fatal: the show is still delivered, just without images.
     */
    public void fetchTvShowDetails(String tvId, @NonNull DetailsCallback<TvShow> callback) {
        String apiKey = Keys.apiKey();

        apiService.getTvShowDetails(tvId, apiKey, "en-US").enqueue(new Callback<TvShow>() {
            @Override
            public void onResponse(@NonNull Call<TvShow> call, @NonNull Response<TvShow> tvResponse) {
                if (tvResponse.isSuccessful() && tvResponse.body() != null) {
                    final TvShow tvShow = tvResponse.body();

                    // Reuses the key read once at the top, so both calls use the same key.
                    apiService.getImages("tv", tvId, apiKey).enqueue(new Callback<ImagesResponse>() {
                        @Override
                        public void onResponse(@NonNull Call<ImagesResponse> imagesCall, @NonNull Response<ImagesResponse> imagesResponse) {
                            if (imagesResponse.isSuccessful() && imagesResponse.body() != null) {
                                tvShow.setImages(imagesResponse.body());
                            }
                            // Delivered after setImages, so the callback sees the images whenever
                            // that call succeeded.
                            callback.onDetailsLoaded(tvShow);
                        }

                        @Override
                        public void onFailure(@NonNull Call<ImagesResponse> imagesCall, @NonNull Throwable t) {
                            callback.onDetailsLoaded(tvShow);
                        }
                    });
                } else {
                    // Any non-2xx status or empty body gives this fixed message. Transport errors
                    // go to onFailure instead.
                    callback.onDataNotAvailable("Failed to load TV show details.");
                }
            }

            @Override
            public void onFailure(@NonNull Call<TvShow> call, @NonNull Throwable t) {
                callback.onDataNotAvailable(t.getMessage());
            }
        });
    }

    /**
     * A single call with no chained images step: the body is delivered as-is, or a fixed message
     * is sent on a non-2xx status or empty body.
     */
    public void fetchSeasonDetails(String tvId, String seasonNumber, @NonNull DetailsCallback<SeasonDetails> callback) {
        apiService.getSeasonDetails(tvId, seasonNumber, Keys.apiKey(), "en-US").enqueue(new Callback<SeasonDetails>() {
            @Override
            public void onResponse(Call<SeasonDetails> call, Response<SeasonDetails> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onDetailsLoaded(response.body());
                } else {
                    callback.onDataNotAvailable("Failed to load season details.");
                }
            }

            @Override
            public void onFailure(Call<SeasonDetails> call, Throwable t) {
                callback.onDataNotAvailable(t.getMessage());
            }
        });
    }

    /**
     * Same two-step flow as fetchTvShowDetails, using the "movie" image type. Images are optional,
     * but the details call is required.
     */
    public void fetchMovieDetails(String movieId, @NonNull DetailsCallback<Movie> callback) {
        String apiKey = Keys.apiKey();

        apiService.getMovieDetails(movieId, apiKey, "en-US").enqueue(new Callback<Movie>() {
            @Override
            public void onResponse(@NonNull Call<Movie> call, @NonNull Response<Movie> movieResponse) {
                if (movieResponse.isSuccessful() && movieResponse.body() != null) {
                    final Movie movie = movieResponse.body();

                    apiService.getImages("movie", movieId, apiKey).enqueue(new Callback<ImagesResponse>() {
                        @Override
                        public void onResponse(@NonNull Call<ImagesResponse> imagesCall, @NonNull Response<ImagesResponse> imagesResponse) {
                            if (imagesResponse.isSuccessful() && imagesResponse.body() != null) {
                                movie.setImages(imagesResponse.body());
                            }
                            callback.onDetailsLoaded(movie);
                        }

                        @Override
                        public void onFailure(@NonNull Call<ImagesResponse> imagesCall, @NonNull Throwable t) {
                            callback.onDetailsLoaded(movie);
                        }
                    });
                } else {
                    callback.onDataNotAvailable("Failed to load movie details.");
                }
            }            @Override
            public void onFailure(@NonNull Call<Movie> call, @NonNull Throwable t) {
                callback.onDataNotAvailable(t.getMessage());
            }
        });

    }

    /**
     * "movie_credits,tv_credits" is passed as the fourth argument of getActorDetails, alongside
     * the fixed "en-US" language.
     */
    public void fetchActorDetails(String actorId, @NonNull DetailsCallback<Actor> callback) {
        apiService.getActorDetails(actorId, Keys.apiKey(), "en-US", "movie_credits,tv_credits").enqueue(new Callback<Actor>() {
            @Override
            public void onResponse(@NonNull Call<Actor> call, @NonNull Response<Actor> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onDetailsLoaded(response.body());
                } else {
                    callback.onDataNotAvailable("Failed to load actor details.");
                }
            }

            @Override
            public void onFailure(@NonNull Call<Actor> call, @NonNull Throwable t) {
                callback.onDataNotAvailable(t.getMessage());
            }
        });
    }

    /**
     * The page is passed through unchanged. The adult flag and release year come from filters.
     */
    public void searchMovies(String query, int page, @NonNull SearchFilters filters, @NonNull DetailsCallback<PaginatedResponse<Movie>> callback) {
        apiService.searchMovies(Keys.apiKey(), "en-US", query, page, filters.getIncludeAdult(), filters.getMovieYear()).enqueue(new Callback<PaginatedResponse<Movie>>() {
            @Override
            public void onResponse(@NonNull Call<PaginatedResponse<Movie>> call, @NonNull Response<PaginatedResponse<Movie>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onDetailsLoaded(response.body());
                } else {
                    callback.onDataNotAvailable("Failed to search movies.");
                }
            }

            @Override
            public void onFailure(@NonNull Call<PaginatedResponse<Movie>> call, @NonNull Throwable t) {
                callback.onDataNotAvailable(t.getMessage());
            }
        });
    }

    /**
     * Same as searchMovies, except the year filter is the first-air year from filters.
     */
    public void searchTvShows(String query, int page, @NonNull SearchFilters filters, @NonNull DetailsCallback<PaginatedResponse<TvShow>> callback) {
        apiService.searchTvShows(Keys.apiKey(), "en-US", query, page, filters.getIncludeAdult(), filters.getTvFirstAirYear()).enqueue(new Callback<PaginatedResponse<TvShow>>() {
            @Override
            public void onResponse(@NonNull Call<PaginatedResponse<TvShow>> call, @NonNull Response<PaginatedResponse<TvShow>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onDetailsLoaded(response.body());
                } else {
                    callback.onDataNotAvailable("Failed to search TV shows.");
                }
            }

            @Override
            public void onFailure(@NonNull Call<PaginatedResponse<TvShow>> call, @NonNull Throwable t) {
                callback.onDataNotAvailable(t.getMessage());
            }
        });
    }
    /**
     * When the language is "en-US", onDetailsLoaded(null) runs synchronously on the caller's
     * thread before this method returns. Otherwise a failed or empty reply also yields null, never
     * onDataNotAvailable.
     */
    public void fetchTranslatedSeasonDetails(String tvId, String seasonNumber, @NonNull DetailsCallback<SeasonDetails> callback) {
        String appLang = getAppLanguage();
        if ("en-US".equals(appLang)) {
            callback.onDetailsLoaded(null);
            return;
        }
        apiService.getSeasonTranslation(tvId, seasonNumber, Keys.apiKey(), appLang).enqueue(new Callback<SeasonDetails>() {
            @Override
            public void onResponse(@NonNull Call<SeasonDetails> call, @NonNull Response<SeasonDetails> response) {
                if (response.isSuccessful() && response.body() != null) {
                    callback.onDetailsLoaded(response.body());
                } else {
                    callback.onDetailsLoaded(null); // Fail silently
                }
            }

            @Override
            public void onFailure(@NonNull Call<SeasonDetails> call, @NonNull Throwable t) {
                callback.onDetailsLoaded(null);
            }
        });
    }

    /**
     * An overview that is null or empty counts as missing and yields null, so callers can keep
     * their default text.
     */
    public void fetchTranslatedMovieOverview(String movieId, @NonNull DetailsCallback<String> callback) {
        String appLang = getAppLanguage();
        if ("en-US".equals(appLang)) {
            callback.onDetailsLoaded(null);
            return;
        }
        apiService.getMovieTranslation(movieId, Keys.apiKey(), appLang).enqueue(new Callback<Movie>() {
            @Override
            public void onResponse(@NonNull Call<Movie> call, @NonNull Response<Movie> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getOverview() != null && !response.body().getOverview().isEmpty()) {
                    callback.onDetailsLoaded(response.body().getOverview());
                } else {
                    callback.onDetailsLoaded(null); // Fail silently
                }
            }
            @Override
            public void onFailure(@NonNull Call<Movie> call, @NonNull Throwable t) {
                callback.onDetailsLoaded(null);
            }
        });
    }

    /**
     * Same rules as fetchTranslatedMovieOverview: "en-US" short-circuits, and null or empty
     * overviews become null.
     */
    public void fetchTranslatedTvOverview(String tvId, @NonNull DetailsCallback<String> callback) {
        String appLang = getAppLanguage();
        if ("en-US".equals(appLang)) {
            callback.onDetailsLoaded(null);
            return;
        }
        apiService.getTvTranslation(tvId, Keys.apiKey(), appLang).enqueue(new Callback<TvShow>() {
            @Override
            public void onResponse(@NonNull Call<TvShow> call, @NonNull Response<TvShow> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getOverview() != null && !response.body().getOverview().isEmpty()) {
                    callback.onDetailsLoaded(response.body().getOverview());
                } else {
                    callback.onDetailsLoaded(null); // Fail silently
                }
            }
            @Override
            public void onFailure(@NonNull Call<TvShow> call, @NonNull Throwable t) {
                callback.onDetailsLoaded(null);
            }
        });
    }
    public interface LoadTvShowsCallback { void onDataLoaded(TvShowsContent content); void onDataLoadFailed(String error); }
    public interface LoadMoviesCallback { void onDataLoaded(MoviesContent content); void onDataLoadFailed(String error); }

    /**
     * Each field is written by exactly one task in fetchAllTvShowsContent.
     */
    public static class TvShowsContent {
        public List<TvShow> airingToday, onTheAir, topRated;
        public List<TvShow> actionAdventure, animation, comedy, crime, drama, sciFiFantasy;
        public List<TvShow> chinese, hindi, spanish, cartoon;
    }

    /**
     * Each field is written by exactly one task in fetchAllMoviesContent.
     */
    public static class MoviesContent {
        public List<Movie> nowPlaying, upcoming, topRated;
        public List<Movie> action, comedy, horror, romance, sciFi;
    }

    /**
     * Follows the same details-then-images flow as fetchTvShowDetails, but as a callback object.
     * The raw DetailsCallback type means the TvShow is passed unchecked. Every unsuccessful
     * response, whatever its status, is reported as "Error 404".
     */
    static class TvShowDetailsResponseHandler implements Callback<TvShow> {
        final ContentRepository repository;
        final ContentRepository.DetailsCallback callback;
        final String apiKey;
        final String id;

        public TvShowDetailsResponseHandler(ContentRepository repository, String id, String apiKey, ContentRepository.DetailsCallback callback){
            this.repository = repository;
            this.id = id;
            this.apiKey = apiKey;
            this.callback = callback;
        }

        @Override
        public void onResponse(@NonNull Call<TvShow> call, @NonNull Response<TvShow> tvResponse) {
            if (tvResponse.isSuccessful() && tvResponse.body() != null) {
                final TvShow tvShow = tvResponse.body();
                // The images handler gets this handler, not the callback, and reaches the callback
                // through detailsHandler.callback.
                repository.apiService.getImages("tv", id, apiKey).enqueue(new ImagesResponseHandler(this, tvShow));
            } else {
                callback.onDataNotAvailable("Error 404");
            }
        }

        @Override
        public void onFailure(@NonNull Call<TvShow> call, @NonNull Throwable t) {
            callback.onDataNotAvailable(t.getMessage());
        }

        /**
         * Attaches images only when the images call succeeds with a body. The show is delivered in
         * every outcome.
         */
        static class ImagesResponseHandler implements Callback<ImagesResponse> {
            final TvShowDetailsResponseHandler detailsHandler;
            final TvShow tvShow;

            public ImagesResponseHandler(TvShowDetailsResponseHandler detailsHandler, TvShow tvShow) {
                this.detailsHandler = detailsHandler;
                this.tvShow = tvShow;
            }

            @Override
            public void onResponse(@NonNull Call<ImagesResponse> imagesCall, @NonNull Response<ImagesResponse> imagesResponse) {
                if (imagesResponse.isSuccessful() && imagesResponse.body() != null) {
                    tvShow.setImages(imagesResponse.body());
                }
                detailsHandler.callback.onDetailsLoaded(tvShow);
            }

            @Override
            public void onFailure(@NonNull Call<ImagesResponse> imagesCall, @NonNull Throwable t) {
                detailsHandler.callback.onDetailsLoaded(tvShow);
            }
        }
    }

    /**
     * Same rules as the response handling in fetchTranslatedTvOverview: transport failures, error
     * statuses and empty overviews all become onDetailsLoaded(null).
     */
    static class TvOverviewResponseHandler implements Callback<TvShow> {
        final ContentRepository.DetailsCallback callback;
        final ContentRepository repository;

        public TvOverviewResponseHandler(ContentRepository repository, ContentRepository.DetailsCallback callback) {
            this.repository = repository;
            this.callback = callback;
        }

        @Override
        public void onFailure(@NonNull Call<TvShow> call, @NonNull Throwable t) {
            callback.onDetailsLoaded(null);
        }

        @Override
        public void onResponse(@NonNull Call<TvShow> resp, @NonNull Response<TvShow> response) {
            if (response.isSuccessful() && response.body() != null && response.body().getOverview() != null && !response.body().getOverview().isEmpty()) {
                callback.onDetailsLoaded(response.body().getOverview());
            } else {
                callback.onDetailsLoaded(null); // Fail silently
            }
        }
    }

    /**
     * Same outcome handling as searchTvShows: the body goes to onDetailsLoaded, and a non-2xx
     * status, empty body or transport error goes to onDataNotAvailable.
     */
    static class TvShowSearchResponseHandler implements Callback<PaginatedResponse<TvShow>> {
        final ContentRepository.DetailsCallback callback;
        final ContentRepository repository;

        public TvShowSearchResponseHandler(ContentRepository repository, ContentRepository.DetailsCallback callback) {
            this.repository = repository;
            this.callback = callback;
        }

        @Override
        public void onResponse(@NonNull Call<PaginatedResponse<TvShow>> callWS, @NonNull Response<PaginatedResponse<TvShow>> response) {
            if (response.isSuccessful() && response.body() != null) {
                callback.onDetailsLoaded(response.body());
            } else {
                callback.onDataNotAvailable("Failed to search TV shows.");
            }
        }

        @Override
        public void onFailure(@NonNull Call<PaginatedResponse<TvShow>> call, @NonNull Throwable t) {
            callback.onDataNotAvailable(t.getMessage());
        }
    }
}
