/*
 * Answers the movie database API under /tmdb/3/ from StubData alone; fewer endpoints and fields
 * exist here than in the real API, and text varies with the language only for overviews and a few
 * French strings.
 */
package com.norrotec.rplayer.stub;

import static com.norrotec.rplayer.stub.LocalServer.obj;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norrotec.rplayer.stub.LocalServer.Reply;
import com.norrotec.rplayer.stub.StubData.Movie;
import com.norrotec.rplayer.stub.StubData.Person;
import com.norrotec.rplayer.stub.StubData.Season;
import com.norrotec.rplayer.stub.StubData.Show;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The movie database API of the local replacement server (a stand-in), under /tmdb/3/: every answer is computed
 * from StubData and the request (ids, paging by 20, query, filters, language). api_key must equal the JNI stand-in's
 * key (rplayer.api_key, default "local-key"), else 401 as the real API answers.
 */
final class TmdbRoutes {

    static final String PREFIX = "/tmdb/3/";
    private static final int PAGE_SIZE = 20;

    void install(LocalServer server) {
        server.route(PREFIX, (method, path, query, body) -> answer(path.substring(PREFIX.length()), query));
    }

    private Reply answer(String path, Map<String, String> q) {
        // Only the api_key query parameter is checked: the real API also accepts a read-access
        // token in a Bearer Authorization header, and such a request gets 401 here.
        if (!System.getProperty("rplayer.api_key", "local-key").equals(q.get("api_key"))) {
            return error(401, 7, "Invalid API key: You must be granted a valid key.");
        }
        String[] p = path.replaceAll("/+$", "").split("/");
        // Only the part before "-" is kept, so the region in "fr-CA" and the separate region
        // parameter, which the real API uses for release dates and for now_playing and upcoming,
        // change nothing here.
        String lang = language(q);
        int page;
        try {
            page = q.containsKey("page") ? Integer.parseInt(q.get("page").trim()) : 1;
        } catch (NumberFormatException e) {
            page = 0;
        }
        if (page < 1 || page > 500) {
            return error(400, 22, "Invalid page: Pages start at 1 and max at 500. They are expected to be an integer.");
        }
        LocalDate today = LocalDate.now();
        boolean adult = "true".equalsIgnoreCase(q.get("include_adult"));
        Predicate<Movie> adultOk = m -> adult || !m.adult;

        if (p.length == 2 && p[0].equals("movie") && !isNumber(p[1])) {
            List<Movie> list;
            JsonObject dates = null;
            switch (p[1]) {
                case "now_playing":
                    list = movies(m -> !m.adult && !m.releaseDate().isAfter(today) && m.releaseDate().isAfter(today.minusDays(43)),
                            byDesc(m -> m.popularity));
                    dates = obj("maximum", today.toString(), "minimum", today.minusDays(42).toString());
                    break;
                case "upcoming":
                    list = movies(m -> !m.adult && m.releaseDate().isAfter(today) && !m.releaseDate().isAfter(today.plusDays(60)),
                            byDesc(m -> m.popularity));
                    dates = obj("maximum", today.plusDays(60).toString(), "minimum", today.plusDays(1).toString());
                    break;
                case "top_rated":
                    list = movies(m -> !m.adult && m.votes >= 100, byDesc(m -> m.vote));
                    break;
                case "popular":
                    list = movies(m -> !m.adult, byDesc(m -> m.popularity));
                    break;
                default:
                    return notFound();
            }
            JsonObject reply = page(list, page, m -> movieSummary(m, lang));
            if (dates != null) reply.add("dates", dates);
            return Reply.json(200, reply);
        }
        if (p.length == 2 && p[0].equals("tv") && !isNumber(p[1])) {
            List<Show> list;
            switch (p[1]) {
                case "on_the_air":
                    list = shows(s -> airsBetween(s, today, today.plusDays(7)), byDesc(s -> s.popularity));
                    break;
                case "airing_today":
                    list = shows(s -> airsBetween(s, today, today), byDesc(s -> s.popularity));
                    break;
                case "top_rated":
                    list = shows(s -> s.votes >= 50, byDesc(s -> s.vote));
                    break;
                case "popular":
                    list = shows(s -> true, byDesc(s -> s.popularity));
                    break;
                default:
                    return notFound();
            }
            return Reply.json(200, page(list, page, s -> showSummary(s, lang)));
        }
        if (p.length == 2 && p[0].equals("discover")) {
            if (p[1].equals("movie")) {
                Predicate<Movie> f = adultOk
                        .and(m -> anyOrAll(q.get("with_genres"), m.genres))
                        .and(m -> none(q.get("without_genres"), m.genres))
                        .and(m -> anyOrAll(q.get("with_keywords"), m.keywords))
                        .and(m -> none(q.get("without_keywords"), m.keywords))
                        .and(m -> anyOrAllText(q.get("with_origin_country"), m.countries))
                        .and(m -> anyOrAllText(q.get("with_original_language"), List.of(m.language)))
                        .and(m -> year(q.get("primary_release_year"), m.releaseDate()) && year(q.get("year"), m.releaseDate()))
                        .and(m -> atLeast(q.get("vote_count.gte"), m.votes) && atLeast(q.get("vote_average.gte"), m.vote));
                return Reply.json(200, page(movies(f, movieSort(q.get("sort_by"))), page, m -> movieSummary(m, lang)));
            }
            if (p[1].equals("tv")) {
                Predicate<Show> f = ((Predicate<Show>) s -> anyOrAll(q.get("with_genres"), s.genres))
                        .and(s -> none(q.get("without_genres"), s.genres))
                        .and(s -> anyOrAll(q.get("with_keywords"), s.keywords))
                        .and(s -> none(q.get("without_keywords"), s.keywords))
                        .and(s -> anyOrAll(q.get("with_networks"), s.networks))
                        .and(s -> anyOrAllText(q.get("with_origin_country"), s.countries))
                        .and(s -> anyOrAllText(q.get("with_original_language"), List.of(s.language)))
                        .and(s -> year(q.get("first_air_date_year"), s.firstAirDate()))
                        .and(s -> atLeast(q.get("vote_count.gte"), s.votes) && atLeast(q.get("vote_average.gte"), s.vote));
                return Reply.json(200, page(shows(f, showSort(q.get("sort_by"))), page, s -> showSummary(s, lang)));
            }
            return notFound();
        }
        if (p.length == 2 && p[0].equals("search")) {
            String text = q.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
            if (p[1].equals("movie")) {
                String y = q.containsKey("primary_release_year") ? q.get("primary_release_year") : q.get("year");
                List<Movie> list = text.isEmpty() ? new ArrayList<>() : movies(adultOk
                        .and(m -> matches(m.title, text)).and(m -> year(y, m.releaseDate())), byDesc(m -> m.popularity));
                return Reply.json(200, page(list, page, m -> movieSummary(m, lang)));
            }
            if (p[1].equals("tv")) {
                List<Show> list = text.isEmpty() ? new ArrayList<>() : shows(s -> matches(s.name, text)
                        && year(q.get("first_air_date_year"), s.firstAirDate()), byDesc(s -> s.popularity));
                return Reply.json(200, page(list, page, s -> showSummary(s, lang)));
            }
            if (p[1].equals("person")) {
                List<Person> list = text.isEmpty() ? new ArrayList<>() : StubData.PEOPLE.stream()
                        .filter(x -> matches(x.name, text)).collect(Collectors.toList());
                // Person results here carry no known_for list, which real search results include.
                return Reply.json(200, page(list, page, this::personSummary));
            }
            return notFound();
        }
        if (p.length == 3 && p[0].equals("genre") && p[2].equals("list")) {
            Map<Integer, String> names = p[1].equals("tv") ? StubData.TV_GENRES : StubData.MOVIE_GENRES;
            JsonArray genres = new JsonArray();
            names.forEach((id, name) -> genres.add(obj("id", id, "name", name)));
            return Reply.json(200, obj("genres", genres));
        }
        if (p.length >= 2 && p[0].equals("movie") && isNumber(p[1])) {
            Movie m = StubData.movie(Integer.parseInt(p[1]));
            if (m == null) return notFound();
            if (p.length == 2) {
                JsonObject d = movieDetails(m, lang);
                for (String part : appended(q)) {
                    JsonObject extra = movieExtra(m, part, lang);
                    if (extra != null) d.add(part, extra);
                }
                return Reply.json(200, d);
            }
            JsonObject extra = p.length == 3 ? movieExtra(m, p[2], lang) : null;
            // Sub-resources missing from movieExtra, such as release_dates or reviews, give 404
            // here, though the real API serves them.
            return extra == null ? notFound() : Reply.json(200, withId(extra, m.id));
        }
        if (p.length >= 2 && p[0].equals("tv") && isNumber(p[1])) {
            Show s = StubData.show(Integer.parseInt(p[1]));
            if (s == null) return notFound();
            if (p.length == 2) {
                JsonObject d = showDetails(s, lang, today);
                for (String part : appended(q)) {
                    JsonObject extra = showExtra(s, part, lang);
                    if (extra != null) d.add(part, extra);
                }
                return Reply.json(200, d);
            }
            if (p.length == 4 && p[2].equals("season") && isNumber(p[3])) {
                Season season = s.season(Integer.parseInt(p[3]));
                // A season answer here ignores append_to_response, and a deeper path such as
                // /tv/1/season/1/episode/2 ends in notFound, while the real API serves episode
                // details.
                return season == null ? notFound() : Reply.json(200, seasonDetails(s, season, lang));
            }
            JsonObject extra = p.length == 3 ? showExtra(s, p[2], lang) : null;
            return extra == null ? notFound() : Reply.json(200, withId(extra, s.id));
        }
        if (p.length >= 2 && p[0].equals("person") && isNumber(p[1])) {
            Person person = StubData.person(Integer.parseInt(p[1]));
            if (person == null) return notFound();
            if (p.length == 2) {
                // Biography and other person fields are the same in every language here, whereas
                // the real API localizes the biography.
                JsonObject d = personDetails(person);
                for (String part : appended(q)) {
                    JsonObject extra = personExtra(person, part, lang);
                    if (extra != null) d.add(part, extra);
                }
                return Reply.json(200, d);
            }
            JsonObject extra = p.length == 3 ? personExtra(person, p[2], lang) : null;
            return extra == null ? notFound() : Reply.json(200, withId(extra, person.id));
        }
        return notFound();
    }

    // ------------------------------------------------------------------------------------------ movies

    private JsonObject movieSummary(Movie m, String lang) {
        // title and original_title hold the same untranslated title in every language, whereas the
        // real API localizes title where a translation exists.
        return obj("adult", m.adult, "backdrop_path", "/m" + m.id + "-backdrop.png", "genre_ids", m.genres, "id", m.id,
                "original_language", m.language, "original_title", m.title, "overview", overview(m.overviews, lang),
                "popularity", m.popularity, "poster_path", "/m" + m.id + "-poster.png",
                "release_date", m.releaseDate().toString(), "title", m.title, "video", false,
                "vote_average", m.vote, "vote_count", m.votes);
    }

    private JsonObject movieDetails(Movie m, String lang) {
        JsonObject d = movieSummary(m, lang);
        d.remove("genre_ids");
        boolean released = !m.releaseDate().isAfter(LocalDate.now());
        d.add("belongs_to_collection", null);
        // budget and revenue are derived rather than stored figures: a 120-minute runtime gives a
        // 12,000,000 budget, and 400 votes give 10,000,000 revenue once released, otherwise 0.
        d.add("budget", LocalServer.el(m.runtime * 100000));
        d.add("genres", genres(m.genres, StubData.MOVIE_GENRES));
        // homepage and tagline are always empty, and production_companies is always an empty list
        // here.
        d.addProperty("homepage", "");
        d.addProperty("imdb_id", String.format("tt9%06d", m.id));
        d.add("origin_country", LocalServer.el(m.countries));
        d.add("production_companies", new JsonArray());
        d.add("production_countries", LocalServer.el(m.countries.stream()
                .map(c -> obj("iso_3166_1", c, "name", c)).collect(Collectors.toList())));
        d.addProperty("revenue", released ? m.votes * 25000L : 0L);
        d.addProperty("runtime", m.runtime);
        d.add("spoken_languages", LocalServer.el(List.of(obj("iso_639_1", m.language, "name", m.language))));
        d.addProperty("status", released ? "Released" : "Post Production");
        d.addProperty("tagline", "");
        return d;
    }

    private JsonObject movieExtra(Movie m, String part, String lang) {
        switch (part) {
            case "credits":
                // crew is always an empty list here, unlike the real credits endpoint.
                return obj("cast", cast(m.cast, "m" + m.id), "crew", new JsonArray());
            case "similar":
            case "recommendations":
                // The page parameter never reaches here, so similar and recommendations always
                // return page 1 of this genre-overlap ranking, while the real endpoints honour
                // page.
                return page(StubData.MOVIES.stream().filter(o -> o.id != m.id && !o.adult && shared(o.genres, m.genres) > 0)
                        .sorted(Comparator.comparingInt((Movie o) -> -shared(o.genres, m.genres))
                                .thenComparing(byDesc(o -> o.popularity)))
                        .collect(Collectors.toList()), 1, o -> movieSummary(o, lang));
            case "videos":
                return obj("results", videos(m.videos, m.id, m.title, m.releaseDate()));
            case "external_ids":
                return obj("imdb_id", String.format("tt9%06d", m.id), "wikidata_id", null, "facebook_id", null,
                        "instagram_id", null, "twitter_id", null);
            case "images":
                return images("m" + m.id);
            case "translations":
                return translations(m.overviews, "title", m.title);
            case "keywords":
                return obj("keywords", m.keywords.stream().map(k -> obj("id", k, "name", "keyword " + k))
                        .collect(Collectors.toList()));
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------------------------------ shows

    private JsonObject showSummary(Show s, String lang) {
        return obj("adult", false, "backdrop_path", "/t" + s.id + "-backdrop.png", "genre_ids", s.genres, "id", s.id,
                "origin_country", s.countries, "original_language", s.language, "original_name", s.name,
                "overview", overview(s.overviews, lang), "popularity", s.popularity,
                "poster_path", "/t" + s.id + "-poster.png", "first_air_date", s.firstAirDate().toString(),
                "name", s.name, "vote_average", s.vote, "vote_count", s.votes);
    }

    private JsonObject showDetails(Show s, String lang, LocalDate today) {
        JsonObject d = showSummary(s, lang);
        d.remove("genre_ids");
        JsonObject last = null, next = null;
        LocalDate lastDate = null;
        int episodes = 0, seasons = 0;
        for (Season season : s.seasons) {
            if (season.number > 0) {
                seasons++;
                episodes += season.episodes;
            }
            for (int e = 1; e <= season.episodes; e++) {
                LocalDate air = season.airDate(e);
                if (season.number > 0 && !air.isAfter(today)) {
                    last = episode(s, season, e, lang);
                    lastDate = air;
                }
                if (season.number > 0 && air.isAfter(today) && next == null) next = episode(s, season, e, lang);
            }
        }
        d.add("created_by", new JsonArray());
        d.add("episode_run_time", LocalServer.el(List.of(s.runtime)));
        d.add("genres", genres(s.genres, StubData.TV_GENRES));
        d.addProperty("homepage", "");
        d.addProperty("in_production", next != null);
        d.add("languages", LocalServer.el(List.of(s.language)));
        d.add("last_air_date", LocalServer.el(lastDate == null ? null : lastDate.toString()));
        d.add("last_episode_to_air", last);
        d.add("next_episode_to_air", next);
        d.add("networks", LocalServer.el(s.networks.stream().map(n -> obj("id", n, "name", "Network " + n,
                "logo_path", "/n" + n + "-logo.png", "origin_country", s.countries.get(0))).collect(Collectors.toList())));
        d.addProperty("number_of_episodes", episodes);
        d.addProperty("number_of_seasons", seasons);
        JsonArray list = new JsonArray();
        for (Season season : s.seasons) {
            list.add(obj("air_date", season.airDate(1).toString(), "episode_count", season.episodes,
                    "id", s.id * 100 + season.number, "name", seasonName(season.number, lang), "overview", "",
                    "poster_path", "/t" + s.id + "s" + season.number + "-poster.png",
                    "season_number", season.number, "vote_average", s.vote));
        }
        d.add("seasons", list);
        d.addProperty("status", next != null ? "Returning Series" : "Ended");
        d.addProperty("tagline", "");
        // type is only ever Talk Show or Scripted here; the real API also gives other types such
        // as Documentary, Reality or Miniseries.
        d.addProperty("type", s.genres.contains(10767) ? "Talk Show" : "Scripted");
        return d;
    }

    private JsonObject showExtra(Show s, String part, String lang) {
        switch (part) {
            case "credits":
            // aggregate_credits gets the same shape as credits here; real aggregate_credits cast
            // entries carry a roles array with each character and its episode count instead of one
            // character field.
            case "aggregate_credits":
                return obj("cast", cast(s.cast, "t" + s.id), "crew", new JsonArray());
            case "similar":
            case "recommendations":
                return page(StubData.SHOWS.stream().filter(o -> o.id != s.id && shared(o.genres, s.genres) > 0)
                        .sorted(Comparator.comparingInt((Show o) -> -shared(o.genres, s.genres))
                                .thenComparing(byDesc(o -> o.popularity)))
                        .collect(Collectors.toList()), 1, o -> showSummary(o, lang));
            case "videos":
                return obj("results", videos("Trailer", s.id, s.name, s.firstAirDate()));
            case "external_ids":
                return obj("imdb_id", String.format("tt8%06d", s.id), "tvdb_id", s.id, "wikidata_id", null,
                        "facebook_id", null, "instagram_id", null, "twitter_id", null);
            case "images":
                return images("t" + s.id);
            case "translations":
                return translations(s.overviews, "name", s.name);
            case "keywords":
                return obj("results", s.keywords.stream().map(k -> obj("id", k, "name", "keyword " + k))
                        .collect(Collectors.toList()));
            default:
                return null;
        }
    }

    private JsonObject seasonDetails(Show s, Season season, String lang) {
        JsonArray episodes = new JsonArray();
        for (int e = 1; e <= season.episodes; e++) episodes.add(episode(s, season, e, lang));
        return obj("_id", String.format("%024x", s.id * 100L + season.number), "air_date", season.airDate(1).toString(),
                "episodes", episodes, "name", seasonName(season.number, lang), "overview", "",
                "id", s.id * 100 + season.number, "poster_path", "/t" + s.id + "s" + season.number + "-poster.png",
                "season_number", season.number, "vote_average", s.vote);
    }

    private JsonObject episode(Show s, Season season, int e, String lang) {
        boolean fr = lang.equals("fr");
        String name = StubData.episodeName(s, season.number, e);
        String overview = fr ? "Épisode " + e + " de la saison " + season.number + " de " + s.name + " : « " + name + " »."
                : lang.equals("en") ? "Episode " + e + " of season " + season.number + " of " + s.name + ": \"" + name + "\"."
                : "";
        return obj("air_date", season.airDate(e).toString(), "episode_number", e,
                "episode_type", e == 1 ? "standard" : e == season.episodes ? "finale" : "standard",
                "id", s.id * 1000 + season.number * 100 + e, "name", fr ? "Épisode " + e + " : " + name : name,
                "overview", overview, "production_code", "", "runtime", s.runtime, "season_number", season.number,
                "show_id", s.id, "still_path", "/t" + s.id + "s" + season.number + "e" + e + "-still.png",
                "vote_average", s.vote, "vote_count", s.votes / 10, "crew", new JsonArray(), "guest_stars", new JsonArray());
    }

    private static String seasonName(int number, String lang) {
        if (number == 0) return lang.equals("fr") ? "Épisodes spéciaux" : "Specials";
        return (lang.equals("fr") ? "Saison " : "Season ") + number;
    }

    private static boolean airsBetween(Show s, LocalDate from, LocalDate to) {
        for (Season season : s.seasons) {
            for (int e = 1; e <= season.episodes; e++) {
                LocalDate air = season.airDate(e);
                if (season.number > 0 && !air.isBefore(from) && !air.isAfter(to)) return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------ people

    private JsonObject personSummary(Person p) {
        return obj("adult", false, "gender", p.gender, "id", p.id, "known_for_department", p.department,
                "name", p.name, "original_name", p.name, "popularity", 10.0 + p.id % 100,
                "profile_path", p.hasProfile ? "/p" + p.id + "-profile.png" : null);
    }

    private JsonObject personDetails(Person p) {
        JsonObject d = personSummary(p);
        d.add("also_known_as", new JsonArray());
        d.addProperty("biography", p.biography);
        d.addProperty("birthday", p.birthday);
        d.add("deathday", null);
        d.add("homepage", null);
        d.addProperty("imdb_id", String.format("nm9%06d", p.id));
        d.addProperty("place_of_birth", p.place);
        return d;
    }

    private JsonObject personExtra(Person p, String part, String lang) {
        String key = p.id + ":";
        switch (part) {
            case "movie_credits": {
                JsonArray cast = new JsonArray();
                for (Movie m : StubData.MOVIES) {
                    for (String c : m.cast) {
                        if (!c.startsWith(key)) continue;
                        JsonObject o = movieSummary(m, lang);
                        o.addProperty("character", c.substring(key.length()));
                        o.addProperty("credit_id", "m" + m.id + "c" + p.id);
                        o.addProperty("order", Arrays.asList(m.cast).indexOf(c));
                        cast.add(o);
                    }
                }
                return obj("cast", cast, "crew", new JsonArray());
            }
            case "tv_credits": {
                JsonArray cast = new JsonArray();
                for (Show s : StubData.SHOWS) {
                    for (String c : s.cast) {
                        if (!c.startsWith(key)) continue;
                        JsonObject o = showSummary(s, lang);
                        o.addProperty("character", c.substring(key.length()));
                        o.addProperty("credit_id", "t" + s.id + "c" + p.id);
                        o.addProperty("episode_count", s.seasons.stream().mapToInt(x -> x.number > 0 ? x.episodes : 0).sum());
                        cast.add(o);
                    }
                }
                return obj("cast", cast, "crew", new JsonArray());
            }
            case "images":
                return p.hasProfile ? obj("profiles", List.of(image("/p" + p.id + "-profile.png", 500, 750)))
                        : obj("profiles", new JsonArray());
            case "external_ids":
                return obj("imdb_id", String.format("nm9%06d", p.id), "wikidata_id", null);
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------------------------------ shared pieces

    private JsonArray cast(String[] entries, String creditPrefix) {
        JsonArray cast = new JsonArray();
        for (int i = 0; i < entries.length; i++) {
            int colon = entries[i].indexOf(':');
            Person p = StubData.person(Integer.parseInt(entries[i].substring(0, colon)));
            JsonObject o = personSummary(p);
            o.addProperty("cast_id", i + 1);
            o.addProperty("character", entries[i].substring(colon + 1));
            o.addProperty("credit_id", creditPrefix + "c" + p.id);
            o.addProperty("order", i);
            cast.add(o);
        }
        return cast;
    }

    private static JsonArray videos(String kinds, int id, String title, LocalDate date) {
        JsonArray list = new JsonArray();
        if (kinds.isEmpty()) return list;
        int n = 0;
        for (String type : kinds.split(",")) {
            n++;
            list.add(obj("iso_639_1", "en", "iso_3166_1", "US", "name", title + " - Official " + type,
                    "key", String.format("Lk%s%06d", type.substring(0, 3), id * 10 + n), "site", "YouTube",
                    "size", 1080, "type", type, "official", true,
                    "published_at", date.minusDays(60).toString() + "T12:00:00.000Z", "id", "v" + id + "n" + n));
        }
        return list;
    }

    private static JsonObject images(String stem) {
        List<JsonObject> backdrops = new ArrayList<>();
        backdrops.add(image("/" + stem + "-backdrop.png", 1280, 720));
        for (int i = 2; i <= 3; i++) backdrops.add(image("/" + stem + "-backdrop" + i + ".png", 1920, 1080));
        return obj("backdrops", backdrops, "logos", new JsonArray(),
                "posters", List.of(image("/" + stem + "-poster.png", 500, 750)));
    }

    private static JsonObject image(String path, int w, int h) {
        return obj("aspect_ratio", Math.round(1000.0 * w / h) / 1000.0, "height", h, "iso_639_1", null,
                "file_path", path, "vote_average", 5.3, "vote_count", 2, "width", w);
    }

    private static JsonObject translations(Map<String, String> overviews, String titleKey, String title) {
        JsonArray list = new JsonArray();
        // name and english_name both hold the bare code and the country is the code uppercased
        // ("fr" gives FR, "en" gives US), whereas real translations carry language names and each
        // one's own country.
        overviews.forEach((code, text) -> list.add(obj("iso_3166_1", code.equals("en") ? "US" : code.toUpperCase(Locale.ROOT),
                "iso_639_1", code, "name", code, "english_name", code, "data", obj(titleKey, title, "overview", text))));
        return obj("translations", list);
    }

    private static JsonArray genres(List<Integer> ids, Map<Integer, String> names) {
        JsonArray list = new JsonArray();
        for (int id : ids) list.add(obj("id", id, "name", names.getOrDefault(id, StubData.MOVIE_GENRES.get(id))));
        return list;
    }

    private static <T> JsonObject page(List<T> all, int page, Function<T, JsonObject> item) {
        JsonArray results = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.size(), page * PAGE_SIZE); i++) results.add(item.apply(all.get(i)));
        return obj("page", page, "results", results,
                "total_pages", Math.max(1, (all.size() + PAGE_SIZE - 1) / PAGE_SIZE), "total_results", all.size());
    }

    private static JsonObject withId(JsonObject o, int id) {
        JsonObject r = obj("id", id);
        o.entrySet().forEach(e -> r.add(e.getKey(), e.getValue()));
        return r;
    }

    /** The language part of "fr-FR" / "fr"; English when absent. */
    private static String language(Map<String, String> q) {
        String l = q.getOrDefault("language", "en-US");
        return (l.isEmpty() ? "en" : l.split("-")[0]).toLowerCase(Locale.ROOT);
    }

    /** The overview in the asked language; an empty text where no translation exists, as the real API does. */
    private static String overview(Map<String, String> overviews, String lang) {
        return overviews.getOrDefault(lang, "");
    }

    private static List<String> appended(Map<String, String> q) {
        String a = q.getOrDefault("append_to_response", "");
        return a.isEmpty() ? List.of() : Arrays.asList(a.split(","));
    }

    private static List<Movie> movies(Predicate<Movie> filter, Comparator<Movie> order) {
        return StubData.MOVIES.stream().filter(filter).sorted(order).collect(Collectors.toList());
    }

    private static List<Show> shows(Predicate<Show> filter, Comparator<Show> order) {
        return StubData.SHOWS.stream().filter(filter).sorted(order).collect(Collectors.toList());
    }

    private static <T> Comparator<T> byDesc(Function<T, Double> key) {
        return (a, b) -> Double.compare(key.apply(b), key.apply(a));
    }

    private static Comparator<Movie> movieSort(String sort) {
        String s = sort == null || sort.isEmpty() ? "popularity.desc" : sort;
        Comparator<Movie> c;
        if (s.startsWith("vote_average")) c = Comparator.comparingDouble(m -> m.vote);
        else if (s.startsWith("vote_count")) c = Comparator.comparingInt(m -> m.votes);
        else if (s.startsWith("primary_release_date") || s.startsWith("release_date")) c = Comparator.comparing(Movie::releaseDate);
        else if (s.startsWith("title") || s.startsWith("original_title")) c = Comparator.comparing(m -> m.title);
        else if (s.startsWith("revenue")) c = Comparator.comparingLong(m -> (long) m.votes);
        else c = Comparator.comparingDouble(m -> m.popularity);
        return s.endsWith(".asc") ? c.thenComparingInt(m -> m.id) : c.reversed().thenComparingInt(m -> m.id);
    }

    private static Comparator<Show> showSort(String sort) {
        String s = sort == null || sort.isEmpty() ? "popularity.desc" : sort;
        Comparator<Show> c;
        if (s.startsWith("vote_average")) c = Comparator.comparingDouble(x -> x.vote);
        else if (s.startsWith("vote_count")) c = Comparator.comparingInt(x -> x.votes);
        else if (s.startsWith("first_air_date")) c = Comparator.comparing(Show::firstAirDate);
        else if (s.startsWith("name") || s.startsWith("original_name")) c = Comparator.comparing(x -> x.name);
        else c = Comparator.comparingDouble(x -> x.popularity);
        return s.endsWith(".asc") ? c.thenComparingInt(x -> x.id) : c.reversed().thenComparingInt(x -> x.id);
    }

    /** "a|b" = any of them, "a,b" = all of them; an absent filter passes. */
    private static boolean anyOrAll(String filter, Collection<Integer> have) {
        if (filter == null || filter.trim().isEmpty()) return true;
        if (filter.contains("|")) {
            for (String id : filter.split("\\|")) if (isNumber(id.trim()) && have.contains(Integer.parseInt(id.trim()))) return true;
            return false;
        }
        for (String id : filter.split(",")) if (!isNumber(id.trim()) || !have.contains(Integer.parseInt(id.trim()))) return false;
        return true;
    }

    private static boolean anyOrAllText(String filter, Collection<String> have) {
        if (filter == null || filter.trim().isEmpty()) return true;
        boolean any = filter.contains("|");
        for (String v : filter.split(any ? "\\|" : ",")) {
            boolean in = have.stream().anyMatch(h -> h.equalsIgnoreCase(v.trim()));
            if (any && in) return true;
            if (!any && !in) return false;
        }
        return !any;
    }

    private static boolean none(String filter, Collection<Integer> have) {
        if (filter == null || filter.trim().isEmpty()) return true;
        for (String id : filter.split("[|,]")) if (isNumber(id.trim()) && have.contains(Integer.parseInt(id.trim()))) return false;
        return true;
    }

    private static boolean year(String filter, LocalDate date) {
        return filter == null || filter.trim().isEmpty() || filter.trim().equals(String.valueOf(date.getYear()));
    }

    private static boolean atLeast(String filter, double value) {
        if (filter == null || filter.trim().isEmpty()) return true;
        try {
            return value >= Double.parseDouble(filter.trim());
        } catch (NumberFormatException e) {
            return true;
        }
    }

    /** Every word of the query starts a word of the title (case-insensitive), or the title contains the query. */
    private static boolean matches(String title, String query) {
        String t = title.toLowerCase(Locale.ROOT);
        if (t.contains(query)) return true;
        List<String> words = Arrays.asList(t.split("[^\\p{L}\\p{N}]+"));
        for (String w : query.split("[^\\p{L}\\p{N}]+")) {
            if (!w.isEmpty() && words.stream().noneMatch(x -> x.startsWith(w))) return false;
        }
        return true;
    }

    private static int shared(List<Integer> a, List<Integer> b) {
        int n = 0;
        for (int x : a) if (b.contains(x)) n++;
        return n;
    }

    private static boolean isNumber(String s) {
        return !s.isEmpty() && s.chars().allMatch(Character::isDigit);
    }

    private static Reply notFound() {
        return error(404, 34, "The resource you requested could not be found.");
    }

    private static Reply error(int status, int code, String message) {
        return Reply.json(status, obj("success", false, "status_code", code, "status_message", message));
    }
}
