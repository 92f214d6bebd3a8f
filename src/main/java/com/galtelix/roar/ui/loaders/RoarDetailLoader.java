/*
 * Fetches one roar by ID from the API and turns it into a RoarModel, or into a NullRoarModel that
 * carries an error code. loadRoar first calls increaseImageRecognitions and requests the content
 * only when that succeeds, sending a bearer token when the session user has one. It then rewrites
 * each video's source URL: YouTube links are swapped for direct links from the media service, and
 * other links are resolved against the roar's cloud front path. Network failures map to code 400,
 * and HTTP or body-level failures go through buildError.
 */
package com.galtelix.roar.ui.loaders;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;
import android.util.Log;

import com.galtelix.roar.helpers.StringUtils;
import com.galtelix.roar.model.ArRoarModel;
import com.galtelix.roar.model.NullRoarModel;
import com.galtelix.roar.model.RoarModel;
import com.galtelix.roar.model.roar.ApiEntity;
import com.galtelix.roar.model.roar.GetYoutubeDirectLinkRequest;
import com.galtelix.roar.model.roar.GetYoutubeDirectLinkResponse;
import com.galtelix.roar.model.roar.RoarContentNew;
import com.galtelix.roar.model.roar.Src;
import com.galtelix.roar.model.roar.UserViewModel;
import com.galtelix.roar.model.roar.Video;
import com.galtelix.roar.model.session.UserSessionStore;
import com.galtelix.roar.network.RetrofitManager;
import com.galtelix.roar.network.model.Error;
import com.galtelix.roar.network.provider.api.RoarApi;
import com.galtelix.roar.network.provider.api.RoarRetrofitProvider;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.HttpURLConnection;
import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * A loader to set up Roar, based on the entity ID.
 */
public class RoarDetailLoader extends AsyncTaskLoader {

	private static final String TAG = "b";

	private final String roarId;
	private final long startId;

	/**
	 * Builds the Authorization header value. It stays null unless withToken finds a session user
	 * with a non-empty token, in which case it becomes "Bearer " followed by the token.
	 */
	private class AuthBuilder {

		private String authorization;

		public AuthBuilder() {
		}

		public String getAuthorization() {
			return authorization;
		}

		public AuthBuilder withToken() {
			UserViewModel user = UserSessionStore.getInstance().getUser(getContext());
			if (user != null && !TextUtils.isEmpty(user.getToken())) {
				authorization = "Bearer " + user.getToken();
			}
			return this;
		}
	}

	@Override
	public Object loadInBackground() {
		return loadRoar();
	}

	/**
	 * Loader to load a {@link RoarModel} from the API.
	 *
	 * @param context Context of Callbacks.
	 * @param roarId ID for the Roar.
	 */
	public RoarDetailLoader(Context context, String roarId, long startId) {
		super( context );
		this.roarId = roarId;
		this.startId = startId;
	}

	/**
	 * The calls are synchronous and made one after another, and each failure returns at once, so
	 * the later calls are skipped.
	 */
	public RoarModel loadRoar() {
		Call<ApiEntity> call;
		Response<ApiEntity> response;
		Call<RoarContentNew> call2;
		Retrofit retrofit = RetrofitManager.getInstance().getRetrofit(RoarRetrofitProvider.class);
		RoarApi roarApi = retrofit.create(RoarApi.class);

		call = roarApi.increaseImageRecognitions(roarId);

		try {
			response = call.execute();
		} catch(IOException e) {
			Log.e(TAG, null, e);
			// An I/O failure, such as no connection, is reported as HTTP 400 rather than as a
			// server code.
			return NullRoarModel.create(HttpURLConnection.HTTP_BAD_REQUEST);
		}

		// HTTP 200 alone is not enough, so the body's success flag is checked next. A false flag
		// sends a 200 response to buildError, which then yields code 200.
		if (response.code() == HttpURLConnection.HTTP_OK && response.isSuccessful()) {
			ApiEntity apiEntity = response.body();

			if (!apiEntity.isSuccess()) {
				return buildError(response);
			} else {

				AuthBuilder authBuilder = new AuthBuilder().withToken();

				RoarContentNew roarContent;
				// startId goes along with the roar ID; the authorization argument is null for a
				// user without a token.
				call2 = roarApi.getContentWithoutRecognition(roarId, startId, authBuilder.getAuthorization());

				try {
					Response<RoarContentNew> response2 = call2.execute();
					if (response2.code() == HttpURLConnection.HTTP_OK && response2.isSuccessful()) {
						roarContent = response2.body();

						// The model is built and attached before the video URLs below are
						// rewritten in roarContent.
						RoarModel r = ArRoarModel.fromContent(roarId, roarContent);

						r.attach(getContext());

						// if there are YouTube links then convert them to direct links
						List<Video> videoList = roarContent.getRoar().getArContent().getVideos();
						if (videoList != null && !videoList.isEmpty()) {
							for (Video video : videoList) {
								Src src = video.getData().getSrc();
								String videoUrl = src.getDataUrl();
								if (video.getData().isYoutube()) {
									GetYoutubeDirectLinkRequest youtubeDirectLinkRequest = new GetYoutubeDirectLinkRequest();
									youtubeDirectLinkRequest.setUrl(videoUrl);
									// The roar.server.url system property, when set, replaces the media service.
									String server = System.getProperty("roar.server.url");
									// Each YouTube link costs one more blocking call, made per
									// video in list order.
									Call<GetYoutubeDirectLinkResponse> youtubeCall = roarApi.getYoutubeDirectLink(server != null ? server + "/api-node" : "https://www.media-service.example/api-node", youtubeDirectLinkRequest);
									GetYoutubeDirectLinkResponse youtubeResponse;
									try {
										youtubeResponse = youtubeCall.execute().body();
									} catch(Exception e) {
										Log.e(TAG, null, e);
										youtubeResponse = null;
									}
									// On an exception, an empty body or an error flag, the
									// original YouTube URL stays in place and loading continues.
									if (youtubeResponse != null && !youtubeResponse.isError()) {
										src.setDataUrl(youtubeResponse.getResult());
									}
								} else {
									// prepend cloud front path
									videoUrl = StringUtils.resolveUrl(roarContent.getRoar().getCloudFrontPath(), videoUrl);
									src.setDataUrl(videoUrl);
								}
							}
						}

						return r;
					} else {
						// A failed content request reports its own HTTP or error-body code, not
						// the code of the first call.
						return buildError(response2);
					}
				} catch(IOException e) {
					Log.e(TAG, null, e);
					return NullRoarModel.create(HttpURLConnection.HTTP_BAD_REQUEST);
				}
			}
		} else {
			return buildError(response);
		}
	}

	/**
	 * Turns a failed response into a NullRoarModel with the server's Error code when an error body
	 * converts, and the HTTP status otherwise. For example, a 404 whose error body fails to
	 * convert gives NullRoarModel.create(404).
	 */
	private RoarModel buildError(Response response) {
		Retrofit retrofit = RetrofitManager.getInstance().getRetrofit(RoarRetrofitProvider.class);
		Converter<ResponseBody, Error> converter = retrofit.responseBodyConverter(Error.class, new Annotation[0]);
		Error error;
		try {
			// A successful response that flags a failure in its body has no error body.
			error = response.errorBody() != null ? converter.convert(response.errorBody()) : null;
		} catch(IOException e) {
			Log.e(TAG, null, e);
			error = null;
		}
		return NullRoarModel.create(error != null ? error.getCode() : response.code());
	}
}
