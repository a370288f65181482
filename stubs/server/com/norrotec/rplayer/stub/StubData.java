package com.norrotec.rplayer.stub;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The made-up data set of the local replacement server (a stand-in): invented titles, people, channels and sports
 * fixtures, no real films. Dates are either fixed ("2019-06-14") or relative to today ("-12", "+14" days), so that
 * now playing, upcoming, airing today and live matches exist whenever the server runs.
 */
final class StubData {

    private StubData() {
    }

    static final Map<Integer, String> MOVIE_GENRES = names(28, "Action", 12, "Adventure", 16, "Animation", 35, "Comedy",
            80, "Crime", 99, "Documentary", 18, "Drama", 10751, "Family", 14, "Fantasy", 27, "Horror", 9648, "Mystery",
            10749, "Romance", 878, "Science Fiction", 53, "Thriller", 10770, "TV Movie");
    static final Map<Integer, String> TV_GENRES = names(10759, "Action & Adventure", 16, "Animation", 35, "Comedy",
            80, "Crime", 99, "Documentary", 18, "Drama", 10762, "Kids", 10763, "News", 10764, "Reality",
            10765, "Sci-Fi & Fantasy", 10767, "Talk");

    /** A date that is fixed (yyyy-MM-dd) or a number of days from today (+n / -n). */
    static LocalDate date(String spec) {
        if (spec.startsWith("+") || spec.startsWith("-")) return LocalDate.now().plusDays(Integer.parseInt(spec));
        return LocalDate.parse(spec);
    }

    // ---------------------------------------------------------------------------------------------------- movies

    static final class Movie {
        final int id;
        final String title, language, date, videos;
        final List<String> countries;
        final List<Integer> genres, keywords;
        final double vote, popularity;
        final int votes, runtime;
        final boolean adult;
        final String[] cast;
        final Map<String, String> overviews = new LinkedHashMap<>();

        Movie(int id, String title, String language, String country, int[] genres, int[] keywords, String date,
              double vote, int votes, double popularity, int runtime, String videos, boolean adult, String[] cast,
              String en, String fr) {
            this.id = id;
            this.title = title;
            this.language = language;
            this.countries = Collections.singletonList(country);
            this.genres = ints(genres);
            this.keywords = ints(keywords);
            this.date = date;
            this.vote = vote;
            this.votes = votes;
            this.popularity = popularity;
            this.runtime = runtime;
            this.videos = videos;
            this.adult = adult;
            this.cast = cast;
            overviews.put("en", en);
            overviews.put("fr", fr);
        }

        LocalDate releaseDate() {
            return date(date);
        }
    }

    static final List<Movie> MOVIES = Arrays.asList(
            new Movie(1001, "The Glass Meridian", "en", "US", g(878, 12), g(), "2019-06-14", 7.8, 1840, 88.5, 124, "Trailer", false,
                    cast("3001:Commander Ilse Varn", "3002:Dr. Tomas Reede", "3005:Navigator Pell"),
                    "A survey crew charts a line of glass towers that appears across the desert overnight.",
                    "Une équipe cartographie une ligne de tours de verre apparue dans le désert en une nuit."),
            new Movie(1002, "Ember Run", "en", "US", g(28, 53), g(), "2021-03-19", 7.1, 1220, 76.2, 112, "Trailer", false,
                    cast("3003:Kade Mercer", "3004:Agent Lorna Vey"),
                    "A courier has one night to cross a burning city with a package nobody will name.",
                    "Un coursier a une nuit pour traverser une ville en feu avec un colis dont personne ne dit le nom."),
            new Movie(1003, "Sunday at the Pickle Fair", "en", "GB", g(35, 10751), g(), "2018-08-03", 6.9, 640, 41.0, 98, "Trailer", false,
                    cast("3006:Mabel Thornquist", "3002:Uncle Barnaby"),
                    "Two rival families enter the same jar in a village contest that gets out of hand.",
                    "Deux familles rivales présentent le même bocal à un concours de village qui dégénère."),
            new Movie(1004, "The Hollow Orchard", "en", "US", g(27, 53), g(), "2020-10-09", 6.4, 910, 55.3, 101, "Trailer", false,
                    cast("3004:Ruth Calloway", "3008:The Gardener"),
                    "A widow inherits an orchard whose trees are heard whispering at dusk.",
                    "Une veuve hérite d'un verger dont on entend les arbres chuchoter au crépuscule."),
            new Movie(1005, "Letters to Alder Lane", "en", "CA", g(10749, 18), g(), "2017-02-10", 7.4, 1310, 39.8, 117, "Trailer", false,
                    cast("3005:Nora Finch", "3003:Elliot Hale"),
                    "Misdelivered letters bring together two neighbours who have never met.",
                    "Des lettres mal distribuées rapprochent deux voisins qui ne se sont jamais vus."),
            new Movie(1006, "Clockwork Tides", "en", "US", g(878, 28), g(), "-12", 7.0, 420, 140.2, 131, "Trailer", false,
                    cast("3001:Captain Ada Sorrel", "3003:Bram Ostrow"),
                    "A harbour city run by tide engines stops moving, and its captain must restart the sea.",
                    "Une ville portuaire mue par des machines à marée s'arrête, et sa capitaine doit relancer la mer."),
            new Movie(1007, "Rumble at Kettle Creek", "en", "US", g(28, 35), g(), "-5", 6.6, 210, 122.7, 104, "Trailer", false,
                    cast("3006:Sheriff Dobbs", "3007:Lena Marsh"),
                    "A small-town sheriff and a retired stunt driver face a gang of lawn-mower racers.",
                    "Un shérif de bourgade et une cascadeuse retraitée affrontent une bande de coureurs en tondeuse."),
            new Movie(1008, "Paper Lanterns", "en", "GB", g(18, 10749), g(), "-25", 7.2, 150, 98.1, 109, "Trailer", false,
                    cast("3005:June Avery", "3002:Mr. Hollis"),
                    "A lantern maker and a night-train conductor meet once a year on the same platform.",
                    "Une fabricante de lanternes et un contrôleur de train de nuit se croisent chaque année sur le même quai."),
            new Movie(1009, "The Last Orbiter", "en", "US", g(878, 18), g(), "+14", 0.0, 0, 150.4, 126, "Teaser,Trailer", false,
                    cast("3001:Mira Castell", "3008:Flight Director Abel"),
                    "The final crew of a retiring space station decides not to come home.",
                    "Le dernier équipage d'une station spatiale en fin de service décide de ne pas rentrer."),
            new Movie(1010, "Night Shift at Hollow Pines", "en", "US", g(27), g(), "+30", 0.0, 0, 110.9, 95, "Trailer", false,
                    cast("3004:Nurse Abby Crane"),
                    "A nurse on her first night shift notices the patients in ward nine never sleep.",
                    "Une infirmière à sa première garde de nuit remarque que les patients de la salle neuf ne dorment jamais."),
            new Movie(1011, "Dhoop Ki Kahani", "hi", "IN", g(18, 10749), g(), "2022-11-04", 7.3, 330, 47.6, 146, "Trailer", false,
                    cast("3007:Anika Rao", "3005:Meera"),
                    "Over one summer, a weaver's daughter and a travelling photographer trade stories of the sun.",
                    "Le temps d'un été, la fille d'un tisserand et un photographe itinérant échangent des histoires de soleil."),
            new Movie(1012, "Rang Mahal", "hi", "IN", g(35, 18), g(), "2023-03-10", 6.8, 210, 35.2, 152, "Trailer", false,
                    cast("3007:Kavya Sen"),
                    "A crumbling palace hotel hosts three weddings on the same weekend.",
                    "Un hôtel-palais en ruine accueille trois mariages le même week-end."),
            new Movie(1013, "Biscuit the Brave", "en", "US", g(16, 10751), g(286758), "2020-06-26", 7.0, 800, 60.0, 88, "Trailer", false,
                    cast("3006:Biscuit (voice)"),
                    "A small dog sets out to return a lost kite to the top of the tallest hill.",
                    "Un petit chien part rapporter un cerf-volant perdu au sommet de la plus haute colline."),
            new Movie(1014, "The Moonlight Puppet Show", "en", "GB", g(16, 10751, 35), g(297442), "2016-12-02", 6.7, 420, 28.4, 81, "Trailer", false,
                    cast("3002:Mister Button (voice)"),
                    "When the puppeteer falls asleep, the puppets must finish the show by themselves.",
                    "Quand le marionnettiste s'endort, les marionnettes doivent finir le spectacle toutes seules."),
            new Movie(1015, "Ironbark", "en", "AU", g(28, 12), g(), "2015-07-17", 6.2, 980, 33.3, 115, "Trailer", false,
                    cast("3003:Jack Tulloch"),
                    "A ranger tracks timber thieves across a flooded forest.",
                    "Un garde forestier traque des voleurs de bois dans une forêt inondée."),
            new Movie(1016, "Static Bloom", "en", "US", g(878, 53), g(), "2023-09-22", 6.5, 560, 51.7, 103, "Trailer", false,
                    cast("3001:Dr. Vera Lind", "3004:Technician Moss"),
                    "Radio static begins to grow flowers in a research station's greenhouse.",
                    "Des parasites radio font pousser des fleurs dans la serre d'une station de recherche."),
            new Movie(1017, "Quiet Harbour", "fr", "FR", g(18), g(), "2014-04-09", 8.1, 2100, 44.4, 121, "Featurette", false,
                    cast("3008:Old Yann", "3005:Lise"),
                    "An old fisherman teaches his granddaughter to read the weather from the gulls.",
                    "Un vieux pêcheur apprend à sa petite-fille à lire le temps dans le vol des mouettes."),
            new Movie(1018, "The Grand Biscotti Affair", "it", "IT", g(35), g(), "2012-05-25", 7.9, 1750, 26.1, 96, "Trailer", false,
                    cast("3006:Inspector Fabbri"),
                    "A bakery's secret recipe is stolen on the eve of the town festival.",
                    "La recette secrète d'une boulangerie est volée la veille de la fête du village."),
            new Movie(1019, "Whispers Under Ice", "no", "NO", g(27, 9648), g(), "2019-01-25", 6.1, 370, 22.0, 99, "Trailer", false,
                    cast("3004:Kari Strand"),
                    "Ice fishers hear voices from below the frozen lake.",
                    "Des pêcheurs sur glace entendent des voix sous le lac gelé."),
            new Movie(1020, "Two Tickets to Ostend", "en", "BE", g(10749, 35), g(), "2021-02-12", 6.9, 480, 31.5, 102, "Trailer", false,
                    cast("3005:Sophie", "3003:Luc"),
                    "Two strangers win the same seaside holiday and refuse to share it.",
                    "Deux inconnus gagnent le même séjour au bord de la mer et refusent de le partager."),
            new Movie(1021, "Skyward Foundry", "en", "US", g(878, 12, 16), g(286758), "2022-07-01", 7.6, 990, 72.3, 94, "Trailer", false,
                    cast("3002:Gearwright Tobbin (voice)"),
                    "Young inventors build a flying workshop to rescue their town's last airship.",
                    "De jeunes inventeurs construisent un atelier volant pour sauver le dernier dirigeable de leur ville."),
            new Movie(1022, "A Ledger of Small Crimes", "en", "US", g(80, 18), g(), "2018-11-16", 8.3, 2600, 49.9, 133, "Trailer", false,
                    cast("3008:Walter Brisk", "3003:Officer Lane"),
                    "A bookkeeper discovers that every entry in her ledger describes a crime yet to happen.",
                    "Une comptable découvre que chaque ligne de son registre décrit un crime à venir."),
            new Movie(1023, "Monsoon Express", "hi", "IN", g(28, 53), g(), "-8", 6.4, 90, 105.0, 141, "Trailer", false,
                    cast("3007:Inspector Tara Iyer"),
                    "A train crossing the ghats in the first storm of the monsoon carries a hijacker and a detective.",
                    "Un train traversant les ghâts sous le premier orage de la mousson transporte un pirate et une détective."),
            new Movie(1024, "Velvet Midnight", "en", "US", g(18), g(), "2019-09-09", 5.5, 40, 3.1, 84, "", true,
                    cast(),
                    "An adults-only drama set in a late-night club.",
                    "Un drame pour adultes dans un club de nuit."));

    // ---------------------------------------------------------------------------------------------------- shows

    static final class Season {
        final int number, episodes;
        final String start;

        Season(int number, String start, int episodes) {
            this.number = number;
            this.start = start;
            this.episodes = episodes;
        }

        /** Episodes air weekly from the season's start. */
        LocalDate airDate(int episode) {
            return date(start).plusWeeks(episode - 1);
        }
    }

    static final class Show {
        final int id, runtime;
        final String name, language;
        final List<String> countries;
        final List<Integer> genres, networks, keywords;
        final double vote, popularity;
        final int votes;
        final String[] cast;
        final List<Season> seasons;
        final Map<String, String> overviews = new LinkedHashMap<>();

        Show(int id, String name, String language, String country, int[] genres, int[] networks, int[] keywords,
             double vote, int votes, double popularity, int runtime, String[] cast, List<Season> seasons,
             String en, String fr) {
            this.id = id;
            this.name = name;
            this.language = language;
            this.countries = Collections.singletonList(country);
            this.genres = ints(genres);
            this.networks = ints(networks);
            this.keywords = ints(keywords);
            this.vote = vote;
            this.votes = votes;
            this.popularity = popularity;
            this.runtime = runtime;
            this.cast = cast;
            this.seasons = seasons;
            overviews.put("en", en);
            overviews.put("fr", fr);
        }

        Season season(int number) {
            for (Season s : seasons) if (s.number == number) return s;
            return null;
        }

        LocalDate firstAirDate() {
            return season(1).airDate(1);
        }
    }

    static final List<Show> SHOWS = Arrays.asList(
            new Show(2001, "The Lantern Keepers", "en", "US", g(18, 10765), g(213), g(), 8.4, 900, 120.0, 52,
                    cast("3001:Warden Esme Holt", "3002:Brother Caius"),
                    seasons(new Season(0, "2021-12-20", 1), new Season(1, "2021-03-05", 4), new Season(2, "-7", 4)),
                    "The keepers of a mountain lighthouse guard a flame that holds back the long night.",
                    "Les gardiens d'un phare de montagne veillent sur une flamme qui retient la longue nuit."),
            new Show(2002, "Harbor Street Precinct", "en", "US", g(80, 18), g(174), g(), 7.9, 640, 95.0, 44,
                    cast("3003:Det. Sam Okafor", "3008:Captain Ruiz"),
                    seasons(new Season(1, "2019-09-10", 5), new Season(2, "2020-09-15", 5)),
                    "Detectives of a dockside precinct work the cases nobody else wants.",
                    "Les inspecteurs d'un commissariat des docks traitent les affaires dont personne ne veut."),
            new Show(2003, "Starfall Academy", "ja", "JP", g(16, 10759, 10765), g(2552), g(210024), 8.1, 1100, 88.0, 24,
                    cast("3006:Rei Aozora (voice)", "3004:Professor Kuro (voice)"),
                    seasons(new Season(1, "2020-04-04", 4), new Season(2, "2022-04-09", 4)),
                    "Students of a floating academy learn to catch falling stars before they land.",
                    "Les élèves d'une académie flottante apprennent à attraper les étoiles filantes avant leur chute."),
            new Show(2004, "Seoul Lights", "ko", "KR", g(18, 35), g(866), g(), 7.7, 300, 80.0, 62,
                    cast("3005:Han Ji-woo", "3007:Yoon Seo-ah"),
                    seasons(new Season(1, "2023-01-07", 3), new Season(2, "+3", 3)),
                    "Two rival sign makers compete to light up the same street.",
                    "Deux fabricants d'enseignes rivaux se disputent l'éclairage de la même rue."),
            new Show(2005, "Istanbul Winds", "tr", "TR", g(18), g(2739), g(), 7.2, 180, 66.0, 120,
                    cast("3008:Kemal Aydın", "3005:Elif"),
                    seasons(new Season(1, "2020-02-11", 3), new Season(2, "2021-02-16", 3)),
                    "A ferry captain's family is torn between two shores of the city.",
                    "La famille d'un capitaine de ferry est partagée entre les deux rives de la ville."),
            new Show(2006, "Monsoon House", "hi", "IN", g(18, 35), g(4330), g(), 7.0, 120, 60.0, 40,
                    cast("3007:Priya Bhatt", "3006:Uncle Mohan"),
                    seasons(new Season(1, "2022-06-01", 3), new Season(2, "-14", 3)),
                    "Three generations share one leaky house through a very wet season.",
                    "Trois générations partagent une maison qui fuit pendant une saison très pluvieuse."),
            new Show(2007, "Jade River Chronicles", "zh", "CN", g(18, 10759), g(49), g(), 7.5, 260, 58.0, 45,
                    cast("3001:Lady Wen", "3003:General Shao"),
                    seasons(new Season(1, "2018-07-15", 4), new Season(2, "2019-07-20", 4)),
                    "Boat clans along a jade-green river fight over the right to the rapids.",
                    "Des clans de bateliers le long d'une rivière de jade se disputent le droit aux rapides."),
            new Show(2008, "La Casa de los Relojes", "es", "ES", g(80, 18), g(19), g(), 7.8, 720, 77.0, 50,
                    cast("3008:Don Aurelio", "3004:Inés"),
                    seasons(new Season(1, "2017-05-02", 3), new Season(2, "2018-05-08", 3)),
                    "In a clockmaker's house, every stopped clock marks a family secret.",
                    "Dans la maison d'un horloger, chaque pendule arrêtée marque un secret de famille."),
            new Show(2009, "Pip and the Paper Boats", "en", "GB", g(10762, 16), g(56), g(), 7.0, 90, 40.0, 11,
                    cast("3006:Pip (voice)"),
                    seasons(new Season(1, "2019-03-01", 5), new Season(2, "2020-03-06", 5)),
                    "Pip folds a new paper boat each morning and sails it somewhere new.",
                    "Chaque matin, Pip plie un bateau en papier et le fait naviguer vers un nouvel endroit."),
            new Show(2010, "Late Night with the Lanterns", "en", "US", g(10767, 35), g(19), g(), 6.0, 60, 70.0, 38,
                    cast("3002:Host"),
                    seasons(new Season(1, "2023-01-09", 3), new Season(2, "2024-01-08", 3)),
                    "A talk show hosted from a lighthouse, with guests who arrive by boat.",
                    "Une émission de plateau tournée dans un phare, avec des invités qui arrivent en bateau."));

    static final String[] EPISODE_WORDS = {"Harbor", "Lantern", "Signal", "Orchard", "Ferry", "Compass", "Thaw",
            "Ember", "Ledger", "Kite", "Vigil", "Tide", "Mirror", "Bridge", "Candle", "Riddle", "Anchor", "Hollow"};
    static final String[] EPISODE_OPENINGS = {"The", "A Quiet", "The Last", "Under the", "Beyond the", "The Broken"};

    static String episodeName(Show show, int season, int episode) {
        if (season == 0) return "Winter Special";
        int n = show.id * 7 + season * 5 + episode * 3;
        return EPISODE_OPENINGS[n % EPISODE_OPENINGS.length] + " " + EPISODE_WORDS[(n / 2) % EPISODE_WORDS.length];
    }

    // ---------------------------------------------------------------------------------------------------- people

    static final class Person {
        final int id, gender;
        final String name, birthday, place, department, biography;
        final boolean hasProfile;

        Person(int id, String name, int gender, String birthday, String place, String department, boolean hasProfile,
               String biography) {
            this.id = id;
            this.name = name;
            this.gender = gender;
            this.birthday = birthday;
            this.place = place;
            this.department = department;
            this.hasProfile = hasProfile;
            this.biography = biography;
        }
    }

    static final List<Person> PEOPLE = Arrays.asList(
            new Person(3001, "Ilona Marsh", 1, "1984-02-11", "Halden, Norway", "Acting", true,
                    "Ilona Marsh is an invented actress of the local data set, known for science fiction leads."),
            new Person(3002, "Teodor Quill", 2, "1971-09-30", "Leeds, England, UK", "Acting", true,
                    "Teodor Quill is an invented character actor and voice artist."),
            new Person(3003, "Marcus Okonkwo-Bell", 2, "1988-05-05", "Lagos, Nigeria", "Acting", true,
                    "Marcus Okonkwo-Bell is an invented action and crime drama actor."),
            new Person(3004, "Signe Halvorsen", 1, "1990-12-01", "Bergen, Norway", "Acting", true,
                    "Signe Halvorsen is an invented actress who often appears in horror films."),
            new Person(3005, "Clara Benedetti", 1, "1993-03-21", "Turin, Italy", "Acting", true,
                    "Clara Benedetti is an invented actress of romantic dramas."),
            new Person(3006, "Wendell Pike", 2, "1979-07-14", "Dayton, Ohio, USA", "Acting", true,
                    "Wendell Pike is an invented comedian and voice actor."),
            new Person(3007, "Devika Raman", 1, "1986-10-02", "Pune, Maharashtra, India", "Acting", true,
                    "Devika Raman is an invented actress of Hindi cinema and television."),
            new Person(3008, "Hugo Castellanos", 2, "1965-01-28", "Valencia, Spain", "Acting", false,
                    "Hugo Castellanos is an invented veteran actor; he has no profile picture."));

    // ---------------------------------------------------------------------------------------------------- channels

    static final class Channel {
        final String id, name, category, network;
        final boolean adult, radio, hidden;

        Channel(String id, String name, String category, String network, boolean adult, boolean radio, boolean hidden) {
            this.id = id;
            this.name = name;
            this.category = category;
            this.network = network;
            this.adult = adult;
            this.radio = radio;
            this.hidden = hidden;
        }
    }

    static final List<Channel> CHANNELS = Arrays.asList(
            new Channel("lc101", "Meridian News", "News", "Meridian", false, false, false),
            new Channel("lc102", "Civic 24", "News", "Civic", false, false, false),
            new Channel("lc201", "Arena One", "Sports", "Arena", false, false, false),
            new Channel("lc202", "Arena Two", "Sports", "Arena", false, false, false),
            new Channel("lc203", "Goalline HD", "Sports", "Goalline", false, false, false),
            new Channel("lc301", "Cinema Vault", "Movies", "Vault", false, false, false),
            new Channel("lc302", "Matinee Plus", "Movies", "Vault", false, false, false),
            new Channel("lc303", "Backstage Feed", "Movies", "Vault", false, false, true),
            new Channel("lc401", "Sprout Town", "Kids", "Sprout", false, false, false),
            // A category named by a country code, as the channel lists group channels by country.
            new Channel("lc601", "Boulevard Paris", "FR", "Boulevard", false, false, false),
            new Channel("lc501", "Harbor FM", "Radio", "Harbor", false, true, false),
            new Channel("lc901", "After Hours", "Adult", "Late", true, false, false));

    static Channel channel(String id) {
        for (Channel c : CHANNELS) if (c.id.equals(id)) return c;
        return null;
    }

    // ---------------------------------------------------------------------------------------------------- sports

    static final class Fixture {
        final String home, away, leagueEn, leagueFr, channels;
        final int offsetMinutes;
        final boolean localizedTitle, background;

        Fixture(String home, String away, String leagueEn, String leagueFr, int offsetMinutes, String channels,
                boolean localizedTitle, boolean background) {
            this.home = home;
            this.away = away;
            this.leagueEn = leagueEn;
            this.leagueFr = leagueFr;
            this.offsetMinutes = offsetMinutes;
            this.channels = channels;
            this.localizedTitle = localizedTitle;
            this.background = background;
        }
    }

    /**
     * One match day. For today the kick-off is now + offsetMinutes (ended, live and upcoming ones); for another date
     * the matches start at 12:00, 14:00... local time in this order.
     */
    static final List<Fixture> FIXTURES = Arrays.asList(
            new Fixture("Northport Rovers", "Elm Valley", "Coastal League", "Ligue Côtière", -200, "lc201", false, true),
            new Fixture("Redcliff United", "Ashford Town", "Coastal League", "Ligue Côtière", -45, "lc201,lc202", true, true),
            new Fixture("Granite City", "Saltmarsh FC", "Highland Cup", "Coupe des Hautes-Terres", -10, "lc203", false, true),
            new Fixture("Lakeside Comets", "Ironvale", "Highland Cup", "Coupe des Hautes-Terres", 90, "lc202,lc203", true, true),
            new Fixture("Harbor Kings", "Pinewood Athletic", "Metro Basketball", "Basket Métropole", 240, "lc201", false, true),
            new Fixture("Sunridge", "Foxhollow", "Metro Basketball", "Basket Métropole", 360, "lc202", false, false));

    // ---------------------------------------------------------------------------------------------------- helpers

    static Movie movie(int id) {
        for (Movie m : MOVIES) if (m.id == id) return m;
        return null;
    }

    static Show show(int id) {
        for (Show s : SHOWS) if (s.id == id) return s;
        return null;
    }

    static Person person(int id) {
        for (Person p : PEOPLE) if (p.id == id) return p;
        return null;
    }

    private static int[] g(int... ids) {
        return ids;
    }

    private static String[] cast(String... entries) {
        return entries;
    }

    private static List<Season> seasons(Season... seasons) {
        return Arrays.asList(seasons);
    }

    private static List<Integer> ints(int[] values) {
        List<Integer> list = new ArrayList<>();
        for (int v : values) list.add(v);
        return list;
    }

    private static Map<Integer, String> names(Object... pairs) {
        Map<Integer, String> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((Integer) pairs[i], (String) pairs[i + 1]);
        return map;
    }
}
