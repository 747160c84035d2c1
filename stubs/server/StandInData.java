/*
 * Stands in for the backend's catalogue: the accounts, channels, EPG, movies, tariffs and vouchers
 * the backend stand-in (StandInServer) answers from. Read with Gson from standin-data.json.
 */
package server;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the catalogue as public fields that Gson fills by name. Many lists hold int ids rather
 * than objects, such as a tariff's packages and a package's channels. Each nested class has an
 * implicit no-argument constructor, so Gson runs the field initializers, and a key missing from
 * the JSON keeps its initial value.
 */
public class StandInData {

    public String serverUrl;
    public String serverVersion;
    public String streamHost;
    public String vodHost;
    /** The playback service's renditions of a movie (heights) and its audio tracks. */
    public List<Integer> vodQualities = new ArrayList<>();
    public List<String> vodAudioTracks = new ArrayList<>();
    public List<Account> accounts = new ArrayList<>();
    public Account newAccount;
    public List<Category> categories = new ArrayList<>();
    public List<Channel> channels = new ArrayList<>();
    public List<Integer> recommendedChannels = new ArrayList<>();
    public List<ChannelPackage> packages = new ArrayList<>();
    public List<Tariff> tariffs = new ArrayList<>();
    public List<Subscription> subscriptions = new ArrayList<>();
    public Media media = new Media();
    public Catalog movieServer = new Catalog();
    public List<Voucher> vouchers = new ArrayList<>();

    public static class Device {
        public String mac;
        public String deviceId;
    }

    public static class Card {
        public int id;
        public String card;
    }

    public static class Account {
        public long id;
        public List<Device> devices = new ArrayList<>();
        public String fullname;
        public boolean blocked;
        /**
         * Boxed, so an account without onTest in the JSON reads null rather than false. The same
         * holds for partnerId, a tariff's duration and nextTariffId, and a voucher's activatedBy.
         */
        public Boolean onTest;
        public float balance;
        public int tariffId;
        public Integer partnerId;
        public int companyId;
        public List<Integer> offers = new ArrayList<>();
        public List<Card> cards = new ArrayList<>();
        /**
         * Unlike the other lists, this one has no initializer. When the JSON leaves it out it
         * stays null, which keeps an absent list apart from an empty one.
         */
        public List<Integer> channels;
        public List<Integer> favourites = new ArrayList<>();
    }

    public static class Category {
        public int id;
        public String caption;
        public String iconUrl;
        public int order;
    }

    public static class Channel {
        public int id;
        public String name;
        public String iconUrl;
        public boolean hidden;
        public boolean drm;
        public int catchupDays;
        /**
         * A channel whose JSON has no slot keeps 3600 here, because the initializer runs before
         * Gson sets any fields.
         */
        public int slot = 3600;
        /** Its multicast stream (HTTP_UDP) is not received: the stream host answers 404. */
        public boolean udpDown;
        /** The audio languages of its stream, each with a stream of its own (none: the stream has no languages). */
        public List<String> languages = new ArrayList<>();
        public List<Integer> categories = new ArrayList<>();
        public List<String> programmes = new ArrayList<>();
    }

    public static class ChannelPackage {
        public int id;
        public List<Integer> channels = new ArrayList<>();
    }

    public static class Tariff {
        public int id;
        public String name;
        public int price;
        public Integer duration;
        public boolean hidden;
        public List<Integer> packages = new ArrayList<>();
        public List<Integer> owners = new ArrayList<>();
        public List<Integer> subscriptions = new ArrayList<>();
        public Integer catvChannels;
        public Integer dvbcChannels;
        public Integer nextTariffId;
        public String iconUrl;
        public String bannerUrl;
    }

    public static class Subscription {
        public int id;
        public String name;
        public int duration;
        public int price;
        public int discountPrice;
    }

    public static class Genre {
        public int id;
        public String title;
        public String iconUrl;
    }

    public static class Link {
        public int id;
        public String text;
    }

    public static class Release {
        public List<Link> links = new ArrayList<>();
    }

    /** A movie of the media server (the "Mariupol" portal). */
    public static class MediaMovie {
        public int id;
        public String title;
        public int year;
        public List<Integer> genres = new ArrayList<>();
        public float rating;
        public String posterUrl;
        public List<Integer> owners = new ArrayList<>();
        public List<String> countries = new ArrayList<>();
        public String director;
        public List<String> actors = new ArrayList<>();
        public String runtime;
        public String about;
        public List<Release> releases = new ArrayList<>();
    }

    public static class Media {
        public List<Genre> genres = new ArrayList<>();
        public List<MediaMovie> movies = new ArrayList<>();
        public List<Integer> recommended = new ArrayList<>();
    }

    public static class Country {
        public int id;
        public String title;
    }

    public static class ExternalIdPair {
        public int ownerId;
        public int externalId;
        public boolean preferred;
    }

    public static class Person {
        public String name;
        public int role;
    }

    public static class Episode {
        public int id;
        public String title;
        public int externalId;
    }

    public static class Season {
        public String title;
        public int ownerId;
        public List<Episode> episodes = new ArrayList<>();
    }

    /** A movie of the movie server (the OTT portal). */
    public static class Movie {
        public int id;
        public String title;
        public int year;
        public List<Integer> genres = new ArrayList<>();
        public List<Integer> countries = new ArrayList<>();
        public int duration;
        public float ratingKinopoisk;
        public String posterUrl;
        public List<Integer> owners = new ArrayList<>();
        public List<ExternalIdPair> externalIdPairs = new ArrayList<>();
        public List<Person> people = new ArrayList<>();
        public String description;
        public List<Season> seasons = new ArrayList<>();
    }

    public static class Catalog {
        public List<Genre> genres = new ArrayList<>();
        public List<Integer> categories = new ArrayList<>();
        public List<Country> countries = new ArrayList<>();
        public List<Integer> owners = new ArrayList<>();
        public List<Integer> roles = new ArrayList<>();
        public List<Movie> movies = new ArrayList<>();
        public List<Integer> recommended = new ArrayList<>();
    }

    public static class Voucher {
        public String code;
        public String description;
        public Long activatedBy;
    }
}
