// Stand-in for Google+ (com.google.android.gms.plus): connecting takes the account's OAuth token for the client's scopes
// and reads the user's profile from the Google+ REST API; without a token the user has to sign in.
package com.google.android.gms.plus;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.internal.PersonEntity;
import com.google.android.gms.plus.internal.PlusApi;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

public final class Plus {
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

    public static final class PlusOptions {
        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            public PlusOptions build() {
                return new PlusOptions();
            }
        }
    }

    public static final Api<PlusOptions> API = new Api<PlusOptions>(new Api.Connector() {
        @Override
        public Object connect(GoogleApiClient client) throws Exception {
            try {
                // Connecting here gets an OAuth token and the signed-in user's profile over HTTP,
                // and a token that still needs the user's consent becomes SIGN_IN_REQUIRED; the
                // library connects through Google Play services instead.
                return PlusApi.person(PlusApi.token(client), "me");
            } catch (UserRecoverableAuthException e) {
                throw new ApiException(new Status(ConnectionResult.SIGN_IN_REQUIRED));
            }
        }
    });

    public static final People PeopleApi = new People() {
        @Override
        public Person getCurrentPerson(GoogleApiClient client) {
            return (Person) client.getApiState(API);
        }

        @Override
        public PendingResult<LoadPeopleResult> load(final GoogleApiClient client, final Collection<String> personIds) {
            return new PendingResult<LoadPeopleResult>(new Callable<LoadPeopleResult>() {
                @Override
                public LoadPeopleResult call() throws Exception {
                    String token = PlusApi.token(client);
                    List<PersonEntity> people = new ArrayList<PersonEntity>();
                    for (String id : personIds) people.add(PlusApi.person(token, id));
                    return peopleResult(Status.RESULT_SUCCESS, people);
                }
            }, new PendingResult.Failure<LoadPeopleResult>() {
                @Override
                public LoadPeopleResult create(Status status) {
                    return peopleResult(status, null);
                }
            });
        }
    };

    public static final Account AccountApi = new Account() {
        @Override
        public void clearDefaultAccount(GoogleApiClient client) {
            GoogleApiClient.clearDefaultAccount();
        }

        @Override
        public String getAccountName(GoogleApiClient client) {
            return client.getAccountName();
        }

        @Override
        public PendingResult<Status> revokeAccessAndDisconnect(final GoogleApiClient client) {
            // Here this only drops the token cached on the device and disconnects, while the
            // library also revokes the access the app was granted on Google's side.
            return new PendingResult<Status>(new Callable<Status>() {
                @Override
                public Status call() throws Exception {
                    GoogleAuthUtil.clearToken(client.getContext(), PlusApi.token(client));
                    client.disconnect();
                    return Status.RESULT_SUCCESS;
                }
            }, new PendingResult.Failure<Status>() {
                @Override
                public Status create(Status status) {
                    return status;
                }
            });
        }
    };

    private static People.LoadPeopleResult peopleResult(final Status status, final List<PersonEntity> people) {
        return new People.LoadPeopleResult() {
            @Override
            public PersonBuffer getPersonBuffer() {
                return people == null ? null : new PersonBuffer(people);
            }

            @Override
            public Status getStatus() {
                return status;
            }
        };
    }
}
