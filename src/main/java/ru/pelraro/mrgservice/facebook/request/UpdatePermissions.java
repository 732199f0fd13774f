/*
 * Fetches the current user's permissions with a GET on "me/permissions" and reduces the response
 * to the names of granted permissions, which go to a PermissionsCallback. Errors pass through to
 * the callback unchanged.
 */
package ru.pelraro.mrgservice.facebook.request;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mrgservice.MRGSError;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRestClient;
import ru.pelraro.mrgservice.facebook.data.Token;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class UpdatePermissions extends GraphRequest {
    public UpdatePermissions(Token token) {
        super(token, "me/permissions");
    }

    public void execute(final PermissionsCallback callback){
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap response) {
                callback.onSuccess(extractPermissionsFromResponse(response));
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        }, MRGSRestClient.RequestMethod.GET);
    }

    /**
     * Walks the "data" array, and an absent array yields an empty list rather than null. An entry
     * counts only when its status is exactly "granted" and its permission name is non-empty, so
     * the sample below gives ["installed"]. Duplicate names are kept.
     */
    @SuppressWarnings("unchecked")
    private List<String> extractPermissionsFromResponse(MRGSMap response) {
        // {"data":[{"permission":"installed","status":"granted"},{"permission":"email","status":"declined"}]}
        List<String> permissions = new ArrayList<>();
        MRGSList resDataList = (MRGSList) response.get("data");

        if(resDataList != null){
            // Elements are treated as MRGSMap through an unchecked cast via raw Iterable, so an
            // element of another type throws ClassCastException when it is assigned to perms.
            for (MRGSMap perms : (Iterable<MRGSMap>) (Iterable) resDataList){
                String permission = (String) perms.get("permission");
                String status = (String) perms.get("status");
                if(!MRGSStringUtils.isEmpty(status) && status.equals("granted") && !MRGSStringUtils.isEmpty(permission)){
                    permissions.add(permission);
                }
            }
        }
        MRGSLog.vp("Facebook, permissions granted: " + permissions);
        return permissions;
    }

    public interface PermissionsCallback {
        void onSuccess(List<String> permissions);
        void onError(MRGSError error);
    }
}
