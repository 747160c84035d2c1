/*
 * Shows one movie or series passed in through the launching intent and starts playback through a
 * chain of asynchronous requests whose route depends on the content owner id. onCreate binds the
 * views, copies the Movie message into fields, fills the screen and wires the play button. When
 * the movie is not available, the button instead scrolls to a tariff banner that offers
 * subscriptions. Owner 1 gets a link and then playback info; owner 2 opens a session, then gets a
 * stream link and media info; other owners get a link that goes straight to the player. Each
 * successful route ends in openPlayer, which reads the fields the earlier steps set, and link
 * replies return through onResponse keyed by the request codes.
 */
package com.ua.obvalin.rnet.activities.ott;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.GeneratedMessage;
import com.ua.obvalin.rnet.AppUtils;
import com.ua.obvalin.rnet.MainApplication;
import com.ua.obvalin.rnet.PosterLoadListener;
import com.ua.obvalin.rnet.activities.common.MainActivity;
import com.ua.obvalin.rnet.api2.MovieServerApi;
import com.ua.obvalin.rnet.api2.TariffManager;
import com.ua.obvalin.rnet.account.HomeFragment;
import com.ua.obvalin.rnet.listeners.ResponseListener;
import com.ua.obvalin.rnet.api.MediaInfo;
import com.ua.obvalin.rnet.api.MediaResponse;
import com.ua.obvalin.rnet.api.PlayerApi;
import com.ua.obvalin.rnet.api.SessionResponse;
import com.ua.obvalin.rnet.stream.PlaybackApi;
import com.ua.obvalin.rnet.stream.StreamResponse;
import com.ua.obvalin.rnet.stream.StreamData;
import com.ua.obvalin.rnetmplayer.R;
import com.ua.obvalin.tv_client.proto.BillingServer;
import com.ua.obvalin.tv_client.proto.BillingServer.GetTariffsResponse;
import com.ua.obvalin.tv_client.proto.MovieServer.Country;
import com.ua.obvalin.tv_client.proto.MovieServer.Episode;
import com.ua.obvalin.tv_client.proto.MovieServer.ExternalIdPair;
import com.ua.obvalin.tv_client.proto.MovieServer.Genre;
import com.ua.obvalin.tv_client.proto.MovieServer.GetLinkRequest;
import com.ua.obvalin.tv_client.proto.MovieServer.GetLinkResponse;
import com.ua.obvalin.tv_client.proto.MovieServer.Movie;
import com.ua.obvalin.tv_client.proto.MovieServer.Person;
import com.ua.obvalin.tv_client.proto.MovieServer.Season;

import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

public class OTTMovieActivity extends
		AppCompatActivity implements
		ResponseListener {

	private ScrollView scrollView; //scroll view holding movie description
	private TextView titleView; //title of movie textView
	private TextView yearView; //year of movie textView
	private TextView genreView; //genre of movie textView
	private TextView countryView; //country of movie textView
	private TextView runtimeView; //runtime of movie textView
	private TextView directorView; //director of movie textView
	private TextView actorsView; //actor of movie textView
	private TextView aboutView; //movie description textView
	private TextView yearLabel;//caption for year textView
	private TextView countryLabel;//caption for country textView
	private TextView genreLabel;//caption for genre textView
	private TextView timeLabel;//caption for runtime textView
	private TextView directorLabel;//caption for director textView
	private TextView availableInLabel;//caption for available in particular tariffs
	private RatingBar ratingBar; //rating of movie
	private ImageView posterView; //poster of movie
	private ImageView bannerImage;
	private Button playButton; //play movie

	/**
	 * Tariff read from the intent only when the movie is unavailable; whether its subscription id
	 * list is empty decides what the banner's tariff button does.
	 */
	private BillingServer.Tariff tariff;

	/**
	 * Reassigned by TariffAdapter.onCreateViewHolder, so it holds the card view inflated most
	 * recently.
	 */
	private View bannerView;

	/**
	 * Parallel lists with episodeIds and episodeCatchupIds, indexed by episode position in the
	 * selected season; all three are rebuilt on each season selection and handed to the player.
	 */
	private ArrayList<String> episodeTitles; //list of episode (serial) titles
	/**
	 * External ids of the episodes, used as link asset ids.
	 */
	private ArrayList<Integer> episodeIds; //list of episode ids
	/**
	 * Internal episode ids, sent as the catchup id for owners other than 1 and 2.
	 */
	private ArrayList<Integer> episodeCatchupIds; //list of episode catchup ids

	/**
	 * Filled by collectAvailableTariffs; handleTariffs shows the banner layout only when it is
	 * non-empty.
	 */
	private ArrayList<com.ua.obvalin.tv_client.proto.BillingServer.Tariff> availableTariffs;
	private List<Integer> ownerIds; // owners of movie
	private int year;//YEAR

	/**
	 * Request codes passed to AppUtils.sendRequestAsync. onResponse switches on them, so each value
	 * must stay distinct.
	 */
	private final int codeNone = -1;
	private final int codeDirectLink = 0;
	private final int codePlayLink = 1;
	private final int codeStreamLink = 2;
	private final int codeTariffs = 7;

	/**
	 * True when the movie has at least one season; this switches the play button to the season and
	 * episode dialog and adds the series extras in openPlayer.
	 */
	private boolean isSerial;
	/**
	 * Media info for owner 2; its media URL becomes streamUrl.
	 */
	private MediaInfo mediaInfo;
	private StreamResponse streamResponse;
	/**
	 * Session id from the initialize call, passed into the owner 2 link request.
	 */
	private String sessionToken;
	private String about; //DESCRIPTION
	private String actors; //ACTORS
	private String director; //DIRECTOR
	/**
	 * Auth token read in loadMovie and read again in onStart, so requests made after a return to
	 * this screen use the current value.
	 */
	private String token;
	private String duration;
	private String posterUrl; // URL OF POSTER
	private String title; //TITLE
	private String playUrl; // link received for owner 2
	private String movieUrl; // link received for owner 1
	private String streamUrl; // media url passed to the player for owner 2
	private String streamLinkUrl; // link passed to the player for other owners
	private String seasonTitle; //title of current chosen season
	private String serieTitle; //title of current chosen episode
	private String bannerUrl;
	private int selectedSerie; //current selected episode
	/**
	 * External id of the chosen episode; requestSessionLink also uses it as the asset id for
	 * series.
	 */
	private int linkId;
	private int tariffId;
	/**
	 * Overwritten with the season's owner when an episode is picked, so requestLink, openPlayer
	 * and requestSessionLink all follow the last routing decision.
	 */
	private int ownerId; //preffered owner of movie
	private float ratingKinopoisk; //rating movie
	/**
	 * Orientation captured at creation, reduced to landscape or portrait; onConfigurationChanged
	 * compares against it.
	 */
	private int orientation;


	private Movie movie;
	private List<Integer> countryIds; //id of countries of movie
	private List<Integer> genreIds; //id of genres of movie
	private List<Person> people; //list of persones
	private List<Season> seasons; //list of seasones
	private Season currentSeason; //current chosen season
	/**
	 * The first pair marked preferred, or else the first pair; its external id is the asset id for
	 * a plain movie.
	 */
	private ExternalIdPair externalIdPair;
	/**
	 * Decides in setupPlayButton whether the button plays the movie or leads to the tariff banner.
	 */
	private boolean available;

	private final String logTag = "OTTMovieActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order matters: views must be bound before setLabels and populateViews touch them,
		// and loadMovie must fill the fields before populateViews and setupPlayButton read them.
		AppUtils.runSafely(() -> {
			setContentView(R.layout.activity_movie);

			bindViews();
			setLabels();
			loadMovie();
			populateViews();

			setupPlayButton();

			// Any value other than landscape is stored as portrait, including an undefined
			// orientation.
			int or = getResources().getConfiguration().orientation;
			orientation = or == Configuration.ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_LANDSCAPE :
					Configuration.ORIENTATION_PORTRAIT;
		});
	}

	@Override
		public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		AppUtils.runSafely(() -> {
			// Only a change of orientation recreates the activity, which rebuilds it from the same
			// intent; other configuration changes keep the current instance and its state.
			if (orientation != newConfig.orientation) {
				recreate();
			}
		});
	}

	private void bindViews() {
		// The toolbar becomes the support action bar here, which lets populateViews set the title
		// and the up arrow.
		setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
		titleView = (TextView) findViewById(R.id.movie_title);
		yearView = (TextView) findViewById(R.id.movie_year);
		countryView = (TextView) findViewById(R.id.movie_country);
		genreView = (TextView) findViewById(R.id.movie_genre);
		runtimeView = (TextView) findViewById(R.id.movie_runtime);
		directorView = (TextView) findViewById(R.id.movie_director);
		actorsView = (TextView) findViewById(R.id.movie_actors);
		aboutView = (TextView) findViewById(R.id.movie_about);
		ratingBar = (RatingBar) findViewById(R.id.ratingBar);
		posterView = (ImageView) findViewById(R.id.movie_poster);
		playButton = (Button) findViewById(R.id.play);
		scrollView = (ScrollView) findViewById(R.id.scrollView);

		availableInLabel = (TextView) findViewById(R.id.header);
		yearLabel = (TextView) findViewById(R.id.year_header);
		countryLabel = (TextView) findViewById(R.id.country_header);
		timeLabel = (TextView) findViewById(R.id.time_header);
		directorLabel = (TextView) findViewById(R.id.director_header);
		genreLabel = (TextView) findViewById(R.id.genre_header);
	}

	private void setLabels() {
		// Captions come from AppUtils.getLocalizedResources(this) rather than getResources(), so
		// they follow whatever locale that helper selects.
		availableInLabel.setText(AppUtils.getLocalizedResources(this).getString(R.string.available_in));
		yearLabel.setText(AppUtils.getLocalizedResources(this).getString(R.string.year));
		countryLabel.setText(AppUtils.getLocalizedResources(this).getString(R.string.country));
		timeLabel.setText(AppUtils.getLocalizedResources(this).getString(R.string.time));
		directorLabel.setText(AppUtils.getLocalizedResources(this).getString(R.string.director));
		genreLabel.setText(AppUtils.getLocalizedResources(this).getString(R.string.genre));
	}

	/**
	 * read movie data from the launching intent
	 */
	private void loadMovie() {
		token = ((MainApplication) getApplicationContext()).getAuthToken();
		Intent intent = getIntent();
		if (intent != null) {
			// The movie is a serialized protobuf message under the "movie" extra; if the intent is
			// null, every field keeps its default.
			movie = (Movie) intent.getSerializableExtra("movie");
			available = movie.getAvailable();
			// The banner URL, tariff id and tariff extras are read only for unavailable movies,
			// because only that path shows the banner.
			if (!available) {
				bannerUrl = intent.getStringExtra("banner");
				tariffId = intent.getIntExtra("tariff_id", 0);
				tariff = (BillingServer.Tariff) intent.getSerializableExtra("tariff");
			}
			ownerIds = movie.getOwnersList();
			log("OWNERS of movie is " + ownerIds.toString());
			// Stops at the first pair marked preferred.
			for (ExternalIdPair pair : movie.getExternalIdPairsList()) {
				if (pair.getPreferred()) {
					externalIdPair = pair;
					break;
				}
			}

			// Falls back to the first pair; a movie with no pairs at all makes
			// getExternalIdPairs(0) throw.
			if (externalIdPair == null) {
				externalIdPair = movie.getExternalIdPairs(0);
			}

			ownerId = externalIdPair.getOwnerId();
			log("preffered owner of movie is " + ownerId);
			posterUrl = movie.getPosterUrl();
			title = movie.getTitle();
			log("Title of movie is " + title);
			year = movie.getYear();
			log("Year of movie is " + year);
			countryIds = movie.getCountriesList();
			log("Countries of movie is " + countryIds);
			genreIds = movie.getGenresList();
			log("Genres of movie is " + genreIds);
			duration = AppUtils.formatDuration(movie.getDuration());
			log("Duration of movie is " + duration);
			people = movie.getPeopleList();
			// directorNames and actorNames iterate people, so it must be assigned first.
			director = directorNames();
			log("Director of movie is " + director);
			actors = actorNames();
			log("Actors of movie is " + actors);
			about = movie.getDescription();
			log("Description of movie is " + about);
			ratingKinopoisk = movie.getRatingKinopoisk();
			log("Rating of movie is " + ratingKinopoisk);

			seasons = movie.getSeasonsList();
			log("Seasons of movie is " + seasons);
			// For example, a movie with two seasons gives isSerial true, and one with an empty
			// list is played as a single movie.
			isSerial = seasons.size() > 0;
			if (isSerial) {
				log("COUNT OF SEASONES OF MOVIE IS " + seasons.size());
			}
		}
	}

	/**
	 * @return string that contains names of countries for this movie
	 */
	private String countryNames() {
		// Each id is looked up in the static HomeFragment.countries list; ids without a match are
		// dropped, and a title listed twice there is added twice.
		List<String> countryNames = new ArrayList<>();
		for (int i = 0; i < countryIds.size(); i++) {
			int id = countryIds.get(i);
			for (Country country : HomeFragment.countries) {
				if (country.getId() == id) {
					countryNames.add(country.getTitle());
				}
			}
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < countryNames.size(); i++) {
			String country = countryNames.get(i);
			// Capitalizes the first letter, so titles must be non-empty; for example "france" and
			// "italy" join to "France, Italy".
			builder.append(country.substring(0, 1).toUpperCase()
					+ country.substring(1));
			builder.append(", ");
		}
		// Removes the trailing ", " and leaves an empty string when nothing matched.
		if (builder.length() > 0) {
			builder.setLength(builder.length() - 2);
		}

		return builder.toString();
	}

	/**
	 * @return string that contains names of genres for this movie
	 */
	private String genreNames() {
		// Same lookup and join as countryNames, but against HomeFragment.genres.
		List<String> genreNames = new ArrayList<>();
		for (int i = 0; i < genreIds.size(); i++) {
			int id = genreIds.get(i);
			for (Genre genre : HomeFragment.genres) {
				if (genre.getId() == id) {
					genreNames.add(genre.getTitle());
				}

			}
		}
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < genreNames.size(); i++) {
			String genre = genreNames.get(i);
			builder.append(genre.substring(0, 1).toUpperCase() + genre.substring(1));
			builder.append(", ");
		}
		if (builder.length() > 0) {
			builder.setLength(builder.length() - 2);
		}

		return builder.toString();
	}

	/**
	 * @return string that contains names of directors for this movie
	 */
	private String directorNames() {
		StringBuilder builder = new StringBuilder();
		for (Person person : people) {
			// Collects the people with role id 2; for example, two such people named A and B give
			// "A, B".
			if (person.getRole().getId() == 2) {
				builder.append(person.getName());
				builder.append(", ");
			}
		}

		if (builder.length() > 0) {
			builder.setLength(builder.length() - 2);
		}

		return builder.toString();
	}

	/**
	 * @return string that contains names of actors for this movie
	 */
	private String actorNames() {
		StringBuilder builder = new StringBuilder();
		for (Person person : people) {
			// Collects the people with role id 1, one name per line for the multi-line actors
			// view.
			if (person.getRole().getId() == 1) {
				builder.append(person.getName());
				builder.append("\n");
			}
		}

		// Trims only one character because the separator is a single newline.
		if (builder.length() > 0) {
			builder.setLength(builder.length() - 1);
		}

		return builder.toString();
	}

	private void populateViews() {
		titleView.setText(title);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(title);
		}
		// Concatenating with "" makes a String; setText(int) would treat the year as a resource
		// id.
		yearView.setText(year + "");
		countryView.setText(countryNames());
		genreView.setText(genreNames());
		runtimeView.setText(duration);
		directorView.setText(director);
		actorsView.setText(actors);
		aboutView.setText(about);
		// Halves the rating; for example, 8.4 is shown as 4.2 on the bar.
		ratingBar.setRating(ratingKinopoisk / 2);
		// With a URL, the poster is loaded through Universal Image Loader and PosterLoadListener;
		// without one, the bundled no_poster drawable is used, which this cast requires to be a
		// BitmapDrawable.
		if (posterUrl != null) {
			com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
					posterUrl,
					posterView, new PosterLoadListener(OTTMovieActivity.this, posterView));
		} else {
			Bitmap bitmap = ((BitmapDrawable) AppUtils.getDrawableCompat(this, R.drawable.no_poster)).getBitmap();
			posterView.setImageBitmap(bitmap);
		}
			}

	private void setupPlayButton() {
		if (available) {
			playButton.setVisibility(View.VISIBLE);
				playButton.setOnClickListener(v -> {
					// Series play through a dialog: the spinner picks a season and the list picks
					// an episode, and only the episode click starts a request.
					if (isSerial) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								OTTMovieActivity.this, R.style.CustomDialog);
						final AlertDialog dialog = builder.create();
						View view = getLayoutInflater().inflate(R.layout.ott_serie_list, null);
						dialog.setView(view);

						final ListView listView = (ListView) view
								.findViewById(R.id.serie_listview);
						Spinner spinner = (Spinner) view
								.findViewById(R.id.season_spinner);
						// The titles follow the order of seasons, so a spinner position indexes
						// seasons and movie.getSeasons alike.
						List<String> titles = new ArrayList<>();
						for (Season season : seasons) {
							titles.add(season.getTitle());
						}
						spinner.setAdapter(new ArrayAdapter<>(
								this,
								android.R.layout.simple_spinner_item, titles));
						spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent,
																				 View selectedView, int position, long id) {
								// Each selection rebuilds the episode lists and adapter and
								// registers fresh click listeners, replacing those of the previous
								// season.
								currentSeasonIndex = position;

								currentSeason = movie
										.getSeasons(currentSeasonIndex);
								episodeTitles = new ArrayList<>();
								seasonTitle = seasons.get(position).getTitle();
								episodeIds = new ArrayList<>();
								episodeCatchupIds = new ArrayList<>();
								for (Episode episode : seasons.get(position)
										.getEpisodesList()) {
									episodeTitles.add(episode.getTitle());
									// The external id is used as the link asset id, and the
									// internal id is kept as the catchup id for owners other than
									// 1 and 2.
									episodeIds.add(episode.getExternalId());
									episodeCatchupIds.add(episode.getId());
								}

								ArrayAdapter<String> listViewAdapter = new ArrayAdapter<>(
										getApplicationContext(),
										R.layout.movie_serie_item,
										episodeTitles);
								listView.setAdapter(listViewAdapter);
								listView.setVerticalScrollBarEnabled(false);
								listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
								listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(AdapterView<?> parent,
																					View itemView,
																					int position, long id) {
										linkId = episodeIds
												.get(position);
										serieTitle = episodeTitles
												.get(position);
										selectedSerie = position;
										// The season's owner replaces the movie's preferred owner,
										// so a season can be routed differently from the movie.
										ownerId = currentSeason.getOwnerId();
										// Owner 1 asks for a plain link, owner 2 opens a session
										// first, and any other owner sends the episode's catchup
										// id along with its external id.
										switch (ownerId) {
											case 1:
												requestLink(linkId,
														ownerId, null, null);
												break;

											case 2:
												requestSessionLink();
												break;

											default:
												requestLink(linkId,
														ownerId, episodeCatchupIds
																.get(selectedSerie), null);
												break;
										}
									}
								});

								// The close button is wired inside onItemSelected, so it works
								// only after a season has been selected.
								Button dismiss = (Button) view.findViewById(R.id.close_series);
								dismiss.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
							}

							@Override
							public void onNothingSelected(
									AdapterView<?> parent) {
							}
						});
						dialog.show();
						// Selects the first season after show(); the episode list and close button
						// are set up only in onItemSelected.
						spinner.setSelection(0, true);

					} else {
							// A single movie uses the preferred pair's external id with no catchup
							// id, and owner 2 still goes through a session first.
							switch (ownerId) {

							case 2:
								requestSessionLink();
								break;

							default:
									requestLink(externalIdPair.getExternalId(), ownerId, null, null);
								break;
						}

					}
				});		  
		} else {
			// The banner path runs only when user info exists, has a partner id and that id equals
			// 0; otherwise only a toast is shown and the play button keeps its layout visibility.
			if (TariffManager.userInfo != null && TariffManager.userInfo.hasPartnerId() &&
					TariffManager.userInfo.getPartnerId() == 0) {
				setupTariffBanner();
				bindTariffBanner();
				playButton.setVisibility(View.VISIBLE);
				playButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Scrolls to the bottom of the scroll content, where the tariff banner is
						// laid out.
						scrollView.smoothScrollTo(0, scrollView.getChildAt(0).getBottom());
					}
				});
			} else {
				Toast.makeText(this, AppUtils.getLocalizedResources(this).getString(R.string.movie_unavailable_for_partner_message),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void setupTariffBanner() {
		tariffBannersLayout = (RelativeLayout) findViewById(R.id.tariff_banners_lo);
		bannerImage = (ImageView) findViewById(R.id.banner_ib);
		tariffsRecycler = (RecyclerView) findViewById(R.id.tariffs);
		tariffButton = (Button) findViewById(R.id.tariff_btn);

		// A horizontal grid with one span lays the tariff cards out in a single row that scrolls
		// sideways.
		GridLayoutManager layoutManager = new GridLayoutManager(this, 1, LinearLayoutManager.HORIZONTAL, false);
		tariffsRecycler.setLayoutManager(layoutManager);
		tariffsRecycler.setHasFixedSize(true);
	}

	private void bindTariffBanner() {

		// The banner image URL comes from the intent's "banner" extra.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(bannerUrl, bannerImage);
		tariffButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tariff with no subscription ids is added directly by its id; otherwise
				// TariffManager shows its subscription choice dialog.
				if (tariff.getSubscriptionIdList().isEmpty()) {
					TariffManager.addSubscription(OTTMovieActivity.this,
							OTTMovieActivity.this, token, tariff.getId());
				} else {
					TariffManager.showSubscriptionsDialog(OTTMovieActivity.this, OTTMovieActivity.this, tariff, true);
				}
			}
		});
		tariffBannersLayout.setVisibility(View.VISIBLE);
	}

	private void collectAvailableTariffs() {
		// Appends to availableTariffs without clearing it; hidden tariffs are skipped.
		for (BillingServer.Tariff tariff : MainActivity.tariffs){
			if (!tariff.getHidden()){
				for (int i = 0 ; i < ownerIds.size(); i++){
					int id = ownerIds.get(i);
					// A tariff is added once for each movie owner it covers; for example, owners
					// [1, 3] and a tariff covering both add that tariff twice.
					if (tariff.getOwnerIdList().contains(id)){
						log("movie available in TARIFF " + tariff.getName());
						availableTariffs.add(tariff);
					}
				}
			}
		}
	}

	/**
	 * Requests a playback link for the given asset
	 * @param assetId id of play asset (movie or episode)
	 * @param ownerId preffered owner
	 * @param catchupId id of the episode, or null
	 * @param sessionToken session token, used for owner 2
	 */
	private void requestLink(int assetId, int ownerId, Integer catchupId, String sessionToken) {
		GetLinkRequest request;
		// A catchup id selects the episode request form; a null catchup id builds the plain link
		// request.
		if (catchupId != null) {
			request = MovieServerApi.buildEpisodeLinkRequest(token, assetId, ownerId, catchupId);
		} else {
			request = MovieServerApi.buildLinkRequest(token, assetId, ownerId);
		}

		// For owner 2 the session request replaces whichever request was built above, so the
		// catchup id plays no part for that owner.
		if (ownerId == 2) {
			request = MovieServerApi.buildSessionLinkRequest(token, assetId, ownerId, sessionToken);
		}

		retrofit2.Call<GetLinkResponse> linkCall = MovieServerApi.getLinkService().getLink(request);

		// The request code picks the handler in onResponse: owner 1 goes to handleMovieLink, owner
		// 2 to handleStreamLink and others to handleEpisodeLink.
		switch (ownerId) {
			case 1:
				AppUtils.sendRequestAsync(linkCall, OTTMovieActivity.this, codeDirectLink, 1);
				break;

			case 2:
				AppUtils.sendRequestAsync(linkCall, OTTMovieActivity.this, codeStreamLink, 1);
				break;

			default:
				AppUtils.sendRequestAsync(linkCall, OTTMovieActivity.this, codePlayLink, 1);
				break;
		}

	}

	private void openPlayer(StreamData streamData) {
		Intent intent;
		intent = new Intent(this, NewOTTMediaPlayerActivity.class);
		log(" create INTENT for player");
		intent.putExtra("ownerid", ownerId);
		// The "data" extra has a different type per owner: a StreamData for owner 1 and a String
		// URL otherwise, so the player must read it according to "ownerid".
		switch (ownerId) {
			case 1:
				intent.putExtra("data", streamData);
				break;

			case 2:
				intent.putExtra("data", streamUrl);
				break;

			default:
				intent.putExtra("data", streamLinkUrl);
				break;
		}
		log(" PUT DATA for player");
		// Series also pass the episode lists and the chosen position, which lets the player move
		// between episodes.
		if (isSerial) {
			intent.putExtra("season_title", seasonTitle);
			intent.putExtra("serie_title", serieTitle);
			intent.putExtra("selected_serie", selectedSerie);
			intent.putExtra("is_serial", isSerial);
			intent.putExtra("title_list", episodeTitles);
			intent.putExtra("id_list", episodeIds);
			intent.putExtra("catchup_id_list", episodeCatchupIds);
			intent.putExtra("linkid", linkId);
		}
		intent.putExtra("about", about);
		log(" PUT DESCRIPTION for player");
		intent.putExtra("actors", actors);
		intent.putExtra("title", title);
		intent.putExtra("poster", posterUrl);

		startActivity(intent);
	}

	private void handleTariffs(GetTariffsResponse response) {
		// An empty tariff list leaves everything unchanged; otherwise the static
		// MainActivity.tariffs is replaced and the tariff limits are updated before matching.
		if (response.getTariffsCount() > 0) {
			MainActivity.tariffs = response.getTariffsList();
			TariffManager.cacheTariffImages();
			HomeFragment.updateTariffLimits(response.getTariffsList());
			collectAvailableTariffs();
			tariffBannersLayout.setVisibility(availableTariffs.size() > 0 ? View.VISIBLE : View.GONE);
			tariffAdapter.notifyDataSetChanged();
		}
	}

	private void handleMovieLink(GetLinkResponse response) {
		if (response != null) {
			// Second step for owner 1: an OK link is followed by a playback-info fetch.
			// ExternalError shows a toast, and any other status is dropped.
			if (response.getStatus() == GetLinkResponse.Result.OK) {
				movieUrl = response.getUrl();
				requestPlaybackInfo(movieUrl);
			} else if (response.getStatus() == GetLinkResponse.Result.ExternalError) {
				Toast.makeText(this, AppUtils.getLocalizedResources(this).getString(R.string.cannot_play_movie), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void handleEpisodeLink(GetLinkResponse response) {
		if (response != null) {
			// For owners other than 1 and 2 the link URL itself is what the player receives.
			if (response.getStatus() == GetLinkResponse.Result.OK) {
				streamLinkUrl = response.getUrl();
				openPlayer(null);
			} else if (response.getStatus() == GetLinkResponse.Result.ExternalError) {
				Toast.makeText(this, AppUtils.getLocalizedResources(this).getString(R.string.cannot_play_movie), Toast.LENGTH_SHORT).show();
			}
		}
	}


	private void handleStreamLink(GetLinkResponse response) {
		if (response != null) {
			switch (response.getStatus()) {
				// Second step for owner 2: the link URL is resolved through requestMediaInfo
				// before the player opens.
				case OK:
					DriverManager.println(response.getUrl());
					playUrl = response.getUrl();
					requestMediaInfo(playUrl);
					break;

				case ExternalError:
						Toast.makeText(this, AppUtils.getLocalizedResources(this).getString(R.string.cannot_get_link), Toast.LENGTH_SHORT)
								.show();
					break;

				default:
					break;
			}
		}
	}

	private void requestMediaInfo(String url) {
		PlayerApi.createMediaService(url).loadMedia(url).enqueue(new retrofit2.Callback<MediaResponse>()
		{
			@Override
			public void onResponse(retrofit2.Call<MediaResponse> call, retrofit2.Response<MediaResponse> response) {
				// Success needs an HTTP success, a body and a body status of 200; streamUrl is set
				// before openPlayer because openPlayer reads it for owner 2.
				if (response.isSuccessful() && response.body() != null && response.body().getStatus() == 200) {
					mediaInfo = response.body().getData();
					streamUrl = mediaInfo.getMediaUrl();
					openPlayer(null);
				} else {
					Toast.makeText(OTTMovieActivity.this,
							AppUtils.getLocalizedResources(OTTMovieActivity.this).getString(R.string.request_failure_message),
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(retrofit2.Call<MediaResponse> call, Throwable t) {
				Toast.makeText(OTTMovieActivity.this,
						AppUtils.getLocalizedResources(OTTMovieActivity.this).getString(R.string.request_failure_message), Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void requestPlaybackInfo(String url) {
		PlaybackApi.createPlaybackService(url)
				.fetch(url)
				.enqueue(new retrofit2.Callback<StreamResponse>()
				{
					@Override
					public void onResponse(retrofit2.Call<StreamResponse> call, retrofit2.Response<StreamResponse> response) {
						// An HTTP success whose body is null or whose code is not 200 does nothing
						// and shows no toast; only an HTTP failure or a transport failure shows
						// one.
						if (response.isSuccessful()) {
							streamResponse = response.body();
							if (streamResponse != null && streamResponse.getCode() == 200) {
								StreamData data = streamResponse.getData();
								Log.d(logTag, data.toString());
								openPlayer(data);
							}
						} else {
							Toast.makeText(OTTMovieActivity.this,
									AppUtils.getLocalizedResources(OTTMovieActivity.this).getString(R.string.request_failure_message),
									Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(retrofit2.Call<StreamResponse> call, Throwable t) {
						Toast.makeText(OTTMovieActivity.this,
								AppUtils.getLocalizedResources(OTTMovieActivity.this).getString(R.string.request_failure_message),
								Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Runs on every start, including a return from the player or from the subscription
		// screens.
		AppUtils.runSafely(() -> token = ((MainApplication) getApplicationContext()).getAuthToken());

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Closes any progress dialog TariffManager left open, so it does not outlive the screen.
		TariffManager.dismissProgressDialog();
	}

	private TariffAdapter tariffAdapter;

	private void requestSessionLink() {
		// First step for owner 2: a session is initialized, and its id is then passed into the
		// link request.
		PlayerApi.createInitService().initialize().enqueue(new retrofit2.Callback<SessionResponse>()
		{
			@Override
			public void onResponse(retrofit2.Call<SessionResponse> call, retrofit2.Response<SessionResponse> response) {
				if (response.isSuccessful()) {
					sessionToken = response.body().getData().getSessionId();
					// A series uses the episode picked last, and a single movie uses the preferred
					// pair's external id.
					int assetId = isSerial ? linkId : externalIdPair.getExternalId();
					requestLink(assetId, ownerId, null, sessionToken);
				} else {
					DriverManager.println("response is not successful");
					Toast.makeText(OTTMovieActivity.this,
							AppUtils.getLocalizedResources(OTTMovieActivity.this).getString(R.string.request_failure_message), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(retrofit2.Call<SessionResponse> call, Throwable t) {
				System.out.println(t.getMessage());
				Toast.makeText(OTTMovieActivity.this,
						AppUtils.getLocalizedResources(OTTMovieActivity.this).getString(R.string.request_failure_message), Toast.LENGTH_SHORT).show();
			}
		});

	}

	private int currentSeasonIndex = 0;
	private RecyclerView tariffsRecycler;
	private RelativeLayout tariffBannersLayout;
	private Button tariffButton;

	/**
	 * Writes to standard output wrapped in markers rather than to Log.
	 */
	private void log(String log) {
		System.out.println(" MOVIE ACTIVITY " + "--------- " + log + " --------- ");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow enabled in populateViews acts as back, and the item is still passed to
		// super.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Renders one card per tariff in its tariffs list, with a null list counted as empty; every
	 * card shares the same layout.
	 */
	private class TariffAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		private List<BillingServer.Tariff> tariffs;
		OTTMovieActivity activity;

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// Each card comes from movie_banner with its captions set from the localized
			// resources; the view is also stored in activity.bannerView.
			activity.bannerView = LayoutInflater.from(parent.getContext()).
					inflate(R.layout.movie_banner, parent, false);
			((TextView) activity.bannerView.findViewById(R.id.channels_count_text))
					.setText(AppUtils.getLocalizedResources(parent.getContext()).getString(R.string.channels_count_text));
			((TextView) activity.bannerView.findViewById(R.id.movies_count_text))
					.setText(AppUtils.getLocalizedResources(parent.getContext()).getString(R.string.movies_count_text));
			((Button) activity.bannerView.findViewById(R.id.sign_up_button))
					.setText(AppUtils.getLocalizedResources(parent.getContext()).getString(R.string.choose_tariff_button));
			return new TariffViewHolder(activity.bannerView);
		}

		@SuppressLint("SetTextI18n")
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
			AppUtils.runSafely(() -> {
					BillingServer.Tariff tariff = tariffs.get(position);
					TariffViewHolder tariffHolder = (TariffViewHolder) holder;

					tariffHolder.title
							.setText(String.format("%s \"%s\"",
									AppUtils.getLocalizedResources(activity).getString(R.string.tariff_upper),
									tariff.getName()));
					// A TextView runs its marquee only while it is selected, so this lets a long
					// title scroll.
					tariffHolder.title.setSelected(true);
					// tapping the card toggles scrolling of a long tariff title
					tariffHolder.itemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							tariffHolder.title.setEllipsize(tariffHolder.title.getEllipsize().equals(TextUtils.TruncateAt.MARQUEE) ?
									TextUtils.TruncateAt.END : TextUtils.TruncateAt.MARQUEE);
							// These lines read the ellipsize just set, so marquee mode repeats
							// forever (-1) and end mode sets the limit to 0 and stops horizontal
							// scrolling.
							tariffHolder.title.setMarqueeRepeatLimit(tariffHolder.title.getEllipsize().equals(TextUtils.TruncateAt.MARQUEE) ?
									-1 : 0);
							tariffHolder.title.setHorizontallyScrolling(tariffHolder.title.getEllipsize().equals(TextUtils.TruncateAt.MARQUEE));
						}
					});
					// Bar maxima come from MainActivity.tariffLimits, so every card's bar is on the
					// same scale. When a count is absent its text and progress are not set.
					tariffHolder.channelsProgress.setMax(MainActivity.tariffLimits.getIptvChannels());
					if (tariff.hasIptvChannelsCount()) {
						tariffHolder.channelsCount.setText(String.format("%d", tariff.getIptvChannelsCount()));
						tariffHolder.channelsProgress.setProgress(tariff.getIptvChannelsCount());
					}
					tariffHolder.moviesProgress.setMax(MainActivity.tariffLimits.getMovieCount());
					if (tariff.hasMoviesCount()) {
						tariffHolder.moviesCount.setText(String.format("%d", tariff.getMoviesCount()));
						tariffHolder.moviesProgress.setProgress(tariff.getMoviesCount());
					}
					if (tariff.hasDuration()) {
						// With a duration, the price reads per that many days, for example price
						// 150 and duration 30 give "150 грн/30 дн."; otherwise it uses the
						// localized monthly suffix.
						tariffHolder.price.setText(tariff.getPrice() + " грн/" + tariff.getDuration() + " дн.");
					} else {
						tariffHolder.price.setText(tariff.getPrice() + " " +
								AppUtils.getLocalizedResources(activity).getString(R.string.hrn_month));
					}
					tariffHolder.signUpButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Signs up for this card's tariff using the activity's current token.
							TariffManager.addSubscription(activity,
									activity.getApplicationContext(), activity.token,
									tariff.getId());
						}
					});
			});
		}

		@Override
		public int getItemCount() {
			return tariffs == null ? 0 : tariffs.size();
		}

		private class TariffViewHolder extends RecyclerView.ViewHolder {
			private final TextView title;
			private final TextView price;
			private final TextView channelsCount;
			private final TextView moviesCount;
			private final TextView ktvCount;
			private final TextView dvbcCount;
			private final ProgressBar channelsProgress;
			private final ProgressBar moviesProgress;
			private final ProgressBar ktvProgress;
			private final ProgressBar dvbcProgress;
			private final Button signUpButton;

			TariffViewHolder(View itemView) {
				super(itemView);
				title = (TextView) itemView.findViewById(R.id.tariff_title);
				price = (TextView) itemView.findViewById(R.id.cost);
				channelsCount = (TextView) itemView.findViewById(R.id.channels_count_number);
				moviesCount = (TextView) itemView.findViewById(R.id.movies_count_number);
				ktvCount = (TextView) itemView.findViewById(R.id.ktv_count_number);
				dvbcCount = (TextView) itemView.findViewById(R.id.dvbc_count_number);
				channelsProgress = (ProgressBar) itemView.findViewById(R.id.progress_bar_channels);
				moviesProgress = (ProgressBar) itemView.findViewById(R.id.progress_bar_movies);
				ktvProgress = (ProgressBar) itemView.findViewById(R.id.progress_bar_ktv);
				dvbcProgress = (ProgressBar) itemView.findViewById(R.id.progress_bar_dvbc);
				signUpButton = (Button) itemView.findViewById(R.id.sign_up_button);
			}
		}
	}

	/**
	 * Each handler runs only when the response is non-null and its code() equals 200. Other replies
	 * and unknown codes are dropped without feedback.
	 */
	@Override
	public <T extends GeneratedMessage> void onResponse(int requestCode, retrofit2.Response<T> response) {

		// The request code decides how the body is cast, so each code must be used only with the
		// request type its handler expects.
		switch (requestCode) {
			case codeDirectLink:
				if (response != null && response.code() == 200) {
					handleMovieLink((GetLinkResponse) response.body());
				}
				break;

			case codePlayLink:
				if (response != null && response.code() == 200) {
					handleEpisodeLink((GetLinkResponse) response.body());
				}
				break;

			case codeStreamLink:
				if (response != null && response.code() == 200) {
					handleStreamLink((GetLinkResponse) response.body());
				}
				break;

			case codeTariffs:
				if (response != null && response.code() == 200) {
					handleTariffs((GetTariffsResponse) response.body());
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Failures reported here are ignored, so no toast or retry follows a failed link or tariff
	 * request.
	 */
	@Override
	public <T extends GeneratedMessage> void onRequestFailed(int requestCode, int errorCode) {

	}

}
