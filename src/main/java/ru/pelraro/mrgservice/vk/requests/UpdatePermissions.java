/*
 * Fetches the permission bitmask the user granted to the app and turns it into scope names. The
 * command sends one API call, and its parser reads the integer response and checks it against each
 * scope's bit from the scope enum.
 */
package ru.pelraro.mrgservice.vk.requests;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKApiResponseParser;
import com.vk.api.sdk.VKMethodCall;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.exceptions.VKApiIllegalResponseException;
import com.vk.api.sdk.internal.ApiCommand;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mrgservice.vk.data.MRGSVkScope;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class UpdatePermissions extends ApiCommand<List<String>> {

    private static final String J_RESPONSE = "response";
    private String userId;

    public UpdatePermissions(@NonNull String userId) {
        this.userId = userId;
    }

    @Override
    protected List<String> onExecute(@NotNull VKApiManager manager) throws InterruptedException, IOException, VKApiException {

        VKMethodCall call = new VKMethodCall.Builder()
                .method("account.getAppPermissions")
                .args("user_id", userId)
                .version(manager.getConfig().getVersion())
                .build();

        // Malformed JSON or a non-integer response becomes an illegal-response exception from the
        // parser.
        return manager.execute(call, new PermissionsParser());
    }

    private static class PermissionsParser implements VKApiResponseParser<List<String>> {
        @Override
        public List<String> parse(String response) throws VKApiException {
            try {
                final JSONObject responseJSON = new JSONObject(response);
                final int result = responseJSON.getInt(J_RESPONSE);
                return convertMaskToPermissions(result);
            } catch (JSONException ex) {
                throw new VKApiIllegalResponseException(ex);
            }

        }

        /**
         * A scope is included when all of its mask bits are set, and bits with no matching scope
         * are ignored; for example 8198 is 8192 + 4 + 2 and gives friends, photos and wall.
         */
        private List<String> convertMaskToPermissions(int mask) {
            List<String> list = new ArrayList<>();
            // Names are listed in enum declaration order, not bit order as read from the mask.
            for (MRGSVkScope scope : MRGSVkScope.values()) {
                if ((mask & scope.scopeMask) == scope.scopeMask) {
                    list.add(scope.scopeName);
                }
            }
            return list;
        }
    }
}
