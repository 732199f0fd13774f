// Stand-in for Google+ (com.google.android.gms.plus): profiles through a GoogleApiClient.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.Collection;

public interface People {
    interface LoadPeopleResult extends Result {
        PersonBuffer getPersonBuffer();
    }

    Person getCurrentPerson(GoogleApiClient client);

    PendingResult<LoadPeopleResult> load(GoogleApiClient client, Collection<String> personIds);
}
