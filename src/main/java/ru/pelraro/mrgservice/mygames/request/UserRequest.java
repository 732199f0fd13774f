/*
 * Fetches the MyGames user profile for an access token from the same mygamesauth.php endpoint the
 * refresh request uses. The URL is fixed in the constructor, and getUser runs executeRequest on a
 * background thread. executeRequest checks reachability, POSTs, and returns either a non-empty
 * body or an MRGSError. The body's user object is turned into an MRGSUser through MyGamesUser, and
 * the callback gets that user or an error.
 */
package ru.pelraro.mrgservice.mygames.request;

import java.net.HttpURLConnection;

import ru.pelraro.mrgservice.MRGSDevice;
import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.authentication.MRGSAuthentication;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;
import ru.pelraro.mrgservice.mygames.MyGamesUser;
import ru.pelraro.mrgservice.utils.MRGSPair;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class UserRequest {

    // {host}pub/mygamesauth.php?mrgs_id={mrgs_id}&access_token={access_token}
    private static final String BASE_PATH = "%spub/mygamesauth.php?mrgs_id=%s&access_token=%s";

    private static final String J_USER = "user";

    private final String path;

    public UserRequest(String mrgsId, String accessToken) {

        this.path = String.format(BASE_PATH, MRGService.getMRGSHost().getMRGSHost(), mrgsId, accessToken);
    }

    public void getUser(final MRGSAuthentication.UserCallback callback) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                MRGSPair<String, MRGSError> responseData = executeRequest();
                // At most one callback fires: a body leads to success or error 55, and otherwise
                // the error from executeRequest is passed on.
                if (!MRGSStringUtils.isEmpty(responseData.first)) {
                    MRGSMap jsonMap = MRGSJson.mapWithString(responseData.first);
                    // A body that is not valid JSON is read as an empty map and ends in error 55.
                    if (jsonMap == null) {
                        jsonMap = new MRGSMap();
                    }

                    MRGSMap userMap = jsonMap.get(J_USER, new MRGSMap());

                    MyGamesUser user = MyGamesUser.from(userMap);
                    // The id alone decides success; a user with an id but no name or birthday is
                    // still returned.
                    if (MRGSStringUtils.isNotEmpty(user.getId())) {
                        MRGSUser mrgsUser = new MRGSUser(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkMyGames);
                        mrgsUser.setId(user.getId());
                        mrgsUser.setName(user.getNickname(), user.getFullName(), user.getFirstName(), user.getLastName(), "");
                        mrgsUser.setBirthDate(user.getBirthday());
                        mrgsUser.setGender(user.getGender());

                        callback.onSuccess(mrgsUser);
                    } else {
                        // This shares code 55 with errors the server reports, which
                        // tryParseAsError builds.
                        callback.onError(new MRGSError(55, "can not get user info from request"));
                    }
                } else if (responseData.second != null) {
                    callback.onError(responseData.second);
                }
            }
        });
    }

    private MRGSPair<String, MRGSError> executeRequest() {
        // With no reachability no request is made and error 57 is returned.
        if (MRGSDevice.instance().getReachability() > 0) {

            try {
                MRGSRestClient client = createRequest();
                client.Execute(MRGSRestClient.RequestMethod.POST);

                int status = client.getResponseCode();
                // A timeout maps to 57, as missing reachability does; any other non-200 status,
                // such as 404, becomes the error code itself.
                if (status != HttpURLConnection.HTTP_OK) {
                    if (client.isTimeout()) {
                        return new MRGSPair<>(null, new MRGSError(57, "No connection"));
                    } else {
                        return new MRGSPair<>(null, new MRGSError(status, "HTTP Response error"));
                    }
                } else {
                    String responseStr = client.getResponse();
                    if (!MRGSStringUtils.isEmpty(responseStr)) {

                        // A 200 body with an "error" key is still a failure, reported as error 55
                        // with the server's value as the message.
                        Optional<MRGSError> error = tryParseAsError(responseStr);

                        if (error.isPresent()) {
                            return new MRGSPair<>(null, error.get());
                        }
                        return new MRGSPair<>(responseStr, null);
                    }
                    return new MRGSPair<>(null, new MRGSError(-1, "Data is empty"));
                }

            } catch (Throwable throwable) {
                // Every throwable becomes error -1, so the callback is reached even when the
                // client throws.
                return new MRGSPair<>(null, new MRGSError(-1, throwable.getMessage()));
            }
        } else {
            return new MRGSPair<>(null, new MRGSError(57, "No connection"));
        }
    }

    private MRGSRestClient createRequest() {
        MRGSRestClient client = new MRGSRestClient(path);
        client.setConnectionTimeout(30000);
        client.setSocketTimeout(30000);

        return client;
    }

    private Optional<MRGSError> tryParseAsError(String jsonString) {
        MRGSMap map = MRGSJson.mapWithString(jsonString);
        if (map != null && map.containsKey("error")) {
            return Optional.of(new MRGSError(55, map.get("error")));
        }
        return Optional.empty();
    }
}
