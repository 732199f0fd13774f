// Stand-in for Google+ (com.google.android.gms.plus): the share screen's intent.
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.plus.internal.PersonEntity;
import com.google.android.gms.plus.model.people.Person;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class PlusShare {
    public static final String ACTION_SHARE = "com.google.android.apps.plus.stand_in.SHARE";

    public static Person createPerson(String id, String displayName) {
        try {
            return new PersonEntity(new JSONObject().put("id", id).put("displayName", displayName));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static class Builder {
        private final Intent mIntent = new Intent(ACTION_SHARE);

        public Builder(Activity activity) {
            mIntent.setPackage("com.google.android.apps.plus");
        }

        public Builder setType(String mimeType) {
            mIntent.setType(mimeType);
            return this;
        }

        public Builder setText(CharSequence text) {
            mIntent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            mIntent.putExtra("contentUrl", uri.toString());
            return this;
        }

        public Builder addStream(Uri uri) {
            mIntent.putExtra(Intent.EXTRA_STREAM, uri);
            return this;
        }

        public Builder setRecipients(Person user, List<Person> recipients) {
            ArrayList<String> ids = new ArrayList<String>();
            for (Person person : recipients) ids.add(person.getId());
            mIntent.putExtra("sender", user == null ? null : user.getId());
            mIntent.putStringArrayListExtra("recipients", ids);
            return this;
        }

        public Builder addCallToAction(String label, Uri uri, String deepLinkId) {
            mIntent.putExtra("callToAction", label).putExtra("callToActionUrl", uri.toString())
                   .putExtra("deepLinkId", deepLinkId);
            return this;
        }

        public Intent getIntent() {
            return mIntent;
        }
    }
}
