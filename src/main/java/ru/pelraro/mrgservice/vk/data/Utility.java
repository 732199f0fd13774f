/*
 * Converts VK data into library types: a user JSON object into a user record, scope names into SDK
 * scopes, and an SDK access token into auth info.
 */
package ru.pelraro.mrgservice.vk.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.vk.api.sdk.auth.VKAccessToken;
import com.vk.api.sdk.auth.VKScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import ru.pelraro.mrgservice.MRGSUser;
import ru.pelraro.mrgservice.authentication.MRGSAuthInfo;
import ru.pelraro.mrgservice.authentication.MRGSAuthenticationNetwork;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Utility {

    public static MRGSUser vkJsonUserToMRGSUser(JSONObject jsonObject) {
        MRGSUser user = new MRGSUser(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkVKontakte);
        // Missing id becomes 0, so the user id is then the string "0".
        String id = String.valueOf(jsonObject.optInt("id", 0));
        user.setId(id);

        String nick = jsonObject.optString("screen_name","");
        String firstName = jsonObject.optString("first_name","");
        String lastName = jsonObject.optString("last_name","");

        // Names missing from the JSON are empty strings, so this still yields a value with a
        // single space between them.
        String fullName = firstName + " " + lastName;
        user.setName(nick, fullName, firstName, lastName, "");

        int sex = jsonObject.optInt("sex", 0);
        // VK sex code 0 means unknown and maps to an empty gender, 1 maps to female and any other
        // value to male; for example 2 gives "male".
        String gender = (sex == 0 ? "" : (sex == 1 ? "female" : "male"));
        user.setGender(gender);

        String bday = jsonObject.optString("bdate", "");
        user.setBirthDate(bday);

        user.setAvatar(jsonObject.optString("photo_400", ""));
        return user;
    }

    @NonNull
    public static List<VKScope> toVkScopes(@Nullable List<String> scopes) {

        if (scopes == null || scopes.isEmpty()) {
            return new ArrayList<>();
        }

        // The name lookup is rebuilt from the enum on each call.
        MRGSVkScope[] allScopes = MRGSVkScope.values();
        Map<String, VKScope> scopesMap = new HashMap<>(allScopes.length);
        for (MRGSVkScope scope : allScopes) {
            scopesMap.put(scope.scopeName, scope.vkScope);
        }

        List<VKScope> vkScopes = new ArrayList<>(scopes.size());
        // Input order is kept and duplicates stay; names not in the enum are dropped, so ["wall",
        // "bogus", "wall"] gives two WALL entries.
        for (String stringScope : scopes) {
            VKScope vkScope = scopesMap.get(stringScope);
            if (vkScope != null) {
                vkScopes.add(vkScope);
            }
        }

        return vkScopes;
    }
    @NonNull
    public static MRGSAuthInfo toAuthInfo(@NonNull VKAccessToken accessToken) {
        String token = accessToken.getAccessToken();
        String secret = accessToken.getSecret();
        long expireDate = accessToken.getCreated();
        // The value passed as the last argument is the token's creation time from getCreated.
        return new MRGSAuthInfo(MRGSAuthenticationNetwork.MRGSAuthenticationNetworkVKontakte,
                token,
                secret,
                expireDate);
    }
}
